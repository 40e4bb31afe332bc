/*
 * Converts epoch-millisecond timestamps to calendar fields and back for a fixed time-zone offset,
 * using precomputed tables instead of java.util.Calendar. A static initializer stores the start of
 * every year from 1900 to 2099, anchored at 1970 = 0, plus cumulative month starts for common and
 * leap years. parse shifts a stamp by the offset, locates the year and then the month by scanning
 * forward from an estimated index, and derives the day, the weekday and the remaining
 * milliseconds; parseDateTime splits those into clock fields. toTimestamp sums the same table
 * entries in reverse and returns null for any field out of range. Months are 0 to 11, and
 * dayOfWeek runs from 0 = Sunday.
 */
package b00li.util;

import android.support.annotation.Nullable;

public class FastCalendar {
    private static class YearInfo {
        public YearInfo(int year, long time, boolean leap) {
            this.year = year;
            this.timestamp = time;
            this.leap = leap;
        }
        long getEndTimeStamp() {
            if (leap) return timestamp + 366 * 24 * 3600 * 1000L;
            else return timestamp + 365 * 24 * 3600 * 1000L;
        }
        public int year;
        public long timestamp;
        public boolean leap;
    }

    private static class MonthDayInfo {
        MonthDayInfo(long timeStamp, int days) {
            this.timestamp = timeStamp;
            this.days = days;
        }
        public long getEndTimeStamp() {
            return timestamp + days * 24 * 3600 * 1000L;
        }
        public long timestamp;
        public int days;
    }

    public static class DateDay {
        public int year;
        public int month;
        public int dayOfMonth;
        public int dayOfWeek;
    }

    public static class DateTimeDay extends DateDay {
        public int hour;
        public int minute;
        public int second;
        public int milliSecond;
    }

    /**
     * Index is year - 1900, so entry 70 is 1970.
     */
    private static YearInfo[] yearInfos = new YearInfo[200]; // 1900 to 2099
    private static MonthDayInfo[] commonMonthInfos = new MonthDayInfo[12];
    private static MonthDayInfo[] leapMonthInfos = new MonthDayInfo[12];

    public static boolean isLeapYear(int year) {
        // A nonzero (year & 3) means the year is not divisible by 4. Of the century years, only
        // multiples of 400 are leap: 2000 is leap, 1900 is not.
        if ((year & 3) != 0) return false;
        if (year % 400 == 0) return true;
        if (year % 100 == 0) return false;
        return true;
    }

