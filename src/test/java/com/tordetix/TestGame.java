package com.tordetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;

import com.tordetix.core.animate.AnimateCache;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.io.UAConnector;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.script.VMExcutor;
import com.tordetix.core.world.EventManager;
import com.tordetix.core.world.GameSpriteManager;

import kip._MIDlet;
import kip.sprite.GameRole;
import kip.sprite.RoleControl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Test content (.gtl, maps, stored files), the game launched under Robolectric, waits. */
public class TestGame {
	/** One .gtl module; functions are added in order (function 0 first). */
	public static class Module {
		int globals;
		Vector functions = new Vector();
		Vector imports = new Vector();
		Vector strings = new Vector();

		public Module(int globals) {
			this.globals = globals;
		}

		public Module function(int args, int locals, byte[] code) {
			functions.addElement(new Object[] { new Integer(args << 16 | locals), code });
			return this;
		}

		/** The module behind the next import slot (1, 2, ...), by its index in the file. */
		public Module imports(int moduleIndex) {
			imports.addElement(new Integer(moduleIndex));
			return this;
		}

		public Module string(int global, String text) {
			strings.addElement(new Object[] { new Integer(global), text });
			return this;
		}
	}

	public static byte[] gtl(Module[] modules) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(modules.length);
		for (int m = 0; m < modules.length; m++) {
			Module mod = modules[m];
			out.writeInt(mod.globals);
			out.writeInt(mod.functions.size());
			ByteArrayOutputStream code = new ByteArrayOutputStream();
			for (int i = 0; i < mod.functions.size(); i++) {
				Object[] f = (Object[]) mod.functions.elementAt(i);
				byte[] c = (byte[]) f[1];
				out.writeInt(((Integer) f[0]).intValue());
				out.writeInt(code.size());
				out.writeInt(code.size() + c.length);
				code.write(c);
			}
			out.writeInt(code.size());
			out.write(code.toByteArray());
			out.writeInt(mod.imports.size());
			for (int i = 0; i < mod.imports.size(); i++)
				out.writeInt(((Integer) mod.imports.elementAt(i)).intValue());
			out.writeInt(mod.strings.size());
			for (int i = 0; i < mod.strings.size(); i++) {
				Object[] s = (Object[]) mod.strings.elementAt(i);
				out.writeInt(((Integer) s[0]).intValue());
				out.writeUTF((String) s[1]);
			}
		}
		return b.toByteArray();
	}

	/** A .map file. */
	public static byte[] map(int width, int height) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeShort(width);
		out.writeShort(height);
		return b.toByteArray();
	}

	/** Puts a file into the game's storage (files/res), as the game would have stored it. */
	public static void store(String name, byte[] data) throws IOException {
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "res");
		folder.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(folder, name));
		out.write(data);
		out.close();
	}

	/** Starts the activity through create, start and resume, as the launcher does. */
	public static ActivityController launch(Class activity) {
		reset();
		return Robolectric.buildActivity(activity).setup();
	}

	/** Empties the engine's statics, as a new process has them: the runner keeps classes loaded. */
	public static void reset() {
		ReflectionHelpers.setStaticField(GTLManager.class, "vmGames", new Vector());
		ReflectionHelpers.setStaticField(GTLManager.class, "uiIds", new Vector());
		ReflectionHelpers.setStaticField(EventManager.class, "events", new Vector());
		ReflectionHelpers.setStaticField(VMExcutor.class, "globalValues", new Hashtable());
		GameSpriteManager.gameSprites.clear();
		GameRole.role = null;
		RoleControl.instance.sprite = null;
		AnimateCache.clear();
		_MIDlet.log.removeAllElements();
		GameMain.systemError = null;
		GameMain.debugMode = false;
		UAConnector.connection = null;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(Callable condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ends the activity and its game thread. */
	public static void finish(ActivityController controller) {
		controller.pause().stop().destroy();
	}
}
