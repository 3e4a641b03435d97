/*
 * Runs ActivityTest's screen, back-key and call checks against this package's MzxActivity.
 */
package com.tordetix.droid;

import static com.tordetix.android.ActivityTest.*;
import static org.junit.Assert.*;
import com.tordetix.TestGame;
import com.tordetix.android.ss.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The older main screen does what the main one does (ActivityTest's helpers). */
@RunWith(RobolectricTestRunner.class)
public class OlderScreenTest {
	static final Class M = MzxActivity.class;

	@After
	public void end() {
		// Finishes the activity controller c after each test; olderScreen also calls it partway
		// through.
		TestGame.finish(c);
	}

	@Test
	public void olderScreen() throws Exception {
		shortcut(M);
		boot(M, R.layout.main);
		end(); // fg: no screen open
		fg(M);
	}

	@Test
	public void olderBack() throws Exception {
		backs(M);
	}

	@Test
	public void olderCalls() throws Exception {
		MzxActivity a = (MzxActivity) calls(M);
		// After calls, the activity reports a volume of 5.
		assertEquals(5, a.getVolume());
		forms(a);
		a.openWebPage(URL);
		web(a);
	}
}
