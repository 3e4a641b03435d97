package com.tordetix.core.world;

import android.util.DisplayMetrics;

import com.tordetix.android.GameActivity;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.mapview.GameView;

public class GameConfig {
	/** Screen pixels a game pixel: the screen is 480 game pixels wide. */
	public static float scale = 1;
	public static int scaleUpScreenWidth;
	public static int scaleUpScreenHeight;
	public static boolean compressHk;
	/** 2 frees an animation as soon as its last owner releases it. */
	public static int animateCacheType;

	public static void updateScreenSetting() {
		DisplayMetrics dm = GameActivity.instance.getResources().getDisplayMetrics();
		scale = dm.widthPixels / 480f;
		GameView.viewWidth = (int) (dm.widthPixels / scale);
		GameView.viewHeight = (int) (dm.heightPixels / scale);
		scaleUpScreenWidth = (int) (GameView.viewWidth * scale);
		scaleUpScreenHeight = (int) (GameView.viewHeight * scale);
		// The show size is the frame's: screen pixels in OpenGL mode (scaled up), else game pixels.
		GameView.showWidth = GameMain.openglMode ? scaleUpScreenWidth : GameView.viewWidth;
		GameView.showHeight = GameMain.openglMode ? scaleUpScreenHeight : GameView.viewHeight;
	}

	public static String getRevisionCode() {
		return GameMIDlet.getAppProperty("Revision");
	}
}