    static {
        // Every start is 0 at first; entry 70 (1970) keeps 0 as the epoch anchor for both passes
        // below.
        for (int i = 0; i < 200; i++) {
            yearInfos[i] = new YearInfo(i + 1900, 0, isLeapYear(i + 1900));
        }
        // Each year starts where the previous one ends, so 1971 starts at 365 × 86 400 000 = 31
        // 536 000 000.
        for (int i = 1971; i < 2100; i++) {
            YearInfo last = yearInfos[i - 1900 - 1];
            YearInfo current = yearInfos[i - 1900];
            if (last.leap) {
                current.timestamp = last.timestamp + 366 * 24 * 3600 * 1000L;
            } else {
                current.timestamp = last.timestamp + 365 * 24 * 3600 * 1000L;
            }
        }

        // Going backwards, each year starts one of its own lengths before the next year, so 1969
        // starts at -31 536 000 000.
        for (int i = 1969; i >= 1900; i--) {
            YearInfo next = yearInfos[i - 1900 + 1];
            YearInfo current = yearInfos[i - 1900];
            if (current.leap) {
                current.timestamp = next.timestamp - 366 * 24 * 3600 * 1000L;
            } else {
                current.timestamp = next.timestamp - 365 * 24 * 3600 * 1000L;
            }
        }

        // Month starts are offsets from January 1, chained so each month begins where the previous
        // one ends.
        commonMonthInfos[0] = new MonthDayInfo(0, 31);
        commonMonthInfos[1] = new MonthDayInfo(commonMonthInfos[0].getEndTimeStamp(), 28);
        commonMonthInfos[2] = new MonthDayInfo(commonMonthInfos[1].getEndTimeStamp(), 31);
        commonMonthInfos[3] = new MonthDayInfo(commonMonthInfos[2].getEndTimeStamp(), 30);
        commonMonthInfos[4] = new MonthDayInfo(commonMonthInfos[3].getEndTimeStamp(), 31);
        commonMonthInfos[5] = new MonthDayInfo(commonMonthInfos[4].getEndTimeStamp(), 30);
        commonMonthInfos[6] = new MonthDayInfo(commonMonthInfos[5].getEndTimeStamp(), 31);
        commonMonthInfos[7] = new MonthDayInfo(commonMonthInfos[6].getEndTimeStamp(), 31);
        commonMonthInfos[8] = new MonthDayInfo(commonMonthInfos[7].getEndTimeStamp(), 30);
        commonMonthInfos[9] = new MonthDayInfo(commonMonthInfos[8].getEndTimeStamp(), 31);
        commonMonthInfos[10] = new MonthDayInfo(commonMonthInfos[9].getEndTimeStamp(), 30);
        commonMonthInfos[11] = new MonthDayInfo(commonMonthInfos[10].getEndTimeStamp(), 31);

        leapMonthInfos[0] = new MonthDayInfo(0, 31);
        leapMonthInfos[1] = new MonthDayInfo(leapMonthInfos[0].getEndTimeStamp(), 29);
        leapMonthInfos[2] = new MonthDayInfo(leapMonthInfos[1].getEndTimeStamp(), 31);
        leapMonthInfos[3] = new MonthDayInfo(leapMonthInfos[2].getEndTimeStamp(), 30);
        leapMonthInfos[4] = new MonthDayInfo(leapMonthInfos[3].getEndTimeStamp(), 31);
        leapMonthInfos[5] = new MonthDayInfo(leapMonthInfos[4].getEndTimeStamp(), 30);
        leapMonthInfos[6] = new MonthDayInfo(leapMonthInfos[5].getEndTimeStamp(), 31);
        leapMonthInfos[7] = new MonthDayInfo(leapMonthInfos[6].getEndTimeStamp(), 31);
        leapMonthInfos[8] = new MonthDayInfo(leapMonthInfos[7].getEndTimeStamp(), 30);
        leapMonthInfos[9] = new MonthDayInfo(leapMonthInfos[8].getEndTimeStamp(), 31);
        leapMonthInfos[10] = new MonthDayInfo(leapMonthInfos[9].getEndTimeStamp(), 30);
        leapMonthInfos[11] = new MonthDayInfo(leapMonthInfos[10].getEndTimeStamp(), 31);
    }

    private long tzOffsetMS;

    public FastCalendar(long tzOffsetSeconds) {
        // Offsets must lie within the zones in use, -12 to +14 hours.
        if (tzOffsetSeconds > 50400 || tzOffsetSeconds < -43200) {
            throw new RuntimeException("Time zone offset invalid");
        }
        // Stored in milliseconds; parse adds it to get local wall time and toTimestamp subtracts
        // it.
        this.tzOffsetMS = tzOffsetSeconds * 1000;
    }

    /**
     * Fills and returns the given object when it is non-null; otherwise it allocates one.
     */
    public DateDay parseDate(long timeStamp, @Nullable DateDay date) {
        if (date == null) {
            date = new DateDay();
        }

        parse(timeStamp, date);
        return date;
    }

    private YearInfo getYearInfo(long timeStamp) {
        YearInfo begin = yearInfos[0];
        YearInfo end = yearInfos[yearInfos.length - 1];
        // Accepts only shifted stamps from the start of 1900 to the end of 2099 and throws outside
        // that range.
        if (timeStamp < begin.timestamp || timeStamp >= end.getEndTimeStamp()) {
            throw new RuntimeException("Invalid timestamp");
        }

        // Dividing by a 366-day year never overshoots, because every year has at most 366 days, so
        // the forward scan starts at or before the right year and moves at most a step or two.
        for (int i = (int) ((timeStamp - begin.timestamp) / (366 * 24 * 3600 * 1000L)); i < yearInfos.length; i++) {
            YearInfo yearInfo = yearInfos[i];
            if (timeStamp >= yearInfo.timestamp && timeStamp < yearInfo.getEndTimeStamp()) {
                return yearInfo;
            }
        }
        throw new RuntimeException("Invalid timestamp");
    }

