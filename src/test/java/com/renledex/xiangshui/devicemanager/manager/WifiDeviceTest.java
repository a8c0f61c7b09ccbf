/*
 * Connects managers of the Nox2W family over TCP to a device served by WifiNoxDevice and checks
 * that settings sent to it come back in its work mode. Every state change and data callback lands
 * in one queue in arrival order, and next and data read from it, dropping anything that does not
 * match. connect stores the device's address in SP and gets the manager for the device type. It
 * returns only after both the connected state and a work-mode reply (type 10008) have been seen.
 */
package com.renledex.xiangshui.devicemanager.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.hosts.WifiNoxDevice;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SPUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Nox2W / NoxSA-W over TCP: the manager connects to the device stand-in through the cached IP
 * (SP nox2_temp_ip), logs in, and what it sets comes back in the device's work mode.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDeviceTest {

    /**
     * Thread-safe queue filled by the manager's callbacks and drained by the test thread; it is
     * unbounded, so a callback never blocks.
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
    private Nox2WManager mManager;

    @BeforeClass
    public static void startDevices() throws Exception {
        // The device server runs once for the whole class and is shared by both tests.
        WifiNoxDevice.start();
    }

    @AfterClass
    public static void stopDevices() {
        WifiNoxDevice.stop();
    }

    @Before
    public void setUp() {
        // A new user with id 1207 is set before connect stores the address with
        // saveWithUserIdAndDeviceType.
        GlobalInfo.user = new User();
        GlobalInfo.user.setUserId(1207);
        // a manager left connected by an earlier test would not connect again
        Application app = RuntimeEnvironment.getApplication();
        Nox2WManager.getInstance(app).release();
        NoxSAWManager.getInstance(app).release();
    }

    @After
    public void tearDown() {
        if (mManager != null) {
            mManager.release();
        }
    }

    private Nox2WManager connect(short type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SPUtils.saveWithUserIdAndDeviceType(type, "nox2_temp_ip", WifiNoxDevice.ip(type));
        Device device = new Device();
        device.deviceType = type;
        // The Device carries only its type, which selects the manager; the result must cast to
        // Nox2WManager, for type 23 as well.
        mManager = (Nox2WManager) DeviceManager.getManager(app, device);
        mManager.registCallBack(mCallback, "test");
        mManager.connectDevice();
        // connected after login; login ends by reading the work mode (10008), in either order
        boolean connected = false;
        boolean workMode = false;
        while (!connected || !workMode) {
            Object e = next(Object.class);
            // The flags are OR-ed, so each stays true once seen and the loop ends whichever of the
            // two events came first.
            connected |= e == CONNECTION_STATE.CONNECTED;
            workMode |= e instanceof CallbackData && ((CallbackData) e).getType() == 10008;
        }
        return mManager;
    }

    /** The next event of that class (state or callback data of the given type), skipping others. */
    private <T> T next(Class<T> kind) throws InterruptedException {
        while (true) {
            // Each wait lasts up to 20 seconds; a timeout gives null and fails the assertion that
            // names the expected class.
            Object e = mEvents.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + kind.getSimpleName(), e);
            // Events of other classes are removed from the queue and lost, not put back.
            if (kind.isInstance(e)) {
                return kind.cast(e);
            }
        }
    }

    private CallbackData data(int type) throws InterruptedException {
        while (true) {
            // CallbackData of other types are discarded in the same way, so a later call cannot
            // see them.
            CallbackData d = next(CallbackData.class);
            if (d.getType() == type) {
                return d;
            }
        }
    }

    @Test
    public void nox2wLightSetIsInTheWorkMode() throws Exception {
        Nox2WManager manager = connect((short) 12);
        // login asked the device for its version
        assertEquals(0.8f, manager.getDevice().versionCode, 0.001f);

        NoxLight light = new NoxLight();
        light.brightness = 60;
        light.lightMode = 1;
        // (byte) 255 is -1 as a signed byte; the later comparison widens both sides, so -1 is
        // compared with -1.
        light.r = (byte) 255;
        light.g = 40;
        manager.lightOpen(light);
        assertTrue(data(7001).isSuccess());

        manager.workModeGet();
        CallbackData mode = data(10008);
        assertTrue(mode.isSuccess());
        NoxLight got = ((NoxWorkMode) mode.getResult()).light;
        // The request never set lightFlag, yet the work mode must report it as 1.
        assertEquals(1, got.lightFlag);
        assertEquals(60, got.brightness);
        assertEquals((byte) 255, got.r);
        assertEquals(40, got.g);
    }

    @Test
    public void noxSawAromaStartIsInTheWorkMode() throws Exception {
        NoxSAWManager manager = (NoxSAWManager) connect((short) 23);

        manager.aromatherapyStart(INoxManager.SleepAidCtrlMode.COMMON, INoxManager.AromatherapySpeed.FAST);
        // The aromatherapy start is acknowledged as data type 55 before the work mode is read.
        assertTrue(data(55).isSuccess());

        manager.workModeGet();
        assertEquals(INoxManager.AromatherapySpeed.FAST, ((NoxWorkMode) data(10008).getResult()).aromatherapySpeed);
    }
}
