/*
 * The role is a sprite with id 0 in the false family, held in one static field.
 */
package kip.sprite;

import com.tordetix.core.sprite.GameSprite;

/**
 * The player's role.
 */
public class GameRole extends GameSprite {
	public static GameRole role;

	public GameRole(int x, int y) {
		super(0, x, y, false);
	}
}
