package com.tordetix.core.sprite;

import javax.microedition.lcdui.Graphics;

/**
 * Animations drawn apart from the world. Nothing in the game starts one yet.
 */
public class GameSeparateAnimate {
	public static void cycle() {
	}

	public static void drawAnimate(Graphics g) {
	}
}
