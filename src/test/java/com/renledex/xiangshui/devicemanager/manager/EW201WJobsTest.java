package com.renledex.xiangshui.devicemanager.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renledex.xiangshui.common.bean.ClockDormancyBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.hosts.BleDevices;
import com.renledex.xiangshui.utils.GlobalInfo;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The EW201W's clock-sleep window (J97) as WakeUpLightClockSleepActivity sends and reads it, on the BLE stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EW201WJobsTest {

    private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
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
        for (int i = 0; i < 200; i++) {
            Object e = mEvents.poll(100, TimeUnit.MILLISECONDS);
            if (e instanceof CallbackData && ((CallbackData) e).getType() == type) {
                return (CallbackData) e;
            }
            if (e == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        fail("no reply " + type);
        return null;
    }

    @Test
    public void clockSleepWindowSetIsAnsweredAsSuchAndReadBack() throws Exception {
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
        data(10008);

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
        ClockDormancyBean got = ((Nox2Packet.ClockDormancyRsp) data(100010).getResult()).clockDormancyBean;
        assertEquals(1, got.getFlag());
        assertEquals(23, got.getStartHour());
        assertEquals(15, got.getStartMin());
        assertEquals(6, got.getEndHour());
        assertEquals(30, got.getEndMin());
    }
}
