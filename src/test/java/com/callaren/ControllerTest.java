/*
 * Checks how the full-screen progress bar turns remote keys and touches into seeks on a film
 * played by the system player. play() builds the activity, gives the player a surface, queues one
 * file and goes full screen. Key presses and drags move only the bar at first, and engineTime()
 * shows when a seek reaches the engine.
 */
package com.callaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import welbetor.P2PSPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class ControllerTest {

	private ActivityController<CallarenActivity> _ac;
	private P2PSPlayer _player;
	private ProgressBar _bar;

	@After
	public void end() {
		_ac.pause().stop().destroy();
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// a 10-minute film playing full screen on the system player
	private void play() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		Host.bindService();
		_ac = Robolectric.buildActivity(CallarenActivity.class).setup();
		_player = _ac.get().findViewById(R.id.videoView);
		// The fake holder's callbacks get surfaceCreated by hand, as the system would call it, so
		// the player has a surface before the file is added.
		for (SurfaceHolder.Callback c : shadowOf(_player.getSurfaceView()).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(_player.getSurfaceView().getHolder());
		_player.traditionalMode = true;
		_player.addFile("p2p://stand-in/vod/1", "", "", 0, 600000, -1, 0);
		_player.resume();
		_ac.get().switchFull(true);
		// 300 ms of main-looper time lets the switch to full screen and the start of playback run
		// before the bar is looked up.
		idle(300);
		_bar = _ac.get().findViewById(R.id.progress);
	}

	private int engineTime() throws Exception {
		return _player.getService().getOutSidePlayerStreamTime(0);
	}

	private void key(int action, int code) {
		_ac.get().dispatchKeyEvent(new KeyEvent(action, code));
	}

	@Test
	public void dpadStepsGrowWhileHeldAndSeekOnReleaseOrPause() throws Exception {
		play();
		int pos = _bar.getProgress();
		assertEquals(599999, _bar.getMax());
		// Each press while the key is held adds the next step in seconds: four of 15, five of 30,
		// five of 45 and two of 60. That is 555 s in all, so from 0 the bar reads 555000 ms, shown
		// as 09:15.
		for (int step : new int[] { 15, 15, 15, 15, 30, 30, 30, 30, 30, 45, 45, 45, 45, 45, 60, 60 }) {
			key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
			assertEquals(pos += step * 1000, _bar.getProgress());
		}
		assertEquals("09:15", ((TextView) _ac.get().findViewById(R.id.currentTime)).getText().toString());
		// The end time comes from the bar maximum of 599999 ms, which is 599.999 s shown with the
		// fraction dropped.
		assertEquals("09:59", ((TextView) _ac.get().findViewById(R.id.endTime)).getText().toString());
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(pos, engineTime());

		// steps start again at 15 s; held without release, the seek comes after a second
		idle(300);
		pos = _bar.getProgress();
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(pos - 15000, _bar.getProgress());
		// 1100 ms is just over the one-second wait after which a held key seeks on its own.
		idle(1100);
		assertEquals(pos - 15000, engineTime());
	}

	@Test
	public void touchSeeksWhereTheBarIsTappedOrDragged() throws Exception {
		play();
		int w = _bar.getWidth();
		long t = SystemClock.uptimeMillis();
		_bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 4, 5, 0));
		_bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, w / 4, 5, 0));
		idle(10);
		// A quarter of a 600000 ms bar is 150000. The tolerance of 600000 / w + 1 ms allows for
		// one pixel of rounding.
		assertEquals(150000, engineTime(), 600000 / w + 1);

		_bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 4, 5, 0));
		_bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, w * 3 / 4, 5, 0));
		assertEquals(450000, _bar.getProgress(), 600000 / w + 1);
		// While dragging, the bar follows the finger but the engine stays at the tapped position
		// until ACTION_UP.
		assertEquals(150000, engineTime(), 600000 / w + 1);
		_bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, w * 3 / 4, 5, 0));
		assertEquals(_bar.getProgress(), engineTime());
	}
}
