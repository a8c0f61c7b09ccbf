/*
 * Launches the Demo activity and drives its two connection buttons against device services started
 * in each test. One starts the cloud socket, clicks the TCP button and waits for the TCP manager
 * to report connected. The other swaps in a user, starts the BLE devices, clicks the BLE button
 * and waits for real-time records through a registered callback. Both poll on wall-clock time
 * while running the main looper, because the connections complete on other threads.
 */
package com.renledex.xiangshui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.manager.DemoTcp;
import com.renledex.xiangshui.devicemanager.manager.RestonManager;
import com.renledex.xiangshui.hosts.BleDevices;
import com.renledex.xiangshui.hosts.NoxCloudSocket;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The developer demo screen gets its RestOn and TCP managers, connects the cloud socket and its RestOn Z2. */
@RunWith(RobolectricTestRunner.class)
public class DemoJobsTest {

    @After
    public void tearDown() {
        // Runs after both tests, including the one that never starts the socket.
        NoxCloudSocket.stop();
    }

    @Test
    public void demoConnectsTheCloudSocket() throws Exception {
        NoxCloudSocket.start();
        WebUrlConfig.initEnvironment(3);
        Demo demo = Robolectric.buildActivity(Demo.class).setup().get();
        assertTrue(ReflectionHelpers.getField(demo, "mRestonManager") instanceof RestonManager);
        DemoTcp tcp = ReflectionHelpers.getField(demo, "mDemeTcp");

        demo.findViewById(R.id.btn_tcp_connection).performClick();
        // Polls for up to 10 s of real time, running posted main-thread work every 50 ms so state
        // changes from the connecting threads take effect.
        for (long end = System.currentTimeMillis() + 10000; tcp.getConnectionState() != CONNECTION_STATE.CONNECTED
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals(CONNECTION_STATE.CONNECTED, tcp.getConnectionState());
    }

    @Test
    public void demoConnectsItsRestOnAndShowsRealTimeData() throws Exception {
        // Restored in finally, because GlobalInfo.user is static and shared with other tests.
        User saved = GlobalInfo.user;
        GlobalInfo.user = new User();
        GlobalInfo.user.setUserId(1232);
        BleDevices.start();
        RestonManager reston = null;
        try {
            Demo demo = Robolectric.buildActivity(Demo.class).setup().get();
            reston = ReflectionHelpers.getField(demo, "mRestonManager");
            // A one-element array lets the anonymous callback store its result, since it cannot
            // assign a local.
            final List<?>[] realTime = new List<?>[1];
            reston.registCallBack(new BaseCallback() {
                @Override
                public void onDataCallback(CallbackData data) {
                    // Only successful type-7 callbacks are taken; their result is the list of
                    // real-time records.
                    if (data.getType() == 7 && data.isSuccess()) {
                        realTime[0] = (List<?>) data.getResult();
                    }
                }
            }, "test");

            // connected, the screen starts collecting and the real-time view: records come once a second
            demo.findViewById(R.id.btn_ble_connection).performClick();
            // Waits up to 20 s of real time.
            for (long end = System.currentTimeMillis() + 20000; realTime[0] == null
                    && System.currentTimeMillis() < end; Thread.sleep(50)) {
                // the looper's clock keeps pace with the device's real time
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertEquals(CONNECTION_STATE.CONNECTED, reston.getConnectionState());
            // The first record must carry a positive heart rate, which shows data arrived and not
            // just a connection.
            assertTrue(((RealTimeBean) realTime[0].get(0)).getHeartRate() > 0);
        } finally {
            // reston stays null if the activity failed to build, so release is guarded.
            if (reston != null) {
                reston.release();
            }
            BleDevices.stop();
            GlobalInfo.user = saved;
        }
    }
}
