package com.tordetix.droid;

/**
 * What the exit confirmation's OK does.
 */
interface ExitConfirmCallback {
	void exit();
}
