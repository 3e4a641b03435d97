package com.tordetix.core.image;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Equipment: a byte count of units, each a body that hangs on the role.
 */
public class EquipmentSet {
	public HookUnit[] hookUnits;

	public static class HookUnit {
		public PipAnimateSet equipAniSet;
	}

	public void load(String name, byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		HookUnit[] units = new HookUnit[in.readByte()];
		for (int i = 0; i < units.length; i++) {
			units[i] = new HookUnit();
			units[i].equipAniSet = PipAnimateSet.readBody(name + "_" + i, in);
		}
		hookUnits = units;
	}
}
