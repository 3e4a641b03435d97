package com.tordetix.core.mapview;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.world.GameWorld;

import javax.microedition.lcdui.Graphics;

/**
 * A small framed box in the top right corner with the role's place on the map as a dot. It is
 * drawn in the clip the frame has set.
 */
public class MiniMap {
	public static final int WIDTH = 80;
	public static final int HEIGHT = 60;

	public int dotX;
	public int dotY;

	public void cycle() {
		GameWorld world = GameMIDlet.inst.getWorld();
		GameSprite role = GameMIDlet.inst.getRole();
		if (world == null || world.gameView == null || role == null)
			return;
		dotX = role.getX() * WIDTH / Math.max(1, world.gameView.gameMap.width);
		dotY = role.getY() * HEIGHT / Math.max(1, world.gameView.gameMap.height);
	}

	public void draw(Graphics g) {
		int left = GameView.viewWidth - WIDTH - 4;
		g.setColor(0x000000);
		g.fillRect(left, 4, WIDTH, HEIGHT);
		g.setColor(0xFFFFFF);
		g.drawRect(left, 4, WIDTH, HEIGHT);
		g.setColor(0xFFEB3B);
		g.fillRect(left + dotX - 2, 4 + dotY - 2, 4, 4);
	}
}
