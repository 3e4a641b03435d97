package kip;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.map.GameMap;
import com.tordetix.core.script.DebugVMExcutor;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.script.VMExcutor;

import kip.sprite.GameRole;
import kip.sprite.RoleControl;

/**
 * The executor of the game's scripts, with the game's system functions. Strings are heap handles.
 */
public class _SysCall extends DebugVMExcutor {
	public _SysCall(Object doc) {
		super(doc);
	}

	private String string(int handle) {
		return (String) getObject(handle);
	}

	public int invokeFunction(int funcId, int[] args) throws Exception {
		switch (funcId) {
		case 0: {
			// getGlobalValue(name): the int, or a new handle of the string; 0 when unset
			Object value = VMExcutor.getGlobalValue(string(args[0]));
			if (value instanceof Integer)
				return ((Integer) value).intValue();
			return value == null ? 0 : addObject(value);
		}
		case 1:
			// openUI(name, param)
			GTLManager.openUI(string(args[0]), new Integer(args[1]));
			return 0;
		case 2: {
			// enterMap(name, x, y)
			String name = string(args[0]) + ".map";
			byte[] data = GameMain.resourceManager.findResource(name);
			if (data == null)
				throw new Exception("map not found: " + name);
			_MIDlet midlet = (_MIDlet) GameMIDlet.inst;
			midlet.getWorld().enterMap(new GameMap(name, data));
			GameRole.role = new GameRole(args[1], args[2]);
			RoleControl.instance.sprite = GameRole.role;
			midlet.getWorld().gameWorldGtl = this;
			return 0;
		}
		case 3:
			// log(text)
			_MIDlet.addLog(string(args[0]));
			return 0;
		}
		throw new Exception("unknown system function " + funcId);
	}
}
