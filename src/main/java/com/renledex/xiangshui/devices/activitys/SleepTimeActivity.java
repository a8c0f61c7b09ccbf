/*
 * Monitor-time editor for the dot device, built on AutoStartActivity's hooks. initUI shows the
 * clock stored on the account's entry for this device. onSaved copies the saved clock into a scene
 * config that is sent on, and isBindFlow tells the parent when this page runs inside the binding
 * flow. device, mClock and mFrom belong to the parent.
 */
package com.renledex.xiangshui.devices.activitys;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.scenes.bean.SceneConfigMilky;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;

/**
 * 精灵的监测时间段：同AutoStartActivity保存到服务器，成功后记在设备上并发给精灵，返回RESULT_OK。
 * 从绑定流程(extra_from="bindDevice")进入时保存后进入下一步。其余同AutoStartActivity
 */
public class SleepTimeActivity extends AutoStartActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sleep_time;
    }

    @Override
    public void initUI() {
        mHeaderView.setTitle(R.string.set_monite_time);
        // 设备列表中的设备带有从服务器取到的监测时间
        Device userDevice = GlobalInfo.user.getDevice(device.deviceType);
        // When the account has no device of this type, null is passed as the clock.
        showClock(userDevice == null ? null : userDevice.autoStart);
    }

    @Override
    protected void onSaved() {
        // All six clock fields and the device id are copied one by one. RESULT_OK then tells a
        // caller that started this page for a result that a save happened.
        SceneConfigMilky item = new SceneConfigMilky();
        item.setDeviceId(device.deviceId);
        item.flag = mClock.flag;
        item.weekday = mClock.weekday;
        item.startHour = mClock.startHour;
        item.startMinute = mClock.startMinute;
        item.endHour = mClock.endHour;
        item.endMinute = mClock.endMinute;
        SceneUtils.initMonitorMilky(item);
        setResult(RESULT_OK);
    }

    @Override
    protected boolean isBindFlow() {
        // 绑定流程：同SetSleepTimeActivity的"使用默认设置"
        return "bindDevice".equals(mFrom);
    }
}
