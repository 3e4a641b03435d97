/*
 * Hosts the game in an Android activity. onCreate records the activity statically, picks the
 * drawing mode, constructs the game class by reflection and creates the game thread, which
 * onPostCreate starts and onDestroy stops. setCurrent swaps the visible view on the UI thread, and
 * subclasses supply the key, layout and resource hooks.
 */
package com.tordetix.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;

import com.tordetix.core.entry.GameMIDlet;
import com.tordetix.core.entry.GameMain;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The Android shell of the engine: it creates the MIDlet named by the MIDlet-1 setting, runs the
 * game thread and shows the current Displayable.
 */
public abstract class GameActivity extends Activity {
	public static GameActivity instance;

	public View defaultView;
	public Displayable curDisplay;
	public AudioManager audioMgr;
	protected GameMain gameMain;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, because getAppProperty below reaches the package manager through this
		// field.
		instance = this;
		audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (!Canvas.forceOpenGL) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// reqGlEsVersion holds the major version in its high 16 bits, so this asks for OpenGL
			// ES 2.0 or later.
			Canvas.openglMode = am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
		}
		try {
			// Constructing the class stores it in GameMIDlet.inst for the game thread. It needs a
			// public no-argument constructor, and an absent setting or class makes onCreate fail.
			Class.forName(GameMIDlet.getAppProperty("MIDlet-1")).newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		gameMain = new GameMain();
	}

	/** The game thread starts once the screen's own onCreate has set its globals. */
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		gameMain.start();
	}

	protected void onResume() {
		super.onResume();
		activeStateChanged(true);
	}

	protected void onPause() {
		// The subclass hears of the pause before the activity itself pauses.
		activeStateChanged(false);
		super.onPause();
	}

	protected void onDestroy() {
		gameMain.stop();
		super.onDestroy();
	}

	public void invoke(Runnable r) {
		runOnUiThread(r);
	}

	public String getPhoneNumber() {
		return ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
	}

	public void setCurrent(final Displayable d) {
		// This is set at once on the calling thread, while the view follows later on the UI
		// thread.
		curDisplay = d;
		invoke(new Runnable() {
			public void run() {
				if (d instanceof Canvas) {
					setContentView(new CanvasView(GameActivity.this, (Canvas) d));
				} else if (d instanceof Form) {
					try {
						// Reads the int field midpform of the nested layout class of
						// getLayoutClass's class; other Displayable types keep the current view.
						int layout = Class.forName(getLayoutClass().getName() + "$layout").getField("midpform").getInt(null);
						setContentView(getLayoutInflater().inflate(layout, null, false));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					setTitle(d.getTitle());
				}
			}
		});
	}

	protected abstract void activeStateChanged(boolean isActive);

	protected abstract boolean onKeyMenuDown();

	protected abstract boolean onKeyVolumeDown();

	protected abstract boolean onKeyVolumeUp();

	protected abstract boolean onKeyBackDown();

	protected abstract Class getLayoutClass();

	public abstract int getRoleX();

	public abstract int getRoleY();

	public abstract byte[] findResource(String resName);

	public void startAPNS() {
	}

	public void stopAPNS() {
	}

	public boolean isServiceRunning(String serviceClassName) {
		return false;
	}

	public int playSoundEffect(String resName) {
		return 0;
	}

	public void createSoundEffect(String resName) {
	}

	public int playSoundEffect(int soundID) {
		return 0;
	}

	public void createSoundEffect(int soundID) {
	}
}
