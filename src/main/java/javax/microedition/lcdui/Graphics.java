package javax.microedition.lcdui;

/**
 * What the game draws with. The Android renderer implements it (com.tordetix.android.AndroidGraphics);
 * this package stays free of Android types, as the test runner loads it apart from them.
 */
public abstract class Graphics {
	public abstract void setClip(int x, int y, int width, int height);

	public abstract void setColor(int rgb);

	public abstract void fillRect(int x, int y, int width, int height);

	public abstract void drawRect(int x, int y, int width, int height);

	/**
	 * The anchor is taken as TOP|LEFT: y is the top of the text.
	 */
	public abstract void drawString(String str, int x, int y, int anchor);
}
