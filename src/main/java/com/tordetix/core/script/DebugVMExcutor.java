/*
 * Adds a remote debugger to the script VM. run() reads commands from the connection, each framed
 * by the 0x12345678 marker, and answers on out. Meanwhile the thread executing runBytecode checks
 * the step mode and breakpoints before each opcode and blocks in pauseWithReason until run() or
 * closeStreams wakes it through this object's monitor. allocateFrame and releaseFrame record
 * call-stack snapshots in static tables shared by all instances, and flushPendingCalls later sends
 * these as messages 13 and 18 to the instance that recorded them. Message writers lock on out so
 * that output from the two threads does not interleave, and closeStreams clears connection to end
 * the run loop.
 */
package com.tordetix.core.script;

import com.tordetix.core.util.MathUtil;
import com.tordetix.core.util.ObjectMap;
import com.tordetix.core.util.UAUtil;
import com.tordetix.core.world.Quest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

/**
 * Runnable so that run() can serve the debugger connection on its own thread while script code
 * executes on another.
 */
public class DebugVMExcutor extends VMExcutor implements Runnable {
	/**
	 * Step mode set by command 3. Mode 1 pauses before every opcode. Mode 2 pauses once execution
	 * is back in the saved frame or a caller of it. Mode 3 pauses only when bp has dropped below
	 * savedBp. Any other value runs until a breakpoint. It starts at 1, and terminate resets it to
	 * 1, so a fresh run stops at its first opcode.
	 */
	private int stepMode = 1;
	/**
	 * Reference frame captured by command 3 for modes 2 and 3, and compared against curModule,
	 * curFunction and bp in runBytecode.
	 */
	private int savedModule;
	private int savedFunction;
	private int savedBp;
	/**
	 * Debugger link. out is also the monitor that every message writer locks on, and while out is
	 * null, pauses and enter/exit notifications send nothing.
	 */
	StreamConnection connection;
	DataOutputStream out;
	DataInputStream input;
	/**
	 * Breakpoint ranges, matched on a location packed as (module << 12) + function and an absolute
	 * pc range [start, end). indexOf and removeElement compare entries with Breakpoint's equals.
	 */
	private Vector breakpoints = new Vector();
	/**
	 * When true with a debugger attached, terminate sends a final snapshot and waits before
	 * tearing down.
	 */
	private boolean waitingForResume = false;
	/**
	 * Sum of opcodes executed over every callFunction run of every instance.
	 */
	private static int totalSteps = 0;
	private static int tickCount = 0;
	private static long startTime = System.currentTimeMillis();
	private static int timeoutMillis = 3000;
	/**
	 * Toggled by command 17. While true, function entries and exits are reported as message 15.
	 */
	private static boolean debugEnabled = false;
	/**
	 * Static, so message 12 goes out at most once, on the first frame allocation of any instance.
	 */
	private static boolean initSent = false;
	/**
	 * Opcodes executed by this instance, counted before each one runs; sent in enter/exit messages
	 * and used to grow totalSteps.
	 */
	private int stepCount;
	/**
	 * Number of native calls made through opcodes 39 and 70.
	 */
	private int callCount;
	/**
	 * Frames allocated minus frames released, across all instances.
	 */
	private static int active_count;
	/**
	 * Frame events awaiting flushPendingCalls, keyed by frame index. The value is the call stack
	 * captured at the event, and the Owners tables hold the instance whose stream gets the
	 * message. An allocation drops any unsent removal for the same index, and a release drops any
	 * unsent allocation.
	 */
	private static Hashtable pendingAdds = new Hashtable();
	private static Hashtable pendingAddOwners = new Hashtable();
	private static Hashtable pendingRemoves = new Hashtable();
	private static Hashtable pendingRemoveOwners = new Hashtable();

	public DebugVMExcutor(Object obj) {
		super(obj);
	}

	/**
	 * Puts each entry on its own line as key = value, rendering both sides through toDebugString
	 * so that nested containers expand. Entry order follows the Hashtable's enumeration, and an
	 * empty table gives the header, a newline and the closing brace.
	 */
	private String hashtableToString(Hashtable table) {
		Enumeration keys = table.keys();
		StringBuffer buf = new StringBuffer();
		buf.append("Hashtable[] {");
		int i = 0;

		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = table.get(key);
			if (i > 0) {
				buf.append("\n");
			}

			buf.append(this.toDebugString(key));
			buf.append(" = ");
			buf.append(this.toDebugString(value));
			++i;
		}

