/*
 * Declares an empty public class with no fields or methods.
 */
package com.tordetix.core.sprite;

public class WayPointInfo {
}
