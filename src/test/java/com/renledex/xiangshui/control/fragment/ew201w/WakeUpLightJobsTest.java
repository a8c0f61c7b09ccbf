/*
 * Tests the wake-up light page for a type-30 device, with FakeEW201W put into EW201WManager's
 * static sManager field through reflection and the previous manager put back after each test. The
 * fake reports itself connected, leaves connection and query calls empty, and records every light
 * command and system setting it receives. reply and lightReply feed a CallbackData to dataCallback
 * and drain the main looper, so a test taps a control, checks what was sent and then answers as
 * the device would. The help, speaker and clock pages are built from the Intents the control
 * centre starts.
 */
package com.renledex.xiangshui.control.fragment.ew201w;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.control.activity.DevicesControlCenterActivity;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.manager.EW201WManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.scenes.activitys.BleFunctionActivity;
import com.renledex.xiangshui.scenes.activitys.WakeUpLightTimeSetActivity;
import com.renledex.xiangshui.utils.BeanUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SPUtils;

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

/**
 * The wake-up light page in the control centre, with its help card, speaker page
 * and clock page.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeUpLightJobsTest {

    /** The app's EW201W manager, connected, keeping what it is told. */
    static class FakeEW201W extends EW201WManager {
        /**
         * lightOpen adds what BeanUtil.cloneTo returns for the light and lightClose adds null, so
         * the last entry is always the latest light command.
         */
        final List<NoxLight> opened = new ArrayList<NoxLight>();
        /**
         * Each systemConfigSetting call appends its {operation, value} pair in call order; reply
         * reads the operation of the last pair.
         */
        final List<byte[]> settings = new ArrayList<byte[]>();
        /**
         * Set by setSynTime; the hour and minute passed in are not kept.
         */
        boolean synced;

        FakeEW201W(Context context) {
            super(context);
        }

        @Override
        public boolean isConnected() {
            // Reporting connected while connectDevice, workModeGet and clockDormancyGet do nothing
            // means only the commands recorded below ever leave the page.
            return true;
        }

        @Override
        public CONNECTION_STATE getConnectionState() {
            return CONNECTION_STATE.CONNECTED;
        }

        @Override
        public void connectDevice() {
        }

        @Override
        public void workModeGet() {
        }

        @Override
        public void clockDormancyGet() {
        }

        @Override
        public void lightOpen(NoxLight light) {
            opened.add(BeanUtil.cloneTo(light));
        }

        @Override
        public void lightClose(NoxLight light) {
            opened.add(null);
        }

        @Override
        public void systemConfigSetting(byte operation, byte value) {
            settings.add(new byte[]{operation, value});
        }

        @Override
        public void setSynTime(int hour, int minute) {
            synced = true;
        }

        /** The device's reply 21 to the last setting. */
        void reply(boolean ok) {
            // Status 0 is success and -1 failure; the notify type is the latest setting's
            // operation, so reply must follow at least one systemConfigSetting or settings.get(-1)
            // throws IndexOutOfBoundsException.
            CallbackData cd = new CallbackData();
            cd.setType(21);
            cd.setStatus(ok ? 0 : -1);
            cd.setNotifyType(settings.get(settings.size() - 1)[0]);
            dataCallback(cd);
            // Draining the looper lets the page handle the reply before the test asserts on it.
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** The device's reply to the last light command (7001 open, 7002 close) to the wake-up light page. */
        void lightReply(int type, boolean ok) {
            CallbackData cd = new CallbackData();
            cd.setType(type);
            cd.setStatus(ok ? 0 : -1);
            cd.setSender(WakeUpLightFragment.class.getSimpleName());
            dataCallback(cd);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private FakeEW201W mManager;
    private EW201WManager mRealManager;
    private DevicesControlCenterActivity mCenter;

    /** A user with one EW201W opens the control centre (Home item_controller). */
    @Before
    public void openCentre() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JobTests.bindDeviceService();
        mManager = new FakeEW201W(app);
        // sManager is static, so get(null) and set(null, ...) need no instance; the value read
        // first is kept so restoreManager can put it back.
        Field f = EW201WManager.class.getDeclaredField("sManager");
        f.setAccessible(true);
        mRealManager = (EW201WManager) f.get(null);
        f.set(null, mManager);
        // With the list cleared and only this type-30 device added, the centre opens on the
        // wake-up light page.
        GlobalInfo.user.clearDevice();
        Nox nox = new Nox();
        nox.deviceType = 30;
        nox.deviceId = "EW-1";
        GlobalInfo.user.addDevice(nox);
        // the slider position saved last time (onStopTrackingTouch)
        ((SleepaceApplication) app).mSp.edit().putInt("30", 50).commit();
        mCenter = Robolectric.buildActivity(DevicesControlCenterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's own manager comes back, so later test classes don't talk to the fake. */
    @After
    public void restoreManager() throws Exception {
        // Without this the static field would keep pointing at this test's fake.
        Field f = EW201WManager.class.getDeclaredField("sManager");
        f.setAccessible(true);
        f.set(null, mRealManager);
    }

    @Test
    public void pageKeepsTheSliderAndAColourfulTapSendsCodeNineWithItsSpinner() throws Exception {
        DevicesControlCenterActivity center = mCenter;
        FakeEW201W manager = mManager;
        // 50 is the value saved in openCentre, so the slider shows the stored position rather than
        // a default.
        assertEquals(50, ((SeekBar) center.findViewById(R.id.sa_control_lightness_sb_brightness_progress)).getProgress());
        // the page has no one-key switch: its "Turn all on" button is out of sight
        assertFalse(center.findViewById(R.id.bt_unite_control).isShown());

        center.findViewById(R.id.iv_colorful).performClick();
        assertEquals(NoxLight.ColorCode.COLORFUL, manager.opened.get(manager.opened.size() - 1).colorCode);
        // No reply is sent in this test, so the loading indicator is still showing when it is
        // checked.
        assertEquals(View.VISIBLE, center.findViewById(R.id.iv_load_color).getVisibility());

        // the voice-assistant card opens its help page
        center.findViewById(R.id.connect_aroma_light).performClick();
        Intent help = shadowOf(center).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
    }

    @Test
    public void failedLightCommandsKeepTheLastAcceptedColour() throws Exception {
        mCenter.findViewById(R.id.scv_red).performClick();
        mManager.lightReply(7001, true);
        mCenter.findViewById(R.id.scv_orange).performClick();
        mManager.lightReply(7001, true);
        // aroma_color_type30 holds the last colour the device accepted; after red and orange are
        // both accepted it is 3, the value orange was saved as.
        assertEquals(3, (int) SPUtils.getWithUserId("aroma_color_type30", -1));

        // switched off, then on again: the device refuses
        mCenter.findViewById(R.id.light_iv_pic).performClick();
        mManager.lightReply(7002, true);
        mCenter.findViewById(R.id.light_iv_pic).performClick();
        // Turning the light back on sends the saved colour value 3 before any answer arrives.
        assertEquals(NoxLight.ColorCode.fromValue((byte) 3), mManager.opened.get(mManager.opened.size() - 1).colorCode);
        mManager.lightReply(7001, false);
        // The refused reopen leaves the saved colour at 3.
        assertEquals(3, (int) SPUtils.getWithUserId("aroma_color_type30", -1));

        // a refused colour leaves orange too
        mCenter.findViewById(R.id.scv_yellow).performClick();
        // Only a successful 7001 reply changes the saved colour, so a refused yellow leaves it at
        // 3.
        mManager.lightReply(7001, false);
        assertEquals(3, (int) SPUtils.getWithUserId("aroma_color_type30", -1));
    }

    @Test
    public void speakerSwitchIsSavedAndAFailedReplyRevertsOnlyThatSwitch() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        // the speaker page: the bluetooth_set card
        mCenter.findViewById(R.id.bluetooth_set).performClick();
        Intent intent = shadowOf(mCenter).getNextStartedActivity();
        BleFunctionActivity page = Robolectric.buildActivity(BleFunctionActivity.class, intent).setup().get();
        SlipButton speaker = (SlipButton) page.findViewById(R.id.sb_ble_open_close);
        SlipButton pin = (SlipButton) page.findViewById(R.id.sb_ble_pin);

        speaker.performClick();
        // The speaker tap sends the pair {1, 0} as the first setting; the successful reply then
        // saves bluetooth_switch30 as false.
        assertArrayEquals(new byte[]{1, 0}, mManager.settings.get(0));
        mManager.reply(true);
        // The default of true makes this check fail if the page never saved the switch.
        assertFalse(((SleepaceApplication) page.getApplication()).mSp.getBoolean("bluetooth_switch30", true));

        speaker.performClick();
        // The second speaker tap is refused, so that switch returns to off while the pin switch,
        // never tapped here, stays checked.
        mManager.reply(false);
        assertFalse(speaker.isChecked());
        assertTrue(pin.isChecked());
    }

    @Test
    public void clockFormatFailureRevertsAndManualSyncShowsOnceNetworkTimeIsOff() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        // the clock page: the ew201w_set_time card
        mCenter.findViewById(R.id.ew201w_set_time).performClick();
        WakeUpLightTimeSetActivity page = Robolectric.buildActivity(WakeUpLightTimeSetActivity.class,
                shadowOf(mCenter).getNextStartedActivity()).setup().get();
        SlipButton format = (SlipButton) page.findViewById(R.id.sb_time_style);
        SlipButton netTime = (SlipButton) page.findViewById(R.id.sb_synchronize_net_time);
        View sync = page.findViewById(R.id.sycronize_button);
        // network time is on: its switch shows, the manual sync doesn't
        assertTrue(netTime.isShown());
        assertFalse(sync.isShown());
        // The state before the tap, which the refused reply must restore.
        boolean before = format.isChecked();

        format.performClick();
        // The format switch sends operation 2 as the first setting.
        assertEquals(2, mManager.settings.get(0)[0]);
        mManager.reply(false);
        assertEquals(before, format.isChecked());

        netTime.performClick();
        // Turning network time off sends {5, 0} as the second setting, and the manual sync button
        // shows without any reply.
        assertArrayEquals(new byte[]{5, 0}, mManager.settings.get(1));
        assertTrue(netTime.isShown() && sync.isShown());
        sync.performClick();
        assertTrue(mManager.synced);
    }
}
