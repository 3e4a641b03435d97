/*
 * Holds MiniMap entries in two parallel vectors, the entries and their levels, and walks them in
 * insertion order on each cycle or draw.
 */
package com.tordetix.core.world;

import com.tordetix.core.mapview.MiniMap;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Panel entries, each with a level; cycle and draw take those with from <= level < to.
 */
public class GamePanel {
	private Vector entries = new Vector();
	private Vector levels = new Vector();

	public void add(MiniMap entry, int level) {
		entries.addElement(entry);
		levels.addElement(new Integer(level));
	}

	private boolean inRange(int i, int from, int to) {
		int level = ((Integer) levels.elementAt(i)).intValue();
		// The range is half-open: with from 100 and to 150, the minimap GameWorld adds at level
		// 150 is skipped, while from 150 to 200 takes it.
		return from <= level && level < to;
	}

	public void cycle(int from, int to) {
		for (int i = 0; i < entries.size(); i++)
			if (inRange(i, from, to))
				((MiniMap) entries.elementAt(i)).cycle();
	}

	public void draw(Graphics g, int from, int to) {
		for (int i = 0; i < entries.size(); i++)
			if (inRange(i, from, to))
				((MiniMap) entries.elementAt(i)).draw(g);
	}
}
