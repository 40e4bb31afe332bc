/*
 * Starts each activity class through Robolectric and checks its layout, its first dialog and the
 * bridge between the page and Java. start() binds the service, runs the activity through setup and
 * lets 100 ms pass on the main looper. Calls from Java to the page are read back as the WebView's
 * last evaluated script.
 */
package com.callaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivotor.NipponActivity;
import com.quavoLia.IfamilyActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class StartTest {

	/**
	 * Views that every activity class's layout must contain.
	 */
	private static final int[] IDS = { R.id.webView, R.id.videoView, R.id.channelNo, R.id.channelName,
			R.id.stopVodeoInfo, R.id.channelListWrapper, R.id.channelList, R.id.mm_vod_message };

	private static <T extends CallarenActivity> T start(Class<T> c) {
		Host.bindService();
		ActivityController<T> ac = Robolectric.buildActivity(c).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ac.get();
	}

	@Test
	public void eachActivityStartsWithItsPageAndLayout() {
		// Uses the raw Class array so all three subclasses go through one loop. The class name in
		// each assertion shows which one lacks a view.
		for (Class<? extends CallarenActivity> c : new Class[] { CallarenActivity.class, NipponActivity.class, IfamilyActivity.class }) {
			CallarenActivity a = start(c);
			for (int id : IDS)
				assertNotNull(c.getSimpleName(), a.findViewById(id));
			assertEquals("file:///android_asset/main.html", shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
		}
	}

	@Test
	public void firstStartWithNoAccountShowsTheLoginChoice() {
		start(CallarenActivity.class);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertNotNull(d.findViewById(R.id.buttonLogin));
		assertNotNull(d.findViewById(R.id.buttonSignup));
	}

	// the page's side of the bridge: what the page calls on WelbeTor, and what Java sends back
	@Test
	public void pageBridge() {
		CallarenActivity a = start(CallarenActivity.class);
		WebView page = a.findViewById(R.id.webView);
		a.webUIOK();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		// 10 ms after webUIOK, the page is told that home mode is off.
		assertEquals("PlayerCtx.homeMode=false", shadowOf(page).getLastEvaluatedJavascript());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After two seconds the page is fully opaque.
		assertEquals(1.0f, page.getAlpha(), 0);

		a.sendChannelList(false, 1, new String[] { "1", "2", "3" }, new String[] { "A", "B", "C" });
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = a.findViewById(R.id.channelList);
		assertEquals(3, list.getAdapter().getCount());
		// The second argument selects a row, so index 1 is the checked item.
		assertEquals(1, list.getCheckedItemPosition());

		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		shadowOf(Looper.getMainLooper()).idle();
		// DPAD_LEFT goes to the page as keyCode 37, the browser code for the left arrow.
		assertEquals("window.VMSUI.KN({'keyCode':37})", shadowOf(page).getLastEvaluatedJavascript());

		// as many other channels: the rows (laid out in full screen) follow them
		a.switchFull(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		a.sendChannelList(false, 1, new String[] { "4", "5", "6" }, new String[] { "D", "E", "F" });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Row 1's second child holds the channel name, so "E" shows that the rows were rebuilt
		// from the new list.
		assertEquals("E", ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(1)).getText().toString());
	}
}
