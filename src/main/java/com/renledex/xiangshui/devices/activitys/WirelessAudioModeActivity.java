/*
 * Screen with two checked rows that choose the device's audio output. initUI checks the row that
 * matches the stored mode. A tap sends the new output type to the device through its Nox2WManager,
 * saves 1 or 2 under a user-scoped key, and closes the screen. A tap on the row that is already
 * checked still sends the type and saves it.
 */
package com.renledex.xiangshui.devices.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;

/**
 * 设备音频输出方式：蓝牙或WiFi。选择结果发给设备，并存为"wireless_auto_mode_"+类型(1:蓝牙 2:WiFi)，详情页onResume时读取
 */
public class WirelessAudioModeActivity extends BaseActivity {

    private CheckedTextView ctvBluetooth;
    private CheckedTextView ctvWifi;
    private Device device;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wireless_audio_mode);
        ButterKnife.inject(this);
        device = (Device) getIntent().getSerializableExtra("extra_device");
        findView();
        initListener();
        initUI();
    }

    public void findView() {
        ctvBluetooth = (CheckedTextView) findViewById(R.id.ctv_bluetooth);
        ctvWifi = (CheckedTextView) findViewById(R.id.ctv_wifi);
    }

    public void initListener() {
        ctvBluetooth.setOnClickListener(this);
        ctvWifi.setOnClickListener(this);
    }

    public void initUI() {
        mHeaderView.setTitle(R.string.dev_wireless_audio_mode);
        // 没有保存过时同详情页一样按WiFi(2)显示
        int mode = SPUtils.getWithUserId("wireless_auto_mode_" + device.deviceType, 2).intValue();
        // A stored value other than 1 or 2 leaves both rows unchecked.
        ctvBluetooth.setChecked(mode == 1);
        ctvWifi.setChecked(mode == 2);
    }

    @Override
    public void onClick(View v) {
        if (v == ctvBluetooth) {
            setMode(Music.MusicOutputType.BLUETOOTH);
        } else if (v == ctvWifi) {
            setMode(Music.MusicOutputType.WIFI);
        }
    }

    private void setMode(Music.MusicOutputType type) {
        // Only devices whose manager is a Nox2WManager fit this screen; any other manager type
        // fails this cast.
        Nox2WManager manager = (Nox2WManager) DeviceManager.getManager(mContext, device);
        manager.musicOutputTypeSet(type);
        // Bluetooth is stored as 1 and every other type as 2, matching the values that initUI
        // checks.
        int mode = type == Music.MusicOutputType.BLUETOOTH ? 1 : 2;
        LogUtil.log(TAG + " setMode type:" + device.deviceType + ",mode:" + mode);
        // The mode is saved right after the command is issued, without waiting for a reply from
        // the device.
        SPUtils.saveWithUserId("wireless_auto_mode_" + device.deviceType, mode);
        finish();
    }
}
