package com.renledex.xiangshui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.manager.DemoTcp;
import com.renledex.xiangshui.devicemanager.manager.RestonManager;
import com.renledex.xiangshui.hosts.NoxCloudSocket;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** J132 [DEV]: the demo screen gets its RestOn and TCP managers and connects the cloud socket. */
@RunWith(RobolectricTestRunner.class)
public class DemoJobsTest {

    @After
    public void tearDown() {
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
        for (long end = System.currentTimeMillis() + 10000; tcp.getConnectionState() != CONNECTION_STATE.CONNECTED
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals(CONNECTION_STATE.CONNECTED, tcp.getConnectionState());
    }
}
