/*
 * Searches for Bluetooth LE devices of the type passed in the "deviceType" intent extra, lists
 * them, and binds the one the user taps. A tap either opens a Wi-Fi configuration screen (types
 * 12, 23, 30) or starts BindTask. BindTask connects on a background thread and blocks on the
 * shared lock until mCallback reports a login result or a disconnect, or 60 seconds pass; it then
 * registers the device with the server and refreshes the cached device, scene and settings data.
 * The flags connRes, loginComplete, checkUpdate and needUpdate are shared between the callback,
 * BindTask and onActivityResult, and are reset on every tap. If the firmware needs an upgrade,
 * binding pauses for UpgradeActivity (request 1015) and a fresh BindTask resumes it afterwards.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.BleHelper;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.BleManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2BManager;
import com.renledex.xiangshui.devicemanager.manager.RestonManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.SelectDeviceTool;
import com.renledex.xiangshui.utils.ActivityUtil;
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

/**
 * 搜索并绑定蓝牙设备
 */
public class SearchBleDeviceActivity extends BaseActivity {
    private ImageView ivPic;

    private TextView tvSelectTips;

    private View vRefresh;

    private TextView tvRefresh;

    private ImageView ivRefresh;

    private ListView listView;

    /**
     * Holds the scanned devices; the scan listener fills it on the UI thread and item clicks read
     * from it by position.
     */
    private BleAdapter bleAdapter;
    /**
     * Starts as the manager for the requested type and is swapped when the tapped device has a
     * different type, so the callback has to be re-registered on each swap.
     */
    private BleManager mManager;
    /**
     * The type requested through the intent, or -1 when the extra is missing; it stays fixed even
     * when the tapped device's type differs from it.
     */
    private short deviceType;
    private RotateAnimation animation;
    private LayoutInflater inflater;
    private BleDevice bleDevice;
    /**
     * Main-thread handler used for the delayed first scan and to cancel mConnectTimeoutRunnable.
     */
    private Handler mHandler = new Handler();
    private LoadingDialog loadingDialog;
    /**
     * Guards the type-12 disconnect warning: showLoading and item clicks set it to false, and the
     * first disconnect after that shows one dialog and sets it back to true.
     */
    private boolean isShowDisconnectTip = true;

