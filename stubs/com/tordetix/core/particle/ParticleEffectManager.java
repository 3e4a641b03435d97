package com.tordetix.core.particle;

import com.tordetix.core.entry.GameMain;

import java.util.Hashtable;

/**
 * Stand-in for the particle renderer: a player is the effect's bytes, kept by name.
 */
public class ParticleEffectManager {
	private Hashtable effects = new Hashtable();

	public Object getPlayer(String name, int index) {
		Object player = effects.get(name);
		if (player == null) {
			player = GameMain.resourceManager.findResource(name);
			if (player != null)
				effects.put(name, player);
		}
		return player;
	}
}
