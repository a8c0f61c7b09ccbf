/*
 * Exercises NoxManager against NoxCloudSocket, a local socket server started once for the class.
 * Environment 3 is selected before each manager is made. setUp connects the Nox and waits for both
 * CONNECTED and the login's work-mode reply, so every test starts logged in. State changes and
 * replies share one queue, and data(type) skips ahead to the wanted reply with a 20 s cap per
 * event. Each test sends a command, awaits its ack by callback type, and reads the effect back.
 */
package com.renledex.xiangshui.devicemanager.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.hosts.NoxCloudSocket;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.List;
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
 * Nox1 over the cloud socket (environment 3's socket host, mapped to this machine): the manager
 * logs in, its commands are acked and the Nox's state comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class NoxSocketTest {

    /**
     * Receives both state changes and data callbacks, in arrival order, from whichever thread
     * delivers them.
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
    private NoxManager mManager;

    /**
     * Started once for the class; every test's manager connects to it, and it is stopped after the
     * last test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        NoxCloudSocket.start();
    }

    @AfterClass
    public static void stopServer() {
        NoxCloudSocket.stop();
    }

    @Before
    public void setUp() throws Exception {
        // The environment is chosen before getManager, so the manager is made under the matching
        // configuration.
        WebUrlConfig.initEnvironment(3);
        GlobalInfo.user = new User();
        GlobalInfo.user.setUserId(1202);
        Device nox = new Device();
        nox.deviceType = 2;
        nox.deviceId = "NOX1000000001";
        mManager = (NoxManager) DeviceManager.getManager(RuntimeEnvironment.getApplication(), nox);
        mManager.registCallBack(mCallback, "test");
        mManager.connectDevice();
        // connected after login; login ends by reading the work mode (10008), in either order
        boolean connected = false;
        boolean workMode = false;
        // CONNECTED and the work-mode reply may come in either order, so each is latched until
        // both have been seen.
        while (!connected || !workMode) {
            Object e = next();
            connected |= e == CONNECTION_STATE.CONNECTED;
            workMode |= e instanceof CallbackData && ((CallbackData) e).getType() == 10008;
        }
    }

    @After
    public void tearDown() {
        // Releases the manager each test connected, so the next setUp connects and logs in again.
        mManager.release();
    }

    private Object next() throws InterruptedException {
        // One wait of up to 20 s per event; null means the server sent nothing in time, and the
        // assertion fails the test.
        Object e = mEvents.poll(20, TimeUnit.SECONDS);
        assertNotNull("nothing from the socket", e);
        return e;
    }

    /**
     * Drops events until the wanted type arrives; next() fails the test if the stream goes quiet.
     */
    private CallbackData data(int type) throws InterruptedException {
        while (true) {
            Object e = next();
            if (e instanceof CallbackData && ((CallbackData) e).getType() == type) {
                return (CallbackData) e;
            }
        }
    }

    @Test
    public void lightOpenIsAckedAndInTheWorkMode() throws Exception {
        NoxLight light = new NoxLight();
        light.brightness = 70;
        light.lightMode = 1;
        // (byte) 200 is -56; the assertion casts the same way, so the signed value must come back
        // unchanged.
        light.b = (byte) 200;
        mManager.lightOpen(light);
        assertTrue(data(7001).isSuccess());

        mManager.workModeGet();
        NoxWorkMode mode = (NoxWorkMode) data(10008).getResult();
        assertEquals(1, mode.light.lightFlag);
        assertEquals(70, mode.light.brightness);
        assertEquals((byte) 200, mode.light.b);
        // After these replies the manager also reports the Nox as online.
        assertTrue(mManager.isNoxOnline());
    }

    @Test
    public void collectingMonitorSendsRealTimeData() throws Exception {
        Device reston = new Device();
        reston.deviceType = 9;
        reston.deviceId = "RESTON0000001";
        // The Reston, type 9, is set as the Nox's monitor before collection starts.
        mManager.setMonitorDevice(reston);

        mManager.collectStart();
        assertTrue(data(10003).isSuccess());
        mManager.collectStatusGet();
        // The collect status reply carries 1 once collection has started.
        assertEquals(1, data(10002).getResult());

        mManager.realDataView();
        assertTrue(data(10005).isSuccess());
        @SuppressWarnings("unchecked")
        List<RealTimeBean> beans = (List<RealTimeBean>) data(7).getResult();
        assertFalse(beans.isEmpty());
        assertTrue(beans.get(0).getHeartRate() > 0);
    }
}
