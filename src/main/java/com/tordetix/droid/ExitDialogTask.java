/*
 * A Runnable that, when run, creates a dialog from the builder it was given and shows it.
 */
package com.tordetix.droid;

import android.app.AlertDialog;

class ExitDialogTask implements Runnable {
	private final MzxActivity activity;
	private final AlertDialog.Builder builder;

	ExitDialogTask(MzxActivity activity, AlertDialog.Builder builder) {
		this.activity = activity;
		this.builder = builder;
	}

	public void run() {
		builder.create().show();
	}
}
