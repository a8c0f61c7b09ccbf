/*
 * Runs the aroma timer screens for a NoxSA-W against CloudServer and WifiNoxDevice, which are
 * started once for the class. setUp registers a new account, binds device SAW-T of type 23, saves
 * the device's IP and parses the cloud's device list into GlobalInfo.user, so that
 * SceneUtils.getDevice((short) 23) finds the device. The test adds a timer, tries the same start
 * time again, and flips the row's switch, checking the server's timer list after each step. Waits
 * go through JobTests.waitIdle with a 15-second limit.
 */
package com.renledex.xiangshui.control.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.hosts.WifiNoxDevice;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Aroma timers of the NoxSA-W (list and switch, add and the duplicate refusal): the
 * screens talk to the cloud stand-in and the Wi-Fi device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AromaTimingJobsTest {

    @BeforeClass
    public static void startHosts() throws Exception {
        CloudServer.start();
        WifiNoxDevice.start();
    }

    @Before
    public void setUp() throws Exception {
        // The device service is bound and the network set to Wi-Fi before any device manager is
        // used.
        JobTests.bindDeviceService();
        JobTests.onWifi();
        // a new account with a bound NoxSA-W
        WebUrlConfig.initEnvironment(3);
        NetUtils.clearCookie();
        GlobalInfo.user = new User();
        // The account name includes System.nanoTime, so each run registers a new account that has
        // no timers.
        JSONObject reply = new JSONObject(NetUtils.post(WebUrlConfig.URL_REGIST, args("account", "aroma" + System.nanoTime()
                + "@mail.example", "password", "secret1", "way", "1")));
        GlobalInfo.user.setUserId(reply.getJSONObject("data").getJSONObject("user").getInt("userId"));
        NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, args("deviceId", "SAW-T", "deviceType", 23,
                "deviceName", "Aroma", "deviceVersion", "1.0"));
        // The device's IP is saved under the user and type 23, where the device manager reads it
        // to connect.
        SPUtils.saveWithUserIdAndDeviceType((short) 23, "nox2_temp_ip", WifiNoxDevice.ip((short) 23));
        JSONObject list = new JSONObject(NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null));
        JsonParser.parseDeviceInfo(list.getJSONArray("data").toString(), false);
    }

    /**
     * Reads the arguments as key and value pairs, so args("deviceType", 23, "deviceId", "SAW-T")
     * gives a map with two entries; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String, Object> args(Object... kv) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * Returns the timers the server holds for SAW-T, read from the reply's data array.
     */
    private static JSONArray serverTimers() throws Exception {
        return new JSONObject(NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_OPEN_LIST,
                args("deviceType", 23, "deviceId", "SAW-T"))).getJSONArray("data");
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        JobTests.waitIdle(condition, 15000);
    }

    private static void clickSave(Activity activity) {
        // HeaderView: back, title, right button
        ((ViewGroup) activity.findViewById(R.id.header)).getChildAt(2).performClick();
    }

    /** The add page from the list's "+", saved once it is connected. */
    private static ActivityController<AddOrEditeAromaLightTimingActivity> addFrom(AromaLightTimingOpenActivity list) throws Exception {
        // The list's "+" is the header's right button, and the add intent must carry
        // operation_type 3.
        clickSave(list);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(3, intent.getIntExtra("operation_type", 0));
        ActivityController<AddOrEditeAromaLightTimingActivity> add = Robolectric.buildActivity(AddOrEditeAromaLightTimingActivity.class, intent).setup();
        // Saving talks to the device, so the add page waits until the type 23 manager reports
        // CONNECTED before saving.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DeviceManager.getManager(RuntimeEnvironment.getApplication(), SceneUtils.getDevice((short) 23))
                        .getConnectionState() == CONNECTION_STATE.CONNECTED;
            }
        });
        clickSave(add.get());
        return add;
    }

    /** The list in front again (it registers its callback and fetches the list on resume). */
    private static ListView backTo(ActivityController<AromaLightTimingOpenActivity> controller) throws Exception {
        // Pausing and resuming brings the list back to the front, and the wait holds until the
        // adapter shows exactly one row.
        controller.pause().resume();
        final ListView rows = (ListView) controller.get().findViewById(R.id.aroma_timing_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter() != null && rows.getAdapter().getCount() == 1;
            }
        });
        return rows;
    }

    @Test
    public void addedTimerReachesServerAndDeviceAndItsSwitchTurnsItOff() throws Exception {
        // aroma_set_time card: extra_device
        Intent open = new Intent().putExtra("extra_device", SceneUtils.getDevice((short) 23));
        ActivityController<AromaLightTimingOpenActivity> controller = Robolectric.buildActivity(AromaLightTimingOpenActivity.class, open).setup();
        AromaLightTimingOpenActivity list = controller.get();

        // adding: server first (seqId), then the device list (7014) closes the page
        final ActivityController<AddOrEditeAromaLightTimingActivity> add = addFrom(list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return add.get().isFinishing();
            }
        });
        // Exactly one timer on the server shows that the add went through once.
        assertEquals(1, serverTimers().length());
        add.pause();

        // back on the list: fetched again and cached
        final ListView rows = backTo(controller);

        // the same start time again is refused before anything is sent
        ActivityController<AddOrEditeAromaLightTimingActivity> again = addFrom(list);
        // After the main looper runs, the page is still open and the server still holds one timer,
        // which shows the duplicate was refused.
        ShadowLooper.idleMainLooper();
        assertFalse(again.get().isFinishing());
        assertEquals(1, serverTimers().length());
        again.pause();
        backTo(controller);

        // the row's switch goes to the device, then to the server
        View row = rows.getAdapter().getView(0, null, rows);
        row.findViewById(R.id.sb_switch).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverTimers().getJSONObject(0).getInt("status") == 0;
            }
        });
    }
}
