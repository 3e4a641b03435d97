/*
 * Identifies a breakpoint by its location, start and end, so equal triples compare and hash alike.
 */
package com.tordetix.core.script;

public class Breakpoint {
	public int location;
	public int start;
	public int end;

	public boolean equals(Object o) {
		if (!(o instanceof Breakpoint))
			return false;
		Breakpoint b = (Breakpoint) o;
		return b.location == location && b.start == start && b.end == end;
	}

	public int hashCode() {
		return location * 31 + start * 17 + end;
	}
}
