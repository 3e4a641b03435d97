package com.tordetix.android;

import static android.provider.Settings.System.*;
import static com.tordetix.TestGame.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import android.app.*;
import android.content.*;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.*;
import android.webkit.WebView;
import android.widget.ProgressBar;
import com.baidu.mobstat.StatService;
import com.tordetix.TestGame.Module;
import com.tordetix.android.ss.*;
import com.tordetix.core.entry.*;
import com.tordetix.core.script.*;
import com.tordetix.core.world.EventManager;
import com.tordetix.droid.WebActivity;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The main screen; helpers taking a class serve the older one too. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
	/** REC (id, param): globals 1, 0 = param, id; ENTER: global 0 = id, enterMap(g2, 100, 120); OPEN: openUI(g2, 0) */
	static final byte[] REC = { 27, 0, 0, 0, 1, 62, 0, 0, 0, 1, 27, 0, 0, 0, 0, 62, 0, 0, 0, 0, 37 },
			ENTER = { 27, 0, 0, 0, 0, 62, 0, 0, 0, 0, 61, 0, 0, 0, 2, 53, 100, 53, 120, 39, 0, 2, 3, 0, 37 },
			OPEN = { 61, 0, 0, 0, 2, 53, 0, 39, 0, 1, 2, 0, 37 }, RET = { 37 };
	public static final String URL = "http://127.0.0.1/p";
	static final Class M = MzxActivity.class;
	public static ActivityController<GameActivity> c;
	static Application app;

	@After
	public void end() {
		finish(c);
	}

	/** game_init: g2 = s, f0 OPEN, f1; shop and game_loading do nothing. */
	static void init(String s, byte[] f1) throws Exception {
		store("game_init.gtl", gtl(new Module[] { new Module(3).string(2, s).function(1, 0, OPEN).function(2, 0, f1) }));
		byte[] ui = gtl(new Module[] { new Module(0).function(1, 0, RET) });
		store("shop.gtl", ui);
		store("game_loading.gtl", ui);
	}

	/** Launches k (ending the last) till the canvas has a frame. */
	static GameActivity start(Class k) throws Exception {
		if (c != null && !c.get().isDestroyed())
			finish(c);
		app = RuntimeEnvironment.getApplication();
		GameActivity a = (c = launch(k)).get();
		waitFor(() -> a.curDisplay instanceof GameMain && ((GameMain) a.curDisplay).getFrame() != null);
		return a;
	}

	/** Waits until game_init's f1 got event id; its param. */
	static int event(int id) throws Exception {
		int[] g = ((VMExcutor) GTLManager.getVMGames().elementAt(0)).mainGlobals;
		waitFor(() -> g[0] == id);
		return g[1];
	}

	/** Back, then the confirmation's button: -1 OK, -2 Cancel, 0 none expected. */
	static void confirm(GameActivity a, int button) {
		ShadowAlertDialog.reset();
		a.dispatchKeyEvent(new KeyEvent(0, 4)); // Back down, up
		a.dispatchKeyEvent(new KeyEvent(1, 4));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(button == 0, d == null);
		if (d != null)
			d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** On k: its layout, then game_init on the game canvas; f0 log(getGlobalValue(g0)), g1 = getGlobalValue(g1); globals. */
	public static void boot(Class k, int layout) throws Exception {
		store("game_init.gtl", gtl(new Module[] { new Module(2).string(0, "varAppName").string(1, "varMark").function(1, 0,
				new byte[] { 61, 0, 0, 0, 0, 39, 0, 0, 1, 1, 39, 0, 3, 1, 0, 61, 0, 0, 0, 1, 39, 0, 0, 1, 1, 62, 0, 0, 0, 1, 37 }) }));
		GameActivity a = start(k);
		assertEquals(layout, shadowOf(a.defaultView).getSourceLayoutResId());
		assertTrue(shadowOf(a).getContentView() instanceof CanvasView);
		assertEquals("game_init", GTLManager.getTopUIVMId());
		String s = kip._MIDlet.log + " " + ((VMExcutor) GTLManager.getVMGames().elementAt(0)).mainGlobals[1] + " ";
		for (String n : "Model Version UIModel JVMCode ChannelCode Revision SpecialChnlConfig".split(" "))
			s += VMExcutor.getGlobalValue("var" + n) + " ";
		assertEquals("[Mzx] 3 android 1.0.0 480x800 android 1000 1 0 ", s);
	}

	@Test
	public void launchScreen() throws Exception {
		boot(M, R.layout.splash);
		assertNotNull(GameMIDlet.inst.getWorld());
		assertTrue(GameMain.resourceManager.resourceInfo.containsKey("game_init.gtl"));
		assertEquals(30, kip.world.GameConfigEx.mapOffsetY); // 320 wide: scale < 1
	}

	/** No phone number nor game_init (logged, no executor); then a number. */
	@Test
	public void launchBranches() throws Exception {
		start(M);
		assertEquals("null[]", VMExcutor.getGlobalValue("varPhoneNumber") + "" + GTLManager.getVMGames());
		assertTrue(ShadowLog.getLogsForTag("tordetix").toString().contains("GTL not found: game_init"));
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("555");
		start(M);
		assertEquals("555", VMExcutor.getGlobalValue("varPhoneNumber"));
	}

	/** On k: a shortcut broadcast, none at the next launch. */
	public static void shortcut(Class k) throws Exception {
		start(k);
		Intent i = shadowOf(app).getBroadcastIntents().get(0), j = i.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT Mzx com.tordetix.android.ss:drawable/icon " + k.getName(),
				i.getAction() + " " + i.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) + " "
						+ i.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE) + " " + j.getComponent().getClassName());
		shadowOf(app).clearBroadcastIntents();
		start(k);
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void shortcut() throws Exception {
		shortcut(M);
	}

	/** On k: screen timeout 3600000, the saved one back on pause; stats told. */
	public static void fg(Class k) throws Exception {
		ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
		putInt(r, SCREEN_OFF_TIMEOUT, 15000);
		StatService.resumeCount = StatService.pauseCount = 0;
		start(k);
		assertEquals(3600000, getInt(r, SCREEN_OFF_TIMEOUT));
		c.pause();
		assertEquals("15000 1 1", getInt(r, SCREEN_OFF_TIMEOUT) + " " + StatService.resumeCount + " " + StatService.pauseCount);
		c.resume();
	}

	@Test
	public void foreground() throws Exception {
		fg(M);
	}

	/** On k. No executors: Cancel stays; game_init: OK finishes; shop: 20501; game_loading: OK posts 20131. */
	public static void backs(Class k) throws Exception {
		GameActivity a = start(k);
		confirm(a, -2);
		assertFalse(a.isFinishing());
		init("x", REC);
		confirm(a = start(k), -1);
		assertTrue(a.isFinishing());
		init("shop", REC);
		confirm(start(k), 0);
		event(20501);
		init("game_loading", REC);
		confirm(a = start(k), -1);
		assertEquals(1, event(20131));
		assertFalse(a.isFinishing());
	}

	@Test
	public void backKey() throws Exception {
		backs(M);
	}

	/** Back runs the first command starting or ending with 返回, else a new 返回 one; release posts 20140. */
	public static void forms(GameActivity a) throws Exception {
		String[] got = { "" };
		for (String s : new String[] { "ok 返回1 2返回", "ok 2返回 返回", "ok" }) {
			Form f = new Form("F");
			for (String l : s.split(" "))
				f.addCommand(new Command(l, 0, 0));
			f.setCommandListener((m, d) -> got[0] += m.getLabel() + " ");
			a.setCurrent(f);
			confirm(a, 0);
		}
		assertEquals(R.id.midpform, shadowOf(a).getContentView().getId());
		assertEquals("F", a.getTitle());
		event(20140);
		assertEquals("返回1 2返回 返回 ", got[0]);
	}

	@Test
	public void form() throws Exception {
		init("x", REC);
		forms(start(M));
	}

	/** An opened URL: the page loads it; showUrl, progress, Back in the page history. */
	public static void web(GameActivity a) throws Exception {
		var w = Robolectric.buildActivity(WebActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		WebActivity p = w.get();
		WebView v = (WebView) ((ViewGroup) shadowOf(p).getContentView()).getChildAt(0);
		var s = shadowOf(v);
		assertEquals(URL, s.getLastLoadedUrl());
		var t = v.getSettings();
		assertTrue(t.getJavaScriptEnabled() && t.getUserAgentString().endsWith(" android_pipgames"));
		assertSame(p, s.getJavascriptInterface("pipgames"));
		p.showUrl("http://127.0.0.1/v");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("android.intent.action.VIEW http://127.0.0.1/v", i.getAction() + " " + i.getData());
		s.getWebChromeClient().onProgressChanged(v, 50);
		assertEquals(5000, p.<ProgressBar>findViewById(com.android.internal.R.id.progress_horizontal).getProgress());
		s.pushEntryToHistory(URL);
		s.pushEntryToHistory("http://127.0.0.1/q");
		// the WebView gets no key here: call its listener; false lets Back reach the activity
		View.OnKeyListener k = getField(getField(v, "mListenerInfo"), "mOnKeyListener");
		KeyEvent e = new KeyEvent(0, 4);
		assertTrue(k.onKey(v, 4, e));
		assertEquals(1, s.getGoBackInvocations());
		assertFalse(k.onKey(v, 4, e));
		finish(w);
	}

	@Test
	public void webPage() throws Exception {
		MzxActivity a = (MzxActivity) start(M);
		a.openWebView(URL);
		web(a);
	}

	/** On k: getRoleX/Y 0, then where ENTER put the role; findResource; sets music volume 5. */
	public static GameActivity calls(Class k) throws Exception {
		init("m", ENTER);
		store("m.map", map(800, 600));
		GameActivity a = start(k);
		assertEquals(0, a.getRoleX() + a.getRoleY());
		EventManager.addEvent(1, 0, false);
		waitFor(() -> a.getRoleX() != 0);
		assertEquals(100120, a.getRoleX() * 1000 + a.getRoleY());
		assertArrayEquals(map(800, 600), a.findResource("m.map"));
		assertNull(a.findResource("n.map"));
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		return a;
	}

	@Test
	public void activityCalls() throws Exception {
		assertEquals(5, ((MzxActivity) calls(M)).getSysVolume());
	}
}
