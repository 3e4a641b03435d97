/*
 * Runs the game on its own thread. run sets up the managers and the server link, lets the game
 * initialise and shows this canvas, then loops cycling and painting into alternating bitmaps until
 * stop clears running. Touches are passed on to the game in game pixels.
 */
package com.tordetix.core.entry;

import android.graphics.Bitmap;

import com.tordetix.android.AndroidGraphics;
import com.tordetix.android.GameActivity;
import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.core.animate.AnimateCache;
import com.tordetix.core.io.UAConnector;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.particle.ParticleEffectManager;
import com.tordetix.core.resource.ResourceManager;
import com.tordetix.core.util.Log;
import com.tordetix.core.world.GameConfig;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas and the game thread: it starts the engine, then runs and paints one frame after
 * another into the frame bitmap.
 */
public class GameMain extends Canvas implements Runnable {
	public static ResourceManager resourceManager;
	public static ParticleEffectManager particleEffectManager;
	public static boolean openglMode;
	public static boolean debugMode;
	public static String systemError;
	public static long lastCycleTime;
	public static long lastPaintTime;

	private static final int FRAME_TIME = 40;
	/**
	 * volatile so that stop, called from onDestroy, is seen by the loop.
	 */
	private volatile boolean running;

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public void stop() {
		running = false;
	}

	public void run() {
		GameMIDlet midlet = GameMIDlet.inst;
		openglMode = Canvas.openglMode;
		midlet.gameThreadStartBefore();
		resourceManager = new ResourceManager();
		particleEffectManager = new ParticleEffectManager();
		String server = GameMIDlet.getAppProperty("Server");
		// Without a Server setting the game runs with no link, and a failed connection is only
		// logged.
		if (server != null) {
			try {
				UAConnector.connect(server);
			} catch (Exception e) {
				Log.debug("server " + server + ": " + e);
			}
		}
		midlet.init();
		midlet.gameThreadStartAfter();
		GameActivity.instance.setCurrent(this);
		// The frame is the show size. Two bitmaps take turns, so the one shown is never the one being drawn.
		Bitmap[] buffers = new Bitmap[2];
		for (int i = 0; i < 2; i++)
			buffers[i] = Bitmap.createBitmap(GameView.showWidth, GameView.showHeight, Bitmap.Config.ARGB_8888);
		int count = 0;
		while (running) {
			long start = System.currentTimeMillis();
			// count++ & 1 gives 0, 1, 0, 1, so consecutive frames use different bitmaps.
			Bitmap bitmap = buffers[count++ & 1];
			try {
				AnimateCache.processAnimateReadyQueue();
				midlet.cycle();
				long painted = System.currentTimeMillis();
				lastCycleTime = painted - start;
				bitmap.eraseColor(0xFF000000);
				Graphics g;
				// A fresh Graphics each frame starts with no clip, and only the OpenGL one is
				// scaled here.
				if (openglMode) {
					g = new GLGraphics(bitmap);
					((GLGraphics) g).setScale(GameConfig.scale);
				} else
					g = new AndroidGraphics(bitmap);
				paint(g);
				// the overlay is drawn unscaled, in the frame's own pixels
				midlet.paintDebugInfo(openglMode ? new GLGraphics(bitmap) : g);
				lastPaintTime = System.currentTimeMillis() - painted;
				frame = bitmap;
				repaint();
			} catch (Throwable e) {
				// Any Throwable is recorded and the loop goes on to the next frame, so the last
				// completed frame stays shown.
				systemError = e.toString();
			}
			// Paces frames at 40 ms, about 25 per second: a frame that took 15 ms sleeps 25, and
			// one that took 60 ms sleeps the 1 ms minimum.
			long wait = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		GameMIDlet.inst.paint(g);
	}

	public void pointerPressed(int x, int y) {
		// Screen pixels become game pixels, so with scale 1.5, x 300 becomes 200.
		GameMIDlet.inst.pointPressed2((int) (x / GameConfig.scale), (int) (y / GameConfig.scale));
	}

	public void pointerDragged(int x, int y) {
		GameMIDlet.inst.pointDragged2((int) (x / GameConfig.scale), (int) (y / GameConfig.scale));
	}

	public void pointerReleased(int x, int y) {
		GameMIDlet.inst.pointReleased2((int) (x / GameConfig.scale), (int) (y / GameConfig.scale));
	}
}
