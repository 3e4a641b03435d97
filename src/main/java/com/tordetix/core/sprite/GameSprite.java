package com.tordetix.core.sprite;

/**
 * A sprite on the map. It walks toward its target a few pixels a frame.
 */
public class GameSprite {
	public static final int WALK_SPEED = 4;

	public int id;
	/** false for the first family (16xx segments), true for the second (30xx). */
	public boolean family;
	public int hp;
	public int mp;
	protected int x;
	protected int y;
	protected int targetX;
	protected int targetY;

	public GameSprite(int id, int x, int y, boolean family) {
		this.id = id;
		this.family = family;
		setPosition(x, y);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setPosition(int x, int y) {
		this.x = targetX = x;
		this.y = targetY = y;
	}

	public void walkTo(int x, int y) {
		targetX = x;
		targetY = y;
	}

	public boolean isWalking() {
		return x != targetX || y != targetY;
	}

	public void stopWalk() {
		targetX = x;
		targetY = y;
	}

	public void cycle() {
		x += Math.max(-WALK_SPEED, Math.min(WALK_SPEED, targetX - x));
		y += Math.max(-WALK_SPEED, Math.min(WALK_SPEED, targetY - y));
	}
}
