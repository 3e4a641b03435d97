/*
 * Runs game scripts through the script VM, using modules whose bytecode c() spells out as text.
 * One test loads game_init and a UI script inside the launched game, then checks globals, the
 * player's position and event handling. The other drives a bare _SysCall through calls, jumps,
 * switches, arrays, system values and faulting functions, reading the results from its globals,
 * stack and registers.
 */
package com.tordetix.core.script;

import static com.tordetix.TestGame.*;
import static org.junit.Assert.*;

import com.tordetix.TestGame.Module;

import java.io.*;
import java.util.Arrays;

import kip.*;
import kip.sprite.GameRole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScriptTest {
	/** Bytecode: a byte a token, sN a short, iN an int. */
	static byte[] c(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (String t : s.split(" ")) {
			char k = t.charAt(0);
			// Only tokens starting with a letter past 'a' (i, s) drop their first character;
			// Integer.decode then accepts hex and signed forms, so "s0x1000" gives 4096.
			int v = Integer.decode(k > 'a' ? t.substring(1) : t);
			// Writes the value big-endian, in 4 bytes for i, 2 for s and 1 otherwise, each write
			// keeping the low 8 bits: s0x1000 gives 0x10 0x00, and -1 gives 0xFF.
			for (int i = k == 'i' ? 24 : k == 's' ? 8 : 0; i >= 0; i -= 8)
				b.write(v >> i);
		}
		return b.toByteArray();
	}

	@Test
	public void uiScriptsRunInTheGame() throws Exception {
		store("game_init.gtl", gtl(new Module[] { new Module(4).string(0, "ui2").string(1, "m")
				.function(1, 0, c("61 i0 53 7 39 s1 2 0 61 i1 67 10 20 39 s2 3 0 61 i0 39 s3 1 0 37"))
				.function(2, 0, c("27 i0 27 i1 1 62 i2 37")).function(0, 0, c("37")).function(0, 0, c("12 i3 37")) }));
		store("ui2.gtl", gtl(new Module[] { new Module(1).function(1, 0, c("27 i0 62 i0 37")) }));
		store("m.map", map(300, 300));
		ActivityController a = launch(com.tordetix.android.ss.MzxActivity.class);
		try {
			// Waiting for both conditions means the init script has run far enough to load ui2.
			waitFor(() -> "ui2".equals(GTLManager.getTopUIVMId()) && _MIDlet.log.contains("ui2"));
			DebugVMExcutor g = (DebugVMExcutor) GTLManager.getVMGames().elementAt(0);
			// The second VM has global 0 at 7; the first is the game's own DebugVMExcutor, which
			// has no debugger connection here.
			assertEquals(7, ((VMExcutor) GTLManager.getVMGames().elementAt(1)).mainGlobals[0]);
			assertEquals(10, GameRole.role.getX());
			assertEquals(20, GameRole.role.getY());
			assertSame(g, _MIDlet.inst.getWorld().gameWorldGtl);
			assertNull(g.connection);
			// The wait ends only once the script has handled this event, setting global 2 to 123
			// and global 3 above 1.
			com.tordetix.core.world.EventManager.addEvent(100, 23, false);
			waitFor(() -> g.mainGlobals[2] == 123 && g.mainGlobals[3] > 1);
		} finally {
			finish(a);
		}
	}

	@Test
	public void bytecode() throws Exception {
		VMExcutor.setGlobalValue("tN", 42);
		VMExcutor.setGlobalValue("tS", "txt");
		_SysCall vm = new _SysCall("x");
		String g1 = "i0x4000001 ";
		// module 0 imports module 1. 0: calls (36, 46, into module 1), 3: module 1's globals, 4: jumps,
		// 5, 6: switches, 7: arrays, 8: packed pushes, 9: system functions, 10-12: faults
		vm.load(gtl(new Module[] { new Module(7).imports(1).string(4, "tN").string(5, "tS").string(6, "tU")
				.function(0, 0, c("53 5 36 1 s1 53 3 36 1 s0x1000 1 53 4 63 s0x1000 46 1 1 36 0 s2 62 i0 37"))
				.function(1, 1, c("27 i0 53 2 3 28 i1 27 i1 38")).function(0, 0, c("53 9 62 i1 37"))
				.function(0, 0, c("53 5 62 " + g1 + "12 " + g1 + "13 " + g1 + "2 14 " + g1 + "-1 1 61 " + g1
						+ "1 62 i0 53 4 51 i0x4000003 50 51 i0x4000003 49 62 i1 37"))
				.function(1, 0, c("53 0 35 s8 53 99 38 27 i0 34 s19 53 1 38 53 2 33 s25 38 53 3 1 38"))
				.function(1, 0, c("27 i0 44 s6 i1 i3 s0 s0xFFFF s3 53 10 38 53 20 38 53 30 38"))
				.function(1, 0, c("27 i0 45 s6 s2 1 5 s0 -2 s3 53 10 38 53 20 38 53 30 38"))
				.function(0, 1, c("58 s4 28 i0 53 7 27 i0 41 1 53 8 27 i0 43 2 53 9 27 i0 53 3 55 53 5 27 i0 53 0 60"
						+ " 27 i0 40 2 27 i0 42 1 1 27 i0 53 0 54 1 27 i0 53 3 59 1 62 i0 27 i0 57 53 1 1 62 i1 37"))
				.function(4, 0, c("65 i0 i1 i2 66 i0 i2 67 4 5 68 6 i1 69 i2 7 71 i3 2 72 8 i3 1 27 i3 53 1 73 i0"
						+ " 27 i3 74 i2 37"))
				.function(0, 1, c("61 i4 39 s0 1 1 61 i5 70 s0 1 1 i0 27 i0 61 i6 39 s0 1 1 37"))
				.function(0, 1, c("53 7 28 i0 36 0 s11 37")).function(0, 1, c("53 8 28 i0 53 1 37"))
				.function(0, 1, c("53 9 28 i0 53 1 39 s99 1 0 37")),
				new Module(4).function(1, 0, c("27 i0 53 100 1 38")) }));
		vm.call(0);
		// Function 0 adds its calls' results into global 0; sp back at -1 means the stack is empty
		// again.
		assertEquals(10 + 103 + 104, vm.mainGlobals[0]);
		assertEquals(9, vm.mainGlobals[1]);
		assertEquals(-1, vm.sp);
		vm.call(3);
		assertEquals(21, vm.mainGlobals[0]);
		assertEquals(4, vm.mainGlobals[1]);
		assertArrayEquals(new int[] { 0, 6, 0, 4 }, vm.modules[1].globals);
		// function, argument, result
		int[] t = { 4, 0, 1, 4, 3, 5, 5, 1, 10, 5, 2, 30, 5, 3, 20, 5, 0, 30, 6, 5, 10, 6, -2, 20, 6, 7, 30 };
		// Each triple calls a jump or switch function with one argument and reads the result at
		// the top of the stack; for example, function 5 with 2 gives 30.
		for (int i = 0; i < t.length; i += 3) {
			vm.callFunction(t[i], new int[] { t[i + 1] });
			assertEquals(t[i + 2], vm.stack[vm.sp]);
		}
		vm.call(7);
		assertEquals(29, vm.mainGlobals[0]);
		assertEquals(1, vm.mainGlobals[1]);
		// Function 7 leaves an array handle at the stack bottom and has freed it: getObject gives
		// null, and the next addObject gets the same handle back.
		int h = vm.stack[0];
		assertNull(vm.getObject(h));
		assertEquals(h, vm.addObject(new int[] { 10, 20, 30, 40 }));
		vm.callFunction(8, new int[] { 1, 2, 3, h });
		assertArrayEquals(new int[] { 1, 2, 3, 1, 3, 4, 5, 6, 2, 3, 7, 30, 8, 20, 30, 40 },
				Arrays.copyOfRange(vm.stack, 4, vm.sp + 1));
		vm.call(9);
		h = vm.stack[0];
		// Function 9 leaves the handle of string tS, the value of tN, the same handle again, and
		// 0.
		assertArrayEquals(new int[] { h, 42, h, 0 }, Arrays.copyOf(vm.stack, vm.sp + 1));
		assertEquals("txt", vm.getObject(h));
		// 11 returns leaving a value, 12 calls an unknown function: each restarts, locals cleared
		t = vm.modules[0].functionTable;
		vm.call(10);
		assertEquals(11, vm.curFunction);
		// The check reads functionTable as three ints per function, the second being the start pc;
		// after the fault the VM sits at function 11's start with its first local cleared.
		assertEquals(t[11 * 3 + 1], vm.pc);
		assertEquals(0, vm.stack[vm.bp]);
		vm.call(12);
		assertEquals(t[12 * 3 + 1], vm.pc);
		assertEquals(0, vm.stack[0]);
	}
}