		buf.append("\n}");
		return buf.toString();
	}

	/**
	 * Puts elements on separate lines, each rendered recursively through toDebugString.
	 */
	private String arrayToString(Object[] obj) {
		StringBuffer buf = new StringBuffer();
		buf.append("Object[] {");

		for (int i = 0; i < obj.length; ++i) {
			if (i > 0) {
				buf.append("\n");
			}

			buf.append(this.toDebugString(obj[i]));
		}

		buf.append("\n}");
		return buf.toString();
	}

	/**
	 * For {1, 2} this yields "short[] {1, 2 }", and an empty array yields "short[] { }".
	 */
	private String shortArrayToString(short[] a) {
		StringBuffer buf = new StringBuffer();
		buf.append("short[] {");

		for (int i = 0; i < a.length; ++i) {
			if (i > 0) {
				buf.append(", ");
			}

			buf.append(a[i]);
		}

		buf.append(" }");
		return buf.toString();
	}

	/**
	 * Same layout as the short form, with true and false as elements.
	 */
	private String booleanArrayToString(boolean[] a) {
		StringBuffer buf = new StringBuffer();
		buf.append("boolean[] {");

		for (int i = 0; i < a.length; ++i) {
			if (i > 0) {
				buf.append(", ");
			}

			buf.append(a[i]);
		}

		buf.append(" }");
		return buf.toString();
	}

	/**
	 * Writes a VM snapshot for messages 11 and 19 in a fixed order that the reader must follow.
	 * The order is: the count and values of all globals, then the stack, then sp and bp, then
	 * every object slot as a used flag followed by its writeValue encoding.
	 */
	private void writeState(DataOutputStream out) throws IOException {
		// The count starts with mainGlobals, then adds each module from index 1 whose globals
		// array is non-null. The loops below apply the same skips, so the count matches the values
		// written.
		int var_count = this.mainGlobals.length;

		int i;
		for (i = 1; i < this.modules.length; ++i) {
			if (this.modules[i].globals != null) {
				var_count += this.modules[i].globals.length;
			}
		}

		out.writeInt(var_count);

		for (i = 0; i < this.mainGlobals.length; ++i) {
			out.writeInt(this.mainGlobals[i]);
		}

		for (i = 1; i < this.modules.length; ++i) {
			if (this.modules[i].globals != null) {
				for (int j = 0; j < this.modules[i].globals.length; ++j) {
					out.writeInt(this.modules[i].globals[j]);
				}
			}
		}

		// The stack is only sent when stackMode is 0. Otherwise a length of 0 is written, so the
		// reader still finds sp next.
		if (this.stackMode == 0) {
			out.writeInt(this.stack.length);

			for (i = 0; i < this.stack.length; ++i) {
				out.writeInt(this.stack[i]);
			}
		} else {
			out.writeInt(0);
		}

		out.writeInt(this.sp);
		out.writeInt(this.bp);
		// Every slot starts as used, then the slots reached on the free list are cleared.
		boolean[] used = new boolean[this.objects.length];

		int j;
		for (j = 0; j < used.length; ++j) {
			used[j] = true;
		}

		// slots on the free list are reported as unused
		j = freeListHead;

		// freeList links slot indices in a cycle. Starting at freeListHead, each link is followed
		// and the slot reached is marked free, until the link returns to freeListHead, which is
		// never marked. Example: freeList[0]=3, freeList[3]=5, freeList[5]=0 with head 0 marks
		// slots 3 and 5 free.
		while (this.freeList[j] != freeListHead) {
			j = this.freeList[j];
			used[j] = false;
		}

		out.writeInt(this.objects.length);

		for (i = 0; i < this.objects.length; ++i) {
			out.writeBoolean(used[i]);
			this.writeValue(out, this.objects[i]);
		}

	}

	/**
	 * Writes a one-byte tag and then the payload. Tag 255 is null. Tags 1 to 4 are boolean, byte,
	 * short and int arrays, written as length plus elements, and 5 is a String in UTF. Tags 6 and
	 * 9 are String[] and Object[], written as length plus recursively tagged elements. Tag 7
	 * covers both Hashtable and ObjectMap as a size plus key/value pairs, 8 is Vector, and 10 is
	 * anything else as String.valueOf in UTF. String[] is tested before Object[], so it gets tag
	 * 6.
	 */
	private void writeValue(DataOutputStream out, Object o) throws IOException {
		if (o == null) {
			out.writeByte(255);
		} else if (o instanceof boolean[]) {
			boolean[] a = (boolean[]) o;
			out.writeByte(1);
			out.writeInt(a.length);

			for (int i = 0; i < a.length; ++i) {
				out.writeBoolean(a[i]);
			}
		} else if (o instanceof byte[]) {
			byte[] a = (byte[]) o;
			out.writeByte(2);
			out.writeInt(a.length);
			out.write(a);
		} else if (o instanceof short[]) {
			short[] a = (short[]) o;
			out.writeByte(3);
			out.writeInt(a.length);

			for (int i = 0; i < a.length; ++i) {
				out.writeShort(a[i]);
			}
		} else if (o instanceof int[]) {
			int[] a = (int[]) o;
			out.writeByte(4);
			out.writeInt(a.length);

			for (int i = 0; i < a.length; ++i) {
				out.writeInt(a[i]);
			}
		} else if (o instanceof String) {
			out.writeByte(5);
			out.writeUTF((String) o);
		} else if (o instanceof String[]) {
			String[] a = (String[]) o;
			out.writeByte(6);
			out.writeInt(a.length);

			for (int i = 0; i < a.length; ++i) {
				this.writeValue(out, a[i]);
			}
		} else if (o instanceof Hashtable) {
			Hashtable a = (Hashtable) o;
			out.writeByte(7);
			out.writeInt(a.size());
			Enumeration keys = a.keys();

			while (keys.hasMoreElements()) {
				Object k = keys.nextElement();
				Object v = a.get(k);
				this.writeValue(out, k);
				this.writeValue(out, v);
			}
		} else if (o instanceof ObjectMap) {
			ObjectMap a = (ObjectMap) o;
			out.writeByte(7);
			out.writeInt(a.size());
			Object[] ks = a.keyArray();
			Object[] vs = a.valueArray();
			int i = 0;

			for (int len = ks.length; i < len; ++i) {
				this.writeValue(out, ks[i]);
				this.writeValue(out, vs[i]);
			}
		} else if (o instanceof Vector) {
			Vector a = (Vector) o;
			out.writeByte(8);
			out.writeInt(a.size());

			for (int i = 0; i < a.size(); ++i) {
				this.writeValue(out, a.elementAt(i));
			}
		} else if (o instanceof Object[]) {
			Object[] a = (Object[]) o;
			out.writeByte(9);
			out.writeInt(a.length);

			for (int i = 0; i < a.length; ++i) {
				this.writeValue(out, a[i]);
			}
		} else {
			out.writeByte(10);
			out.writeUTF(String.valueOf(o));
		}

	}

	/**
	 * For {4, -1} this yields "int[] {4, -1 }".
	 */
	private String intArrayToString(int[] a) {
		StringBuffer buf = new StringBuffer();
		buf.append("int[] {");

		for (int i = 0; i < a.length; ++i) {
			if (i > 0) {
				buf.append(", ");
			}

			buf.append(a[i]);
		}

		buf.append(" }");
		return buf.toString();
	}

	/**
	 * Readable rendering for the watch reply (command 2), the heap listing (command 8) and nested
	 * values. Strings are returned unquoted, Integers as digits, and Vectors are copied into an
	 * array and shown as Object[]. Anything unrecognised becomes its class name, ": " and
	 * toString. A String[] fails the String test and is shown as "Object[] {".
	 */
	private String toDebugString(Object o) {
		if (o == null) {
			return "null";
		} else if (o instanceof boolean[]) {
			return this.booleanArrayToString((boolean[]) o);
		} else if (o instanceof byte[]) {
			return this.byteArrayToString((byte[]) o);
		} else if (o instanceof short[]) {
			return this.shortArrayToString((short[]) o);
		} else if (o instanceof int[]) {
			return this.intArrayToString((int[]) o);
		} else if (o instanceof String) {
			return (String) o;
		} else if (o instanceof Integer) {
			return o.toString();
		} else if (o instanceof Vector) {
			Vector a = (Vector) o;
			Object[] oa = new Object[a.size()];
			a.copyInto(oa);
			return this.arrayToString(oa);
		} else {
			return o instanceof Object[] ? this.arrayToString((Object[]) o)
					: (o instanceof Hashtable ? this.hashtableToString((Hashtable) o)
							: o.getClass().getName() + ": " + o.toString());
		}
	}

	/**
	 * Each byte is masked with 255 so that negatives print unsigned, with no zero padding: -1
	 * gives 0xff and 10 gives 0xa.
	 */
	private String byteArrayToString(byte[] a) {
		StringBuffer buf = new StringBuffer();
		buf.append("byte[] {");

		for (int i = 0; i < a.length; ++i) {
			if (i > 0) {
				buf.append(", ");
			}

			buf.append("0x");
			buf.append(Integer.toHexString(a[i] & 255));
		}

		buf.append(" }");
		return buf.toString();
	}

	/**
	 * location uses the breakpoints' packing; for example, module 1 function 5 is 4096 + 5 = 4101.
	 * pc must lie in [start, end), both already turned into absolute code positions when command 4
	 * arrived. The method stops at the first match.
	 */
	private boolean isBreakpointAt(int location, int pc) {
		boolean result = false;

		for (int i = 0; i < this.breakpoints.size(); ++i) {
			Breakpoint b = (Breakpoint) this.breakpoints.elementAt(i);
			if (b.location == location && pc >= b.start && pc < b.end) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Drains the static pending tables. Each allocation is sent as message 13 and each release as
	 * message 18, to the owning instance's stream, as the frame index, the frame count, then a
	 * packed id and an offset per frame. Entries are copied into a flat Vector of triples under
	 * the table lock, so stream I/O happens without holding pendingAdds or pendingRemoves. A write
	 * error is swallowed, and that event is lost.
	 */
	private void flushPendingCalls() {
		Vector events = new Vector();
		synchronized (pendingAdds) {
			Enumeration e = pendingAdds.keys();

			while (e.hasMoreElements()) {
				Integer fidx = (Integer) e.nextElement();
				events.addElement(fidx);
				events.addElement(pendingAdds.get(fidx));
				events.addElement(pendingAddOwners.get(fidx));
			}

			// Cleared while still locked, so an event queued after the copy stays for the next
			// flush.
			pendingAdds.clear();
			pendingAddOwners.clear();
		}

		int i;
		for (i = 0; i < events.size(); i += 3) {
			int fid = (Integer) events.elementAt(i);
			int[][] cs = (int[][]) events.elementAt(i + 1);
			DebugVMExcutor target = (DebugVMExcutor) events.elementAt(i + 2);
			// An owner whose stream is gone gets nothing, and its events are still dropped because
			// the tables were already cleared.
			if (target.out != null) {
				synchronized (target.out) {
					try {
						target.out.writeInt(0x12345678);
						target.out.writeInt(13);
						target.out.writeInt(fid);
						target.out.writeInt(cs.length);

						for (int j = 0; j < cs.length; ++j) {
							target.out.writeInt(cs[j][0]);
							target.out.writeInt(cs[j][1]);
						}
					} catch (Exception ex) {
					}
				}
			}
		}

		// Removals are drained after additions, so within one flush all 13 messages precede the 18
		// messages.
		events = new Vector();
		synchronized (pendingRemoves) {
			Enumeration e = pendingRemoves.keys();

			while (e.hasMoreElements()) {
				Integer fidx = (Integer) e.nextElement();
				events.addElement(fidx);
				events.addElement(pendingRemoves.get(fidx));
				events.addElement(pendingRemoveOwners.get(fidx));
			}

			pendingRemoves.clear();
			pendingRemoveOwners.clear();
		}

		for (i = 0; i < events.size(); i += 3) {
			int fid = (Integer) events.elementAt(i);
			int[][] cs = (int[][]) events.elementAt(i + 1);
			DebugVMExcutor target = (DebugVMExcutor) events.elementAt(i + 2);
			if (target.out != null) {
				synchronized (target.out) {
					try {
						target.out.writeInt(0x12345678);
						target.out.writeInt(18);
						target.out.writeInt(fid);
						target.out.writeInt(cs.length);

						for (int j = 0; j < cs.length; ++j) {
							target.out.writeInt(cs[j][0]);
							target.out.writeInt(cs[j][1]);
						}
					} catch (Exception ex) {
					}
				}
			}
		}

	}

	/**
	 * Walks frames from the current function outward, producing callDepth + 1 pairs of a packed id
	 * ((module << 12) + function) and a byte offset from the function's code start. A frame's link
	 * area lies after its arguments and locals. At bp + argCount + localCount sits the caller's
	 * bp, followed by its module, its function and the return pc, which is what call opcodes 36
	 * and 46 push.
	 */
	private int[][] captureCallStack() {
		Vector cs = new Vector();
		int cmodule = this.curModule;
		int cfunc = this.curFunction;
		// functionTable[f * 3 + 1] is where function f starts in the module's code, so the offset
		// is relative to that start.
		int coffset = this.pc - this.modules[cmodule].functionTable[cfunc * 3 + 1];
		int cbp = this.bp;
		// Example: module 2, function 7 packs as 8192 + 7 = 8199.
		cs.addElement(new int[] { (cmodule << 12) + cfunc, coffset });

		for (int i = 0; i < this.callDepth; ++i) {
			int base = cbp + (this.modules[cmodule].functionTable[cfunc * 3] >> 16)
					+ (this.modules[cmodule].functionTable[cfunc * 3] & 0xFFFF);
			cbp = this.stack[base];
			cmodule = this.stack[base + 1];
			cfunc = this.stack[base + 2];
			// Subtracting 4 undoes the pc + 4 stored by opcode 36, so the offset points at the
			// call instruction.
			coffset = this.stack[base + 3] - 4 - this.modules[cmodule].functionTable[cfunc * 3 + 1];
			cs.addElement(new int[] { (cmodule << 12) + cfunc, coffset });
		}

		int[][] frames = new int[cs.size()][];

		for (int i = 0; i < frames.length; ++i) {
			frames[i] = (int[]) cs.elementAt(i);
		}

		return frames;
	}

	/**
	 * Each close is tried on its own so one failure doesn't leave the rest open. Clearing
	 * connection stops the run loop, and a thread paused for the debugger goes on.
	 */
	private synchronized void closeStreams() {
		try {
			this.input.close();
		} catch (Exception ex) {
		}

		this.input = null;

		try {
			this.out.close();
		} catch (Exception ex) {
		}

		this.out = null;

		try {
			this.connection.close();
		} catch (Exception ex) {
		}

		this.connection = null;
		// Also releases a terminate call waiting on this monitor.
		this.notifyAll();
	}

	/**
	 * Wraps the superclass allocation to count live frames, to send message 12 on the very first
	 * allocation, and to queue a message-13 event holding the call stack at that moment. An unsent
	 * removal for the same index is dropped first, so an index released and handed out again
	 * before a flush is reported only as allocated.
	 */
	@Override
	public int allocateFrame() {
		int index = super.allocateFrame();
		++active_count;
		if (!initSent) {
			initSent = true;
			// Message 12 has no payload. If no stream is open at this point it is never sent,
			// because initSent is already true.
			if (this.out != null) {
				synchronized (this.out) {
					try {
						this.out.writeInt(0x12345678);
						this.out.writeInt(12);
					} catch (Exception ex) {
					}
				}
			}
		}

		synchronized (pendingRemoves) {
			pendingRemoves.remove(new Integer(index));
			pendingRemoveOwners.remove(new Integer(index));
		}
		synchronized (pendingAdds) {
			pendingAdds.put(new Integer(index), this.captureCallStack());
			pendingAddOwners.put(new Integer(index), this);
		}
		return index;
	}

	/**
	 * Mirror of allocateFrame. It drops an unsent allocation event for the index and queues a
	 * removal event with the current call stack, before handing the index back to the superclass.
	 */
	@Override
	public void releaseFrame(int index) {
		synchronized (pendingAdds) {
			pendingAdds.remove(new Integer(index));
			pendingAddOwners.remove(new Integer(index));
		}
		synchronized (pendingRemoves) {
			pendingRemoves.put(new Integer(index), this.captureCallStack());
			pendingRemoveOwners.put(new Integer(index), this);
		}
		--active_count;
		super.releaseFrame(index);
	}

	/**
	 * Runs script function funcIdx, packed as (module << 12) | function, with optional arguments.
	 * A call arriving while running is true does nothing. funcIdx 3 is special: if a resume was
	 * requested it continues the saved suspended state instead. While suspended with no such
	 * request, it does nothing. Otherwise the arguments are copied to the stack bottom, the locals
	 * are zeroed above them, and runBytecode starts at the function's first byte.
	 */
	@Override
	public synchronized void callFunction(int funcIdx, int[] arg) {
		synchronized (this.lock) {
			if (!this.running) {
				try {
					this.running = true;
					int stepStart = this.stepCount;
					if (debugEnabled) {
						this.notifyEnter(funcIdx);
					}

					if (this.resumeRequested && funcIdx == 3) {
						this.resumeRequested = false;
						this.resumeFromPending();
					} else if (!this.suspended || funcIdx != 3) {
						// Shift binds tighter than &, so 0x2007 yields module 2, function 7.
						this.curModule = funcIdx >> 12 & 15;
						this.curFunction = funcIdx & 4095;
						this.funcOffset = this.curFunction * 3;
						int argCount = 0;
						if (arg != null) {
							System.arraycopy(arg, 0, this.stack, 0, arg.length);
							argCount = arg.length;
						}

						int localCount = this.modules[this.curModule].functionTable[this.funcOffset] & 0xFFFF;
						// sp is the top used slot. With 2 args and 3 locals, args fill slots 0-1
						// and locals fill 2-4, so sp = 3 - 1 + 2 = 4. With bp = 0, argument i is
						// slot i.
						this.sp = localCount - 1 + argCount;
						this.bp = 0;
						this.callDepth = 0;

						for (int i = 0; i < localCount; ++i) {
							this.stack[i + argCount] = 0;
						}

						this.pc = this.modules[this.curModule].functionTable[this.funcOffset + 1];
						// Passing suspended as the fallback flag makes the interpreter ignore a
						// suspension already in effect when this branch is entered.
						this.runBytecode(this.suspended);
					}

					int elapsed = this.stepCount - stepStart;
					totalSteps += elapsed;
					if (debugEnabled) {
						this.notifyExit(funcIdx);
					}
				} catch (Exception ex) {
					ex.printStackTrace();

					try {
						this.pauseWithReason(7);
					} catch (Exception ignored) {
					}

					this.pc = this.modules[this.curModule].functionTable[this.funcOffset + 1];
					int arg_count = this.modules[this.curModule].functionTable[this.funcOffset] >> 16;
					int var_count = this.modules[this.curModule].functionTable[this.funcOffset] & 0xFFFF;
					this.sp = arg_count + this.bp + var_count + 3 - 1;

					for (int i = 0; i < var_count; ++i) {
						this.stack[this.sp - 3 - i] = 0;
					}
				} finally {
					// Cleared even after an exception, so later calls are not refused.
					this.running = false;
				}
			}
		}
	}

	/**
	 * Fetch-decode loop over the current function's byte range. Calls and returns switch table,
	 * bytecode and end in place rather than recursing. Most cases work on stack[sp] and
	 * stack[sp-1] and leave the movement of sp and pc to the stackDeltas and opcodeLengths step at
	 * the bottom. Jumps, calls and returns set pc themselves and continue past that step. A return
	 * at callDepth 0 ends the method. If fallback is false and suspended becomes true, the
	 * registers are saved in suspendedState for resumeFromPending.
	 */
	@Override
	public void runBytecode(boolean fallback) throws Exception {
		int[] table = this.modules[this.curModule].functionTable;
		byte[] bytecode = this.modules[this.curModule].code;

		int end = table[this.funcOffset + 2];
		int result;
		while (this.pc < end) {
			if (!fallback && this.suspended) {
				this.suspendedState = this.saveState();
				break;
			}

			// Reason 3 marks a step or breakpoint stop. It takes priority, and shouldBreak keeps
			// mode 2 from sending a second pause for the same opcode.
			boolean shouldBreak = false;
			if (this.stepMode == 1
					|| this.isBreakpointAt((this.curModule << 12) + this.curFunction, this.pc)) {
				this.pauseWithReason(3);
				shouldBreak = true;
			}

			// A callee's bp lies above its caller's, so a bp below savedBp means execution has
			// returned past the frame where stepping began.
			if (!shouldBreak && this.stepMode == 2) {
				if (this.curModule == this.savedModule && this.curFunction == this.savedFunction
						&& this.bp == this.savedBp) {
					shouldBreak = true;
				} else if (this.bp < this.savedBp) {
					shouldBreak = true;
				}

				if (shouldBreak) {
					this.pauseWithReason(4);
				}
			}

			// Mode 3 sends reason 4 but leaves the mode unchanged; only the debugger's next
			// command 3 alters it.
			if (!shouldBreak && this.stepMode == 3 && this.bp < this.savedBp) {
				this.pauseWithReason(4);
			}

			byte code = bytecode[this.pc];
			++this.stepCount;
			switch (code) {
			// Binary operators combine stack[sp-1] with stack[sp] into sp-1, and the pop comes
			// from stackDeltas. Division or remainder by zero throws ArithmeticException, which
			// reaches the reason-7 handler.
			case 1:
				this.stack[this.sp - 1] += this.stack[this.sp];
				break;
			case 2:
				this.stack[this.sp - 1] -= this.stack[this.sp];
				break;
			case 3:
				this.stack[this.sp - 1] *= this.stack[this.sp];
				break;
			case 4:
				this.stack[this.sp - 1] /= this.stack[this.sp];
				break;
			case 5:
				this.stack[this.sp - 1] %= this.stack[this.sp];
				break;
			case 6:
				this.stack[this.sp - 1] = this.stack[this.sp - 1] != 0 && this.stack[this.sp] != 0 ? 1
						: 0;
				break;
			case 7:
				this.stack[this.sp - 1] = this.stack[this.sp - 1] != 0 || this.stack[this.sp] != 0 ? 1
						: 0;
				break;
			case 8:
				this.stack[this.sp - 1] &= this.stack[this.sp];
				break;
			case 9:
				this.stack[this.sp - 1] |= this.stack[this.sp];
				break;
			case 10:
				// Java masks shift counts to their low 5 bits, so a count of 33 shifts by 1.
				this.stack[this.sp - 1] <<= this.stack[this.sp];
				break;
			case 11:
				this.stack[this.sp - 1] >>= this.stack[this.sp];
				break;
			// Global operand read with MathUtil.readInt at pc+1. If bits 2-5 of its first byte
			// (mask 60) are zero, the int indexes this module's globals directly. Otherwise ((b >>
			// 2) & 15) picks an import slot, and the low 26 bits (0x3FFFFFF) index that import's
			// globals. Example: first byte 0x08 selects import 2.
			case 12:
				if ((bytecode[this.pc + 1] & 60) == 0) {
					++this.modules[this.curModule].globals[MathUtil.readInt(bytecode, this.pc + 1)];
				} else {
					++this.modules[this.curModule].imports[bytecode[this.pc + 1] >> 2 & 15].globals[MathUtil
							.readInt(bytecode, this.pc + 1) & 0x3FFFFFF];
				}

				// For owners of type 2, the new value is also passed to
				// UAUtil.updateQuestVariable, using the unmasked operand as the variable id.
				if (this.ownerType == 2) {
					if ((bytecode[this.pc + 1] & 60) == 0) {
						UAUtil.updateQuestVariable(((Quest) this.owner).questId,
								MathUtil.readInt(bytecode, this.pc + 1),
								this.modules[this.curModule].globals[MathUtil.readInt(bytecode, this.pc + 1)]);
					} else {
						UAUtil.updateQuestVariable(((Quest) this.owner).questId,
								MathUtil.readInt(bytecode, this.pc + 1),
								this.modules[this.curModule].imports[bytecode[this.pc + 1] >> 2 & 15].globals[MathUtil
										.readInt(bytecode, this.pc + 1) & 0x3FFFFFF]);
					}
				}
				break;
			// Puts a global plus the signed byte at pc+5 into stack[sp+1] without changing the
			// global. Case 14 subtracts instead, and sp moves by this opcode's stackDeltas entry.
			case 13:
				if ((bytecode[this.pc + 1] & 60) == 0) {
					this.stack[this.sp + 1] = this.modules[this.curModule].globals[MathUtil.readInt(bytecode,
							this.pc + 1)] + bytecode[this.pc + 5];
				} else {
					this.stack[this.sp + 1] = this.modules[this.curModule].imports[bytecode[this.pc + 1] >> 2
							& 15].globals[MathUtil.readInt(bytecode, this.pc + 1) & 0x3FFFFFF]
							+ bytecode[this.pc + 5];
				}
				break;
			case 14:
				if ((bytecode[this.pc + 1] & 60) == 0) {
					this.stack[this.sp + 1] = this.modules[this.curModule].globals[MathUtil.readInt(bytecode,
							this.pc + 1)] - bytecode[this.pc + 5];
				} else {
					this.stack[this.sp + 1] = this.modules[this.curModule].imports[bytecode[this.pc + 1] >> 2
							& 15].globals[MathUtil.readInt(bytecode, this.pc + 1) & 0x3FFFFFF]
							- bytecode[this.pc + 5];
				}
				break;
			case 17:
				this.stack[this.sp - 1] = this.stack[this.sp - 1] == this.stack[this.sp] ? 1
						: 0;
				break;
			case 18:
				this.stack[this.sp - 1] = this.stack[this.sp - 1] > this.stack[this.sp] ? 1
						: 0;
				break;
			case 19:
				this.stack[this.sp - 1] = this.stack[this.sp - 1] < this.stack[this.sp] ? 1
						: 0;
				break;
			// Compare the top value with the signed immediate byte in place. Case 23 is not-equal.
			case 20:
				this.stack[this.sp] = this.stack[this.sp] == bytecode[this.pc + 1] ? 1 : 0;
				break;
			case 21:
				this.stack[this.sp] = this.stack[this.sp] > bytecode[this.pc + 1] ? 1 : 0;
				break;
			case 22:
				this.stack[this.sp] = this.stack[this.sp] < bytecode[this.pc + 1] ? 1 : 0;
				break;
			case 23:
				this.stack[this.sp] = this.stack[this.sp] == bytecode[this.pc + 1] ? 0 : 1;
				break;
			// Local slots are bp + readInt(pc+1). bp points at the first argument, so the locals
			// follow the arguments.
			case 24:
				++this.stack[this.bp + MathUtil.readInt(bytecode, this.pc + 1)];
				break;
			case 25:
				this.stack[this.sp + 1] = this.stack[this.bp + MathUtil.readInt(bytecode, this.pc + 1)]
						+ bytecode[this.pc + 5];
				break;
			case 26:
				this.stack[this.sp + 1] = this.stack[this.bp + MathUtil.readInt(bytecode, this.pc + 1)]
						- bytecode[this.pc + 5];
				break;
			case 27:
				this.stack[this.sp + 1] = this.stack[this.bp + MathUtil.readInt(bytecode, this.pc + 1)];
				break;
			case 28:
				this.stack[this.bp + MathUtil.readInt(bytecode, this.pc + 1)] = this.stack[this.sp];
				break;
			// Copies the value bytecode[pc+1] slots below the top into stack[sp+1]; 0 duplicates
			// the top.
			case 29:
				this.stack[this.sp + 1] = this.stack[this.sp - bytecode[this.pc + 1]];
				break;
			// Jump targets are unsigned 16-bit offsets from the function start, so 0x0010 from a
			// start of 200 lands on 216. continue skips the length step.
			case 33:
				this.pc = table[this.funcOffset + 1] + (MathUtil.readShort(bytecode, this.pc + 1) & 0xFFFF);
				continue;
			// Conditional jumps pop the condition only when taken. When not taken, the break
			// leaves sp and pc to the table step.
			case 34:
				if (this.stack[this.sp] != 0) {
					this.pc = table[this.funcOffset + 1]
							+ (MathUtil.readShort(bytecode, this.pc + 1) & 0xFFFF);
					--this.sp;
					continue;
				}
				break;
			case 35:
				if (this.stack[this.sp] == 0) {
					this.pc = table[this.funcOffset + 1]
							+ (MathUtil.readShort(bytecode, this.pc + 1) & 0xFFFF);
					--this.sp;
					continue;
				}
				break;
			// Script calls. Opcode 36 takes the function id as a short at pc+2, and 46 pops it
			// from the stack. The argument count is the unsigned byte at pc+1. The arguments
			// already on the stack become the callee's first slots: bp is set to the first one,
			// locals are zeroed above them, and then the old bp, module, function and return pc
			// are pushed.
			case 36:
			case 46: {
				int argCount = bytecode[this.pc + 1] & 255;
				if (code == 36) {
					result = 0xFFFF & MathUtil.readShort(bytecode, this.pc + 2);
				} else {
					result = 0xFFFF & this.stack[this.sp];
					--this.sp;
				}

				int base;
				int targetModule;
				// the top 4 bits select an imported module, resolved to its index in modules
				if ((0xF000 & result) != 0) {
					base = (0xF000 & result) >> 12;
					targetModule = base;
					// Only immediate calls from a non-main module translate the import slot. Ids
					// taken from the stack, and calls made from module 0, use the top bits as a
					// modules index as they stand. Example: 0x2005 from module 1 looks up
					// imports[2], then its index in modules.
					if (this.curModule != 0 && code == 36) {
						ScriptModule imported = this.modules[this.curModule].imports[base];

						for (int i = 0; i < this.modules.length; ++i) {
							if (imported == this.modules[i]) {
								targetModule = i;
								break;
							}
						}
					}

					table = this.modules[targetModule].functionTable;
					bytecode = this.modules[targetModule].code;
					result &= 4095;
				} else if (code == 36) {
					targetModule = this.curModule;
				} else {
					targetModule = 0;
					table = this.modules[0].functionTable;
					bytecode = this.modules[0].code;
				}

				base = this.sp - argCount + 1;
				// The first function-table word holds the local count in its low 16 bits and the
				// argument count in its high 16 bits.
				int localCount = 0xFFFF & table[result * 3];

				for (int i = this.sp + 1; i <= this.sp + localCount; ++i) {
					this.stack[i] = 0;
				}

				this.sp += localCount;
				this.stack[this.sp + 1] = this.bp;
				this.stack[this.sp + 2] = this.curModule;
				this.stack[this.sp + 3] = this.curFunction;
				// The return pc skips the call instruction: 4 bytes for 36 (opcode, count, 2-byte
				// id) and 2 for 46 (opcode, count).
				if (code == 36) {
					this.stack[this.sp + 4] = this.pc + 4;
				} else {
					this.stack[this.sp + 4] = this.pc + 2;
				}

				this.sp += 4;
				this.bp = base;
				this.curModule = targetModule;
				++this.callDepth;
				this.curFunction = result;
				this.funcOffset = this.curFunction * 3;
				this.pc = table[this.funcOffset + 1];
				end = table[this.funcOffset + 2];
				if (debugEnabled) {
					this.notifyEnter(this.curFunction | this.curModule << 12);
				}
				continue;
			}
			case 37: {
				// callFunction sends the exit of the entry function
				if (debugEnabled && this.callDepth != 0) {
					this.notifyExit(this.curFunction | this.curModule << 12);
				}

				// Void return. sp must sit on the last link slot, bp + args + locals + 3, and any
				// leftover operand throws with the function id. Example: bp 10, 2 args, 1 local
				// requires sp 16 and reads the links from 13-16. The caller's state comes back
				// from those slots, and sp drops to bp - 1, popping the arguments too.
				if (this.callDepth != 0) {
					int arg_count = table[this.funcOffset] >> 16;
					int var_count = table[this.funcOffset] & 0xFFFF;
					result = arg_count + this.bp + var_count + 4 - 1;
					if (this.sp != result) {
						throw new Exception("从函数返回时栈不为空，函数ID："
								+ this.curFunction);
					}

					this.pc = this.stack[this.sp];
					this.curFunction = this.stack[this.sp - 1];
					this.curModule = this.stack[this.sp - 2];
					table = this.modules[this.curModule].functionTable;
					bytecode = this.modules[this.curModule].code;
					result = this.bp;
					this.bp = this.stack[this.sp - 3];
					--this.callDepth;
					this.sp = result - 1;
					this.funcOffset = this.curFunction * 3;
					end = table[this.funcOffset + 2];
					continue;
				}

				// callDepth 0 means the outermost function is returning, so the interpreter exits.
				return;
			}
			// Value return. The value sits one slot above the link area, so sp must equal bp +
			// args + locals + 4. It is copied to the old bp, the first argument's slot, which
			// becomes the caller's top.
			case 38: {
				if (debugEnabled && this.callDepth != 0) {
					this.notifyExit(this.curFunction | this.curModule << 12);
				}

				if (this.callDepth != 0) {
					int arg_count = table[this.funcOffset] >> 16;
					int var_count = table[this.funcOffset] & 0xFFFF;
					result = arg_count + this.bp + var_count + 4;
					if (this.sp != result) {
						throw new Exception("从函数返回时栈不为空，函数ID："
								+ this.curFunction);
					}

					result = this.stack[this.sp];
					this.pc = this.stack[this.sp - 1];
					this.curFunction = this.stack[this.sp - 2];
					this.curModule = this.stack[this.sp - 3];
					table = this.modules[this.curModule].functionTable;
					bytecode = this.modules[this.curModule].code;
					int base = this.bp;
					this.bp = this.stack[this.sp - 4];
					--this.callDepth;
					this.sp = base;
					this.stack[this.sp] = result;
					this.funcOffset = this.curFunction * 3;
					end = table[this.funcOffset + 2];
					continue;
				}

				return;
			}
			// Native calls. The id is the short at pc+1, the parameter count is at pc+3 and a
			// return flag is at pc+4. The parameters are popped into argBuffer. When there is a
			// return value, 39 pushes it and 70 stores it in the local at bp + readInt(pc+5).
			case 39:
			case 70: {
				++this.callCount;
				short funcIdx = MathUtil.readShort(bytecode, this.pc + 1);
				int paramCount = bytecode[this.pc + 3] & 255;
				boolean hasRet = bytecode[this.pc + 4] == 1;
				System.arraycopy(this.stack, this.sp - paramCount + 1, this.argBuffer,
						0, paramCount);
				this.sp -= paramCount;
				int re = this.invokeFunction(funcIdx, this.argBuffer);
				if (hasRet) {
					if (code == 70) {
						this.stack[this.bp + MathUtil.readInt(bytecode, this.pc + 5)] = re;
					} else {
						this.stack[this.sp + 1] = re;
						++this.sp;
					}
				}
				break;
			}
			// Element access through getElement and setElement, with the handle on top and the
			// index as an immediate byte. Case 41 stores the value found just below the handle.
			case 40:
				this.stack[this.sp] = this.getElement(this.stack[this.sp],
						bytecode[this.pc + 1]);
				break;
			case 41:
				this.setElement(this.stack[this.sp], bytecode[this.pc + 1],
						this.stack[this.sp - 1]);
				break;
			// Reads or writes an element of the int[] object whose handle is on top, at the
			// immediate byte index.
			case 42: {
				int[] array = (int[]) this.getObject(this.stack[this.sp]);
				this.stack[this.sp] = array[bytecode[this.pc + 1]];
				break;
			}
			case 43: {
				int[] array = (int[]) this.getObject(this.stack[this.sp]);
				array[bytecode[this.pc + 1] & 0x3FFFFFFF] = this.stack[this.sp - 1];
				break;
			}
			case 44: {
				// dense switch: jump table indexed by value - min
				int minv = MathUtil.readInt(bytecode, this.pc + 3);
				int maxv = MathUtil.readInt(bytecode, this.pc + 7);
				int value = this.stack[this.sp];
				// result is the instruction length: 11 header bytes (opcode, 2-byte default
				// offset, min, max) plus 2 bytes per entry. With min 5 and max 7 that is 17, and
				// value 6 reads its entry at pc + 13. An entry of 0xFFFF falls back to the
				// default. The offset chosen is counted from the end of the instruction, since the
				// length is added after it.
				result = (maxv - minv + 1) * 2 + 11;
				if (value >= minv && value <= maxv) {
					int base = MathUtil.readShort(bytecode, this.pc + 11
							+ (value - minv) * 2) & 0xFFFF;
					if (base == 0xFFFF) {
						this.pc += MathUtil.readShort(bytecode,
								this.pc + 1)
								& 0xFFFF;
					} else {
						this.pc += base;
					}
				} else {
					this.pc += MathUtil.readShort(bytecode,
							this.pc + 1) & 0xFFFF;
				}

				this.pc += result;
				break;
			}
			case 45: {
				// sparse switch: case values are searched in the inline table
				short count = MathUtil.readShort(bytecode, this.pc + 3);
				byte ds = bytecode[this.pc + 5];
				int value = this.stack[this.sp];
				// The length is 6 header bytes plus count entries of ds + 2 bytes each; 4 entries
				// with ds 4 give 30. As in case 44, the offset taken, from findCase or the default
				// at pc+1, counts from the end of the instruction.
				int base = count * (ds + 2) + 6;
				int offset = this.findCase(bytecode, this.pc + 6, count, ds,
						value);
				if (offset >= 0) {
					this.pc += offset;
				} else {
					this.pc += MathUtil.readShort(bytecode,
							this.pc + 1) & 0xFFFF;
				}

				this.pc += base;
				break;
			}
			// Indirect variable access with the variable index on top. Case 50 stores the value
			// just below it.
			case 49:
				this.stack[this.sp] = this.readVariable(this.stack[this.sp]);
				break;
			case 50:
				this.writeVariable(this.stack[this.sp], this.stack[this.sp - 1]);
				break;
			// Push immediates: an int, then a short and a byte, with both of those sign-extended.
			case 51:
				this.stack[this.sp + 1] = MathUtil.readInt(bytecode, this.pc + 1);
				break;
			case 52:
				this.stack[this.sp + 1] = MathUtil.readShort(bytecode, this.pc + 1);
				break;
			case 53:
				this.stack[this.sp + 1] = bytecode[this.pc + 1];
				break;
			case 54:
				this.stack[this.sp - 1] = this.getElement(this.stack[this.sp - 1],
						this.stack[this.sp]);
				break;
			case 55:
				this.setElement(this.stack[this.sp - 1], this.stack[this.sp],
						this.stack[this.sp - 2]);
				break;
			case 56:
				this.stack[this.sp] = this.applyOperator(bytecode[this.pc + 1], this.stack[this.sp]);
				break;
			// Frees the object whose handle is on top and overwrites that slot with 0.
			case 57:
				this.freeObject(this.stack[this.sp]);
				this.stack[this.sp] = 0;
				break;
			// Allocates an int[] whose size is the signed short at pc+1 and pushes its handle. A
			// negative size throws.
			case 58:
				this.stack[this.sp + 1] = this.addObject(new int[MathUtil
						.readShort(bytecode, this.pc + 1)]);
				break;
			case 59: {
				int[] array = (int[]) this.getObject(this.stack[this.sp - 1]);
				this.stack[this.sp - 1] = array[this.stack[this.sp] & 0x3FFFFFFF];
				break;
			}
			case 60:
				((int[]) this.getObject(this.stack[this.sp - 1]))[this.stack[this.sp]
						& 0x3FFFFFFF] = this.stack[this.sp - 2];
				break;
			// Load or store a global, using the same operand encoding as case 12.
			case 61:
				if ((bytecode[this.pc + 1] & 60) == 0) {
					this.stack[this.sp + 1] = this.modules[this.curModule].globals[MathUtil.readInt(
							bytecode, this.pc + 1)];
				} else {
					this.stack[this.sp + 1] = this.modules[this.curModule].imports[bytecode[this.pc + 1] >> 2
							& 15].globals[MathUtil.readInt(bytecode, this.pc + 1) & 0x3FFFFFF];
				}
				break;
			case 62:
				if ((bytecode[this.pc + 1] & 60) == 0) {
					this.modules[this.curModule].globals[MathUtil.readInt(
							bytecode, this.pc + 1)] = this.stack[this.sp];
				} else {
					this.modules[this.curModule].imports[bytecode[this.pc + 1] >> 2 & 15].globals[MathUtil
							.readInt(bytecode, this.pc + 1) & 0x3FFFFFF] = this.stack[this.sp];
				}

				// Quest-owned scripts mirror each store, passing the unmasked operand and the
				// stored value.
				if (this.ownerType == 2) {
					UAUtil.updateQuestVariable(((Quest) this.owner).questId, MathUtil
							.readInt(bytecode, this.pc + 1),
							this.stack[this.sp]);
				}
				break;
			// Pushes a function reference for opcode 46. In non-main modules the import slot in
			// bits 12-15 is rewritten to that module's index in modules, so 46 can use it
			// directly. Example: 0x1003 with imports[1] being modules[4] becomes 0x4003. With no
			// match, the slot is kept.
			case 63: {
				short fidx = MathUtil.readShort(bytecode, this.pc + 1);
				int fseg;
				if (this.curModule != 0) {
					int seg = (0xF000 & fidx) >> 12;
					fseg = seg;
					ScriptModule imported = this.modules[this.curModule].imports[seg];

					for (int i = 0; i < this.modules.length; ++i) {
						if (imported == this.modules[i]) {
							fseg = i;
							break;
						}
					}

					fidx = (short) (fseg << 12 | fidx & 4095);
				}

				this.stack[this.sp + 1] = fidx;
				break;
			}
			// Fused pushes of two or three locals or immediates, filling sp+1 upward.
			case 65:
				this.stack[this.sp + 1] = this.stack[this.bp + MathUtil.readInt(
						bytecode, this.pc + 1)];
				this.stack[this.sp + 2] = this.stack[this.bp + MathUtil.readInt(
						bytecode, this.pc + 5)];
				this.stack[this.sp + 3] = this.stack[this.bp + MathUtil.readInt(
						bytecode, this.pc + 9)];
				break;
			case 66:
				this.stack[this.sp + 1] = this.stack[this.bp + MathUtil.readInt(
						bytecode, this.pc + 1)];
				this.stack[this.sp + 2] = this.stack[this.bp + MathUtil.readInt(
						bytecode, this.pc + 5)];
				break;
			case 67:
				this.stack[this.sp + 1] = bytecode[this.pc + 1];
				this.stack[this.sp + 2] = bytecode[this.pc + 2];
				break;
			case 68:
				this.stack[this.sp + 1] = bytecode[this.pc + 1];
				this.stack[this.sp + 2] = this.stack[this.bp + MathUtil.readInt(
						bytecode, this.pc + 2)];
				break;
			case 69:
				this.stack[this.sp + 1] = this.stack[this.bp + MathUtil.readInt(
						bytecode, this.pc + 1)];
				this.stack[this.sp + 2] = bytecode[this.pc + 5];
				break;
			// Fetches an element of the int[] held in a local, at an immediate byte index. Case 72
			// first pushes a byte.
			case 71: {
				int[] array = (int[]) this.getObject(this.stack[this.bp + MathUtil.readInt(
						bytecode, this.pc + 1)]);
				this.stack[this.sp + 1] = array[bytecode[this.pc + 5]];
				break;
			}
			case 72: {
				this.stack[this.sp + 1] = bytecode[this.pc + 1];
				int[] arr = (int[]) this.getObject(this.stack[this.bp + MathUtil.readInt(
						bytecode, this.pc + 2)]);
				this.stack[this.sp + 2] = arr[bytecode[this.pc + 6]];
				break;
			}
			// Indexes the handle at sp-1 with the top value plus a local, using result as a
			// temporary.
			case 73:
				result = this.stack[this.sp]
						+ this.stack[this.bp + MathUtil.readInt(
								bytecode, this.pc + 1)];
				this.stack[this.sp - 1] = this.getElement(this.stack[this.sp - 1], result);
				break;
			case 74: {
				int index = this.stack[this.bp + MathUtil.readInt(
						bytecode, this.pc + 1)];
				this.stack[this.sp] = this.getElement(this.stack[this.sp], index);
				break;
			}
			// Unlisted opcodes do nothing here but still move sp and pc by their table entries.
			default:
				break;
			}

			// Shared step: stackDeltas holds each opcode's net stack change and opcodeLengths its
			// size. code & 255 turns the signed byte into an index from 0 to 255.
			this.sp += stackDeltas[code & 255];
			this.pc += opcodeLengths[code & 255];
		}

	}

	/**
	 * When waitingForResume is set and a stream is open, pending events and a snapshot (message
	 * 19) go out first, and the thread waits until run() or closeStreams wakes it. Then the VM is
	 * torn down, the last frame events are flushed, breakpoints and step mode are reset, and the
	 * connection is closed, which also ends the run loop.
	 */
	@Override
	public void terminate() {
		if (this.waitingForResume && this.out != null) {
			synchronized (this.out) {
				try {
					this.flushPendingCalls();
					this.out.writeInt(0x12345678);
					this.out.writeInt(19);
					this.writeState(this.out);
					this.out.flush();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			try {
				synchronized (this) {
					this.wait();
				}
			} catch (Exception ex) {
			}
		}

		super.terminate();
		this.flushPendingCalls();
		this.breakpoints.removeAllElements();
		this.stepMode = 1;
		this.closeStreams();
	}

	/**
	 * Sends message 0 carrying the reason, the pc offset within the function and the packed id,
	 * then blocks on this monitor until command 0, command 20 or closeStreams wakes it. Codes used
	 * here: 3 for a step or breakpoint, 4 for a finished step, 7 for an error. With no stream open
	 * it returns at once, so nothing pauses.
	 */
	protected void pauseWithReason(int reason)
			throws IOException, InterruptedException {
		if (this.out != null) {
			synchronized (this.out) {
				this.out.writeInt(0x12345678);
				this.out.writeInt(0);
				this.out.writeInt(reason);
				this.out
						.writeInt(this.pc
								- this.modules[this.curModule].functionTable[this.curFunction * 3 + 1]);
				this.out.writeInt((this.curModule << 12) + this.curFunction);
			}

			// block until the debugger sends a resume command
			synchronized (this) {
				this.wait();
			}
		}
	}

	/**
	 * Continues a run saved when runBytecode exited on suspension. It clears suspended, restores
	 * the saved registers and runs with fallback false, so a new suspension saves state again. A
	 * null suspendedState leaves nothing to run. Errors get the same reason-7 pause and frame
	 * reset as in callFunction.
	 */
	@Override
	protected void resumeFromPending() {
		this.suspended = false;
		if (this.suspendedState != null) {
			int[] s = this.suspendedState;
			// Cleared before restoring, so the same saved state is not replayed by a later resume.
			this.suspendedState = null;
			this.restoreState(s);

			try {
				this.runBytecode(false);
			} catch (Exception ex) {
				ex.printStackTrace();

				try {
					this.pauseWithReason(7);
				} catch (Exception ignored) {
				}

				this.pc = this.modules[this.curModule].functionTable[this.funcOffset + 1];
				int arg_count = this.modules[this.curModule].functionTable[this.funcOffset] >> 16;
				int var_count = this.modules[this.curModule].functionTable[this.funcOffset] & 0xFFFF;
				this.sp = arg_count + this.bp + var_count + 3 - 1;

				for (int i = 0; i < var_count; ++i) {
					this.stack[this.sp - 3 - i] = 0;
				}
			}

		}
	}

	/**
	 * Message 15 with true for entry (false in notifyExit), followed by the packed id and this
	 * instance's step count at that moment.
	 */
	protected void notifyEnter(int funcId) throws IOException {
		if (this.out != null) {
			synchronized (this.out) {
				this.out.writeInt(0x12345678);
				this.out.writeInt(15);
				this.out.writeBoolean(true);
				this.out.writeInt(funcId);
				this.out.writeInt(this.stepCount);
			}
		}

	}

	protected void notifyExit(int funcId) throws IOException {
		if (this.out != null) {
			synchronized (this.out) {
				this.out.writeInt(0x12345678);
				this.out.writeInt(15);
				this.out.writeBoolean(false);
				this.out.writeInt(funcId);
				this.out.writeInt(this.stepCount);
			}
		}

	}

	/**
	 * Runs funcIdx with no arguments.
	 */
	@Override
	public synchronized void call(int funcIdx) {
		this.callFunction(funcIdx, null);
	}

	/**
	 * Debugger command loop, which lasts until closeStreams clears connection. It waits until
	 * modules exist, then reads a marker and a command id and dispatches on the id; a word other
	 * than the marker is skipped. An IOException closes the streams and so ends the loop. Other
	 * exceptions are printed and the loop goes on.
	 */
	@Override
	public void run() {
		while (this.connection != null) {
			try {
				while (this.modules == null) {
					Thread.sleep(10L);
				}

				// every debugger message starts with 0x12345678 followed by a command id
				if (this.input.readInt() == 0x12345678) {
					int command = this.input.readInt();
					// Command 0 carries one int, which is ignored, and wakes every thread waiting
					// on this, resuming a paused interpreter.
					if (command == 0) {
						this.input.readInt();
						synchronized (this) {
							this.notifyAll();
						}
					} else if (command == 2) {
						int idx = this.input.readInt();
						int adr = this.readVariable(idx);
						String value = String.valueOf(adr);
						if ((idx & 0x40000000) != 0) {
							value = this
									.toDebugString(this.getObject(adr));
						}

						synchronized (this.out) {
							this.out.writeInt(0x12345678);
							this.out.writeInt(1);
							this.out.writeUTF(value);
						}
					} else if (command == 3) {
						// Records the reference frame for modes 2 and 3: savedModule, savedFunction and
						// savedBp receive the current module, function and bp.
						this.stepMode = this.input.readInt();
						if (this.stepMode == 2 || this.stepMode == 3) {
							this.savedModule = this.curModule;
							this.savedFunction = this.curFunction;
							this.savedBp = this.bp;
						}
					} else if (command == 4) {
						Breakpoint b = new Breakpoint();
						b.location = this.input.readInt();
						int function = b.location & 4095;
						int module = b.location >> 12 & 15;
						b.start = this.input.readInt()
								+ this.modules[module].functionTable[function * 3 + 1];
						int end = this.input.readInt();
						b.end = this.modules[module].functionTable[function * 3 + 1]
								+ end;
						if (this.breakpoints.indexOf(b) == -1) {
							this.breakpoints.addElement(b);
						}
					} else if (command == 5) {
						Breakpoint b = new Breakpoint();
						b.location = this.input.readInt();
						int function = b.location & 4095;
						int module = b.location >> 12 & 15;
						b.start = this.input.readInt()
								+ this.modules[module].functionTable[function * 3 + 1];
						int end = this.input.readInt();
						b.end = this.modules[module].functionTable[function * 3 + 1]
								+ end;
						this.breakpoints.removeElement(b);
					} else if (command == 6) {
						if (this.curFunction != -1) {
							int[][] frames = this.captureCallStack();
							synchronized (this.out) {
								this.out.writeInt(0x12345678);
								this.out.writeInt(7);
								this.out.writeInt(frames.length);

								for (int i = 0; i < frames.length; ++i) {
									this.out
											.writeInt(frames[i][0]);
									this.out
											.writeInt(frames[i][1]);
								}
							}
						}
					} else if (command == 8) {
						boolean[] used = new boolean[this.objects.length];

						int i;
						for (i = 0; i < used.length; ++i) {
							used[i] = true;
						}

						i = freeListHead;

						while (this.freeList[i] != freeListHead) {
							i = this.freeList[i];
							used[i] = false;
						}

						synchronized (this.out) {
							this.out.writeInt(0x12345678);
							this.out.writeInt(8);
							this.out.writeInt(this.objects.length);

							for (i = 0; i < this.objects.length; ++i) {
								this.out.writeBoolean(used[i]);
								this.out.writeUTF(this
										.toDebugString(this.objects[i]));
							}
						}
					} else if (command != 9) {
						// Sends a full snapshot as message 11, then flushes frame events.
						// flushPendingCalls runs outside the out lock and takes each owner's lock
						// itself.
						if (command == 10) {
							synchronized (this.out) {
								this.out.writeInt(0x12345678);
								this.out.writeInt(11);
								this.writeState(this.out);
							}

							this.flushPendingCalls();
						} else if (command == 16) {
							// Frees the object at the handle sent by the debugger.
							this.freeObject(this.input.readInt());
						} else if (command == 17) {
							debugEnabled = this.input.readBoolean();
						} else if (command == 20) {
							synchronized (this) {
								this.notify();
							}
						}
					}
				}
			} catch (IOException ex) {
				this.closeStreams();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}
}
