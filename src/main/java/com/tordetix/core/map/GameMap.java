package com.tordetix.core.map;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A map: its name and size in pixels.
 */
public class GameMap {
	public String name;
	public int width;
	public int height;

	/** A .map file: short width, short height. */
	public GameMap(String name, byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		this.name = name;
		width = in.readShort();
		height = in.readShort();
	}
}
