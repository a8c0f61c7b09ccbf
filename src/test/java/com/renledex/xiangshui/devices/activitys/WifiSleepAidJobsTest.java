package com.renledex.xiangshui.devices.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.manager.NoxSAWManager;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.hosts.BleDevices;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.hosts.WifiNoxDevice;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The Wi-Fi sleep aids Nox2W (12) and NoxSA-W (23): set up over BLE, then on Wi-Fi, through their
 * screens, against the cloud stand-in, the BLE peripherals and the Wi-Fi device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSleepAidJobsTest {

    private static final short[] TYPES = {12, 23};
    private NetworkInfo mNetwork;
    private int mUserId;

    @BeforeClass
    public static void startHosts() throws Exception {
        CloudServer.start();
        // the BLE peripherals of 12 and 23 are these devices
        WifiNoxDevice.start();
    }

    /** A new account, signed in, with its scenes, on home Wi-Fi, the BLE peripherals in reach. */
    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, DeviceService.class).setAction("AppManager");
        DeviceService service = Robolectric.buildService(DeviceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DeviceService.class), service.onBind(bind));
        com.renledex.xiangshui.devicemanager.ble.BleHelper.getInstance(app).stopScan();
        // managers left linked by an earlier test would not connect again
        Nox2WManager.getInstance(app).release();
        NoxSAWManager.getInstance(app).release();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetwork = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        GlobalInfo.user.clearDevice();
        mUserId = GlobalInfo.user.getUserId();
        WebUrlConfig.initEnvironment(3);
        NetUtils.clearCookie();
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("account", "wifi" + System.nanoTime() + "@mail.example");
        args.put("password", "secret1");
        args.put("way", "1");
        JSONObject reply = new JSONObject(NetUtils.post(WebUrlConfig.URL_REGIST, args));
        GlobalInfo.user.setUserId(reply.getJSONObject("data").getJSONObject("user").getInt("userId"));
        assertTrue(SceneUtils.parseSceneInfos(NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null)));
        BleDevices.start();
    }

    @After
    public void tearDown() {
        BleDevices.stop();
        Application app = RuntimeEnvironment.getApplication();
        Nox2WManager.getInstance(app).release();
        NoxSAWManager.getInstance(app).release();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(mNetwork);
        GlobalInfo.user.clearDevice();
        GlobalInfo.user.setUserId(mUserId);
        User.scenes.clear();
    }

    /** Runs the main looper until the condition holds (replies and devices answer from other threads). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * The Wi-Fi page as the configuration screen opens it: a password, Next, the BLE link; its result
     * goes back to the configuration screen, which then sends the account over BLE.
     */
    private static String enterWifi(ActivityController<? extends EW201WConfigurationActivity> config) throws Exception {
        Intent page = shadowOf(config.get()).getNextStartedActivityForResult().intent;
        assertEquals(WifiAccountActivity.class.getName(), page.getComponent().getClassName());
        config.pause();
        final WifiAccountActivity account = Robolectric.buildActivity(WifiAccountActivity.class, page).setup().get();
        ((EditText) account.findViewById(R.id.et_wifi_pwd)).setText("password1");
        // the user types while the page drops the old link
        Thread.sleep(300);
        account.findViewById(R.id.btn_next).performClick();
        waitFor(() -> account.isFinishing());
        Intent result = shadowOf(account).getResultIntent();
        shadowOf(config.get()).receiveResult(page, shadowOf(account).getResultCode(), result);
        config.resume();
        return result.getStringExtra("extra_ssid");
    }

    @Test
    public void nox2wAndNoxSawJoinTheWifiOverBleAndAreBound() throws Exception {
        for (short type : TYPES) {
            // AddBleDeviceActivity: deviceType
            SearchBleDeviceActivity search = Robolectric.buildActivity(SearchBleDeviceActivity.class,
                    new Intent().putExtra("deviceType", type)).setup().get();
            final ListView list = (ListView) search.findViewById(R.id.list);
            final String name = BleDevices.name(type);
            waitFor(() -> position(list, name) >= 0);
            list.performItemClick(null, position(list, name), 0);
            Intent next = shadowOf(search).getNextStartedActivity();
            assertEquals(Nox2WConfigurationActivity.class.getName(), next.getComponent().getClassName());

            ActivityController<Nox2WConfigurationActivity> config = Robolectric.buildActivity(Nox2WConfigurationActivity.class, next).setup();
            String ssid = enterWifi(config);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof BindResultDialog);
            ShadowDialog.getLatestDialog().dismiss();

            assertEquals(name, GlobalInfo.user.getDevice(type).deviceId);
            assertEquals(ssid, SPUtils.getWithUserId("wifi_name" + type, ""));
        }
    }

    private static int position(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (name.equals(((com.renledex.xiangshui.devicemanager.ble.BleDevice) list.getAdapter().getItem(i)).deviceName)) {
                return i;
            }
        }
        return -1;
    }
}
