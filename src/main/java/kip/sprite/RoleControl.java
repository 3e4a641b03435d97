package kip.sprite;

import com.tordetix.core.sprite.GameSprite;

/**
 * Controls the role: the sprite is GameRole.role once a map is entered.
 */
public class RoleControl {
	public static RoleControl instance = new RoleControl();

	public GameSprite sprite;

	/** Ends the role's walk where it stands. */
	public void stopFollow(boolean notify) {
		if (sprite != null)
			sprite.stopWalk();
	}
}
