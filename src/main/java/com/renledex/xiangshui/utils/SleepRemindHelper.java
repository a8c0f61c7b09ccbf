/*
 * Schedules the sleep reminder as a one-shot AlarmManager broadcast to SleepaceReceiver, carrying
 * the start hour and minute as extras. setRemind always cancels the earlier alarm first, then, if
 * the reminder is on, searches forward day by day for the first allowed weekday whose time is
 * still ahead. saveConfig2Local keeps the reminder as Gson JSON under a per-user key.
 */
package com.renledex.xiangshui.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.renledex.xiangshui.common.receiver.SleepaceReceiver;
import com.renledex.xiangshui.devicemanager.AutoStartClock;

import java.util.Calendar;

/**
 * 睡眠提醒: 到点发送 brocast_sleep_remind 广播, 由 SleepaceReceiver 显示通知
 */
public class SleepRemindHelper {

    public static final String ACTION_SLEEP_REMIND = "brocast_sleep_remind";
    private static final String SP_KEY_SLEEP_REMIND = "sp_key_sleep_remind";

    /**
     * 设置下一次提醒; 关闭时取消. weekday 按位表示星期(第0位为周一), 为0时只提醒一次.
     */
    public static void setRemind(Context context, AutoStartClock remind) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_SLEEP_REMIND);
        intent.setClass(context, SleepaceReceiver.class);
        intent.putExtra("sleep_remind_extra_start_hour", remind.startHour);
        intent.putExtra("sleep_remind_extra_start_minute", remind.startMinute);
        // The action, target class and request code 0 stay the same on every call, so this
        // PendingIntent matches the earlier one and cancel clears it. FLAG_UPDATE_CURRENT then
        // swaps in the new extras.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        // Any flag other than 1 counts as off and leaves no alarm set.
        if (remind.flag != 1) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, remind.startHour);
        calendar.set(Calendar.MINUTE, remind.startMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // 找到下一个提醒的日子(今天已过则从明天起)
        for (int i = 0; i < 8; i++) {
            // Each pass checks the candidate day against the weekday mask and the current time.
            // Eight passes cover today plus a full week, enough to reach the same weekday again
            // when today's time has already passed.
            boolean dayOk = remind.weekday == 0 || ((remind.weekday >> TimeUtill.getWeekIndex(calendar)) & 1) == 1;
            if (dayOk && calendar.getTimeInMillis() > System.currentTimeMillis()) {
                break;
            }
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        LogUtil.log("SleepRemindHelper setRemind:" + remind + ",at:" + calendar.getTime());
    }

    /**
     * 保存到本地(按用户)
     */
    public static void saveConfig2Local(AutoStartClock remind) {
        SPUtils.saveWithUserId(SP_KEY_SLEEP_REMIND, new Gson().toJson(remind));
    }
}
