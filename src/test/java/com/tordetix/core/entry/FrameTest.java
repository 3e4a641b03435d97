package com.tordetix.core.entry;

import static com.tordetix.TestGame.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.*;

import com.tordetix.TestGame.Module;
import com.tordetix.android.GameActivity;
import com.tordetix.android.ss.MzxActivity;
import com.tordetix.core.mapview.*;
import com.tordetix.core.script.*;
import com.tordetix.core.world.*;

import javax.microedition.lcdui.Graphics;

import kip._MIDlet;
import kip.sprite.GameRole;
import kip.world.GameConfigEx;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The frame, touches and the debug overlay, seen in the frames the game paints. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {
	/** game_init: 0 log(global 1); 1 (id, p): id 1 enterMap(global 0, p >> 16, p & 0xFFFF), else global[id - 20128] = p; 2, 3 count in globals 3, 2. */
	static final byte[][] F = { { 61, 0, 0, 0, 1, 39, 0, 3, 1, 0, 37 },
			{ 27, 0, 0, 0, 0, 20, 1, 35, 0, 40, 61, 0, 0, 0, 0, 27, 0, 0, 0, 1, 53, 16, 11, 27, 0, 0, 0, 1, 51, 0, 0, -1,
					-1, 8, 39, 0, 2, 3, 0, 37, 27, 0, 0, 0, 1, 27, 0, 0, 0, 0, 51, 0, 0, 78, -96, 2, 50, 37 },
			{ 12, 0, 0, 0, 3, 37 }, { 12, 0, 0, 0, 2, 37 } };
	static final int BLACK = 0xFF000000, GREEN = 0xFF2E7D32, BLUE = 0xFF1565C0, YELLOW = 0xFFFFEB3B;
	ActivityController c;
	GameMain main;
	int[] g;

	@After
	public void end() {
		if (c != null)
			finish(c);
	}

	void start() throws Exception {
		store("game_init.gtl", gtl(new Module[] { new Module(7).string(0, "m").string(1, "hello").function(1, 0, F[0])
				.function(2, 0, F[1]).function(0, 0, F[2]).function(0, 0, F[3]) }));
		store("m.map", map(2000, 2000));
		c = launch(MzxActivity.class);
		waitFor(() -> GameActivity.instance.curDisplay instanceof GameMain
				&& (main = (GameMain) GameActivity.instance.curDisplay).getFrame() != null);
		g = ((VMExcutor) GTLManager.getVMGames().elementAt(0)).mainGlobals;
	}

	void enter(int x, int y) throws Exception {
		EventManager.addEvent(1, x << 16 | y, false);
		waitFor(() -> GameRole.role != null);
	}

	/** A copy of a later frame. */
	Bitmap next() throws Exception {
		final int n = g[3] + 3;
		waitFor(() -> g[3] >= n);
		return ((Bitmap) main.getFrame()).copy(Bitmap.Config.ARGB_8888, false);
	}

	/** Pixel at game x, y. */
	static int px(Bitmap b, int x, int y) {
		return b.getPixel((int) (x * GameConfig.scale), (int) (y * GameConfig.scale));
	}

	/** Light (text) pixels in a rectangle of the frame. */
	static int light(Bitmap b, int x, int y, int w, int h) {
		int n = 0;
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				n += (b.getPixel(i, j) & 0xC0C0C0) == 0xC0C0C0 ? 1 : 0;
		return n;
	}

	@Test
	public void frame() throws Exception {
		start();
		// no map yet: scripts run, function 3 each frame, 2 in each paint
		assertEquals(BLACK, px(next(), 240, 300));
		assertTrue(g[2] > 3 && Math.abs(g[2] - g[3]) <= 1);
		int w = GameView.viewWidth, h = GameView.viewHeight, o = GameConfigEx.mapOffsetY;
		enter(1000, 1000);
		Bitmap b = next();
		assertEquals(1000 - w / 2, GameView.viewX);
		assertEquals(1000 - h / 2 - o, GameView.viewY);
		assertEquals(BLUE, px(b, w / 2, h / 2 + o));
		assertEquals(GREEN, px(b, 100, 300));
		// mini map (panel 150) top right, its dot in the middle
		assertEquals(YELLOW, px(b, w - 44, 34));
		// the view follows the role, less the offset, inside the map
		GameRole.role.setPosition(1000, h / 2 + o / 2);
		next();
		assertEquals(0, GameView.viewY);
		GameRole.role.setPosition(1990, 1900);
		next();
		assertEquals(2000 - w, GameView.viewX);
		assertEquals(2000 - h - o, GameView.viewY);
	}

	/** OpenGL, scale above 1: the frame fills the screen, the panel inside the clip. */
	@Test
	@Config(qualifiers = "w640dp-h480dp")
	public void openglScaled() throws Exception {
		start();
		enter(1000, 1000);
		Bitmap b = next();
		assertEquals("640x480", b.getWidth() + "x" + b.getHeight());
		assertEquals(BLUE, px(b, 240, 240));
		assertEquals(GREEN, px(b, 400, 300));
		assertEquals(YELLOW, px(b, 436, 34));
	}

	static void touch(View v, int a, int x, int y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, y, 0));
	}

	@Test
	public void touch() throws Exception {
		start();
		View v = ((ViewGroup) GameActivity.instance.findViewById(android.R.id.content)).getChildAt(0);
		touch(v, MotionEvent.ACTION_DOWN, 100, 200);
		touch(v, MotionEvent.ACTION_MOVE, 160, 240);
		touch(v, MotionEvent.ACTION_UP, 200, 300);
		waitFor(() -> g[5] != 0);
		// the frame (320x470) is squeezed into the view under the title bar (320x445)
		assertEquals(150 << 16 | 316, g[4]);
		assertEquals(240 << 16 | 379, g[6]);
		assertEquals(300 << 16 | 474, g[5]);
		// nothing below the view (down, up, move); a release inside still arrives
		g[4] = g[5] = g[6] = 0;
		for (int a = 0; a < 3; a++)
			touch(v, a, 100, v.getResources().getDisplayMetrics().heightPixels + 1);
		touch(v, MotionEvent.ACTION_UP, 2, 2);
		waitFor(() -> g[5] != 0);
		assertEquals(3 << 16 | 3, g[5]);
		assertEquals(0, g[4] | g[6]);
	}

	@Test
	@Config(qualifiers = "w960dp-h720dp-mdpi")
	public void debugOverlayScaled() throws Exception {
		debugOverlay();
	}

	@Test
	public void debugOverlay() throws Exception {
		start();
		enter(1000, 1000);
		assertEquals("hello", _MIDlet.log.elementAt(0));
		int h = GameView.showHeight;
		assertEquals(0, light(next(), 0, 0, 150, h));
		for (int i = 0; i < 7; i++)
			_MIDlet.addLog("line " + i);
		assertEquals(6, _MIDlet.log.size());
		assertEquals("line 1", _MIDlet.log.elementAt(0));
		GameMain.debugMode = true;
		Bitmap b = next();
		for (int i = 0; i < 7; i++)
			assertEquals(i < 6, light(b, 10, 5 + 16 * i, 100, 16) > 0);
		assertTrue(light(b, 10, h - 112, 100, 64) > 0);
		assertEquals(0, light(b, 10, h - 192, 100, 16));
		// a frame's exception is kept and drawn; later frames run
		GameMIDlet.inst.getWorld().gamePanel.add(new MiniMap() {
			int n;
			public void draw(Graphics gr) {
				if (n++ == 0)
					throw new IllegalStateException("boom");
			}
		}, 150);
		b = next();
		assertEquals("java.lang.IllegalStateException: boom", GameMain.systemError);
		assertTrue(light(b, 10, h - 192, 100, 16) > 0);
		GameMain.debugMode = false;
		b = next();
		assertNull(GameMain.systemError);
		assertEquals(0, light(b, 0, 0, 150, h));
	}
}
