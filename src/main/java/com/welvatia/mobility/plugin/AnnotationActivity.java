/*
 * Shows a screenshot handed in as the launching intent's "screenshot" byte extra. When the email
 * button is clicked, it captures the whole content view as it is currently drawn, encodes it as
 * PNG and returns it in the "annotatedScreenshot" extra before finishing.
 */
package com.welvatia.mobility.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.welvatia.mobility.R;

import java.io.ByteArrayOutputStream;

public class AnnotationActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.annotation_activity);
		
		byte[] screenshotData = getIntent().getByteArrayExtra("screenshot");
		// getByteArrayExtra gives null when the extra is absent, and reading screenshotData.length
		// would then throw before the layout is filled.
		Bitmap screenshot = BitmapFactory.decodeByteArray(screenshotData, 0, screenshotData.length);
		ImageView screenShotImageView = (ImageView) findViewById(R.id.screenshotView);
		screenShotImageView.setImageBitmap(screenshot);
		
		Button emailButton = (Button) findViewById(R.id.emailButton);
		emailButton.setOnClickListener(this);
	}

	@Override
	public void onClick(final View view) {
		_onEmailPressed();
	}
	
	private void _onEmailPressed() {
		
		Bitmap annotatedScreenshot = _takeScreenshot();
		
		Intent returnIntent = new Intent();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the bytes produced.
		annotatedScreenshot.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
		byte[] byteArray = byteArrayOutputStream .toByteArray();
		
	    returnIntent.putExtra("annotatedScreenshot",byteArray);
		// The caller's onActivityResult receives ScreenSharer.ANNOTATION_ACTIVITY_CODE as the
		// result code, not RESULT_OK, so it must compare against that constant.
		setResult(ScreenSharer.ANNOTATION_ACTIVITY_CODE,returnIntent);
		finish();
	}
	
	private Bitmap _takeScreenshot() {
		
        View containerView = findViewById(android.R.id.content);
        Button emailButton = (Button) findViewById(R.id.emailButton);
        // The button is hidden so it does not appear in the captured image, and it is shown again
        // after the capture.
        emailButton.setVisibility(View.INVISIBLE);
        containerView.setDrawingCacheEnabled(true);
        // The cache bitmap is copied because disabling the drawing cache on the next line destroys
        // it, and the returned bitmap must outlive the cache.
        Bitmap returnedBitmap = Bitmap.createBitmap(containerView.getDrawingCache());
        containerView.setDrawingCacheEnabled(false);
        emailButton.setVisibility(View.VISIBLE);
        
        return returnedBitmap;
    }
}
