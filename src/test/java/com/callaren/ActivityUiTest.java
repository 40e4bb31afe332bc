/*
 * Builds CallarenActivity under Robolectric in a 1280 x 720 television landscape configuration
 * with a hardware AVC decoder registered, and drives its UI by keys, touches, clicks and direct
 * calls. The main looper is paused, so idle moves its clock and runs what falls due; delayed
 * behaviour such as the channel list hiding or digit entry is timed this way. Key presses are
 * checked through the last JavaScript the page evaluated, and settings through SharedPreferences
 * and toasts. Each test starts a new activity and tears it down after.
 */
package com.callaren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import welbetor.P2PSPlayer;

/** The activity's own UI: full screen, child lock, player and system settings, the page's dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class ActivityUiTest {
	private ActivityController<CallarenActivity> _ctl;
	private CallarenActivity _a;
	private P2PSPlayer _player;
	private WebView _page;

	@Before
	public void start() {
		// a hardware AVC decoder, so the inner player can be taken
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.hw.avc.decoder")
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
						.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
		// Bound before the activity is built, as the app's other tests also do.
		Host.bindService();
		_ctl = Robolectric.buildActivity(CallarenActivity.class).setup();
		_a = _ctl.get();
		_player = _a.findViewById(R.id.videoView);
		_page = _a.findViewById(R.id.webView);
		// Lets start-up work posted within 100 ms run before a test begins.
		idle(100);
	}

	@After
	public void end() {
		_ctl.pause().stop().destroy();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The 10 ms let a posted evaluation run; only the latest call is returned, so each check must
	 * follow its own key.
	 */
	private String js() {
		idle(10);
		return shadowOf(_page).getLastEvaluatedJavascript();
	}

	/**
	 * A down and up pair forms one press; handlers acting on either event see it.
	 */
	private void key(int kc) {
		_a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, kc));
		_a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, kc));
	}

	/**
	 * Only live and restricted vary between the tests; the other arguments stay fixed.
	 */
	private void play(boolean live, boolean restricted) {
		_a.playVideo("p2p://stand-in/live/1", "", live, "News", "12", restricted);
	}

	/**
	 * The 10 ms let the dialog show before it is taken as the latest one.
	 */
	private Dialog settings() {
		_a.showSettings();
		idle(10);
		return ShadowDialog.getLatestDialog();
	}

	// the box is scaled from the page's size, which a WebView here measures as 0 x 0
	private void assertSmall() {
		assertNotEquals(ViewGroup.LayoutParams.MATCH_PARENT, _player.getLayoutParams().width);
		assertEquals(View.VISIBLE, _player.getVisibility());
		assertEquals(View.VISIBLE, _page.getVisibility());
	}

	@Test
	public void fullScreen() {
		// the system player gets a surface and media, so it plays and a click can pause it
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// The fake holder only records callbacks, so each is invoked here with the view's holder.
		for (SurfaceHolder.Callback c : shadowOf(_player.getSurfaceView()).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(_player.getSurfaceView().getHolder());
		play(true, false);
		idle(100);
		// The channel list's parent is the view whose visibility is checked.
		View list = (View) _a.findViewById(R.id.channelList).getParent();
		_a.switchFull(true);
		idle(100);
		// 1280 px is the full window width at mdpi.
		assertEquals(1280, _player.getWidth()); // the window
		assertEquals(View.INVISIBLE, _page.getVisibility());
		_a.switchFull(false);
		idle(100);
		assertSmall();
		_a.switchFull(true);
		idle(100);

		key(KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Still shown at 4900 ms and hidden by 5100 ms, so the list hides about 5 s after the key.
		idle(4900);
		assertEquals(View.VISIBLE, list.getVisibility());
		idle(200);
		assertEquals(View.INVISIBLE, list.getVisibility());

		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("preChannel()", js());
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("nextChannel()", js());

		// Typing 1 then 2 asks for index 11 (number 12 minus one), and only after a 1000 ms pause.
		key(KeyEvent.KEYCODE_1);
		key(KeyEvent.KEYCODE_2);
		assertNotEquals("playByIndex(true, 11);", js());
		idle(1000);
		assertEquals("playByIndex(true, 11);", js());
		// Three digits act at once: 123 becomes index 122 without waiting.
		key(KeyEvent.KEYCODE_1);
		key(KeyEvent.KEYCODE_2);
		key(KeyEvent.KEYCODE_3);
		assertEquals("playByIndex(true, 122);", js());

		long t = SystemClock.uptimeMillis();
		// A touch shows the list, which hides about 5 s later, as after the menu key.
		_player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertEquals(View.VISIBLE, list.getVisibility());
		idle(5100);
		assertEquals(View.INVISIBLE, list.getVisibility());

		assertTrue(_player.playing());
		// Each click on the playing player toggles pause.
		_player.performClick();
		assertTrue(_player.pausing());
		_player.performClick();
		assertFalse(_player.pausing());

		// Back leaves full screen and restores the small box.
		key(KeyEvent.KEYCODE_BACK);
		idle(100);
		assertSmall();
	}

	/**
	 * Fills the old, new and confirm fields, saves, and expects the toast of the given string id.
	 */
	private void setLock(String old, String np, String cp, int toast) {
		Dialog d = settings();
		((EditText) d.findViewById(R.id.editTextOldPassword)).setText(old);
		((EditText) d.findViewById(R.id.editTextNewPassword)).setText(np);
		((EditText) d.findViewById(R.id.editTextConfirmPassword)).setText(cp);
		d.findViewById(R.id.buttonSavePassword).performClick();
		assertEquals(_a.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	// plays a restricted channel; while its prompt waits, reads what it shows, types entry and leaves it if it stays
	private String prompt(final String entry) {
		// An array lets the posted runnable hand its reading back.
		final String[] shown = new String[1];
		play(true, true);
		// Posted after play, so it runs behind whatever play queued and finds the prompt already
		// shown.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Dialog p = ShadowDialog.getLatestDialog();
				EditText pw = p.findViewById(R.id.editTextChildLockPassword);
				// null means no prompt was showing or a file had already reached the player.
				shown[0] = p.isShowing() && _player.fileCount() == 0 ? pw.getText().toString() : null;
				pw.setText(entry);
				// A wrong entry leaves the prompt up, so it is cancelled to end the wait.
				if (p.isShowing())
					p.cancel();
			}
		});
		idle(100);
		return shown[0];
	}

	@Test
	public void childLock() {
		// The lock's password is kept under "password" in these preferences.
		SharedPreferences lock = _a.getSharedPreferences("ChildLock", Context.MODE_PRIVATE);
		Dialog d = settings();
		d.findViewById(R.id.childLockSettingsBtn).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.childLockPasswordPannel).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.childLockOldPasswordPannel).getVisibility());
		setLock("", "1234", "1234", R.string.msg_password_set);
		// Once a password is set, the old-password field is shown.
		assertEquals(View.VISIBLE, settings().findViewById(R.id.childLockOldPasswordPannel).getVisibility());
		setLock("0000", "5678", "5678", R.string.msg_old_password_bad);
		setLock("6553", "5678", "5678", R.string.msg_old_password_bad); // no code but the set one opens the lock
		setLock("1234", "5678", "0000", R.string.msg_password_bad);
		setLock("1234", "5678", "5678", R.string.msg_password_set);
		assertEquals("5678", lock.getString("password", ""));

		// a restricted channel asks first and plays nothing while it waits, nor after a wrong entry
		assertEquals("", prompt("1234"));
		// The old code 1234 opened nothing, so no file reached the player.
		assertEquals(0, _player.fileCount());
		// the next prompt starts empty
		assertEquals("", prompt("5678"));
		// The right code lets exactly one file reach the player.
		assertEquals(1, _player.fileCount());
		assertEquals(View.VISIBLE, _player.getVisibility());

		setLock("5678", "", "", R.string.msg_password_clear);
		// A cleared password is stored as an empty string, not removed, since the default "x" is
		// not returned.
		assertEquals("", lock.getString("password", "x"));
	}

	@Test
	public void playerSettings() {
		SharedPreferences prefs = _a.getSharedPreferences("PlayerSettingsDialog", Context.MODE_PRIVATE);
		play(false, false);
		idle(100);
		assertTrue(_player.traditionalMode); // the system player unless the inner one was chosen
		settings().findViewById(R.id.playerSettings).performClick();
		Dialog ps = ShadowDialog.getLatestDialog();
		assertTrue(ps.isShowing());
		// Choosing the inner player stores false and switches the player at once.
		ps.findViewById(R.id.player_innner).performClick();
		idle(100);
		assertFalse(prefs.getBoolean("use_system_player", true));
		assertFalse(_player.traditionalMode);
		assertEquals(1, _player.fileCount());
		ps.findViewById(R.id.player_system).performClick();
		idle(100);
		assertTrue(prefs.getBoolean("use_system_player", false));
		assertTrue(_player.traditionalMode);
	}

	@Test
	public void systemSettings() {
		Dialog d = settings();
		d.findViewById(R.id.sysSettings).performClick();
		// The settings dialog closes when system settings open.
		assertFalse(d.isShowing());
		// settings_app_package/_activity are empty in this build: Android's settings
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(_a).getNextStartedActivity().getAction());
	}

	@Test
	public void pageAlertAndConfirm() {
		WebChromeClient c = shadowOf(_page).getWebChromeClient();
		final boolean[] confirmed = new boolean[1];
		// Records the result that the dialog's button passes on.
		JsResult.ResultReceiver r = new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
				confirmed[0] = result.getResult();
			}
		};
		assertTrue(c.onJsAlert(_page, "", "Hello", new JsResult(r)));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(d).getMessage().toString());
		// The positive button confirms the JsResult, which reports true.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(confirmed[0]);

		// Reset so the true seen next can only come from the confirm dialog.
		confirmed[0] = false;
		assertTrue(c.onJsConfirm(_page, "", "Sure?", new JsResult(r)));
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sure?", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(confirmed[0]);
		// A separate JsResult so that its cancellation can be checked afterwards.
		JsResult no = new JsResult(r);
		assertTrue(c.onJsConfirm(_page, "", "Sure?", no));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(10);
		assertTrue(shadowOf(no).wasCancelled()); // Robolectric's JsResult.cancel only records it
	}
}
