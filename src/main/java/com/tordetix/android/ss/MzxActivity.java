/*
 * Hosts the game as an Android activity on top of GameActivity. onCreate forces OpenGL rendering,
 * shows a splash layout and seeds script globals through VMExcutor, and init also creates a
 * launcher shortcut once. The screen-off timeout is saved in init, raised to one hour in onResume
 * and written back in onPause. Back-key handling splits three ways: a displayed Form gets its own
 * back command, script-driven game screens get an event through EventManager, and start-up or
 * listed screens get a confirmation dialog whose confirm action either finishes the activity or
 * posts an event. The sound, push and service hooks are inert stubs.
 */
package com.tordetix.android.ss;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.tordetix.droid.WebActivity;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import kip.sprite.GameRole;

public class MzxActivity extends GameActivity {
	/**
	 * Preferences file that records whether the shortcut has been created; needCreateShortcut
	 * reads it and createShortcut writes it.
	 */
	private static final String DB_NAME = "com.tordetix.android.ss.db";
	private static final String DB_KEY_SHORTCUT_EXIST = "mzx_shortcut_exist";
	/**
	 * System screen-off timeout, read in init and restored in onPause. It stays 0 when the setting
	 * cannot be read, and 0 is then what onPause writes back.
	 */
	private int screenOffTimeout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate, so they already hold while the base class runs
        // its own setup.
        Canvas.openglMode = true;
        Canvas.forceOpenGL = true;
		super.onCreate(savedInstanceState);
        // The splash view is kept in defaultView as well as being shown.
        defaultView = getLayoutInflater().inflate(R.layout.splash, null, false);
		setContentView(defaultView);

