/*
 * Runs AppManager's placement check on samples from PhoneSensors, which is started before the
 * manager exists, and takes the first result the check reports. setUp clears the singleton by
 * reflection so that getInstance builds a new manager. tearDown ends the check before it stops the
 * sensors.
 */
package com.renledex.xiangshui.devicemanager.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.common.interfs.SleepCallBack;
import com.renledex.xiangshui.hosts.PhoneSensors;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone as monitor: AppManager takes the accelerometer samples of the phone lying on the bed
 * and runs the placement check on them.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneMonitorTest {

    private AppManager mManager;

    @Before
    public void setUp() throws Exception {
        // a fresh AppManager, which looks the accelerometer up when its service connects
        Field instance = AppManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Static field, so the target object is null; without this, getInstance would return the
        // manager an earlier test created.
        instance.set(null, null);
        PhoneSensors.start();
        Application app = RuntimeEnvironment.getApplication();
        JobTests.bindDeviceService();
        mManager = AppManager.getInstance(app);
        // Idles the main looper so the queued service connection runs before the test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        mManager.endTest();
        PhoneSensors.stop();
    }

    @Test
    public void placementTestSeesThePhoneLyingFlat() throws Exception {
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        mManager.beginTest(new SleepCallBack() {
            @Override
            public void sleepCallBack(int what, Object obj) {
                results.add(obj);
            }
        });
        // Waits up to 10 seconds for the first callback value; null means none arrived in time.
        Object placed = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no accelerometer samples reached the algorithm", placed);
        // Compares as objects, so the value must be an Integer equal to 1.
        assertEquals(1, placed);
    }
}
