package com.tordetix.droid;

import android.content.DialogInterface;

/**
 * OK of the exit confirmation: runs the callback, then dismisses.
 */
class OkListener implements DialogInterface.OnClickListener {
	private final MzxActivity activity;
	private final ExitConfirmCallback callback;

	OkListener(MzxActivity activity, ExitConfirmCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (callback != null)
			callback.exit();
		dialog.dismiss();
	}
}
