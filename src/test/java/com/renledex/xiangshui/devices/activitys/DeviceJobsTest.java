/*
 * Runs the screens for adding, binding and removing devices in Robolectric, started the way their
 * callers start them, against CloudServer and, where needed, the BLE peripherals of BleDevices. In
 * setUp each test signs up a new account and loads its scenes. tearDown clears the user's devices
 * and the static scene list, so no binding carries into the next test. Most tests build an
 * activity with its caller's intent extras, click a view and check the target and extras of the
 * next started intent. Several tests first bind a device through JobTests.bindDevice and use
 * waitFor until background work finishes.
 */
package com.renledex.xiangshui.devices.activitys;

import static com.renledex.xiangshui.JobTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.hosts.BleDevices;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Adding, binding and removing devices: the screens as their callers start them, against the cloud
 * stand-in and the BLE peripherals behind Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; every test's sign-up and bindings go through it.
        CloudServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // AppManager binds DeviceService when it is created
        Application app = RuntimeEnvironment.getApplication();
        JobTests.bindDeviceService();
        // the BLE helper outlives tests; a scan whose stop task went with an earlier test's looper ends here
        com.renledex.xiangshui.devicemanager.ble.BleHelper.getInstance(app).stopScan();
        GlobalInfo.user.clearDevice();
        // a new account, signed in, with its scenes
        assertEquals(0, JobTests.signUp("dev" + System.nanoTime() + "@mail.example").getInt("status"));
        // Loads the account's scenes, on which the checks of scene 100 below depend.
        assertTrue(SceneUtils.parseSceneInfos(NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null)));
    }

    @After
    public void tearDown() {
        GlobalInfo.user.clearDevice();
        // User.scenes is static, so without this it would keep the previous account's scenes.
        User.scenes.clear();
    }

    /** Clicks the catalogue item of that product name (its title's clickable parent). */
    private static void clickProduct(android.app.Activity activity, String name) {
        View v = JobTests.findText(activity.getWindow().getDecorView(), name);
        // Climbs from the matched title to the first ancestor with a click listener, which is the
        // view that is clicked.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    @Test
    public void scannedSleepDotIsBoundMonitorsTheSceneAndTheDialogOpensItsSchedule() throws Exception {
        // The peripherals run only for this test and are stopped in finally, so a failed assertion
        // still stops them.
        BleDevices.start();
        try {
            // AddMilkyStep2Activity forwards deviceType
            final SearchBleDeviceActivity search = Robolectric.buildActivity(SearchBleDeviceActivity.class,
                    new Intent().putExtra("deviceType", (short) 10)).setup().get();
            final ListView list = (ListView) search.findViewById(R.id.list);
            // The list fills from the scan in the background; the first scanned item is then
            // clicked.
            waitFor(() -> list.getAdapter().getCount() > 0);
            list.performItemClick(null, 0, 0);

            // the cloud offers newer firmware: the upgrade comes first; left, the bind goes on
            waitFor(() -> shadowOf(search).peekNextStartedActivityForResult() != null);
            Intent upgrade = shadowOf(search).getNextStartedActivityForResult().intent;
            assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
            shadowOf(search).receiveResult(upgrade, android.app.Activity.RESULT_CANCELED, null);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof BindResultDialog);

            // Binding type 10 must add the device and also make it the monitor of scene 100.
            assertTrue(GlobalInfo.user.hasDevice((short) 10));
            assertEquals(10, SceneUtils.getMonitorDeviceType(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // OK in the result dialog must open the sleep-time screen, marked as coming from the
            // bind.
            dialog.findViewById(R.id.btn_ok).performClick();
            Intent next = shadowOf(search).getNextStartedActivity();
            assertEquals(SetSleepTimeActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("bindDevice", next.getStringExtra("extra_from"));
        } finally {
            BleDevices.stop();
        }
    }

    @Test
    public void deviceListStoresTheSleepDotScheduleOnTheSleepDot() throws Exception {
        Device dot = JobTests.bindDevice("DOT-" + System.nanoTime(), 10);
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("deviceId", dot.deviceId);
        args.put("deviceType", 10);
        args.put("sceneId", 100);
        args.put("flag", 1);
        args.put("startHour", 22);
        args.put("endHour", 6);
        // Stores a 22-to-6 schedule for the dot in scene 100 through the cloud before the device
        // list opens.
        NetUtils.post(WebUrlConfig.URL_SET_AUTO_START_CONFIG, args);

        // Mine mine_item_device: no extras; the scene's monitor is still the phone
        Robolectric.buildActivity(DeviceActivity.class).setup();
        // Fetched once; the wait below needs the list to fill in autoStart on this same Device
        // object.
        final Device shown = GlobalInfo.user.getDevice((short) 10);
        waitFor(() -> shown.autoStart != null);
        assertEquals(22, shown.autoStart.startHour);
    }

    @Test
    public void catalogueRefusesASecondMonitorOfAKindAndOpensTheInstallPage() throws Exception {
        JobTests.bindDevice("RESTON-" + System.nanoTime(), 1);
        // DeviceActivity "+": extra_from DeviceActivity
        SelectDeviceActivity2 select = Robolectric.buildActivity(SelectDeviceActivity2.class,
                new Intent().putExtra("extra_from", "DeviceActivity")).setup().get();
        // Opening the catalogue from the device list records that origin in shared preferences.
        assertEquals("add_device_from_add_device_list", select.mSp.getString("add_device_from_key", ""));

        clickProduct(select, "RestOn");
        // With a RestOn bound, choosing RestOn again starts nothing.
        assertNull(shadowOf(select).getNextStartedActivity());

        clickProduct(select, "Sleep Dot");
        Intent next = shadowOf(select).getNextStartedActivity();
        // A Sleep Dot, type 10, is still accepted and leads to the install page carrying its type.
        assertEquals(AddBleDeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(10, next.getShortExtra("deviceType", (short) 0));
    }

    @Test
    public void pairedAudioGoesBackToTheDeviceListNamingTheOrigin() {
        BleDevice nox2 = new BleDevice();
        nox2.deviceType = 11;
        // BindResultDialog OK for 11/24/30: extra_device, extra_from
        BluetoothPairingGuideActivity guide = Robolectric.buildActivity(BluetoothPairingGuideActivity.class,
                new Intent().putExtra("extra_device", nox2).putExtra("extra_from", "add_device_from_add_device_list"))
                .setup().get();
        // The paired button must return to the device list, pass on the type and origin, and
        // finish the guide.
        guide.findViewById(R.id.tv_paired).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(11, next.getShortExtra("device_type_key", (short) 0));
        assertEquals("add_device_from_add_device_list", next.getStringExtra("extra_from"));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void deletingTheSleepAidUnbindsItAndGivesTheSceneBackToThePhone() throws Exception {
        Device nox2 = JobTests.bindDevice("NOX2-" + System.nanoTime(), 11);
        SceneSleep scene = (SceneSleep) SceneUtils.getScene(100);
        // Makes the Nox2 the sleep aid of scene 100 and sends the scene to the cloud; parsing the
        // reply replaces the local scenes, so the check below reads the cloud's copy.
        scene.changeSleepAidDevice(nox2.deviceId, nox2.deviceType);
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("scene", SceneUtils.toJson(scene));
        SceneUtils.parseSceneInfos(NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, args));
        assertEquals(11, SceneUtils.getSleepHelpDeviceType(100));

        // DeviceActivity row: extra_device_type, extra_device
        final NoxBleDetalActivity detail = Robolectric.buildActivity(NoxBleDetalActivity.class,
                new Intent().putExtra("extra_device_type", (short) 11).putExtra("extra_device", nox2)).setup().get();
        // Delete, then confirm in the dialog; the wait below holds until the screen finishes.
        detail.findViewById(R.id.nox_setting2_tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit_confirm).performClick();
        waitFor(() -> detail.isFinishing());

        // the task reloaded the account's devices and scenes from the cloud
        assertTrue(!GlobalInfo.user.hasDevice((short) 11));
        // With the aid unbound, scene 100 reports -1 as its sleep-aid type.
        assertEquals(-1, SceneUtils.getSleepHelpDeviceType(100));
    }

    @Test
    public void b502tInstallPageLeadsStraightToTheSearchAndTheDotThroughTheMilkyStep() {
        // SelectDeviceActivity2: deviceType
        AddBleDeviceActivity b502t = Robolectric.buildActivity(AddBleDeviceActivity.class,
                new Intent().putExtra("deviceType", (short) 17)).setup().get();
        // Type 17 shows the pillow-buckle tip and leads straight to the search, while type 10
        // below goes through the Milky step-two screen instead.
        assertEquals(b502t.getString(R.string.tips_install_pillow_buckle),
                ((TextView) b502t.findViewById(R.id.tv_tips)).getText().toString());
        b502t.findViewById(R.id.btn_next).performClick();
        Intent next = shadowOf(b502t).getNextStartedActivity();
        assertEquals(SearchBleDeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(17, next.getShortExtra("deviceType", (short) 0));

        AddBleDeviceActivity dot = Robolectric.buildActivity(AddBleDeviceActivity.class,
                new Intent().putExtra("deviceType", (short) 10)).setup().get();
        dot.findViewById(R.id.btn_next).performClick();
        assertEquals(AddMilkyStep2Activity.class.getName(),
                shadowOf(dot).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restOnScheduleIsSetNowOrLeftForLater() {
        BleDevice reston = new BleDevice();
        reston.deviceType = 1;
        // BindResultDialog OK for RestOn: device
        Intent start = new Intent().putExtra("device", reston);
        SetAutoStartActivity set = Robolectric.buildActivity(SetAutoStartActivity.class, start).setup().get();
        set.findViewById(R.id.set_now).performClick();
        Intent next = shadowOf(set).getNextStartedActivity();
        assertEquals(AutoStartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, ((Device) next.getSerializableExtra("device")).deviceType);

        // bound during sign-up: later goes to the home screen
        set.mSp.edit().putString("add_device_from_key", "add_device_from_register").commit();
        // The origin was written just before this click; the registration origin sends the user to
        // the home screen's tab 1.
        set.findViewById(R.id.tv_later_on).performClick();
        next = shadowOf(set).getNextStartedActivity();
        assertEquals(com.renledex.xiangshui.MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("tab", 0));
        assertTrue(set.isFinishing());
    }

    @Test
    public void sleepDotTimeIsSetOrLeftAtTheDefault() {
        BleDevice dot = new BleDevice();
        dot.deviceType = 10;
        // BindResultDialog OK for sleep dots: device, extra_from bindDevice
        Intent start = new Intent().putExtra("device", dot).putExtra("extra_from", "bindDevice");
        SetSleepTimeActivity set = Robolectric.buildActivity(SetSleepTimeActivity.class, start).setup().get();
        set.findViewById(R.id.set_now).performClick();
        Intent next = shadowOf(set).getNextStartedActivity();
        assertEquals(SleepTimeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(10, ((Device) next.getSerializableExtra("device")).deviceType);

        // With the device-list origin, the later button returns to the device list instead.
        set.mSp.edit().putString("add_device_from_key", "add_device_from_add_device_list").commit();
        set.findViewById(R.id.tv_later_on).performClick();
        assertEquals(DeviceActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        assertTrue(set.isFinishing());
    }

    @Test
    public void aromaRefillsAreListedOnlineAndOfflineTheNoNetworkViewShows() throws Exception {
        Device lamp = JobTests.bindDevice("SAW-" + System.nanoTime(), 23);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Kept so that the finally block can restore it; a null active network makes the screen
        // find no connection.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // NoxBleDetalActivity row sa_last_time: extra_device
        Intent start = new Intent().putExtra("extra_device", lamp);
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            AromaManagerActivity offline = Robolectric.buildActivity(AromaManagerActivity.class, start).setup().get();
            assertEquals(View.VISIBLE, offline.findViewById(R.id.no_net_ui).getVisibility());
        } finally {
            // Restored before the online check, and also when an offline assertion fails.
            shadowOf(cm).setActiveNetworkInfo(online);
        }
        AromaManagerActivity activity = Robolectric.buildActivity(AromaManagerActivity.class, start).setup().get();
        final android.widget.GridView grid = (android.widget.GridView) activity.findViewById(R.id.aroma_ptrlv_more);
        // Online, the grid fills once the list of refills arrives.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
    }

    @Test
    public void aromaLampDetailNamesItsTypeWhenOfflineAndOpensTheRefills() throws Exception {
        Device lamp = JobTests.bindDevice("SAW-" + System.nanoTime(), 23);
        // DeviceActivity row: extra_device_type, extra_device
        NoxBleDetalActivity detail = Robolectric.buildActivity(NoxBleDetalActivity.class,
                new Intent().putExtra("extra_device_type", (short) 23).putExtra("extra_device", lamp)).setup().get();
        ViewGroup firmware = (ViewGroup) detail.findViewById(R.id.nox_setting2_si_fireware_ver);
        // Offline, the firmware row shows not_connect formatted with the name for type 23, and the
        // factory-reset row stays visible.
        assertTrue(JobTests.findText(firmware, detail.getString(R.string.not_connect,
                com.renledex.xiangshui.utils.SleepUtil.getDeviceTypeName(23))) != null);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.nox_setting2_si_restore_factory).getVisibility());
        detail.findViewById(R.id.sa_last_time).performClick();
        assertEquals(AromaManagerActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSecondMonitorAfterBindingIsOfferedTheSceneChange() throws Exception {
        JobTests.bindDevice("DOT-" + System.nanoTime(), 10);
        // BindResultDialog.goDeviceActivity after binding: device_type_key, extra_from
        Intent afterBind = new Intent().putExtra("device_type_key", (short) 10)
                .putExtra("extra_from", "add_device_from_add_device_list");
        Robolectric.buildActivity(DeviceActivity.class, afterBind).setup();
        // With one monitor bound, the list opens without a warning dialog.
        assertNull(ShadowDialog.getLatestDialog());

        JobTests.bindDevice("RESTON-" + System.nanoTime(), 1);
        DeviceActivity list = Robolectric.buildActivity(DeviceActivity.class, afterBind).setup().get();
        // After a RestOn joins the dot, the same intent brings up the warning about several
        // monitors, and its right button opens the smart-mode settings.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(JobTests.findText(warning.getWindow().getDecorView(), list.getString(R.string.device_monitor_several)) != null);
        warning.findViewById(R.id.unified_btn_right).performClick();
        assertEquals(com.renledex.xiangshui.scenes.activitys.SmartModeSettingActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * PacedSystemClock is shadowed for this test only.
     */
    @Test
    @Config(shadows = JobTests.PacedSystemClock.class)
    public void ew201wJoinsTheWifiOverBleAndIsBound() throws Exception {
        BleDevices.start();
        try {
            // SearchBleDeviceActivity.go2Nox2WConfig: extra_device (the scanned EW201W), extra_from
            BleDevice ew = new BleDevice();
            ew.deviceType = 30;
            // The device's id and name both take the peripheral's name and its address the
            // peripheral's address, as a scan result would have them.
            ew.deviceId = ew.deviceName = BleDevices.name((short) 30);
            ew.address = BleDevices.address((short) 30);
            final EW201WConfigurationActivity config = Robolectric.buildActivity(EW201WConfigurationActivity.class,
                    new Intent().putExtra("extra_device", ew).putExtra("extra_from", "SearchBleDeviceActivity")).setup().get();
            // The configuration screen asks for the Wi-Fi credentials at once; returning them with
            // RESULT_OK lets the join go on over BLE until binding ends in the result dialog.
            Intent account = shadowOf(config).getNextStartedActivityForResult().intent;
            assertEquals(WifiAccountActivity.class.getName(), account.getComponent().getClassName());
            shadowOf(config).receiveResult(account, android.app.Activity.RESULT_OK,
                    new Intent().putExtra("extra_ssid", "HomeNet").putExtra("extra_psw", "password1"));
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof BindResultDialog);
            assertTrue(GlobalInfo.user.hasDevice((short) 30));
        } finally {
            BleDevices.stop();
        }
    }

    @Test
    public void aromaLampIsResetOverBleAndStepTwoReconnectsThenReturnsToTheDetail() throws Exception {
        BleDevices.start();
        // The previous id is kept and put back in finally, because the lamp's login needs id 1211.
        int userId = GlobalInfo.user.getUserId();
        // the lamp's login sends the signed-in user's id
        GlobalInfo.user.setUserId(1211);
        try {
            final Device lamp = JobTests.bindDevice("SAB-" + System.nanoTime(), 24);
            // Points the bound device at the peripheral's address so that the manager connects to
            // that peripheral.
            lamp.address = BleDevices.address((short) 24);
            // NoxBleDetalActivity row nox_setting2_si_restore_factory: extra_device
            final RestoreFactorySettingsActivity reset = Robolectric.buildActivity(RestoreFactorySettingsActivity.class,
                    new Intent().putExtra("extra_device", lamp)).setup().get();
            // Gets the manager for this lamp so the test can watch its connection state.
            final com.renledex.xiangshui.devicemanager.interfs.INoxManager manager =
                    (com.renledex.xiangshui.devicemanager.interfs.INoxManager) com.renledex.xiangshui.devicemanager.manager
                            .DeviceManager.getManager(reset, (BleDevice) lamp);
            // the screen connects when it opens; the reset is tapped once the lamp is on the link
            waitFor(() -> manager.getConnectionState() == com.renledex.xiangshui.devicemanager.CONNECTION_STATE.CONNECTED);
            reset.findViewById(R.id.restore_bt_reset).performClick();
            // Step two is started only after the reset has run in the background.
            waitFor(() -> shadowOf(reset).peekNextStartedActivity() != null);
            Intent step2 = shadowOf(reset).getNextStartedActivity();
            assertEquals(RestoreFactorySettings2Activity.class.getName(), step2.getComponent().getClassName());
            RestoreFactorySettings2Activity second = Robolectric.buildActivity(RestoreFactorySettings2Activity.class, step2)
                    .setup().get();
            // step 2 connects again after the reset's disconnect
            waitFor(() -> manager.getConnectionState() == com.renledex.xiangshui.devicemanager.CONNECTION_STATE.CONNECTED);
            // The next button on step two must return to the device detail.
            second.findViewById(R.id.restore_bt_reset_next).performClick();
            assertEquals(NoxBleDetalActivity.class.getName(),
                    shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        } finally {
            GlobalInfo.user.setUserId(userId);
            BleDevices.stop();
        }
    }
}
