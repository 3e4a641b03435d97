/*
 * Base of the game itself. The instance registers in inst when constructed, and the engine reaches
 * the game through that field: it calls gameThreadStartBefore, init and gameThreadStartAfter once
 * on the game thread, then cycle, paint and paintDebugInfo every frame.
 */
package com.tordetix.core.entry;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tordetix.android.GameActivity;
import com.tordetix.core.io.UASegment;
import com.tordetix.core.map.GameMap;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.mapview.MiniMap;
import com.tordetix.core.script.VMExcutor;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.world.GameWorld;

import javax.microedition.lcdui.Graphics;

/**
 * The game: the engine calls these hooks from its game thread.
 */
public abstract class GameMIDlet {
	public static GameMIDlet inst;

	public GameMIDlet() {
		// A later instance replaces the earlier one.
		inst = this;
	}

	/**
	 * The application's settings are the meta-data of the manifest's application element.
	 */
	public static String getAppProperty(String name) {
		try {
			Bundle data = GameActivity.instance.getPackageManager().getApplicationInfo(
					GameActivity.instance.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// metaData is null when the manifest has none, and a non-string value such as a number
			// comes back in its String.valueOf form.
			Object value = data == null ? null : data.get(name);
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public abstract VMExcutor createVMExcutor(Object doc);

	public abstract void gameThreadStartBefore();

	public abstract void gameThreadStartAfter();

	public abstract void init();

	public abstract void cycle();

	public abstract void paint(Graphics g);

	public abstract void paintDebugInfo(Graphics g);

	/**
	 * Coordinates arrive divided by GameConfig.scale, in game pixels rather than screen pixels.
	 */
	public abstract void pointPressed2(int x, int y);

	public abstract void pointDragged2(int x, int y);

	public abstract void pointReleased2(int x, int y);

	public abstract void segmentHandle(UASegment segment);

	public abstract GameView createGameView(GameMap gameMap);

	public abstract MiniMap createMiniMap();

	public abstract GameWorld getWorld();

	public abstract GameSprite getRole();
}
