package com.tordetix.core.script;

import static com.tordetix.TestGame.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.tordetix.TestGame.Module;
import com.tordetix.android.GameActivity;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.world.EventManager;

import java.io.*;
import java.net.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the debugger that game_init's executor connects to. */
@RunWith(RobolectricTestRunner.class)
public class DebuggerTest {
	DataInputStream in;
	DataOutputStream out;
	Vector v = new Vector();

	void send(int... m) throws IOException {
		out.writeInt(0x12345678);
		for (int x : m)
			out.writeInt(x);
	}

	void go(int mode) throws IOException {
		send(3, mode);
		send(0, 0);
	}

	void notices(boolean on) throws IOException {
		send(17);
		out.writeBoolean(on);
	}

	int n() throws IOException {
		int x = in.readInt();
		v.add(x);
		return x;
	}

	/** Checks the next message but 12: command and first values. */
	void expect(Object... m) throws IOException {
		int c = 12;
		while (c == 12) {
			for (int w = 0; w != 0x12345678;)
				w = w << 8 | in.readByte() & 255;
			c = in.readInt();
		}
		v.clear();
		v.add(c);
		if (c == 1)
			v.add(in.readUTF());
		if (c == 15)
			v.add(in.readBoolean() ? 1 : 0);
		if (c == 11) { // globals; stack skipped
			for (int k = n(); k > 0; k--)
				n();
			in.skipBytes(in.readInt() * 4);
		}
		if (c == 8)
			for (int k = n(); k > 0; k--) {
				v.add(in.readBoolean() ? 1 : 0);
				v.add(in.readUTF());
			}
		while (v.size() < m.length)
			n();
		assertEquals(Arrays.asList(m), v.subList(0, m.length));
	}

	@Test
	public void debugger() throws Exception {
		// game_init: 0 and 1 (event) call module 1, which allocates; 1 returns 1 / arg
		store("game_init.gtl", gtl(new Module[] {
				new Module(2).imports(1).string(0, "hi").function(1, 0, ScriptTest.c("36 0 s0x1000 37"))
						.function(2, 0, ScriptTest.c("36 0 s0x1000 53 1 27 i1 4 38")),
				new Module(1).function(0, 1, ScriptTest.c("58 s3 28 i0 37")) }));
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("Debugger", "127.0.0.1:" + server.getLocalPort());
		ActivityController a = launch(com.tordetix.android.ss.MzxActivity.class);
		Socket s = null;
		try {
			s = server.accept();
			s.setSoTimeout(10000);
			in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
			// paused on its first instruction; step over the call
			expect(0, 3, 0, 0);
			assertNull(GameActivity.instance.curDisplay);
			go(2);
			expect(0, 4, 4, 0);
			send(2, 0);
			expect(1, "1");
			send(2, 1 << 30);
			expect(1, "hi");
			send(8);
			expect(8, 64, 1, "null", 1, "hi", 1, "int[] {0, 0, 0 }", 0, "null");
			// state: 3 globals, sp 0, bp 0, 64 objects; slot 2 allocated at 0x1000:0 < 0:0; 16 frees it
			send(10);
			expect(11, 3, 1, 0, 0, 0, 0, 64);
			expect(13, 2, 2, 0x1000, 0, 0, 0);
			send(16, 2);
			send(10);
			expect(11);
			expect(18, 2, 1, 0, 4);
			// breakpoint in module 1 over [3, 8); function 0 ends by 37: one exit notice
			send(4, 0x1000, 3, 8);
			notices(true);
			go(0);
			expect(15, 0, 0);
			waitFor(() -> GameActivity.instance.curDisplay != null);
			EventManager.addEvent(9, 1, false);
			expect(15, 1, 1);
			expect(15, 1, 0x1000);
			expect(0, 3, 3, 0x1000);
			send(6);
			expect(7, 2, 0x1000, 3, 1, 0);
			// step out past the return at 8
			go(3);
			expect(15, 0, 0x1000);
			expect(0, 4, 4, 1);
			// function 1 ends by 38: one exit notice; then 1 / 0
			send(5, 0x1000, 3, 8);
			go(0);
			expect(15, 0, 1);
			EventManager.addEvent(9, 0, false);
			expect(15, 1, 1);
			expect(15, 1, 0x1000);
			expect(15, 0, 0x1000);
			expect(0, 7, 11, 1);
			// the debugger goes away: the paused script goes on
			s.close();
			Object f = ((GameMain) GameActivity.instance.curDisplay).getFrame();
			waitFor(() -> ((GameMain) GameActivity.instance.curDisplay).getFrame() != f);
		} finally {
			if (out != null && !s.isClosed()) {
				go(0); // a paused script goes on
				notices(false);
				s.close();
			}
			server.close();
			finish(a);
		}
	}
}
