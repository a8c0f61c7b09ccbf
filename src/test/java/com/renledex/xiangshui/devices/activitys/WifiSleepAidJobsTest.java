/*
 * Drives the Wi-Fi sleep-aid device types in TYPES end to end through real activities under
 * Robolectric. CloudServer and WifiNoxDevice start once per class, while BleDevices starts and
 * stops around each test. Each test signs up a fresh account in setUp, then binds devices either
 * through the BLE search and configuration flow or directly through the bind URL in bound. detail
 * opens the detail page and waits until the device manager links over TCP. tearDown unbinds every
 * device the account holds, releases both managers and puts back the network, user id and global
 * flags, so tests do not depend on each other's order. Each test loops over both types inside one
 * account.
 */
package com.renledex.xiangshui.devices.activitys;

import static com.renledex.xiangshui.JobTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.Nox2WUpgradeActivity;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.UpgradeDialog;
import com.renledex.xiangshui.control.activity.DevicesControlCenterActivity;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.scenes.activitys.FirmwareUpdateActivity;
import com.renledex.xiangshui.utils.JsonParser;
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

import java.util.HashMap;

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
import org.robolectric.annotation.Config;

/**
 * The Wi-Fi sleep aids Nox2W (12) and NoxSA-W (23): set up over BLE, then on Wi-Fi, through their
 * screens, against the cloud stand-in, the BLE peripherals and the Wi-Fi device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSleepAidJobsTest {

    /**
     * Type codes each test loops over; tearDown also zeroes the offered firmware version for each
     * of them.
     */
    private static final short[] TYPES = {12, 23};
    /**
     * Network info saved in setUp before the switch to Wi-Fi and put back in tearDown, so later
     * tests see the original connectivity.
     */
    private NetworkInfo mNetwork;
    /**
     * User id in effect before setUp replaced it with the new account's; tearDown restores it.
     */
    private int mUserId;

    /**
     * Runs once before any setUp, so the hosts outlive every test in the class.
     */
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
        JobTests.bindDeviceService();
        com.renledex.xiangshui.devicemanager.ble.BleHelper.getInstance(app).stopScan();
        // managers left linked by an earlier test would not connect again
        Nox2WManager.getInstance(app).release();
        NoxSAWManager.getInstance(app).release();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read before onWifi replaces it; read afterwards, tearDown would restore the Wi-Fi info
        // instead of the original.
        mNetwork = cm.getActiveNetworkInfo();
        JobTests.onWifi();
        GlobalInfo.user.clearDevice();
        mUserId = GlobalInfo.user.getUserId();
        // The nanosecond clock gives each test an address, and so an account, of its own.
        JSONObject reply = JobTests.signUp("wifi" + System.nanoTime() + "@mail.example");
        // From here on requests go out as the new account; if the reply lacks data.user.userId,
        // getJSONObject throws and setUp fails.
        GlobalInfo.user.setUserId(reply.getJSONObject("data").getJSONObject("user").getInt("userId"));
        // the firmware versions on offer, as sign-in reads them
        JsonParser.parseVersionInfoData(reply.getJSONObject("data"));
        // Scene parsing must succeed before any screen opens; the request carries no arguments.
        assertTrue(SceneUtils.parseSceneInfos(NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null)));
        // Started last, once the account and scenes exist; tearDown stops it first.
        BleDevices.start();
    }

    @After
    public void tearDown() throws Exception {
        BleDevices.stop();
        // the devices are free for the next account
        org.json.JSONArray bound = new JSONObject(NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null)).getJSONArray("data");
        for (int i = 0; i < bound.length(); i++) {
            NetUtils.post(WebUrlConfig.URL_UNBIND_DEVICE, args(bound.getJSONObject(i)));
        }
        Application app = RuntimeEnvironment.getApplication();
        // Released again so a manager linked in this test does not stay linked into the next.
        Nox2WManager.getInstance(app).release();
        NoxSAWManager.getInstance(app).release();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the saved info back through the Robolectric shadow of ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(mNetwork);
        GlobalInfo.user.clearDevice();
        GlobalInfo.user.setUserId(mUserId);
        // Clears the version offer parsed in setUp, per type, so it does not reach other tests.
        for (short type : TYPES) {
            GlobalInfo.getDeviceVersion(type).newVerCode = 0;
        }
        // The upgrade test clears this flag before it expects the upgrade dialog; resetting it
        // here keeps the default for later tests.
        GlobalInfo.mClickedCloseUpdate = false;
        User.scenes.clear();
    }

    /**
     * The Wi-Fi page as the configuration screen opens it: a password, Next, the BLE link; its result
     * goes back to the configuration screen, which then sends the account over BLE.
     */
    private static String enterWifi(ActivityController<? extends EW201WConfigurationActivity> config) throws Exception {
        // startActivityForResult records the start in both the for-result queue and the plain
        // started queue; the second call drains the plain one so later getNextStartedActivity
        // calls see only newer starts.
        Intent page = shadowOf(config.get()).getNextStartedActivityForResult().intent;
        shadowOf(config.get()).getNextStartedActivity();
        assertEquals(WifiAccountActivity.class.getName(), page.getComponent().getClassName());
        // Paused while the Wi-Fi page is on top and resumed once the result is delivered, matching
        // the lifecycle of a real hand-off.
        config.pause();
        // Built from the captured intent so the page sees the extras the configuration screen set.
        final WifiAccountActivity account = Robolectric.buildActivity(WifiAccountActivity.class, page).setup().get();
        ((EditText) account.findViewById(R.id.et_wifi_pwd)).setText("password1");
        // the user types while the page drops the old link
        Thread.sleep(300);
        account.findViewById(R.id.btn_next).performClick();
        // Polls until the page finishes after Next; only then are its result code and intent set.
        waitFor(() -> account.isFinishing());
        Intent result = shadowOf(account).getResultIntent();
        // Delivered keyed on the original request intent, as onActivityResult would receive it.
        shadowOf(config.get()).receiveResult(page, shadowOf(account).getResultCode(), result);
        config.resume();
        // The SSID the page returned, which callers compare with what was stored locally or in the
        // cloud.
        return result.getStringExtra("extra_ssid");
    }

    /**
     * Runs with JobTests.PacedSystemClock shadowing the system clock, for this test only.
     */
    @Test
    @Config(shadows = JobTests.PacedSystemClock.class)
    public void nox2wAndNoxSawSetUpOverBleThenOnWifiOfferAndTakeTheirFirmwareUpgrade() throws Exception {
        // Each type runs the whole path in turn: BLE search, configuration, bind dialog, upgrade
        // offer, detail page, upgrade, then a downgrade to undo it.
        for (short type : TYPES) {
            // AddBleDeviceActivity: deviceType
            SearchBleDeviceActivity search = Robolectric.buildActivity(SearchBleDeviceActivity.class,
                    new Intent().putExtra("deviceType", type)).setup().get();
            final ListView list = (ListView) search.findViewById(R.id.list);
            final String name = BleDevices.name(type);
            // position returns -1 until the scan list holds a peripheral with this type's name.
            waitFor(() -> position(list, name) >= 0);
            // Clicks the row at the index found; the view and id arguments are null and 0.
            list.performItemClick(null, position(list, name), 0);
            Intent next = shadowOf(search).getNextStartedActivity();
            assertEquals(Nox2WConfigurationActivity.class.getName(), next.getComponent().getClassName());

            ActivityController<Nox2WConfigurationActivity> config = Robolectric.buildActivity(Nox2WConfigurationActivity.class, next).setup();
            String ssid = enterWifi(config);
            // Dismissed so a later latest-dialog check does not find this one again.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof BindResultDialog);
            ShadowDialog.getLatestDialog().dismiss();

            Device device = GlobalInfo.user.getDevice(type);
            // The bound device's id equals the peripheral's advertised name.
            assertEquals(name, device.deviceId);
            // The SSID is stored per user under wifi_name plus the type code, e.g. wifi_name12 for
            // type 12.
            assertEquals(ssid, SPUtils.getWithUserId("wifi_name" + type, ""));
            // the address the app's multicast search finds on this Wi-Fi (not every machine carries multicast)
            SPUtils.saveWithUserIdAndDeviceType(type, "nox2_temp_ip", WifiNoxDevice.ip(type));

            // the control page offers the firmware the device reported once on the Wi-Fi
            SPUtils.saveWithUserId("key_control_selected_device_type", (int) type);
            // Cleared so the dialog the next lines wait for is not suppressed by an earlier
            // iteration.
            GlobalInfo.mClickedCloseUpdate = false;
            // The controller is not kept; only the dialog the page shows is checked.
            Robolectric.buildActivity(DevicesControlCenterActivity.class).setup();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
            ShadowDialog.getLatestDialog().dismiss();

            // the detail page after the set-up: over Wi-Fi, with the Wi-Fi MAC
            NoxBleDetalActivity page = detail(device).get();
            // subTitle joins every text of the row, so contains matches the value wherever it sits
            // in the row.
            assertTrue(subTitle(page, R.id.nox_setting2_si_mac_address).contains("c0ffee0001"));
            // The firmware row carries the have-new-update text because setUp parsed an offered
            // version.
            assertTrue(subTitle(page, R.id.nox_setting2_si_fireware_ver).contains(page.getString(R.string.have_new_update)));

            // the firmware row, "Update now", the upgrade over Wi-Fi
            page.findViewById(R.id.nox_setting2_si_fireware_ver).performClick();
            FirmwareUpdateActivity update = Robolectric.buildActivity(FirmwareUpdateActivity.class,
                    shadowOf(page).getNextStartedActivity()).setup().get();
            update.findViewById(R.id.btn_firmware_update).performClick();
            // The firmware page starts the upgrade screen for a result; the screen is built from
            // that intent.
            final Nox2WUpgradeActivity upgrade = Robolectric.buildActivity(Nox2WUpgradeActivity.class,
                    shadowOf(update).getNextStartedActivityForResult().intent).setup().get();
            // Waits on either final tag so a failed upgrade fails the assertion below instead of
            // timing out.
            waitFor(() -> "update_success".equals(upgrade.findViewById(R.id.btn_ok).getTag())
                    || "updating_failed".equals(upgrade.findViewById(R.id.btn_ok).getTag()));
            assertEquals("update_success", upgrade.findViewById(R.id.btn_ok).getTag());
            // Reloads the account's devices so the version checked next is the one stored after
            // the upgrade.
            JobTests.loadDevices();
            // Matches the 1.2f the downgrade below starts from.
            assertEquals("1.20", GlobalInfo.user.getDevice(type).versionName);

            // the device goes back to 0.80 for other tests, installed as the app polls its status
            Nox2WManager manager = (Nox2WManager) DeviceManager.getManager(page, device);
            manager.updateFireware(1.2f, 0.8f, (byte) 1, "");
            // Gives the device half a second before the two status polls.
            Thread.sleep(500);
            manager.updateStatusGet();
            manager.updateStatusGet();
            // Dropped so the next iteration, or the next test, links afresh.
            manager.disconnect();
        }
    }

    /** A Nox2W or NoxSA-W bound earlier (firmware 0.80) on this Wi-Fi, its address cached; the account's devices loaded. */
    private static Device bound(short type) throws Exception {
        // Binds straight through the bind URL instead of the BLE flow; the reply's status must be
        // 0.
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("deviceId", BleDevices.name(type));
        args.put("deviceType", type);
        args.put("deviceName", BleDevices.name(type));
        args.put("deviceVersion", "0.80");
        assertEquals(0, new JSONObject(NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, args)).getInt("status"));
        // Caches the device's Wi-Fi address, so the app links over TCP without its multicast
        // search.
        SPUtils.saveWithUserIdAndDeviceType(type, "nox2_temp_ip", WifiNoxDevice.ip(type));
        // Unlike the other keys, the BLE address key carries only the type code and no user id,
        // e.g. key_ble_mac_address23.
        SPUtils.save("key_ble_mac_address" + type, BleDevices.address(type));
        // Loads the device list so GlobalInfo.user holds the device returned next.
        JobTests.loadDevices();
        return GlobalInfo.user.getDevice(type);
    }

    /** The detail page as the device list opens it (extra_device_type, extra_device), once on Wi-Fi with the device. */
    private static ActivityController<NoxBleDetalActivity> detail(Device device) throws Exception {
        ActivityController<NoxBleDetalActivity> detail = Robolectric.buildActivity(NoxBleDetalActivity.class,
                new Intent().putExtra("extra_device_type", device.deviceType).putExtra("extra_device", device)).setup();
        // Fetches the device's manager through the application context; the wait ends only when it
        // is connected and its link is TCP, so callers always act on a Wi-Fi link.
        final DeviceManager manager = DeviceManager.getManager(RuntimeEnvironment.getApplication(), device);
        waitFor(() -> manager.isConnected() && manager.mConnectType == DeviceManager.ConnectType.TCP);
        return detail;
    }

    /**
     * Collects every text under the row, each prefixed with '|'; a row holding "Device ID" and
     * "abc" gives "|Device ID|abc". Callers only test contains on it.
     */
    private static String subTitle(android.app.Activity activity, int row) {
        android.view.ViewGroup item = (android.view.ViewGroup) activity.findViewById(row);
        StringBuilder texts = new StringBuilder();
        collect(item, texts);
        return texts.toString();
    }

    /**
     * Depth-first: a TextView, Button included, is appended and not descended into; other
     * non-group views add nothing.
     */
    private static void collect(android.view.View v, StringBuilder texts) {
        if (v instanceof android.widget.TextView) {
            texts.append('|').append(((android.widget.TextView) v).getText());
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void detailShowsTheDeviceOnWifiWithItsPushedSettings() throws Exception {
        for (short type : TYPES) {
            // Both types stay bound to the one account until tearDown.
            Device device = bound(type);
            // linked over Wi-Fi; at that login the Nox2W's output is read and kept
            ActivityController<NoxBleDetalActivity> detail = detail(device);
            NoxBleDetalActivity page = detail.get();
            // The wireless auto row is checked for type 12 only.
            if (type == 12) {
                waitFor(() -> SPUtils.getWithUserId("wireless_auto_mode_12", 0).intValue() == 1);
                // The stored value may arrive after the page was built, so it is paused and
                // resumed before its row is read.
                detail.pause().resume();
                assertTrue(subTitle(page, R.id.nox_setting2_si_wireless_auto).contains(page.getString(R.string.wirless_method_bluetooth)));
            }
            // The device id row shows the peripheral's name, as bound used it for deviceId.
            assertTrue(subTitle(page, R.id.nox_setting2_si_device_id).contains(BleDevices.name(type)));
        }
    }

    @Test
    public void wifiRowSendsTheNewNetworkOverBleAndGoesBackToTheDetail() throws Exception {
        for (short type : TYPES) {
            NoxBleDetalActivity page = detail(bound(type)).get();
            page.findViewById(R.id.nox_setting2_si_changewifi).performClick();
            Intent next = shadowOf(page).getNextStartedActivity();
            assertEquals(Nox2WConfigurationActivity.class.getName(), next.getComponent().getClassName());
            final ActivityController<Nox2WConfigurationActivity> config = Robolectric.buildActivity(Nox2WConfigurationActivity.class, next).setup();
            String ssid = enterWifi(config);
            // The configuration screen's start of the detail page marks the end of the change.
            waitFor(() -> shadowOf(config.get()).peekNextStartedActivity() != null);
            assertEquals(NoxBleDetalActivity.class.getName(), shadowOf(config.get()).getNextStartedActivity().getComponent().getClassName());
            // the device joined it (its status was polled) and the cloud keeps its name
            JSONObject listed = new JSONObject(NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null)).getJSONArray("data").getJSONObject(0);
            assertEquals(ssid, listed.getString("wifiName"));
            // Per-user flag keyed by type, e.g. wifi_name_change_result12, and false when unset.
            assertTrue(SPUtils.getWithUserId("wifi_name_change_result" + type, false));
        }
    }

    /**
     * Unbinding needs only deviceId and deviceType; deviceType is read as an int.
     */
    private static HashMap<String, Object> args(JSONObject device) throws Exception {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("deviceId", device.getString("deviceId"));
        args.put("deviceType", device.getInt("deviceType"));
        return args;
    }

    @Test
    public void factoryResetOverWifiLeadsToTheWifiSetUp() throws Exception {
        for (short type : TYPES) {
            NoxBleDetalActivity page = detail(bound(type)).get();
            page.findViewById(R.id.nox_setting2_si_restore_factory).performClick();
            Intent next = shadowOf(page).getNextStartedActivity();
            assertEquals(RestoreFactorySettingsActivity.class.getName(), next.getComponent().getClassName());
            final RestoreFactorySettingsActivity reset = Robolectric.buildActivity(RestoreFactorySettingsActivity.class, next).setup().get();
            // Reset goes over the Wi-Fi link that detail waited for.
            reset.findViewById(R.id.restore_bt_reset).performClick();
            // step 2 opens on the device's reply
            waitFor(() -> shadowOf(reset).peekNextStartedActivity() != null);
            Intent step2 = shadowOf(reset).getNextStartedActivity();
            assertEquals(RestoreFactorySettings2Activity.class.getName(), step2.getComponent().getClassName());
            RestoreFactorySettings2Activity second = Robolectric.buildActivity(RestoreFactorySettings2Activity.class, step2).setup().get();
            // Step 2's next button leads straight to set-up, with no wait for the device.
            second.findViewById(R.id.restore_bt_reset_next).performClick();
            Intent setUp = shadowOf(second).getNextStartedActivity();
            assertEquals(Nox2WConfigurationActivity.class.getName(), setUp.getComponent().getClassName());
            // The set-up screen receives the Device as a serializable extra and must carry this
            // iteration's type.
            assertEquals(type, ((Device) setUp.getSerializableExtra("extra_device")).deviceType);
        }
    }

    /**
     * Linear search for the first BleDevice whose deviceName equals name; -1 while the adapter is
     * null or holds no match, which waitFor polls on. Calling equals on name keeps a null
     * deviceName from throwing.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (name.equals(((com.renledex.xiangshui.devicemanager.ble.BleDevice) list.getAdapter().getItem(i)).deviceName)) {
                return i;
            }
        }
        return -1;
    }
}
