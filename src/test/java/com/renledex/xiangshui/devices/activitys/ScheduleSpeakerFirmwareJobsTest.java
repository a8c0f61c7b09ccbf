/*
 * Starts CloudServer and NoxCloudSocket once for the class. Before each test it empties the
 * activity stack, releases the Nox manager, binds the device service, reports Wi-Fi and signs up a
 * fresh account, loading that account's id and scenes. The tests walk the screens as a user would:
 * saving a sleep dot's monitoring time and reading it back after the device list reloads, reading
 * the speaker name in the Bluetooth pairing guide, and binding a Nox by id, then checking for
 * firmware, accepting the prompt on the control page and following the upgrade until the cloud
 * reports the new version. tearDown resets the Nox manager, the type-2 version record, the update
 * flag and the user's devices and scenes.
 */
package com.renledex.xiangshui.devices.activitys;

import static com.renledex.xiangshui.JobTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.NoxUpgradeActivity;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.interfs.SleepCallBack;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.control.activity.DevicesControlCenterActivity;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.hosts.NoxCloudSocket;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A sleep dot's monitoring time read back after saving, the Nox 2's speaker name in the pairing
 * guide and a Nox1's firmware prompt and upgrade through the cloud, against the
 * cloud and socket stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleSpeakerFirmwareJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        CloudServer.start();
        NoxCloudSocket.start();
    }

    @AfterClass
    public static void stopSocket() {
        NoxCloudSocket.stop();
    }

    @Before
    public void setUp() throws Exception {
        // screens that earlier test classes left on the application's static stack are gone with their sandbox
        while (SleepaceApplication.getInstance().popActivity() != null) {
        }
        Application app = RuntimeEnvironment.getApplication();
        // a Nox manager that an earlier test class left behind, with its device and link
        NoxManager.getInstance(app).release();
        JobTests.bindDeviceService();
        JobTests.onWifi();
        // Reset here and in tearDown, because the firmware test waits for the update prompt.
        GlobalInfo.mClickedCloseUpdate = false;
        // a new account, signed in, with its scenes
        GlobalInfo.user = new User();
        // System.nanoTime makes the sign-up address unique, so each test gets a new account.
        JSONObject reply = JobTests.signUp("sched" + System.nanoTime() + "@mail.example");
        // The account id is read from data.user.userId in the sign-up reply.
        GlobalInfo.user.setUserId(reply.getJSONObject("data").getJSONObject("user").getInt("userId"));
        // Fetches the new account's scenes with no form fields; parsing must succeed before any
        // test runs.
        assertTrue(SceneUtils.parseSceneInfos(NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null)));
    }

    @After
    public void tearDown() {
        NoxManager.getInstance(RuntimeEnvironment.getApplication()).release();
        GlobalInfo.getDeviceVersion((short) 2).curVerCode = 0;
        GlobalInfo.getDeviceVersion((short) 2).newVerCode = 0;
        GlobalInfo.mClickedCloseUpdate = false;
        GlobalInfo.user.clearDevice();
        User.scenes.clear();
    }

    @Test
    public void sleepDotTimeSavedFromTheDetailPageIsShownThereAfterTheListReadsItBack() throws Exception {
        // The unique id keeps this type-10 sleep dot from clashing with devices bound in other
        // runs.
        JobTests.bindDevice("DOT-" + System.nanoTime(), 10);

        // Me -> My devices -> the sleep dot -> monitoring time
        DeviceActivity list = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        // Position 0 is the account's only device, the sleep dot just bound.
        list.onItemClick(null, null, 0, 0);
        SleepDotDetailActivity detail = Robolectric.buildActivity(SleepDotDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.si_monitor_time).performClick();
        final SleepTimeActivity time = Robolectric.buildActivity(SleepTimeActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        TimePicker start = (TimePicker) time.findViewById(R.id.tp_start);
        start.setCurrentHour(21);
        start.setCurrentMinute(30);
        TimePicker end = (TimePicker) time.findViewById(R.id.tp_end);
        end.setCurrentHour(6);
        end.setCurrentMinute(45);
        time.findViewById(R.id.btn_save).performClick();
        // The screen finishes once the save has completed.
        waitFor(() -> time.isFinishing());

        // next sign-in: the list reads the window back from the cloud, the detail page shows it
        JobTests.loadDevices();
        final DeviceActivity again = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        // The reloaded list fills in the schedule asynchronously, so the test waits for it before
        // opening the detail page.
        waitFor(() -> GlobalInfo.user.getDevice((short) 10).autoStart != null);
        again.onItemClick(null, null, 0, 0);
        SleepDotDetailActivity shown = Robolectric.buildActivity(SleepDotDetailActivity.class,
                shadowOf(again).getNextStartedActivity()).setup().get();
        SettingItem row = (SettingItem) shown.findViewById(R.id.si_monitor_time);
        // A start of 21:30 and an end of 06:45 must read "21:30-06:45", with the hour zero-padded.
        assertEquals("21:30-06:45", ((TextView) row.getChildAt(1)).getText().toString());
    }

    @Test
    public void nox2PairingGuideNamesTheSpeakerTheUpgradeNames() {
        BleDevice nox2 = new BleDevice();
        // Only the type is set; no id or name is needed for the guide text.
        nox2.deviceType = 11;
        // BindResultDialog OK for 11/24/30: extra_device, extra_from
        BluetoothPairingGuideActivity guide = Robolectric.buildActivity(BluetoothPairingGuideActivity.class,
                new Intent().putExtra("extra_device", nox2).putExtra("extra_from", "add_device_from_add_device_list"))
                .setup().get();
        // UpgradeActivity names the Nox 2's speaker "Nox 902B Music" (and its id's last three digits)
        String tips = ((TextView) guide.findViewById(R.id.tv_tips)).getText().toString();
        // The name must appear inside double quotes in the tips text.
        assertTrue(tips, tips.contains("\"Nox 902B Music\""));
    }

    @Test
    public void nox1BoundByIdIsOfferedItsFirmwareOnTheControlPageAndUpgradedThroughTheCloud() throws Exception {
        // nanoTime modulo 10^12, zero-padded to 12 digits, gives "N1" plus 12 digits; for example,
        // 1234567 becomes N1000001234567.
        final String id = "N1" + String.format("%012d", System.nanoTime() % 1000000000000L);
        // ConnectNoxWiFiFailActivity forwards its extras to the hand configuration's second step
        final NoxHandConfiguration2Activity hand = Robolectric.buildActivity(NoxHandConfiguration2Activity.class,
                new Intent().putExtra("deviceType", (short) 2).putExtra("ssid", "Home")).setup().get();
        ((EditText) hand.findViewById(R.id.et_device_id)).setText(id);
        hand.findViewById(R.id.btn_bind).performClick();
        // The bind result dialog appears once binding has finished.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BindResultDialog);
        // Binding also fills the type-2 version record, here with 1.00.
        assertEquals("1.00", GlobalInfo.getDeviceVersion((short) 2).curVerName);

        // the start-up update check learns the newest firmware
        final boolean[] checked = new boolean[1];
        CheckUpdateUtil.checkUpdate(new SleepCallBack() {
            @Override
            public void sleepCallBack(int code, Object data) {
                checked[0] = code == 0;
            }
        }, hand);
        waitFor(() -> checked[0]);

        // the control page connects the Nox through the cloud socket; coming back to it, the prompt shows
        ActivityController<DevicesControlCenterActivity> controller =
                Robolectric.buildActivity(DevicesControlCenterActivity.class).setup();
        // Gets the manager for the bound type-2 device, then waits until it is both connected and
        // online.
        final NoxManager manager = (NoxManager) DeviceManager.getManager(hand, GlobalInfo.user.getDevice((short) 2));
        waitFor(() -> manager.isConnected() && manager.isNoxOnline());
        // Pausing and resuming the same controller is how the test returns to the page.
        controller.pause().resume();
        // The bind dialog stays the latest until the prompt replaces it, so the wait excludes it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof BindResultDialog));
        DevicesControlCenterActivity center = controller.get();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Finds the prompt's button by its upgrade label and clicks it.
        JobTests.findButton(prompt.getWindow().getDecorView(), center.getString(R.string.uikit_upgrade)).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(center).getNextStartedActivityForResult();
        assertEquals(NoxUpgradeActivity.class.getName(), forResult.intent.getComponent().getClassName());

        final NoxUpgradeActivity upgrade = Robolectric.buildActivity(NoxUpgradeActivity.class, forResult.intent).setup().get();
        // The upgrade screen sets RESULT_OK once the firmware update is done.
        waitFor(() -> shadowOf(upgrade).getResultCode() == Activity.RESULT_OK);
        assertEquals("1.20", shadowOf(upgrade).getResultIntent().getStringExtra("curVerName"));
        // the Nox now reports the new firmware to the cloud
        JobTests.loadDevices();
        // After the reload the version record shows 1.20, the same value the upgrade screen
        // returned.
        assertEquals("1.20", GlobalInfo.getDeviceVersion((short) 2).curVerName);
    }
}
