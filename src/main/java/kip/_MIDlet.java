/*
 * Game entry point that wires the engine to this game's own world, view, minimap and script
 * executor, then runs each frame's update and draw and routes server segments. Setup must run in
 * order: gameThreadStartBefore pushes screen and client settings into script globals, and
 * gameThreadStartAfter builds gameWorld. Until gameWorld exists, cycle and paint return at once.
 * Each cycle advances scripts, segments, world, camera and animations, and sends a timed
 * keep-alive. segmentHandle turns movement and removal segments into MoveInfo calls.
 */
package kip;

import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.io.SegmentManager;
import com.tordetix.core.io.UAConnector;
import com.tordetix.core.io.UASegment;
import com.tordetix.core.map.GameMap;
import com.tordetix.core.mapview.GameView;
import com.tordetix.core.mapview.MiniMap;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.script.VMExcutor;
import com.tordetix.core.sprite.GameSeparateAnimate;
import com.tordetix.core.sprite.GameSprite;
import com.tordetix.core.sprite.WayPointInfo;
import com.tordetix.core.util.GraphicsUtil;
import com.tordetix.core.util.Log;
import com.tordetix.core.util.UAUtil;
import com.tordetix.core.world.EventManager;
import com.tordetix.core.world.GameConfig;
import com.tordetix.core.world.GameSpriteManager;
import com.tordetix.core.world.GameTime;
import com.tordetix.core.world.GameWorld;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import kip.mapview.MiniMapEx;
import kip.sprite.MoveInfo;
import kip.sprite.RoleControl;
import kip.world.GameConfigEx;
import kip.world.GameViewEx;
import kip.world.GameWorldEx;

public class _MIDlet extends GameMIDlet {

	/**
	 * Milliseconds between keep-alive sends, so one send every 15 seconds at most.
	 */
	public static final long REPORT_ALIVE_INTERVAL = 15000;
	public static byte debugModePointCount = 0;
	/**
	 * Shared by every caller of addLog; holds at most six recent lines for the debug overlay.
	 */
	public static final Vector log = new Vector();

	protected GameWorldEx gameWorld;
	public long reportAliveTime;

	public _MIDlet() {
	}

	public VMExcutor createVMExcutor(Object doc) {
		return new _SysCall(doc);
	}

	/**
	 * The map offset is 60 when scale is at least 1, and 30 otherwise; cycle later subtracts it
	 * from the camera's viewY.
	 */
	public void gameThreadStartBefore() {
		GLGraphics.newClipMode = true;
		GameConfig.updateScreenSetting();
		if (GameConfig.scale >= 1) {
			GameConfigEx.mapOffsetY = 60;
		} else {
			GameConfigEx.mapOffsetY = 30;
		}

		// The client details are published as script globals here, before the game thread starts.
		VMExcutor.setGlobalValue("varModel", GameConfigEx.getModel());
		VMExcutor.setGlobalValue("varVersion", GameConfigEx.getClientVersion());
		VMExcutor.setGlobalValue("varUIModel", GameConfigEx.getUIModel());
		VMExcutor.setGlobalValue("varJVMCode", GameConfigEx.getJVMCode());
		VMExcutor.setGlobalValue("varChannelCode", GameConfigEx.getChannelCode());
		VMExcutor.setGlobalValue("varRevision", GameConfig.getRevisionCode());
		VMExcutor
				.setGlobalValue("varSpecialChnlConfig", GameConfigEx.getSpecialChnlConfig());
		GameMain.debugMode = false;

		GameConfig.compressHk = true;
	}

	/**
	 * Resource info is loaded before the world is built, and the world is initialised before the
	 * "game_init" UI opens.
	 */
	public void gameThreadStartAfter() {
		GameMain.resourceManager.loadResourceInfo();

		gameWorld = new GameWorldEx();
		gameWorld.init();


		GTLManager.openUI("game_init", null);
	}

	public GameView createGameView(GameMap gameMap) {
		return new GameViewEx(gameMap);
	}

	public void init() {
	}

