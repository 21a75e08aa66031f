/*
 * Feeds a plain white PNG to the annotation activity, draws one horizontal finger stroke over it
 * and checks that the email button returns the annotated image as a PNG result. Native graphics
 * mode is enabled so that drawing and PNG encoding produce real pixels that can be read back. The
 * sequence is: start the activity with the screenshot extra, make it visible so the views are laid
 * out, dispatch down, move and up events to the drawing view, then press email and decode the
 * returned bytes.
 */
package com.welvatia.mobility.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The annotation screen that ScreenSharer opens draws finger strokes over the screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationActivityTest {

    /**
     * Builds a one-pointer event whose down time and event time are both now. The final 0 is the
     * meta state, so no modifier keys are held.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void strokesAreDrawnInRedAndEmailReturnsTheAnnotatedPng() {
        // A 120×80 white bitmap compressed at quality 100, passed under the "screenshot" extra as
        // PNG bytes.
        Bitmap screenshot = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        screenshot.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        screenshot.compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent intent = new Intent(MainApplication.getAppContext(), AnnotationActivity.class).putExtra("screenshot", png.toByteArray());

        // visible() attaches and lays out the window, so touch coordinates land on a view that has
        // a real size.
        AnnotationActivity activity = Robolectric.buildActivity(AnnotationActivity.class, intent).setup().visible().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.screenshotView)).getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The drawing view is reached by position, as the second child of the layout root, and its
        // type is asserted before any events are sent.
        View annotationView = ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        assertTrue(annotationView instanceof AnnotationView);
        // One horizontal stroke at y=300 from x=20 to x=200. It lies below the 80-pixel-high
        // screenshot, so it only shows if the result is sized by the view.
        touch(annotationView, MotionEvent.ACTION_DOWN, 20, 300);
        touch(annotationView, MotionEvent.ACTION_MOVE, 200, 300);
        touch(annotationView, MotionEvent.ACTION_UP, 200, 300);

        activity.findViewById(R.id.emailButton).performClick();
        assertTrue(activity.isFinishing());
        // The result code equals ScreenSharer.ANNOTATION_ACTIVITY_CODE, the same constant
        // ScreenSharer uses as the request code.
        assertEquals(ScreenSharer.ANNOTATION_ACTIVITY_CODE, shadowOf(activity).getResultCode());
        byte[] annotated = shadowOf(activity).getResultIntent().getByteArrayExtra("annotatedScreenshot");
        Bitmap result = BitmapFactory.decodeByteArray(annotated, 0, annotated.length);
        // Pixel (110, 300) sits on the stroke and must be pure red. Pixel (110, 330), 30 pixels
        // below, must not be. Reading y=300 at all shows the result is taller than the 80-pixel
        // input.
        assertEquals(Color.RED, result.getPixel(110, 300));
        assertTrue(result.getPixel(110, 330) != Color.RED);
    }
}
