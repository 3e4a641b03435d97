package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for the analytics service: it counts the resumes and pauses it is told of.
 */
public class StatService {
	public static int resumeCount;
	public static int pauseCount;

	public static void onResume(Context context) {
		resumeCount++;
	}

	public static void onPause(Context context) {
		pauseCount++;
	}
}
