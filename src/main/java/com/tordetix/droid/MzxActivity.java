/*
 * Adapts the engine's GameActivity for this game. onCreate switches the canvas to OpenGL before
 * the superclass runs, inflates the main layout, and calls initGame. initGame seeds script
 * globals, records the system screen-off timeout and may ask the launcher for a shortcut. The Back
 * key goes first to any open Form's commands, then to onKeyBackDown, which checks the top script
 * UI to choose between posting an engine event, running a back-key task or prompting to exit.
 * onResume raises the screen timeout and onPause writes the saved value back, so initGame must
 * read it before the first onResume.
 */
package com.tordetix.droid;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.baidu.mobstat.StatService;
import com.tordetix.android.GameActivity;
import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.android.opengl.GLTextureManager;
import com.tordetix.core.entry.GameMain;
import com.tordetix.core.script.GTLManager;
import com.tordetix.core.script.VMExcutor;
import com.tordetix.core.world.EventManager;
import com.tordetix.android.ss.R;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import kip.sprite.GameRole;

/**
 * 覆盖默认的activity，实现自定义函数，不直接操作引擎
 */
public class MzxActivity extends GameActivity {

	/**
	 * 游戏初始化
	 */
	private void initGame() {
		// Any failure while reading the phone number is swallowed, and only a non-empty number is
		// stored, so scripts may find varPhoneNumber unset.
		try {
			String phoneNum = getPhoneNumber();
			if (phoneNum != null && phoneNum.length() > 0)
				VMExcutor.setGlobalValue("varPhoneNumber", phoneNum);
		} catch (Exception e) {
		}

		// Falls back to 0 when the setting is missing; whatever ends up here is the value onPause
		// writes back.
		savedScreenTimeout = 0;
		try {
			savedScreenTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e1) {
			e1.printStackTrace();
		}
		if (needsShortcut()) {
			createShortcut();
		}
		GLTextureManager.setTextureSize("map", 2048, 2048);
		GLGraphics.rectShrinkMode = false;
		// Comma-separated script UI ids that onKeyBackDown tests with a substring match, so a top
		// id of "ui_relive" matches, and so would any id that is a fragment of the list.
		VMExcutor.setGlobalValue("SPECIAL_GTL", "game_init,game_loading,ui_fubenStar,ui_reconnect,ui_relive,ui_relive_sidouchang");
		VMExcutor.setGlobalValue("varMark", 3);
		VMExcutor.setGlobalValue("varAppName", getString(R.string.app_name));
	}

	/**
	 * 保存上次的屏幕超时时间
	 */
	private int savedScreenTimeout;

