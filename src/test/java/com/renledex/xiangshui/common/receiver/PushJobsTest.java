/*
 * Drives the app's JPush receivers with broadcasts against hosts started once for the class and
 * stopped after it. openPush saves the credentials and broadcasts a push whose intent URL targets
 * SplashActivity with type "0" and the given page. It then checks the posted notification's text,
 * fires its content intent and follows the launch through Launcher. Page "2" ends in
 * MessageCenterActivity. Page "5", with a night waiting on the server, passes through the sync and
 * ends on MainActivity with the report tab checked. The last test sends two result broadcasts and
 * checks that MyJPushMessageReceiver logs one line for each.
 */
package com.renledex.xiangshui.common.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.SynDataJobsTest;
import com.renledex.xiangshui.hosts.Hosts;
import com.renledex.xiangshui.hosts.Launcher;
import com.renledex.xiangshui.mine.activitys.MessageCenterActivity;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;
import cn.jpush.android.service.PushReceiver;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Push deep links and JPush result callbacks, as the JPush stand-in delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @BeforeClass
    public static void startHosts() throws Exception {
        Hosts.start();
    }

    @AfterClass
    public static void stopHosts() {
        Hosts.stop();
    }

    @Test
    public void anOpenedPushLeadsASignedInUserToTheMessageCentre() throws Exception {
        String account = "push-" + System.nanoTime() + "@mail.example";
        // Signing up only creates the account; openPush signs in later with the saved credentials.
        JobTests.signUp(account);
        Activity screen = openPush(account, "2");
        assertEquals(MessageCenterActivity.class, screen.getClass());
    }

    @Test
    public void aReportPushOpenedWhileANightWaitsToSyncEndsOnTheReportTab() throws Exception {
        String account = "push-sync-" + System.nanoTime() + "@mail.example";
        JSONObject reply = JobTests.signUp(account);
        // uploadNight leaves the night only on the server, which is what sends the splash through
        // SynDataActivity.
        SynDataJobsTest.uploadNight(reply.getJSONObject("data").getJSONObject("user").getInt("userId"));
        // Splash -> SynDataActivity (a night to sync) -> Main
        Activity screen = openPush(account, "5");
        assertEquals(MainActivity.class, screen.getClass());
        assertTrue(((RadioButton) screen.findViewById(R.id.main_menu_dt_reports)).isChecked());
    }

    /** Sends a push of type "0" for the page, as the README does, opens it as the saved account. */
    private static Activity openPush(String account, String page) throws Exception {
        // Cookies are cleared, so the launch signs in from the saved preferences rather than the
        // sign-up session.
        NetUtils.clearCookie();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("sleepace_sp", 0).edit()
                .putString("account", account).putString("password", "secret1").commit();
        // The intent: URI names the component and uses S. prefixes for string extras, so it
        // decodes to extra_type "0" and extra_page set to page.
        String url = "intent:#Intent;component=com.renledex.xiangshui/.splash.activities.SplashActivity;"
                + "S.extra_type=0;S.extra_page=" + page + ";end";
        app.sendBroadcast(new Intent(PushReceiver.ACTION_PUSH).putExtra(PushReceiver.EXTRA_PUSH,
                new JSONObject().put("alert", "A new message").put("intent", new JSONObject().put("url", url)).toString()));
        // Idling lets the receiver post its notification before the manager is queried.
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> pushes = shadowOf(manager).getAllNotifications();
        // The last posted notification is the one this push produced.
        Notification push = pushes.get(pushes.size() - 1);
        assertEquals("A new message", String.valueOf(shadowOf(push).getContentText()));

        // Sending the PendingIntent records its intent as the next started activity on the
        // application's shadow.
        push.contentIntent.send();
        return Launcher.launch(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void resultBroadcastsReachTheCallbackOfTheirOperation() {
        Application app = RuntimeEnvironment.getApplication();
        // the callbacks only log, and environment 3 (set by sign-ins before) turns the log off
        LogUtil.logEnable = true;
        // The log is cleared so that only lines from this test are counted.
        ShadowLog.clear();
        app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE")
                .putExtra(JPushMessageReceiver.EXTRA_OPERATION, JPushMessageReceiver.OPERATION_ALIAS)
                .putExtra(JPushMessageReceiver.EXTRA_MESSAGE, new JPushMessage()));
        app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE")
                .putExtra(JPushMessageReceiver.EXTRA_OPERATION, JPushMessageReceiver.OPERATION_MOBILE_NUMBER)
                .putExtra(JPushMessageReceiver.EXTRA_MESSAGE, new JPushMessage()));
        // Idling runs both receiver calls before the log is read.
        ShadowLooper.idleMainLooper();
        List<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MyJPushMessageReceiver.class.getSimpleName())) {
            logged.add(item.msg);
        }
        // Exactly two lines are expected, one per broadcast, with each operation reaching its own
        // callback.
        assertEquals(2, logged.size());
        assertTrue(logged.contains("onAliasOperatorResult"));
        assertTrue(logged.contains("onMobileNumberOperatorResult"));
    }
}
