/*
 * Drives the light controls for a Nox2 device screen. It restores the last tab and each tab's
 * light settings from shared preferences, swaps the matching child fragment into the container,
 * and sends open, close and brightness commands through an INoxManager. onResume registers
 * callBack and then either asks for the work mode or connects on a background thread. Connection
 * states pass through callBack into myHander, which shows a status view via SleepUtil.setView,
 * while data results update lightOnOff and the switch icon. Brightness drags feed a throttled
 * queue that a SendBrightnessTask thread consumes until stopTask ends it on touch release, so the
 * NoxLight configs are shared between that thread and the UI thread.
 */
package com.renledex.xiangshui.control.fragment.nox2;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Nox2主fragment
 */
public class Nox2Fragment extends ControlSettingBaseFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Tab ids held in mCurrentTab and saved per device type in preferences; TAB_NONE only seeds
     * preTab.
     */
    private static final int TAB_WHITE = 100;
    private static final int TAB_COLORFUL = 101;
    private static final int TAB_STREAMER = 102;
    private static final int TAB_NONE = -1;


    /**
     * callback message
     */
    private static final int STATUS_CONNECTED = 0x101;
    private static final int STATUS_DISCONNECTED = 0x102;
    private static final int STATUS_CONNECTING = 0x103;
    /**
     * ble不可用
     */
    private static final int STATUS_BLE_UNCONNECT = 0x104;
    private static final int STATUS_WIFI_UNCONNECT = 0x105;
    /**
     * Handler codes besides the connection states: re-select the current tab, apply a reported
     * work mode, or redraw the switch from lightOnOff.
     */
    private static final int MSG_RADIO_CHECK = 0x03;
    private static final int MSG_WORK_MODE = 0x04;
    private static final int MSG_CHECKBOX_CHANGED = 0x05;


    public static final String COLOR_VALUE_BRIGHTNESS = "color_brightness";
    public static final String WIHITE_VALUE_BRIGHTNESS = "white_brightness";
    /**
     * Fetched lazily in onResume from DeviceManager for mDevice; the command methods below call it
     * without a null check, so they rely on onResume having set it.
     */
    private INoxManager noxManager;

    @InjectView(R.id.tv_title)
    TextView tvTitle;

    @InjectView(R.id.devices_center_rg_menus)
    RadioGroup mRgroup;

    @InjectView(R.id.devices_center_white_light)
    RadioButton rbWhite;
    @InjectView(R.id.devices_center_colorful)
    RadioButton rbColorful;
    @InjectView(R.id.devices_center_streamer)
    RadioButton rbStreamer;

    /**
     * Light commands for the white, colorful and streamer tabs. SwitcherOn and SwitcherOff change
     * only the current tab's object, while brightness updates write the same value into both the
     * white and colorful objects.
     */
    public NoxLight whiteLightConfig = new NoxLight();
    public NoxLight colorfulLightConfig = new NoxLight();
    public NoxLight streamerLightConfig = new NoxLight();

    @InjectView(R.id.nox_setting_rl_container)
    FrameLayout mNoxChangeContainer;
    /**
     * Child fragments are created on first use of their tab, reused while the view lives, and
     * dropped in onDestroyView.
     */
    Nox2WhiteFragment whiteFragment;
    Nox2ColorfulFragment colorfulFragment;
    Nox2StreamerFragment streamerFragment;

    /**
     * 当前选择Tab
     */
    private int mCurrentTab;
    private int mLastTab;
    @InjectView(R.id.sb_brightness_progress)
    SeekBar mSb;


    @InjectView(R.id.iv_volume)
    ImageView ivVolume;
    @InjectView(R.id.iv_brightness)
    ImageView ivBrightness;

    @InjectView(R.id.lightset_ll_brightness_container)
    LinearLayout mBrightContainer;
    @InjectView(R.id.rl_switch)
    RelativeLayout switchContainer;
    @InjectView(R.id.iv_switch)
    ImageView ivSwither;

    @InjectView(R.id.lightset_top_set)
    FrameLayout mStatusContainer;

    /**
     * Light state as last reported by the device through a work-mode or open/close result;
     * switchLight uses it to choose between closing and opening.
     */
    private boolean lightOnOff;
    private CentralManager centralManager;

    /**
     * 最后一个选择的tab
     */
    private int preTab = TAB_NONE;

    /**
     * Set in both branches of onResume and cleared by callBack when a DISCONNECT state arrives.
     */
    private boolean mConnectedGetWorkMode = false;


    private CommonDialog commonDialog;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ButterKnife must bind the @InjectView fields before initUI touches the seek bar and
        // radio group.
        View wifiRoot = inflater.inflate(R.layout.fragment_device_nox, null);
        ButterKnife.inject(this, wifiRoot);

        // initData runs first because initUI reads mCurrentTab and the brightness of the configs
        // that initData loads.
        this.initData();
        this.initUI();
        return wifiRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The central manager is fetched and registered once per fragment instance, but
        // noxManager's callback is registered on every resume because onPause unregisters it.
        if (centralManager == null) {
            centralManager = SceneUtils.getCenteralManager(mActivity, 100);
            centralManager.registCallBack(centerCallBack, TAG);
        }
        if (noxManager == null) {
            noxManager = (INoxManager) DeviceManager.getManager(mActivity, this.mDevice);
        }
        if (noxManager != null) {
            noxManager.registCallBack(this.callBack, TAG);
        }
        // The novice guide appears when CheckUpdateUtil.checkUpdate returns false and no dialog
        // exists yet; commonDialog is never cleared, so it is shown at most once per instance.
        if (!CheckUpdateUtil.checkUpdate(mActivity, this.mDevice.deviceType) && commonDialog == null) {
            commonDialog = SleepUtil.showNoviceGuide("DevicesControlCenterActivity", getActivity(), mDevice);
        }
        // When connected, only the work mode is requested and its result later sets the switch.
        // Otherwise the current state is pushed through callBack first so the status view matches
        // it, then connectDevice runs on a new thread off the UI thread.
        if (noxManager != null && noxManager.isConnected()) {
            mConnectedGetWorkMode = true;
            this.noxManager.workModeGet();
        } else if (noxManager != null) {
            mConnectedGetWorkMode = true;
            callBack.onStateChange(noxManager, TAG, noxManager.getConnectionState());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connectDevice();
                }
            }).start();
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        if (this.mDevice != null) {
            // The key is the device type followed by a fixed suffix, for example
            // "11nox2_fragment_last_position" for type 11, defaulting to TAB_WHITE; with a null
            // mDevice the tab stays 0, which matches no tab.
            this.mCurrentTab = mSp.getInt((int) mDevice.deviceType + "nox2_fragment_last_position", TAB_WHITE);
        }

        this.mLastTab = mCurrentTab;

        this.initWhiteColorLightConfig();
        this.initColorfulConfig();
        this.initConfig();

    }

    private RotateAnimation animation;

    /**
     * 初始化UI
     */
    @SuppressWarnings("deprecation")
    private void initUI() {
        this.animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        //  进入最后模式
        switch (this.mCurrentTab) {
            case TAB_WHITE:
                mSb.setProgress(whiteLightConfig.brightness);
                break;
            case TAB_COLORFUL:
                mSb.setProgress(colorfulLightConfig.brightness);
                break;
            default:
                break;
        }


        // The listener is attached after the initial setProgress, so restoring the saved
        // brightness does not queue a brightness command.
        mSb.setOnSeekBarChangeListener(changeListener);

        /**
         * 绑定事件
         */
        this.initEvent();

        //	选中最后模式后关闭所有checkbox选项
        this.setSelectPosition(this.mCurrentTab);
        // setSelectPosition checks the saved tab, which runs onCheckedChanged and puts that tab's
        // child fragment in the container. CloseAll then clears the check so no tab looks selected
        // until the device reports the light on. mCurrentTab survives because the clearing fires
        // onCheckedChanged with -1, which matches no case.
        this.CloseAll();
    }

    /**
     * 初始化event
     */
    private void initEvent() {
        // Check changes swap the child fragment, while clicks on the radio buttons and the switch
        // send light commands.
        this.mRgroup.setOnCheckedChangeListener(this);
        this.rbWhite.setOnClickListener(this);
        this.rbColorful.setOnClickListener(this);
        this.rbStreamer.setOnClickListener(this);
        this.switchContainer.setOnClickListener(this);

    }


    /**
     * 填充
     *
     * @param f
     */
    public void fillFragment(Fragment f) {
        // The child fragment manager ties the tab fragments to this fragment; replace removes
        // whichever tab fragment was shown, and commit applies the change asynchronously.
        FragmentManager fm = this.getChildFragmentManager();

        fm.beginTransaction().replace(R.id.nox_setting_rl_container, f).commit();

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int aimProgress;
        switch (checkedId) {
            case R.id.devices_center_white_light:
                this.mBrightContainer.setVisibility(View.VISIBLE);

                this.mCurrentTab = TAB_WHITE;
                this.fillWhiteChiledFragment();

                // A stored brightness of 0 or 1 shows as 0 on the bar. A release at 0 is saved as
                // 1, so stored 1 shows as 0, while stored 60 shows as 60.
                if (whiteLightConfig.brightness != 0 && whiteLightConfig.brightness != 1) {
                    aimProgress = whiteLightConfig.brightness;
                } else {
                    aimProgress = 0;
                }
                this.mSb.setProgress(aimProgress);
                break;
            case R.id.devices_center_colorful:

                this.mBrightContainer.setVisibility(View.VISIBLE);

                this.mCurrentTab = TAB_COLORFUL;
                this.fillColorfulChiledFragment();

                if (colorfulLightConfig.brightness != 0 && colorfulLightConfig.brightness != 1) {
                    aimProgress = colorfulLightConfig.brightness;
                } else {
                    aimProgress = 0;
                }
                this.mSb.setProgress(aimProgress);
                break;
            case R.id.devices_center_streamer:

                // INVISIBLE hides the brightness bar but keeps its space in the layout.
                this.mBrightContainer.setVisibility(View.INVISIBLE);

                this.mCurrentTab = TAB_STREAMER;
                this.fillStreamerChiledFragment();
                break;
        }

    }

    /**
     * 填充流光子Fragment
     */
    private void fillStreamerChiledFragment() {
        // The streamer fragment gets the device on each selection but, unlike the other two, no
        // setParent call.
        if (streamerFragment == null) {
            streamerFragment = new Nox2StreamerFragment();
        }
        streamerFragment.setDevice(getActivity(), mDevice);
        this.fillFragment(streamerFragment);
    }

    /**
     * 填充彩光子Fragment
     */
    private void fillColorfulChiledFragment() {
        if (colorfulFragment == null) {
            colorfulFragment = new Nox2ColorfulFragment();
        }
        colorfulFragment.setDevice(getActivity(), mDevice);
        colorfulFragment.setParent(this);
        this.fillFragment(colorfulFragment);
    }

    /**
     * 填充单彩子Fragment
     */
    private void fillWhiteChiledFragment() {
        if (whiteFragment == null) {

            whiteFragment = new Nox2WhiteFragment();
        }

        whiteFragment.setDevice(getActivity(), mDevice);
        whiteFragment.setParent(this);
        this.fillFragment(whiteFragment);
    }


    /**
     * 逻辑处理
     */
    private Handler myHander = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment is detached are dropped, so getActivity and
            // the injected views are not used then.
            if (isAdded()) {
                switch (msg.what) {
                    // Each state passes its own int to SleepUtil.setView, and the listener sets up
                    // the view it hands back; the connected view needs no setup.
                    case STATUS_CONNECTED:
                        SleepUtil.setView(getActivity(), mStatusContainer, 0, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                            }
                        });
                        break;
                    case STATUS_DISCONNECTED:
                        SleepUtil.setView(getActivity(), mStatusContainer, 1, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initDisConnectView(view);
                            }
                        });
                        break;
                    case STATUS_CONNECTING:
                        SleepUtil.setView(getActivity(), mStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initConnecting(view);
                            }
                        });
                        break;
                    case STATUS_BLE_UNCONNECT:
                        // Bluetooth is checked again when the message is handled; if it was
                        // enabled in the meantime, nothing is shown.
                        if (!BluetoothUtil.isBluetoothEnabled()) {
                            SleepUtil.setView(getActivity(), mStatusContainer, 3, new SleepUtil.ConnectStatusListener() {
                                @Override
                                public void ConnectStataus(View view) {
                                    initBleView(view);
                                }
                            });
                        }
                        break;
                    case STATUS_WIFI_UNCONNECT:

                        //wifi disconnect
                        if (!NetUtils.getPhoneWifiIconSwitch(getActivity())) {
                            SleepUtil.setView(getActivity(), mStatusContainer, 5, new SleepUtil.ConnectStatusListener() {
                                @Override
                                public void ConnectStataus(View view) {
                                    initNetView(view);
                                }
                            });
                            //wifi change
                        } else {
                            SleepUtil.setView(getActivity(), mStatusContainer, 1, new SleepUtil.ConnectStatusListener() {
                                @Override
                                public void ConnectStataus(View view) {
                                    initDisConnectView(view);
                                }
                            });
                        }

                        break;
                    case MSG_RADIO_CHECK:
                        //	选择模式
                        setSelectPosition(mCurrentTab);
                        break;
                    case MSG_WORK_MODE:
                        NoxWorkMode mNoxWorkMode = (NoxWorkMode) msg.obj;

                        if (mNoxWorkMode != null) {
                            if (mNoxWorkMode.light != null) {
                                // The light counts as on only when lightFlag is 1 and lightMode is
                                // 0, 1 or 2. For example, flag 1 with mode 3 counts as off and
                                // clears the tab selection. A null work mode changes nothing, and
                                // a null light part turns the switch off.
                                lightOnOff = mNoxWorkMode.light.lightFlag == 1 && (mNoxWorkMode.light.lightMode == 0 || mNoxWorkMode.light.lightMode == 1 || mNoxWorkMode.light.lightMode == 2);
                                ChangeSwitchStatus(lightOnOff);
                            } else {
                                ChangeSwitchStatus(false);
                            }
                        }

                        break;
                    case MSG_CHECKBOX_CHANGED:
                        // Redraws the switch after an open or close result has updated lightOnOff.
                        ChangeSwitchStatus(lightOnOff);
                        break;

                }
            }

        }
    };

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so no result reaches this fragment while it is
        // paused.
        super.onPause();
        if (noxManager != null) {
            noxManager.unRegistCallBack(callBack);
        }
        if (centralManager != null) {
            centralManager.unRegistCallBack(this.centerCallBack);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reset the injected views; the child fragment references are cleared so a recreated view
        // builds new ones.
        ButterKnife.reset(this);

        streamerFragment = null;
        colorfulFragment = null;
        whiteFragment = null;

        // The streamer tab is never saved, so the previously stored tab stays and a later visit
        // opens on white or colorful. mDevice is read here without a null check.
        if (mCurrentTab != TAB_STREAMER) {
            this.mSp.edit().putInt((int) mDevice.deviceType + "nox2_fragment_last_position", mCurrentTab).commit();
        }
    }

    /**
     * 初始化单彩/彩光色值
     */
    private void initWhiteColorLightConfig() {
        Device device = this.getDevice();
        if (device != null) {
            // Defaults apply until a value is stored. Masking with 0xff and casting keeps the low
            // 8 bits, so 155 becomes -101 as a signed Java byte with the same bit pattern.
            int r = this.mSp.getInt("white_color_red" + (int) device.deviceType, 155);
            int g = this.mSp.getInt("white_color_green" + (int) device.deviceType, 32);
            int b = this.mSp.getInt("white_color_blue" + (int) device.deviceType, 93);
            int w = this.mSp.getInt("white_color_w" + (int) device.deviceType, 255);
            // Brightness is keyed by the device type number alone. initColorfulConfig reads the
            // same key and the seek bar writes it for both tabs, so white and colorful always
            // start with the same brightness, 100 by default.
            int brightness = this.mSp.getInt("" + (int) device.deviceType, 100);


            whiteLightConfig.r = (byte) (r & 0xff);
            whiteLightConfig.g = (byte) (g & 0xff);
            whiteLightConfig.b = (byte) (b & 0xff);
            whiteLightConfig.w = (byte) w;
            whiteLightConfig.brightness = (byte) brightness;
            whiteLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
        }
    }

    /**
     * 初始化彩光色值
     */
    private void initColorfulConfig() {
        Device device = this.getDevice();
        if (device != null) {
            // The colorful defaults are cast without a mask, which keeps the same low 8 bits as
            // the masked casts above.
            int r = this.mSp.getInt("colorful_color_red" + (int) device.deviceType, 255);
            int g = this.mSp.getInt("colorful_color_green" + (int) device.deviceType, 100);
            int b = this.mSp.getInt("colorful_color_blue" + (int) device.deviceType, 0);
            int w = this.mSp.getInt("colorful_color_w" + (int) device.deviceType, 64);
            int brightness = this.mSp.getInt("" + (int) device.deviceType, 100);


            colorfulLightConfig.r = (byte) r;
            colorfulLightConfig.g = (byte) g;
            colorfulLightConfig.b = (byte) b;
            colorfulLightConfig.w = (byte) w;
            colorfulLightConfig.brightness = (byte) brightness;
            colorfulLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
        }
    }

    /**
     * 初始化流光配置
     */
    private void initConfig() {

        // The streamer config is fixed rather than loaded from preferences: mode 2, flag 0 and
        // brightness 100.
        this.streamerLightConfig.lightMode = 2;
        this.streamerLightConfig.lightFlag = 0;
        this.streamerLightConfig.brightness = 100;
        this.streamerLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
    }

    /**
     * 连接设备
     */
    private void connectDevice() {
        // Called on a background thread from onResume and on the UI thread from the refresh icon
        // and onActivityResult.
        this.noxManager.connectDevice();
    }

    /**
     * 关闭开关
     */
    private void SwitcherOff() {
        // Only the current tab's flag changes, and the other configs keep their last value;
        // callBack calls this after a successful close result.
        switch (this.mCurrentTab) {
            case TAB_WHITE:
                whiteLightConfig.lightFlag = 0;
                break;
            case TAB_COLORFUL:
                colorfulLightConfig.lightFlag = 0;
                break;
            case TAB_STREAMER:
                streamerLightConfig.lightFlag = 0;
                break;

        }
    }

    /**
     * 打开开关
     */
    private void SwitcherOn() {
        switch (this.mCurrentTab) {
            case TAB_WHITE:
                whiteLightConfig.lightFlag = 1;
                break;
            case TAB_COLORFUL:
                colorfulLightConfig.lightFlag = 1;
                break;
            case TAB_STREAMER:
                streamerLightConfig.lightFlag = 1;
                break;
        }
    }

    /**
     * 回调
     */
    private BaseCallback callBack = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager deviceManager, String sender, CONNECTION_STATE connection_state) {
            // A connect triggers a work-mode request first, whose result sets the switch; the
            // status view is chosen afterwards by device type.
            if (connection_state == CONNECTION_STATE.CONNECTED) {
                noxManager.workModeGet();
            }
            if (connection_state == CONNECTION_STATE.DISCONNECT && mConnectedGetWorkMode) {
                mConnectedGetWorkMode = false;
            }

            // Type 11 checks Bluetooth and type 12 checks Wi-Fi before mapping the state to a
            // handler message. Bluetooth being off wins over any state, and other device types get
            // no status view change.
            if (mDevice.deviceType == 11) {
                //check ble
                if (!BluetoothUtil.isBluetoothEnabled()) {
                    myHander.sendEmptyMessage(STATUS_BLE_UNCONNECT);
                } else {
                    if (connection_state == CONNECTION_STATE.CONNECTING || connection_state == CONNECTION_STATE.SCANNING) {
                        myHander.sendEmptyMessage(STATUS_CONNECTING);
                    } else if (connection_state == CONNECTION_STATE.CONNECTED) {
                        myHander.sendEmptyMessage(STATUS_CONNECTED);
                    } else if (connection_state == CONNECTION_STATE.DISCONNECT) {
                        myHander.sendEmptyMessage(STATUS_DISCONNECTED);
                    }
                }
            } else if (mDevice.deviceType == 12) {
                //check wifi
                if (NetUtils.isWifiConnected(getActivity())) {
                    if (connection_state == CONNECTION_STATE.CONNECTING || connection_state == CONNECTION_STATE.SCANNING) {
                        myHander.sendEmptyMessage(STATUS_CONNECTING);
                    } else if (connection_state == CONNECTION_STATE.CONNECTED) {
                        myHander.sendEmptyMessage(STATUS_CONNECTED);
                    } else if (connection_state == CONNECTION_STATE.DISCONNECT) {
                        myHander.sendEmptyMessage(STATUS_DISCONNECTED);
                    }
                } else {
                    myHander.sendEmptyMessage(STATUS_WIFI_UNCONNECT);
                }
            }
        }

        @Override
        public void onDataCallback(final CallbackData cd) {
            // Only results sent under this fragment's TAG are handled, and the handling is run on
            // the UI thread through runOnUiThread.
            if (cd.getSender().equals(TAG)) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        switch (cd.getType()) {

                            // Types 65 and 10008 both carry a NoxWorkMode, which is forwarded as
                            // MSG_WORK_MODE with the device type in arg1, which the handler does
                            // not read. Any success hides the status view.
                            case 65:
                            case 10008:
                                if (cd.isSuccess()) {
                                    if (cd.getResult() instanceof NoxWorkMode) {
                                        NoxWorkMode mNoxWorkMode = (NoxWorkMode) cd.getResult();
                                        myHander.obtainMessage(MSG_WORK_MODE, mDevice.deviceType, 0, mNoxWorkMode).sendToTarget();
                                    }
                                    if (mStatusContainer != null) {
                                        mStatusContainer.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            // A successful 7001 result sets the current tab's flag to 1 and
                            // lightOnOff to true, then redraws the switch; 7002 below does the
                            // reverse with flag 0.
                            case 7001:
                                //	对应界面属性修改offOn=1
                                if (cd.isSuccess()) {
                                    SwitcherOn();
                                    lightOnOff = true;
                                    myHander.sendEmptyMessage(MSG_CHECKBOX_CHANGED);
                                    if (mStatusContainer != null) {
                                        mStatusContainer.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            case 7002:
                                if (cd.isSuccess()) {
                                    SwitcherOff();
                                    lightOnOff = false;
                                    myHander.sendEmptyMessage(MSG_CHECKBOX_CHANGED);
                                    if (mStatusContainer != null) {
                                        mStatusContainer.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

        }

    };


    /**
     * 设置滑块的Visible
     *
     * @param progress
     */
    public void seekBarVisible(int progress) {
        // Progress 1 is the lowest value the listener passes, since 0 is raised to 1, and it swaps
        // ivBrightness for ivVolume.
        if (progress == 1) {
            ivVolume.setVisibility(View.VISIBLE);
            ivBrightness.setVisibility(View.GONE);
        } else {
            ivVolume.setVisibility(View.GONE);
            ivBrightness.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 选择
     *
     * @param lastPosition
     */
    private void setSelectPosition(int lastPosition) {
        // Ignored when the fragment is not added. Checking fires onCheckedChanged, which swaps the
        // fragment, and a value that matches no tab checks nothing.
        if (isAdded()) {
            switch (lastPosition) {
                case TAB_WHITE:
                    mRgroup.check(R.id.devices_center_white_light);
                    break;
                case TAB_COLORFUL:
                    mRgroup.check(R.id.devices_center_colorful);
                    break;
                case TAB_STREAMER:
                    mRgroup.check(R.id.devices_center_streamer);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The check change runs before the click listener, so a tapped tab is already checked
        // here; one tap both shows that tab's fragment and opens its light.
        switch (v.getId()) {
            case R.id.rl_switch:
                switchLight();
                break;
            case R.id.devices_center_white_light:
                if (rbWhite.isChecked()) {
                    OpenLight();
                }
                break;
            case R.id.devices_center_colorful:
                if (rbColorful.isChecked()) {
                    OpenLight();
                }
                break;
            case R.id.devices_center_streamer:
                if (rbStreamer.isChecked()) {
                    OpenLight();
                }
                break;

            default:
                break;
        }
    }


    /**
     * 切换光的状态
     */
    private void switchLight() {
        // The title text and selected state change at once, but lightOnOff and the switch icon
        // change only when the open or close result arrives through callBack.
        if (lightOnOff) {
            switch (this.mCurrentTab) {
                case TAB_WHITE:
                    noxManager.lightClose(whiteLightConfig);
                    break;
                case TAB_COLORFUL:
                    noxManager.lightClose(colorfulLightConfig);
                    break;
                case TAB_STREAMER:
                    noxManager.lightClose(streamerLightConfig);
                    break;
            }
            tvTitle.setSelected(false);
            tvTitle.setText(getString(R.string.light_open));
        } else {
            this.OpenLight();
            tvTitle.setSelected(true);
            tvTitle.setText(getString(R.string.light_close));
        }
    }


    /**
     * 将所有checkbox选项close (必须执行在UI线程里)
     */
    private void CloseAll() {
        // clearCheck fires onCheckedChanged with -1, which matches no case, so mCurrentTab and the
        // fragment in the container stay as they were.
        mRgroup.clearCheck();
        preTab = mCurrentTab;
    }


    /**
     * 开灯
     */
    private void OpenLight() {
        // When the device is not connected, only a connect attempt is made and no light command is
        // sent or queued.
        if (noxManager.isConnected()) {
            switch (mCurrentTab) {
                case TAB_WHITE:
                    noxManager.lightOpen(whiteLightConfig);
                    break;
                case TAB_COLORFUL:
                    noxManager.lightOpen(colorfulLightConfig);
                    break;
                case TAB_STREAMER:
                    noxManager.lightOpen(streamerLightConfig);
                    break;
            }
        } else {
            this.noxManager.connectDevice();
        }
    }


    /**
     * 改变switch按钮状态
     *
     * @param status
     */
    private void ChangeSwitchStatus(boolean status) {
        // On shows the selected icon and posts MSG_RADIO_CHECK to re-select the current tab; off
        // shows the normal icon and clears the tab selection.
        if (isAdded()) {
            if (status) {
                ivSwither.setImageResource(R.drawable.index_control_btn_close_sel);
                tvTitle.setText(getString(R.string.light_close));
                myHander.sendEmptyMessage(MSG_RADIO_CHECK);
            } else {
                ivSwither.setImageResource(R.drawable.index_control_btn_close_nor);
                tvTitle.setText(getString(R.string.light_open));
                CloseAll();
            }
        }
    }


    /**
     * 亮度进度改变响应器
     */
    private SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
        // One thread per drag, created and started in onStartTrackingTouch and ended by stopTask
        // in onStopTrackingTouch.
        private SendBrightnessTask sendBrightnessTask;
        private int delay = 100;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // 0 is raised to 1, so a release at the far left saves and sends brightness 1.
            int aimProgress = seekBar.getProgress();
            if (aimProgress == 0) {
                aimProgress = 1;
            }

            Device device = getDevice();
            switch (mCurrentTab) {
                case TAB_WHITE:
                    if (device != null) {
                        // White and colorful save under the same key read by both init methods;
                        // the streamer tab saves nothing.
                        mSp.edit().putInt("" + (int) device.deviceType, aimProgress).commit();
                    }
                    break;
                case TAB_COLORFUL:
                    if (device != null) {
                        mSp.edit().putInt("" + (int) device.deviceType, aimProgress).commit();
                    }
                    break;
            }

            // stopTask ends the thread's loop and sends the release value itself if it differs
            // from the last one applied.
            sendBrightnessTask.stopTask(aimProgress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            this.delay = 0;
            // A fresh task for each touch; its run first sends lightOpen with the current tab's
            // config, then consumes queued brightness values.
            sendBrightnessTask = new SendBrightnessTask();
            sendBrightnessTask.start();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            int aimProgress = progress;

            if (aimProgress == 0) {
                aimProgress = 1;
            }
            seekBarVisible(aimProgress);


            // Gives addValue a queue when no drag has started a task yet; only
            // onStartTrackingTouch starts a thread.
            if (sendBrightnessTask == null) {
                sendBrightnessTask = new SendBrightnessTask();
            }

            long currentTime = System.currentTimeMillis();

            // 限制发送频率
            if (currentTime - lastTime > 100L) {
                sendBrightnessTask.addValue(aimProgress);
                lastTime = currentTime;
                LogUtil.d("onProgressChanged2=======" + aimProgress);
            }

            seekBarVisible(aimProgress);
        }
    };
    /**
     * Shared by all drags; it starts at 0, so the first change is always queued.
     */
    private long lastTime;

    /**
     * Sends brightness values queued by the seek bar listener for the white or colorful tab until
     * stopTask sets sendOver.
     */
    class SendBrightnessTask extends Thread {
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<Integer>();

        /**
         * volatile lets the loop see sendOver set by stopTask on the UI thread; mLock only serves
         * as the monitor shared by the loop and stopTask.
         */
        volatile boolean sendOver = false;
        byte[] mLock = new byte[0];


        @Override
        public void run() {

            int val;

            // A single lightOpen for the current tab goes out before any brightness; on the
            // streamer tab nothing is sent.
            if (!sendOver) {
                switch (mCurrentTab) {
                    case TAB_WHITE:
                        noxManager.lightOpen(whiteLightConfig);
                        break;
                    case TAB_COLORFUL:
                        noxManager.lightOpen(colorfulLightConfig);
                        break;
                }
            }

            // poll does not block and returns null on an empty queue, so the loop keeps polling
            // until sendOver is set.
            while (!sendOver) {
                if (sendOver)
                    return;

                Integer brightness = null;
                brightness = values.poll();

                if (brightness != null) {
                    if (!sendOver) {
                        // stopTask sets sendOver before taking the lock, so a value already inside
                        // this block finishes before the final value is sent, and the re-check
                        // stops any value from going out after it.
                        synchronized (mLock) {
                            if (sendOver)
                                return;
                            val = brightness;
                            switch (mCurrentTab) {
                                case TAB_WHITE:
                                    // Both configs take the same value, matching the single shared
                                    // preference key for brightness.
                                    whiteLightConfig.brightness = (byte) val;
                                    colorfulLightConfig.brightness = (byte) val;
                                    noxManager.lightBrightness(whiteLightConfig);
                                    break;
                                case TAB_COLORFUL:
                                    colorfulLightConfig.brightness = (byte) val;
                                    whiteLightConfig.brightness = (byte) val;
                                    noxManager.lightBrightness(colorfulLightConfig);
                                    break;

                            }
                        }

                    }
                }
            }
        }

        public void stopTask(int aimVal) {
            this.sendOver = true;
            synchronized (mLock) {
                switch (mCurrentTab) {
                    case TAB_WHITE:
                        // The stored byte is compared with the release value, and a command is
                        // sent only when they differ; if 80 was last applied and the release is at
                        // 80, nothing is sent.
                        if (whiteLightConfig.brightness != aimVal) {
                            whiteLightConfig.brightness = (byte) aimVal;
                            colorfulLightConfig.brightness = (byte) aimVal;
                            noxManager.lightBrightness(whiteLightConfig);
                        }
                        break;
                    case TAB_COLORFUL:
                        if (colorfulLightConfig.brightness != aimVal) {
                            colorfulLightConfig.brightness = (byte) aimVal;
                            whiteLightConfig.brightness = (byte) aimVal;
                            noxManager.lightBrightness(colorfulLightConfig);
                        }
                        break;
                }
            }
        }

        public void addValue(int currentProgress) {
            // The queue is unbounded, so offer never blocks the UI thread.
            this.values.offer(currentProgress);
        }

    }


    /**
     * ble设备未打开
     *
     * @param mConnectView
     */
    private void initBleView(View mConnectView) {
        // Asks the system to enable Bluetooth; onActivityResult matches the same request code 2457
        // to reconnect.
        mConnectView.findViewById(R.id.bt_start).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enabler, 2457);
            }
        });
    }

    /**
     * 初始化正在连接view
     *
     * @param mConnectView
     */
    @SuppressWarnings("static-access")
    public void initConnecting(View mConnectView) {
        // The spinner turns from 0 to 359 degrees every second without end. Three seconds later
        // one connect attempt runs if the fragment is still added and the activity alive, and each
        // setup of this view schedules one more attempt.
        mConnectView.setBackgroundColor(this.getResources().getColor(R.color.COLOR_8_70));
        ImageView ivRefresh = (ImageView) mConnectView.findViewById(R.id.pb);
        ObjectAnimator rot = ObjectAnimator.ofFloat(ivRefresh, "rotation", 0F, 359F);
        rot.setInterpolator(new LinearInterpolator());
        rot.setDuration(1000);
        rot.setRepeatCount(-1);
        rot.start();

        myHander.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && ActivityUtil.isActivityAlive(mActivity)) {
                    noxManager.connectDevice();
                }
            }
        }, 3000);
    }

    /**
     * 设置失去连接view
     *
     * @param view
     */
    private void initDisConnectView(View view) {
        // The start button is hidden, and the device name in the message depends on the type;
        // other types get an empty name.
        view.findViewById(R.id.bt_start).setVisibility(View.GONE);
        TextView mTv = (TextView) view.findViewById(R.id.tv_connect_status);
        String noxName = "";

        if (this.mDevice.deviceType == 11) {
            noxName = this.getString(R.string.nox2);
        } else if (this.mDevice.deviceType == 12) {
            noxName = this.getString(R.string.nox2w_pname);
        }

        mTv.setText(String.format(this.getString(R.string.not_connect), noxName));
        ImageView mIv = (ImageView) view.findViewById(R.id.iv_right_refresh);
        mIv.setImageResource(R.drawable.device_btn_refresh_nor);
        // The refresh icon reconnects, while a tap anywhere else on the view opens a help page.
        mIv.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("static-access")
            @Override
            public void onClick(View v) {
                connectDevice();
            }
        });
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The help URL comes from SleepUtil.getDescUrl for types 11 and 12; any other type
                // starts the page without extra_url.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("extra_describe_url", true);
                if (Nox2Fragment.this.mDevice.deviceType == 11) {
                    intent.putExtra("extra_url", SleepUtil.getDescUrl("nox2_connect_fail"));
                } else if (Nox2Fragment.this.mDevice.deviceType == 12) {
                    intent.putExtra("extra_url", SleepUtil.getDescUrl("nox2w_connect_fail"));
                }
                intent.putExtra("extra_need_host", false);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reconnects when the user allowed Bluetooth, or when the request was canceled and the
        // SleepUtil device check in the condition returns true.
        if (requestCode == 2457 && ((SleepUtil.isSamsungNote3() && resultCode == Activity.RESULT_CANCELED) || resultCode == Activity.RESULT_OK)) {
            connectDevice();
        }
    }

    /**
     * 中心回调
     */
    private BaseCallback centerCallBack = new BaseCallback() {

        // Both handlers do nothing, so central manager events leave this fragment's state
        // unchanged.
        @Override
        public void onStateChange(IDeviceManager deviceManager, String sender, CONNECTION_STATE connection_state) {

        }

        @Override
        public void onDataCallback(CallbackData callbackData) {

        }
    };

    /**
     * nox2 无网页
     *
     * @param mConnectView
     */
    private void initNetView(View mConnectView) {
        // Shown when the Wi-Fi switch is off. The refresh icon is hidden, and the button turns
        // Wi-Fi on through WifiManager, then switches to the connecting view, which schedules a
        // reconnect three seconds later.
        mConnectView.setBackgroundColor(this.getResources().getColor(R.color.COLOR_8_70));
        Button btWifi = (Button) mConnectView.findViewById(R.id.bt_start);
        TextView tvStatus = (TextView) mConnectView.findViewById(R.id.tv_connect_status);
        tvStatus.setText(R.string.wifi_off);
        ((ImageView) mConnectView.findViewById(R.id.iv_right_refresh)).setVisibility(View.GONE);
        btWifi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WifiManager wifiManager = (WifiManager) Nox2Fragment.this.mActivity.getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
                Nox2Fragment.this.mStatusContainer.setVisibility(View.VISIBLE);
                SleepUtil.setView(getActivity(), mStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                    @Override
                    public void ConnectStataus(View view) {
                        initConnecting(view);
                    }
                });
            }
        });
    }

}
