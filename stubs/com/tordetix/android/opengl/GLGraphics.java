package com.tordetix.android.opengl;

import android.graphics.Bitmap;

import com.tordetix.android.AndroidGraphics;

/**
 * Stand-in for the engine's OpenGL renderer: it draws through the plain Graphics on a bitmap,
 * with the whole picture multiplied by the scale. With newClipMode a clip is in screen pixels,
 * as a GL scissor is, not multiplied by the scale.
 */
public class GLGraphics extends AndroidGraphics {
	public static boolean rectShrinkMode = true;
	public static boolean newClipMode;

	public GLGraphics(Bitmap bitmap) {
		super(bitmap);
	}

	public void setScale(float scale) {
		this.scale = scale;
		canvas.restoreToCount(baseSave);
		baseSave = canvas.save();
		canvas.scale(scale, scale);
	}

	public void setClip(int x, int y, int width, int height) {
		if (!newClipMode) {
			super.setClip(x, y, width, height);
			return;
		}
		canvas.restoreToCount(baseSave);
		baseSave = canvas.save();
		canvas.clipRect(x, y, x + width, y + height);
		canvas.scale(scale, scale);
	}
}
