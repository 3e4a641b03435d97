package com.tordetix.core.script;

import com.tordetix.core.world.Quest;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The state of a script executor: its modules, stack and object heap. Subclasses run the bytecode.
 */
public abstract class VMExcutor {
	/** Instruction length of each opcode; an opcode that jumps or calls moves pc itself. */
	public static final int[] opcodeLengths = new int[256];
	/** How much each opcode moves sp. */
	public static final int[] stackDeltas = new int[256];
	/** The free list is circular through this slot; handle 0 is null and never handed out. */
	protected static final int freeListHead = 0;

	private static Hashtable globalValues = new Hashtable();

	static {
		for (int i = 0; i < 256; i++)
			opcodeLengths[i] = 1;
		// opcode, length, stack delta
		int[] table = { 0, 1, 0, 12, 5, 0, 13, 6, 1, 14, 6, 1, 15, 1, -1, 20, 2, 0, 21, 2, 0, 22, 2, 0, 23, 2, 0,
				24, 5, 0, 25, 6, 1, 26, 6, 1, 27, 5, 1, 28, 5, -1, 29, 2, 1, 33, 3, 0, 34, 3, -1, 35, 3, -1, 36, 4,
				0, 37, 1, 0, 38, 1, 0, 39, 5, 0, 40, 2, 0, 41, 2, -2, 42, 2, 0, 43, 2, -2, 44, 0, -1, 45, 0, -1, 46,
				2, 0, 49, 1, 0, 50, 1, -2, 51, 5, 1, 52, 3, 1, 53, 2, 1, 54, 1, -1, 55, 1, -3, 56, 2, 0, 57, 1, 0,
				58, 3, 1, 59, 1, -1, 60, 1, -3, 61, 5, 1, 62, 5, -1, 63, 3, 1, 65, 13, 3, 66, 9, 2, 67, 3, 2, 68, 6,
				2, 69, 6, 2, 70, 9, 0, 71, 6, 1, 72, 7, 2, 73, 5, -1, 74, 5, 0 };
		for (int i = 0; i < table.length; i += 3) {
			opcodeLengths[table[i]] = table[i + 1];
			stackDeltas[table[i]] = table[i + 2];
		}
		for (int op = 1; op <= 19; op++) {
			if (op <= 11 || op >= 17) {
				opcodeLengths[op] = 1;
				stackDeltas[op] = -1;
			}
		}
	}

	public ScriptModule[] modules;
	public int[] mainGlobals;
	public int[] stack = new int[4096];
	public int sp = -1;
	public int bp;
	public int pc;
	public int curModule;
	public int curFunction = -1;
	public int funcOffset;
	public int callDepth;
	public int stackMode;
	public Object lock = new Object();
	public boolean running;
	public boolean suspended;
	public boolean resumeRequested;
	public int[] suspendedState;
	public Object owner;
	public int ownerType;
	public int[] argBuffer = new int[256];
	public Object[] objects = new Object[64];
	public int[] freeList = new int[64];

	public VMExcutor(Object obj) {
		owner = obj;
		ownerType = obj instanceof Quest ? 2 : 1;
		linkFreeSlots(1, objects.length);
	}

	/** Chains slots from..to-1 into the free list right after the head. */
	private void linkFreeSlots(int from, int to) {
		for (int i = from; i < to; i++)
			freeList[i] = i + 1 < to ? i + 1 : freeList[freeListHead];
		freeList[freeListHead] = from;
	}

	/**
	 * Reads the modules of a .gtl file: globals, function table, code, imports, then strings put on
	 * the heap with their handles in globals.
	 */
	public void load(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		ScriptModule[] mods = new ScriptModule[in.readInt()];
		int[][] importIndexes = new int[mods.length][];
		for (int m = 0; m < mods.length; m++) {
			ScriptModule mod = mods[m] = new ScriptModule();
			mod.globals = new int[in.readInt()];
			mod.functionTable = new int[in.readInt() * 3];
			for (int i = 0; i < mod.functionTable.length; i++)
				mod.functionTable[i] = in.readInt();
			mod.code = new byte[in.readInt()];
			in.readFully(mod.code);
			importIndexes[m] = new int[in.readInt()];
			for (int i = 0; i < importIndexes[m].length; i++)
				importIndexes[m][i] = in.readInt();
			for (int n = in.readInt(); n > 0; n--) {
				int global = in.readInt();
				int handle = takeSlot();
				objects[handle] = in.readUTF();
				mod.globals[global] = handle;
			}
		}
		for (int m = 0; m < mods.length; m++) {
			mods[m].imports = new ScriptModule[importIndexes[m].length + 1];
			mods[m].imports[0] = mods[m];
			for (int i = 0; i < importIndexes[m].length; i++)
				mods[m].imports[i + 1] = mods[importIndexes[m][i]];
		}
		mainGlobals = mods[0].globals;
		modules = mods;
	}

