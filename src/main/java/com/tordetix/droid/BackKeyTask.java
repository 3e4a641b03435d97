package com.tordetix.droid;

import com.tordetix.core.world.EventManager;

/**
 * Back on a listed UI: the exit confirmation, whose OK tells the scripts (event 20131).
 */
class BackKeyTask implements Runnable {
	private final MzxActivity activity;

	BackKeyTask(MzxActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.showExitConfirm(new ExitConfirmCallback() {
			public void exit() {
				EventManager.addEvent(20131, 1, false);
			}
		});
	}
}
