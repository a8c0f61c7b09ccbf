package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SleepUtil;

/**
 * 精灵详情：设备id、固件版本(有新版本时升级)、监测时间段、删除设备
 */
public class SleepDotDetailActivity extends BaseActivity {

    private static final int REQUEST_CODE_UPGRADE = 1015;
    private SettingItem siDeviceId;
    private SettingItem siFirmware;
    private SettingItem siMonitorTime;
    private TextView tvDelete;
    private Device device;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_sleepdot_detail);
        ButterKnife.inject(this);
        // 只用传入设备的类型，设备取自用户设备列表(带有监测时间)
        Device extra = (Device) getIntent().getSerializableExtra("extra_device");
        device = GlobalInfo.user.getDevice(extra.deviceType);
        if (device == null) {
            device = extra;
        }
        findView();
        initListener();
        mHeaderView.setTitle(SleepUtil.getProductName(device.deviceType));
        siDeviceId.setSubTitle(device.deviceName);
        siDeviceId.setAccessory(0);
    }

    public void findView() {
        siDeviceId = (SettingItem) findViewById(R.id.si_device_id);
        siFirmware = (SettingItem) findViewById(R.id.si_firmware);
        siMonitorTime = (SettingItem) findViewById(R.id.si_monitor_time);
        tvDelete = (TextView) findViewById(R.id.tv_delete);
    }

    public void initListener() {
        siFirmware.setOnClickListener(this);
        siMonitorTime.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RestOnDetailActivity.showVersion(this, siFirmware, device.deviceType);
        siMonitorTime.setSubTitle(RestOnDetailActivity.getRangeText(this, device.autoStart));
    }

    @Override
    public void onClick(View v) {
        if (v == siFirmware) {
            if (GlobalInfo.getDeviceVersion(device.deviceType).hasNewVersion()) {
                Intent intent = new Intent(this, UpgradeActivity.class);
                intent.putExtra("device", device);
                startActivity4Result(intent, REQUEST_CODE_UPGRADE);
            }
        } else if (v == siMonitorTime) {
            Intent intent = new Intent(this, SleepTimeActivity.class);
            intent.putExtra("device", device);
            startActivity4I(intent);
        } else if (v == tvDelete) {
            RestOnDetailActivity.confirmUnbind(this, device);
        }
    }
}
