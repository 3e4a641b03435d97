/*
 * Exercises the animation cache inside a launched game: each test starts MzxActivity and waits for
 * a fresh resource manager, then writes four 2x2 PNGs, an .ani naming a.png and b.png, and a
 * one-body .bdy into the game's storage. Requests go through requestAnimate and are answered to an
 * Owner, which records the object and the delivering thread. Caching, owner counts and textures
 * are then read back through AnimateCache and GLTextureManager. end puts animateCacheType back to
 * 0, since releaseRules changes this static and the next test would inherit it.
 */
package com.tordetix.core.animate;

import static com.tordetix.core.animate.AnimateCache.*;
import static com.tordetix.TestGame.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import com.tordetix.android.opengl.GLTextureManager;
import com.tordetix.android.ss.MzxActivity;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.image.*;
import com.tordetix.core.world.GameConfig;
import java.io.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The animation cache, in OpenGL mode. */
@RunWith(RobolectricTestRunner.class)
public class AnimateCacheTest {
	/**
	 * The fields are volatile because animateReady runs on a thread other than the test's, and the
	 * test polls them.
	 */
	static class Owner implements IAnimateOwner {
		volatile Thread by;
		volatile Object got;
		public void animateReady(String name, Object a) { by = Thread.currentThread(); got = a; }
	}

	ActivityController c;

	/**
	 * resourceManager is nulled first so that waitFor waits for the one this launch creates, not a
	 * static left by an earlier test.
	 */
	@Before public void start() throws Exception {
		GameMain.resourceManager = null;
		c = launch(MzxActivity.class);
		waitFor(() -> GameMain.resourceManager != null);
		for (String n : new String[] { "a.png", "b.png", "p.png", "k.png" }) store(n, png());
		store("x.ani", ani("a.png", "b.png"));
		store("q.bdy", body(0));
	}

	@After public void end() { GameConfig.animateCacheType = 0; finish(c); }

