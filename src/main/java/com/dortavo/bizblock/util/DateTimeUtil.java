package com.dortavo.bizblock.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers. Times are in the default time zone; text for TIMESTAMP columns uses the
 * pattern "yyyy-MM-dd HH:mm:ss".
 */
public final class DateTimeUtil {

    private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Length of the trial period a new business gets, in days. */
    private static final int TRIAL_DAYS = 30;

    private DateTimeUtil() {
    }

    /**
     * A span of time whose two ends are both inclusive, as the queries compare them with >= and
     * <=.
     */
    public static class TimeRange {

        private final Timestamp beginTime;
        private final Timestamp endTime;

        /**
         * The constructor is private, so only the factory methods of DateTimeUtil build ranges.
         */
        private TimeRange(Timestamp beginTime, Timestamp endTime) {
            this.beginTime = beginTime;
            this.endTime = endTime;
        }

        public Timestamp getBeginTime() {
            return beginTime;
        }

        public Timestamp getEndTime() {
            return endTime;
        }
    }

    /**
     * From 00:00:00.000 to 23:59:59.999 of the calendar's day. The calendar passed is not changed.
     */
    public static TimeRange getDayTimeRange(Calendar cal) {
        Calendar begin = (Calendar) cal.clone();
        begin.set(Calendar.HOUR_OF_DAY, 0);
        begin.set(Calendar.MINUTE, 0);
        begin.set(Calendar.SECOND, 0);
        begin.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) begin.clone();
        // Adding one day and taking back 1 ms gives 23:59:59.999 of the same day, even on a 23 or
        // 25 hour daylight-saving day. For example, Jan 31, 2020 ends at 2020-01-31 23:59:59.999.
        end.add(Calendar.DAY_OF_MONTH, 1);
        end.add(Calendar.MILLISECOND, -1);
        return new TimeRange(new Timestamp(begin.getTimeInMillis()), new Timestamp(end.getTimeInMillis()));
    }

    /**
     * From the exact moment of begin to the exact moment of end; neither is moved to a day
     * boundary.
     */
    public static TimeRange getAnyTimeRange(Calendar begin, Calendar end) {
        return new TimeRange(new Timestamp(begin.getTimeInMillis()), new Timestamp(end.getTimeInMillis()));
    }

    /**
     * True when both calendars fall on the same year, month and day, whatever the time of day.
     */
    public static boolean isSameDate(Calendar cal1, Calendar cal2) {
        // Each calendar's fields are read in its own time zone.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The current moment.
     */
    public static Timestamp getCurrentTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * MEDIUM US time style, e.g. 3:04:05 PM.
     */
    public static String getFormattedTime(Date date) {
        return DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US).format(date);
    }

    /**
     * MEDIUM US date style, e.g. Jan 31, 2020.
     */
    public static String getFormattedDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(date);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" text of the date, e.g. "2020-01-31 14:05:09"; null gives null, which
     * binds as SQL NULL.
     */
    public static String getFormattedTimeStamp(Date date) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat is made on each call, because one instance is not safe to share
        // between threads.
        return new SimpleDateFormat(TIMESTAMP_PATTERN).format(date);
    }

    public static String getCurrFormattedDate() {
        return getFormattedDate(new Date());
    }

    public static String getCurrFormattedTime() {
        return getFormattedTime(new Date());
    }

    /**
     * Reads a TIMESTAMP column's text, e.g. "2020-01-31 14:05:09.0"; parts after the seconds are
     * ignored. null gives null.
     */
    public static Date stringTimestamp2Date(String timestamp) throws ParseException {
        if (timestamp == null) {
            return null;
        }
        // SimpleDateFormat is lenient by default, so "2020-02-30 10:00:00" parses as March 1, 2020
        // instead of failing. Text that does not start in this pattern throws ParseException.
        return new SimpleDateFormat(TIMESTAMP_PATTERN).parse(timestamp);
    }

    /**
     * From now until the same moment TRIAL_DAYS days later.
     */
    public static TimeRange getTrialExpiryDate() {
        // Uses the default time zone and locale.
        Calendar cal = Calendar.getInstance();
        Timestamp begin = new Timestamp(cal.getTimeInMillis());
        // DAY_OF_MONTH rolls over into the following months, so Jan 15 plus 30 days is Feb 14, at
        // the same time of day.
        cal.add(Calendar.DAY_OF_MONTH, TRIAL_DAYS);
        return new TimeRange(begin, new Timestamp(cal.getTimeInMillis()));
    }
}
