/*
 * Keeps an animation's picture names and their pictures in step, slot by slot. An animation starts
 * with empty slots that setImage fills until ready reports all set, while a body is complete as
 * soon as it is read.
 */
package com.tordetix.core.image;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * An animation and the pictures it draws. An .ani file names its pictures (short n, n UTF names),
 * which are set later; a body (.bdy) carries them (short n, n times UTF name, int length, bytes).
 */
public class PipAnimateSet {
	public String fileName;
	public boolean isBody;
	private String[] imageNames;
	private ImageSet[] images;

	public PipAnimateSet(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			imageNames = new String[in.readShort()];
			for (int i = 0; i < imageNames.length; i++)
				imageNames[i] = in.readUTF();
		} catch (IOException e) {
			// A truncated or empty file becomes an IllegalArgumentException.
			throw new IllegalArgumentException("not an animation");
		}
		images = new ImageSet[imageNames.length];
	}

	private PipAnimateSet() {
	}

	public static PipAnimateSet loadBodyFile(String name, byte[] data) throws IOException {
		return readBody(name, new DataInputStream(new ByteArrayInputStream(data)));
	}

	/**
	 * Reads from the stream's current place and stops right after the last picture, so several
	 * bodies can be read one after another from one stream.
	 */
	static PipAnimateSet readBody(String name, DataInputStream in) throws IOException {
		PipAnimateSet body = new PipAnimateSet();
		body.fileName = name;
		body.isBody = true;
		body.imageNames = new String[in.readShort()];
		body.images = new ImageSet[body.imageNames.length];
		for (int i = 0; i < body.imageNames.length; i++) {
			body.imageNames[i] = in.readUTF();
			byte[] picture = new byte[in.readInt()];
			in.readFully(picture);
			body.images[i] = new ImageSet(picture);
		}
		return body;
	}

	public String[] getAllImageName() {
		return imageNames;
	}

	public String[] getMissingImage() {
		// Works in two passes: the first counts the empty slots to size the array, and the second
		// fills it in slot order.
		int n = 0;
		for (int i = 0; i < images.length; i++)
			if (images[i] == null)
				n++;
		String[] missing = new String[n];
		for (int i = 0, j = 0; i < images.length; i++)
			if (images[i] == null)
				missing[j++] = imageNames[i];
		return missing;
	}

	public void setImage(String name, ImageSet image) {
		for (int i = 0; i < imageNames.length; i++)
			if (imageNames[i].equals(name))
				images[i] = image;
	}

	public boolean ready() {
		for (int i = 0; i < images.length; i++)
			if (images[i] == null)
				return false;
		return true;
	}

	public ImageSet getSourceImage(int index) {
		return images[index];
	}
}
