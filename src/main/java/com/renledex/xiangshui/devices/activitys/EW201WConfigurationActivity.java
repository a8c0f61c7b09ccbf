/*
 * Drives setup of a device's Wi-Fi over Bluetooth and, when reached from device search, binds the
 * device to the account. init asks WifiAccountActivity for an SSID and password, and an OK result
 * starts BindTask. BindTask connects over BLE or sends the credentials, waits up to 30 seconds for
 * a callback to fill mNox2WConfigResult, then polls the device's Wi-Fi status for up to 30 seconds
 * more. mCallback writes that shared array and mNox2WifiNeedConfigRun, which BindTask reads on its
 * background thread. Success leads to a result dialog or the detail screen, and failure shows the
 * retry view.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.Nox2WUpgradeActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devices.bean.Nox2Gesture;
import com.renledex.xiangshui.devices.bean.Nox2GestureItem;
import com.renledex.xiangshui.devices.bean.ResultNox2Gesture;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.reports.view.ScoreBar;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.SelectDeviceTool;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EW201WConfigurationActivity extends BaseActivity {
    @InjectView(R.id.iv_fail)
    ImageView mImFail;
    @InjectView(R.id.cv_progress)
    ScoreBar mCvProgress;
    @InjectView(R.id.tv_progress_title)
    TextView mTvProgressTitle;
    @InjectView(R.id.tv_progress_msg)
    TextView mTvProgressMsg;
    /**
     * At most one bind task is kept: startBind, reStart and finish cancel the previous one before
     * replacing it or leaving.
     */
    private BindTask mBindTask;
    /** 判断配置设备蓝牙Wifi 密码返回为false 或者true*/
    boolean[] mNox2WConfigResult = new boolean[]{false,false};
    /** -- 需要继续配置(循环查询wifi是否连接上),若为false 则 配置成功*/
    boolean mNox2WifiNeedConfigRun;
    private static final int REQUEST_CODE_GET_WIFI_ACCOUNT = 1001;
    private static final int REQUEST_CODE_UPDATE = 1002;

    /**  用于Wifi配置 成功失败展示*/
    @InjectView(R.id.tv_see_fail_reason)
    TextView mTvSeeFailReason;
    @InjectView(R.id.btn_retry)
    Button mBtnRetry;
    @InjectView(R.id.tv_cancel)
    View cancelView;

    /**
     * Shared by BindTask and mCallback. It is set once in init by casting DeviceManager's result,
     * so init depends on that call returning a Nox2WManager for this device.
     */
    private Nox2WManager             mManager;
    private BleDevice                mBleDevice;
    /**
     * Filled from WifiAccountActivity's result in onActivityResult, and the SSID must be non-empty
     * for a bind to start.
     */
    String mWifiSsid;
    String mWifiPsw;

    @Override
    public void init(Bundle savedInstanceState) {
        // The layout must be set and the views injected before showConfigView, which touches the
        // injected views.
        setContentView(R.layout.activity_device_ew201w_configuration);
        ButterKnife.inject(this);
        mBleDevice = (BleDevice) getIntent().getSerializableExtra("extra_device");
        // The whole screen depends on the device passed as extra_device, so a missing one stops
        // start-up with an exception instead of running with null.
        if (null == mBleDevice) {
            throw new RuntimeException(TAG + "  蓝牙设备为空，无法初始化");
        }
        showConfigView();
        mManager = (Nox2WManager) DeviceManager.getManager(mContext, mBleDevice);
        // Forcing BLE here means a CONNECTED event before the status-query phase sends the Wi-Fi
        // credentials over Bluetooth.
        mManager.mConnectType = DeviceManager.ConnectType.BLE;
        // 弹出编辑窗口，开始编辑后续事件
        Intent intent = new Intent(mContext, WifiAccountActivity.class);
        intent.putExtra("extra_device", mBleDevice);
        // Nothing binds until this screen returns. onActivityResult starts BindTask on OK and
        // closes this activity otherwise.
        startActivity4Result(intent, REQUEST_CODE_GET_WIFI_ACCOUNT);
    }


    @OnClick({R.id.tv_cancel, R.id.tv_see_fail_reason, R.id.btn_retry})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                // Where cancel leads depends on where the add-device flow began, read from the
                // stored add_device_from_key value. The device list is the default, and an unknown
                // value just closes this screen.
                String keyAddDeviceFrom = mSp.getString("add_device_from_key",
                        "add_device_from_add_device_list");
                if (keyAddDeviceFrom.equals("add_device_from_add_device_list")) {
                    // 返回设备列表页面
                    BindResultDialog.goDeviceActivity(EW201WConfigurationActivity.this, false);
                } else if (keyAddDeviceFrom.equals("add_device_from_register")) {
                    // 进入主页
                    BindResultDialog.goMainActivity(this);
                } else if (keyAddDeviceFrom.equals("add_device_from_nox2w_detail")) {
                    BindResultDialog.goNoxBleDetailActivity(EW201WConfigurationActivity.this,mBleDevice);
                }else{
                    finish();
                }
                break;
            case R.id.tv_see_fail_reason:
                Intent connect_faile_intent = new Intent(mContext, WebViewActivity.class);
                // The help page URL is picked by DialogUtil from the device's type.
                String url = DialogUtil.getConnectFialUrl(mBleDevice.deviceType);
                connect_faile_intent.putExtra("extra_url", url);
                connect_faile_intent.putExtra("extra_describe_url", true);
                connect_faile_intent.putExtra("extra_need_host", false);
                startActivity(connect_faile_intent);
                break;
            case R.id.btn_retry:
                // Retry goes back to credential entry instead of reusing the previous SSID and
                // password.
                reStart();
                break;
        }
    }

    /**
     * Parses a gesture-settings JSON reply and stores its whole data block per user and device
     * type. It then turns the colour items into NoxLight values ordered by the number after the
     * first 'r' in each settingItem, and saves that list as JSON. The five-slot arrays mean the
     * colour list must hold exactly five items.
     */
    private void parseUpdateV2Infos(String infoString, short deviceType) {
        SleepUtil.parseSetInfos(infoString,deviceType);
        List<NoxLight> result = new ArrayList<>();
        Nox2GestureItem[] tempColorsGestureList = new Nox2GestureItem[5];
        String[] colorName = new String[5];
        Gson gson = new Gson();
        // An empty string skips parsing but still reaches the final save, which then writes an
        // empty list.
        if (!TextUtils.isEmpty(infoString)) {
            ResultNox2Gesture deviceGestureSetBean = gson.fromJson(infoString,ResultNox2Gesture.class);
            if(deviceGestureSetBean!=null && deviceGestureSetBean.getData()!=null) {
                Nox2Gesture resultNox2Gesture = deviceGestureSetBean.getData();
                SPUtils.saveWithUserIdAndDeviceType(mBleDevice.deviceType, "sp_key_gesture_info",new Gson().toJson(resultNox2Gesture));
                List<Nox2GestureItem> nox2GestureItems = resultNox2Gesture.getColor();
                if(nox2GestureItems != null){
                    //颜色
                    for (int i = 0; i < nox2GestureItems.size(); i++) {
                        Nox2GestureItem gestureItem = nox2GestureItems.get(i);
                        tempColorsGestureList[i] = gestureItem;
                        String settingItem = gestureItem.getSettingItem();
                        colorName[i] = settingItem;
                    }
                    int [] temRs = new int[5];
                    for (int i = 0; i < colorName.length; i++) {
                        // The text after the first 'r' becomes the sort key; for example, a name
                        // "r3" splits into "" and "3", giving 3.
                        int rsItem = Integer.parseInt(colorName[i].split("r")[1]);
                        temRs[i] = rsItem;
                    }
                    // Keys and items are sorted together so each item stays paired with its key.
                    sort(temRs,tempColorsGestureList);
                    for (int i = 0; i < tempColorsGestureList.length; i++) {
                        Nox2GestureItem nox2Gesture = tempColorsGestureList[i];
                        NoxLight item = new NoxLight();
                        String settingValue = nox2Gesture.getSettingValue();
                        if(!TextUtils.isEmpty(settingValue)) {
                            String[] rgbw = settingValue.split(",");
                            // A value that does not split into exactly four parts returns at once,
                            // so nothing from this call reaches the final save, not even lights
                            // already parsed.
                            if(rgbw.length!=4){
                                return ;
                            }
                            int r = Integer.valueOf(rgbw[0]);
                            int g = Integer.valueOf(rgbw[1]);
                            int b = Integer.valueOf(rgbw[2]);
                            int w = Integer.valueOf(rgbw[3]);
                            // Masking and casting keep only the low eight bits: 255 becomes byte
                            // -1 and 256 becomes 0.
                            item.r = (byte) (r & 0xff);
                            item.g = (byte) (g & 0xff);
                            item.b = (byte) (b & 0xff);
                            item.w = (byte) (w & 0xff);
                            result.add(item);
                        }
                    }
                }
            }
        }
        // Items with an empty settingValue are skipped, so the saved list can hold fewer than five
        // lights.
        SPUtils.saveWithUserId("key_nox2w_gesture_custom_color", gson.toJson(result));
    }

    /**
     * Ascending bubble sort on temRs that mirrors every swap in tempColorsGestureList, keeping
     * both arrays index-aligned and sorted in place. Example: keys {3,1,2} become {1,2,3}, and the
     * items that sat at positions 1, 2 and 0 move to positions 0, 1 and 2. Both arrays must be the
     * same length.
     */
    public void sort(int[] temRs, Nox2GestureItem[] tempColorsGestureList) {
        for (int i = 0; i < temRs.length - 1; i++) {
            //排序轮数
            for (int j = 0; j < temRs.length - 1 - i; j++) {
                //每排序完一轮，待轮边界减1
                if (temRs[j] > temRs[j + 1]) {
                    //当发现后面的数较小时，对调
                    int temp = temRs[j];
                    temRs[j] = temRs[j + 1];
                    temRs[j + 1] = temp;

                    Nox2GestureItem tempNox2Gesture = tempColorsGestureList[j];
                    tempColorsGestureList[j] = tempColorsGestureList[j+1];
                    tempColorsGestureList[j+1] = tempNox2Gesture;
                }
            }
        }
    }

    /** 成功弹出对话框*/
    private void showSuccessDialog() {
        BindResultDialog dialog = new BindResultDialog(mContext, mBleDevice);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // The next screen is chosen only once the dialog closes, so the user sees the bind
            // result first.
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent();
                // 检查版本是否有最新，若有则进入版本升级界面，若无则返回设备界面
                VersionInfo newVersion = GlobalInfo.getDeviceVersion(mBleDevice.deviceType);
                LogUtil.log(TAG + " 更新版本:" +newVersion +",固件版本:"+mManager.getVersionCode());
                // The server's latest version for this device type is compared with the firmware
                // version the manager reports. If newer, the upgrade screen opens with the same
                // device and the caller's extra_from.
                if (newVersion.hasNewVersion(mManager.getVersionCode())) {
                    intent.setClass(mContext, Nox2WUpgradeActivity.class);
                    String from = getIntent().getStringExtra("extra_from");
                    intent.putExtra("extra_from", from);
                    intent.putExtra("extra_device", mBleDevice);
                    startActivity4I(intent);
                    finish();
                } else {
                    // Any source other than the device list goes to the main screen here, unlike
                    // the cancel button, which handles more sources.
                    finish();
                    String keyAddDeviceFrom = mSp.getString("add_device_from_key",
                            "add_device_from_add_device_list");
                    if (keyAddDeviceFrom.equals("add_device_from_add_device_list")) {
                        BindResultDialog.goDeviceActivity(EW201WConfigurationActivity.this, true);
                    } else {
                        BindResultDialog.goMainActivity(EW201WConfigurationActivity.this);
                    }
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback both sends the credentials after a BLE connect and ends BindTask's wait, so
        // it must be registered before a task needs it.
        mManager.registCallBack(mCallback, TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistration happens only at destroy, so callbacks keep arriving while the screen is
        // paused.
        mManager.unRegistCallBack(mCallback);
    }

    private void startBind() {
        showConfigView();
        // Only one task should run at a time, so the old one is cancelled before the new one
        // replaces it.
        if (null != mBindTask) {
            mBindTask.cancel(true);
        }
        mBindTask = new BindTask();
        // The thread-pool executor lets this task run in parallel instead of queueing behind other
        // AsyncTasks on the default serial executor.
        mBindTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 重新输入WiFi名称和密码 重试
    private void reStart() {
        if (null != mBindTask) {
            mBindTask.cancel(true);
        }
        Intent intent = new Intent(mContext, WifiAccountActivity.class);
        intent.putExtra("extra_device", mBleDevice);
        startActivity4Result(intent, REQUEST_CODE_GET_WIFI_ACCOUNT);
    }

    /**
     * Cancelling here covers every exit path, including the cancel-button and success flows that
     * call finish.
     */
    @Override
    public void finish() {
        super.finish();
        if (null != mBindTask) {
            mBindTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.logE(TAG + " onActivityResult  请求码：" + requestCode + "  结果码:" + resultCode + "  Data:" + data);
        if (requestCode == REQUEST_CODE_GET_WIFI_ACCOUNT) {
            // Any result other than OK, such as backing out of credential entry, closes this
            // screen.
            if (resultCode == RESULT_OK) {
                mWifiSsid = data.getStringExtra("extra_ssid");
                mWifiPsw = data.getStringExtra("extra_psw");
                LogUtil.logE(TAG + "  获取到的SSID:" + mWifiSsid);
                // An OK result with an empty SSID starts nothing and leaves the current view as it
                // is.
                if (!TextUtils.isEmpty(mWifiSsid)) {
                    startBind();
                }
            } else {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 判断是否正在连接中，若是则提示不能退出，否则直接退出
        boolean result = false;
        // Back is swallowed with a tip only while a task runs and is not cancelled. running stays
        // true after a cancel because onPostExecute, which clears it, is not called for a
        // cancelled AsyncTask; hence the extra isCancelled check.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                mBindTask != null && mBindTask.isRunning() && !mBindTask.isCancelled()) {
            DialogUtil.showTips(mContext, R.string.config_wifi_not_exit);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager sender, String tag, CONNECTION_STATE state) {
            if (sender instanceof Nox2WManager) {
                if (state == CONNECTION_STATE.CONNECTED) {
                    // Before the query phase, a BLE connect means the link BindTask asked for is
                    // ready, so the credentials are sent now. Once mNox2WifiNeedConfigRun is true,
                    // or on a non-BLE connect, the event is recorded as {true,true} instead of
                    // resending.
                    if (((Nox2WManager) sender).mConnectType == DeviceManager.ConnectType.BLE && !mNox2WifiNeedConfigRun) {
                        mManager.wifiConfigSet(mWifiSsid, mWifiPsw);
                    } else {
                        mNox2WConfigResult = new boolean[]{true, true};
                    }
                } else if (state == CONNECTION_STATE.DISCONNECT &&
                        ((!mNox2WConfigResult[0] && ((Nox2WManager) sender).mConnectType == DeviceManager.ConnectType.BLE) || ((Nox2WManager) sender).mConnectType == DeviceManager.ConnectType.TCP)) {
                    // This disconnect branch covers BLE dropping before any result, or any TCP
                    // disconnect. Writing {true,false} ends BindTask's wait and sends it to its
                    // failure branch.
                    mNox2WConfigResult = new boolean[]{true, false};//此状态下为配置蓝牙Wifi密码未成功，跟随下方所得值一起判断结果,若果为两值皆为true 则为配置成功
                }

            }
        }

        @Override
        public void onDataCallback(CallbackData callbackData) {
            switch (callbackData.getType()) {
                case 37:
                    // A callback of type 37 ends the wait, with the device's own success flag as
                    // the outcome in index 1.
                    mNox2WConfigResult = new boolean[]{true, callbackData.isSuccess()};

                    break;
                case 9009:
                    // Type 9009 carries the music output type, stored per user and device type as
                    // 1 for Bluetooth and 2 for any other type.
                    Nox2Packet.MusicOutputTypeReq outputTypeBean = (Nox2Packet.MusicOutputTypeReq) callbackData.getResult();
                    if (outputTypeBean != null) {
                        // 1：蓝牙输出(Conn_Ble)，2：DLNA输出(Conn_Dlan)
                        int wirelessMode;
                        if (outputTypeBean.type == Music.MusicOutputType.BLUETOOTH) {
                            wirelessMode = 1;
                        } else {
                            wirelessMode = 2;
                        }
                        SPUtils.saveWithUserId("wireless_auto_mode_" + (int) mBleDevice.deviceType, wirelessMode);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs the whole setup off the main thread and reports progress 0 to 100 to mCvProgress, using
     * -4 as a failure signal. It returns true only when Wi-Fi is joined, any bind succeeded and
     * the server accepted the Wi-Fi name.
     */
    class BindTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Set in onPreExecute and cleared in onPostExecute, and onKeyDown reads it to block
         * leaving mid-setup.
         */
        private boolean running;
        private AppManager appManager;
        /**
         * The next value to publish: runProgress and toProgress post it and then increment it.
         */
        private int mProgress;
        /**
         * Poll interval in milliseconds for both wait loops, so each loop checks about 30 times
         * within its 30-second limit.
         */
        private int mConfigStep = 1000;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setRunning(true);
            appManager = AppManager.getInstance(mContext);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            LogUtil.logTemp(TAG + "   开始绑定,绑定设备类型：" + mManager.getDeviceType() + "   现在连接方式："
                    + mManager.mConnectType + "   连接状态：" + mManager.getConnectionState());
            long startTime;
            // Reset before anything is sent, so a quick reply is kept. The loop below ends only when
            // a callback sets index 0 to true, or after 30 seconds.
            mNox2WConfigResult = new boolean[]{false, false};
            mNox2WifiNeedConfigRun = false;
            // If BLE is not already connected, this only starts the connection. The credentials
            // are sent later from onStateChange once CONNECTED arrives.
            if (mManager.mConnectType != DeviceManager.ConnectType.BLE || !mManager.isConnected()) {
                mManager.connectDevice(DeviceManager.ConnectType.BLE);
            }else{
                // For device type 30 on an existing BLE link, netSet must succeed before the
                // credentials are sent. Otherwise the task fails at once without the -4 signal,
                // though onPostExecute still shows the failed view.
                if(mManager.getDeviceType()== 30) {
                    boolean netSetResult = mManager.netSet();
                    LogUtil.logTemp(TAG + "设置服务器地址结果:" + netSetResult);
                    if (mManager.getDeviceType() == 30 && !netSetResult) {// 修改服务器地址
                        return false;
                    }
                }
                mManager.wifiConfigSet(mWifiSsid, mWifiPsw);
            }
            mProgress = 0;
            startTime = System.currentTimeMillis();
            LogUtil.logTemp(TAG + "   等待设置Wifi帐号结果，SSID:" + mWifiSsid);
            // Index 0 of mNox2WConfigResult is the done flag and index 1 the outcome; callbacks
            // replace the whole array so both change together. Progress rises by one per second
            // but stops after 0 to 30, so after 10 seconds the bar shows 9.
            while (!mNox2WConfigResult[0]) {
                runProgress(30);
                SystemClock.sleep(mConfigStep);
                long curTime = System.currentTimeMillis();
                // The 30-second limit counts from just after the connect or send, so a slow BLE
                // connect uses up the same budget.
                if ((curTime - startTime) > 30000L) {
                    StatisticsLog.statisticsOperationAction(7,
                            StatisticsLog.getUserId(), -1,
                            StatisticsLog.getCurrentPlayTime(), 5,
                            mManager.getDevice().deviceType,
                            getString(R.string.bind_device_fail6));
                    return false;
                }
            }
            LogUtil.logTemp(TAG + "   设置WIFI结果：" + mNox2WConfigResult[1] + "   如果为ture,开始查询WIFI连接状态");
            // Index 1 being true means the device accepted the credentials, and only then is its
            // Wi-Fi status polled.
            if (mNox2WConfigResult[1]) {
                mNox2WifiNeedConfigRun = true; //发送设置信息，开始认为需要查询， --需要继续配置(查询，修改服务器地址等),若为false 则 配置成功
                long queryTime = System.currentTimeMillis();
                long queryCurrentTime = queryTime;
                // wifiStatusGet returning true ends the loop at once. queryCurrentTime is
                // refreshed only after a failed check, so the limit is tested right after each
                // sleep, and progress continues from where phase one stopped, up to 90.
                while (mNox2WifiNeedConfigRun && (queryCurrentTime - queryTime < 30000)) {
                    mNox2WifiNeedConfigRun = !mManager.wifiStatusGet();
                    // 如果需要配置，就睡眠等待
                    if (mNox2WifiNeedConfigRun) {
                        SystemClock.sleep(mConfigStep);
                        queryCurrentTime = System.currentTimeMillis();
                        // Fake运行一下Progress
                        runProgress(90);
                    }

                }
                LogUtil.logTemp(TAG + "   查询WIFI是否连上结果：" + !mNox2WifiNeedConfigRun);
                // The outcome is saved before the failure check, so a failed join is recorded too,
                // as false.
                SPUtils.saveWithUserId("wifi_name_change_result"+(int)mBleDevice.deviceType, !mNox2WifiNeedConfigRun);
                if(mNox2WifiNeedConfigRun){//  需要继续配置，连接WIFI失败
                    publishProgress(-4);

                    StatisticsLog.statisticsOperationAction(7,
                            StatisticsLog.getUserId(), -1,
                            StatisticsLog.getCurrentPlayTime(), 5,
                            mManager.getDevice().deviceType,
                            getString(R.string.bind_device_fail5));
                    return false;
                }
                // 绑定
                if (SearchBleDeviceActivity.class.getSimpleName().equals(mFrom)) {//来自搜索设备页面才进行绑定操作。
                    // Only the search flow binds the device to the account. Other sources go
                    // straight to the Wi-Fi name update below.
                    try {
                        Map<String, Object> args = new HashMap<>();
                        Device device = mManager.getDevice();
                        args.put("deviceId", device.deviceId);
                        args.put("deviceType", String.valueOf(device.deviceType));
                        args.put("deviceName", mBleDevice.deviceName);
                        args.put("deviceVersion", device.versionName);
                        args.put("macAddr", device.wifiMacAddress);
                        String strResult = NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, args);
                        LogUtil.log(TAG + " bind args:" + args + ",res:" + strResult);
                        // A null reply or non-zero status fails the bind, and these paths log the
                        // fail2 statistic.
                        if (strResult == null) {
                            StatisticsLog.statisticsOperationAction(7,
                                    StatisticsLog.getUserId(), -1,
                                    StatisticsLog.getCurrentPlayTime(), 5,
                                    mManager.getDevice().deviceType,
                                    getString(R.string.bind_device_fail2));
                            return false;
                        }
                        JSONObject json = new JSONObject(strResult);
                        int status = json.optInt("status");
                        if (status != 0) {
                            StatisticsLog.statisticsOperationAction(7,
                                    StatisticsLog.getUserId(), -1,
                                    StatisticsLog.getCurrentPlayTime(), 5,
                                    mManager.getDevice().deviceType,
                                    getString(R.string.bind_device_fail2));
                            return false;
                        }
                        // The device address is saved only after the server confirms the bind.
                        SPUtils.save("key_ble_mac_address" + (int) device.deviceType, device.address);
                        JSONObject data = json.optJSONObject("data");
                        JsonParser.parseVersionInfoData(data);
                        // 自定义专辑初始化
                        SPUtils.saveWithUserId("key_nox2w_custom_album","");
                        JsonParser.parseSelfDefineAlbums(data.optJSONArray("musicAlbum2"));
                        // Each runProgress(99) call adds at most one step, so these calls only
                        // nudge the bar while the network work runs.
                        runProgress(99);
                        // The new device becomes scene 100's sleep-aid device only if the user has
                        // no sleep-helper device, the scene status is false, and SelectDeviceTool
                        // rejects the pairing of the monitor type with this device type. Any
                        // playing music is stopped first.
                        if (!GlobalInfo.user.hasSleepHelperDevice() && !GlobalInfo.getSceneStatus()) {//睡眠辅助和昼伏为空
                            short aidDevice = SceneUtils.getMonitorDeviceType(100);
                            if (!SelectDeviceTool.judeMotionAndSleepHelperConfig(aidDevice, device.deviceType)) {
                                if (appManager.musicIsPlaying(null)) {//睡眠辅助不存在，但播放音频
                                    appManager.musicStop(null, false);
                                }
                                SceneSleep scene = (SceneSleep) SceneUtils.getScene(100);
                                scene.changeSleepAidDevice(device.deviceId, device.deviceType);
                                Map<String, Object> sceneParams = new HashMap<>();
                                sceneParams.put("scene", SceneUtils.toJson(scene));
                                String res = NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, sceneParams);
                                SceneUtils.parseSceneInfos(res);

                                // The volume comes from the first sleep-helper config, and an
                                // empty list leaves the saved volume unchanged.
                                if (User.sleepHelperConfigs.size() > 0) {
                                    int volume = User.sleepHelperConfigs.get(0).getVolume();
                                    LogUtil.log(TAG + " bind nox2w volume:" + volume + ",sleepHelperDeviceType:" + SceneUtils.getSleepHelpDeviceType(100));
                                    SPUtils.save("sp_key_sleephelper_volume", volume);
                                }
                            }
                        }
                        runProgress(99);
                        // The device list is reloaded so mBleDevice and the manager pick up the
                        // server's record of the new device. A null reply or non-zero status skips
                        // this without failing the task.
                        String res = NetUtils.post("/pro/account/device/info", null, false);
                        if (res != null) {
                            JSONObject obj1 = new JSONObject(res);
                            int status1 = obj1.optInt("status");
                            if (status1 == 0) {
                                JSONArray dandelionDeviceInfos = obj1.optJSONArray("data");
                                String deviceInfoStr = "";
                                if (dandelionDeviceInfos != null) {
                                    deviceInfoStr = dandelionDeviceInfos.toString();
                                }
                                SPUtils.saveWithUserId("deviceInfo", deviceInfoStr);
                                JsonParser.parseDeviceInfo(deviceInfoStr, false);
                                // mBleDevice is replaced on this background thread, and
                                // onPostExecute and the success dialog later read the new value.
                                mBleDevice = (BleDevice)GlobalInfo.user.getDevice(mManager.getDeviceType());
                                // 找到新加的设备，设置设备的值信息
                                mManager.setDevice(mBleDevice);
                            }
                        }
                        runProgress(99);
                        if(SceneUtils.hasEW201W()){
                            Intent musicListChangeIntent = new Intent("action_home_fragment_album_list_changed");
                            sendBroadcast(musicListChangeIntent);
                        }
                        mManager.configDeviceAfterBindSync();
                        runProgress(99);
                    } catch (Exception e) {
                        // Any exception in the bind block, including JSON parse errors, fails the
                        // whole task.
                        e.printStackTrace();
                        return false;
                    }
                }
                // Every source reports the new Wi-Fi name. A null reply or non-zero status fails
                // the task even after a successful bind.
                Map<String, Object> args = new HashMap<>();
                Device device = mManager.getDevice();
                args.put("deviceId", device.deviceId);
                args.put("deviceType", String.valueOf(device.deviceType));
                args.put("wifiName", mWifiSsid);
                String strResult = NetUtils.post(WebUrlConfig.URL_EDIT_DEVICE_WIFI_NAME, args);
                try {
                    if (strResult == null) {
                        return false;
                    }
                    JSONObject json = new JSONObject(strResult);
                    int status = json.optInt("status");
                    if (status != 0) {
                        return false;
                    }
                    // The bar fills to 100 in 20 ms steps; starting from 40, that is 61 updates,
                    // about 1.2 seconds.
                    toProgress(100);
                }catch (Exception e){
                    e.printStackTrace();
                    return false;
                }
                StatisticsLog.statisticsOperationAction(7,
                        StatisticsLog.getUserId(), -1,
                        StatisticsLog.getCurrentPlayTime(), 5,
                        mManager.getDevice().deviceType,
                        getString(R.string.bind_device_success_log));
                return true;
            } else {
                LogUtil.logE(TAG + "  设置WIFI信息失败");
                // -4 switches the UI to the failed view through onProgressUpdate before the task
                // returns.
                publishProgress(-4);

                StatisticsLog.statisticsOperationAction(7,
                        StatisticsLog.getUserId(), -1,
                        StatisticsLog.getCurrentPlayTime(), 5,
                        mManager.getDevice().deviceType,
                        getString(R.string.bind_device_fail4));
                return false;
            }

        }

        /**
         * Publishes and advances only while mProgress is at most max. With max 30, the last value
         * shown is 30 and later calls do nothing.
         */
        private void runProgress(int max) {
            if (mProgress <= max) {
                publishProgress(mProgress++);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            LogUtil.logTemp(TAG + "   绑定进度：" + values[0]);

            // -4 is not a percentage: it shows the failed view and resets the bar to 0.
            if (values[0] == -4) {//连接WIFI失败，配置WIFI失败
                showConfigFaiedView();
                mCvProgress.setProgress(0);
            } else {
                mCvProgress.setProgress(values[0]);
            }
        }

        /**
         * Unlike runProgress, this loops until the value passes pro, publishing every remaining
         * step. The sleep between posts keeps the fill visible.
         */
        private void toProgress(int pro) {
            while (mProgress <= pro) {
                publishProgress(mProgress++);
                SystemClock.sleep(20);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            //设置结果为true，则显示成功并进行下一步
            if (result) {
                // Double quotes are stripped before saving, so an SSID reported in quotes is
                // stored without them.
                SPUtils.saveWithUserId("wifi_name"+(int)mBleDevice.deviceType, mWifiSsid.replace("\"",""));
                // Search-flow users see the result dialog and get the guide preferences set. Any
                // other source opens the detail screen with the possibly refreshed mBleDevice.
                if (SearchBleDeviceActivity.class.getSimpleName().equals(mFrom)) {
                    showSuccessDialog();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("extra_device", mBleDevice);
                    startActivityWithBundle(NoxBleDetalActivity.class, bundle);
                }
                if (SearchBleDeviceActivity.class.getSimpleName().equals(mFrom)) {
                    SleepUtil.setNoxGuideSp(mBleDevice, mSp);
                }
            } else {
                // The device link is dropped before the retry view shows. Once it is down, the
                // next BindTask connects again over BLE.
                mManager.disconnect(false);
                showConfigFaiedView();
            }
            // running is cleared only after the UI has switched, so Back stays blocked until then.
            setRunning(false);
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

    /**
     * 初始的普通进度条UI
     */
    private void showConfigView(){
        // Hides every failure control, including cancel, so during setup the user can leave only
        // by Back, which onKeyDown blocks while a task runs.
        mImFail.setVisibility(View.GONE);
        mBtnRetry.setVisibility(View.GONE);
        mTvSeeFailReason.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);
        mCvProgress.setVisibility(View.VISIBLE);
        mTvProgressTitle.setText(R.string.wifi_configuring_title);
        mTvProgressMsg.setText(R.string.wifi_configuring_msg);
    }

    /**
     * 设置WIFI失败的UI &
     * 连接蓝牙WIFI失败的UI
     */
    private void showConfigFaiedView(){
        // Swaps the progress bar for the failure icon and shows retry, help and cancel, with a
        // message naming the device type.
        mCvProgress.setVisibility(View.GONE);
        mImFail.setVisibility(View.VISIBLE);
        mBtnRetry.setVisibility(View.VISIBLE);
        mTvSeeFailReason.setVisibility(View.VISIBLE);
        cancelView.setVisibility(View.VISIBLE);
        mTvProgressTitle.setText(R.string.wifi_configure_fail_title);
        mTvProgressMsg.setText(getString(R.string.device_w_configure_fail_detail,SleepUtil.getDeviceTypeName(mBleDevice.deviceType)));
    }
}
