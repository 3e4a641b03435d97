package kip.world;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.sprite.GameSprite;

/**
 * The game's settings, read from the application properties.
 */
public class GameConfigEx {
	/** How far the map view sits above the role's centre. */
	public static int mapOffsetY;
	public static GameSprite[] clientAnimates;
	public static GameSprite[] specialAnimates;

	public static String getModel() {
		return GameMIDlet.getAppProperty("Model");
	}

	public static String getClientVersion() {
		return GameMIDlet.getAppProperty("MIDlet-Version");
	}

	public static String getUIModel() {
		return GameMIDlet.getAppProperty("UI-Model");
	}

	public static String getJVMCode() {
		return GameMIDlet.getAppProperty("JVM-Code");
	}

	public static String getChannelCode() {
		return GameMIDlet.getAppProperty("Channel-Code");
	}

	public static String getSpecialChnlConfig() {
		return GameMIDlet.getAppProperty("Special-Chnl-Config");
	}
}
