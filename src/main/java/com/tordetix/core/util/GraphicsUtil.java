package com.tordetix.core.util;

import javax.microedition.lcdui.Graphics;

public class GraphicsUtil {
	public static final int CHAR_HEIGHT = 16;

	/** The text over a shadow one pixel right and down. */
	public static void draw3DString(Graphics g, String str, int x, int y, int color, int shadowColor, int anchor) {
		g.setColor(shadowColor);
		g.drawString(str, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}
}
