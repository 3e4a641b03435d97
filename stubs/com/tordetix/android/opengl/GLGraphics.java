package com.tordetix.android.opengl;

import android.graphics.Bitmap;

import com.tordetix.android.AndroidGraphics;

/**
 * Stand-in for the engine's OpenGL renderer: it draws through the plain Graphics on a bitmap,
 * with the whole picture multiplied by the scale.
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
}