	/**
	 * Any exception is printed and swallowed, so one bad frame does not stop later cycles.
	 */
	public void cycle() {
		if (gameWorld == null)
			return;
		try {
			long now = System.currentTimeMillis();

			// The panel is cycled in two passes: range 100 to 200 before the world moves, and
			// range 0 to 100 after the camera is settled.
			if (gameWorld != null && gameWorld.gameView != null)

				gameWorld.gamePanel.cycle(100, 200);

			GTLManager.cycle();
			SegmentManager.cycle();

			if (gameWorld != null) {
				gameWorld.cycle();
				GameView.moveMap();

				// viewY is shifted up by mapOffsetY and clamped at zero. With an offset of 60, a
				// viewY of 100 becomes 40, while a viewY of 20 becomes 0.
				if (GameView.viewY >= GameConfigEx.mapOffsetY)
					GameView.viewY -= GameConfigEx.mapOffsetY;
				else
					GameView.viewY = 0;


				if (gameWorld.gameView != null) {
					gameWorld.gamePanel.cycle(0, 100);

					gameWorld.gameView.cycle(GameView.viewX, GameView.viewY);
				}
			}

			// keep-alive report to the server
			if (UAConnector.connection != null && now > reportAliveTime + REPORT_ALIVE_INTERVAL) {
				// reportAliveTime changes only when a send happens, so a skipped send is retried
				// on the next cycle. Its initial zero makes the first send go out as soon as this
				// condition holds.
				if (gameWorld.gameWorldGtl != null) {
					UASegment seg = new UASegment(102);
					seg.writeInt(GameTime.getServerTime());
					UAConnector.sendRequest(seg);
					reportAliveTime = now;
				}
			}

			if (GameConfigEx.clientAnimates != null) {
				for (int i = 0; i < GameConfigEx.clientAnimates.length; i++) {
					GameConfigEx.clientAnimates[i].cycle();
				}
			}

			if (GameConfigEx.specialAnimates != null) {
				for (int i = 0; i < GameConfigEx.specialAnimates.length; i++) {
					// Null slots in specialAnimates are skipped; clientAnimates entries are not
					// null-checked.
					if (GameConfigEx.specialAnimates[i] != null) {
						GameConfigEx.specialAnimates[i].cycle();
					}
				}
			}
			GameSeparateAnimate.cycle();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Layers are drawn bottom to top: the map view, panel range 0 to 100, the script UI, panel
	 * range 100 to 200, and separate animations last.
	 */
	public void paint(Graphics g) {
		if (gameWorld == null)
			return;

		GameWorld world = GameMIDlet.inst.getWorld();
		if (world != null && world.gameView != null) {
			world.gameView.draw(g, GameView.viewX, GameView.viewY);
			world.gamePanel.draw(g, 0, 100);
		}

		// In OpenGL mode with a scale other than 1, the scale is applied to the graphics and the
		// clip uses the scaled-up screen size; otherwise the clip is the view size.
		if ((GameConfig.scale != 1) && Canvas.openglMode) {
			((GLGraphics) g).setScale(GameConfig.scale);
			g.setClip(0, 0, GameConfig.scaleUpScreenWidth, GameConfig.scaleUpScreenHeight);
		} else
			g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
		GTLManager.drawAll(g);
		if (world != null && world.gameView != null)
			world.gamePanel.draw(g, 100, 200);
		GameSeparateAnimate.drawAnimate(g);
	}

	public void pointPressed(int x, int y) {
	}

	public void pointDragged(int x, int y) {
	}

	public void pointReleased(int x, int y) {
	}

	/**
	 * Touches at or below the view height are ignored. x is packed into the high 16 bits and y
	 * into the low 16 bits, so x=100, y=50 is queued as 6553650.
	 */
	public void pointPressed2(int x, int y) {
		if (y < GameView.viewHeight) {
			EventManager.addEvent(20132, (x << 16) | y, false);
		}
	}

	public void pointReleased2(int x, int y) {
		if (y < GameView.viewHeight) {
			EventManager.addEvent(20133, (x << 16) | y, false);
		}
	}

	public void pointDragged2(int x, int y) {
		if (y < GameView.viewHeight) {
			EventManager.addEvent(20134, (x << 16) | y, false);
		}
	}

	/**
	 * Most cases set handled once consumed; cases -1, 101 and 99 leave it untouched.
	 */
	public void segmentHandle(UASegment segment) {
		switch (segment.type) {
		case -1:
			int opCodeTime = segment.readInt();
			short opCode = segment.readShort();
			String errMsg = segment.readString();
			// The error fields are read first, then the segment is reset before the message is
			// logged.
			segment.reset();
			Log.debug(">>> " + opCodeTime + " OpCode : " + opCode + " : ERROR : " + errMsg);
			break;

		case 101:
			UAUtil.recvGetFile(segment);
			break;
		case 610:
			UAUtil.recvGetFileRef(segment);
			segment.handled = true;
			break;
		case 99:
			UAUtil.recvGetSegFile(segment);
			break;

		// A count byte is followed by count records of id, x and y. Each record goes through the
		// same move call as the single-record case 1639.
		case 1640: {
			byte count = segment.readByte();
			for (int i = 0; i < count; ++i) {
				int id = segment.readInt();
				short px = segment.readShort();
				short py = segment.readShort();
				MoveInfo.move(id, px, py, false, false);
			}
			segment.handled = true;
		}
			break;

		case 1639: {
			int id = segment.readInt();
			short px = segment.readShort();
			short py = segment.readShort();
			MoveInfo.move(id, px, py, false, false);
			segment.handled = true;
		}
			break;

		case 1641: {
			int id = segment.readInt();
			MoveInfo.remove(id, false);
			segment.handled = true;
		}
			break;

		case 1642:
			byte count = segment.readByte();
			for (int i = 0; i < count; ++i) {
				int id = segment.readInt();
				MoveInfo.remove(id, false);
			}
			segment.handled = true;
			break;

		case 1643:
			MoveInfo.create(segment, false);
			segment.handled = true;
			break;

		case 1644: {
			byte n = segment.readByte();
			for (int i = 0; i < n; ++i) {
				MoveInfo.create(segment, false);
			}
			segment.handled = true;
		}
			break;

		case 1646:
			MoveInfo.update(segment);
			segment.handled = true;
			break;

		// hp and mp are read as unsigned bytes, so each lies in 0 to 255.
		case 1648: {
			int id = segment.readInt();
			int hp = segment.readUnsignedByte();
			int mp = segment.readUnsignedByte();
			MoveInfo.updateHPMP(null, id, hp, mp);
			segment.handled = true;
		}
			break;

		// 1686, 3017 and 3018 carry the same id, x and y as 1639 but pass true for one or both of
		// the move flags; 3019 and 3020 likewise remove with the flag set to true.
		case 1686: {
			int id = segment.readInt();
			short px = segment.readShort();
			short py = segment.readShort();
			MoveInfo.move(id, px, py, true, false);
			segment.handled = true;
		}
			break;

		case 3015:
			MoveInfo.create(segment, true);
			segment.handled = true;
			break;

		case 3017: {
			int id = segment.readInt();
			short px = segment.readShort();
			short py = segment.readShort();
			MoveInfo.move(id, px, py, true, true);
			segment.handled = true;
		}
			break;

		case 3018: {
			byte count2 = segment.readByte();
			for (int i = 0; i < count2; ++i) {
				int id = segment.readInt();
				short px = segment.readShort();
				short py = segment.readShort();
				MoveInfo.move(id, px, py, true, true);
			}
			segment.handled = true;
		}
			break;

		case 3019: {
			int id = segment.readInt();
			MoveInfo.remove(id, true);
			segment.handled = true;
		}
			break;

		case 3020: {
			byte count3 = segment.readByte();
			for (int i = 0; i < count3; ++i) {
				int id = segment.readInt();
				MoveInfo.remove(id, true);
			}
			segment.handled = true;
		}
			break;

		case 1689:
			RoleControl.instance.stopFollow(false);
			segment.handled = true;
			break;
		}
	}

	public MiniMap createMiniMap() {
		return new MiniMapEx();
	}

	public WayPointInfo createWayPointInfo() {
		return new WayPointInfo();
	}

	public GameWorld getWorld() {
		return gameWorld;
	}

	public GameSprite getRole() {
		return RoleControl.instance.sprite;
	}

	/**
	 * Once six entries are held, the oldest is dropped before each add, so the size stays at six.
	 */
	public static void addLog(String str) {
		if (log.size() > 5) {
			log.removeElementAt(0);
		}
		log.addElement(str);
	}

	/**
	 * This draws only in debug mode; otherwise it clears systemError. The recent log lines are
	 * drawn from the top, and the error, sprite count, last paint time, last cycle time and free
	 * memory are drawn at fixed row offsets above the bottom of the screen.
	 */
	public void paintDebugInfo(Graphics g) {
		try {
			if (GameMain.debugMode) {
				g.setClip(0, 0, GameView.showWidth, GameView.showHeight);
				if (GameMain.systemError != null) {
					GraphicsUtil.draw3DString(g, GameMain.systemError, 10, GameView.showHeight
							- GraphicsUtil.CHAR_HEIGHT * 12, 0xFFFFFF, 0x000000, 20);
				}

				if (log.size() > 0) {
					for (int i = 0; i < log.size(); ++i) {
						GraphicsUtil.draw3DString(g, (String) log.elementAt(i), 10, GraphicsUtil.CHAR_HEIGHT * i
								+ 5, 0xFFFFFF, 0x000000, 20);
					}
				}

				GraphicsUtil.draw3DString(g, " N: " + GameSpriteManager.gameSprites.size(), 10, GameView.showHeight
						- GraphicsUtil.CHAR_HEIGHT * 7, 0xFFFFFF, 0x000000, 20);
				GraphicsUtil.draw3DString(g, " P: " + GameMain.lastPaintTime, 10, GameView.showHeight
						- GraphicsUtil.CHAR_HEIGHT * 6, 0xFFFFFF, 0x000000, 20);
				GraphicsUtil.draw3DString(g, " C: " + GameMain.lastCycleTime, 10, GameView.showHeight
						- GraphicsUtil.CHAR_HEIGHT * 5, 0xFFFFFF, 0x000000, 20);

				// Free heap is shown in kilobytes, rounded down by integer division.
				long m = Runtime.getRuntime().freeMemory() / 1024;
				GraphicsUtil.draw3DString(g, " M: " + m + "K", 10, GameView.showHeight - GraphicsUtil.CHAR_HEIGHT * 4,
						0xFFFFFF, 0x000000, 20);
			} else {
				GameMain.systemError = null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
