/*
 * Runs the aroma-light control page against the CloudServer and WifiNoxDevice hosts, which are
 * started once per class. Before each test a new account is registered, a type-23 device is bound
 * under a per-instance id, the device host's address is saved under nox2_temp_ip, the server's
 * device list is parsed and the DeviceManager for that type is taken. openCentre then waits until
 * that manager reports CONNECTED. Tests queue every CallbackData through a registered callback,
 * drop replies until the expected type arrives, and confirm the result through workModeGet or the
 * server's setting record.
 */
package com.renledex.xiangshui.control.fragment.aroma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.control.activity.AromaLightCenterKeySetActivity;
import com.renledex.xiangshui.control.activity.DevicesControlCenterActivity;
import com.renledex.xiangshui.control.view.AromaRemindDialog;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.hosts.WifiNoxDevice;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The NoxSA-W page of the control centre (aroma, refill reminder) and its center-key page,
 * against the cloud stand-in and the Wi-Fi device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AromaLightJobsTest {

    private IDeviceManager mManager;
    /**
     * JUnit builds a new instance per test, so the nanoTime suffix gives every bind its own device
     * id on the long-running server.
     */
    private final String mDeviceId = "SAW-" + System.nanoTime();

    @BeforeClass
    public static void startHosts() throws Exception {
        // Static and run once for the class, so both hosts stay up across every signUp and test
        // below.
        CloudServer.start();
        WifiNoxDevice.start();
    }

    /** A new account with a bound NoxSA-W, on home Wi-Fi. */
    @Before
    public void signUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JobTests.bindDeviceService();
        JobTests.onWifi();
        WebUrlConfig.initEnvironment(3);
        // Cookies are cleared so no session from an earlier test is carried into the registration
        // and the posts after it.
        NetUtils.clearCookie();
        // A fresh User replaces the global one, so nothing left by an earlier test's user is
        // carried into this one.
        GlobalInfo.user = new User();
        // The reply's data.user.userId becomes the global user's id, which the per-user SPUtils
        // keys in the tests depend on.
        JSONObject reply = new JSONObject(NetUtils.post(WebUrlConfig.URL_REGIST, args("account", "sa" + System.nanoTime()
                + "@mail.example", "password", "secret1", "way", "1")));
        GlobalInfo.user.setUserId(reply.getJSONObject("data").getJSONObject("user").getInt("userId"));
        NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, args("deviceId", mDeviceId, "deviceType", 23,
                "deviceName", "Aroma", "deviceVersion", "1.0"));
        // Saved for this user and device type 23 before the manager is obtained, so the
        // WifiNoxDevice address is already in place when the page connects.
        SPUtils.saveWithUserIdAndDeviceType((short) 23, "nox2_temp_ip", WifiNoxDevice.ip((short) 23));
        JSONObject list = new JSONObject(NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null));
        // The list now includes the device bound above; parsing it lets SceneUtils.getDevice find
        // the type-23 device on the next line.
        JsonParser.parseDeviceInfo(list.getJSONArray("data").toString(), false);
        mManager = DeviceManager.getManager(app, SceneUtils.getDevice((short) 23));
    }

    /**
     * Pairs alternating keys and values into a map: args("a", 1, "b", 2) gives {a=1, b=2}. Every
     * key must be a String or the cast throws ClassCastException, and an odd count throws
     * ArrayIndexOutOfBoundsException when the last key looks for its value.
     */
    private static HashMap<String, Object> args(Object... kv) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Hands the condition to JobTests.waitIdle with a limit of 15000 ms, the same limit every
        // wait in this class uses.
        JobTests.waitIdle(condition, 15000);
    }

    /** Home item_controller, once the page has connected the device. */
    private DevicesControlCenterActivity openCentre() throws Exception {
        DevicesControlCenterActivity center = Robolectric.buildActivity(DevicesControlCenterActivity.class).setup().get();
        // Clicks need a linked device, so the activity is returned only once the manager reports
        // CONNECTED.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mManager.getConnectionState() == CONNECTION_STATE.CONNECTED;
            }
        });
        return center;
    }

    /**
     * The saved reminder time is 31 × 24 × 3600 × 1000 = 2,678,400,000 ms before now; the 31L
     * keeps the product in long arithmetic, since it is larger than Integer.MAX_VALUE,
     * 2,147,483,647.
     */
    @Test
    public void refillReminderShowsAndAromaTapStartsTheDeviceAroma() throws Exception {
        // the last reminder 31 days ago, the page's guide already seen
        SPUtils.saveWithUserId("aroma_remind_local_time23", System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        SPUtils.saveWithUserId(SleepUtil.KEY_NOVICE_GUIDE + "SA_CONTROL", true);
        DevicesControlCenterActivity center = openCentre();
        // refill reminder: the supplier reply has data, so the picture dialog shows
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Checked on every poll, so the wait ends as soon as the newest dialog shown is
                // the reminder.
                return ShadowDialog.getLatestDialog() instanceof AromaRemindDialog;
            }
        });

        // aroma control
        final BlockingQueue<CallbackData> replies = new LinkedBlockingQueue<CallbackData>();
        // Registered only after the reminder appears; the blocking queue lets the test wait for
        // each reply with a timeout.
        mManager.registCallBack(new BaseCallback() {
            @Override
            public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {
            }

            @Override
            public void onDataCallback(CallbackData cd) {
                replies.add(cd);
            }
        }, "test");
        center.findViewById(R.id.aroma_iv_pic).performClick();
        while (true) {
            // poll returns null after 15 seconds with nothing queued, so a missing reply ends the
            // test with a NullPointerException on getType rather than waiting forever.
            CallbackData cd = replies.poll(15, TimeUnit.SECONDS);
            // Replies of any other type are taken off the queue and dropped until type 55 arrives,
            // and that one must report success.
            if (cd.getType() == 55) {
                assertTrue(cd.isSuccess());
                break;
            }
        }
        ((INoxManager) mManager).workModeGet();
        // workModeGet asks the device for its current state; the 10008 reply carries a NoxWorkMode
        // whose aroma speed must no longer be CLOSE after the tap.
        while (true) {
            CallbackData cd = replies.poll(15, TimeUnit.SECONDS);
            if (cd.getType() == 10008) {
                assertNotEquals(INoxManager.AromatherapySpeed.CLOSE, ((NoxWorkMode) cd.getResult()).aromatherapySpeed);
                break;
            }
        }
    }

    /** The next reply of the type that the manager passes on. */
    private static CallbackData reply(BlockingQueue<CallbackData> replies, int type) throws Exception {
        // Every reply of another type taken off the queue while searching is discarded, so a later
        // call can't see it; calls must ask for types in the order they arrive.
        while (true) {
            CallbackData cd = replies.poll(15, TimeUnit.SECONDS);
            if (cd.getType() == type) {
                return cd;
            }
        }
    }

    @Test
    public void oneKeyButtonTurnsLightAndAromaOn() throws Exception {
        DevicesControlCenterActivity center = openCentre();
        final BlockingQueue<CallbackData> replies = new LinkedBlockingQueue<CallbackData>();
        mManager.registCallBack(new BaseCallback() {
            @Override
            public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {
            }

            @Override
            public void onDataCallback(CallbackData cd) {
                replies.add(cd);
            }
        }, null);
        // all off first, so the button offers "on"
        ((INoxManager) mManager).onekeyClose(INoxManager.SleepAidCtrlMode.LIGHT);
        // Idling the main looper after the 7016 reply lets the page run any update it posted
        // before the button is clicked.
        reply(replies, 7016);
        ShadowLooper.idleMainLooper();

        center.findViewById(R.id.bt_unite_control).performClick();
        assertTrue(reply(replies, 7015).isSuccess());
        ((INoxManager) mManager).workModeGet();
        // After the one-key click the device must report lightFlag 1 and an aroma speed other than
        // CLOSE.
        NoxWorkMode mode = (NoxWorkMode) reply(replies, 10008).getResult();
        assertEquals(1, mode.light.lightFlag);
        assertNotEquals(INoxManager.AromatherapySpeed.CLOSE, mode.aromatherapySpeed);
    }

    @Test
    public void voiceAssistantCardOpensAHelpPageTheCloudServes() throws Exception {
        DevicesControlCenterActivity center = openCentre();
        // the help addresses, as MainActivity saves them at start
        SleepUtil.reSaveDescURL();
        // The card starts a page whose extra_url must already be saved by reSaveDescURL; opening a
        // connection to it checks the server answers with HTTP 200.
        center.findViewById(R.id.connect_aroma_light).performClick();
        String url = shadowOf(center).getNextStartedActivity().getStringExtra("extra_url");
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    @Test
    public void centerKeyKeepsOneFunctionAndSavesToDeviceThenServer() throws Exception {
        DevicesControlCenterActivity center = openCentre();
        center.findViewById(R.id.center_key_set).performClick();
        // The center-key page is built from the exact Intent the control page started, so it
        // receives whatever extras that page put in.
        final Activity page = Robolectric.buildActivity(AromaLightCenterKeySetActivity.class,
                shadowOf(center).getNextStartedActivity()).setup().get();
        // stale cache: the setting is fetched first
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // 0L is the default when nothing is saved, so a nonzero value under
                // key_center_key_seqid23 marks that the fetch has stored its result.
                return SPUtils.getWithUserId("key_center_key_seqid23", 0L) != 0L;
            }
        });
        // the task's onPostExecute reads it back into the page
        Thread.sleep(200);
        // The sleep gives the task time to post its result, and idling runs it on the main thread
        // before any option below is tapped.
        ShadowLooper.idleMainLooper();

        // Tapping music and then the open-aroma-light option leaves light as the only function on,
        // which is the value the server must end up holding.
        page.findViewById(R.id.aroma_center_key_music).performClick();
        page.findViewById(R.id.aroma_center_key_open_aroma_light).performClick();
        // the last function on stays on
        page.findViewById(R.id.aroma_center_key_light).performClick();
        ((ViewGroup) page.findViewById(R.id.header)).getChildAt(2).performClick();

        // The header's third child saves; the page starting to finish is taken as the end of
        // saving, and the server's record is read only after that.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.isFinishing();
            }
        });
        // Reads this device's setting record back from the server; its button entry's settingValue
        // must be light.
        JSONObject setting = new JSONObject(NetUtils.post("/pro/config/device/setting/info/v2",
                args("deviceId", mDeviceId, "deviceType", 23))).getJSONObject("data");
        assertEquals("light", setting.getJSONObject("button").getString("settingValue"));
    }
}
