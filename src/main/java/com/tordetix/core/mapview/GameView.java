package com.tordetix.core.mapview;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.map.GameMap;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.world.GameSpriteManager;
import com.tordetix.core.world.GameWorld;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The view of the map: its place on the map (viewX, viewY) and the sprites inside it.
 */
public class GameView {
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int showWidth;
	public static int showHeight;

	public static final int SPRITE_SIZE = 16;

	public GameMap gameMap;
	protected Vector visibleSprites = new Vector();

	public GameView(GameMap gameMap) {
		this.gameMap = gameMap;
	}

	/**
	 * Centres the view on the role, kept inside the map.
	 */
	public static void moveMap() {
		GameWorld world = GameMIDlet.inst.getWorld();
		GameSprite role = GameMIDlet.inst.getRole();
		if (world == null || world.gameView == null || role == null)
			return;
		GameMap map = world.gameView.gameMap;
		viewX = Math.max(0, Math.min(role.getX() - viewWidth / 2, map.width - viewWidth));
		viewY = Math.max(0, Math.min(role.getY() - viewHeight / 2, map.height - viewHeight));
	}

	public void cycle(int x, int y) {
		Vector visible = new Vector();
		Enumeration e = GameSpriteManager.gameSprites.elements();
		while (e.hasMoreElements()) {
			GameSprite s = (GameSprite) e.nextElement();
			if (s.getX() >= x - SPRITE_SIZE && s.getX() < x + viewWidth + SPRITE_SIZE && s.getY() >= y - SPRITE_SIZE
					&& s.getY() < y + viewHeight + SPRITE_SIZE)
				visible.addElement(s);
		}
		visibleSprites = visible;
	}

	/**
	 * The map as a green field, the sprites as red squares and the role as a blue one.
	 */
	public void draw(Graphics g, int x, int y) {
		g.setColor(0x2E7D32);
		g.fillRect(-x, -y, gameMap.width, gameMap.height);
		g.setColor(0xC62828);
		for (int i = 0; i < visibleSprites.size(); i++) {
			GameSprite s = (GameSprite) visibleSprites.elementAt(i);
			g.fillRect(s.getX() - x - SPRITE_SIZE / 2, s.getY() - y - SPRITE_SIZE / 2, SPRITE_SIZE, SPRITE_SIZE);
		}
		GameSprite role = GameMIDlet.inst.getRole();
		if (role != null) {
			g.setColor(0x1565C0);
			g.fillRect(role.getX() - x - SPRITE_SIZE / 2, role.getY() - y - SPRITE_SIZE / 2, SPRITE_SIZE, SPRITE_SIZE);
		}
	}
}
