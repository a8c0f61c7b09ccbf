/*
 * Lets the user choose what a wave gesture does, "music" or "light". The current choice comes from
 * a JSON copy stored per user and device type, or from a built-in "music" default. Each tap posts
 * the value to the server at once. Only a status-0 reply updates mGesture, rewrites the stored
 * JSON, sends the wave item to the device through INoxManager and moves the check mark, so a
 * failed save leaves the old choice shown. mNewValue carries the tapped value from save to
 * onHttpCallback.
 */
package com.renledex.xiangshui.devices.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devices.bean.Nox2Gesture;
import com.renledex.xiangshui.devices.bean.Nox2GestureItem;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 手势设置：挥手切换音乐("music")或切换灯光颜色("light")。保存到服务器成功后存入"sp_key_gesture_info"并发给设备
 */
public class Nox2GestureSettingActivity extends BaseNetActivity {

    private static final int REQ_SAVE = 1;
    private static final String WAVE_MUSIC = "music";
    private static final String WAVE_LIGHT = "light";
    private CheckedTextView ctvMusic;
    private CheckedTextView ctvLight;
    private Device device;
    private Nox2Gesture mGesture;
    private String mNewValue;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_nox2_gesture_setting);
        ButterKnife.inject(this);
        // Read under "extra_device", not the "device" key used by AutoStartActivity, and it must
        // be present.
        device = (Device) getIntent().getSerializableExtra("extra_device");
        ctvMusic = (CheckedTextView) findViewById(R.id.ctv_wave_music);
        ctvLight = (CheckedTextView) findViewById(R.id.ctv_wave_light);
        ctvMusic.setOnClickListener(this);
        ctvLight.setOnClickListener(this);
        mHeaderView.setTitle(R.string.dev_gesture_setting);
        // The key is scoped by user and device type, so each device type keeps its own gesture
        // setting.
        String json = SPUtils.getWithUserIdAndDeviceType(device.deviceType, "sp_key_gesture_info", "");
        if (!TextUtils.isEmpty(json)) {
            mGesture = new Gson().fromJson(json, Nox2Gesture.class);
        }
        // Also covers stored JSON that parses but has no "wave" entry.
        if (mGesture == null || mGesture.getWave() == null) {
            // The default goes through the same Gson mapping as stored data, and it supplies the
            // settingItem "wave" that save later sends.
            mGesture = new Gson().fromJson("{\"wave\":{\"settingItem\":\"wave\",\"settingValue\":\"" + WAVE_MUSIC + "\"}}",
                    Nox2Gesture.class);
        }
        showWave(mGesture.getWave().getSettingValue());
    }

    private void showWave(String value) {
        // A stored value other than the two constants leaves both options unchecked.
        ctvMusic.setChecked(WAVE_MUSIC.equals(value));
        ctvLight.setChecked(WAVE_LIGHT.equals(value));
    }

    @Override
    public void onClick(View v) {
        if (v == ctvMusic) {
            // Tapping the option that is already checked still sends a request.
            save(WAVE_MUSIC);
        } else if (v == ctvLight) {
            save(WAVE_LIGHT);
        }
    }

    private void save(String value) {
        // Only the latest tap is tracked. A second tap before the reply replaces mNewValue, and
        // the callback applies that value.
        mNewValue = value;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("deviceId", device.deviceId);
        params.put("deviceType", device.deviceType);
        params.put("settingItem", mGesture.getWave().getSettingItem());
        params.put("settingValue", value);
        showLoading();
        NetUtils.executPost(mContext, REQ_SAVE, WebUrlConfig.NOX2_GESTURE_INFO_SET, params, ResultCommon.class);
    }

    @Override
    protected void onHttpCallback(int id, BaseBean model) {
        hideLoading();
        ResultCommon result = (ResultCommon) model;
        LogUtil.log(TAG + " save gesture res:" + result + ",value:" + mNewValue);
        if (result == null || result.getStatus() != 0) {
            DialogUtil.showTips(mContext, result == null ? getString(R.string.save_data_fail) : result.getMsg());
            return;
        }
        // mGesture is changed only after the server accepts, so the stored JSON and the device
        // always get a confirmed value.
        mGesture.getWave().setSettingValue(mNewValue);
        SPUtils.saveWithUserIdAndDeviceType(device.deviceType, "sp_key_gesture_info", new Gson().toJson(mGesture));
        // Only the wave item is sent, as a one-element list.
        List<Nox2GestureItem> items = new ArrayList<Nox2GestureItem>();
        items.add(mGesture.getWave());
        // The cast requires the device's manager to implement INoxManager.
        INoxManager manager = (INoxManager) DeviceManager.getManager(mContext, device);
        manager.gestrureSet(items);
        showWave(mNewValue);
        DialogUtil.showTips(mContext, R.string.save_data_success);
    }
}
