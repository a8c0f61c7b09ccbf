/*
 * Exercises AlarmUtils' local alarm list through initialising, updating, deleting by seqid and
 * deleting by device type. After each step it reads the seqids back to check the stored order.
 */
package com.renledex.xiangshui.devicemanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 手机闹钟保存在 sp_alarms
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmUtilsTest {

    /**
     * Builds an alarm identified by its seqid, stamped with the current time as its create date.
     */
    private static SceneAlarmClock alarm(long seqid, int hour, short deviceType) {
        SceneAlarmClock alarm = new SceneAlarmClock();
        alarm.seqid = seqid;
        alarm.startHour = hour;
        alarm.deviceType = deviceType;
        alarm.setCreateDate(new Date());
        return alarm;
    }

    private static List<Long> seqids() {
        List<Long> ids = new ArrayList<Long>();
        for (SceneAlarmClock alarm : AlarmUtils.alarmGetLocal()) {
            ids.add(alarm.seqid);
        }
        return ids;
    }

    @Test
    public void addUpdateDeleteStoredAlarms() {
        AlarmUtils.alarmInitLocal(Arrays.asList(alarm(1, 6, (short) -1), alarm(2, 7, (short) -1)));

        // 没保存过的闹钟加在最后，已有的原位替换
        assertTrue(AlarmUtils.alarmUpdateLocal(alarm(3, 8, (short) 12)));
        // Updating seqid 1 with hour 9 keeps it first, so the list reads 1, 2, 3 and entry 0 has
        // hour 9.
        assertTrue(AlarmUtils.alarmUpdateLocal(alarm(1, 9, (short) -1)));
        assertEquals(Arrays.asList(1L, 2L, 3L), seqids());
        assertEquals(9, AlarmUtils.alarmGetLocal().get(0).startHour);

        // 按 seqid 删除(读回的对象与传入的不相等)
        assertTrue(AlarmUtils.alarmDeleteLocal(alarm(2, 0, (short) -1)));
        // Deleting seqid 5, which was never stored, returns false and leaves 1, 3.
        assertFalse(AlarmUtils.alarmDeleteLocal(alarm(5, 0, (short) -1)));
        assertEquals(Arrays.asList(1L, 3L), seqids());

        // 删掉最后的闹钟后不再读回
        AlarmUtils.alarmDeleteLocalByType((short) -1);
        // The type -1 deletion above removed seqid 1, so deleting seqid 3 of type 12 leaves
        // nothing.
        assertTrue(AlarmUtils.alarmDeleteLocal(alarm(3, 0, (short) 12)));
        assertTrue(AlarmUtils.alarmGetLocal().isEmpty());
    }
}
