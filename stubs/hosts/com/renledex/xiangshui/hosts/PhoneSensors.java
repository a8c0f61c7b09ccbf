// Stand-in for the phone's accelerometer (the phone as monitor): samples fed through Robolectric's sensor shadow.
package com.renledex.xiangshui.hosts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The phone lies flat on the mattress beside a sleeper: gravity on z with the small rise and fall
 * of breathing (well under 0.05 g), and a turn of the body (a second of strong shaking) every ten
 * minutes. Samples go at 32 a second to the listeners registered for the accelerometer, which
 * {@link #start()} adds to the sensor list when the phone has none.
 * <p>
 * Start: {@link #start()} inside Robolectric (a test calls it in its set-up, as the sensor shadow is
 * reset between tests), {@link #stop()}.
 */
public class PhoneSensors {

    private static final float G = 9.80665f;
    private static Thread sFeeder;

    public static synchronized void start() {
        stop();
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        final Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        final ShadowSensorManager shadow = shadowOf(sm);
        sFeeder = new Thread("phone-sensors") {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                while (!isInterrupted()) {
                    long ms = System.currentTimeMillis() - start;
                    double breath = Math.sin(2 * Math.PI * ms / 4000.0);
                    boolean turning = ms % 600000 < 1000 && ms > 1000;
                    float x = turning ? (float) (3 * Math.sin(ms / 50.0)) : (float) (0.02 * breath);
                    float y = turning ? (float) (2 * Math.cos(ms / 70.0)) : 0.01f;
                    float z = G + (turning ? -4f : (float) (0.04 * breath));
                    try {
                        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                                .setSensor(sensor).setValues(new float[]{x, y, z})
                                .setTimestamp(System.nanoTime()).build(), sensor);
                    } catch (RuntimeException e) {
                        // a listener was added or removed meanwhile: the next sample goes out
                    }
                    try {
                        Thread.sleep(31);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        sFeeder.setDaemon(true);
        sFeeder.start();
    }

    public static synchronized void stop() {
        if (sFeeder != null) {
            sFeeder.interrupt();
            sFeeder = null;
        }
    }
}
