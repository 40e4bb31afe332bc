package com.callaren;

import static com.callaren.AnsweringServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// Licence upkeep: the application's re-check, the marquee message, the one-play session.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class LicenseTest {
	private final AnsweringServer _s = new AnsweringServer();

	@After
	public void end() {
		_s.close();
	}

	// lets up to ms pass in steps of 10 ms, each followed by the answers, until the n-th re-check
	private void after(long ms, int n) throws InterruptedException {
		for (long t = 0; t < ms && _s.count("account_info") < n; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			settle();
		}
	}

	// no re-check until 0.2 s before ms have passed, then the n-th within 0.4 s (frames move the clock on by some ms)
	private void checkAfter(long ms, int n) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms - 200));
		settle();
		assertEquals(n - 1, _s.count("account_info"));
		after(400, n);
		assertEquals(n, _s.count("account_info"));
	}

	@Test
	public void recheckAfter1sAgainOnErrorsElse2hMessageToMarquee() throws Exception {
		_s.answer("account_info", "unreadable", ok(account("t", 200000)));
		_s.start();
		CallarenActivity a = _s.startActivity();
		checkAfter(1000, 1);						// unreadable: SERVER
		_s.stop();
		after(1100, 2);								// nothing listens: NETWORK
		_s.start();
		checkAfter(1000, 2);						// the account
		checkAfter(2 * 3600 * 1000, 3);
		assertEquals(MESSAGE, ((TextView) a.findViewById(R.id.mm_vod_message)).getText().toString());
	}

	@Test
	public void blockedSinglePlayStopsVideoWithMessage() throws Exception {
		saved(account("t", 200000));
		_s.answer("single_play", "{\"result\":{\"blocked\":true},\"server_time\":1700000000}");
		_s.start();
		CallarenActivity a = _s.startActivity();
		a.playVideo("http://127.0.0.1:18602/live.ts", "", true, "News", "1", false);
		shadowOf(Looper.getMainLooper()).idle();
		settle();
		assertTrue(_s.last("single_play").getBoolean("force"));
		assertEquals("stopVideo();", shadowOf((WebView) a.findViewById(R.id.webView)).getLastEvaluatedJavascript());
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.msg_one_play_session),
				((TextView) d.findViewById(R.id.dialog_msg_text)).getText().toString());
		d.findViewById(R.id.buttonOK).performClick();
		assertFalse(d.isShowing());
	}
}
