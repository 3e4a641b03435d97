package com.tordetix.android.opengl;

import android.graphics.Bitmap;

import java.util.Hashtable;

/**
 * Stand-in for the renderer's texture store: it keeps the texture sizes and the images it is
 * given, by group and name.
 */
public class GLTextureManager {
	public static Hashtable textureSizes = new Hashtable();
	public static Hashtable dynamicImages = new Hashtable();

	public static void setTextureSize(String group, int width, int height) {
		textureSizes.put(group, new int[] { width, height });
	}

	public static void registerDynamicImage(String group, String name, Bitmap image) {
		dynamicImages.put(group + "/" + name, image);
	}

	public static void unregisterDynamicImage(String group, String name) {
		dynamicImages.remove(group + "/" + name);
	}

	public static Bitmap getDynamicImage(String group, String name) {
		return (Bitmap) dynamicImages.get(group + "/" + name);
	}
}
