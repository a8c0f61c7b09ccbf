/*
 * Declares alarm operations layered on IDeviceManager: reading, adding, updating one or many,
 * resetting, deleting, clearing, starting, stopping, previewing, enabling and disabling alarms,
 * each described by SceneAlarmClock objects.
 */
package com.renledex.xiangshui.devicemanager.interfs;

import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;

import java.util.List;

/**
 * 闹钟管理。回调类型: 5000 获取, 5001 添加, 5002 更新, 5003 删除, 5006/5007 预览/停止预览
 */
public interface IAlarmManager extends IDeviceManager {

    void alarmGet();

    void alarmAdd(SceneAlarmClock alarm);

    void alarmUpdate(SceneAlarmClock alarm);

    /**
     * Overload that updates several alarms in one call.
     */
    void alarmUpdate(List<SceneAlarmClock> alarms);

    void alarmReset(List<SceneAlarmClock> alarms);

    void alarmDelete(SceneAlarmClock alarm);

    void alarmClear();

    void alarmStart(SceneAlarmClock alarm);

    void alarmStop(SceneAlarmClock alarm);

    void alarmPreview(SceneAlarmClock alarm);

    void alarmStopPreview();

    void alarmEnable(SceneAlarmClock alarm);

    void alarmDiable(SceneAlarmClock alarm);
}
