/*
 * Subclass of MiniMap that adds no fields or methods of its own.
 */
package kip.mapview;

import com.tordetix.core.mapview.MiniMap;

public class MiniMapEx extends MiniMap {
}
