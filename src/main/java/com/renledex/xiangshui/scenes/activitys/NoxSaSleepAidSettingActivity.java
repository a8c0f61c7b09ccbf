/*
 * Lets the user edit a sleep-aid scene config: smart stop or a fixed aid time, light colour and
 * brightness, and aroma speed. initUI copies the stored SleepSceneConfig into sleepAidConfig and
 * keeps a clone in initSleepAidConfig, and isModify compares the two on exit. Light changes go to
 * the device live through a SendValueTask thread started for each seek-bar drag, and aroma changes
 * are sent as soon as they are made. The full config is written only by saveConfig through
 * centralManager.sceneConfigSet, and the type 6012 data callback stores it and closes the screen
 * through goBack. mCallback, the myHander Handler and the wifi receiver also redraw a status strip
 * in mStatusContainer to show connection state.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager.AromatherapySpeed;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager.SleepAidCtrlMode;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2BManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneConfigBase;
import com.renledex.xiangshui.scenes.bean.SceneConfigNox;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.BeanUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class NoxSaSleepAidSettingActivity extends BaseNetActivity {

    public static final String EXTRA_DEVICE_TYPE = "extra_device_type";
    /**
     * Key under which the working config is handed to NoxSaSettingActivity and read back from its
     * result under request 1020 in onActivityResult.
     */
    public static final String EXTRA_SLEEPAID_CONFIG = "extra_sleepaid_config";
    /**
     * Set once in initUI from SceneUtils.getSleepHelpDeviceType(100). The values 23 and 24 choose
     * the receiver registration, status views, help page keys and tip strings below.
     */
    private short deviceType;
    private CentralManager centralManager;
    private FrameLayout mStatusContainer;
    /**
     * Assigned from sleepAidConfig.light, so it is the same object, not a copy. The seek-bar
     * worker writes g and brightness here, and those writes change the config that saveConfig
     * sends and isModify checks. onActivityResult re-links it whenever it replaces sleepAidConfig.
     */
    private NoxLight lightConfig;
    private SlipButton sbSmartStop;
    private SettingItem siSleepAidTime;
    private SettingItem siLightAroma;
    private TextView tvStopTips;

    /**
     * Minutes offered by the wheel in selectSleepAidTime. The stored count time is matched against
     * these entries to preselect the wheel.
     */
    private int[] sleepAidTime = {15, 30, 45, 60};
    private boolean isWifiOff = true;
    /**
     * Raised by initManager on every resume and cleared by the next DISCONNECT that onStateChange
     * handles.
     */
    private boolean mConnectedGetWorkMode = false;
    /**
     * Working copy that the controls edit, saveConfig sends and the 6012 handler copies into
     * stored configs.
     */
    private SleepSceneConfig sleepAidConfig;
    /**
     * BeanUtil clone taken in initUI before any edit. Nothing assigns it afterwards, so isModify
     * always compares against the values loaded at start.
     */
    private SleepSceneConfig initSleepAidConfig;
    /**
     * Gets connection-state and data events from centralManager and is also called directly by
     * initManager and the timeout runnable. It is registered on each resume and removed in
     * onPause, so events that arrive while the screen is paused are not seen. View work is moved
     * onto the UI thread first.
     */
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager deviceManager, final String sender, final CONNECTION_STATE state) {

            runOnUiThread(new Runnable() {
                public void run() {
                    // A save that had to connect first resumes here. CONNECTED runs saveConfig
                    // again, and DISCONNECT ends the pending save with the connect-fail dialog.
                    // The flag is cleared before either step, so each pending save runs or fails
                    // only once.
                    if (state == CONNECTION_STATE.CONNECTED && connectedSaveConfig) {
                        connectedSaveConfig = false;
                        saveConfig();
                    }
                    if (state == CONNECTION_STATE.DISCONNECT && connectedSaveConfig) {
                        connectedSaveConfig = false;
                        hideLoading();
                        DialogUtil.showConnectFailDialg(deviceType, NoxSaSleepAidSettingActivity.this);
                    }

                    // When a Noxsaw scene lacks wifi or network, the preview step below is skipped
                    // for this event. The status strip further down is still redrawn from the
                    // state.
                    if ((SceneUtils.hasNoxSaw() && !NetUtils.isWifiConnected(mContext)) || (SceneUtils.hasNoxSaw() && !NetUtils.isNetworkConnected(mContext))) {
                    } else if (state == CONNECTION_STATE.DISCONNECT || state==CONNECTION_STATE.CONNECTING) {

                    } else if (state == CONNECTION_STATE.CONNECTED) {

                        // On connect with a Nox in the scene, the device enters preview with a
                        // first argument of 1, as initUI also does. goBack sends 0 as the first
                        // argument when leaving. The 100 ms sleep runs on the UI thread.
                        if (SceneUtils.hasNox() && deviceManager instanceof INoxManager) {
                            LogUtil.eThrowable(TAG, " 进入预览---------" + deviceManager);
                            INoxManager manager = (INoxManager) centralManager.getSleepAidManager();
                            manager.preview((byte) 1, (byte) 0, (byte) 0);
                            SystemClock.sleep(100);
                        }
                    }
                    // The strip is hidden first and then redrawn from the state in the chain
                    // below, so only one status view is shown at a time.
                    isWifiOff = true;
                    mStatusContainer.setVisibility(View.GONE);
                    // For deviceType 24 with Bluetooth off, the Bluetooth prompt (SleepUtil kind
                    // 3) takes priority over the connection state. Its button, wired by
                    // initBleView, asks the system to enable Bluetooth under request 2457.
                    if (deviceType == 24 && !BluetoothUtil.isBluetoothEnabled()) {
                        LogUtil.d("====DeviceType.DEVICE_TYP===");
                        SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 3, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initBleView(view);
                            }
                        });

                    } else if (state == CONNECTION_STATE.CONNECTED) {
                        mStatusContainer.setVisibility(View.GONE);
                    } else if (state == CONNECTION_STATE.DISCONNECT) {
                        // Disconnected uses kind 1 through initDisConnectView, which adds a
                        // refresh icon that reconnects and makes the view open a help page when
                        // tapped.
                        mStatusContainer.setVisibility(View.VISIBLE);
                        SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 1, new SleepUtil.ConnectStatusListener() {

                            @Override
                            public void ConnectStataus(View view) {
                                initDisConnectView(view);
                            }
                        });
                        if (mConnectedGetWorkMode) {
                            mConnectedGetWorkMode = false;

                        }
                    } else {
                        // Any other state, such as CONNECTING, shows kind 2 through
                        // initConnecting. That starts the spinner and posts the 20 s timeout
                        // check.
                        mStatusContainer.setVisibility(View.VISIBLE);
                        SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initConnecting(view);
                            }
                        });
                    }

                }
            });
        }


        // Handled in two passes. The UI-thread switch only logs. The block after it runs on the
        // calling thread and finishes a save when the type is 6012.
        @Override
        public void onDataCallback(final CallbackData cd) {
            runOnUiThread(new Runnable() {
                public void run() {
                    switch (cd.getType()) {
                        case 55:
                            LogUtil.eThrowable(TAG, "香薰操作结果=========== :" + cd);
                            break;
                        case 1025:
                            if (SceneUtils.hasNox1() || SceneUtils.hasNox2W()) {
                                short dType = cd.getDeviceType();
                                byte lineState = (Byte) (cd.getResult());

                                if (deviceType == dType && cd.isSuccess() && lineState == 0x01) {

                                }
                            }
                            break;
                        default:
                            LogUtil.log(TAG + " onDataCallback cd:" + cd);
                            break;
                    }
                }
            });

            LogUtil.log(TAG + " onDataCallback cd:" + cd + ",hasNoxsaw:" + SceneUtils.hasNoxSaw());
            // Type 6012 is treated as the outcome of a save. It hides the loading that saveConfig
            // showed and always ends in goBack, with a result that depends on isSuccess.
            if (cd.getType() == 6012) {
                // For Noxsaw or Noxsab scenes, a success from the device is not final. The values
                // are also pushed through SceneUtils.configNoxSa, and the status is rewritten to 0
                // when that returns true and to 3 otherwise, before the UI block checks isSuccess.
                if (SceneUtils.hasNoxSaw() || SceneUtils.hasNoxSab()) {
                    if (cd.isSuccess()) {
                        boolean res = false;
                        SceneConfigNox tempConfig = (SceneConfigNox) SceneUtils.getSceneSleepHelperConfig(100, deviceType);
                        // The edits go to a BeanUtil clone of the stored scene-100 config rather
                        // than to the object SceneUtils handed back, so the stored copy is changed
                        // only in the UI block after success.
                        SceneConfigNox nox2Config = BeanUtil.cloneTo(tempConfig);
                        nox2Config.setSmartStopFlag(sleepAidConfig.sleepAidSmartFlag);
                        nox2Config.setAidingTime(sleepAidConfig.sleepAidCountTime);
                        nox2Config.setLightIntensity(sleepAidConfig.light.brightness);
                        // Colour is stored as an "r,g,b" string. For example, r=100, g=60, b=0
                        // gives "100,60,0".
                        nox2Config.setLightRGB(sleepAidConfig.light.r + "," + sleepAidConfig.light.g + "," + sleepAidConfig.light.b);
                        // The aroma flag is 0 only for CLOSE and 1 for every other speed. The
                        // speed's own value is stored either way.
                        if (sleepAidConfig.aromatherapySpeed == AromatherapySpeed.CLOSE) {
                            nox2Config.setAromaFlag(0);
                        } else {
                            nox2Config.setAromaFlag(1);
                        }
                        nox2Config.setAromaSpeed(sleepAidConfig.aromatherapySpeed.value);
                        res = SceneUtils.configNoxSa(nox2Config);
                        cd.setStatus(res == true ? 0 : 3);
                    }
                }


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (cd.isSuccess()) {
                            // On success, the smart flag and aid time are copied for every device.
                            // Light and aroma are copied only when a Nox is in the scene, where
                            // the config is cast to SceneConfigNox. User.sleepHelperConfigs is
                            // then passed to sceneConfigInitLocal.
                            SceneConfigBase configBase = SceneUtils.getSceneSleepHelperConfig(100, deviceType);
                            configBase.setSmartStopFlag(sleepAidConfig.sleepAidSmartFlag);
                            configBase.setAidingTime(sleepAidConfig.sleepAidCountTime);
                            if (SceneUtils.hasNox()) {
                                SceneConfigNox configNox = (SceneConfigNox) configBase;

                                configNox.setLightIntensity(sleepAidConfig.light.brightness);
                                configNox.setLightRGB(sleepAidConfig.light.r + "," + sleepAidConfig.light.g + "," + sleepAidConfig.light.b);
                                if (sleepAidConfig.aromatherapySpeed == AromatherapySpeed.CLOSE) {
                                    configNox.setAromaFlag(0);
                                } else {
                                    configNox.setAromaFlag(1);
                                }
                                configNox.setAromaSpeed(sleepAidConfig.aromatherapySpeed.value);

                                // The manager's current sleep config also takes the new light and
                                // aroma speed. After this it shares the light object with
                                // sleepAidConfig.
                                SleepSceneConfig sleepConfig = centralManager.getCurSleepConfig();
                                if (sleepConfig != null) {
                                    sleepConfig.light = sleepAidConfig.light;
                                    sleepConfig.aromatherapySpeed = sleepAidConfig.aromatherapySpeed;
                                }
                            }
                            SceneUtils.sceneConfigInitLocal(User.sleepHelperConfigs);
                            Music music = centralManager.getCurSleepAidAlbumMusic();
                            // This runs only when the scene is on, the scene-100 device is type 24
                            // and the album music is XMLY music or plays from the phone. In that
                            // case AppManager re-applies the sleep scene config straight away.
                            if (GlobalInfo.getSceneStatus() && SceneUtils.getSleepHelpDeviceType(100) == 24 && music != null && (music.isXMLYMusic() || music.playWay == Music.PlayWay.PHONE)) {
                                AppManager appManager = AppManager.getInstance(mContext);
                                SleepSceneConfig sleepSceneConfig = SceneUtils.getSleepSceneConfig();
                                appManager.resetSleepAidConfig(sleepSceneConfig, true);
                            }
                            // On success, preview ends with flags (0,1,1). On failure it ends with
                            // zeros and the save-fail tip is shown.
                            goBack(true, false);
                        } else {
                            goBack(false, true);
                        }
                    }
                });
            } else if (cd.getType() == 1025) {
                if (SceneUtils.hasNox()) {
                    short dType = cd.getDeviceType();
                    byte lineState = (Byte) (cd.getResult());

                    if (deviceType == dType && cd.isSuccess() && lineState == 0x01) {

                    }
                }
            }
        }
    };
    /**
     * Colour bar progress is converted to and from the green channel on a 0 to 100 scale through
     * getProgressFromColor and getColorFromProgress. Brightness progress is sent as the brightness
     * byte itself.
     */
    private SeekBar sbLightColor;
    private SeekBar sbLightBrightness;
    /**
     * Checking a button sets sleepAidConfig.aromatherapySpeed and sends it to the device at once.
     * There is no wait for a save.
     */
    private RadioGroup rgAromaSpeed;
    private RadioButton rbFast;
    private RadioButton rbNormal;
    private RadioButton rbSlow;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sleepaid_setting_noxsa);
        ButterKnife.inject(this);
        centralManager = SceneUtils.getCenteralManager(this, 100);
        findView();
        initUI();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initManager();
    }


    /**
     * If the device is already connected, the current state is replayed into mCallback so the
     * strip and preview are set, and an update check runs. Otherwise a connect is started, and its
     * state changes arrive through the callback. Both branches raise mConnectedGetWorkMode.
     */
    private void initManager() {
        centralManager = SceneUtils.getCenteralManager(this, 100);
        centralManager.registCallBack(mCallback, TAG);
        if (centralManager.isConnected()) {
            mConnectedGetWorkMode = true;
            if (mCallback != null) {
                mCallback.onStateChange(centralManager, TAG, centralManager.getConnectionState());
            }
            CheckUpdateUtil.checkUpdate(this, SceneUtils.getSleepHelpDeviceType(100));
        } else {
            mConnectedGetWorkMode = true;
            centralManager.connectDevice();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        centralManager.unRegistCallBack(mCallback);
    }

    private void findView() {
        sbSmartStop = (SlipButton) findViewById(R.id.sb_wake_up_smart_awake);//智能关闭
        siSleepAidTime = (SettingItem) findViewById(R.id.si_wakeup_time_range);//时段选择
        siLightAroma = (SettingItem) findViewById(R.id.si_sleepaid_light);//灯光香薰实时调节
        tvStopTips = (TextView) findViewById(R.id.tv_tips_stop);//智能关闭提示
        mStatusContainer = (FrameLayout) findViewById(R.id.lightset_top_set);
        sbLightColor = (SeekBar) findViewById(R.id.sb_light_color);
        sbLightBrightness = (SeekBar) findViewById(R.id.sb_brightness_progress);
        rgAromaSpeed = (RadioGroup) findViewById(R.id.rg_light_flavour_speed);
        rbFast = (RadioButton) findViewById(R.id.rb_fast);
        rbNormal = (RadioButton) findViewById(R.id.rb_normal);
        rbSlow = (RadioButton) findViewById(R.id.rb_slow);
        mBrightness = (ImageView) findViewById(R.id.iv_brightness);
        mNoBrightness = (ImageView) findViewById(R.id.iv_brightness_0);

        // The colour bar is 17 scaled units high only for Build.MODEL "m1" and 20 otherwise. For
        // example, a scale of 3.0 gives 51 or 60.
        ViewGroup.LayoutParams params = sbLightColor.getLayoutParams();
        float scale = SleepaceApplication.getInstance().getScale();
        if (android.os.Build.MODEL.equals("m1")) {
            params.height = (int) (17 * scale);
        } else {
            params.height = (int) (20 * scale);
        }
        sbLightColor.setLayoutParams(params);
    }

    /**
     * This activity is the click listener for both setting items. onClick tells them apart.
     */
    private void initListener() {
        mHeaderView.setLeftListener(clickLeftListener);
        mHeaderView.setRightListener(clickRightListener);
        sbSmartStop.SetOnChangedListener(onCheckChangedListener);
        siSleepAidTime.setOnClickListener(this);
        siLightAroma.setOnClickListener(this);
        sbLightColor.setOnSeekBarChangeListener(seekBarChangeListener);
        sbLightBrightness.setOnSeekBarChangeListener(seekBarChangeListener);
        rgAromaSpeed.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    /**
     * The header back button follows the same exit path as the hardware back key.
     */
    private HeaderView.onClickLeftListener clickLeftListener = new HeaderView.onClickLeftListener() {
        @Override
        public void onLeftClick(View v) {
            checkBeforeExit();
        }
    };

    /**
     * CLOSE clears all three buttons, and each other speed checks exactly one. The default case
     * leaves the buttons as they are.
     */
    private void upDateAromatherapySpeed(INoxManager.AromatherapySpeed aromatherapySpeed) {
        switch (aromatherapySpeed) {
            case CLOSE:
                rbFast.setChecked(false);
                rbNormal.setChecked(false);
                rbSlow.setChecked(false);
                break;
            case FAST:
                rbFast.setChecked(true);
                rbNormal.setChecked(false);
                rbSlow.setChecked(false);
                break;
            case COMMON:
                rbFast.setChecked(false);
                rbNormal.setChecked(true);
                rbSlow.setChecked(false);
                break;
            case SLOW:
                rbFast.setChecked(false);
                rbNormal.setChecked(false);
                rbSlow.setChecked(true);
                break;
            default:
        }
    }

    /** The colour and brightness bars as lightConfig holds them. */
    private void showLight() {
        sbLightColor.setProgress(getProgressFromColor());
        // A stored brightness of 1 is drawn as 0. This matches the bar, which sends 1 when dragged
        // to 0, and seekBarVisible shows the off icon for either value.
        sbLightBrightness.setProgress(lightConfig.brightness == 0x01 ? 0 : lightConfig.brightness);
        seekBarVisible(sbLightBrightness.getProgress());
    }

    private void initUI() {
        // Reads the scene-100 device type and sleep config, then clones the config before anything
        // is edited, so isModify has an unedited baseline.
        deviceType = SceneUtils.getSleepHelpDeviceType(100);
        sleepAidConfig = SceneUtils.getSleepSceneConfig();
        initSleepAidConfig = BeanUtil.cloneTo(sleepAidConfig);

        LogUtil.eThrowable(TAG, "initUI=================== sleepAidConfig:" + sleepAidConfig);
        upDateAromatherapySpeed(initSleepAidConfig.aromatherapySpeed);
        lightConfig = sleepAidConfig.light;
        // The light carries SLEEPAID as its control mode. SendValueTask sends this same object in
        // lightColorSet, lightOpen and lightBrightness.
        lightConfig.ctrlMode = SleepAidCtrlMode.SLEEPAID;
        showLight();
        LogUtil.log(TAG + " initUI deviceType:" + deviceType + ",sleepAidConfig:" + sleepAidConfig);
        sbSmartStop.setChecked(sleepAidConfig.sleepAidSmartFlag == 1 ? true : false);
        // Calling the listener by hand sets sleepAidSmartFlag and the tip text for the initial
        // state, because the slip button's listener is not attached until initListener.
        onCheckChangedListener.onCheckChanged(sbSmartStop, sbSmartStop.isChecked());
        siSleepAidTime.setSubTitle(sleepAidConfig.sleepAidCountTime + getString(R.string.minu_unit));
        if (centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            INoxManager noxManager = (INoxManager) centralManager.getSleepAidManager();
            noxManager.preview((byte) 0x01, (byte) 0, (byte) 0);
            SystemClock.sleep(100);
        }
        // One turn every 200 ms, repeated without end. The same instance is started on each
        // spinner view.
        animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);//设置动画持续时间
        animation.setRepeatCount(RotateAnimation.INFINITE);//设置无限重复
        animation.setInterpolator(new LinearInterpolator());//一直匀速转动
        // Only deviceType 23 registers the network receiver. deviceType is not reassigned after
        // this, so the same test in onDestroy keeps register and unregister paired.
        if (deviceType == 23) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);//wifi连接上与否
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//网络状态改变 包括移动网络
            registerReceiver(wifiStateReceiver, intentFilter);
            // With wifi off, the no-network strip is posted through myHander instead of being
            // built here.
            if (!NetUtils.isWifiEnabled(mContext)) {
                myHander.sendEmptyMessage(STATUS_WIFI_NO_ENABLE);
            }
        }

        LogUtil.log(TAG + " initUI centralManager:" + centralManager);
        // A connected device just hides the strip. Otherwise connectDevice runs, and it acts only
        // when the sleep-aid manager is a Nox2BManager.
        if (centralManager.isConnected()) {
            setView(STATUS_CONNECTED);
        } else {
            connectDevice();
        }
    }

    /**
     * With unsaved edits, the dialog offers to leave without saving (left) or to save (right).
     * Saving does not close the screen here. The 6012 reply or a connect failure does that later.
     */
    private void checkBeforeExit() {
        if (isModify()) {
            DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save), getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {

                @Override
                public void onConfirm() {
                }


                @Override
                public void leftButton(CommonDialog dialog) {
                    super.leftButton(dialog);
                    goBack(false, false);
                }


                @Override
                public void rightButton(CommonDialog dialog) {
                    super.rightButton(dialog);
                    saveConfig();
                }
            });
        } else {
            goBack(false, false);
        }
    }

    /**
     * A true result from judgetBeforeSave stops the save. The mNoNetListner passed to it can call
     * saveConfig again. Loading stays shown until the 6012 reply or a disconnect hides it.
     */
    private void saveConfig() {
        if (!DialogUtil.judgetBeforeSave(deviceType, this, centralManager, mNoNetListner)) {
            showLoading();
            if (centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                centralManager.sceneConfigSet(sleepAidConfig);
            } else {
                // When the device is not connected, a connect is started and connectedSaveConfig
                // is raised. onStateChange then either runs the save on CONNECTED or shows the
                // connect-fail dialog on DISCONNECT.
                centralManager.connectDevice();
                connectedSaveConfig = true;
            }
        }
    }

    /**
     * With a Nox in the scene, the device leaves preview before finish: (0,1,1) after a successful
     * save and (0,0,0) otherwise. Without a Nox, it just finishes, and no fail tip is shown even
     * when one was asked for.
     */
    private void goBack(boolean result, boolean showSaveFailTips) {
        if (SceneUtils.hasNox()) {
            if (result) {
                ((INoxManager) centralManager.getSleepAidManager()).preview((byte) 0, (byte) 0x01, (byte) 0x01);
            } else {
                ((INoxManager) centralManager.getSleepAidManager()).preview((byte) 0, (byte) 0x0, (byte) 0x0);
                if (showSaveFailTips) {
                    DialogUtil.showTips(this, R.string.save_data_fail);
                }
            }
        }
        finish();
    }

    /**
     * Starts as modified and turns false only when the smart flag and aid time match and, with a
     * Nox, brightness, r, g, b and aroma speed match too. Without a Nox, light and aroma are
     * ignored. For example, picking 30 minutes when 15 was loaded returns true.
     */
    private boolean isModify() {
        boolean result = true;
        if (sleepAidConfig.sleepAidSmartFlag == initSleepAidConfig.sleepAidSmartFlag && sleepAidConfig.sleepAidCountTime == initSleepAidConfig.sleepAidCountTime) {
            if (SceneUtils.hasNox()) {
                NoxLight initLightConfig = initSleepAidConfig.light;
                NoxLight lightConfig = sleepAidConfig.light;
                if (initLightConfig.brightness == lightConfig.brightness && initLightConfig.r == lightConfig.r && initLightConfig.g == lightConfig.g && initLightConfig.b == lightConfig.b && initSleepAidConfig.aromatherapySpeed == sleepAidConfig.aromatherapySpeed) {
                    result = false;
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        if (deviceType == 23) {
            unregisterReceiver(wifiStateReceiver);
        }
    }

    /**
     * Save button: it saves only when isModify is true, and otherwise leaves as if back had been
     * pressed.
     */
    private HeaderView.onClickRightListener clickRightListener = new HeaderView.onClickRightListener() {

        @Override
        public void onRightClick(View v) {
            boolean isModify = isModify();
            LogUtil.log(TAG + " onRightClick isModify:" + isModify);
            if (isModify) {
                saveConfig();
            } else {
                goBack(false, false);
            }
        }
    };

    /**
     * Checked means smart stop: the flag becomes 1 and the aid-time item is hidden. Unchecked
     * shows the item, and the tip quotes the current aid time, such as 30 for a 30-minute count.
     * Types 24 and 23 use the sa_sleepaid strings, and other devices use the scene_sleephelper
     * ones.
     */
    private SlipButton.OnCheckChangedListener onCheckChangedListener = new SlipButton.OnCheckChangedListener() {

        @Override
        public void onCheckChanged(SlipButton slipButton, boolean checkState) {
            sleepAidConfig.sleepAidSmartFlag = (byte) (checkState == true ? 0x01 : 0x00);
            if (checkState) {
                siSleepAidTime.setVisibility(View.GONE);
                if (deviceType == 24||deviceType==23) {
                    tvStopTips.setText(R.string.sa_sleepaid_smart_stop_detail);
                } else {
                    tvStopTips.setText(R.string.scene_sleephelper_music_config_tips_open);
                }
            } else {
                siSleepAidTime.setVisibility(View.VISIBLE);
                if (deviceType == 24||deviceType==23) {
                    tvStopTips.setText(getString(R.string.sa_sleepaid_timer_stop_detail, String.valueOf(sleepAidConfig.sleepAidCountTime)));
                } else {
                    if (SceneUtils.hasNox()) {
                        tvStopTips.setText(getString(R.string.scene_sleephelper_music_config_tips_close, String.valueOf(sleepAidConfig.sleepAidCountTime)));
                    } else {
                        tvStopTips.setText(getString(R.string.scene_sleephelper_music_config_tips_auto_start, String.valueOf(sleepAidConfig.sleepAidCountTime)));
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2457 is the Bluetooth enable prompt started by initBleView.
        if (requestCode == 2457) {
            if ((BluetoothUtil.isBluetoothEnabled()||BluetoothUtil.isBluetoothEnabled())&&deviceType==24) {
                setView(STATUS_CONNECTING);
            }
            // Result code 0 also counts as success when SleepUtil.isSamsungNote3 is true. Any
            // other result hides loading without connecting.
            if ((SleepUtil.isSamsungNote3() && resultCode == 0) || resultCode == RESULT_OK) {
                centralManager.connectDevice();
            } else {
                hideLoading();
            }
        } else if (requestCode == 1020 && resultCode == RESULT_OK) {
            // Replaces the whole working config; lightConfig, the aroma buttons and the bars follow
            // it to the returned values as initUI shows them (the listener sends the shown speed).
            sleepAidConfig = (SleepSceneConfig) data.getSerializableExtra(EXTRA_SLEEPAID_CONFIG);
            lightConfig = sleepAidConfig.light;
            upDateAromatherapySpeed(sleepAidConfig.aromatherapySpeed);
            showLight();
            LogUtil.log(TAG + " onActivityResult sleepAidConfig:" + sleepAidConfig);
        }
    }


    @Override
    protected void onHttpCallback(int code, BaseBean model) {

    }


    /**
     * The light and aroma item opens NoxSaSettingActivity with the working config. Its result
     * comes back under request 1020 in onActivityResult.
     */
    @Override
    public void onClick(View v) {
        if (v == siSleepAidTime) {
            selectSleepAidTime();
        } else if (v == siLightAroma) {
            Intent intent = new Intent(this, NoxSaSettingActivity.class);
            intent.putExtra(EXTRA_SLEEPAID_CONFIG, sleepAidConfig);
            startActivity4Result(intent, 1020);
        }
    }

    /**
     * Back is consumed, returning true, and routed to checkBeforeExit. The key itself never closes
     * the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkBeforeExit();
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    private WheelView mWv;

    /**
     * Builds a bottom dialog with a wheel over sleepAidTime. Complete stores mWv.getCurrentItem()
     * as the aid time and refreshes the subtitle and tip. Cancel and outside taps just dismiss it.
     */
    private void selectSleepAidTime() {
        final CommonDialog dialog = new CommonDialog(NoxSaSleepAidSettingActivity.this, R.style.DateDialog, R.layout.dialog_time_frame_select, 1.0F);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.common_dialog_style);
        dialog.setMethod(new CommonDialog.Method() {
            @Override
            public void setView(final CommonDialog dialog, View view) {
                mWv = (WheelView) view.findViewById(R.id.dialog_scene_sleephelper_phone_wv_time);
                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_complete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        sleepAidConfig.sleepAidCountTime = (byte) mWv.getCurrentItem();
                        siSleepAidTime.setSubTitle(sleepAidConfig.sleepAidCountTime + getString(R.string.minu_unit));
                        if (SceneUtils.hasNox()) {
                            tvStopTips.setText(getString(R.string.scene_sleephelper_music_config_tips_close, String.valueOf(sleepAidConfig.sleepAidCountTime)));
                        } else {
                            tvStopTips.setText(getString(R.string.scene_sleephelper_music_config_tips_auto_start, String.valueOf(sleepAidConfig.sleepAidCountTime)));
                        }
                    }
                });
                // Preselects the wheel at the index whose entry equals the stored time. For
                // example, 45 selects index 2, and no match leaves the wheel's own default.
                for (int i = 0; i < sleepAidTime.length; i++) {
                    if (sleepAidConfig.sleepAidCountTime == sleepAidTime[i]) {
                        mWv.setCurrentItem(i);
                    }
                }
                mWv.setType(4);
                mWv.setAdapter(new NumericWheelAdapter(sleepAidTime, 0));
                mWv.setType(4);
                mWv.setOnItemSelectedListener(new OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(int index) {

                    }
                });
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Status kinds shared by setView and myHander. STATUS_CONTAINER_HIDE is handled only by
     * myHander, where it hides the strip.
     */
    private static final int STATUS_CONNECTED = 0x00;
    private static final int STATUS_DISCONNECTED = 0x01;
    private static final int STATUS_CONNECTING = 0x02;
    private static final int STATUS_BLE_UNCONNECT = 0x03;
    public static final int STATUS_CONTAINER_HIDE = 0x04;

    private static final int STATUS_WIFI_UNCONNECT = 0x07;
    private static final int STATUS_WIFI_NO_ENABLE = 0x08;

    /**
     * Makes the strip visible, then replaces its content with a freshly inflated view for the
     * kind. STATUS_CONNECTED hides it instead. A kind not listed leaves the strip visible with its
     * old content.
     */
    public void setView(int type) {
        LogUtil.eThrowable(TAG, "setView========== type:" + type);
        mStatusContainer.setVisibility(View.VISIBLE);
        if (type == STATUS_BLE_UNCONNECT) {
            mStatusContainer.removeAllViews();
            View bleNoConnectView = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
            initBleView(bleNoConnectView);
            mStatusContainer.addView(bleNoConnectView);
        } else if (type == STATUS_WIFI_UNCONNECT) {
            mStatusContainer.removeAllViews();
            View wifiNoConnectView = getLayoutInflater().inflate(R.layout.view_nox_color_set_wifi_unconnect, null);
            initWifiNoConnect(wifiNoConnectView);
            mStatusContainer.addView(wifiNoConnectView);
        } else if (type == STATUS_WIFI_NO_ENABLE) {
            mStatusContainer.removeAllViews();
            View noNetwork = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
            initNoNetwork(noNetwork);
            mStatusContainer.addView(noNetwork);
        } else if (type == STATUS_CONNECTING) {
            mStatusContainer.removeAllViews();
            View mConnectView = getLayoutInflater().inflate(R.layout.view_loading, null);
            ImageView ivRefresh = (ImageView) mConnectView.findViewById(R.id.pb);
            initSearchView(ivRefresh);
            if (SHOW_STATUS) {
                mStatusContainer.addView(mConnectView);
                mStatusContainer.setVisibility(View.VISIBLE);
            } else {
                mStatusContainer.setVisibility(View.GONE);
            }
        } else if (type == STATUS_DISCONNECTED) {
            mStatusContainer.removeAllViews();
            View mConnectView = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
            initDisConnectView(mConnectView);
            if (SHOW_STATUS) {
                mStatusContainer.addView(mConnectView);
            } else {
                mStatusContainer.setVisibility(View.GONE);
            }
        } else if (type == STATUS_CONNECTED) {
            mStatusContainer.setVisibility(View.GONE);
            LogUtil.log(TAG + " setView connected hasNox:" + SceneUtils.hasNox());
            // Only a Nox1 scene records line state 1 in GlobalInfo on connect.
            if (SceneUtils.hasNox1()) {
                GlobalInfo.setsSleepHelperDeviceLineState(1);
            }
        }
    }

    /**
     * Reuses the Bluetooth layout with a wifi-off message and no refresh icon. Its button turns
     * wifi on and swaps in the connecting view.
     */
    private void initNoNetwork(View mConnectView) {
        mConnectView.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
        final Button btWifi = (Button) mConnectView.findViewById(R.id.bt_start);
        TextView tvStatus = (TextView) mConnectView.findViewById(R.id.tv_connect_status);
        tvStatus.setText(R.string.wifi_off);
        ImageView mIv = (ImageView) mConnectView.findViewById(R.id.iv_right_refresh);
        mIv.setVisibility(View.GONE);
        btWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
                mStatusContainer.setVisibility(View.VISIBLE);
                SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                    @Override
                    public void ConnectStataus(View view) {
                        initConnecting(view);
                    }
                });

            }
        });
    }

    private void initWifiNoConnect(View mConnectView) {
    }

    /**
     * Hides the start button, names the device in the message and picks a help page key for types
     * 24 and 23.
     */
    private void initDisConnectView(View mConnectView) {
        Button btStart = (Button) mConnectView.findViewById(R.id.bt_start);
        btStart.setVisibility(View.GONE);
        TextView mTv = (TextView) mConnectView.findViewById(R.id.tv_connect_status);
        final String noxName = SleepUtil.getDeviceTypeName(deviceType);
        String errUrl = "";
        if (deviceType == 24) {
            errUrl = "sa1001_2_connect_fail";
        } else if (deviceType == 23) {
            errUrl = "fragrance1001_connect_fail";
        }
        mTv.setText(getString(R.string.not_connect, noxName));
        ImageView mIv = (ImageView) mConnectView.findViewById(R.id.iv_right_refresh);
        mIv.setImageResource(R.drawable.device_btn_refresh_nor);
        // The refresh icon reconnects and shows the connecting view, which posts a new timeout
        // check.
        mIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centralManager.connectDevice();
                SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                    @Override
                    public void ConnectStataus(View view) {
                        initConnecting(view);
                    }
                });
            }
        });
        // Copied to a local that never changes, because errUrl is reassigned above and so cannot
        // be captured by the inner class.
        String finalErrUrl = errUrl;
            mConnectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NoxSaSleepAidSettingActivity.this, WebViewActivity.class);
                    intent.putExtra("extra_describe_url", true);
                    intent.putExtra("extra_url", SleepUtil.getDescUrl(finalErrUrl));
                    intent.putExtra("extra_need_host",false);
                    startActivity(intent);
                }
            });
    }

    private RotateAnimation animation;

    /**
     * Each call posts its own 20 s check of runnable on mHandler.
     */
    public void initConnecting(View mConnectView) {
        mConnectView.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
        ImageView ivRefresh = (ImageView) mConnectView.findViewById(R.id.pb);
        ivRefresh.startAnimation(animation);
        mHandler.postDelayed(runnable, 20000);
    }

    /**
     * After the delay, if the device is still not connected, a DISCONNECT is fed into mCallback
     * with a null manager. That shows the disconnected view and, when a save is pending, the
     * connect-fail dialog. The manager is only inspected on CONNECTED, so null is not used.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!centralManager.isConnected()) {
                mCallback.onStateChange(null, TAG, CONNECTION_STATE.DISCONNECT);
            }
        }
    };

    /**
     * Acts only for a Nox2BManager. Bluetooth off with type 11 posts the Bluetooth prompt,
     * CONNECTING posts the spinner and DISCONNECT starts a connect. CONNECTED, other states and
     * other managers do nothing.
     */
    private void connectDevice() {
        if (centralManager.getSleepAidManager() instanceof Nox2BManager) {
            Nox2BManager nox2BManager = (Nox2BManager) centralManager.getSleepAidManager();
            if (!BluetoothUtil.isBluetoothEnabled() && deviceType == 11) {
                myHander.sendEmptyMessage(STATUS_BLE_UNCONNECT);
            } else {
                if (nox2BManager.getConnectionState() == CONNECTION_STATE.CONNECTING) {
                    myHander.sendEmptyMessage(STATUS_CONNECTING);
                } else if (nox2BManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                    if (nox2BManager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {
                        nox2BManager.connectDevice();
                    }
                }
            }
        }
    }

    /**
     * Raised by saveConfig when it must connect first, and read and cleared in onStateChange.
     */
    private boolean connectedSaveConfig;

    private boolean SHOW_STATUS = true;
    /**
     * Built during construction on the main thread, so it uses that thread's looper. Messages
     * posted from initUI and connectDevice run setView there.
     */
    private Handler myHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STATUS_CONTAINER_HIDE:
                    mStatusContainer.setVisibility(View.GONE);
                    break;
                case STATUS_CONNECTED:
                    setView(STATUS_CONNECTED);
                    break;
                case STATUS_DISCONNECTED:
                    setView(STATUS_DISCONNECTED);
                    break;
                case STATUS_CONNECTING:
                    setView(STATUS_CONNECTING);
                    break;
                case STATUS_BLE_UNCONNECT:
                    setView(STATUS_BLE_UNCONNECT);
                    break;
                case STATUS_WIFI_UNCONNECT:
                    setView(STATUS_WIFI_UNCONNECT);
                    break;
                case STATUS_WIFI_NO_ENABLE:
                    setView(msg.what);
                    break;
            }
        }
    };
    /**
     * Green range for the colour bar: progress 0 is green 120 and progress 100 is green 0.
     */
    private static final int START_G = 120;
    private static final int END_G = 0;

    private ImageView mBrightness;
    private ImageView mNoBrightness;

    /**
     * Both 0 and 1 count as off, because a drag to 0 is sent as 1 and showLight draws a stored 1
     * as 0.
     */
    public void seekBarVisible(int progress) {
        if (progress == 0 || progress == 1) {
            mBrightness.setVisibility(View.GONE);
            mNoBrightness.setVisibility(View.VISIBLE);
        } else {
            mBrightness.setVisibility(View.VISIBLE);
            mNoBrightness.setVisibility(View.GONE);
        }
    }

    /**
     * Reads g as unsigned, clamps 120 minus g to the range 0 to 120 and scales it to 0 to 100. For
     * example, g=60 gives 60/120 = 0.5, so progress is 50. Any g above 120 gives 0.
     */
    private int getProgressFromColor() {
        int g = lightConfig.g & 0xFF;
        int val = START_G - g;
        if (val < 0) {
            val = 0;
        } else if (val > START_G) {
            val = START_G;
        }

        float rate = (float) val / (START_G - END_G);
        int progress = Math.round(100 * rate);

        return progress;
    }

    /**
     * Inverse of getProgressFromColor. For example, progress 25 gives round(120 × 0.25) = 30, so
     * green is 90. Progress 50 gives green 60, which maps back to 50.
     */
    private byte getColorFromProgress(int progress) {

        float rate = (float) progress / 100;
        int val = Math.round(START_G * rate);
        return (byte) (START_G - val);

    }

    /**
     * Besides starting the spinner, this asks centralManager to connect.
     */
    private void initSearchView(ImageView ivRefresh) {
        ivRefresh.setImageResource(R.drawable.device_loading);
        ivRefresh.startAnimation(animation);
        centralManager.connectDevice();
    }

    /**
     * The button opens the system Bluetooth enable prompt under request 2457, which
     * onActivityResult handles.
     */
    private void initBleView(View view) {
        Button btnOpenBT = (Button) view.findViewById(R.id.bt_start);
        btnOpenBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enabler, 2457);
            }
        });
    }

    /**
     * Holds the task for the current drag. Each touch start creates a new one and replaces the
     * last.
     */
    private SendValueTask sendBrightnessTask;

    /**
     * Worker for one seek-bar drag. onProgressChanged queues values, run sends them to the device
     * in order with about 50 ms between polls, and stopTask on release ends the loop and sends the
     * final value. colorOrBrightness is true for the colour bar and false for brightness.
     */
    public class SendValueTask extends Thread {
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<Integer>();
        /**
         * volatile so the loop sees the write that stopTask makes on the UI thread.
         */
        volatile boolean sendOver;
        INoxManager noxManager;
        boolean colorOrBrightness;

        SendValueTask(boolean colorOrBrightness) {
            sendOver = false;
            // The manager is taken once, at touch start, and used for the whole drag.
            noxManager = (INoxManager) centralManager.getSleepAidManager();
            this.colorOrBrightness = colorOrBrightness;
        }

        @Override
        public void run() {
            // Waits 100 ms before the first poll. Values queued in the meantime are sent
            // afterwards.
            SystemClock.sleep(100);
            while (!sendOver) {
                // Non-blocking. An empty queue just waits 50 ms and checks sendOver again.
                Integer value = values.poll(); // 移走队首元素
                if (value != null) {
                    // sendOver is checked again after the poll, under the lock, so a value taken
                    // off the queue after stopTask has run is dropped. That keeps the value sent by
                    // stopTask as the last one the device receives.
                    // The worker and stopTask, which runs on the UI thread, lock on the same TAG
                    // object. Keep that object shared so the writes to lightConfig and the device
                    // calls from both sides do not interleave.
                    synchronized (TAG) {
                        if (sendOver) {
                            break;
                        }
                        int val = value;
                        if (colorOrBrightness) {
                            lightConfig.g = getColorFromProgress(val);
                            noxManager.lightColorSet(lightConfig);
                        } else {
                            // The worker sends brightness with lightOpen, while stopTask sends the
                            // final value with lightBrightness.
                            lightConfig.brightness = (byte) val;
                            noxManager.lightOpen(lightConfig);

                        }
                    }
                }
                SystemClock.sleep(50);
            }
        }

        /**
         * Colour sends only when the current green does not already map to the release progress.
         * Brightness sends only when the stored byte differs. For example, releasing at 50 after
         * the worker has already sent 50 sends nothing. sendOver is set before the lock, so a
         * worker that is mid-send finishes that send and then stops.
         */
        public void stopTask(int progress) {
            sendOver = true;
            synchronized (TAG) {
                if (colorOrBrightness) {
                    int val = getProgressFromColor();
                    if (val != progress) {
                        lightConfig.g = getColorFromProgress(progress);
                        noxManager.lightColorSet(lightConfig);
                    }
                } else {
                    if (lightConfig.brightness != progress) {
                        lightConfig.brightness = (byte) progress;
                        noxManager.lightBrightness(lightConfig);
                    }
                }
            }
        }

        /**
         * The queue has no set bound, so offer does not drop values.
         */
        public void addValue(int brightness) {
            values.offer(brightness);
        }
    }

    /**
     * Registered only for deviceType 23. Handles three broadcasts: wifi state changes, wifi
     * network state changes and general connectivity changes.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A connected network info in this broadcast triggers connectDevice.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    NetworkInfo.State state = info.getState();
                    boolean isWifiConnect = state == NetworkInfo.State.CONNECTED;
                    if (isWifiConnect) {
                        connectDevice();
                    }
                }

                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:

                        break;
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (parcelableExtra != null) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;
                    if (isConnected) {
                        if (centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                            mStatusContainer.setVisibility(View.GONE);
                        } else {
                            SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                                @Override
                                public void ConnectStataus(View view) {
                                    initConnecting(view);
                                }
                            });
                        }
                    } else {
                        if(!NetUtils.getPhoneWifiIconSwitch(NoxSaSleepAidSettingActivity.this)){
                            SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 5, new SleepUtil.ConnectStatusListener() {
                                @Override
                                public void ConnectStataus(View view) {
                                    initNetView(view);
                                }
                            });
                        }else {
                            SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 1, new SleepUtil.ConnectStatusListener() {
                                @Override
                                public void ConnectStataus(View view) {
                                    initDisConnectView(view);
                                }
                            });
                        }
                    }
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                LogUtil.log(TAG + " connectivity changed:" + NetUtils.isNetworkConnected(context) + ",SleepAidManager:" + centralManager.getSleepAidManager());
                // When the network is up, or for any connectivity broadcast when deviceType is 12,
                // a Nox manager that is not connected is asked to connect through connectDevice.
                if (NetUtils.isNetworkConnected(context) || deviceType == 12) {
                    if (centralManager.getSleepAidManager() instanceof INoxManager) {
                        INoxManager iNoxManager = (INoxManager) centralManager.getSleepAidManager();
                        LogUtil.log(TAG + " connectivity iNoxManager:" + iNoxManager);
                        if (iNoxManager != null && iNoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                            connectDevice();
                        }
                    }
                }
            }
        }
    };

    /**
     * Same wiring as initNoNetwork, applied to the view that SleepUtil.setView inflates for kind
     * 5.
     */
    private void initNetView(View mConnectView) {
        mConnectView.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
        final Button btWifi = (Button) mConnectView.findViewById(R.id.bt_start);
        TextView tvStatus = (TextView) mConnectView.findViewById(R.id.tv_connect_status);
        tvStatus.setText(R.string.wifi_off);
        ImageView mIv = (ImageView) mConnectView.findViewById(R.id.iv_right_refresh);
        mIv.setVisibility(View.GONE);
        btWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
                mStatusContainer.setVisibility(View.VISIBLE);
                SleepUtil.setView(NoxSaSleepAidSettingActivity.this, mStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                    @Override
                    public void ConnectStataus(View view) {
                        initConnecting(view);
                    }
                });

            }
        });
    }

    /**
     * Only moves made by the user are queued. A brightness of 0 is sent as 1, and the off icon
     * shows for either value.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (seekBar == sbLightColor) {

                } else if (seekBar == sbLightBrightness) {
                    if (progress == 0) {
                        progress = 1;
                    }
                    seekBarVisible(progress);
                }

                // The null check covers progress events that arrive before any touch has created a
                // task.
                if (sendBrightnessTask != null) {
                    sendBrightnessTask.addValue(progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            boolean colorOrBrightness = false;
            if (seekBar == sbLightColor) {
                colorOrBrightness = true;
            }
            // Each touch start creates and starts a new worker thread for the bar being dragged.
            sendBrightnessTask = new SendValueTask(colorOrBrightness);
            sendBrightnessTask.start();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            if (seekBar == sbLightColor) {
            } else if (seekBar == sbLightBrightness) {
                if (progress == 0) {
                    progress = 1;
                }
            }
            // The final send runs on the UI thread, under the same lock the worker uses.
            sendBrightnessTask.stopTask(progress);
        }
    };

    /**
     * Sends aromatherapyStart with SLEEPAID mode on every change. An id other than the three
     * buttons leaves the speed as it was and still sends it.
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.rb_fast) {
                sleepAidConfig.aromatherapySpeed = AromatherapySpeed.FAST;
            } else if (checkedId == R.id.rb_normal) {
                sleepAidConfig.aromatherapySpeed = AromatherapySpeed.COMMON;
            } else if (checkedId == R.id.rb_slow) {
                sleepAidConfig.aromatherapySpeed = AromatherapySpeed.SLOW;
            }

            LogUtil.eThrowable(TAG, " aroma changed:" + sleepAidConfig.aromatherapySpeed);
            INoxManager noxManager = (INoxManager) centralManager.getSleepAidManager();
            noxManager.aromatherapyStart(SleepAidCtrlMode.SLEEPAID, sleepAidConfig.aromatherapySpeed);
        }
    };
    /**
     * Passed to judgetBeforeSave. Left finishes at once without going through goBack. Right
     * dismisses the dialog and tries saveConfig again.
     */
    private DialogUtil.AlertDialogListener mNoNetListner = new DialogUtil.AlertDialogListener() {
        @Override
        public void onConfirm() {

        }

        @Override
        public void leftButton(CommonDialog dialog) {
            super.leftButton(dialog);
            finish();
        }

        @Override
        public void rightButton(CommonDialog dialog) {
            super.rightButton(dialog);
            dialog.dismiss();
            saveConfig();
        }
    };

}
