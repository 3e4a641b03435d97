package com.tordetix.core.world;

import java.util.Hashtable;

public class GameSpriteManager {
	/** Sprites sent by the server, by id (an Integer). */
	public static Hashtable gameSprites = new Hashtable();
}
