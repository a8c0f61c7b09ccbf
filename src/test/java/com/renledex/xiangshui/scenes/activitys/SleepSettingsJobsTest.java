/*
 * Walks the settings screens reached from the sleep scene and checks that results passed back
 * through onActivityResult reach the screen that opened them. Each test binds devices or changes
 * scene 100's sleep-aid, alarm or monitor device, then builds SettingsActivity-style screens in
 * turn and hands one screen's result to the one before it with receiveResult. crossed copies an
 * intent through a Parcel, as a cross-activity hand-off would, so a screen that changes its extras
 * can't change the caller's copy. setUp signs up a new account and loads scene info from the
 * server, and tearDown resets the static scene, monitor, device and scene-list state that tests
 * change.
 */
package com.renledex.xiangshui.scenes.activitys;

import static com.renledex.xiangshui.JobTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.hosts.BleDevices;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings reached from the sleep scene's screens and the monitor's status on the sleep
 * screen, against the cloud and BLE stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepSettingsJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    @Before
    public void setUp() throws Exception {
        JobTests.bindDeviceService();
        HomeFragment.sceneItems.clear();
        HomeFragment.selectScenePos = -1;
        // Devices bound by a previous test would otherwise stay on the shared user and change
        // which device each scene resolves to.
        GlobalInfo.user.clearDevice();
        assertEquals(0, JobTests.signUp("set" + System.nanoTime() + "@mail.example").getInt("status"));
        // Scenes are parsed from a live request to URL_SCENE_INFO, so getScene(100) below works on
        // this account's scenes.
        assertTrue(SceneUtils.parseSceneInfos(NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null)));
    }

    @After
    public void tearDown() {
        GlobalInfo.setSceneStatus(false);
        // The monitor-working flag is static and is set by the Z4 test; leaving it true would
        // change what the next sleep screen shows.
        GlobalInfo.isMonitorDeviceWorking = false;
        CentralManager central = SceneUtils.getCenteralManager(RuntimeEnvironment.getApplication(), 100);
        central.setCurSleepAidAlbumMusic(null);
        central.release();
        GlobalInfo.user.clearDevice();
        User.scenes.clear();
    }

    /** The intent as the other screen gets it on a phone: its extras copied, not shared. */
    private static Intent crossed(Intent intent) {
        Parcel p = Parcel.obtain();
        // writeToParcel flattens the intent and all its extras, so Serializable extras are
        // deserialized into new objects when they are read back.
        intent.writeToParcel(p, 0);
        // Reading starts wherever the write left off, so the position must be reset to the start
        // or createFromParcel would read past the data.
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        // Returns the Parcel to its pool; the copy no longer depends on it.
        p.recycle();
        return copy;
    }

    @Test
    public void sleepScreenSettingsOpenTheHubAndRedrawAfterTheDeviceChoice() throws Exception {
        SleepActivity sleep = Robolectric.buildActivity(SleepActivity.class,
                new Intent().putExtra("extra_from", "MainActivity")).setup().get();
        sleep.findViewById(R.id.iv_setting).performClick();
        ShadowActivity.IntentForResult hub = shadowOf(sleep).getNextStartedActivityForResult();
        assertEquals(SleepSetActivity.class.getName(), hub.intent.getComponent().getClassName());
        // This request code lets the sleep screen tell the settings hub's result apart from other
        // results.
        assertEquals(1030, hub.requestCode);

        SleepSetActivity sleepSet = Robolectric.buildActivity(SleepSetActivity.class, hub.intent).setup().get();
        sleepSet.findViewById(R.id.smart_mode_setting).performClick();
        ShadowActivity.IntentForResult smart = shadowOf(sleepSet).getNextStartedActivityForResult();
        assertEquals(SmartModeSettingActivity.class.getName(), smart.intent.getComponent().getClassName());
        // the new device choice came with another sleep-aid album
        Music chosen = new Music();
        chosen.albumName = "Ocean Waves";
        // The album is set on the manager before any results come back, because the sleep screen
        // reads the name from the manager when it redraws.
        SceneUtils.getCenteralManager(sleep, 100).setCurSleepAidAlbumMusic(chosen);
        // RESULT_OK from the device-choice screen is what makes the hub finish and pass the result
        // up.
        shadowOf(sleepSet).receiveResult(smart.intent, Activity.RESULT_OK, null);
        assertTrue(sleepSet.isFinishing());

        // The hub's own result code is forwarded, so the sleep screen reacts to whatever the hub
        // set rather than to a code chosen by the test.
        shadowOf(sleep).receiveResult(hub.intent, shadowOf(sleepSet).getResultCode(), null);
        assertEquals("-Ocean Waves-", ((TextView) sleep.findViewById(R.id.tv_album_name)).getText().toString());
    }

    @Test
    public void anotherSleepAidChosenOnTheSleepScreenSendsTheUserHomeForItsAlbums() throws Exception {
        // Device type 24 with an SAB- name; the nanoTime suffix keeps each bound device id unique.
        Device lamp = JobTests.bindDevice("SAB-" + System.nanoTime(), 24);
        SceneUtils.getScene(100).changeSleepAidDevice(lamp.deviceId, (short) 24);
        // Home album (the NoxSA-B as sleep aid) -> sleep screen
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Gallery gallery = (Gallery) main.findViewById(R.id.gallery_scenes);
        // Albums must be loaded and an item laid out before the click, or the gallery has nothing
        // to open.
        waitFor(() -> HomeFragment.sceneItems.size() > 0 && gallery.getSelectedView() != null);
        gallery.performItemClick(gallery.getSelectedView(), 0, 0);
        SleepActivity sleep = Robolectric.buildActivity(SleepActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // gear -> Choose devices -> the phone -> save
        sleep.findViewById(R.id.iv_setting).performClick();
        ShadowActivity.IntentForResult hub = shadowOf(sleep).getNextStartedActivityForResult();
        SleepSetActivity sleepSet = Robolectric.buildActivity(SleepSetActivity.class, hub.intent).setup().get();
        sleepSet.findViewById(R.id.smart_mode_setting).performClick();
        ShadowActivity.IntentForResult smart = shadowOf(sleepSet).getNextStartedActivityForResult();
        final SmartModeSettingActivity devices = Robolectric.buildActivity(SmartModeSettingActivity.class, smart.intent).setup().get();
        devices.findViewById(R.id.rb_sleephelper_phone).performClick();
        // Header child 2 is the save action in this layout; the test waits for the screen to
        // finish, since saving completes before it closes.
        devices.mHeaderView.getChildAt(2).performClick();
        waitFor(() -> devices.isFinishing());
        // The results are passed back in the same order the screens were opened: the device
        // screen's result goes to the hub, then the hub's result goes to the sleep screen.
        shadowOf(sleepSet).receiveResult(smart.intent, shadowOf(devices).getResultCode(), null);
        shadowOf(sleep).receiveResult(hub.intent, shadowOf(sleepSet).getResultCode(), null);

        // Home cleared the NoxSA-B's album: the sleep screen goes back for one of the phone
        assertTrue(sleep.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(sleep).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherSleepAidLeftUnsavedKeepsTheAlarmDevice() throws Exception {
        Device lamp = JobTests.bindDevice("SAB-" + System.nanoTime(), 24);
        SceneUtils.getScene(100).changeSleepAidDevice(lamp.deviceId, (short) 24);
        // Setting the alarm device as well makes the check below show that leaving without saving
        // affects neither setting.
        SceneUtils.getScene(100).changeAlarmDevice(lamp.deviceId, (short) 24);
        // SleepSetActivity smart_mode_setting (1030): the phone as sleep aid, then Back and "don't save"
        SmartModeSettingActivity devices = Robolectric.buildActivity(SmartModeSettingActivity.class).setup().get();
        devices.findViewById(R.id.rb_sleephelper_phone).performClick();
        devices.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The dialog's left button discards the phone choice, so both device types must still be
        // 24 afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_left).performClick();
        assertTrue(devices.isFinishing());
        assertEquals(24, SceneUtils.getScene(100).getSleepAidDeviceType());
        assertEquals(24, SceneUtils.getScene(100).getAlarmDeviceType());
    }

    @Test
    public void noxSaLiveLightAndAromaComeBackToItsSleepAidSettings() throws Exception {
        Device lamp = JobTests.bindDevice("SAB-" + System.nanoTime(), 24);
        SceneUtils.getScene(100).changeSleepAidDevice(lamp.deviceId, (short) 24);
        // Home item_sleepaid_setting / SleepFragment iv_sleep_aid_setting: extra_light_type 1
        NoxSaSleepAidSettingActivity aid = Robolectric.buildActivity(NoxSaSleepAidSettingActivity.class,
                new Intent().putExtra("extra_light_type", 1)).setup().get();
        aid.findViewById(R.id.si_sleepaid_light).performClick();
        ShadowActivity.IntentForResult live = shadowOf(aid).getNextStartedActivityForResult();
        assertEquals(NoxSaSettingActivity.class.getName(), live.intent.getComponent().getClassName());
        assertEquals(1020, live.requestCode);
        // The config is sent serialized, and it must still show CLOSE before the live screen
        // changes anything.
        SleepSceneConfig sent = (SleepSceneConfig) live.intent.getSerializableExtra("extra_sleepaid_config");
        assertEquals(INoxManager.AromatherapySpeed.CLOSE, sent.aromatherapySpeed);

        // live: aroma Fast, brightness dragged to 70
        NoxSaSettingActivity noxSa = Robolectric.buildActivity(NoxSaSettingActivity.class, crossed(live.intent)).setup().get();
        noxSa.findViewById(R.id.rb_fast).performClick();
        SeekBar bar = (SeekBar) noxSa.findViewById(R.id.sb_brightness_progress);
        // The start and stop tracking calls wrap setProgress the way a finger drag does; a
        // listener that applies the change on stop would miss a bare setProgress.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(70);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        noxSa.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(noxSa).getResultCode());
        // The result intent is copied as well, so the sleep-aid screen works on its own config
        // object.
        shadowOf(aid).receiveResult(live.intent, Activity.RESULT_OK, crossed(shadowOf(noxSa).getResultIntent()));
        // the sleep-aid settings show what they now hold
        assertTrue(((RadioButton) aid.findViewById(R.id.rb_fast)).isChecked());
        assertEquals(70, ((SeekBar) aid.findViewById(R.id.sb_brightness_progress)).getProgress());

        // the returned aroma speed is an unsaved change: leaving asks whether to save it
        aid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back is held off because the returned settings differ from what was saved, so a save
        // dialog shows instead.
        assertFalse(aid.isFinishing());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask != null && ask.isShowing());
    }

    @Test
    public void sleepScreenShowsTheZ4MonitoringOnceTheSceneStarts() throws Exception {
        // try/finally stops the BLE devices even when an assertion fails, so they don't stay
        // running into later tests.
        BleDevices.start();
        try {
            Device z4 = JobTests.bindDevice("Z4-" + System.nanoTime(), 22);
            // The address comes from BleDevices for type 22, so the central manager can connect to
            // the started device.
            z4.address = BleDevices.address((short) 22);
            SceneUtils.getScene(100).changeMonitorDevice(z4.deviceId, (short) 22);
            // Home's sleep button, once the albums are in
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            final CentralManager central = SceneUtils.getCenteralManager(main, 100);
            waitFor(() -> HomeFragment.sceneItems.size() > 0 && central.getConnectionState() == CONNECTION_STATE.CONNECTED);
            // Home asks the connected Z4 for its collect status half a second later: not yet
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(GlobalInfo.isMonitorDeviceWorking);
            // A single tap starts the scene here, whereas the phone-monitor tests in SleepJobsTest
            // need two.
            main.findViewById(R.id.iv_sleep).performClick();
            waitFor(() -> GlobalInfo.getSceneStatus());
            SleepActivity sleep = Robolectric.buildActivity(SleepActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            final TextView monitor = (TextView) sleep.findViewById(R.id.tv_monitor_device);
            // The expected text is built from the same string resource and SleepUtil name for type
            // 22, so only the status is checked and not the wording.
            final String working = sleep.getString(R.string.is_monitoring, SleepUtil.getDeviceTypeName((short) 22));
            waitFor(() -> working.equals(monitor.getText().toString()));
        } finally {
            BleDevices.stop();
        }
    }
}