	static byte[] png() {
		var b = new ByteArrayOutputStream();
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, b);
		return b.toByteArray();
	}

	/**
	 * An .ani as written here: a short count, then each picture name in modified UTF-8.
	 */
	static byte[] ani(String... n) throws IOException {
		var b = new ByteArrayOutputStream();
		var o = new DataOutputStream(b);
		o.writeShort(n.length);
		for (String s : n) o.writeUTF(s);
		return b.toByteArray();
	}

	/** A .bdy, or with units > 0 an .equ of that many bodies; a body holds "n.png". */
	static byte[] body(int units) throws IOException {
		var b = new ByteArrayOutputStream();
		var o = new DataOutputStream(b);
		// Only the .equ form starts with a body count byte; with units 0, Math.max gives exactly
		// one body and no count, which is a .bdy.
		if (units > 0) o.writeByte(units);
		byte[] p = png();
		// Each body: a short 1, the picture name, the PNG's length as an int, then its bytes.
		for (int u = 0; u < Math.max(units, 1); u++) { o.writeShort(1); o.writeUTF("n.png"); o.writeInt(p.length); o.write(p); }
		return b.toByteArray();
	}

	static Object tex(String g, String n) { return GLTextureManager.getDynamicImage(g, n); }
	static boolean in(String n) { return isResourceCached(n); }

	/**
	 * Waits for delivery, then checks it came on another thread, so the answer went through the
	 * game loop rather than inline.
	 */
	static void told(Owner o) throws Exception { waitFor(() -> o.got != null); assertNotSame(Thread.currentThread(), o.by); }

	@Test public void requestedAnimationArrivesThroughTheFrame() throws Exception {
		var o = new Owner();
		requestAnimate(o, "x.ani");
		told(o);
		assertTrue(((PipAnimateSet) o.got).ready());
		assertNotNull(tex("misc", "a.png"));
	}

	/**
	 * y.ani needs c.png, which is not stored, so o2 waits while o3's request for the already
	 * cached a.png is still answered through the queue.
	 */
	@Test public void animationWaitsForPicturesAndSharesCachedOnes() throws Exception {
		Owner o1 = new Owner(), o2 = new Owner(), o3 = new Owner();
		requestAnimate(o1, "a.png");
		told(o1);
		store("y.ani", ani("a.png", "c.png"));
		requestAnimate(o2, "y.ani");
		requestAnimate(o3, "a.png"); // cached: told via the queue
		told(o3);
		assertSame(o1.got, o3.got);
		assertNull(o2.got); // c.png missing
		assertEquals(3, getOwnerCount("a.png")); // o1, y.ani, o3
		GameMain.resourceManager.recvResource("c.png", png()); // the server's file
		// Once c.png arrives, y.ani completes and shares o1's cached picture as its first source
		// image.
		told(o2);
		assertSame(o1.got, ((PipAnimateSet) o2.got).getSourceImage(0));
	}

	@Test public void releaseRules() throws Exception {
		Owner o1 = new Owner(), o2 = new Owner();
		requestAnimate(o1, "p.png");
		releaseAnimate(o1, "p.png", false); // deferred
		assertTrue(in("p.png"));
		requestAnimate(o2, "p.png"); // wanted again
		// The new request cancels the deferred release, leaving one owner.
		assertEquals(1, getOwnerCount("p.png"));
		clearPendingReleaseAnimate();
		assertTrue(in("p.png"));
		releaseAnimate(o2, "p.png", false);
		clearPendingReleaseAnimate();
		assertFalse(in("p.png"));
		// With animateCacheType 2 a release removes at once, without clearPendingReleaseAnimate.
		GameConfig.animateCacheType = 2;
		requestAnimate(o1, "p.png");
		releaseAnimate(o1, "p.png", false);
		assertFalse(in("p.png"));
		GameConfig.animateCacheType = 0;
		// A registered keep name, and k.png loaded directly then released with no owner, both stay
		// cached even when released with true.
		registerKeepResource("p.png");
		requestAnimate(o1, "p.png");
		loadAnimate("k.png", true);
		releaseAnimate(o1, "p.png", true);
		releaseAnimate(null, "k.png", true);
		assertTrue(in("p.png") && in("k.png"));
		// an animation frees pictures no one else holds; a body keeps its own
		GameMain.resourceManager.recvResource("n.png", png()); // cached, no owner
		requestAnimate(o1, "x.ani");
		requestAnimate(o2, "a.png");
		requestAnimate(o1, "q.bdy");
		// A body's texture lives in the role group, named after the .bdy with _0.pip.
		assertNotNull(tex("role", "q.bdy_0.pip"));
		releaseAnimate(o1, "q.bdy", true);
		assertNull(tex("role", "q.bdy_0.pip"));
		assertTrue(in("n.png"));
		releaseAnimate(o1, "x.ani", true);
		// b.png had no other holder and goes; a.png is still held by o2 and keeps its texture.
		assertFalse(in("x.ani") || in("b.png"));
		assertTrue(in("a.png") && tex("misc", "a.png") != null);
		assertNull(tex("misc", "b.png"));
		// releaseResource drops a.png, its texture and its owner entry although o2 still holds it.
		releaseResource("a.png");
		assertTrue(!in("a.png") && tex("misc", "a.png") == null && getResourceOwner("a.png") == null);
	}

	@Test public void loadAnimateByType() throws Exception {
		byte[] bad = { 1 };
		store("e.equ", body(2));
		for (String n : new String[] { "f.ptc", "bad.ani", "bad.png", "bad.bdy", "bad.equ" }) store(n, bad);
		// Loading with false returns a ready set but caches neither the .ani nor its pictures.
		assertTrue(((PipAnimateSet) loadAnimate("x.ani", false)).ready() && !in("x.ani") && !in("a.png"));
		assertNull(loadAnimate("bad.ani", false));
		assertNull(loadAnimate("bad.png", false));
		assertNull(loadAnimate("bad.bdy", false));
		// An unreadable .equ still yields an EquipmentSet, with null hookUnits.
		assertNull(((EquipmentSet) loadAnimate("bad.equ", false)).hookUnits);
		assertNull(loadAnimate("f.ptc", false)); // only the particle player is prepared
		// The file is deleted before getPlayer, so the player must have been prepared during
		// loadAnimate.
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "res/f.ptc").delete();
		assertNotNull(GameMain.particleEffectManager.getPlayer("f.ptc", 0));
		assertEquals(2, ((EquipmentSet) loadAnimate("e.equ", true)).hookUnits.length);
		assertNotNull(tex("role", "e.equ_1_0.pip"));
		assertTrue(((PipAnimateSet) loadAnimate("q.bdy", true)).isBody);
		// updateCache reloads cached names only
		updateCache("a.png", png());
		// updateCache on a name not in the cache does not add it.
		assertFalse(in("a.png"));
		var a = loadAnimate("a.png", true);
		updateCache("a.png", png());
		// On a cached name it replaces the entry, so the next load returns a new object whose
		// image is the misc texture.
		assertNotSame(a, loadAnimate("a.png", false));
		assertSame(((ImageSet) loadAnimate("a.png", false)).image, tex("misc", "a.png"));
		clear();
		assertFalse(in("a.png") || in("e.equ"));
		assertNull(tex("role", "e.equ_0_0.pip"));
	}
}
