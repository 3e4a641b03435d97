package javax.microedition.lcdui;

/**
 * A game screen. The activity shows it in a view (com.tordetix.android.CanvasView) that draws
 * the last frame and passes touches on in screen pixels.
 */
public abstract class Canvas extends Displayable {
	/** Whether the frame is drawn through the OpenGL renderer. */
	public static boolean openglMode;
	/** Keeps openglMode as the activity set it instead of deciding it from the device. */
	public static boolean forceOpenGL;

	/** The last frame, an Android bitmap. */
	protected volatile Object frame;
	/** Set by the view that shows this canvas: asks it to draw again. */
	public Runnable repaintListener;

	protected abstract void paint(Graphics g);

	public void pointerPressed(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	public Object getFrame() {
		return frame;
	}

	public void repaint() {
		if (repaintListener != null)
			repaintListener.run();
	}
}
