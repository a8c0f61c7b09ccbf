/*
 * Reuses RestOnDetailActivity's whole detail flow and unbind flow, swapping only the layout and
 * the page opened from the monitor-time row.
 */
package com.renledex.xiangshui.devices.activitys;

import com.renledex.xiangshui.R;

/**
 * 精灵详情：设备id、固件版本(有新版本时升级)、监测时间段、删除设备。同RestOnDetailActivity，监测时间段在SleepTimeActivity设置
 */
public class SleepDotDetailActivity extends RestOnDetailActivity {

    @Override
    protected int getLayoutId() {
        // This layout must hold the same four row ids that the parent's findView looks up.
        return R.layout.activity_device_sleepdot_detail;
    }

    @Override
    protected Class<?> getMonitorTimeActivity() {
        return SleepTimeActivity.class;
    }
}
