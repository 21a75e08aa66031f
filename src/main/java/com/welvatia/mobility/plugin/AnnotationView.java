/*
 * Provides a free-hand drawing surface. Touch events build the current stroke in a Path, which is
 * redrawn on every touch event. When the finger lifts, the stroke is drawn into an offscreen
 * bitmap sized to the view, so finished strokes persist while the path holds only the stroke in
 * progress. Every stroke uses a red, 10-pixel, anti-aliased line with round joins and caps.
 */
package com.welvatia.mobility.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AnnotationView extends View {

	private Canvas _drawCanvas;
	private Bitmap _canvasBitmap;
	private Path _drawPath;
	private Paint _drawPaint, _canvasPaint;
	
	public AnnotationView(final Context context, AttributeSet attrs) {
		
		super(context, attrs);
		_setupDrawing();
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// The bitmap and canvas are created anew on every size change, so strokes committed before
		// a resize are dropped. onDraw and ACTION_UP depend on this having run once before they
		// use the bitmap.
		_canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		_drawCanvas = new Canvas(_canvasBitmap);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// Committed strokes are drawn first and the stroke in progress on top, so the user sees
		// the whole drawing while a finger is still down.
		canvas.drawBitmap(_canvasBitmap, 0, 0, _canvasPaint);
		canvas.drawPath(_drawPath, _drawPaint);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		
		float touchX = event.getX();
		float touchY = event.getY();
		
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			_drawPath.moveTo(touchX, touchY);
			break;
			
		case MotionEvent.ACTION_MOVE:
			_drawPath.lineTo(touchX, touchY);
			break;
			
		case MotionEvent.ACTION_UP:
			// Drawing the path into the bitmap makes the stroke permanent. The reset then lets the
			// next ACTION_DOWN start a separate stroke instead of joining this one.
			_drawCanvas.drawPath(_drawPath, _drawPaint);
			_drawPath.reset();
			break;
			
		default:
			// Other actions, such as cancel, are not consumed and cause no redraw, and any points
			// already in the path stay there.
			return false;
		}
		
		invalidate();
		
		return true;
	}
	
	private void _setupDrawing() {
		
		_drawPath = new Path();
		_drawPaint = new Paint();
		
		_canvasPaint = new Paint(Paint.DITHER_FLAG);
		
		_drawPaint.setColor(android.graphics.Color.RED);
		_drawPaint.setAntiAlias(true);
		_drawPaint.setStrokeWidth(10);
		_drawPaint.setStyle(Paint.Style.STROKE);
		_drawPaint.setStrokeJoin(Paint.Join.ROUND);
		_drawPaint.setStrokeCap(Paint.Cap.ROUND);
	}
}
