package kip.sprite;

import com.tordetix.core.io.UASegment;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.world.GameSpriteManager;

/**
 * Applies the server's sprite segments. A sprite record is int id, short x, short y; the family
 * flag is false for 16xx segments and true for 30xx ones, and each acts only on its own family.
 */
public class MoveInfo {
	private static GameSprite find(int id, boolean family) {
		GameSprite s = (GameSprite) GameSpriteManager.gameSprites.get(new Integer(id));
		return s != null && s.family == family ? s : null;
	}

	public static void create(UASegment segment, boolean family) {
		int id = segment.readInt();
		short x = segment.readShort();
		short y = segment.readShort();
		GameSpriteManager.gameSprites.put(new Integer(id), new GameSprite(id, x, y, family));
	}

	/** A jump sets the position, else the sprite walks there. */
	public static void move(int id, int x, int y, boolean jump, boolean family) {
		GameSprite s = find(id, family);
		if (s == null)
			return;
		if (jump)
			s.setPosition(x, y);
		else
			s.walkTo(x, y);
	}

	public static void remove(int id, boolean family) {
		if (find(id, family) != null)
			GameSpriteManager.gameSprites.remove(new Integer(id));
	}

	/** A record for an existing sprite puts it at the new place. */
	public static void update(UASegment segment) {
		int id = segment.readInt();
		short x = segment.readShort();
		short y = segment.readShort();
		GameSprite s = (GameSprite) GameSpriteManager.gameSprites.get(new Integer(id));
		if (s != null)
			s.setPosition(x, y);
	}

	/** With no sprite given, the one with this id. */
	public static void updateHPMP(GameSprite sprite, int id, int hp, int mp) {
		if (sprite == null)
			sprite = (GameSprite) GameSpriteManager.gameSprites.get(new Integer(id));
		if (sprite != null) {
			sprite.hp = hp;
			sprite.mp = mp;
		}
	}
}
