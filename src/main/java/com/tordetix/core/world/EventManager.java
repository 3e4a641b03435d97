package com.tordetix.core.world;

import java.util.Vector;

/**
 * The queue of game events that GTLManager hands to the scripts.
 */
public class EventManager {
	private static Vector events = new Vector();

	/**
	 * With unique set, a queued event of the same id is dropped first.
	 */
	public static void addEvent(int id, int param, boolean unique) {
		synchronized (events) {
			if (unique) {
				for (int i = events.size() - 1; i >= 0; i--)
					if (((int[]) events.elementAt(i))[0] == id)
						events.removeElementAt(i);
			}
			events.addElement(new int[] { id, param });
		}
	}

	public static int[] nextEvent() {
		synchronized (events) {
			if (events.isEmpty())
				return null;
			int[] event = (int[]) events.elementAt(0);
			events.removeElementAt(0);
			return event;
		}
	}
}
