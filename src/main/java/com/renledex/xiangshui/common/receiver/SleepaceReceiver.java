/*
 * Reacts to two broadcasts: a sleep reminder, which it turns into a notification showing the
 * reminder time in the device's 12- or 24-hour style, and a time zone change, which it reports to
 * the server with a GET request. Tapping the notification opens the screen chosen by
 * getStartAppIntent from the base class. On API 26 and later a low-importance channel is created
 * before each post and the notification is built against it.
 */
package com.renledex.xiangshui.common.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

/**
 * 描述：睡眠时间到了，需要做的一些动作
 */
public class SleepaceReceiver extends BaseReceiver {
	private static final String TAG = "SleepaceReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.logE("SleepaceReceiver" + "onReceive========================action = " + intent.getAction());
		if ("brocast_sleep_remind".equals(intent.getAction())) {
			String content;
			// Hour and minute are read with a default of 0 when the sender omits them.
			int hour = intent.getIntExtra("sleep_remind_extra_start_hour", 0);
			int minute = intent.getIntExtra("sleep_remind_extra_start_minute", 0);
			boolean is24Hour = DateFormat.is24HourFormat(context);
			String text = null;
			if (is24Hour) {
				String hourStr = StringUtil.DF_2.format(hour);
				String minuteStr = StringUtil.DF_2.format(minute);
				text = hourStr + ":" + minuteStr;
			} else {
				String unit;
				if(TimeUtill.isAM(hour, minute)) {
					unit = context.getString(R.string.am);
				} else {
					unit = context.getString(R.string.pm);
				}
				// Simplified Chinese puts the am/pm word before the time and other locales put it
				// after, e.g. unit + " " + 12-hour + ":" + minute versus 12-hour + ":" + minute +
				// " " + unit.
				if(SleepUtil.isSimpleChinese()) {
					text = unit + " " + TimeUtill.getHour12(hour) + ":" + StringUtil.DF_2.format(minute);
					LogUtil.logE("SleepaceReceiver  中文提醒："+text);
				} else {
					text = TimeUtill.getHour12(hour) + ":" + StringUtil.DF_2.format(minute) + " " + unit;
					LogUtil.logE("SleepaceReceiver  非中文提醒："+text);
				}
			}
			
			String title = context.getString(R.string.notify_sleep_remind_title);
			content = context.getString(R.string.notify_sleep_remind_msg, text);
			int icon = R.drawable.ic_launcher;
			Intent contentIntent = getStartAppIntent(context);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across reminders
			// and refreshes it with the latest Intent.
			PendingIntent pi = PendingIntent.getActivity(context, 0, contentIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			//获得通知管理器对象
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			//创建通知
			Notification notification = null;
			// API 26+ notifications are posted to a channel, so one is created first and its id
			// set on the builder; older versions use the compat builder, which also marks the
			// notification ongoing.
			if (Build.VERSION.SDK_INT >= 26) {
			    NotificationChannel mChannel = new NotificationChannel("10000",context.getString(R.string.app_name),NotificationManager.IMPORTANCE_LOW);
			    manager.createNotificationChannel(mChannel);
			    
			    Notification.Builder builder = new Notification.Builder(context);
			    notification = builder.setChannelId("10000")
			        .setContentTitle(title)
			        .setContentText(content)
			        .setWhen(System.currentTimeMillis())
			        .setAutoCancel(true)//打开程序后图标消失
			        .setContentIntent(pi)
			        .setSmallIcon(R.drawable.ic_launcher)
			        .build();
			} else {
				 NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContentTitle(title)
		         .setContentText(content)
		         .setWhen(System.currentTimeMillis())
		         .setAutoCancel(true)//打开程序后图标消失
		         .setContentIntent(pi) 
		         .setSmallIcon(icon)
		         .setOngoing(true);
			    notification = builder.build();  
			}
			// This flag is set for both builder paths; the post that follows uses fixed id 1, so a
			// later reminder replaces one that is still shown.
			notification.flags = Notification.FLAG_AUTO_CANCEL;      
	        //使用通知管理器发出通知
	        manager.notify(1, notification);
		} else if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
			// No extra data is sent; the request only targets the time zone update URL.
			NetUtils.executGet(context, 0, WebUrlConfig.URL_UPDATE_TIMEZONE, null);
		}
	}

}
