package com.tordetix.core.script;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.util.Log;
import com.tordetix.core.world.EventManager;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;

/**
 * Opens the game's UIs, each a .gtl script run by its own executor, and drives them: events go
 * to function 1, function 3 runs every frame and function 2 draws.
 */
public class GTLManager {
	private static Vector vmGames = new Vector();
	/** The ids of the open UIs, in the order of vmGames: the last is on top. */
	private static Vector uiIds = new Vector();

	public static synchronized void openUI(String id, Object param) {
		byte[] data = GameMain.resourceManager.findResource(id + ".gtl");
		if (data == null) {
			Log.debug("GTL not found: " + id);
			return;
		}
		VMExcutor vm = GameMIDlet.inst.createVMExcutor(id);
		try {
			vm.load(data);
			String debugger = GameMIDlet.getAppProperty("Debugger");
			if (debugger != null && vm instanceof DebugVMExcutor) {
				DebugVMExcutor dvm = (DebugVMExcutor) vm;
				dvm.connection = Connector.open("socket://" + debugger);
				dvm.out = dvm.connection.openDataOutputStream();
				dvm.input = dvm.connection.openDataInputStream();
				new Thread(dvm).start();
			}
		} catch (Exception e) {
			Log.debug("GTL " + id + ": " + e);
			return;
		}
		vmGames.addElement(vm);
		uiIds.addElement(id);
		vm.callFunction(0, new int[] { param instanceof Integer ? ((Integer) param).intValue() : 0 });
	}

	public static String getTopUIVMId() {
		return uiIds.isEmpty() ? null : (String) uiIds.lastElement();
	}

	public static Vector getVMGames() {
		return vmGames;
	}

	public static void cycle() {
		int[] event;
		while ((event = EventManager.nextEvent()) != null) {
			for (int i = 0; i < vmGames.size(); i++) {
				VMExcutor vm = (VMExcutor) vmGames.elementAt(i);
				if (vm.hasFunction(1))
					vm.callFunction(1, new int[] { event[0], event[1] });
			}
		}
		for (int i = 0; i < vmGames.size(); i++) {
			VMExcutor vm = (VMExcutor) vmGames.elementAt(i);
			if (vm.hasFunction(3))
				vm.call(3);
		}
	}

	public static void drawAll(Graphics g) {
		for (int i = 0; i < vmGames.size(); i++) {
			VMExcutor vm = (VMExcutor) vmGames.elementAt(i);
			if (vm.hasFunction(2))
				vm.call(2);
		}
	}
}
