/*
 * Shows and drives the settings screen for one bound device, picked by the device type in the
 * "extra_device" intent extra and resolved from the logged-in user's device list. initData fills
 * deviceType, nox and bleDevice before initUI uses them to show or hide rows by type. Every
 * onResume refreshes subtitles from preferences and cached version data and registers a connection
 * callback; onPause unregisters it, and the callback refreshes the version row once a connection
 * started by initManager completes. Row clicks open sub-screens or start one of two background
 * tasks: pulling logs from the device over HTTP, or unbinding the device and reloading device and
 * scene data.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.BleHelper;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devicemanager.utils.AlarmUtils;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.activitys.ClockListActivity;
import com.renledex.xiangshui.scenes.activitys.FirmwareUpdateActivity;
import com.renledex.xiangshui.scenes.bean.SceneBase;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoxBleDetalActivity extends BaseActivity {
    @InjectView(R.id.nox_setting2_si_fireware_ver)
    SettingItem mSiFirewareVer;
    @InjectView(R.id.nox_setting2_si_device_id)
    SettingItem mSiDeviceId;
    @InjectView(R.id.si_pin_code)
    SettingItem mSiPinCode;
    @InjectView(R.id.nox_setting2_si_alarm)
    SettingItem mSiAlarm;
    @InjectView(R.id.nox_setting2_si_changewifi)
    SettingItem mSiChangeWifi;
    @InjectView(R.id.nox_setting2_si_wireless_auto)
    SettingItem mWirelessAuto;
    @InjectView(R.id.nox_setting2_si_restore_factory)
    SettingItem mRestoreFactory;
    @InjectView(R.id.nox_setting2_si_mac_address)
    SettingItem mMacID;//设备的mac地址

    @InjectView(R.id.tv_device_setting)
    TextView mTvSettings;


    @InjectView(R.id.nox_setting2_si_gesture)
    SettingItem mSiGesture;

    @InjectView(R.id.sa_last_time)
    SettingItem mSaLastTime;  //使用时长

    @InjectView(R.id.nox_setting2_tv_delete)
    TextView mTvDelete;

    public static final int LIGHT_TYPE_WHITE = 0;
    public static final int LIGHT_TYPE_COLOR = 1;
    /**
     * Type code read from the intent; it selects visible rows, the FAQ category, and the suffix of
     * several per-device preference keys.
     */
    private short deviceType;
    private INoxManager mINoxManager;
    private Nox nox;
    private BleDevice bleDevice;
    /**
     * Wireless mode read in onResume; 1 and 2 pick a label, any other value leaves the subtitle
     * null.
     */
    int method;
    /**
     * Set only when initManager has to start a connection; the callback clears it on the first
     * CONNECTED or DISCONNECT so the version row is refreshed at most once per started connection.
     */
    private boolean mConnectedUpdateVersion;
    /**
     * Device type attached to scene 100, captured once here; UnBindTask2 compares the activity's
     * deviceType against it to decide whether the scene must be detached.
     */
    private short sleepSceneHelperDeviceType;
    private Handler handler = new Handler();
    private int timeOut = BleHelper.SCAN_PERIOD + BleHelper.CONNECT_TIMEOUT;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_nox_ble_setting);
        ButterKnife.inject(this);
        initData();
        initUI();
    }

    public void initData() {
        // The intent's device only supplies the type; bleDevice and nox are the same user-owned
        // device looked up by that type, cast to two different types.
        Device device = (Device) getIntent().getSerializableExtra("extra_device");
        deviceType = device.deviceType;
        bleDevice = (BleDevice) GlobalInfo.user.getDevice(deviceType);
        sleepSceneHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);
        nox = (Nox) GlobalInfo.user.getDevice(deviceType);
    }

    private void initUI() {
        mHeaderView.setTitle(SleepUtil.getProductName(deviceType));

        // Rows for BLE-configured Wi-Fi devices show the Wi-Fi MAC; all other types show the plain
        // device address.
        if (SleepUtil.isBleConfigWifiDevice(deviceType)) {
            mMacID.setSubTitle(nox.wifiMacAddress);
        } else {
            mMacID.setSubTitle(nox.address);
        }
        mMacID.setAccessory(0);

        if (deviceType == 23 || deviceType == 24) {
            mSaLastTime.setVisibility(View.VISIBLE);
            mSaLastTime.setTitle(getString(R.string.sa_work_time));
        } else {
            mSaLastTime.setVisibility(View.GONE);
        }


        // Visibility is set in two passes: first every type other than 12 loses five rows, then
        // specific types get some back. Example for type 23: change-Wi-Fi, restore and MAC are
        // hidden and then shown again, while the wireless and settings-header rows stay hidden.
        // Type 12 skips both passes and keeps everything.
        if (deviceType != 12) {
            mSiChangeWifi.setVisibility(View.GONE);
            mTvSettings.setVisibility(View.GONE);
            mWirelessAuto.setVisibility(View.GONE);
            mRestoreFactory.setVisibility(View.GONE);
            mMacID.setVisibility(View.GONE);
        }

        if (deviceType == 23) {
            mSiChangeWifi.setVisibility(View.VISIBLE);
            mRestoreFactory.setVisibility(View.VISIBLE);
            mMacID.setVisibility(View.VISIBLE);
        } else if (deviceType == 30) {
            mSiChangeWifi.setVisibility(View.VISIBLE);
            mMacID.setVisibility(View.VISIBLE);
        } else if (deviceType == 24) {
            mSiChangeWifi.setVisibility(View.GONE);
            mRestoreFactory.setVisibility(View.VISIBLE);
            mMacID.setVisibility(View.GONE);
        }

        // Type 30 additionally hides the firmware version row, so toUpdate cannot be reached for
        // it.
        if (deviceType == 30) {
        	mSiFirewareVer.setVisibility(View.GONE);
        }
    }

    /**
     * Called on every onResume and paired with unInitManager in onPause, so the callback is
     * registered only while the screen is in front. When already connected, no connection is
     * started and the flag stays false; onResume's own updateVersionInfo call covers that case.
     */
    private void initManager() {
        mINoxManager = (INoxManager) DeviceManager.getManager(this, bleDevice);
        mINoxManager.registCallBack(baseCallback, TAG);
        if (mINoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
            mINoxManager.connectDevice();
            mConnectedUpdateVersion = true;
        }
    }

    /**
     * Only the callback is removed; an existing connection is left open when the screen pauses.
     */
    private void unInitManager() {
        if (mINoxManager != null) {
            mINoxManager.unRegistCallBack(baseCallback);
        }
    }

    private BaseCallback baseCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, final String sender, final CONNECTION_STATE state) {
            // Work is posted to the UI thread because updateVersionInfo sets view text and the
            // flag is also written from UI-thread code.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (state == CONNECTION_STATE.CONNECTED && mConnectedUpdateVersion) {
                        mConnectedUpdateVersion = false;
                        updateVersionInfo();
                    }
                    // A failed connect drops the pending refresh, so a later reconnect will not
                    // update the row unless initManager runs again.
                    if (state == CONNECTION_STATE.DISCONNECT && mConnectedUpdateVersion) {
                        mConnectedUpdateVersion = false;
                    }
                }
            });
        }

        @Override
        public void onDataCallback(CallbackData callbackData) {

        }
    };

    @Override
    @OnClick({R.id.nox_setting2_si_fireware_ver, R.id.nox_setting2_si_changewifi, R.id.nox_setting2_si_wireless_auto, R.id.nox_setting2_si_restore_factory, R.id.nox_setting2_si_alarm, R.id.nox_setting2_si_gesture, R.id.nox_setting2_si_use_guide, R.id.nox_setting2_si_questions, R.id.nox_sync_log, R.id.nox_setting2_tv_delete,R.id.sa_last_time})
    public void onClick(View v) {
        // Dispatch is by view id; the same method is also wired to each row by the view injector.
        // Ids not listed fall to the default and are ignored.
        switch (v.getId()) {
            case R.id.sa_last_time:
                saAromaLastTime();
                break;
            case R.id.nox_setting2_si_fireware_ver://固件版本
                toUpdate();
                break;
            case R.id.nox_setting2_si_changewifi:
                changeWifi();
                break;
            case R.id.nox_setting2_si_wireless_auto:
                wirelessSet();
                break;
            case R.id.nox_setting2_si_restore_factory:
                restoreFactorySet();
                break;
            case R.id.nox_setting2_si_alarm:
                setAlarm();
                break;
            case R.id.nox_setting2_si_gesture:
                gestureControl();
                break;
            case R.id.nox_setting2_si_use_guide:
                toUserGuide();
                break;
            case R.id.nox_setting2_si_questions:
                toQuestions();
                break;
            case R.id.nox_sync_log:
                // A new SyncLogTask is created per tap, so repeated taps start independent
                // requests.
                new SyncLogTask(mContext).execute();
                break;
            case R.id.nox_setting2_tv_delete:
                deleteDevice();
                break;
            default:
                break;
        }
    }

    private void saAromaLastTime() {
        Bundle bundle = new Bundle();
        // The sub-screens opened here all receive the user-owned bleDevice under "extra_device",
        // not the copy from this activity's intent.
        bundle.putSerializable("extra_device", bleDevice);
        startActivityWithBundle(AromaManagerActivity.class, bundle);
    }

    /**
     * 无线自动切换
     */
    private void wirelessSet() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", bleDevice);
        startActivityWithBundle(WirelessAudioModeActivity.class, bundle);
    }

    /**
     * 恢复出厂设置
     */
    private void restoreFactorySet() {
        // Records in mSp which screen started the flow; changeWifi writes the same marker.
        mSp.edit().putString("add_device_from_key", "add_device_from_nox2w_detail").commit();
        Bundle bundle3 = new Bundle();
        bundle3.putSerializable("extra_device", bleDevice);
        startActivityWithBundle(RestoreFactorySettingsActivity.class, bundle3);
    }

    /**
     * 更改wifi
     */
    private void changeWifi() {

    	// The name shown now is saved as the previous name, so onResume can fall back to it if the
    	// change result preference later reads false.
    	SPUtils.saveWithUserId("device_pre_wifi_name" + deviceType,wifiName);
        mSp.edit().putString("add_device_from_key", "add_device_from_nox2w_detail").commit();
        Bundle bundle2 = new Bundle();
        bundle2.putSerializable("extra_device", bleDevice);
        bundle2.putString("extra_from", TAG);
        // Type 30 uses its own configuration screen; every other type goes to the Nox2W one.
        if (bleDevice.deviceType == 30) {
            startActivityWithBundle(EW201WConfigurationActivity.class, bundle2);
        } else {
            startActivityWithBundle(Nox2WConfigurationActivity.class, bundle2);
        }
    }

    private void deleteDevice() {

    	// When unbinding is allowed, a bottom dialog asks for confirmation; only its confirm
    	// button starts UnBindTask2, after dismissing the dialog. Otherwise a warning asks the
    	// user to stop the scene first.
    	if(canUnbind()){
    		CommonDialog dialog = new CommonDialog(NoxBleDetalActivity.this, R.style.DateDialog, R.layout.dialog_view_account_exit, 1.0F);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.common_dialog_style);
            dialog.setMethod(new CommonDialog.Method() {

                @Override
                public void setView(final CommonDialog dialog, View layoutView) {

                    layoutView.findViewById(R.id.dialog_exit_confirm).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            new UnBindTask2(NoxBleDetalActivity.this, bleDevice).execute();
                        }
                    });

                    layoutView.findViewById(R.id.dialog_exit_cancel).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    String tempTips = getString(R.string.unbind_device_tips);
                    // The tips text goes through appNamePlaceHolder before being shown as the
                    // dialog title.
                    String placeHolderName = SleepUtil.appNamePlaceHolder(mContext, tempTips);
                    TextView titleTextView =(TextView) layoutView.findViewById(R.id.dialog_exit_title);
                    titleTextView.setText(placeHolderName);
                    TextView confirmTextView =(TextView) layoutView.findViewById(R.id.dialog_exit_confirm);
                    confirmTextView.setText(NoxBleDetalActivity.this.getString(R.string.delete_device));

                }
            });
            dialog.show();
    	}else{
    		DialogUtil.showWarningType(this, getString(R.string.can_not_be_delete), getString(R.string.device_need_stop_scene_before_delete), getString(R.string.confirm),true);
    	}
    }
    /**
     *  计算当前设备是否可以解绑
     */
    private boolean canUnbind() {
    	// Returns true if this device is not the sleep-aid device of scene 100, or if scene status
    	// is false. Example: the device is the sleep-aid device and the scene status is true,
    	// giving false, so deleteDevice shows the warning.
    	SceneSleep mSleepScene = (SceneSleep) SceneUtils.getScene(100);
    	Device sleepAidDevice = SceneUtils.getDevice(mSleepScene.getSleepAidDeviceId());
        return !bleDevice.deviceId.equals(sleepAidDevice.deviceId) || !GlobalInfo.getSceneStatus();

    }


    private void toQuestions() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("extra_title", getString(R.string.common_problem));
        String url = SleepUtil.getDescUrl("pro_faqs");
        intent.putExtra("extra_url", url);
        // Types not matched below keep the "nox2" default. The category string is passed on to the
        // web view screen.
        String deviceCategory = "nox2";
        if (deviceType == 11) {
            deviceCategory = "nox2";
        } else if (deviceType == 12) {
            deviceCategory = "nox2w";
        } else if (deviceType == 23) {
            deviceCategory = "aroma";
        }else if (deviceType == 24){
            deviceCategory = "aroma_sa1001_2";
        } else if (deviceType == 30) {
            deviceCategory = "ew1w";
        }
        intent.putExtra("extra_category", deviceCategory);
        intent.putExtra("tab", "problem");
        intent.putExtra("extra_show", false);
        intent.putExtra("extra_need_host", false);
        startActivity4I(intent);
    }

    private void toUserGuide() {
        Intent intent = new Intent(this, Nox2IntroduceActivity.class);
        intent.putExtra("from", 1);
        // deviceType is a short, so this puts a short extra; the receiver must read it as a short.
        intent.putExtra("deviceType", deviceType);
        startActivity(intent);
    }

    /**
     * Fetches stdout.log and then stderr.log over plain HTTP from the device IP saved under
     * "nox2_temp_ip" for the device type. Only stdout is logged. stderr is logged and also saved to a file named from
     * the current time.
     */
    private class SyncLogTask extends BaseTask<Void, Void, Boolean> {

        public SyncLogTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExe() {
            showLoading(R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // 1、获取当前IP地址
            String ip = SPUtils.getWithUserIdAndDeviceType(deviceType, "nox2_temp_ip", "");
            // With no IP saved for this type, no request is made and the task reports failure.
            if (!TextUtils.isEmpty(ip)) {

                //GET
                URL url = null;
                HttpURLConnection conn = null;
                InputStream is = null;
                BufferedReader bw = null;
                StringBuffer sb = null;
                String urlString = "http://" + ip + "/stdout.log";
                String stdoutRes = null;
                String strString = "http://" + ip + "/stderr.log";
                String stderrRes = null;
                // Used only for the stderr file name, giving stderr_yyyy_MM_dd_HH_mm_ss.log.
                SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                try {

                    url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // On a non-200 reply stdout is skipped, but the task still goes on to request
                    // stderr.
                    if (conn.getResponseCode() == 200) {
                        // 获取响应信息的InputStream对象
                        is = conn.getInputStream();
                        // The body is decoded as GBK and rebuilt line by line with "\n", so the
                        // text always ends with a newline when it is not empty.
                        bw = new BufferedReader(new InputStreamReader(is, "GBK"));
                        String line = null;
                        sb = new StringBuffer();
                        // 循环读取
                        while ((line = bw.readLine()) != null) {
                            sb.append(line);
                            sb.append("\n");
                        }
                        // 得到读取的内容
                        stdoutRes = sb.toString();
                        LogUtil.log(TAG + " sync log stdoutRes:" + stdoutRes);
                        // The first reader and connection are closed here because the same
                        // variables are reused for stderr; finally only sees whatever the second
                        // request left behind.
                        bw.close();
                    }
                    conn.disconnect();
                    conn = null;

                    url = new URL(strString);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    if (conn.getResponseCode() == 200) {
                        is = conn.getInputStream();
                        bw = new BufferedReader(new InputStreamReader(is, "GBK"));
                        String line = null;
                        sb = new StringBuffer();
                        while ((line = bw.readLine()) != null) {
                            sb.append(line);
                            sb.append("\n");
                        }
                        stderrRes = sb.toString();
                        LogUtil.log(TAG + " sync log stderrRes:" + stderrRes);
                        LogUtil.saveLog("stderr_" + df.format(new Date()) + ".log", stderrRes);
                    }
                    // True means both requests finished without an IOException, whatever their
                    // status codes; a device answering 404 twice still counts as success.
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (bw != null) {
                            bw.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The loading view and tips are touched only while the activity is still alive, since
            // the task can finish after the screen is closed.
            if (ActivityUtil.isActivityAlive(mContext)) {
                hideLoading();
                if (result) {
                    DialogUtil.showTips(mContext, R.string.sync_log_success);
                } else {
                    DialogUtil.showTips(mContext, R.string.sync_log_fail);
                }
            }
        }
    }

    private void setAlarm() {
        Intent intent = new Intent(this, ClockListActivity.class);
        startActivity(intent);
    }

    /**
     * Loaded from preferences in onResume and saved as the previous name by changeWifi.
     */
    private String wifiName;

    private void gestureControl() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", bleDevice);
        startActivityWithBundle(Nox2GestureSettingActivity.class, bundle);
    }

    private void toUpdate() {
        // Version data is looked up by device type; hasNewVersion is sent twice, as
        // have_new_version and as need_to_hide.
        VersionInfo ver = GlobalInfo.getDeviceVersion(bleDevice.deviceType);
        Intent intent = new Intent(this, FirmwareUpdateActivity.class);
        intent.putExtra("from", "deviceDetail");
        intent.putExtra("device", bleDevice);
        intent.putExtra("current_version", ver.curVerCode);
        intent.putExtra("new_version", ver.newVerCode);
        intent.putExtra("have_new_version", ver.hasNewVersion());
        intent.putExtra("new_version_tips", ver.updateInfo);
        intent.putExtra("need_to_hide", ver.hasNewVersion());
        startActivity4I(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stored per device type with default 2, so a device never configured shows the WIFI
        // label.
        method = SPUtils.getWithUserId("wireless_auto_mode_" + bleDevice.deviceType, 2).intValue();
        String wirelessWay = null;
        if (method == 1) {
            wirelessWay = getString(R.string.wirless_method_bluetooth);//蓝牙
        } else if (method == 2) {
            wirelessWay = getString(R.string.wirless_method_dlan);//WIFI
        }
        mWirelessAuto.setSubTitle(wirelessWay);
        // updateVersionInfo runs right away with cached data; if initManager started a connection,
        // the callback runs it again once connected.
        initManager();
        updateVersionInfo();
        mSiDeviceId.setSubTitle(bleDevice.deviceName);
        wifiName = SPUtils.getWithUserId("wifi_name" + deviceType,"");
        String preWifiName = SPUtils.getWithUserId("device_pre_wifi_name"+ deviceType,"");
        // Defaults to true. Example: after a Wi-Fi change whose result was saved as false, the
        // subtitle shows the name saved by changeWifi instead of the new wifi_name.
        Boolean changeResult = SPUtils.getWithUserId("wifi_name_change_result" + deviceType,true);
        mSiChangeWifi.setSubTitle(changeResult? wifiName:preWifiName);

    }

    @Override
    protected void onPause() {
        super.onPause();
        unInitManager();
    }

    /**
     * Three outcomes: a new-version notice in COLOR_2; the current version name in COLOR_4,
     * prefixed with "V" only for type 24; or, when curVerCode is not above 0, a not-connected text
     * built from the device type name.
     */
    private void updateVersionInfo() {
        VersionInfo ver = GlobalInfo.getDeviceVersion(deviceType);
        if (ver.hasNewVersion()) {
            mSiFirewareVer.setSubTitle(getString(R.string.have_new_update));
            mSiFirewareVer.setSubTitleTextColor(getResources().getColor(R.color.COLOR_2));
        } else {
            mSiFirewareVer.setSubTitleTextColor(getResources().getColor(R.color.COLOR_4));
            if (ver.curVerCode > 0f) {
            	if(deviceType != 24){
                    mSiFirewareVer.setSubTitle(ver.curVerName + "");
            	}else{
                    mSiFirewareVer.setSubTitle("V"+ver.curVerName + "");
            	}
            } else {
                mSiFirewareVer.setSubTitle(String.format(getString(R.string.not_connect), SleepUtil.getDeviceTypeName(deviceType)));
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the view references through the generated injector's reset after the base cleanup.
        ButterKnife.reset(this);
    }


    /**
     * 解绑设备
     */
    public class UnBindTask2 extends BaseTask<Void, Void, Boolean> {

        /**
         * context is kept for showing error tips; device is the device being unbound and is used
         * by the post-unbind cleanup.
         */
        Context context;
        Device device;
        boolean isSleepHelperDevice;// 是否睡眠助手设备
        String errMsg;

        UnBindTask2(Context context, Device device) {
            super(context);
            this.context = context;
            this.device = device;
            // Computed before the request, while scene 100 still holds the pre-unbind device type.
            this.isSleepHelperDevice = (SceneUtils.getSleepHelpDeviceType(100) == device.deviceType);
        }

        @Override
        protected void onPreExe() {
            showLoading(R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, Object> args = new HashMap();
                args.put("deviceType", String.valueOf(device.deviceType));
                args.put("deviceId", device.deviceId);
                // The server takes the type as a string plus the device id; a null response skips
                // all processing and yields false with no errMsg.
                String res = NetUtils.post(WebUrlConfig.URL_UNBIND_DEVICE, args);
                LogUtil.log(TAG + " unbind res:" + res);
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    int status = json.optInt("status");
                    if (status == 0) {

                        // 解绑成功
                        VersionInfo bleVer = GlobalInfo.getDeviceVersion(device.deviceType);
                        // Zeroing the cached version makes updateVersionInfo report this type as
                        // not connected afterwards.
                        bleVer.curVerCode = 0;

                        // Only when this screen's type is the scene's sleep-helper type is the
                        // sleep-aid device set to -1, the alarm device removed, and the scene
                        // posted back.
                        if (deviceType == sleepSceneHelperDeviceType) {
                            SceneBase sceneBase = SceneUtils.getScene(100);
                            sceneBase.changeSleepAidDevice(String.valueOf(GlobalInfo.user.getUserId()), (short) -1);
                            sceneBase.removeAlarmDevice();

                            // 更新场景信息
                            HashMap<String, Object> args1 = new HashMap();
                            args1.put("scene", SceneUtils.toJson(sceneBase));
                            NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, args1);
                        }
                        // 重新获取了设备列表
                        String deviceRes = null;
                        deviceRes = NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null);
                        LogUtil.log(TAG + " deviceRes:" + deviceRes);
                        if (!TextUtils.isEmpty(deviceRes)) {
                            JSONObject json1 = new JSONObject(deviceRes);
                            int status1 = json1.optInt("status");
                            if (status1 == 0) {
                                JSONArray jsonArr = json1.optJSONArray("data");

                                // An empty string is saved and parsed when the response has no
                                // data array.
                                String deviceInfo = "";
                                if (jsonArr != null) {
                                    deviceInfo = jsonArr.toString();
                                }

                                // 将设备信息保存到本地
                                SPUtils.saveWithUserId("deviceInfo", deviceInfo);
                                JsonParser.parseDeviceInfo(deviceInfo, false);// 获取绑定的设备信息

                                int deviceCount = GlobalInfo.user.getDevices().size();
                                // This local shadows the task's device field only inside this
                                // block; the cleanup after it still uses the unbound device.
                                Device device;
                                for (int i = 0; i < deviceCount; i++) {
                                    device = GlobalInfo.user.getDevices().get(i);
                                    switch (device.deviceType) {
                                        case 2: // 小夜灯
                                        case 11: // Nox2
                                        case 12:// Nox2w
                                            HashMap<String, Object> map = new HashMap<>();
                                            map.put("deviceId", device.deviceId);
                                            String smallLightConfig = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET, map);
                                            LogUtil.log(TAG + " device:" + device + ",config:" + smallLightConfig);
                                            ((Nox) device).smallLight = JsonParser.parseNoxLightConfig(smallLightConfig);

                                            if (smallLightConfig == null) {
                                                smallLightConfig = "";
                                            }
                                            String key = device.deviceId + "_key_small_light_config";
                                            SPUtils.saveWithUserId(key, smallLightConfig);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }

                        // 重新获取了场景信息
                        String sceneRes = null;
                        sceneRes = NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null);
                        LogUtil.log(TAG + " sceneRes:" + sceneRes);
                        SceneUtils.parseSceneInfos(sceneRes);

                        // After scenes are re-parsed, the first sleep-helper config's volume is
                        // saved if any config exists.
                        if (User.sleepHelperConfigs.size() > 0) {
                            SPUtils.save("sp_key_sleephelper_volume", User.sleepHelperConfigs.get(0).getVolume());
                        }
                        AutoStartHelper.clearLocalConfig(device);

                        // 移除本地保存的睡眠配置
                        SPUtils.removeWithUserId("sp_sleep_configs" + deviceType);
                        return true;
                    } else {
                        // A non-zero status keeps the server's msg for the error tip; a
                        // JSONException returns false with errMsg left unset.
                        errMsg = json.optString("msg");
                        return false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Loading is hidden before either branch, so it is cleared on success and on failure.
            hideLoading();
            if (result) {
                SleepUtil.initGuideDialogSp(device);
                // Only for the sleep-helper device are album listeners notified; for types 12 and
                // 23 the music-running flag is also cleared.
                if (isSleepHelperDevice) {
                    // 通知专辑列表已改变
                    Intent broadcast = new Intent("action_home_fragment_album_list_changed");
                    sendBroadcast(broadcast);

                    if (device.deviceType == 12 || device.deviceType == 23) {
                    	GlobalInfo.mIsMuiscRunnging = false;
                    }
                }

                // A Nox2W manager has its connection stopped before release; other managers are
                // only released.
                if(mINoxManager instanceof Nox2WManager){
                    Nox2WManager nox2WManager = (Nox2WManager) mINoxManager;
                    if(nox2WManager != null) {
                        nox2WManager.connectStop();
                    }
                }
                mINoxManager.release();

                // Local alarms, gesture info and SAWB device info for this type are cleared after
                // a successful unbind.
                GlobalInfo.user.deleteAlarm(deviceType);

                SPUtils.removeWithUserIdAndDeviceType(device.deviceType, "sp_key_gesture_info");
                SPUtils.removeSAWBDeviceInfos(device.deviceType);
                // 删除闹钟
                AlarmUtils.alarmDeleteLocalByType(deviceType);

                // 没有设备时重置首次点击睡眠场景和新增设备标记
                if (GlobalInfo.user.getDeviceCount() == 0) {
                    SharedPreferences.Editor editor = mSp.edit();
                    editor.putBoolean(SceneUtils.KEY_SP_IS_FIRST_CLICK_SLEEP_SCENE, false);
                    editor.putBoolean(SceneUtils.KEY_SP_ADD_NEW_DEVICE, false);
                    editor.commit();
                }
                // 解绑成功退出
                finish();
            } else {
                // Falls back to the generic unbind failure text when the server gave no message,
                // the response was null, or parsing failed.
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.unbind_fail);
                }
                DialogUtil.showTips(context, errMsg);
            }
        }
    }
}
