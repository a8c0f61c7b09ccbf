/*
 * Tests AppManager's phone alarm calls against CloudServer, a local server started once for the
 * class. setUp clears the AppManager singleton by reflection, so getInstance builds a manager for
 * this test's application, and registers a callback that queues every CallbackData. It then signs
 * up a unique user whose id goes into GlobalInfo. The test adds an alarm, checks that the server
 * list and the local copy agree on the server-assigned seqid, then enables the alarm and updates
 * it as a list.
 */
package com.renledex.xiangshui.devicemanager.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.utils.AlarmUtils;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AppManager's alarm API for the phone, as AddClock/ClockList/DeviceService call it: the
 * server first, then the local copy in sp_alarms, answered by callbacks 5001/5002.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAlarmJobsTest {

    /**
     * Only data callbacks arrive here; next(type) drops those of other types.
     */
    private final BlockingQueue<CallbackData> mData = new LinkedBlockingQueue<CallbackData>();
    private AppManager mManager;

    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // DeviceService is bound before the manager is built.
        JobTests.bindDeviceService();
        // a phone manager of this test's application
        Field instance = AppManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        mManager = AppManager.getInstance(app);
        mManager.registCallBack(new BaseCallback() {
            @Override
            public void onDataCallback(CallbackData data) {
                mData.add(data);
            }
        }, "test");

        GlobalInfo.user = new User();
        // System.nanoTime makes the address unique, so each run signs up a new account; the user
        // id is read from data.user.userId in the reply.
        JSONObject reply = JobTests.signUp("phone" + System.nanoTime() + "@mail.example");
        GlobalInfo.user.setUserId(reply.getJSONObject("data").getJSONObject("user").getInt("userId"));
    }

    private CallbackData next(int type) throws InterruptedException {
        while (true) {
            // Up to 10 s per callback; a timeout fails the test, and callbacks of other types are
            // skipped.
            CallbackData data = mData.poll(10, TimeUnit.SECONDS);
            assertNotNull("no callback " + type, data);
            if (data.getType() == type) {
                return data;
            }
        }
    }

    @Test
    public void addedPhoneAlarmIsKeptWithTheServerIdAndCanBeSwitched() throws Exception {
        SceneAlarmClock alarm = new SceneAlarmClock();
        alarm.initPhoneDefaultAlarm();
        // The alarm is added closed (isOpen 0) so that alarmEnable below can be seen turning it to
        // 1.
        alarm.isOpen = 0;
        mManager.alarmAdd(alarm);
        assertTrue(next(5001).isSuccess());

        assertTrue(SceneUtils.getClockInfos());
        long seqid = SceneUtils.getAlarmClocks(100, (short) -1).get(0).seqid;
        // A positive seqid shows that the server assigned an id to the alarm it stored.
        assertTrue(seqid > 0);
        // the local copy carries the server's id, so later updates and deletes find it
        assertEquals(seqid, AlarmUtils.alarmGetLocal().get(0).seqid);

        SceneAlarmClock stored = AlarmUtils.alarmGetLocal().get(0);
        // The stored local copy is enabled rather than the original object, because the stored
        // copy carries the server's seqid.
        mManager.alarmEnable(stored);
        assertTrue(next(5002).isSuccess());
        assertTrue(SceneUtils.getClockInfos());
        assertEquals(1, SceneUtils.getAlarmClocks(100, (short) -1).get(0).isOpen);
        // There is still exactly one local alarm, so enabling changed the existing entry instead
        // of adding a second one.
        assertEquals(1, AlarmUtils.alarmGetLocal().size());

        // a whole list is stored locally and answered as an update too
        mManager.alarmUpdate(Arrays.asList(stored));
        assertTrue(next(5002).isSuccess());
    }
}
