/*
 * Runs EW201W lamp scenarios under Robolectric, both through direct manager calls and through real
 * activities driven by clicks: the control center, the time-set page and the wake-up clock page.
 * userWithLamp prepares the user, the peripherals, DeviceService and the manager, and registers a
 * callback that copies every CallbackData into mEvents. data(type) waits for one reply type while
 * advancing the main looper. Where the lamp can be read, each test checks both the success reply
 * and a fresh read-back, so stored values are checked and not just acknowledged.
 */
package com.renledex.xiangshui.devicemanager.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.R;

import com.renledex.xiangshui.common.bean.ClockDormancyBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.control.activity.DevicesControlCenterActivity;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.hosts.BleDevices;
import com.renledex.xiangshui.scenes.activitys.WakeUpLightClockActivity;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.activitys.WakeUpLightTimeSetActivity;
import com.renledex.xiangshui.utils.GlobalInfo;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The EW201W on the BLE stand-in: its clock-sleep window as WakeUpLightClockSleepActivity sends
 * and reads it, the light switch of its control page on a freshly bound lamp, and its clock
 * page.
 */
@RunWith(RobolectricTestRunner.class)
public class EW201WJobsTest {

    /**
     * Only CallbackData goes in here, because both registered callbacks ignore state changes;
     * tests therefore wait on a reply such as the work mode rather than on CONNECTED.
     */
    private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
    /**
     * Set by userWithLamp or by the clock-sleep test; tearDown releases it only when it has been
     * set.
     */
    private EW201WManager mManager;

    @After
    public void tearDown() {
        if (mManager != null) {
            mManager.release();
        }
        BleDevices.stop();
    }

