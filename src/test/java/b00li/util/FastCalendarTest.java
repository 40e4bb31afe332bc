/*
 * Tests that FastCalendar, built with a fixed offset in seconds, turns epoch milliseconds into
 * local date fields and back across 1900 to 2099. It also checks that fields outside their ranges
 * give null, and that times before the range or too large an offset throw. Months count from 0,
 * and dayOfWeek gives Monday 1, Tuesday 2 and Thursday 4.
 */
package b00li.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class FastCalendarTest {
	/**
	 * Parsing and then converting back must return the same milliseconds, so each case checks both
	 * directions.
	 */
	private static void check(FastCalendar cal, long ms, int... want) {
		FastCalendar.DateTimeDay t = cal.parseDateTime(ms, null);
		assertArrayEquals(want, new int[] {t.year, t.month, t.dayOfMonth, t.dayOfWeek, t.hour, t.minute, t.second, t.milliSecond});
		assertEquals(Long.valueOf(ms), cal.toTimestamp(t));
	}

	/**
	 * Fields are read as UTC, and dayOfWeek is left at 0; the valid leap day below still converts,
	 * so a day of week is not needed.
	 */
	private static Long at(int y, int mo, int d, int h, int mi, int s, int ms) {
		FastCalendar.DateTimeDay t = new FastCalendar.DateTimeDay();
		t.year = y; t.month = mo; t.dayOfMonth = d; t.hour = h; t.minute = mi; t.second = s; t.milliSecond = ms;
		return new FastCalendar(0).toTimestamp(t);
	}

	@Test
	public void parsesLocalDateTimeAndBack() {
		FastCalendar utc = new FastCalendar(0), plus8 = new FastCalendar(8 * 3600);
		check(utc, -2208988800000L, 1900, 0, 1, 1, 0, 0, 0, 0); // first instant, a Monday
		check(utc, 4102444799999L, 2099, 11, 31, 4, 23, 59, 59, 999); // last instant, a Thursday
		// 951827696789 is 2000-02-29 12:34:56.789 UTC; taking 8 h off gives the same wall time at
		// UTC+8.
		long leapDay = 951827696789L - 8 * 3600000L; // 2000-02-29 12:34:56.789 at UTC+8, a Tuesday
		check(plus8, leapDay, 2000, 1, 29, 2, 12, 34, 56, 789);
		// 951782400000 is that day's UTC midnight, 45296789 ms (12:34:56.789) earlier, so
		// parseDate keeps the local date and drops the time.
		assertEquals(Long.valueOf(951782400000L - 8 * 3600000L), plus8.toTimestamp(plus8.parseDate(leapDay, null)));
		// Epoch 0 at +14 h is 14:00 on Thursday 1970-01-01.
		check(new FastCalendar(14 * 3600), 0, 1970, 0, 1, 4, 14, 0, 0, 0); // the easternmost zone in use
	}

	@Test
	public void badFieldsGiveNull() {
		assertNotNull(at(2096, 1, 29, 0, 0, 0, 0));
		// 1900 is divisible by 100 and not by 400.
		assertNull(at(1900, 1, 29, 0, 0, 0, 0)); // 1900 is no leap year
		assertNull(at(1899, 11, 31, 23, 59, 59, 999));
		assertNull(at(2100, 0, 1, 0, 0, 0, 0));
		assertNull(at(2000, 12, 1, 0, 0, 0, 0));
		assertNull(at(2000, 0, 0, 0, 0, 0, 0));
		assertNull(at(2000, 0, 1, 24, 0, 0, 0));
		assertNull(at(2000, 0, 1, 0, 60, 0, 0));
		assertNull(at(2000, 0, 1, 0, 0, 60, 0));
		assertNull(at(2000, 0, 1, 0, 0, 0, 1000));
		// One millisecond before the first supported instant is outside the range.
		assertThrows(RuntimeException.class, () -> new FastCalendar(0).parseDate(-2208988800001L, null));
		assertThrows(RuntimeException.class, () -> new FastCalendar(15 * 3600));
	}
}
