/*
 * Draws the engine's Graphics calls onto a bitmap through an Android Canvas, using one shared
 * Paint whose style each draw call sets first.
 */
package com.tordetix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import javax.microedition.lcdui.Graphics;

/**
 * Graphics on an Android bitmap. Coordinates are multiplied by scale; a clip replaces the one before.
 */
public class AndroidGraphics extends Graphics {
	protected Canvas canvas;
	protected Paint paint = new Paint();
	protected float scale = 1;
	protected int baseSave;

	public AndroidGraphics(Bitmap bitmap) {
		canvas = new Canvas(bitmap);
		paint.setAntiAlias(true);
		paint.setTextSize(14);
		baseSave = canvas.save();
	}

	public void setClip(int x, int y, int width, int height) {
		// Restoring to the saved count drops the old clip and scale, and saving again leaves the
		// next setClip a point to return to; until the first setClip nothing is scaled.
		canvas.restoreToCount(baseSave);
		baseSave = canvas.save();
		canvas.scale(scale, scale);
		canvas.clipRect(x, y, x + width, y + height);
	}

	public void setColor(int rgb) {
		// Alpha is forced to opaque, so 0x2E7D32 becomes 0xFF2E7D32.
		paint.setColor(0xFF000000 | rgb);
	}

	public void fillRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	public void drawRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	public void drawString(String str, int x, int y, int anchor) {
		paint.setStyle(Paint.Style.FILL);
		// ascent is negative, so y marks the top of the text rather than its baseline.
		canvas.drawText(str, x, y - paint.ascent(), paint);
	}
}