		init();
	}

    /**
     * Names a global script variable that holds a comma-joined list of UI ids; onKeyBackDown
     * treats a top UI found in this text as a screen where Back asks whether to quit.
     */
    private static final String SPECIAL_GTL = "SPECIAL_GTL";
	private void init() {
		/**
		 * 取手机号
		 */
		try {
			// Any exception while reading the number is swallowed, and a null or empty number
			// leaves varPhoneNumber unset.
			String myPhoneNumberString = this.getPhoneNumber();
			if (myPhoneNumberString != null && myPhoneNumberString.length() > 0)
				VMExcutor.setGlobalValue("varPhoneNumber", myPhoneNumberString);
		} catch (Exception e) {
		}

        //暂存原来的超时时间，在onPause中还原
        screenOffTimeout = 0;
        try {
            screenOffTimeout = Settings.System.getInt(this.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
        	e.printStackTrace();
        }
        //如果需要，创建快捷方式
        if(needCreateShortcut())
        	createShortcut();
        
        GLTextureManager.setTextureSize("map", 2048, 2048);
        GLGraphics.rectShrinkMode = false;
        VMExcutor.setGlobalValue(SPECIAL_GTL, "game_init,game_loading,ui_fubenStar,ui_fubenStar_v2,ui_reconnect,ui_relive,ui_relive_v2,ui_relive_sidouchang");
        VMExcutor.setGlobalValue("varMark", 3);
        VMExcutor.setGlobalValue("varAppName", this.getString(R.string.app_name));
	}

	/**
	 * Writes 3600000 ms, one hour, into the system setting so the screen stays on while playing;
	 * onPause puts back the saved value.
	 */
	protected void onResume() {
		//保持屏幕常亮
		Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 3600000);
		super.onResume();
		StatService.onResume(this);
	}

	protected void onPause() {
        //还原原来的超时时间
        Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screenOffTimeout);
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard only when an input method is active and some view has focus,
		// since the window token comes from that focused view.
		if (imm.isActive() && getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		super.onPause();
		StatService.onPause(this);
	}

    @Override
    protected void activeStateChanged(boolean isActive) {
    }

    /**
     * Reports the menu key as handled; onKeyDown ignores this result and still calls the
     * superclass.
     */
    @Override
	protected boolean onKeyMenuDown() {
		return true;
	}

	/**
	 * Volume keys are not consumed here, and onKeyDown passes them on to the superclass either
	 * way.
	 */
	@Override
	protected boolean onKeyVolumeDown() {
		return false;
	}

	@Override
	protected boolean onKeyVolumeUp() {
		return false;
	}

    /**
     * Decides what Back means from the script state. With no VM games loaded, or with game_init on
     * top, confirming the dialog finishes the activity. With ui_relive on top, which occurs in the
     * SPECIAL_GTL text, confirming posts event 20131 with value 1. With any other non-null top UI,
     * event 20501 is posted at once and no dialog shows. A null top UI also falls to the dialog
     * branch, and the key is always consumed.
     */
    @Override
	protected boolean onKeyBackDown() {
        String topUI = GTLManager.getTopUIVMId();
        if(GTLManager.getVMGames().size() == 0 || "game_init".equals(topUI)){
            exitGame();
        }
        //游戏进行中的界面，交给脚本处理
        else if(topUI != null && !VMExcutor.getGlobalString(SPECIAL_GTL).contains(topUI)){
            EventManager.addEvent(20501, 0, false);
        }
        //和标题、载入游戏等界面退出游戏
        else{
            exitGame(new ExitGameCallBack() {
                @Override
                public void exit() {
                    EventManager.addEvent(20131, 1, false);
                }
            });
        }
        return true;
	}

    /**
     * Public entry point that asks for confirmation and finishes the activity when the user
     * confirms.
     */
    public void exitGame(){
        exitGame(new ExitGameCallBack() {
            @Override
            public void exit() {
                finish();
            }
        });
    }

    /**
     * Action that runs when the user confirms the quit dialog.
     */
    interface ExitGameCallBack{
        public void exit();
    }

    /**
     * Builds a two-button dialog: confirm runs the callback when it is non-null and then
     * dismisses, while cancel only dismisses. Showing the dialog is handed to invoke as a Runnable
     * rather than done in place.
     */
    private void exitGame(final ExitGameCallBack callback){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage("确定要退出游戏吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(callback != null){
                    callback.exit();
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        invoke(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    /**
     * Both coordinates fall back to 0 while GameRole.role is null.
     */
    @Override
	public int getRoleX() {
		return GameRole.role == null ? 0:GameRole.role.getX();
	}

	@Override
	public int getRoleY() {
		return GameRole.role == null ? 0:GameRole.role.getY();
	}
	
	/**
	 * The push start and stop hooks do nothing; isServiceRunning always reports false, and both
	 * playSoundEffect overloads return 0.
	 */
	@Override
	public void startAPNS() {
	}

	@Override
	public void stopAPNS() {
	}
	
	/**
	 * Returns this package's generated resource class R.
	 */
	@Override
	protected Class<?> getLayoutClass() {
		return R.class;
	}

	@Override
	public boolean isServiceRunning(String serviceClassName) {
		return false;
	}
	
	@Override
	public int playSoundEffect(String resName) {
		return 0;
	}

	@Override
	public void createSoundEffect(String resName) {
		
	}

    /**
     * Reads raw bytes through the shared GameMain.resourceManager.
     */
    @Override
    public byte[] findResource(String resName){
        return GameMain.resourceManager.findResource(resName);
    }

	@Override
    public int playSoundEffect(int soundID){
        return 0;
    }

    @Override
    public void createSoundEffect(int soundID){
    }

    /**
     * Sees every key event before onKeyDown. When Back is released while a Form is shown, it posts
     * event 20140; dispatch then goes on unchanged, so the press itself is still handled by
     * onKeyDown.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            if(curDisplay instanceof Form){
                EventManager.addEvent(20140, 0, false);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_MENU:
                onKeyMenuDown();
                break;
            // For a Form, fires the first command whose label starts or ends with 返回 through the
            // form's listener. If no label matches, a new Command labelled 返回 is fired instead, so
            // the listener sees a back action either way; the key is then consumed without
            // reaching the superclass.
            case KeyEvent.KEYCODE_BACK:
                if(curDisplay instanceof Form){
                    Form form = (Form)curDisplay;
                    Command[] commands = form.getCommands();
                    boolean result = false;
                    for(Command cmd : commands){
                        String commandName = cmd.getLabel();
                        if(commandName.startsWith("返回") || commandName.endsWith("返回")){
                            form.getCommandListener().commandAction(cmd, form);
                            result = true;
                            break;
                        }
                    }
                    if(!result){
                        Command cmd = new Command("返回", 0, 0);
                        form.getCommandListener().commandAction(cmd, form);
                    }
                    return true;
                }
                else return onKeyBackDown();
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                onKeyVolumeDown();
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                onKeyVolumeUp();
                break;
        }
        // Menu and volume keys, and any key not handled above, reach the superclass.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The preference flag is committed before the broadcast, so later launches skip the launcher
     * query even if the launcher ignores the request.
     */
    private void createShortcut(){
        SharedPreferences sp = this.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(DB_KEY_SHORTCUT_EXIST, true);
        editor.commit();
        
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");   
        //快捷方式的名称   
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getString(R.string.app_name));  
        // duplicate=false asks the launcher not to add a second icon with the same name.
        shortcut.putExtra("duplicate", false);   //不允许重建   
        //快捷方式的图标   
        Parcelable icon = Intent.ShortcutIconResource.fromContext(this,   R.drawable.icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);   
        //快捷方式的动作   
        Intent mzx = new Intent(this, MzxActivity.class);   
        // The shortcut opens this activity as a launcher main entry in a new task.
        mzx.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
        mzx.setAction(Intent.ACTION_MAIN);   
        mzx.addCategory(Intent.CATEGORY_LAUNCHER);   
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mzx);   
         
        sendBroadcast(shortcut);
    }
        
    /**
     * Returns true only when the flag is unset and no launcher favorite carries the app name as
     * its title. The launcher settings provider is queried first, and the launcher2 provider only
     * when the first query returns a null cursor. If both queries return null the result is also
     * true, so a shortcut is still created.
     */
    private boolean needCreateShortcut(){
    	SharedPreferences sp = this.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
    	boolean shortcutExist = sp.getBoolean(DB_KEY_SHORTCUT_EXIST, false);
    	if(!shortcutExist){
    		Uri CONTENT_URI = Uri.parse("content://com.android.launcher.settings/favorites?notify=true");
    		ContentResolver cr = this.getContentResolver(); 
    		Cursor c = cr.query(CONTENT_URI, new String[] { "title" }, "title=?", new String[] { this.getString(R.string.app_name) }, null); 
    		if(c == null){
    			CONTENT_URI = Uri.parse("content://com.android.launcher2.settings/favorites?notify=true");
    			c = cr.query(CONTENT_URI, new String[] { "title" }, "title=?", new String[] { this.getString(R.string.app_name) }, null); 
    		}
    		boolean none = c == null || c.getCount() <= 0;
    		if(c != null)
    			c.close();
    		return none;
    	}
    	return false;
    }

    /**
     * Opens WebActivity and passes the address in the url extra.
     */
    public void openWebView(String url) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Current level of the music stream, read through the inherited audioMgr field.
     */
    public int getSysVolume() {
        return audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
}
