/*
 * A dialog button listener whose click only dismisses the dialog it came from.
 */
package com.tordetix.droid;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
	private final MzxActivity activity;

	CancelListener(MzxActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