    private long parse(long timeStamp, DateDay date) {
        // The offset is added first, so the year, month, day and weekday are all local.
        timeStamp += tzOffsetMS;
        YearInfo yearInfo = getYearInfo(timeStamp);

        date.year = yearInfo.year;

        // date time of current year
        long dateTime = timeStamp - yearInfo.timestamp;
        MonthDayInfo monthInfo = null;
        MonthDayInfo[] monthInfos = commonMonthInfos;
        if (yearInfo.leap) {
            monthInfos = leapMonthInfos;
        }
        // The same estimate with 31-day months. On March 1 of a common year, dateTime is 59 days,
        // so the scan starts at index 1, rejects February (days 31 to 58) and stops at March,
        // giving month 2.
        for (int i = (int) (dateTime / (31 * 24 * 3600 * 1000L)); i < 12; i++) {
            monthInfo = monthInfos[i];
            if (dateTime >= monthInfo.timestamp && dateTime < monthInfo.getEndTimeStamp()) {
                date.month = i;
                break;
            }
        }

        // date time of current month
        dateTime = dateTime - monthInfo.timestamp;
        // Whole days elapsed in the month plus one gives a 1-based day.
        date.dayOfMonth = (int) (dateTime / (24 * 3600 * 1000L)) + 1;

        if (timeStamp >= 0) {
            // Epoch day 0 (1970-01-01) is Thursday, so (1 + 3 + 0) % 7 = 4. A stamp one day later
            // gives 5, Friday.
            date.dayOfWeek = (int) ((1 + 3 + timeStamp / (24 * 3600 * 1000L)) % 7);
        } else {
            // For negative stamps (-timeStamp - 1) / day counts whole days back from 1969-12-31
            // (3, Wednesday), so every instant of that day, its midnight included, gives 3.
            date.dayOfWeek = (int) ((3 + 7 - ((-timeStamp - 1) / (24 * 3600 * 1000L)) % 7) % 7);
        }

        // Returns milliseconds since the start of the local month, not of the day; parseDateTime
        // reduces them modulo 24 hours.
        return dateTime;
    }

    public DateTimeDay parseDateTime(long timeStamp, DateTimeDay date) {
        if (date == null) {
            date = new DateTimeDay();
        }

        long dateTime = parse(timeStamp, date);

        // For example, 2 days 13:05:07.250 into the month gives hour (61) % 24 = 13, minute 5,
        // second 7 and milliSecond 250.
        date.hour = (int) ((dateTime / (3600 * 1000L)) % 24);
        date.minute = (int) ((dateTime / (60 * 1000L)) % 60);
        date.second = (int) ((dateTime / 1000L) % 60);
        date.milliSecond = (int) (dateTime % 1000L);
        return date;
    }

    public Long toTimestamp(DateDay day) {
        // Any invalid field yields null rather than an exception; month is 0-based.
        if (day.year < 1900 || day.year > 2099) {
            return null;
        }

        if (day.month < 0 || day.month > 11) {
            return null;
        }

        int index = day.year - 1900;
        YearInfo yearInfo = yearInfos[index];

        MonthDayInfo[] monthInfos = commonMonthInfos;
        if (yearInfo.leap) {
            monthInfos = leapMonthInfos;
        }
        MonthDayInfo monthDayInfo = monthInfos[day.month];

        long timeStamp = 0;

        timeStamp += yearInfo.timestamp;
        timeStamp += monthDayInfo.timestamp;

        // The day is checked against the table length for this year, so February 29 is rejected in
        // common years.
        if (day.dayOfMonth < 1 || day.dayOfMonth > monthDayInfo.days) {
            return null;
        }

        timeStamp += (day.dayOfMonth - 1) * 24 * 3600 * 1000L;

        // A plain DateDay converts to local midnight of that day.
        if ((day instanceof DateTimeDay) == false) {
            return timeStamp - tzOffsetMS;
        }

        DateTimeDay dateTime = (DateTimeDay) day;

        if (dateTime.hour < 0 || dateTime.hour > 23) {
            return null;
        }

        timeStamp += dateTime.hour * 3600 * 1000;

        if (dateTime.minute < 0 || dateTime.minute > 59) {
            return null;
        }

        timeStamp += dateTime.minute * 60 * 1000;

        if (dateTime.second < 0 || dateTime.second > 59) {
            return null;
        }

        timeStamp += dateTime.second * 1000;

        if (dateTime.milliSecond < 0 || dateTime.milliSecond > 999) {
            return null;
        }

        timeStamp += dateTime.milliSecond;

        // Subtracting the offset returns UTC epoch milliseconds; with a +8 h offset, local
        // 1970-01-01 00:00 gives -28 800 000.
        return timeStamp - tzOffsetMS;
    }
}
