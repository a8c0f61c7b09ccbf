/*
 * Shows the detail screen of a Wi-Fi Nox device. init takes the device from the account's device
 * list by the type passed in, falls back to the serialized device extra, then fills the title, the
 * id row and the firmware row. A tap on the firmware row opens the upgrade page only when a newer
 * version is known, and the returned version name replaces the row's subtitle. The guide row opens
 * the intro page. The delete row reuses RestOnDetailActivity's confirm-and-unbind helper.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.NoxUpgradeActivity;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

/**
 * Nox(WiFi)详情：设备id、固件版本(有新版本时经云端升级)、使用教程、删除设备
 */
public class NoxWifiDetailActivity extends BaseActivity {

    /**
     * Request code for the upgrade page, checked in onActivityResult so that only that page's
     * result changes the firmware row.
     */
    private static final int REQUEST_CODE_UPGRADE = 1015;
    private SettingItem siDeviceId;
    private SettingItem siFirmware;
    private SettingItem siUseGuide;
    private TextView tvDelete;
    private Device device;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulls the view fields that ButterKnife.inject bound in init, so the destroyed activity
        // drops its views.
        ButterKnife.reset(this);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_nox_wifi_detail);
        ButterKnife.inject(this);
        // When the caller sets no type, 2 is used. The account's own entry wins, and the
        // serialized extra is read only when the list holds no device of that type.
        short deviceType = getIntent().getShortExtra("extra_device_type", (short) 2);
        device = GlobalInfo.user.getDevice(deviceType);
        if (device == null) {
            device = (Device) getIntent().getSerializableExtra("extra_device");
        }
        findView();
        initListener();
        mHeaderView.setTitle(SleepUtil.getProductName(device.deviceType));
        siDeviceId.setSubTitle(device.deviceId);
        siDeviceId.setAccessory(0);
        // Shared with the RestOn screen: this shows the new-version hint, the current version name
        // or the not-connected text, taken from the cached VersionInfo for this type.
        RestOnDetailActivity.showVersion(this, siFirmware, device.deviceType);
    }

    public void findView() {
        siDeviceId = (SettingItem) findViewById(R.id.si_device_id);
        siFirmware = (SettingItem) findViewById(R.id.si_firmware);
        siUseGuide = (SettingItem) findViewById(R.id.si_use_guide);
        tvDelete = (TextView) findViewById(R.id.tv_delete);
    }

    public void initListener() {
        siFirmware.setOnClickListener(this);
        siUseGuide.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == siFirmware) {
            // With no newer version known, the tap does nothing.
            if (GlobalInfo.getDeviceVersion(device.deviceType).hasNewVersion()) {
                // NoxUpgradeActivity按mFrom为本页时升级后返回curVerCode/curVerName
                Intent intent = new Intent(this, NoxUpgradeActivity.class);
                intent.putExtra("noxDevice", device);
                startActivity4Result(intent, REQUEST_CODE_UPGRADE);
            }
        } else if (v == siUseGuide) {
            Intent intent = new Intent(this, Nox2IntroduceActivity.class);
            intent.putExtra("from", 1);
            intent.putExtra("deviceType", device.deviceType);
            startActivity(intent);
        } else if (v == tvDelete) {
            // Opens a confirm dialog; only the delete button starts UnBindTask, which unbinds,
            // refreshes and leaves this screen.
            RestOnDetailActivity.confirmUnbind(this, device);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.log(TAG + " onActivityResult req:" + requestCode + ",res:" + resultCode);
        // A cancelled result or one without data keeps the old subtitle; only an OK result from
        // the upgrade request shows the returned curVerName.
        if (requestCode == REQUEST_CODE_UPGRADE && resultCode == RESULT_OK && data != null) {
            siFirmware.setSubTitle(data.getStringExtra("curVerName"));
        }
    }
}
