package com.tordetix.core.world;

/**
 * A quest; an executor it owns reports its global changes to the server.
 */
public class Quest {
	public int questId;

	public Quest(int questId) {
		this.questId = questId;
	}
}
