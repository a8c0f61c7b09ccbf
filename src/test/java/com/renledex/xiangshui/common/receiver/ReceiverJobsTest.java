/*
 * Sends the system broadcasts that two receivers handle and checks what each one does. The bedtime
 * test sets 24-hour time and broadcasts ACTION_SLEEP_REMIND for 22:05. It then expects
 * notification 1 to show "22:05" on channel "10000", with a tap that opens SplashActivity. The
 * timezone test registers an account, sets the default zone to GMT+09:00 and broadcasts
 * ACTION_TIMEZONE_CHANGED. It then polls the server until the stored offset reads 32400 seconds,
 * and the original zone is restored in a finally block.
 */
package com.renledex.xiangshui.common.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.splash.activities.SplashActivity;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepRemindHelper;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The bedtime reminder and the timezone upload, as the system delivers their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverJobsTest {

    @Test
    public void bedtimeReminderPostsANotificationThatOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // With 24-hour time set, the reminder shows 22:05 as written rather than in a 12-hour
        // form.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        app.sendBroadcast(new Intent(SleepRemindHelper.ACTION_SLEEP_REMIND)
                .putExtra("sleep_remind_extra_start_hour", 22).putExtra("sleep_remind_extra_start_minute", 5));
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is looked up under notification id 1.
        Notification notification = shadowOf(manager).getNotification(1);
        assertTrue(String.valueOf(shadowOf(notification).getContentText()).contains("22:05"));
        assertEquals("10000", notification.getChannelId());
        // no saved account: the tap goes through the splash screen
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void timezoneChangeIsUploaded() throws Exception {
        CloudServer.start();
        WebUrlConfig.initEnvironment(3);
        NetUtils.clearCookie();
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("account", "tz" + System.nanoTime() + "@mail.example");
        args.put("password", "secret1");
        args.put("way", 1);
        NetUtils.post(WebUrlConfig.URL_REGIST, args);
        // The JVM-wide default zone is saved so the finally block can restore it for later tests.
        TimeZone saved = TimeZone.getDefault();
        try {
            // GMT+09:00 is an offset of 9 × 3600 = 32400 seconds, the value the server should end
            // up storing.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            ShadowLooper.idleMainLooper();
            // a non-number timezone leaves the stored one as it is
            HashMap<String, Object> read = new HashMap<String, Object>();
            read.put("timezone", "x");
            int stored = 0;
            // Polls for up to 10 seconds at 50 ms per step; each GET sends timezone "x", which
            // leaves the stored value as it is, so the loop only reads.
            for (long end = System.currentTimeMillis() + 10000; stored != 32400 && System.currentTimeMillis() < end; Thread.sleep(50)) {
                stored = new JSONObject(NetUtils.get(WebUrlConfig.URL_UPDATE_TIMEZONE, read)).getJSONObject("data").getInt("timezone");
            }
            assertEquals(32400, stored);
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
