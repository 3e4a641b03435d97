package com.tordetix.droid;

/**
 * The exit confirmation, whose OK finishes the activity.
 */
class ExitPromptTask implements Runnable {
	private final MzxActivity activity;

	ExitPromptTask(MzxActivity activity) {
		this.activity = activity;
	}

	public void run() {
		activity.showExitConfirm(new ExitConfirmCallback() {
			public void exit() {
				activity.finish();
			}
		});
	}
}
