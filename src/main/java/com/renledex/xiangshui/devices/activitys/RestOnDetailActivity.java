/*
 * Detail screen for a bound device, plus static helpers that the Nox Wi-Fi detail screen also
 * calls: firmware-row text, monitor-time text, unbind confirmation and device-list reload. init
 * settles on one Device. onResume refreshes the firmware and monitor-time rows each time the
 * screen shows. Clicks go to the upgrade page, to the page returned by getMonitorTimeActivity, or
 * to the unbind flow. Subclasses change only the layout and the monitor-time page through the two
 * protected hooks. UnBindTask does the server calls in doInBackground and, on success, refreshes
 * devices and scenes before going back to the device list.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.scenes.bean.SceneBase;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RestOn/枕头详情：设备id、固件版本(有新版本时升级)、自动监测时间、删除设备。
 * 精灵详情(SleepDotDetailActivity)沿用本页，只是布局和监测时间页不同
 */
public class RestOnDetailActivity extends BaseActivity {

    /**
     * Request code for the upgrade page, started for a result in onClick.
     */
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
        setContentView(getLayoutId());
        ButterKnife.inject(this);
        // 只用传入设备的类型，设备取自用户设备列表(带有监测时间)
        Device extra = (Device) getIntent().getSerializableExtra("extra_device");
        // The extra supplies only the type. The list entry is preferred, and the extra is used
        // whole only when the list has no device of that type.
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

    /**
     * Hook called once at the start of init, before injection and findView, so a subclass layout
     * must contain the same four row ids.
     */
    protected int getLayoutId() {
        return R.layout.activity_device_reston_detail;
    }

    /**
     * 点监测时间行进入的页面
     */
    protected Class<?> getMonitorTimeActivity() {
        return AutoStartActivity.class;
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
        // Done on every resume rather than once in init, so the rows show whatever the cached
        // version and device.autoStart hold when the user comes back from the upgrade or
        // monitor-time page.
        showVersion(this, siFirmware, device.deviceType);
        siMonitorTime.setSubTitle(getRangeText(this, device.autoStart));
    }

    @Override
    public void onClick(View v) {
        if (v == siFirmware) {
            // Without a newer version the firmware row ignores taps.
            if (GlobalInfo.getDeviceVersion(device.deviceType).hasNewVersion()) {
                Intent intent = new Intent(this, UpgradeActivity.class);
                intent.putExtra("device", device);
                startActivity4Result(intent, REQUEST_CODE_UPGRADE);
            }
        } else if (v == siMonitorTime) {
            Intent intent = new Intent(this, getMonitorTimeActivity());
            intent.putExtra("device", device);
            startActivity4I(intent);
        } else if (v == tvDelete) {
            confirmUnbind(this, device);
        }
    }

    /**
     * 固件行：有新版本时提示，否则显示当前版本，未取到版本时显示未连接。同NoxBleDetalActivity
     */
    static void showVersion(BaseActivity context, SettingItem item, short deviceType) {
        VersionInfo ver = GlobalInfo.getDeviceVersion(deviceType);
        if (ver.hasNewVersion()) {
            item.setSubTitle(context.getString(R.string.have_new_update));
            item.setSubTitleTextColor(context.getResources().getColor(R.color.COLOR_2));
        } else {
            item.setSubTitleTextColor(context.getResources().getColor(R.color.COLOR_4));
            // A curVerCode above 0 counts as a known version. UnBindTask sets it to 0, so after an
            // unbind this row falls back to the not-connected text.
            if (ver.curVerCode > 0f) {
                item.setSubTitle(ver.curVerName + "");
            } else {
                // not_connect is a format string, and the product name for this type fills its
                // placeholder.
                item.setSubTitle(String.format(context.getString(R.string.not_connect), SleepUtil.getProductName(deviceType)));
            }
        }
    }

    /**
     * 监测时间，如"22:00-08:00"，关闭或未设置时显示关闭
     */
    static String getRangeText(BaseActivity context, AutoStartClock clock) {
        // Only flag 1 counts as on; a null clock or any other flag value gives the off text.
        if (clock == null || clock.flag != 1) {
            return context.getString(R.string.dev_monitor_time_off);
        }
        // Fields are zero-padded to two digits with Locale.US digits. For example, start 22:0 and
        // end 8:5 gives "22:00-08:05".
        return String.format(Locale.US, "%02d:%02d-%02d:%02d", clock.startHour, clock.startMinute, clock.endHour, clock.endMinute);
    }

