/*
 * Time helpers for clock display, music durations, epoch seconds and per-zone calendars. Zones are
 * hours as floats; getCalendar maps LOCAL_TIMEZONE to the phone's default zone and turns any other
 * value into a fixed GMT offset through the private getTimeZone.
 */
package com.renledex.xiangshui.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.renledex.xiangshui.SleepaceApplication;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * 时间工具. 时区参数为小时, -100 表示手机本地时区.
 */
public class TimeUtill {

    public static final int LOCAL_TIMEZONE = -100;

    /**
     * 手机是否为24小时制
     */
    public static boolean HourIs24() {
        return DateFormat.is24HourFormat(SleepaceApplication.getInstance());
    }

    /**
     * "HH:mm"
     */
    public static String formatMinute(int hour, int minute) {
        return StringUtil.DF_2.format(hour) + ":" + StringUtil.DF_2.format(minute);
    }

    public static boolean isAM(int hour, int minute) {
        // Only the hour decides: 0-11 is AM and 12-23 is PM.
        return hour < 12;
    }

    /**
     * 12小时制的小时, 0点和12点为12
     */
    public static int getHour12(int hour) {
        // e.g. 13 -> 1 and 23 -> 11.
        int h = hour % 12;
        return h == 0 ? 12 : h;
    }

    /**
     * 秒 -> "mm:ss"
     */
    public static String formatMusicTime(long sec) {
        // e.g. 125 s -> "02:05"; minutes are not capped, so 6000 s -> "100:00".
        return StringUtil.DF_2.format(sec / 60) + ":" + StringUtil.DF_2.format(sec % 60);
    }

    public static long second2Millis(int second) {
        // The long literal makes the product long, so large second counts do not wrap as int.
        return second * 1000L;
    }

    public static int getCurrentTimeInt() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * 手机当前时区(小时, 含夏令时)
     */
    public static float getTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        // The current offset in ms divided by 3,600,000, e.g. +5:30 gives 5.5.
        return tz.getOffset(System.currentTimeMillis()) / (60 * 60 * 1000f);
    }

    /**
     * 指定时区的日历, -100 为本地时区
     */
    public static Calendar getCalendar(float timezone) {
        if (timezone == LOCAL_TIMEZONE) {
            return Calendar.getInstance();
        }
        return Calendar.getInstance(getTimeZone(timezone));
    }

    /**
     * 指定时区当前的夏令时偏移(毫秒)
     */
    public static int getDst(float timezone) {
        // Zones built by getTimeZone(float) are fixed GMT offsets without daylight saving, so this
        // is 0 for them; only the local zone can report an offset.
        return getCalendar(timezone).get(Calendar.DST_OFFSET);
    }

    /**
     * 加减月份(保持当地的日期和钟点; 日历按时区处理夏令时, dst 不需要再用)
     */
    public static long MonthAdd(long millis, int months, int timezone, int dst) {
        Calendar calendar = getCalendar(timezone);
        calendar.setTimeInMillis(millis);
        // Calendar.add clamps the day to the target month's length, so the 31st plus one month
        // lands on that month's last day.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTimeInMillis();
    }

    /**
     * 月份名称, month 从0开始
     */
    public static String getMonthName(Context context, int month) {
        return new DateFormatSymbols(context.getResources().getConfiguration().locale).getShortMonths()[month];
    }

    /**
     * 星期序号 0-6, 0 为周一 (与闹钟 weekday 的位对应)
     */
    public static int getWeekIndex(Calendar calendar) {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7; adding 5 mod 7 gives Monday 2 -> 0,
        // Saturday 7 -> 5 and Sunday 1 -> 6.
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    private static TimeZone getTimeZone(float timezone) {
        // Rounded to minutes: 5.5 -> 330 -> "GMT+05:30", and -3.5 -> -210 -> "GMT-03:30".
        int minutes = Math.round(timezone * 60);
        String id = String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
        return TimeZone.getTimeZone(id);
    }
}
