/*
 * Tests SleepUtil against Robolectric, shared preferences and the in-process CloudServer. The
 * tests cover how a device setting reply is stored, the login path and its 6002 message, how
 * description URLs are saved, the connect-status banner styles, the Celsius-to-Fahrenheit
 * conversion, and how the server host named at sign-in replaces the configured one. Server
 * accounts are kept across tests, so each sign-up uses a unique address. The test that changes the
 * static host restores it in a finally block.
 */
package com.renledex.xiangshui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.splash.activities.SplashActivity;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SleepUtilTest {

    @Test
    public void parseSetInfosStoresTheCenterKeyUnderTheDeviceType() {
        // Only the "button" object under data carries the setting; its fields end up in separately
        // keyed preferences.
        String reply = "{\"status\":0,\"data\":{\"button\":{\"deviceId\":\"SA0001\",\"seqid\":7,"
                + "\"settingItem\":\"button\",\"settingValue\":\"light,aroma\",\"userId\":1001}}}";
        SleepUtil.parseSetInfos(reply, (short) 23);

        // AromaLightCenterKeySetActivity reads these back with the type appended
        assertEquals("SA0001", SPUtils.getWithUserId("key_center_key_deviceid23", ""));
        assertEquals(7L, (long) SPUtils.getWithUserId("key_center_key_seqid23", 0L));
        assertEquals("button", SPUtils.getWithUserId("key_center_key_setting_item23", ""));
        assertEquals(1001, (int) SPUtils.getWithUserId("key_center_key_user_id23", 0));
        // The comma list "light,aroma" is stored as "true,false,true", not as the raw settingValue
        // string.
        assertEquals("true,false,true", SPUtils.getWithUserId("key_center_key_value23", ""));
        // Keys for another device type stay unset, so only the type passed to parseSetInfos is
        // written.
        assertEquals("", SPUtils.getWithUserId("key_center_key_deviceid24", ""));
    }

    @Test
    public void loginReportsTheHistoryCountAsMessage6002() throws Exception {
        CloudServer.start();
        // The server rejects a sign-up for an account that already exists, so each run needs a
        // fresh address.
        String account = "sleeputil" + System.nanoTime() + "@example.com";
        HashMap<String, Object> signUp = new HashMap<String, Object>();
        signUp.put("account", account);
        signUp.put("password", "secret1");
        signUp.put("way", "1");
        NetUtils.post(WebUrlConfig.URL_REGIST, signUp);
        // Sign-up already opens a session, so dropping the cookie makes the login below start
        // without one.
        NetUtils.clearCookie();

        final List<Message> received = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message after handleMessage returns, so the test keeps a
                // copy.
                received.add(Message.obtain(msg));
            }
        };
        LoginActivity.LoginArgs args = new LoginActivity.LoginArgs();
        args.setAccount(account);
        args.setPassword("secret1");
        boolean ok = SleepUtil.CommonLoginMethod(args, -1, SleepaceApplication.getInstance(),
                new ArrayList<com.renledex.xiangshui.common.bean.User>(), 1, handler, 0);
        // The login posts its result to the handler; idling the main looper delivers it before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ok);
        assertEquals(0, args.getStatus());
        assertEquals(1, received.size());
        assertEquals(6002, received.get(0).what);
        // arg1 carries the number of history records held for the user who just signed in.
        assertEquals(new HistoryDataServer().getHistorySize(GlobalInfo.user.getUserId()), received.get(0).arg1);
        // the next start logs in again with what was saved, and shows the user's ad
        assertEquals(account, SleepaceApplication.getInstance().mSp.getString("account", ""));
        assertTrue(SleepaceApplication.getInstance().mSp.getString("user_ad", "").contains("channelAds"));
    }

    @Test
    public void descriptionUrlsComeFromTheServerOnceSaved() throws Exception {
        CloudServer.start();
        // Fetches the description URLs from the server and saves them locally.
        SleepUtil.reSaveDescURL();

        // RegisterActivity opens getDescUrl("terms") only when netURL_2_native is set
        assertTrue(SleepaceApplication.getInstance().mSp.getBoolean("netURL_2_native", false));
        assertTrue(SleepUtil.getDescUrl("terms").endsWith("/static/terms.html"));
        // An unknown key gives an empty string rather than null.
        assertEquals("", SleepUtil.getDescUrl("no_such_key"));
    }

    @Test
    public void setViewShowsTheBannerOfTheStyleAndHidesOnConnected() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        final View[] given = new View[1];
        SleepUtil.ConnectStatusListener listener = new SleepUtil.ConnectStatusListener() {
            @Override
            public void ConnectStataus(View view) {
                given[0] = view;
            }
        };

        // Style 1 inflates the banner with status text, a refresh icon and a start button, and
        // passes it to the listener.
        SleepUtil.setView(activity, container, 1, listener);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertNotNull(given[0].findViewById(R.id.tv_connect_status));
        assertNotNull(given[0].findViewById(R.id.iv_right_refresh));
        assertNotNull(given[0].findViewById(R.id.bt_start));

        SleepUtil.setView(activity, container, 2, listener);
        // A new style replaces the banner rather than adding a second one.
        assertEquals(1, container.getChildCount());
        assertNotNull(given[0].findViewById(R.id.pb));

        // Style 0 hides the whole container.
        SleepUtil.setView(activity, container, 0, listener);
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void celsiusConvertsToFahrenheit() {
        assertEquals(32f, SleepUtil.eTempC2eTempF(0f), 0.001f);
        // These values fit F = C × 1.8 + 32; for example, 37 × 1.8 + 32 = 98.6, and −40 maps to
        // itself.
        assertEquals(98.6f, SleepUtil.eTempC2eTempF(37f), 0.001f);
        assertEquals(-40f, SleepUtil.eTempC2eTempF(-40f), 0.001f);
    }

    @Test
    public void theServerTheSignInNamesIsTakenKeptAndAppliedAtTheNextStart() throws Exception {
        CloudServer.start();
        String account = "server" + System.nanoTime() + "@example.com";
        JobTests.signUp(account);
        NetUtils.clearCookie();
        try {
            // the app points at another address of the cloud; its sign-in names webapi.vendor-b.example
            WebUrlConfig.SERVER_HOST = "https://localhost";
            LoginActivity.LoginArgs args = new LoginActivity.LoginArgs();
            args.setAccount(account);
            args.setPassword("secret1");
            assertTrue(SleepUtil.CommonLoginMethod(args, -1, SleepaceApplication.getInstance(),
                    new ArrayList<com.renledex.xiangshui.common.bean.User>(), 1, null, 0));
            // After sign-in, the host is taken from the serverInfo.api field of the login reply,
            // and the China URL setting is saved.
            assertEquals("https://webapi.vendor-b.example", WebUrlConfig.SERVER_HOST);
            assertEquals(TestModelUtils.URL_ARGS_CHINA, SleepaceApplication.getInstance().mSp.getInt("sp_key_url_args", 0));

            // a saved overseas choice holds from the next start on
            SleepaceApplication.getInstance().mSp.edit().remove("account")
                    .putInt("sp_key_url_args", TestModelUtils.URL_ARGS_OVERSEA).commit();
            // commit() has already written both preference changes, so creating the splash screen
            // reads the overseas choice.
            Robolectric.buildActivity(SplashActivity.class).create();
            assertEquals(WebUrlConfig.SERVER_HOST_OVERSEA, WebUrlConfig.SERVER_HOST);
        } finally {
            // Resets the static host so this test's changes do not affect other tests in the same
            // JVM.
            WebUrlConfig.initEnvironment(3);
        }
    }
}
