/*
 * Tests Timer on Robolectric's paused main looper, with a subclass that counts timeouts in _fired.
 * A repeating timer fires once per interval, keeps running after a new interval is set, and stops
 * firing once stopped. A single-shot timer fires once and then reports itself inactive.
 */
package b00li.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	private int _fired;

	private Timer startTimer(int interval, boolean singleShot) {
		Timer t = new Timer(interval) {
			@Override
			protected void onTimeout() { _fired++; }
		};
		t.setSingleShot(singleShot);
		t.start();
		// Runs what start posted without moving the clock, so nothing fires yet.
		shadowOf(Looper.getMainLooper()).idle();
		return t;
	}

	private int firedIn(long ms) {
		int before = _fired;
		// Moves the clock by ms and runs what falls due, giving the fires in that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		return _fired - before;
	}

	@Test
	public void firesEachIntervalUntilStopped() {
		Timer t = startTimer(100, false);
		assertEquals(0, _fired); // not before the first interval has passed
		// At 100 ms, 300 ms fire at 100, 200 and 300.
		assertEquals(3, firedIn(300));
		t.setInterval(200); // keeps running with the new period
		shadowOf(Looper.getMainLooper()).idle();
		// At 200 ms, 400 ms fire twice.
		assertEquals(2, firedIn(400));
		t.stop();
		assertEquals(0, firedIn(1000));
	}

	@Test
	public void singleShotFiresOnce() {
		Timer t = startTimer(100, true);
		firedIn(500);
		assertEquals(1, _fired);
		assertFalse(t.isActive());
	}
}
