package com.tordetix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.lcdui.Canvas;

/**
 * Shows a Canvas: its last frame fills the view, and touches go to it in screen pixels.
 */
public class CanvasView extends View {
	private final Canvas canvas;

	public CanvasView(Context context, Canvas canvas) {
		super(context);
		this.canvas = canvas;
		canvas.repaintListener = new Runnable() {
			public void run() {
				postInvalidate();
			}
		};
	}

	protected void onDraw(android.graphics.Canvas c) {
		Bitmap frame = (Bitmap) canvas.getFrame();
		if (frame != null)
			c.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
	}

	public boolean onTouchEvent(MotionEvent e) {
		// The frame, made for the whole display, is squeezed into this view: back to display pixels.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int x = (int) (e.getX() * dm.widthPixels / getWidth()), y = (int) (e.getY() * dm.heightPixels / getHeight());
		if (e.getAction() == MotionEvent.ACTION_DOWN)
			canvas.pointerPressed(x, y);
		else if (e.getAction() == MotionEvent.ACTION_MOVE)
			canvas.pointerDragged(x, y);
		else if (e.getAction() == MotionEvent.ACTION_UP)
			canvas.pointerReleased(x, y);
		return true;
	}
}
