/*
 * Runs the whole game under Robolectric against a GameServer on port 17001 that reads from the
 * server folder beside the test classes. It stores a startup script and a 1200 by 1000 map and
 * launches the activity. It then sends sprite segments and lets the game run. Last, it prints the
 * UI, view, role, globals, sprites and log, and saves the frame.
 */
import android.graphics.Bitmap;

import com.tordetix.TestGame;
import com.tordetix.android.GameActivity;
import com.tordetix.android.ss.MzxActivity;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.script.*;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.world.GameSpriteManager;
import com.tordetix.server.GameServer;

import java.io.*;
import java.nio.ByteBuffer;

import kip._MIDlet;
import kip.sprite.GameRole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Start example: the game with the stand-in server; state printed, last frame in BUILD_DIR/screen.png. */
@RunWith(RobolectricTestRunner.class)
public class Play {
	/** function 0: log(global 1); enterMap(global 0, 600, 500); return */
	static final byte[] INIT = { 61, 0, 0, 0, 1, 39, 0, 3, 1, 0, 61, 0, 0, 0, 0, 52, 2, 88, 52, 1, (byte) 244, 39,
			0, 2, 3, 0, 37 };

	@Test
	public void play() throws Exception {
		File dir = new File(Play.class.getResource("Play.class").toURI()).getParentFile().getParentFile();
		GameServer server = new GameServer(17001, new File(dir, "server"));
		// String 0, town, is the map name INIT passes to enterMap, which appends .map, so the call
		// finds the town.map stored next.
		TestGame.store("game_init.gtl", TestGame.gtl(new TestGame.Module[] {
				new TestGame.Module(2).string(0, "town").string(1, "entered the town").function(1, 0, INIT) }));
		TestGame.store("town.map", TestGame.map(1200, 1000));
		ActivityController c = TestGame.launch(MzxActivity.class);
		try {
			// The first wait lets the game start before the server sends anything.
			run(3000);
			// two sprites, one walks toward the role
			server.send(1643, sprite(7, 640, 470));
			server.send(1643, sprite(8, 520, 560));
			// Sprite 8 is sent again under 1639 with 570,520, nearer the role at 600,500.
			server.send(1639, sprite(8, 570, 520));
			GameMain.debugMode = true;
			run(2000);
			System.out.println("top UI: " + GTLManager.getTopUIVMId() + ", connected: " + server.hasClient() + ", view "
					+ GameView.viewX + "," + GameView.viewY + ", role " + GameRole.role.getX() + "," + GameRole.role.getY());
			for (String n : ("SPECIAL_GTL varMark varAppName varModel varVersion varUIModel varJVMCode varChannelCode"
					+ " varRevision varSpecialChnlConfig").split(" "))
				System.out.println(n + " = " + VMExcutor.getGlobalString(n));
			for (Object o : GameSpriteManager.gameSprites.values()) {
				GameSprite s = (GameSprite) o;
				System.out.println("sprite " + s.id + " at " + s.getX() + "," + s.getY());
			}
			File f = new File(dir, "screen.png");
			System.out.println("log: " + _MIDlet.log + "\nerror: " + GameMain.systemError + "\nframe -> " + f);
			// The copy gives an ARGB_8888 bitmap for compress; PNG is lossless, so the quality of
			// 100 has no effect.
			Bitmap b = ((Bitmap) ((GameMain) GameActivity.instance.curDisplay).getFrame()).copy(Bitmap.Config.ARGB_8888,
					false);
			OutputStream out = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} finally {
			// finally closes the activity and the server even when a wait or a print throws, so
			// the port is free for the next run.
			TestGame.finish(c);
			server.close();
		}
	}

	static void run(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// run hands waitFor a condition that becomes true once ms milliseconds have passed.
		TestGame.waitFor(() -> System.currentTimeMillis() > end);
	}

	static byte[] sprite(int id, int x, int y) {
		// Eight big-endian bytes, ByteBuffer's default: int id, short x, short y, the record
		// MoveInfo reads; sprite(7, 640, 470) gives 00 00 00 07 02 80 01 D6.
		return ByteBuffer.allocate(8).putInt(id).putShort((short) x).putShort((short) y).array();
	}
}
