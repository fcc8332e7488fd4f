package com.calvano.lib.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Every format method takes a time in milliseconds.
 */
public class DateTimeUtil {

    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;

    private static final String[] WEEKS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /**
     * Values below 10^12 are taken as seconds (10^12 ms is September 2001) and multiplied by 1000;
     * larger values are already milliseconds and returned as they are.
     */
    public static long convertToMilliSeconds(long time) {
        return time < 1000000000000L ? time * 1000 : time;
    }

    /**
     * e.g. 2017-03-08 14:05
     */
    public static String formatDateTime(long time) {
        return format("yyyy-MM-dd HH:mm", time);
    }

    /**
     * 刚刚, N分钟前, N小时前 (same day), 昨天 HH:mm, MM-dd (same year), else yyyy-MM-dd.
     */
    public static String formatDateTimeToPeriod(long time) {
        long diff = System.currentTimeMillis() - time;
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            return format("yyyy-MM-dd", time);
        }
        int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
        if (days == 0) {
            return diff / HOUR + "小时前";
        } else if (days == 1) {
            return "昨天 " + format("HH:mm", time);
        }
        return formatNoYearDate(time);
    }

    /**
     * e.g. 03-08
     */
    public static String formatNoYearDate(long time) {
        return format("MM-dd", time);
    }

    /**
     * 周日 … 周六
     */
    public static String getWeekString(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return WEEKS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }
}
