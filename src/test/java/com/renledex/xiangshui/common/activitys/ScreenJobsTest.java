/*
 * Tests BaseActivity through Probe, a subclass whose init and onClick do nothing and which only
 * records the network-loss callback. The first test registers an account and saves it with
 * key_24hour_format true while the system setting says 12-hour. It then opens Probe, waits for the
 * flag to clear and reads timeType 12 back from the server. Finally it drops the active network
 * and broadcasts a connectivity change. The second test checks that
 * SleepaceApplication.backToActivity finishes the screens stacked above its target.
 */
package com.renledex.xiangshui.common.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** What every screen does through BaseActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    /** A screen that only records the network-loss hook (NoxUpgradeActivity overrides it). */
    public static class Probe extends BaseActivity {
        /**
         * Set only by onNetworkDisconnect, and read by the test after the connectivity broadcast.
         */
        boolean lost;

        @Override
        public void init(Bundle savedInstanceState) {
        }

        @Override
        public void onClick(android.view.View v) {
        }

        @Override
        protected void onNetworkDisconnect() {
            lost = true;
        }
    }

    @Test
    public void aScreenUploadsTheHourFormatAndHearsNetworkLoss() throws Exception {
        CloudServer.start();
        WebUrlConfig.initEnvironment(3);
        NetUtils.clearCookie();
        String account = "screen" + System.nanoTime() + "@mail.example";
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("account", account);
        args.put("password", "secret1");
        args.put("way", 1);
        NetUtils.post(WebUrlConfig.URL_REGIST, args);
        SleepaceApplication app = SleepaceApplication.getInstance();
        app.mSp.edit().putString("account", account).putString("password", "secret1")
                .putBoolean("key_24hour_format", true).commit();
        // The system clock setting is made to disagree with the saved true flag, so the screen has
        // a change to upload.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");

        Probe probe = Robolectric.buildActivity(Probe.class, new Intent().putExtra(BaseActivity.EXTRA_FROM, "MainActivity"))
                .setup().get();
        // BaseActivity copies the EXTRA_FROM extra into mFrom.
        assertEquals("MainActivity", probe.mFrom);
        // Polls for up to 10 seconds; the default of true keeps waiting while the flag is missing
        // or still true.
        for (long end = System.currentTimeMillis() + 10000; app.mSp.getBoolean("key_24hour_format", true)
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
        assertFalse(app.mSp.getBoolean("key_24hour_format", true));
        // The account's extension data is read back from the server with no arguments, and its
        // "data" object holds the uploaded timeType.
        JSONObject ext = new JSONObject(NetUtils.post("/pro/account/user/ext", null)).getJSONObject("data");
        assertEquals(12, ext.getInt("timeType"));

        // the connection drops
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports that there is no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Idling after the broadcast lets the receiver run before lost is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(probe.lost);
    }

    @Test
    public void backToActivityFinishesEveryScreenAboveTheTarget() {
        // The target is built first, so it lies below the three web screens opened next.
        Probe target = Robolectric.buildActivity(Probe.class).setup().get();
        WebViewActivity[] above = new WebViewActivity[3];
        for (int i = 0; i < above.length; i++) {
            above[i] = Robolectric.buildActivity(WebViewActivity.class,
                    new Intent().putExtra("extra_url", "about:blank")).setup().get();
        }
        // backToActivity returns true here because a Probe is found in the stack.
        assertTrue(SleepaceApplication.getInstance().backToActivity(Probe.class));
        for (WebViewActivity screen : above) {
            assertTrue(screen.isFinishing());
        }
        // Only the screens above the target finish; the target itself stays open.
        assertFalse(target.isFinishing());
    }
}