	public boolean hasFunction(int funcIdx) {
		return modules != null && (funcIdx & 4095) * 3 < modules[funcIdx >> 12 & 15].functionTable.length;
	}

	public int allocateFrame() {
		return takeSlot();
	}

	private int takeSlot() {
		int index = freeList[freeListHead];
		if (index == freeListHead) {
			int size = objects.length;
			Object[] o = new Object[size * 2];
			System.arraycopy(objects, 0, o, 0, size);
			int[] f = new int[size * 2];
			System.arraycopy(freeList, 0, f, 0, size);
			objects = o;
			freeList = f;
			linkFreeSlots(size, size * 2);
			index = freeList[freeListHead];
		}
		freeList[freeListHead] = freeList[index];
		freeList[index] = index;
		return index;
	}

	public void releaseFrame(int index) {
		objects[index] = null;
		freeList[index] = freeList[freeListHead];
		freeList[freeListHead] = index;
	}

	public int addObject(Object o) {
		int index = allocateFrame();
		objects[index] = o;
		return index;
	}

	public Object getObject(int handle) {
		return objects[handle];
	}

	public void freeObject(int handle) {
		if (handle > 0 && handle < objects.length && objects[handle] != null)
			releaseFrame(handle);
	}

	public int getElement(int handle, int index) {
		return ((int[]) objects[handle])[index];
	}

	public void setElement(int handle, int index, int value) {
		((int[]) objects[handle])[index] = value;
	}

	/**
	 * Bits 26-29 pick an import slot of the current module (0 is the module itself), the low 26
	 * bits the global; bit 30 only tells the debugger the value is an object.
	 */
	public int readVariable(int index) {
		return modules[curModule].imports[index >> 26 & 15].globals[index & 0x3FFFFFF];
	}

	public void writeVariable(int index, int value) {
		modules[curModule].imports[index >> 26 & 15].globals[index & 0x3FFFFFF] = value;
	}

	public int applyOperator(int op, int value) {
		switch (op) {
		case 0:
			return -value;
		case 1:
			return value == 0 ? 1 : 0;
		default:
			return ~value;
		}
	}

	/**
	 * Each entry is ds big-endian value bytes and a 2-byte offset; -1 when no value matches.
	 */
	public int findCase(byte[] code, int offset, int count, int ds, int value) {
		for (int i = 0; i < count; i++, offset += ds + 2) {
			int v = 0;
			for (int b = 0; b < ds; b++)
				v = v << 8 | code[offset + b] & 255;
			if (ds < 4)
				v = v << (32 - ds * 8) >> (32 - ds * 8);
			if (v == value)
				return (code[offset + ds] & 255) << 8 | code[offset + ds + 1] & 255;
		}
		return -1;
	}

	public int[] saveState() {
		int[] s = new int[7 + sp + 1];
		s[0] = pc;
		s[1] = sp;
		s[2] = bp;
		s[3] = curModule;
		s[4] = curFunction;
		s[5] = funcOffset;
		s[6] = callDepth;
		System.arraycopy(stack, 0, s, 7, sp + 1);
		return s;
	}

	public void restoreState(int[] s) {
		pc = s[0];
		sp = s[1];
		bp = s[2];
		curModule = s[3];
		curFunction = s[4];
		funcOffset = s[5];
		callDepth = s[6];
		System.arraycopy(s, 7, stack, 0, sp + 1);
	}

	public void call(int funcIdx) {
		callFunction(funcIdx, null);
	}

	/**
	 * Ends the executor: any suspension is dropped and the heap is emptied.
	 */
	public void terminate() {
		suspended = false;
		resumeRequested = false;
		suspendedState = null;
		for (int i = 1; i < objects.length; i++)
			if (objects[i] != null)
				releaseFrame(i);
	}

	public abstract void callFunction(int funcIdx, int[] arg);

	public abstract void runBytecode(boolean fallback) throws Exception;

	protected abstract void resumeFromPending();

	/**
	 * A system function of the game; an executor without the game's functions knows none.
	 */
	public int invokeFunction(int funcId, int[] args) throws Exception {
		throw new Exception("unknown system function " + funcId);
	}

	public static void setGlobalValue(String name, int value) {
		globalValues.put(name, new Integer(value));
	}

	public static void setGlobalValue(String name, String value) {
		globalValues.put(name, value);
	}

	public static Object getGlobalValue(String name) {
		return globalValues.get(name);
	}

	public static String getGlobalString(String name) {
		Object value = globalValues.get(name);
		return value == null ? null : String.valueOf(value);
	}
}
