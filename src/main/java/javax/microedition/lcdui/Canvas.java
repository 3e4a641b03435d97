package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

/**
 * A game screen: an Android view that shows the last frame and passes touches on in screen pixels.
 */
public abstract class Canvas extends Displayable {
	/** Whether the frame is drawn through the OpenGL renderer. */
	public static boolean openglMode;
	/** Keeps openglMode as the activity set it instead of deciding it from the device. */
	public static boolean forceOpenGL;

	protected volatile Bitmap frame;
	private View view;

	protected abstract void paint(Graphics g);

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	public Bitmap getFrame() {
		return frame;
	}

	public View getView(Context context) {
		if (view == null) {
			view = new View(context) {
				protected void onDraw(android.graphics.Canvas c) {
					if (frame != null)
						c.drawBitmap(frame, null, new android.graphics.Rect(0, 0, getWidth(), getHeight()), null);
				}

				public boolean onTouchEvent(MotionEvent e) {
					int x = (int) e.getX(), y = (int) e.getY();
					if (e.getAction() == MotionEvent.ACTION_DOWN)
						pointerPressed(x, y);
					else if (e.getAction() == MotionEvent.ACTION_MOVE)
						pointerDragged(x, y);
					else if (e.getAction() == MotionEvent.ACTION_UP)
						pointerReleased(x, y);
					return true;
				}
			};
		}
		return view;
	}

	public void repaint() {
		if (view != null)
			view.postInvalidate();
	}
}