    /** The next callback of the type, running the main looper (BleHelper's handler) meanwhile. */
    private CallbackData data(int type) throws InterruptedException {
        // At most 200 rounds of a 100 ms poll, and each event, matching or not, uses up a round.
        // The looper is advanced only after an empty poll, so a burst of other replies is drained
        // without moving simulated time.
        for (int i = 0; i < 200; i++) {
            Object e = mEvents.poll(100, TimeUnit.MILLISECONDS);
            if (e instanceof CallbackData && ((CallbackData) e).getType() == type) {
                return (CallbackData) e;
            }
            if (e == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        // fail throws, so the return below is never reached.
        fail("no reply " + type);
        return null;
    }

    @Test
    public void freshLampTurnsOnFromTheControlPageLightSwitch() throws Exception {
        userWithLamp();
        // Home item_controller: the page connects and reads the lamp's work mode
        DevicesControlCenterActivity center = Robolectric.buildActivity(DevicesControlCenterActivity.class).setup().get();
        // The page's own work-mode read shows the lamp is connected; idle() then runs whatever the
        // page posted in response, before the click.
        data(10008);
        shadowOf(Looper.getMainLooper()).idle();

        // The click on the light picture is expected to switch the new lamp on: the awaited reply
        // is type 7001, the same type lightOpen gets in BleDeviceTest, and the work mode must then
        // show lightFlag 1.
        center.findViewById(R.id.light_iv_pic).performClick();
        assertTrue(data(7001).isSuccess());
        mManager.workModeGet();
        assertEquals(1, ((NoxWorkMode) data(10008).getResult()).light.lightFlag);
    }

    @Test
    public void clockPageShowsTheLampsNetworkTimeAndTheLampKeepsWhatThePageSets() throws Exception {
        // Bluetooth is turned on in the shadow adapter before any page is built.
        BluetoothAdapter.getDefaultAdapter().enable();
        userWithLamp();
        // the control page's ew201w_set_time card; the page thinks network time is on until the lamp answers
        DevicesControlCenterActivity center = Robolectric.buildActivity(DevicesControlCenterActivity.class).setup().get();
        center.findViewById(R.id.ew201w_set_time).performClick();
        // The time page is built from the very Intent that the card click started, so it gets the
        // extras the control page put there.
        WakeUpLightTimeSetActivity page = Robolectric.buildActivity(WakeUpLightTimeSetActivity.class,
                shadowOf(center).getNextStartedActivity()).setup().get();
        SlipButton netTime = (SlipButton) page.findViewById(R.id.sb_synchronize_net_time);
        // a new lamp keeps no network time: its manual time and sync button show
        JobTests.waitFor(() -> page.findViewById(R.id.sycronize_button).isShown()
                && page.findViewById(R.id.rl_synchronize_time).isShown());
        // The switch is read only after the lamp's answer has shown the manual rows, so it holds
        // the lamp's value and not the page's starting assumption.
        assertFalse(netTime.isChecked());

        // Each switch sends its own set command, and each is answered with type 21; the first
        // data(21) consumes the first reply, so the second wait gets the style toggle's own
        // answer.
        netTime.performClick();
        assertTrue(data(21).isSuccess());
        page.findViewById(R.id.sb_time_style).performClick();
        assertTrue(data(21).isSuccess());
        // A fresh work-mode read must show both changes: network time switched on (1) and a time
        // format of 0 after the style toggle.
        mManager.workModeGet();
        NoxWorkMode mode = (NoxWorkMode) data(10008).getResult();
        assertEquals(1, mode.synServerTimeSwitch);
        assertEquals(0, mode.timeFormat);
    }

    @Test
    public void midnightAlarmOpensInTheMorningHalfAndLeavesUnchanged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The system clock is set to 12-hour, so the page shows the AM/PM wheel that the assertion
        // reads.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        userWithLamp();
        // the page last saved an evening alarm
        app.getSharedPreferences("sleepace_sp", 0).edit().putInt("WakeUpLightClockActivity", 1).commit();
        // ClockList row of type 30: the lamp's alarm, half past midnight
        SceneAlarmClock alarm = SceneUtils.getEW201WAlarm();
        // Hour 0, minute 30 is saved as the lamp's local alarm before the page opens, so the page
        // loads it from there.
        alarm.startHour = 0;
        alarm.startMinute = 30;
        SceneUtils.localEW201WAlarm(alarm);
        // device_type is passed as a short, 30, the same type as the lamp's manager.
        WakeUpLightClockActivity page = Robolectric.buildActivity(WakeUpLightClockActivity.class,
                new Intent().putExtra("device_type", (short) 30)).setup().get();
        // the page connects the lamp for its preview
        JobTests.waitFor(() -> mManager.isConnected());
        // AM is the activity's own constant for the morning item of the wheel.
        assertEquals(WakeUpLightClockActivity.AM, ((WheelView) page.findViewById(R.id.apm)).getCurrentItem());
        // nothing changed: Back leaves without asking to save
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // isFinishing is true only if Back closed the page without first asking to save.
        assertTrue(page.isFinishing());
    }

    /** A user with the stand-in lamp, DeviceService bound, and the lamp's manager whose replies the test reads. */
    private void userWithLamp() {
        // A new user with the lamp added to its device list, so pages that look up the user's
        // devices find it.
        GlobalInfo.user = new User();
        GlobalInfo.user.setUserId(1230);
        BleDevices.start();
        JobTests.bindDeviceService();
        BleDevice device = new BleDevice();
        device.deviceType = 30;
        device.deviceId = BleDevices.name((short) 30);
        device.address = BleDevices.address((short) 30);
        GlobalInfo.user.addDevice(device);
        // The manager is created before any activity, for the same device object that the user
        // holds.
        mManager = (EW201WManager) DeviceManager.getManager(RuntimeEnvironment.getApplication(), device);
        // no tag: the page keeps its own replies
        mManager.registCallBack(new BaseCallback() {
            @Override
            public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {
            }

            @Override
            public void onDataCallback(CallbackData cd) {
                mEvents.add(cd);
            }
        }, null);
    }

    @Test
    public void clockSleepWindowSetIsAnsweredAsSuchAndReadBack() throws Exception {
        // No DeviceService or user device list is set up here: the manager is made and connected
        // directly.
        GlobalInfo.user = new User();
        GlobalInfo.user.setUserId(1230);
        BleDevices.start();
        BleDevice device = new BleDevice();
        device.deviceType = 30;
        device.deviceId = BleDevices.name((short) 30);
        device.address = BleDevices.address((short) 30);
        mManager = (EW201WManager) DeviceManager.getManager(RuntimeEnvironment.getApplication(), device);
        mManager.registCallBack(new BaseCallback() {
            @Override
            public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {
            }

            @Override
            public void onDataCallback(CallbackData cd) {
                mEvents.add(cd);
            }
        }, "test");
        mManager.connectDevice(device);
        // The connection counts as done once the login's work-mode reply has arrived.
        data(10008);

        // An overnight window with flag 1, from 23:15 to 6:30, so the end comes before the start
        // across midnight.
        ClockDormancyBean bean = new ClockDormancyBean();
        bean.setFlag(1);
        bean.setStartHour(23);
        bean.setStartMin(15);
        bean.setEndHour(6);
        bean.setEndMin(30);
        mManager.clockDormancySet(bean);
        // its own reply type, not the work mode's 10008
        assertTrue(data(100011).isSuccess());

        mManager.clockDormancyGet();
        // The read-back arrives as type 100010 wrapping a Nox2Packet.ClockDormancyRsp; every field
        // must match what was set, including the end hour that is earlier than the start hour.
        ClockDormancyBean got = ((Nox2Packet.ClockDormancyRsp) data(100010).getResult()).clockDormancyBean;
        assertEquals(1, got.getFlag());
        assertEquals(23, got.getStartHour());
        assertEquals(15, got.getStartMin());
        assertEquals(6, got.getEndHour());
        assertEquals(30, got.getEndMin());
    }
}