	/**
	 * 创建快捷方式
	 */
	private void createShortcut() {
		// The flag is stored before the broadcast goes out, so later launches skip the launcher
		// query even if the launcher ignores the request.
		SharedPreferences sP = getSharedPreferences("com.tordetix.droid.db", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sP.edit();
		editor.putBoolean("mzx_shortcut_exist", true);
		editor.commit();

		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		// Asks the launcher not to add a second icon with the same name.
		shortcut.putExtra("duplicate", false);
		// 快捷方式的图标
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		final Intent intent = new Intent(this, MzxActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		sendBroadcast(shortcut);
	}

	/**
	 * Returns true only when the preference flag is unset and no launcher favourite carries the
	 * app name; the launcher2 provider is queried only when the first query returns a null cursor,
	 * not an empty one.
	 */
	private boolean needsShortcut() {
		SharedPreferences sP = getSharedPreferences("com.tordetix.droid.db", Context.MODE_PRIVATE);
		boolean exist = sP.getBoolean("mzx_shortcut_exist", false);
		if (!exist) {
			final Uri uri = Uri.parse("content://com.android.launcher.settings/favorites?notify=true");
			final ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(uri, new String[] { "title" }, "title=?",
					new String[] { getString(R.string.app_name) }, null);
			if (null == cursor) {
				final Uri launcher2Uri = Uri.parse("content://com.android.launcher2.settings/favorites?notify=true");
				cursor = resolver.query(launcher2Uri, new String[] { "title" }, "title=?",
						new String[] { getString(R.string.app_name) }, null);
			}
			if (null != cursor && cursor.getCount() > 0) { // 表示已有名字相同的快捷方式
				exist = true;
			}
			if (null != cursor) {
				cursor.close();
			}
		}
		return !exist;
	}

	/**
	 * Both volume handlers return false, and onKeyDown discards their result anyway, so volume
	 * keys always reach super.onKeyDown.
	 */
	@Override
	protected boolean onKeyVolumeDown() {
		return false;
	}

	@Override
	protected boolean onKeyVolumeUp() {
		return false;
	}

	@Override
	protected void activeStateChanged(boolean isActive) {
	}

	/**
	 * With no script VMs, or with "game_init" on top, the game exits. Otherwise a top UI outside
	 * SPECIAL_GTL posts event 20501, and a listed or null top UI runs BackKeyTask. The key is
	 * always consumed.
	 */
	@Override
	protected boolean onKeyBackDown() {
		String gtl = GTLManager.getTopUIVMId();
		if (GTLManager.getVMGames().size() != 0 && !"game_init".equals(gtl)) {
			if (gtl != null && !VMExcutor.getGlobalString("SPECIAL_GTL").contains(gtl)) {
				EventManager.addEvent(20501, 0, false);
			} else {
				invoke(new BackKeyTask(this));
			}
		} else {
			exitGame();
		}
		return true;
	}

	@Override
	protected boolean onKeyMenuDown() {
		return true;
	}

	/**
	 * The dialog is only built here; ExitDialogTask receives the builder through invoke, and the
	 * callback is held by the OK listener.
	 */
	void showExitConfirm(final ExitConfirmCallback exitCallback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示").setMessage("确定要退出游戏吗？");
		builder.setPositiveButton("确定", new OkListener(this, exitCallback));
		builder.setNegativeButton("取消", new CancelListener(this));
		invoke(new ExitDialogTask(this, builder));
	}

	@Override
	protected Class getLayoutClass() {
		return R.class;
	}

	@Override
	public int getRoleX() {
		// Reports 0 while no role exists.
		return GameRole.role == null ? 0 : GameRole.role.getX();
	}

	@Override
	public int getRoleY() {
		return GameRole.role == null ? 0 : GameRole.role.getY();
	}

	public int getVolume() {
		return audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public byte[] findResource(String resName) {
		return GameMain.resourceManager.findResource(resName);
	}

	public void exitGame() {
		invoke(new ExitPromptTask(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set ahead of super.onCreate so they are already in place during the superclass's setup.
		javax.microedition.lcdui.Canvas.openglMode=true;
		javax.microedition.lcdui.Canvas.forceOpenGL = true;

		super.onCreate(savedInstanceState);
		defaultView = getLayoutInflater().inflate(R.layout.main, null, false);
		setContentView(defaultView);
		initGame();
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		boolean returnValue;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// On a Form, the first command whose label starts or ends with "返回" is fired; if none
			// exists, a new "返回" command is fired instead. Either way the method returns true
			// without calling onKeyBackDown or super.
			if (curDisplay instanceof Form) {
				Form form = (Form) curDisplay;
				boolean needAdd = true;
				Command[] commands = form.getCommands();
				for (int i = 0; i < commands.length; i++) {
					Command cmd = commands[i];
					String cmdStr = cmd.getLabel();
					if (cmdStr.startsWith("返回") || cmdStr.endsWith("返回")) {
						form.getCommandListener().commandAction(cmd, form);
						needAdd = false;
						break;
					}
				}
				if (needAdd) {
					Command backCmd = new Command("返回", 0, 0);
					form.getCommandListener().commandAction(backCmd, form);
				}
				return true;
			}
			returnValue = onKeyBackDown();

		} else {
			// The results of these handlers are ignored; the return value always comes from
			// super.onKeyDown.
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				onKeyMenuDown();
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				onKeyVolumeDown();
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				onKeyVolumeUp();
			}
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	public void openWebPage(String url) {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);

	}

	@Override
	protected void onPause() {
		// Restores the timeout recorded in initGame and hides the soft keyboard before the
		// activity loses focus.
		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, savedScreenTimeout);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm.isActive() && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		super.onPause();

		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		// 1000 * 60 * 60 = 3,600,000 ms, so the screen stays on for up to an hour while the game
		// is in front.
		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000 * 60 * 60);
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key releases on a Form also post event 20140, on top of the press already handled
		// in onKeyDown; normal dispatch still follows.
		if(event.getAction() == KeyEvent.ACTION_UP) {
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (curDisplay instanceof Form) {
					EventManager.addEvent(20140, 0, false);
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
