/*
 * Holds one decoded Android bitmap and can register it as a named texture.
 */
package com.tordetix.core.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tordetix.android.opengl.GLTextureManager;

/**
 * A picture decoded from a .png, .pip or .jpg file.
 */
public class ImageSet {
	public Bitmap image;

	public ImageSet(byte[] data) {
		// Null or undecodable data throws instead of leaving image null.
		image = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		if (image == null)
			throw new IllegalArgumentException("not a picture");
	}

	public void bindTexture(String group, String name) {
		GLTextureManager.registerDynamicImage(group, name, image);
	}
}
