package com.tordetix.core.world;

public class GameTime {
	/** Difference between the server's clock and this one, in seconds. */
	public static int serverOffset;

	public static int getServerTime() {
		return (int) (System.currentTimeMillis() / 1000) + serverOffset;
	}
}
