/*
 * Gives the device clock in whole seconds since the epoch, cast to int.
 */
package com.tordetix.core.world;

public class GameTime {
	public static int getServerTime() {
		return (int) (System.currentTimeMillis() / 1000);
	}
}
