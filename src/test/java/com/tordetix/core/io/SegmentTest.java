/*
 * Drives the client's handling of server segments against a local GameServer on port 17001, which
 * serves files from a cache folder and records what the client sends, grouped by type. start
 * stores a map and a game_init that enters it, launches the activity and waits until the server
 * has a client and the connection is up. Tests send typed payloads built by p, then check sprites,
 * files, logs and the client's replies. sync creates a sprite with a new id above 9000 and waits
 * for it, so every segment sent before it has been handled. end finishes the activity before
 * closing the server, even if finishing throws.
 */
package com.tordetix.core.io;

import static com.tordetix.TestGame.*;
import static org.junit.Assert.*;

import com.tordetix.TestGame.Module;
import com.tordetix.android.ss.MzxActivity;
import com.tordetix.core.animate.AnimateCache;
import com.tordetix.core.entry.*;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.world.*;
import com.tordetix.server.GameServer;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Vector;

import kip.*;
import kip.sprite.GameRole;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SegmentTest {
	GameServer s;
	File dir;
	ActivityController c;
	/**
	 * sync ids start above 9000 so they never meet the sprite ids 1 to 98 used by tests.
	 */
	int mark = 9000;

	/**
	 * Each value is written big-endian by its boxed type: Integer 4 bytes, Short 2, Byte 1, String
	 * as length-prefixed UTF, anything else as raw bytes; p(5, 1, 1) is 12 bytes.
	 */
	static byte[] p(Object... v) throws IOException {
		var b = new ByteArrayOutputStream();
		var o = new DataOutputStream(b);
		for (Object x : v)
			if (x instanceof Integer i) o.writeInt(i);
			else if (x instanceof Short i) o.writeShort(i);
			else if (x instanceof Byte i) o.writeByte(i);
			else if (x instanceof String i) o.writeUTF(i);
			else o.write((byte[]) x);
		return b.toByteArray();
	}

	/**
	 * A sprite record: int id, then short x and y; r(1, 10, 10) is 8 bytes.
	 */
	static byte[] r(int id, int x, int y) throws IOException { return p(id, (short) x, (short) y); }
	static GameSprite sp(int id) { return (GameSprite) GameSpriteManager.gameSprites.get(id); }
	/**
	 * True while the sprite is strictly between x 10 and 90, that is partway along a walk.
	 */
	static boolean mid(int id) { int x = sp(id).getX(); return x > 10 && x < 90; }
	static byte[] f(String n) { return GameMain.resourceManager.findResource(n); }
	/**
	 * Counts the keep-alive reports (type 102) the server has received.
	 */
	int k() { return s.received(102).size(); }
	void send(int type, Object... v) throws IOException { s.send(type, p(v)); }

	// game_init enters map m: in function 0 if world, in 1 on any event
	void start(boolean world) throws Exception {
		// Enters map m, named by global 0; function 0 gets this only when world is true, while
		// function 1 gets it always and runs on any event.
		byte[] enter = { 61, 0, 0, 0, 0, 52, 0, 100, 52, 0, 100, 39, 0, 2, 3, 0 };
		store("m.map", map(800, 800));
		store("game_init.gtl", gtl(new Module[] { new Module(1).string(0, "m")
				.function(0, 0, world ? enter : new byte[0]).function(2, 0, enter) }));
		(dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "srv")).mkdirs();
		s = new GameServer(17001, dir);
		c = launch(MzxActivity.class);
		// With world, also waits for the role, which exists only after the map is entered.
		waitFor(() -> s.hasClient() && UAConnector.connection != null && (!world || GameRole.role != null));
	}

	// waits until earlier segments are handled
	void sync() throws Exception { int id = ++mark; send(1643, r(id, 0, 0)); waitFor(() -> sp(id) != null); }

	@After public void end() throws IOException { try { if (c != null) finish(c); } finally { if (s != null) s.close(); } }

	@Test public void missingFileComesFromServer() throws Exception {
		start(false);
		byte[] ani = p((short) 0);
		Files.write(new File(dir, "a.ani").toPath(), ani);
		var got = new Vector();
		AnimateCache.requestAnimate((n, a) -> got.add(n), "a.ani");
		waitFor(() -> got.contains("a.ani"));
		// The client asked for the missing file with a type 101 segment carrying only its name.
		assertArrayEquals(p("a.ani"), (byte[]) s.received(101).get(0));
		assertArrayEquals(ani, f("a.ani"));
	}

	@Test public void errorAndFileParts() throws Exception {
		start(false);
		// A type -1 segment reports an error as int code, short opcode and message; the log line
		// checked below is built from those three.
		var e = new UASegment(-1, p(1234, (short) 77, "bad"));
		SegmentManager.addSegment(e);
		// Type 99 carries one part of a file: name, total 6, offset 3, length 3, bytes; with only
		// the second half in, c.bin is not yet found.
		send(99, "c.bin", 6, 3, 3, new byte[] { 4, 5, 6 });
		sync();
		assertTrue(ShadowLog.getLogsForTag("tordetix").stream().anyMatch(l -> l.msg.equals(">>> 1234 OpCode : 77 : ERROR : bad")));
		assertEquals(1234, e.readInt());
		assertNull(f("c.bin"));
		send(99, "c.bin", 6, 0, 3, new byte[] { 1, 2, 3 });
		// Type 610 gives d.bin the contents of c.bin, checked below.
		send(610, "d.bin", "c.bin");
		sync();
		byte[] whole = { 1, 2, 3, 4, 5, 6 };
		assertArrayEquals(whole, f("c.bin"));
		assertArrayEquals(whole, f("d.bin"));
	}

	@Test public void sprites() throws Exception {
		start(true);
		send(1643, r(1, 10, 10));
		send(1644, (byte) 2, r(2, 10, 10), r(3, 10, 10));
		send(3015, r(4, 10, 10));
		send(3015, r(5, 10, 10));
		send(1639, r(1, 90, 10));
		send(1640, (byte) 1, r(2, 90, 10));
		waitFor(() -> sp(2) != null && mid(1) && mid(2));
		waitFor(() -> sp(1).getX() == 90 && sp(2).getX() == 90);
		send(1686, r(3, 300, 300));
		send(3017, r(4, 300, 300));
		send(3018, (byte) 1, r(5, 500, 500));
		send(1641, 4);
		send(3019, 1);
		send(1646, r(1, 70, 70));
		// hp is sent as byte 200, which is -56 signed; the later check for 200 shows it is read
		// unsigned.
		send(1648, 2, (byte) 200, (byte) 7);
		// Ids 98 and 97 are unknown; the count check below shows they create no sprite, only the
		// sync sprite adds one.
		send(1646, r(98, 0, 0));
		send(1648, 97, (byte) 1, (byte) 1);
		int n = GameSpriteManager.gameSprites.size();
		sync();
		assertEquals(n + 1, GameSpriteManager.gameSprites.size());
		assertEquals(300, sp(3).getY());
		assertEquals(300, sp(4).getX());
		assertEquals(500, sp(5).getX());
		assertEquals(70, sp(1).getX());
		assertEquals(200, sp(2).hp);
		assertEquals(7, sp(2).mp);
		send(1641, 1);
		send(1642, (byte) 2, 2, 3);
		send(3019, 4);
		send(3020, (byte) 1, 5);
		GameRole.role.walkTo(700, 700);
		send(1689);
		sync();
		for (int i = 1; i < 6; i++) assertNull(sp(i));
		// Type 1689 also stops the role's walk.
		assertFalse(GameRole.role.isWalking());
	}

	@Test public void keepAlive() throws Exception {
		start(true);
		waitFor(() -> k() > 0);
		// The keep-alive payload is an int server time, checked to within 2 of the client's.
		int t = ByteBuffer.wrap((byte[]) s.received(102).get(0)).getInt();
		assertTrue(Math.abs(t - GameTime.getServerTime()) <= 2);
	}

	/**
	 * No keep-alive before a map is entered; one on entering, then the next only once
	 * reportAliveTime is moved back by REPORT_ALIVE_INTERVAL.
	 */
	@Test public void keepAliveRules() throws Exception {
		start(false);
		sync();
		sync();
		assertEquals(0, k());
		EventManager.addEvent(1, 0, false);
		waitFor(() -> k() == 1);
		sync();
		sync();
		assertEquals(1, k());
		_MIDlet m = (_MIDlet) GameMIDlet.inst;
		m.reportAliveTime -= _MIDlet.REPORT_ALIVE_INTERVAL;
		waitFor(() -> k() == 2);
		send(1643, r(1, 0, 0));
		send(1639, r(1, 400, 0));
		sync();
		s.close();
		waitFor(() -> UAConnector.connection == null);
		// After the connection drops, the sprite still walks, yet reportAliveTime stays 0.
		m.reportAliveTime = 0;
		int x0 = sp(1).getX();
		waitFor(() -> sp(1).getX() >= x0 + 8);
		assertEquals(0, m.reportAliveTime);
	}

	@Test public void questVariableUpdate() throws Exception {
		start(false);
		var v = new _SysCall(new Quest(5));
		v.load(gtl(new Module[] { new Module(2).function(0, 0, new byte[] { 12, 0, 0, 0, 1, 51, 0, 0, 0, 7, 62, 0, 0, 0, 0 }) }));
		v.call(0);
		// Each change the script makes reaches the server as a type 1700 segment of quest id,
		// variable index and new value, in the order made.
		waitFor(() -> s.received(1700).size() == 2);
		Vector q = s.received(1700);
		assertArrayEquals(p(5, 1, 1), (byte[]) q.get(0));
		assertArrayEquals(p(5, 0, 7), (byte[]) q.get(1));
	}
}
