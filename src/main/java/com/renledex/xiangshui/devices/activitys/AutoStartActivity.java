/*
 * Edits a monitoring device's automatic start schedule. showClock fills the switch and the two
 * time pickers from device.autoStart, or from a default. Save builds a new AutoStartClock and
 * posts it to the server. On status 0, onHttpCallback stores the clock on the device objects and
 * sends it to the hardware. mClock is shared state: it first holds the displayed clock so save can
 * keep its weekday, then the clock being saved so the callback can apply it. getLayoutId,
 * showClock and save are protected, so a subclass can replace them and still reuse the callback.
 * When the screen is opened from SetAutoStartActivity, a successful save continues the bind flow
 * before the screen finishes.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.interfs.IMonitorManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

/**
 * RestOn/枕头的自动监测时间：保存到服务器，成功后记在设备上并发给设备。
 * 从绑定流程(SetAutoStartActivity)进入时保存后进入下一步，否则返回。
 * 精灵的监测时间段(SleepTimeActivity)沿用本页，只是读取时间的地方不同
 */
public class AutoStartActivity extends BaseNetActivity {

    /**
     * Request id passed to executPost; onHttpCallback here does not inspect it.
     */
    protected static final int REQ_SAVE = 1;
    private SlipButton sbFlag;
    private TimePicker tpStart;
    private TimePicker tpEnd;
    private Button btnSave;
    protected Device device;
    protected AutoStartClock mClock;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(getLayoutId());
        ButterKnife.inject(this);
        // The "device" extra must be present, because initUI reads device.autoStart from it
        // directly.
        device = (Device) getIntent().getSerializableExtra("device");
        findView();
        initListener();
        initUI();
    }

    protected int getLayoutId() {
        return R.layout.activity_auto_start;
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
        mHeaderView.setTitle(R.string.title_set_auto_start);
        showClock(device.autoStart);
    }

    /**
     * 显示开关和起止时间，记下显示的时间
     */
    protected void showClock(AutoStartClock clock) {
        if (clock == null) {
            // 没有设置过时默认每天22:00-08:00开启
            clock = new AutoStartClock();
            clock.flag = 1;
            clock.weekday = 127;
            clock.startHour = 22;
            clock.endHour = 8;
        }
        // Kept so onClick can copy weekday, which has no control on this screen.
        mClock = clock;
        sbFlag.setChecked(clock.flag == 1);
        // Both pickers follow the 12/24-hour setting reported by TimeUtill.HourIs24.
        tpStart.setIs24HourView(TimeUtill.HourIs24());
        tpStart.setCurrentHour(clock.startHour);
        tpStart.setCurrentMinute(clock.startMinute);
        tpEnd.setIs24HourView(TimeUtill.HourIs24());
        // The end fields are widened to int here and narrowed back to byte on save, so a value
        // such as 8 round-trips unchanged.
        tpEnd.setCurrentHour((int) clock.endHour);
        tpEnd.setCurrentMinute((int) clock.endMinute);
    }

    @Override
    public void onClick(View v) {
        if (v == btnSave) {
            // A fresh object is used so the displayed clock, which may be device.autoStart itself,
            // stays unchanged until the server accepts the save.
            AutoStartClock clock = new AutoStartClock();
            clock.flag = (byte) (sbFlag.isChecked() ? 1 : 0);
            // Carried over unchanged, e.g. 127 when the default clock was shown.
            clock.weekday = mClock.weekday;
            clock.startHour = tpStart.getCurrentHour();
            clock.startMinute = tpStart.getCurrentMinute();
            clock.endHour = (byte) tpEnd.getCurrentHour().intValue();
            clock.endMinute = (byte) tpEnd.getCurrentMinute().intValue();
            mClock = clock;
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Uses the same scene id 100 that getMonitorManager passes to
            // SceneUtils.getSleepHelpDeviceType.
            params.put("sceneId", 100);
            params.put("deviceId", device.deviceId);
            params.put("deviceType", device.deviceType);
            params.put("flag", clock.flag);
            params.put("weekday", clock.weekday);
            params.put("startHour", clock.startHour);
            params.put("startMinute", clock.startMinute);
            params.put("endHour", clock.endHour);
            params.put("endMinute", clock.endMinute);
            // The loading indicator is hidden as the first step of onHttpCallback, on success and
            // on failure alike.
            showLoading();
            save(params);
        }
    }

    protected void save(HashMap<String, Object> params) {
        NetUtils.executPost(mContext, REQ_SAVE, WebUrlConfig.URL_SET_AUTO_START_CONFIG, params, ResultCommon.class);
    }

    @Override
    protected void onHttpCallback(int id, BaseBean model) {
        hideLoading();
        ResultCommon result = (ResultCommon) model;
        LogUtil.log(TAG + " save auto start res:" + result + ",clock:" + mClock);
        // A null result gives the generic failure text; otherwise the server's message is shown.
        // Nothing is stored or sent, and the screen stays open for another try.
        if (result == null || result.getStatus() != 0) {
            DialogUtil.showTips(mContext, result == null ? getString(R.string.save_data_fail) : result.getMsg());
            return;
        }
        // Local objects are updated before the clock is sent to the device, and both happen before
        // the tip and finish.
        onSaved();
        getMonitorManager(mContext, device).setAutoStartAsy(mClock);
        DialogUtil.showTips(mContext, R.string.save_data_success);
        if (isBindFlow()) {
            // 绑定流程：同SetAutoStartActivity的"以后再说"
            goOnAfterBind(this);
        }
        finish();
    }

    /**
     * 服务器保存成功后记下新时间
     */
    protected void onSaved() {
        device.autoStart = mClock;
        // 用户设备列表中的同一设备也要更新
        Device userDevice = GlobalInfo.user.getDevice(device.deviceType);
        if (userDevice != null) {
            userDevice.autoStart = mClock;
        }
    }

    protected boolean isBindFlow() {
        // mFrom must equal the simple class name of SetAutoStartActivity; any other caller just
        // finishes after saving.
        return SetAutoStartActivity.class.getSimpleName().equals(mFrom);
    }

    /**
     * 绑定流程的下一步：从设备列表添加的回到设备列表，否则回主页
     */
    static void goOnAfterBind(BaseActivity activity) {
        // When the key is absent the default equals the compared value, so a missing preference
        // leads to the device list.
        if (activity.mSp.getString("add_device_from_key", "add_device_from_add_device_list")
                .equals("add_device_from_add_device_list")) {
            BindResultDialog.goDeviceActivity(activity, true);
        } else {
            BindResultDialog.goMainActivity(activity);
        }
    }

    /**
     * 睡眠辅助设备是Nox1时监测设备的时间经Nox下发(NoxManager的802/770)，否则直接发给监测设备
     */
    static IMonitorManager getMonitorManager(Context context, Device device) {
        // Null when the user has no device of type 2, which sends control to the direct path
        // below.
        Device nox = GlobalInfo.user.getDevice((short) 2);
        // Both conditions are needed: scene 100's sleep-help type must be Nox1, and the type 2
        // device must exist.
        if (DeviceType.isNox1(SceneUtils.getSleepHelpDeviceType(100)) && nox != null) {
            NoxManager manager = (NoxManager) DeviceManager.getManager(context, nox);
            // The target monitor device is set before the manager is returned, so the clock is
            // addressed to that device rather than to the type 2 device.
            manager.setMonitorDevice(device);
            return manager;
        }
        // The cast requires the device's own manager to implement IMonitorManager.
        return (IMonitorManager) DeviceManager.getManager(context, device);
    }
}
