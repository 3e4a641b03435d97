/*
 * Keeps keys and values in two parallel vectors, so index i of one pairs with index i of the
 * other, and both arrays come out in insertion order.
 */
package com.tordetix.core.util;

import java.util.Vector;

/**
 * A map that keeps its keys in the order they were put.
 */
public class ObjectMap {
	private Vector keys = new Vector();
	private Vector values = new Vector();

	public void put(Object key, Object value) {
		// indexOf compares with equals, so an equal key overwrites the value and keeps its first
		// position.
		int i = keys.indexOf(key);
		if (i < 0) {
			keys.addElement(key);
			values.addElement(value);
		} else
			values.setElementAt(value, i);
	}

	public int size() {
		return keys.size();
	}

	public Object[] keyArray() {
		Object[] a = new Object[keys.size()];
		keys.copyInto(a);
		return a;
	}

	public Object[] valueArray() {
		Object[] a = new Object[values.size()];
		values.copyInto(a);
		return a;
	}
}
