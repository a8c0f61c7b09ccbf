package com.renledex.xiangshui.devices.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.scenes.bean.SceneConfigMilky;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

/**
 * 精灵的监测时间段：保存到服务器(场景100的精灵配置)，成功后记在设备上并发给精灵，返回RESULT_OK。
 * 从绑定流程(extra_from="bindDevice")进入时保存后进入下一步
 */
public class SleepTimeActivity extends BaseNetActivity {

    private static final int REQ_SAVE = 1;
    private SlipButton sbFlag;
    private TimePicker tpStart;
    private TimePicker tpEnd;
    private Button btnSave;
    private Device device;
    private SceneConfigMilky mConfig;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sleep_time);
        ButterKnife.inject(this);
        device = (Device) getIntent().getSerializableExtra("device");
        findView();
        initListener();
        initUI();
    }

    public void findView() {
        sbFlag = (SlipButton) findViewById(R.id.sb_flag);
        tpStart = (TimePicker) findViewById(R.id.tp_start);
        tpEnd = (TimePicker) findViewById(R.id.tp_end);
        btnSave = (Button) findViewById(R.id.btn_save);
    }

    public void initListener() {
        btnSave.setOnClickListener(this);
    }

    public void initUI() {
        mHeaderView.setTitle(R.string.set_monite_time);
        // 设备列表中的设备带有从服务器取到的监测时间
        Device userDevice = GlobalInfo.user.getDevice(device.deviceType);
        AutoStartClock clock = userDevice == null ? null : userDevice.autoStart;
        if (clock == null) {
            // 没有设置过时默认每天22:00-08:00监测
            clock = new AutoStartClock();
            clock.flag = 1;
            clock.weekday = 127;
            clock.startHour = 22;
            clock.endHour = 8;
        }
        mConfig = new SceneConfigMilky();
        mConfig.weekday = clock.weekday;
        sbFlag.setChecked(clock.flag == 1);
        tpStart.setIs24HourView(TimeUtill.HourIs24());
        tpStart.setCurrentHour(clock.startHour);
        tpStart.setCurrentMinute(clock.startMinute);
        tpEnd.setIs24HourView(TimeUtill.HourIs24());
        tpEnd.setCurrentHour((int) clock.endHour);
        tpEnd.setCurrentMinute((int) clock.endMinute);
    }

    @Override
    public void onClick(View v) {
        if (v == btnSave) {
            SceneConfigMilky item = new SceneConfigMilky();
            item.setSceneId(100);
            item.setSceneSubId(0);
            item.setDeviceId(device.deviceId);
            item.setDeviceType(device.deviceType);
            item.setUserId(GlobalInfo.user.getUserId());
            item.flag = (byte) (sbFlag.isChecked() ? 1 : 0);
            item.weekday = mConfig.weekday;
            item.startHour = tpStart.getCurrentHour();
            item.startMinute = tpStart.getCurrentMinute();
            item.endHour = tpEnd.getCurrentHour();
            item.endMinute = tpEnd.getCurrentMinute();
            mConfig = item;
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("sceneId", 100);
            params.put("sceneSubId", 0);
            params.put("deviceId", device.deviceId);
            params.put("deviceType", device.deviceType);
            params.put("flag", item.flag);
            params.put("weekday", item.weekday);
            params.put("startHour", item.startHour);
            params.put("startMinute", item.startMinute);
            params.put("endHour", item.endHour);
            params.put("endMinute", item.endMinute);
            showLoading();
            NetUtils.executPost(mContext, REQ_SAVE, WebUrlConfig.URL_SCENE_CONFIG_MILKY, params, ResultCommon.class);
        }
    }

    @Override
    protected void onHttpCallback(int id, BaseBean model) {
        hideLoading();
        ResultCommon result = (ResultCommon) model;
        LogUtil.log(TAG + " save sleep time res:" + result);
        if (result == null || result.getStatus() != 0) {
            DialogUtil.showTips(mContext, result == null ? getString(R.string.save_data_fail) : result.getMsg());
            return;
        }
        SceneUtils.initMonitorMilky(mConfig);
        AutoStartClock clock = new AutoStartClock();
        clock.flag = mConfig.flag;
        clock.weekday = mConfig.weekday;
        clock.startHour = mConfig.startHour;
        clock.startMinute = mConfig.startMinute;
        clock.endHour = (byte) mConfig.endHour;
        clock.endMinute = (byte) mConfig.endMinute;
        AutoStartActivity.getMonitorManager(mContext, device).setAutoStartAsy(clock);
        DialogUtil.showTips(mContext, R.string.save_data_success);
        setResult(RESULT_OK);
        if ("bindDevice".equals(mFrom)) {
            // 绑定流程：同SetSleepTimeActivity的"使用默认设置"
            if (mSp.getString("add_device_from_key", "add_device_from_add_device_list")
                    .equals("add_device_from_add_device_list")) {
                BindResultDialog.goDeviceActivity(this, true);
            } else {
                BindResultDialog.goMainActivity(this);
            }
        }
        finish();
    }
}
