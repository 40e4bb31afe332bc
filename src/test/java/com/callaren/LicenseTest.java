package com.callaren;

import static com.callaren.AnsweringServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.LicenseServer;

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
		// stops as soon as the n-th re-check is seen, so the clock is not moved on past it
		for (long t = 0; t < ms && _s.count("account_info") < n; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			settle();
		}
	}

	// no re-check until 0.2 s before ms have passed, then the n-th within 0.4 s (frames move the clock on by some ms)
	private void checkAfter(long ms, int n) throws InterruptedException {
		// with ms at 1000, there is nothing new by 800 ms and the re-check comes by 1200 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms - 200));
		settle();
		assertEquals(n - 1, _s.count("account_info"));
		after(400, n);
		assertEquals(n, _s.count("account_info"));
	}

	// the page's WebView, keeping every script that Java sends to the page
	@Implements(WebView.class)
	public static class PageShadow extends ShadowWebView {
		/**
		 * static, so shared by every shadow instance; cleared before it is read
		 */
		static final List<String> sent = new ArrayList<>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			sent.add(script);
			// super keeps ShadowWebView's record of the last script
			super.evaluateJavascript(script, callback);
		}
	}

	@Test
	@Config(shadows = PageShadow.class)
	public void recheckAfter1sOnErrorsKeepingTheAccountElse2hAfterARefusalThatLogsOut() throws Exception {
		saved(account("t", 200000));
		_s.unreadable = true;
		_s.start();
		CallarenActivity a = _s.startActivity();
		a.webUIOK();
		checkAfter(1000, 1);						// unreadable: SERVER
		_s.stop();
		// a request that reaches no server is not counted, so the whole 1.1 s passes with the
		// count at 1
		after(1100, 2);								// nothing listens: NETWORK
		// after the SERVER and NETWORK errors the saved account is kept
		assertEquals(account("t", 200000), savedAccount());
		_s.unreadable = false;
		_s.start();
		PageShadow.sent.clear();
		// the second counted re-check comes 1 s after the server is back, and it is refused
		checkAfter(1000, 2);						// refused: AUTH
		assertNull(savedAccount());
		assertTrue(PageShadow.sent.toString().contains("PlayerCtx.uinfo_ok=false;"));
		// after the refusal the next re-check is 2 hours on
		checkAfter(2 * 3600 * 1000, 3);
		// the marquee message is left empty
		assertEquals("", ((TextView) a.findViewById(R.id.mm_vod_message)).getText().toString());
	}

	@Test
	public void refusedSinglePlayLeavesPlaybackAndNoMessage() throws Exception {
		saved(account("t", 200000));
		LicenseServer server = new LicenseServer();
		server.start(18601);
		try {
			CallarenActivity a = _s.startActivity();
			a.playVideo("http://127.0.0.1:18602/live.ts", "", true, "News", "1", false);
			shadowOf(Looper.getMainLooper()).idle();
			settle();
			assertNotEquals(0, license().getServerTime().getTime());	// the refusal came
			assertNotEquals("stopVideo();", shadowOf((WebView) a.findViewById(R.id.webView)).getLastEvaluatedJavascript());
			assertNull(ShadowDialog.getLatestDialog());
		} finally {
			// stopped in finally so that a failed check does not leave port 18601 taken for later
			// tests
			server.stop();
		}
	}
}
