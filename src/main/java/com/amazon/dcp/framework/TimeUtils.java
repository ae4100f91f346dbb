package com.amazon.dcp.framework;

import com.DraroRa.Metrics.MetricEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions between dates and the textual/struct forms the metrics and messaging code use.
 * All times are local time, as the DET lines are.
 */
public final class TimeUtils {
    private static final String FILE_DATE_PATTERN = "yyyyMMdd'T'HHmmss";
    private static final String DET_PATTERN = "yyMMdd:HHmmss";

    private TimeUtils() {
    }

    /** A stamp safe for file names and tags, e.g. 20240131T235959. */
    public static String formatDate(Date date) {
        return new SimpleDateFormat(FILE_DATE_PATTERN, Locale.US).format(date);
    }

    public static String toDetRepresentation(Date date) {
        return new SimpleDateFormat(DET_PATTERN, Locale.US).format(date);
    }

    /** Seconds since the epoch, as text for SQL. */
    public static String toEpochTime(Date date) {
        return Long.toString(date.getTime() / 1000L);
    }

    public static MetricEvent.StructTm toStructTm(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        MetricEvent.StructTm tm = new MetricEvent.StructTm();
        tm.tm_year = c.get(Calendar.YEAR) - 1900;
        tm.tm_mon = c.get(Calendar.MONTH);
        tm.tm_mday = c.get(Calendar.DAY_OF_MONTH);
        tm.tm_hour = c.get(Calendar.HOUR_OF_DAY);
        tm.tm_min = c.get(Calendar.MINUTE);
        tm.tm_sec = c.get(Calendar.SECOND);
        return tm;
    }

    /** @return the struct for the text, or null if it doesn't match the pattern */
    public static MetricEvent.StructTm stringToStructTm(String value, String pattern) {
        Date date = stringToJavaDate(value, pattern);
        return date == null ? null : toStructTm(date);
    }

    public static Date toJavaDate(MetricEvent.StructTm tm) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(tm.tm_year + 1900, tm.tm_mon, tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_sec);
        return c.getTime();
    }

    /** @return the date for the text, or null if it is null or doesn't match the pattern */
    public static Date stringToJavaDate(String value, String pattern) {
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