    /**
     * 确认后解绑
     */
    static void confirmUnbind(final BaseActivity context, final Device device) {
        // The listener slot before the last one is null, so only the last listener starts the
        // unbind.
        DialogUtil.showWarningTips(context, context.getString(R.string.device_delete_confirm), context.getString(R.string.cancel),
                context.getString(R.string.delete_device), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new UnBindTask(context, device).execute();
                    }
                });
    }

    /**
     * 重新获取设备列表，存到本地并解析。NoxHandConfiguration2Activity的绑定也用它
     */
    static void reloadDeviceList() throws JSONException {
        // post returns the reply body directly, so this call blocks; UnBindTask calls it from
        // doInBackground.
        String deviceRes = NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null);
        // An empty reply or a nonzero status leaves the saved list and the parsed state unchanged.
        if (!TextUtils.isEmpty(deviceRes)) {
            JSONObject json = new JSONObject(deviceRes);
            if (json.optInt("status") == 0) {
                JSONArray jsonArr = json.optJSONArray("data");
                // A status-0 reply with no data array is still saved and parsed, as empty text.
                String deviceInfo = jsonArr == null ? "" : jsonArr.toString();
                // The list is saved under the user's scope first and then parsed, so the stored
                // copy matches what was just loaded.
                SPUtils.saveWithUserId("deviceInfo", deviceInfo);
                JsonParser.parseDeviceInfo(deviceInfo, false);
            }
        }
    }

    /**
     * 解绑设备，成功后重新获取设备列表和场景，回到设备列表。
     * 被删除的设备是场景的睡眠辅助设备时换成手机(-1)，同NoxBleDetalActivity
     */
    static class UnBindTask extends BaseTask<Void, Void, Boolean> {
        private BaseActivity context;
        private Device device;

        UnBindTask(BaseActivity context, Device device) {
            super(context);
            this.context = context;
            this.device = device;
        }

        @Override
        protected void onPreExe() {
            // The loading view shown here is hidden in onPostExecute, but only while the activity
            // is still alive.
            context.showLoading(R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, Object> args = new HashMap<String, Object>();
                args.put("deviceType", String.valueOf(device.deviceType));
                args.put("deviceId", device.deviceId);
                String res = NetUtils.post(WebUrlConfig.URL_UNBIND_DEVICE, args);
                LogUtil.log("UnBindTask unbind res:" + res);
                // The task stops here on an empty reply or a nonzero status, before any local
                // version, scene or config state is touched.
                if (TextUtils.isEmpty(res) || new JSONObject(res).optInt("status") != 0) {
                    return false;
                }
                // Clears the cached version for this type, so showVersion reports not connected
                // from now on.
                GlobalInfo.getDeviceVersion(device.deviceType).curVerCode = 0;
                // Only when scene 100's sleep-aid device has this type: the aid device becomes -1
                // under the user's id, the alarm device is removed, and the whole scene is posted
                // back as JSON.
                if (SceneUtils.getSleepHelpDeviceType(100) == device.deviceType) {
                    SceneBase sceneBase = SceneUtils.getScene(100);
                    sceneBase.changeSleepAidDevice(String.valueOf(GlobalInfo.user.getUserId()), (short) -1);
                    sceneBase.removeAlarmDevice();
                    HashMap<String, Object> args1 = new HashMap<String, Object>();
                    args1.put("scene", SceneUtils.toJson(sceneBase));
                    // The scene-update reply is not read, so the result of this step does not
                    // change the task result.
                    NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, args1);
                }
                // The device list and scene infos are fetched again so the local state no longer
                // lists the removed device. Then the device's local auto-start config is cleared.
                reloadDeviceList();
                SceneUtils.parseSceneInfos(NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null));
                AutoStartHelper.clearLocalConfig(device);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // When the activity is gone, no dialog, loading change or navigation is attempted.
            if (!ActivityUtil.isActivityAlive(context)) {
                return;
            }
            context.hideLoading();
            if (result) {
                DialogUtil.showTips(context, R.string.unbind_success);
                // Goes to the device list and finishes this page, so the detail page of a removed
                // device does not stay on the back stack.
                BindResultDialog.goDeviceActivity(context, false);
                context.finish();
            } else {
                DialogUtil.showTips(context, R.string.unbind_fail);
            }
        }
    }
}
