/*
 * Drives AppManager as a phone-based sleep monitor by handing synthetic accelerometer events
 * straight to the SensorEventListener it holds, which is read out by reflection. One test starts
 * collection, feeds five minutes of a motionless phone and waits for a real-time result flagged
 * asleep. It then checks that stopping releases the wake lock. The other test runs the placement
 * check with flat readings and then with strong ones. Both tests use the AppManager singleton
 * fetched in setUp, after the device service is bound.
 */
package com.renledex.xiangshui.devicemanager.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.PowerManager;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.common.interfs.SleepCallBack;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.RealTimeBean;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The phone as sleep monitor and its placement test: accelerometer samples into the algorithm. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {

    private AppManager phone;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        JobTests.bindDeviceService();
        phone = AppManager.getInstance(app);
        // Runs the main-looper work queued by binding and creating the manager, so its fields are
        // set before a test reads them.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Looks the field up on AppManager itself, whatever the runtime class of o, and throws
     * NoSuchFieldException if the name is absent.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = AppManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The accelerometer reports (x, y, z) in m/s² to the listener AppManager registered. */
    private void shake(int samples, float z) throws Exception {
        SensorEventListener listener = (SensorEventListener) field(phone, "sensorEventListener");
        // With x and y at zero the whole vector lies on one axis; z = 9.80665, standard gravity,
        // reads as a phone lying flat and still.
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0f, 0f, z}).build();
        // Replaces the builder's fresh shadow sensor with the Sensor object AppManager holds, so
        // the event names the manager's own accelerometer.
        event.sensor = (Sensor) field(phone, "accelerometerSensor");
        for (int i = 0; i < samples; i++) {
            listener.onSensorChanged(event);
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 seconds; the final call after the loop turns a timeout
        // into an assertion failure.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    public void stillPhoneReportsFallingAsleep() throws Exception {
        // One-element array so the anonymous callback can store the result; only type 10001
        // results whose sleep flag is 1 are kept.
        final RealTimeBean[] asleep = new RealTimeBean[1];
        BaseCallback callback = new BaseCallback() {
            @Override
            public void onDataCallback(CallbackData data) {
                if (data.getType() == 10001 && ((RealTimeBean) data.getResult()).getSleepFlag() == 1) {
                    asleep[0] = (RealTimeBean) data.getResult();
                }
            }
        };
        phone.registCallBack(callback, "PhoneJobsTest");
        // Starting collection must create the wake lock that the next line fetches as the latest
        // one.
        assertTrue(phone.collectStartSyn());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // five still minutes at 32 Hz
        shake(5 * 1920 + 100, 9.80665f);
        // The shake above sends 32 Hz × 60 s = 1920 samples a minute, so 5 × 1920 + 100 = 9700 in
        // all, 100 past five minutes.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return asleep[0] != null;
            }
        });
        assertTrue(phone.collectStopSyn());
        assertFalse(lock.isHeld());
        assertFalse(phone.getCollectStatus());
        phone.unRegistCallBack(callback);
    }

    @Test
    public void placementTestTellsAFlatPhoneFromAMovingOne() throws Exception {
        // Starts at -1 so neither awaited value, 1 or 0, holds before the first result arrives.
        final int[] flag = {-1};
        phone.beginTest(new SleepCallBack() {
            @Override
            public void sleepCallBack(int what, Object obj) {
                flag[0] = (Integer) obj;
            }
        });
        // Eight flat, still readings must give 1; eight readings of 20 m/s², about twice gravity,
        // must then turn it to 0.
        shake(8, 9.80665f);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return flag[0] == 1;
            }
        });
        shake(8, 20f);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return flag[0] == 0;
            }
        });
        phone.endTest();
        assertFalse(phone.getCollectStatus());
    }
}