    /**
     * Drops the BLE link when run; the only use shown is its removal from mHandler when a type-12
     * device disconnects.
     */
    Runnable mConnectTimeoutRunnable = new Runnable() {
        
        @Override
        public void run() {
            mManager.disconnect();
        }
    };
    /**
     * Binds the tapped device after clearing the result flags left over from any earlier attempt,
     * so a new BindTask connects and waits again instead of reusing an old outcome.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LogUtil.log(TAG + " onItemClick pos:" + position + ",scaned:" + scaned);
            connRes = false;
            loginComplete = false;
            checkUpdate = true;
            needUpdate = false;
            // Scanning is stopped before connecting, so the connection attempt does not overlap a
            // running scan.
            mManager.stopScan();
            bleDevice = bleAdapter.getItem(position);
            // A device of another type needs its own manager: the callback and scan listener move
            // from the old manager to the new one before the device is set.
            if (bleDevice.deviceType != deviceType) {
                mManager.unRegistCallBack(mCallback);
                mManager.setDeviceListener(null);
                mManager = (BleManager) DeviceManager.getManager(mContext, bleDevice);
                mManager.registCallBack(mCallback, TAG);
            }
            mManager.setDevice(bleDevice);
            loginComplete = false;
            isShowDisconnectTip = false;
            // Types 12, 23 and 30 skip BindTask and go straight to the configuration screen, which
            // receives the device.
            if (bleDevice.deviceType == 12
                    || bleDevice.deviceType == 23
                    || bleDevice.deviceType == 30) {
                go2Nox2WConfig();
            } else {
                new BindTask(mContext).execute();
            }
        }
    };
    // 连接/登录结果的等待锁
    private final Object lock = 0;

    /**
     * Called by the manager for each advertisement, possibly off the UI thread, so the adapter is
     * updated through runOnUiThread; duplicate addresses are dropped by addBleDevice.
     */
    private BleManager.DeviceFoundListener deviceFoundListener = new BleManager.DeviceFoundListener() {
        @Override
        public void onDeviceFound(final BleDevice device) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scaned = true;
                    bleAdapter.addBleDevice(device);
                    bleAdapter.notifyDataSetChanged();
                }
            });
        }
    };
    /**
     * Only written and logged in the code shown: set to true on the first result and to false when
     * a new scan starts.
     */
    private boolean scaned = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        // Stops a running scan and detaches the listener so the manager no longer calls into this
        // destroyed activity.
        mManager.stopScan();
        mManager.setDeviceListener(null);
        deviceFoundListener = null;
    }

    @Override
    public void showLoading() {
        // Re-arms the disconnect warning whenever a loading indicator is shown.
        isShowDisconnectTip = false;
        super.showLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_search_ble);
        ButterKnife.inject(this);
        findView();
        initListener();
        initUI();
    }

    public void findView() {
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        tvSelectTips = (TextView) findViewById(R.id.tips);
        vRefresh = findViewById(R.id.layout_refresh);
        tvRefresh = (TextView) findViewById(R.id.tv_refresh);
        ivRefresh = (ImageView) findViewById(R.id.iv_refresh);
        listView = (ListView) findViewById(R.id.list);
    }

    public void initListener() {
        vRefresh.setOnClickListener(this);
        listView.setOnItemClickListener(onItemClickListener);
    }

    public void initUI() {
        // The type decides the manager, the title, the hint text and the product picture; a
        // missing extra gives -1, which falls through to the default picture.
        deviceType = getIntent().getShortExtra("deviceType", (short) -1);
        inflater = getLayoutInflater();
        LogUtil.log(TAG + " initUI dtype:" + deviceType);
        bleDevice = new BleDevice();
        bleDevice.deviceType = deviceType;
        // A bare BleDevice carrying only the type is enough for DeviceManager to pick the matching
        // BleManager before any real device is known.
        mManager = (BleManager) DeviceManager.getManager(mContext, bleDevice);
        mManager.setDeviceListener(deviceFoundListener);
        // One full turn around the icon centre every 2000 ms, repeated forever (-1) at constant
        // speed; it runs on ivRefresh while a scan is in progress.
        animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(2000);
        animation.setRepeatCount(-1);
        animation.setInterpolator(new LinearInterpolator());

        mHeaderView.setTitle(getString(R.string.search_device_, SleepUtil.getDeviceTypeName(deviceType)));
        tvSelectTips.setText(getString(R.string.tips_select_device_id_, SleepUtil.getDeviceTypeName(deviceType)));
        // Picks the product picture by type; any type not listed, including -1, uses the default
        // picture.
        if (deviceType == 10) {
            ivPic.setImageResource(R.drawable.device_pic_dot_dotid);
            SleepUtil.MeasureIv(SearchBleDeviceActivity.this, ivPic, R.drawable.device_pic_dot_dotid);
        } else if (deviceType == 16 || deviceType == 17) {
            ivPic.setImageResource(R.drawable.device_pic_dot2_dot2id);
            SleepUtil.MeasureIv(SearchBleDeviceActivity.this, ivPic, R.drawable.device_pic_dot2_dot2id);
        } else if (deviceType == 11) {
            ivPic.setImageResource(R.drawable.device_pic_nox2_nox2id);
            SleepUtil.MeasureIv(SearchBleDeviceActivity.this, ivPic, R.drawable.device_pic_nox2_nox2id);
        } else if (deviceType == 12) {
            ivPic.setImageResource(R.drawable.device_pic_nox2_nox2id);
            SleepUtil.MeasureIv(SearchBleDeviceActivity.this, ivPic, R.drawable.device_pic_nox2_nox2id);
        } else if (deviceType == 30) {
            ivPic.setImageResource(R.drawable.ew201w_pic_id);
            SleepUtil.MeasureIv(SearchBleDeviceActivity.this, ivPic, R.drawable.ew201w_pic_id);
        } else if (deviceType == 23) {
            ivPic.setImageResource(R.drawable.device_pic_aroma_sa1001_id);
            SleepUtil.MeasureIv(SearchBleDeviceActivity.this, ivPic, R.drawable.device_pic_aroma_sa1001_id);
        } else if (deviceType == 24){
            ivPic.setImageResource(R.drawable.device_pic_aroma_sa1001_2_id);
            SleepUtil.MeasureIv(SearchBleDeviceActivity.this, ivPic, R.drawable.device_pic_aroma_sa1001_2_id);
        } else if (deviceType == 3) {
            ivPic.setImageResource(R.drawable.device_pic_xiangshuipillow_id);
            SleepUtil.MeasureIv(SearchBleDeviceActivity.this, ivPic, R.drawable.device_pic_xiangshuipillow_id);
        } else if(22 == deviceType) {
        	ivPic.setImageResource(R.drawable.device_pic_reston_z400t_id);
            SleepUtil.MeasureIv(SearchBleDeviceActivity.this, ivPic, R.drawable.device_pic_reston_z400t_id);
		} else {
            ivPic.setImageResource(R.drawable.device_pic_reston_id);
            SleepUtil.MeasureIv(SearchBleDeviceActivity.this, ivPic, R.drawable.device_pic_reston_id);
        }
        bleAdapter = new BleAdapter();
        listView.setAdapter(bleAdapter);

        // The first scan starts 300 ms after setup rather than immediately.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanBleDevice();
            }
        }, 300);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is registered only while the activity is in the foreground, so connection
        // and login events that arrive while another screen covers it do not reach mCallback.
        mManager.registCallBack(mCallback, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mManager.unRegistCallBack(mCallback);
    }

    /**
     * Shared between mCallback, BindTask and onActivityResult: connRes means the link or login
     * succeeded, loginComplete lets BindTask skip its wait, checkUpdate allows one firmware check
     * per bind, and needUpdate makes BindTask stop so UpgradeActivity can run.
     */
    private boolean connRes = false;
    private boolean loginComplete = false;
    private boolean checkUpdate = true;
    private boolean needUpdate = false;

    /**
     * Bridges manager events to this screen: state changes are handled on the UI thread, while
     * login data updates the shared flags and wakes BindTask through the lock.
     */
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager deviceManager, String sender, final CONNECTION_STATE state) {
            LogUtil.log(TAG + " onStateChangeCallBack state:" + state);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // For type 12 a disconnect only closes the loading indicator and may warn
                    // once; for other types it wakes BindTask early, and BindTask then sees a
                    // state that is not CONNECTED and reports failure.
                    if (state == CONNECTION_STATE.DISCONNECT) {
                        if (bleDevice != null
                                && bleDevice.deviceType == 12) {
                            hideLoading();
                            if (!isShowDisconnectTip) {
                                isShowDisconnectTip = true;
                                DialogUtil.showWarningType(mContext,
                                        getString(R.string.nox2w_connect_failed),
                                        getString(R.string.nox2w_ble_connect_failed_tip),
                                        getString(R.string.confirm),
                                        true);
                            }
                            mHandler.removeCallbacks(mConnectTimeoutRunnable);
                        } else {
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    } else if (state == CONNECTION_STATE.STOP_SCAN) {
                        // The manager reports the end of the scan period, so the refresh control
                        // goes back to its idle text and icon.
                        initRefreshView();
                        bleAdapter.notifyDataSetChanged();
                    } else if (state == CONNECTION_STATE.CONNECTED) {
                    }
                }
            });
        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            LogUtil.log(TAG + " cd:" + callbackData);
            // Only data types 0 and 32 carry a login result; every other type is ignored and does
            // not wake BindTask.
            switch (callbackData.getType()) {
            case 0:
            case 32:
                if(mManager.checkCallbackDataStatus(callbackData)) {
                    connRes = true;
                    loginComplete = true;
                    // checkUpdate is true on the first login of a tap and false after returning
                    // from UpgradeActivity, so the user is asked to upgrade at most once per bind.
                    if (checkUpdate) {
                        VersionInfo ver = GlobalInfo.getDeviceVersion(bleDevice.deviceType);
                        LogUtil.log(TAG + " getDeviceVersion ver:" + ver + ",managerV:"
                                + mManager.getVersionCode());
                        // Result 1 means a newer firmware exists and -1 means the version lookup
                        // failed; any other result lets the bind continue.
                        int versionResult = ver.hasNewVersion(bleDevice.deviceId,
                                bleDevice.deviceType, mManager.getVersionCode());
                        // For BLE devices needUpdate makes the waiting BindTask return quietly,
                        // while UpgradeActivity, started with request code 1015, gets the original
                        // extras plus the device; onActivityResult starts a new BindTask
                        // afterwards.
                        if (versionResult == 1) {
                            if (DeviceType.isBleDevice(bleDevice.deviceType)) {
                                needUpdate = true;
                                Intent intent = new Intent(mContext, UpgradeActivity.class);
                                Bundle bundle = getIntent().getExtras();
                                bundle.putSerializable("device", bleDevice);
                                intent.putExtras(bundle);
                                startActivity4Result(intent, 1015);
                            }
                        } else if (versionResult == -1) {
                            // Clearing connRes makes BindTask end with the connection-failed
                            // dialog even though login succeeded.
                            LogUtil.logTemp(TAG+ "   网络请求升级详情失败,绑定失败");
                            connRes = false;
                        }
                    }
                }
                // Wakes BindTask whether or not the status check passed; a failed check leaves
                // connRes false unless the connection state is CONNECTED.
                synchronized (lock) {
                    lock.notify();
                }
                break;
            default:
                break;
            }
        }

    };

    /**
     * Runs the connect, login wait and server bind off the UI thread, plus the follow-up downloads
     * of device, scene and settings data; true means the bind finished and leads to the result
     * dialog.
     */
    class BindTask extends BaseTask<Void, Integer, Boolean> {
        private String errMsg;
        /**
         * Cleared on paths that already showed a dialog or that stop quietly for an upgrade, so
         * onPostExecute does not add a second error message.
         */
        private boolean showErrMsg = true;
        private AppManager appManager = AppManager.getInstance(mContext);

        BindTask(Context context) {
            super(context);
        }

        /**
         * Non-cancelable modal dialog that stays up until onProgressUpdate or onPostExecute
         * dismisses it.
         */
        @Override
        protected void onPreExe() {
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                LogUtil.log(TAG + "  manager" + mManager + " connect d:" + bleDevice+",loginC:"+loginComplete);
                // After an upgrade connRes is already true, so the existing connection is reused
                // and not opened again.
                if (!connRes) {
                    mManager.connectDevice(bleDevice);
                }
                // Blocks this worker thread until mCallback calls notify after a login result or a
                // disconnect, or until 60 000 ms pass; reading loginComplete inside the block
                // skips the wait when login already finished.
                synchronized (lock) {
                    if(!loginComplete) {
                        lock.wait(60000);//登录的超时时间设置为60秒
                    }
                }
                LogUtil.log(TAG + " connect res:" + mManager.getConnectionState() + ",connRes:" + connRes);
                // The connection state is checked as well, so a device that is connected still
                // counts as a success when no status-checked login result arrived before the wait
                // ended.
                if (mManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                    connRes = true;
                }
                // Progress value -1 asks the UI thread to swap the loading dialog for the
                // connection-failed dialog.
                if (!connRes) {
                    showErrMsg = false;
                    this.publishProgress(-1);
                    StatisticsLog.statisticsOperationAction(
                            7,
                            StatisticsLog.getUserId(), -1,
                            StatisticsLog.getCurrentPlayTime(), 5,
                            bleDevice.deviceType, getString(R.string.bind_device_fail3));
                    return false;
                }
                // An upgrade is running in UpgradeActivity; returning false without a message
                // leaves the retry to onActivityResult.
                if (needUpdate) {
                    showErrMsg = false;
                    return false;
                }
                if (mManager instanceof RestonManager) {
                    ((RestonManager) mManager).loginWithCipherId();
                }
                // versionName is the firmware name read from the device, or the value returned by
                // UpgradeActivity after an upgrade.
                Map<String, Object> args = new HashMap<>();
                args.put("deviceId", bleDevice.deviceId);
                args.put("deviceType", String.valueOf(bleDevice.deviceType));
                args.put("deviceName", bleDevice.deviceName);
                args.put("deviceVersion", bleDevice.versionName);
                args.put("macAddr", bleDevice.address);
                // A null response, like an exception further on, ends in a false result with
                // showErrMsg still true, so the generic bind-failed text is shown.
                String res = NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, args);
                LogUtil.log(TAG + " bind args:" + args + ",res:" + res);
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    if (json.optInt("status") == 0) {
                        // 获取版本信息
                        JsonParser.parseVersionInfoData(json.optJSONObject("data"));
                        // For device types matching isSleepDot, the global stop flag is cleared.
                        if (DeviceType.isSleepDot(bleDevice.deviceType)) {
                            GlobalInfo.mStop = false;
                        }
                        // 自动设置场景
                        if (!GlobalInfo.user.hasBleMonitorDevice()
                                && !GlobalInfo.getSceneStatus()
                                && DeviceType.isMonitorDevice(bleDevice.deviceType)) {
                            // 获取之前的辅助入睡设备
                            short sleepHelperType = SceneUtils
                                    .getSleepHelpDeviceType(100);
                            // Scene 100 gets the new monitor as its monitor device only when the
                            // user had no BLE monitor, no scene is already set, and the check on
                            // this device with the existing sleep-helper type returns false; the
                            // edited scene is then uploaded and the server reply is parsed back.
                            if (!SelectDeviceTool.judeMotionAndSleepHelperConfig(
                                    bleDevice.deviceType, sleepHelperType)) {
                                SceneSleep sceneSleep = (SceneSleep) SceneUtils
                                        .getScene(100);
                                sceneSleep.changeMonitorDevice(bleDevice.deviceId,
                                        bleDevice.deviceType);
                                HashMap<String, Object> objectHashMap = new HashMap<>();
                                objectHashMap.put("scene", SceneUtils.toJson(sceneSleep));
                                SceneUtils.parseSceneInfos(NetUtils.post(
                                        WebUrlConfig.URL_SCENE_UPDATE, objectHashMap));
                            }
                        } else if (!GlobalInfo.user.hasSleepHelperDevice()
                                && !GlobalInfo.getSceneStatus()
                                && DeviceType.isSleepHelperDevice(bleDevice.deviceType)) {
                            // 获取之前的监测设备
                            short monitorDeviceType = SceneUtils
                                    .getMonitorDeviceType(100);
                            // Mirrors the monitor branch for sleep-helper devices: any music
                            // playing is stopped before scene 100 switches its sleep-aid device to
                            // the new one.
                            if(!SelectDeviceTool.judeMotionAndSleepHelperConfig(monitorDeviceType, bleDevice.deviceType) ) {
                                // 停止正在播放的音乐
                                if (appManager.musicIsPlaying(null)) {
                                    appManager
                                            .musicStop(null, false);
                                }
                                SceneSleep sceneSleep = (SceneSleep) SceneUtils
                                        .getScene(100);
                                sceneSleep.changeSleepAidDevice(bleDevice.deviceId,
                                        bleDevice.deviceType);
                                HashMap<String, Object> objectHashMap = new HashMap<>();
                                objectHashMap.put("scene", SceneUtils.toJson(sceneSleep));
                                SceneUtils.parseSceneInfos(NetUtils.post(
                                        WebUrlConfig.URL_SCENE_UPDATE, objectHashMap));
                                //新增辅助设备后将辅助入睡的SP的音量缓存更新
                                if(User.sleepHelperConfigs.size()>0) {
                                    // Keeps the cached sleep-helper volume in line with the first
                                    // config, and only when a config exists.
                                    SPUtils.save("sp_key_sleephelper_volume",
                                            User.sleepHelperConfigs.get(0).getVolume());
                                }
                            }
                        }

                        // Reloads the full device list so the local cache and GlobalInfo.user
                        // include the new device, and points the manager at the server's record
                        // for its type.
                        res = NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null);
                        if (res != null) {
                            json = new JSONObject(res);
                            if (json.optInt("status") == 0) {
                                JSONArray jsonArr = json.optJSONArray("data");
                                String deviceInfo = "";
                                if (jsonArr != null) {
                                    deviceInfo = jsonArr.toString();
                                }
                                SPUtils.saveWithUserId("deviceInfo", deviceInfo);
                                JsonParser.parseDeviceInfo(deviceInfo, false);
                                mManager.setDevice(GlobalInfo.user.getDevice(mManager.getDeviceType()));
                                Device device = null;
                                String smallLightConfig;
                                String key;
                                int deviceCount = GlobalInfo.user.getDevices().size();
                                // Refreshes the night-light settings of every bound device of type
                                // 2, 11 or 12, not only the new one, casting each to Nox.
                                for (int i = 0; i < deviceCount; i++) {
                                    device = GlobalInfo.user.getDevices().get(i);
                                    switch (device.deviceType) {
                                    case 2:
                                    case 11:
                                    case 12:
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        map.put("deviceId", device.deviceId);
                                        smallLightConfig = NetUtils.post(
                                                WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET, map);
                                        LogUtil.log(TAG + " bind ok device:" + device + ",config:"
                                                + smallLightConfig);
                                        ((Nox) device).smallLight = JsonParser
                                                .parseNoxLightConfig(smallLightConfig);
                                        // A failed request is cached as an empty string under
                                        // "<deviceId>_key_small_light_config" rather than as null.
                                        if (smallLightConfig == null) {
                                            smallLightConfig = "";
                                        }
                                        key = device.deviceId + "_key_small_light_config";
                                        SPUtils.saveWithUserId(key, smallLightConfig);
                                        break;
                                    }
                                }
                            }
                        }

						// Depends on the requested type, not on the tapped device's type; it loads
						// notification settings, stamps the current time as the local reminder
						// time and caches the timed-open list.
						if (deviceType == 24) {
							// 获取绑定设备的通知设置信息
							HashMap<String, Object> lightParamas = new HashMap<String, Object>();
							lightParamas.put("deviceId", bleDevice.deviceId);
							lightParamas.put("deviceType", bleDevice.deviceType);
							String updateV2Infos = NetUtils.post(
									"/pro/config/device/setting/info/v2",
									lightParamas);
							SleepUtil.parseSetInfos(updateV2Infos,
									bleDevice.deviceType);

							// 设置默认的本地提醒时间
							SPUtils.saveWithUserId("aroma_remind_local_time"
									+ bleDevice.deviceType, System.currentTimeMillis());

							// 获取定时开启列表
							Map<String, Object> args1 = new HashMap<>();
							args1.put("deviceType", bleDevice.deviceType);
							args1.put("deviceId", bleDevice.deviceId);
							String result = NetUtils.post(
									WebUrlConfig.URL_AROMA_TIMER_OPEN_LIST,
									args1);
							if (!TextUtils.isEmpty(result)) {
								List<AromathrapyTimer> aromathrapyTimers = JsonParser
										.parseAromathrapyTimer(result);
								// The raw timer response is cached only when it parses into at
								// least one timer, so an empty or unparsable list keeps the
								// earlier cache.
								if (aromathrapyTimers != null
										&& aromathrapyTimers.size() > 0) {
									SPUtils.saveWithUserId(
											"key_aroma_timing_open_list"
													+ bleDevice.deviceType,
											result);
								}
							}
						}

                        // Nox2B managers reload scenes and clocks, then push the post-bind
                        // configuration to the device over the open connection; a broadcast tells
                        // the home screen to refresh when a Nox2B or NoxSab is present.
                        if (mManager instanceof Nox2BManager) {
                            res = NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null);
                            SceneUtils.parseSceneInfos(res);
                            SceneUtils.getClockInfos();
                            ((Nox2BManager) mManager).configDeviceAfterBindSync();
                            if (SceneUtils.hasNox2B() || SceneUtils.hasNoxSab()) {
                                //绑定成功后将状态的改变发送广播
                                Intent broadcast = new Intent("action_home_fragment_album_list_changed");
                                sendBroadcast(broadcast);
                            }
                        }
                        // 重置nox引导
                        SleepUtil.setNoxGuideSp(bleDevice, mSp);
                        StatisticsLog.statisticsOperationAction(
                                7,
                                StatisticsLog.getUserId(), -1,
                                StatisticsLog.getCurrentPlayTime(),
                                5, bleDevice.deviceType,
                                getString(R.string.bind_device_success_log));
                        return true;
                    } else {
                        StatisticsLog.statisticsOperationAction(
                                7,
                                StatisticsLog.getUserId(), -1,
                                StatisticsLog.getCurrentPlayTime(),
                                5, bleDevice.deviceType,
                                getString(R.string.bind_device_fail2));
                        // The server's message is kept for onPostExecute; an empty message falls
                        // back to the generic bind-failed text.
                        errMsg = json.optString("msg");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on a null bind response, a non-zero status or any exception.
            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Progress may arrive after the activity has gone, so dialogs are shown only while it
            // is still alive.
            if (ActivityUtil.isActivityAlive(SearchBleDeviceActivity.this)) {
                if (values[0] < 0) {
                    loadingDialog.dismiss();
                    DialogUtil.showConnectFailDialg(deviceType, SearchBleDeviceActivity.this);
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.e(TAG, "onPostExecute================ result = " + result);
            super.onPostExecute(result);
            // Every outcome is ignored once the activity is gone, including dismissing the loading
            // dialog.
            if (ActivityUtil.isActivityAlive(SearchBleDeviceActivity.this)) {
                if (result) {
                    // 未自动设置场景时，标记为需要添加设备弹框
                    if (!GlobalInfo.getSceneStatus()) {
                        // Without a scene set up, these flags mark that the sleep scene and the
                        // new-device prompt are still pending.
                        SharedPreferences.Editor editor = mSp.edit();
                        editor.putBoolean(SceneUtils.KEY_SP_IS_FIRST_CLICK_SLEEP_SCENE, true);
                        editor.putBoolean(SceneUtils.KEY_SP_ADD_NEW_DEVICE, true);
                        editor.commit();
                    }

                    // After a successful bind, the current sleep scene configuration is sent to a
                    // Nox2B device.
                    if ((mManager instanceof Nox2BManager)
                            && SceneUtils.hasNox2B()) {
                        SleepSceneConfig config = SceneUtils.getSleepSceneConfig();
                        ((Nox2BManager) mManager).sceneConfigSetSync(config);
                    }

                    loadingDialog.dismiss();
                    goBack();
                } else {
                    loadingDialog.dismiss();
                    // showErrMsg is false after the connection-failed dialog or during an upgrade,
                    // and then nothing more is shown.
                    if (showErrMsg) {
                        if (TextUtils.isEmpty(errMsg)) {
                            errMsg = getString(R.string.bind_fail);
                        }
                        DialogUtil.showTips(mContext, errMsg);
                    }
                }
            }
        }

    }

    /**
     * Each scan empties the list and re-attaches the listener, so only devices seen in this scan
     * are offered; with Bluetooth off, it asks the system to enable it and scans again in
     * onActivityResult.
     */
    private void scanBleDevice() {
        if (mManager.isBluetoothOpen()) {
            scaned = false;
            bleAdapter.clearData();
            bleAdapter.notifyDataSetChanged();
            initSearchView();
            mManager.setDeviceListener(deviceFoundListener);
            mManager.scan(BleHelper.SCAN_PERIOD);
        } else {
            Intent enabler = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            startActivityForResult(enabler, 2457);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.logE(TAG + "  onActivityResult  requestCode:" + requestCode + "   resultCode:"
                + resultCode + "    data:" + data);
        if (requestCode == 2457) {
            // Scans again when the user enabled Bluetooth (-1), or on a Samsung Note 3 when the
            // result is 0, because && binds tighter than ||.
            if (SleepUtil.isSamsungNote3() && resultCode == 0 || resultCode == -1) {
                scanBleDevice();
            } else if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } else if (requestCode == 1015) {// 升级回调
            // Returning from UpgradeActivity counts as connected and logged in whatever the
            // result, so the new BindTask skips connecting and waiting and also skips a second
            // update check.
            checkUpdate = false; //检查更新都标记为false
            needUpdate = false;
            connRes = true;
            loginComplete = true;
            float curVerCode = 0;
            String curVerName = "";
            // Only a successful upgrade (-1) updates the device's version fields; they are then
            // sent as deviceVersion in the bind request.
            if (resultCode == -1) {
                curVerCode = data.getFloatExtra("curVerCode", 0);
                curVerName = data.getStringExtra("curVerName");
                bleDevice.versionCode = curVerCode;
                bleDevice.versionName = curVerName;
            }
            LogUtil.log(TAG + " onActivityResult upgrade connRes:" + connRes + ",curVerCode:" + curVerCode
                    + ",curVerName:" + curVerName);
            BindTask bindTask = new BindTask(this);
            bindTask.execute();
        }
    }

    /**
     * Idle look of the refresh control: stops the spin and shows the refresh icon with the search
     * hint.
     */
    private void initRefreshView() {
        tvRefresh.setText(R.string.tips_seach_device);
        ivRefresh.clearAnimation();
        ivRefresh.setImageResource(R.drawable.bg_refresh);
    }

    /**
     * Busy look shown for the whole scan: loading icon and the endless rotation built in initUI.
     */
    private void initSearchView() {
        tvRefresh.setText(R.string.searching);
        ivRefresh.setImageResource(R.drawable.device_loading);
        ivRefresh.startAnimation(animation);
    }

    @Override
    public void onClick(View v) {
        // The refresh area is the only view using this listener; a tap starts a new scan.
        if (v == vRefresh) {
            scanBleDevice();
        }
    }

    private void go2Nox2WConfig() {
        hideLoading();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", bleDevice);
        // Type 30 opens its own configuration screen; types 12 and 23 share the Nox2W one, and
        // both receive the device under "extra_device".
        if (deviceType == 30) {
            startActivityWithBundle(EW201WConfigurationActivity.class, bundle);
        } else {
            startActivityWithBundle(Nox2WConfigurationActivity.class, bundle);
        }
    }

    /**
     * Shows the bind result; closing it routes the user through BindResultDialog and finishes this
     * screen, so it is not left on the back stack.
     */
    private void goBack() {
        BindResultDialog dialog = new BindResultDialog(mContext, bleDevice);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
                // When the key is missing, the default sends the user to the device screen; any
                // other saved value sends them to the main screen.
                String fromWhere = mSp.getString("add_device_from_key", "add_device_from_add_device_list");
                if (fromWhere.equals("add_device_from_add_device_list")) {
                    BindResultDialog.goDeviceActivity(SearchBleDeviceActivity.this, true);
                } else {
                    BindResultDialog.goMainActivity(SearchBleDeviceActivity.this);
                }

                finish();
            }
        });
        dialog.show();
    }

    /**
     * Backs the device list and removes duplicate MAC addresses.
     */
    class BleAdapter extends BaseAdapter {
        private List<BleDevice> list = new ArrayList<>();

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public BleDevice getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row returns id 0; clicks use the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycles row views and their ViewHolder, so findViewById runs only when a row is
            // first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_reston_item, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvDeviceId = (TextView) convertView.findViewById(R.id.tv_deviceid);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BleDevice item = getItem(position);

            // The first line shows the model name and the second the advertised device name.
            holder.tvName.setText(item.modelName);
            holder.tvDeviceId.setText(item.deviceName);
            return convertView;
        }

        /**
         * Linear search by MAC address: a device seen again in the same scan is not added twice,
         * and its first entry stays as it was.
         */
        public void addBleDevice(BleDevice bleDevice) {
            boolean exists = false;
            for (BleDevice d : list) {
                if (d.address.equals(bleDevice.address)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                list.add(bleDevice);
            }
        }

        public void removeTips(BleDevice tips) {
            list.remove(tips);
        }

        public List<BleDevice> getData() {
            return list;
        }

        /**
         * Called only at the start of a scan; the caller must call notifyDataSetChanged
         * afterwards.
         */
        public void clearData() {
            list.clear();
        }

        class ViewHolder {
            TextView tvName;
            TextView tvDeviceId;

        }
    }

}
