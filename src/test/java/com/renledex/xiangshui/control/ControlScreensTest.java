/*
 * Opens the device control screens and checks what they send to the device managers, what they
 * save and what results they return. Each test places a subclass of Nox2WManager, EW201WManager or
 * RestonManager into that class's static sManager field by reflection before the screen is built,
 * and tearDown sets those fields back to null. setUp clears the user's devices and binds
 * DeviceService, and each test then adds one device to GlobalInfo.user so the control center shows
 * that device's fragment. The tests cover light colours saved to SharedPreferences, result codes
 * from advanced settings and clock sleep, and starting and stopping monitoring.
 */
package com.renledex.xiangshui.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.ClockDormancyBean;
import com.renledex.xiangshui.control.activity.AdvancedSetActivity;
import com.renledex.xiangshui.control.activity.DevicesControlCenterActivity;
import com.renledex.xiangshui.control.activity.WakeUpLightClockSleepActivity;
import com.renledex.xiangshui.control.fragment.nox1.Nox1WhiteFragment;
import com.renledex.xiangshui.control.fragment.nox1.NoxFragment;
import com.renledex.xiangshui.control.fragment.nox2.Nox2ColorfulFragment;
import com.renledex.xiangshui.control.fragment.nox2.Nox2Fragment;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.manager.EW201WManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.manager.RestonManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.utils.BeanUtil;
import com.renledex.xiangshui.utils.GlobalInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The control screens, opened the way DevicesControlCenterActivity and WakeUpLightFragment open
 * them. The device managers are the app's own classes with the device side replaced: they record
 * what the screens send and answer as a connected device would.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlScreensTest {

    private Context mContext;
    private SharedPreferences mSp;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // These are the application's preferences, the same store the fragments save light
        // settings to.
        mSp = ((SleepaceApplication) mContext).mSp;
        // Cleared so the only device on the user is the one the test adds.
        GlobalInfo.user.clearDevice();
        // the control pages look up the central manager, whose AppManager binds DeviceService
        JobTests.bindDeviceService();
    }

    /** The fakes leave the managers' singletons, so later test classes get the app's own. */
    @After
    public void tearDown() throws Exception {
        install(Nox2WManager.class, null);
        install(EW201WManager.class, null);
        install(RestonManager.class, null);
    }

    /**
     * Writes the private static sManager field by reflection; a class without that field throws
     * NoSuchFieldException and fails the test.
     */
    private static void install(Class<?> managerClass, Object manager) throws Exception {
        Field f = managerClass.getDeclaredField("sManager");
        f.setAccessible(true);
        f.set(null, manager);
    }

    /**
     * The id is "dev" plus the type, so type 12 gives "dev12"; the device is registered on
     * GlobalInfo.user and returned.
     */
    private static Nox addNox(short type) {
        Nox nox = new Nox();
        nox.deviceType = type;
        nox.deviceId = "dev" + type;
        GlobalInfo.user.addDevice(nox);
        return nox;
    }

    /**
     * Runs the tasks posted to the main looper, such as pending fragment transactions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reports itself as connected, does nothing for connect and work-mode requests, records each
     * colour passed through BeanUtil.cloneTo in call order, and keeps the last night-light
     * setting.
     */
    static class FakeNox2W extends Nox2WManager {
        final List<NoxLight> colors = new ArrayList<NoxLight>();
        NoxLight night;

        FakeNox2W(Context context) {
            super(context);
            mConnectionState = CONNECTION_STATE.CONNECTED;
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public void connectDevice() {
        }

        @Override
        public void workModeGet() {
        }

        @Override
        public void lightColorSet(NoxLight light) {
            colors.add(BeanUtil.cloneTo(light));
        }

        @Override
        public void lightNightSet(NoxLight light) {
            night = BeanUtil.cloneTo(light);
        }
    }

    @Test
    public void nox2ColorfulPageSendsTheColourAndSavesItForTheParent() throws Exception {
        // Installed before the activity is built, so the page uses this manager; the cast below
        // shows that type 12 brings up Nox2Fragment.
        FakeNox2W manager = new FakeNox2W(mContext);
        install(Nox2WManager.class, manager);
        addNox((short) 12);
        DevicesControlCenterActivity center = Robolectric.buildActivity(DevicesControlCenterActivity.class).setup().get();
        idle();
        Nox2Fragment parent = (Nox2Fragment) center.getFragmentManager().findFragmentById(R.id.devices_type_container);
        // The colourful tab adds a child fragment, and idle lets that transaction finish before
        // the lookup.
        center.findViewById(R.id.devices_center_colorful).performClick();
        idle();
        Nox2ColorfulFragment colorful = (Nox2ColorfulFragment) parent.getChildFragmentManager().findFragmentById(R.id.nox_setting_rl_container);
        SeekBar red = (SeekBar) colorful.getView().findViewById(R.id.sb_colorful_red);
        red.setProgress(10);
        // setProgress alone sends nothing, so the stop-tracking call is made directly, as if the
        // finger were lifted.
        colorful.onStopTrackingTouch(red);

        // Reads the latest colour the screen sent.
        NoxLight sent = manager.colors.get(manager.colors.size() - 1);
        assertEquals(10, sent.r);
        assertEquals(10, parent.colorfulLightConfig.r);
        // Nox2Fragment.initColorfulConfig reads "colorful_color_red" + type
        assertEquals(10, mSp.getInt("colorful_color_red12", -1));
    }

    @Test
    public void nox1WhitePageSavesUnderTheKeysNoxFragmentReads() {
        // Type 2 brings up NoxFragment, whose white page is already in the container without any
        // tab click.
        addNox((short) 2);
        DevicesControlCenterActivity center = Robolectric.buildActivity(DevicesControlCenterActivity.class).setup().get();
        idle();
        NoxFragment parent = (NoxFragment) center.getFragmentManager().findFragmentById(R.id.devices_type_container);
        Nox1WhiteFragment white = (Nox1WhiteFragment) parent.getChildFragmentManager().findFragmentById(R.id.nox_setting_rl_container);
        SeekBar warm = (SeekBar) white.getView().findViewById(R.id.sb_white_warm);
        warm.setProgress(0);
        // The seek bar's own listener is fetched through its shadow and called as if a drag had
        // ended.
        shadowOf(warm).getOnSeekBarChangeListener().onStopTrackingTouch(warm);

        assertEquals(0, parent.whiteLightConfig.r);
        assertEquals(0, mSp.getInt("nox1_white_color_red", -1));
        // Warmth 0 is saved as red 0 with white 255.
        assertEquals(255, mSp.getInt("nox1_white_color_w", -1));
    }

    @Test
    public void advancedSetReturnsOkOnlyAfterAChange() throws Exception {
        FakeNox2W manager = new FakeNox2W(mContext);
        install(Nox2WManager.class, manager);
        Nox nox = addNox((short) 12);
        DevicesControlCenterActivity center = Robolectric.buildActivity(DevicesControlCenterActivity.class).setup().get();
        // The advanced-settings icon starts AdvancedSetActivity for a result, and its intent is
        // reused for both instances below.
        center.findViewById(R.id.iv_advance_setting).performClick();
        Intent intent = shadowOf(center).getNextStartedActivityForResult().intent;
        assertEquals(AdvancedSetActivity.class.getName(), intent.getComponent().getClassName());

        // unchanged: closes without OK
        AdvancedSetActivity same = Robolectric.buildActivity(AdvancedSetActivity.class, intent).setup().get();
        ((ViewGroup) same.findViewById(R.id.header)).getChildAt(2).performClick();
        assertTrue(same.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(same).getResultCode());

        AdvancedSetActivity activity = Robolectric.buildActivity(AdvancedSetActivity.class, intent).setup().get();
        // Toggling the night light and then pressing the header's right button ends with
        // RESULT_OK, sends a night light with flag 0 and sets the same flag on the device's
        // smallLight.
        activity.findViewById(R.id.sb_night_light).performClick();
        ((ViewGroup) activity.findViewById(R.id.header)).getChildAt(2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, manager.night.lightFlag);
        assertEquals(0, nox.smallLight.lightFlag);

        // the control center passes the code on to Home
        shadowOf(center).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(center).getResultCode());
    }

    /**
     * clockDormancyGet replies at once through dataCallback with callback type 100010, status 0
     * and a window from 22:30 to 06:45 with flag 1, and clockDormancySet records the bean it
     * receives.
     */
    static class FakeEW201W extends EW201WManager {
        ClockDormancyBean set;

        FakeEW201W(Context context) {
            super(context);
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public void clockDormancyGet() {
            Nox2Packet.ClockDormancyRsp rsp = new Nox2Packet.ClockDormancyRsp();
            rsp.clockDormancyBean = new ClockDormancyBean();
            rsp.clockDormancyBean.setFlag(1);
            rsp.clockDormancyBean.setStartHour(22);
            rsp.clockDormancyBean.setStartMin(30);
            rsp.clockDormancyBean.setEndHour(6);
            rsp.clockDormancyBean.setEndMin(45);
            CallbackData cd = new CallbackData();
            cd.setType(100010);
            cd.setStatus(0);
            cd.setResult(rsp);
            dataCallback(cd);
        }

        @Override
        public void clockDormancySet(ClockDormancyBean bean) {
            set = bean;
        }
    }

    @Test
    public void clockSleepLoadsTheDeviceWindowAndReturnsTheEditedBean() throws Exception {
        FakeEW201W manager = new FakeEW201W(mContext);
        install(EW201WManager.class, manager);
        // WakeUpLightFragment: extra_device, request 10001
        Device device = addNox((short) 30);
        Intent intent = new Intent(mContext, WakeUpLightClockSleepActivity.class).putExtra("extra_device", device);
        WakeUpLightClockSleepActivity activity = Robolectric.buildActivity(WakeUpLightClockSleepActivity.class, intent).setup().get();
        // The start label shows the window from the manager's reply.
        assertEquals("22:30", ((TextView) activity.findViewById(R.id.tv_clock_sleep_start)).getText().toString());

        // The end label opens a TimePickerDialog; 7:00 is set and confirmed before the header's
        // save.
        activity.findViewById(R.id.tv_clock_sleep_end).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(7, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((ViewGroup) activity.findViewById(R.id.header)).getChildAt(2).performClick();

        // The returned bean keeps the flag and the start from the device, takes the new end of
        // 7:00, and the same end went to clockDormancySet.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ClockDormancyBean bean = (ClockDormancyBean) shadowOf(activity).getResultIntent().getSerializableExtra("CLOCK_SLEEP_EXTRA");
        assertEquals(1, bean.getFlag());
        assertEquals(22, bean.getStartHour());
        assertEquals(7, bean.getEndHour());
        assertEquals(0, bean.getEndMin());
        assertEquals(7, manager.set.getEndHour());
    }

    /**
     * Every request is answered with status 0 before the call returns, so the screen has updated
     * by the time performClick comes back; collectStatusGet reports 1 or 0 from the collecting
     * flag.
     */
    static class FakeReston extends RestonManager {
        boolean collecting, realData;

        FakeReston(Context context) {
            super(context);
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        private void reply(int type, Object result) {
            CallbackData cd = new CallbackData();
            cd.setType(type);
            cd.setStatus(0);
            cd.setResult(result);
            dataCallback(cd);
        }

        @Override
        public void collectStatusGet() {
            reply(10002, collecting ? 1 : 0);
        }

        @Override
        public void collectStart() {
            collecting = true;
            reply(10003, true);
        }

        @Override
        public void realDataView() {
            realData = true;
        }

        @Override
        public void realDataStopView() {
            realData = false;
        }
    }

    @Test
    public void restOnPageStartsMonitoringAndItsBackStopsTheRealData() throws Exception {
        FakeReston manager = new FakeReston(mContext);
        install(RestonManager.class, manager);
        // A BleDevice of type 1 with id "Z1" makes the control center show the monitoring
        // controls.
        Device reston = new com.renledex.xiangshui.devicemanager.ble.BleDevice();
        reston.deviceType = 1;
        reston.deviceId = "Z1";
        GlobalInfo.user.addDevice(reston);
        DevicesControlCenterActivity center = Robolectric.buildActivity(DevicesControlCenterActivity.class).setup().get();
        idle();
        TextView collect = (TextView) center.findViewById(R.id.tv_monitor_collect);
        // collecting starts false, so the status reply is 0 and the label reads not monitoring.
        assertEquals(mContext.getString(R.string.scrctl_not_monitoring), collect.getText().toString());

        // Starting collection changes the label to monitoring and also turns on the real-data
        // view.
        center.findViewById(R.id.bt_monitor_collect).performClick();
        assertTrue(manager.collecting);
        assertEquals(mContext.getString(R.string.scrctl_monitoring), collect.getText().toString());
        assertTrue(manager.realData);

        // Back stops the real-data view before the activity finishes.
        center.findViewById(R.id.iv_back).performClick();
        assertFalse(manager.realData);
        assertTrue(center.isFinishing());
    }
}
