/*
 * Subclass of GameWorld that adds nothing and keeps all its behaviour.
 */
package kip.world;

import com.tordetix.core.world.GameWorld;

public class GameWorldEx extends GameWorld {
}
