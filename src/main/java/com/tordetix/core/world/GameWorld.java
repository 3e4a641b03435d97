/*
 * Holds the current map view, the panel drawn over it and the executor that entered the map. init
 * clears all three along with the server sprites. cycle steps the role and then each server sprite
 * by one frame. enterMap replaces the view and the panel.
 */
package com.tordetix.core.world;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.map.GameMap;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.script.VMExcutor;
import com.tordetix.core.sprite.GameSprite;

import java.util.Enumeration;

/**
 * The world: the map view, the panel over it and the script that entered the map.
 */
public class GameWorld {
	public GameView gameView;
	public GamePanel gamePanel = new GamePanel();
	public VMExcutor gameWorldGtl;

	public void init() {
		gameView = null;
		gamePanel = new GamePanel();
		gameWorldGtl = null;
		GameSpriteManager.gameSprites.clear();
	}

	public void cycle() {
		GameSprite role = GameMIDlet.inst.getRole();
		if (role != null)
			role.cycle();
		Enumeration e = GameSpriteManager.gameSprites.elements();
		while (e.hasMoreElements())
			((GameSprite) e.nextElement()).cycle();
	}

	public void enterMap(GameMap map) {
		gameView = GameMIDlet.inst.createGameView(map);
		gamePanel = new GamePanel();
		// The minimap goes in at level 150, so only panel ranges with from at most 150 and to
		// above 150 cycle and draw it.
		gamePanel.add(GameMIDlet.inst.createMiniMap(), 150);
	}
}
