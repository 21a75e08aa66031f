package com.welvatia.mobility.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.welvatia.mobility.R;

/**
 * Dialog, text and drawable helpers shared by the screens.
 */
public class ViewUtils {

    protected ViewUtils() {
    }

    /**
     * Shows the message in a dialog with an OK button.
     */
    public static AlertDialog createErrorDialog(String message, Activity activity) {
        return createErrorDialog(message, activity, null);
    }

    /**
     * Shows the message in a dialog with an OK button, and runs onDismiss, when given, once the
     * dialog has closed.
     */
    public static AlertDialog createErrorDialog(String message, Activity activity, final Runnable onDismiss) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        if (onDismiss != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    onDismiss.run();
                }
            });
        }
        dialog.show();
        return dialog;
    }

    /**
     * Warns that continuing leaves demo mode; onContinue runs when the user goes on.
     */
    public static void showLeavingDemoModeWarningDialog(Activity activity, final Runnable onContinue) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.mf_demo_LeavingDemoModeTitle)
                .setMessage(R.string.mf_demo_LeavingDemoModeMessage)
                .setPositiveButton(R.string.mf_generic_Continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onContinue.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * Draws the picture into a bitmap of its own size.
     */
    public static BitmapDrawable createBitmapDrawable(Resources resources, PictureDrawable pictureDrawable) {
        int width = Math.max(1, pictureDrawable.getIntrinsicWidth());
        int height = Math.max(1, pictureDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPicture(pictureDrawable.getPicture());
        return new BitmapDrawable(resources, bitmap);
    }

    /**
     * True on large and extra large screens.
     */
    public static boolean isTabletScreen(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
