/*
 * Drives BLE device managers end to end under Robolectric against the peripherals BleDevices
 * starts. Each test gets a manager from DeviceManager.getManager, connects it to a peripheral
 * found by name and address or by scan, and waits for CONNECTED; for the lamps it also waits for
 * the login's work-mode reply. It then issues one request and checks the decoded reply. State
 * changes, data callbacks and scan results all land in the one queue mEvents, which next() drains
 * while advancing the main looper; replies are matched by callback type and other events are
 * skipped.
 */
package com.renledex.xiangshui.devicemanager.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.hosts.BleDevices;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.utils.GlobalInfo;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * BLE devices behind Robolectric's Bluetooth shadows: the managers scan, connect over GATT, log in
 * and run a request of each kind of device.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {

    /**
     * Holds everything the manager reports, in arrival order: CONNECTION_STATE values,
     * CallbackData, and in the scan test the found BleDevice objects. The callbacks write to it
     * and next() reads it; a blocking queue is used so a poll can wait with a timeout.
     */
    private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
    private final BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {
            mEvents.add(state);
        }

        @Override
        public void onDataCallback(CallbackData data) {
            mEvents.add(data);
        }
    };
    /**
     * Null until manager() runs; tearDown releases whatever manager the test created.
     */
    private BleManager mManager;

    @Before
    public void setUp() {
        // Every test runs as user 1211 against freshly started BleDevices peripherals, which
        // tearDown stops again.
        GlobalInfo.user = new User();
        GlobalInfo.user.setUserId(1211);
        BleDevices.start();
    }

    @After
    public void tearDown() {
        // The manager is released before the peripherals are stopped, and only if one was made.
        if (mManager != null) {
            mManager.release();
        }
        BleDevices.stop();
    }

    /** The next event, running the main looper (BleHelper's handler) meanwhile. */
    private Object next() throws InterruptedException {
        // At most 200 rounds, each a real 100 ms wait followed by 100 ms of simulated main-looper
        // time, so a silent device fails the test after about 20 seconds of polling.
        for (int i = 0; i < 200; i++) {
            Object e = mEvents.poll(100, TimeUnit.MILLISECONDS);
            if (e != null) {
                return e;
            }
            // The looper is advanced only when nothing arrived, which runs posted messages and
            // delayed work that may produce the next event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // fail throws, so the return below is never reached.
        fail("nothing from the device");
        return null;
    }

    /**
     * Drops every event until a CallbackData of the given type arrives, so dropped events are gone
     * for later waits; replies must be awaited in the order they come. It never returns null,
     * because next() fails the test first.
     */
    private CallbackData data(int type) throws InterruptedException {
        while (true) {
            Object e = next();
            if (e instanceof CallbackData && ((CallbackData) e).getType() == type) {
                return (CallbackData) e;
            }
        }
    }

    /**
     * getManager picks the manager from deviceType alone, so this device carries no address; the
     * connection goes to a separate peripheral(). The cast assumes every type used here maps to a
     * BleManager subclass.
     */
    private BleManager manager(short type) {
        BleDevice device = new BleDevice();
        device.deviceType = type;
        mManager = (BleManager) DeviceManager.getManager(RuntimeEnvironment.getApplication(), device);
        mManager.registCallBack(mCallback, "test");
        return mManager;
    }

    /** The stand-in's peripheral of the type, by its name and address. */
    private static BleDevice peripheral(short type) {
        BleDevice device = new BleDevice();
        device.deviceType = type;
        // The peripheral is identified only by the name and address that BleDevices reports for
        // the type.
        device.deviceId = BleDevices.name(type);
        device.address = BleDevices.address(type);
        return device;
    }

    /** Connects to the peripheral of the type; login ends by reading the work mode. */
    private void connectNox(BleManager manager, short type) throws InterruptedException {
        manager.connectDevice(peripheral(type));
        boolean connected = false;
        boolean workMode = false;
        // Both events are required but may come in either order, so each is latched with |= until
        // both have been seen; any other events in between are dropped.
        while (!connected || !workMode) {
            Object e = next();
            connected |= e == CONNECTION_STATE.CONNECTED;
            workMode |= e instanceof CallbackData && ((CallbackData) e).getType() == 10008;
        }
    }

    @Test
    public void nox2LightSetIsInTheWorkMode() throws Exception {
        Nox2BManager manager = (Nox2BManager) manager((short) 11);
        connectNox(manager, (short) 11);
        // login asked the device for its version
        assertEquals(0.8f, manager.getDevice().versionCode, 0.001f);

        // Only brightness, mode and the green channel are set; the work mode read afterwards must
        // show these same values, so the lamp is proved to keep them.
        NoxLight light = new NoxLight();
        light.brightness = 35;
        light.lightMode = 1;
        light.g = (byte) 180;
        manager.lightOpen(light);
        assertTrue(data(7001).isSuccess());
        // This is a fresh work-mode request, not the one from login, so its answer reflects the
        // light that was just set.
        manager.workModeGet();
        NoxWorkMode mode = (NoxWorkMode) data(10008).getResult();
        assertEquals(1, mode.light.lightFlag);
        assertEquals(35, mode.light.brightness);
        assertEquals((byte) 180, mode.light.g);
    }

    @Test
    public void ew201wKeepsTheWakeUpAlarm() throws Exception {
        EW201WManager manager = (EW201WManager) manager((short) 30);
        connectNox(manager, (short) 30);

        // The test starts from the EW201W defaults and overrides only seqid and the start time;
        // musicSeqid is not set here, yet the read-back expects 31073.
        SceneAlarmClock alarm = new SceneAlarmClock();
        alarm.initEW201WDefaultAlarm();
        alarm.seqid = 5;
        alarm.startHour = 6;
        alarm.startMinute = 45;
        manager.alarmUpdate(alarm);
        assertTrue(data(5002).isSuccess());

        manager.alarmGet();
        // The alarm read-back arrives under callback type 23 as a Nox2Packet.AlarmInfoGetRsp
        // wrapping the alarm the lamp keeps.
        SceneAlarmClock got = ((Nox2Packet.AlarmInfoGetRsp) data(23).getResult()).sceneAlarmClock;
        assertEquals(6, got.startHour);
        assertEquals(45, got.startMinute);
        assertEquals(31073, got.musicSeqid);
    }

    @Test
    public void sleepDotGivesItsEnvironment() throws Exception {
        BleManager manager = manager((short) 16);
        manager.connectDevice(peripheral((short) 16));
        // No work-mode reply is awaited for this device; the empty loop just drops events until
        // CONNECTED.
        while (next() != CONNECTION_STATE.CONNECTED) {
        }

        manager.environmentDataGet();
        CallbackData env = data(10011);
        assertTrue(env.isSuccess());
        DataPacket.EnvironmentDataRsp rsp = (DataPacket.EnvironmentDataRsp) env.getResult();
        // The expected values are compared with the raw fields of the reply from the type-16
        // peripheral.
        assertEquals(2350, rsp.eTemperature);
        assertEquals(45, rsp.eHumidity);
    }

    @Test
    public void restonFoundByScanCollectsAndShowsRealTimeData() throws Exception {
        BleManager manager = manager((short) 9);
        manager.setDeviceListener(new BleManager.DeviceFoundListener() {
            @Override
            public void onDeviceFound(BleDevice device) {
                mEvents.add(device);
            }
        });
        // Unlike the other tests, the Reston is found by scanning: the listener puts each found
        // device into mEvents, mixed in with the other events.
        manager.scan(5000);
        BleDevice reston = null;
        while (reston == null) {
            Object e = next();
            // Other devices may show up in the scan; only the one whose deviceId matches the name
            // BleDevices gives for type 9 is used, so its address comes from the scan result.
            if (e instanceof BleDevice && ((BleDevice) e).deviceId.equals(BleDevices.name((short) 9))) {
                reston = (BleDevice) e;
            }
        }
        manager.connectDevice(reston);
        while (next() != CONNECTION_STATE.CONNECTED) {
        }

        // The collectStart reply is awaited before realDataView is sent, so real-time viewing
        // starts with collection already running.
        manager.collectStart();
        assertTrue(data(10003).isSuccess());
        manager.realDataView();
        assertTrue(data(10005).isSuccess());
        @SuppressWarnings("unchecked")
        List<RealTimeBean> beans = (List<RealTimeBean>) data(7).getResult();
        assertFalse(beans.isEmpty());
        assertTrue(beans.get(0).getHeartRate() > 0);
    }

    @Test
    public void restonZ4HistoryLongerThanRecordedEnds() throws Exception {
        BleManager manager = manager((short) 22);
        BleDevice z4 = peripheral((short) 22);
        z4.material = 3;
        manager.connectDevice(z4);
        while (next() != CONNECTION_STATE.CONNECTED) {
        }
        // Epoch seconds, taken after connecting and before collecting; this is the start of the
        // history query below.
        final int startTime = (int) (System.currentTimeMillis() / 1000);
        manager.collectStart();
        assertTrue(data(10003).isSuccess());
        // Collection stops at once, so the recorded span is far shorter than the span the query
        // asks for.
        manager.collectStop();
        assertTrue(data(10004).isSuccess());

        // the night asked for is five minutes; the device recorded less, so it answers 0 records
        final RestonZ4Manager z4Manager = (RestonZ4Manager) manager;
        // queryHistoryDetail returns its Detail directly and may wait on the device, so it runs on
        // its own thread. The test thread caps the wait with a 10 s get, and shutdownNow
        // interrupts the call if it is still running.
        ExecutorService download = Executors.newSingleThreadExecutor();
        try {
            Future<Detail> detail = download.submit(new Callable<Detail>() {
                @Override
                public Detail call() {
                    return z4Manager.queryHistoryDetail(startTime, 0, 5);
                }
            });
            // The status array has one entry per requested unit even though no records came back:
            // 5 are asked for and 5 are returned.
            assertEquals(5, detail.get(10, TimeUnit.SECONDS).getStatus().length);
        } finally {
            download.shutdownNow();
        }
    }
}
