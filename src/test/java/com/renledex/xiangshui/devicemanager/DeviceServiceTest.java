/*
 * Connects AppManager to a DeviceService built under Robolectric by registering the service's
 * binder for AppManager's bind Intent, then drives the minute tick by advancing the main looper's
 * clock. Every callback AppManager reports is collected in a list. The sleep-aid test looks for
 * type 8002 after 61 seconds, and the alarm test checks that an enabled alarm set for the current
 * hour and minute gets a ringDate. Scene status is turned on for each test and turned off, with
 * the alarm list cleared, after it.
 */
package com.renledex.xiangshui.devicemanager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.utils.GlobalInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * DeviceService 每分钟的 time tick 交给 AppManager(助眠计时、手机闹钟)
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

    private Application app;
    private DeviceService service;
    private AppManager appManager;
    private final List<CallbackData> callbacks = new ArrayList<CallbackData>();
    private final BaseCallback callback = new BaseCallback() {
        @Override
        public void onDataCallback(CallbackData data) {
            callbacks.add(data);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(DeviceService.class).create().get();
        // AppManager 绑定 DeviceService(action 为 TAG)
        Intent bind = new Intent(app, DeviceService.class).setAction("AppManager");
        // Robolectric hands the binder registered here to a bindService whose Intent matches, so
        // the action must equal the one AppManager binds with.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DeviceService.class), service.onBind(bind));
        appManager = AppManager.getInstance(app);
        // The connection callback is posted to the main looper; idling it finishes the bind before
        // the service is handed the manager.
        shadowOf(Looper.getMainLooper()).idle();
        // Links the service back to this manager so each time tick reaches AppManager.
        service.setmAppManager(appManager);
        appManager.registCallBack(callback, null);
        GlobalInfo.setSceneStatus(true);
    }

    @After
    public void tearDown() {
        appManager.unRegistCallBack(callback);
        GlobalInfo.setSceneStatus(false);
        // The list comes from a static accessor and outlives the test, so it is cleared here;
        // otherwise an alarm added in one test could ring in a later one.
        User.getSceneConfigAlarmArrayList().clear();
    }

    @Test
    public void timeTickEndsPhoneSleepAid() {
        SleepSceneConfig config = new SleepSceneConfig();
        config.music = new Music();
        config.sleepAidCountTime = 0;
        // sleepAidStart 发 action_brocast_start_time_tick，一分钟后 timeTick 结束助眠(8002)
        appManager.sleepAidStart(config);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is reported before the tick, so an 8002 seen later can only come from the tick.
        assertTrue(types().isEmpty());

        // idleFor moves the looper clock 61 seconds ahead and runs everything due by then, one
        // second past the minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(types().contains(8002));
    }

    @Test
    public void timeTickRingsPhoneAlarm() {
        GlobalInfo.setPhoneAlarmValid(true);
        Calendar now = Calendar.getInstance();
        SceneAlarmClock alarm = new SceneAlarmClock();
        alarm.deviceType = -1;
        alarm.isOpen = SceneAlarmClock.FLAG_ENABLE;
        // The alarm uses the current hour and minute, so the first tick must find it due.
        alarm.startHour = now.get(Calendar.HOUR_OF_DAY);
        alarm.startMinute = now.get(Calendar.MINUTE);
        User.getSceneConfigAlarmArrayList().add(alarm);

        // AddClockActivity 保存闹钟后发 start_time_tick; 到点时 AppManager.alarmStart 记下响铃时间
        app.sendBroadcast(new Intent("action_brocast_start_time_tick"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarm.ringDate);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNotNull(alarm.ringDate);
    }

    private List<Integer> types() {
        List<Integer> types = new ArrayList<Integer>();
        // Iterates over a copy of the list, so a callback added during the loop cannot raise
        // ConcurrentModificationException.
        for (CallbackData data : new ArrayList<CallbackData>(callbacks)) {
            types.add(data.getType());
        }
        return types;
    }
}
