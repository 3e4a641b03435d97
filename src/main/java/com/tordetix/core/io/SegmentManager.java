package com.tordetix.core.io;

import com.tordetix.core.entry.GameMIDlet;

import java.util.Vector;

/**
 * Segments received by the connector wait here until the game thread hands them to the game.
 */
public class SegmentManager {
	private static Vector received = new Vector();

	public static void addSegment(UASegment segment) {
		received.addElement(segment);
	}

	public static void cycle() {
		while (!received.isEmpty()) {
			UASegment segment = (UASegment) received.elementAt(0);
			received.removeElementAt(0);
			GameMIDlet.inst.segmentHandle(segment);
		}
	}
}
