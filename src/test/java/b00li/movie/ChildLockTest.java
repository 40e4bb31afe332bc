/*
 * Checks that a ChildLock password set through one instance is seen by later instances on the same
 * context, that a passing check made with the second argument true silences the prompt for the set
 * time, and that clearing the password ends the prompt.
 */
package b00li.movie;

import static org.junit.Assert.*;

import android.content.Context;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "b00li.movie") // so System.nanoTime() follows the test clock
public class ChildLockTest {
	@Test
	public void keepsPasswordAndPassesForSetTime() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertFalse(new ChildLock(ctx, -1).getShowChildLock()); // no password, no prompt
		new ChildLock(ctx, -1).setPassword("1234");
		// A fresh instance still sees "1234", so the password is stored outside the instance that
		// set it.
		ChildLock lock = new ChildLock(ctx, -1); // the app's -1 means 1800 s
		assertTrue(lock.getShowChildLock());
		assertFalse(lock.validatePassword("0000", true));
		assertTrue(lock.validatePassword("1234", false)); // checks only
		assertTrue(lock.getShowChildLock());
		// Only this passing check with true starts the free period; the earlier check with false
		// did not.
		assertTrue(lock.validatePassword("1234", true));
		assertFalse(lock.getShowChildLock());
		// 1799 s is still inside the 1800 s period.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1799));
		assertFalse(lock.getShowChildLock());
		// 1799 + 2 = 1801 s is past the period, so the prompt is due again.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		assertTrue(lock.getShowChildLock());
		lock.setPassword(null); // cleared
		assertFalse(lock.getShowChildLock());
	}
}
