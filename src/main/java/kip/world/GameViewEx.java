/*
 * Subclass of GameView that only passes its map to the superclass constructor.
 */
package kip.world;

import com.tordetix.core.map.GameMap;
import com.tordetix.core.mapview.GameView;

public class GameViewEx extends GameView {
	public GameViewEx(GameMap gameMap) {
		super(gameMap);
	}
}
