/*
 * Controls a night light from one screen: a radio group picks white, colorful or streamer mode, a
 * switch turns the light on or off, and a seek bar streams brightness to the device. Each mode has
 * its own child fragment and NoxLight config, and every open, close or brightness command sends
 * the config that matches mCurrentTab. Device events arrive in callBack and are turned into
 * myHander messages, which update the switch and the status banner in mStatusContainer.
 * onCreateView loads the saved tab and configs and registers the network receiver, onResume gets
 * the managers and registers callbacks, onPause unregisters them, and onDestroyView saves the tab
 * and unregisters the receiver.
 */
package com.renledex.xiangshui.control.fragment.nox1;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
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
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 亮灯睡眠--nox
 */
public class NoxFragment extends ControlSettingBaseFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {


    /**
     * Tab ids are kept in mCurrentTab and saved under "nox_fragment_last_position". TAB_NONE only
     * seeds preTab.
     */
    private static final int TAB_NONE = -1;
    private static final int TAB_WHITE = 100;
    private static final int TAB_COLORFUL = 101;
    private static final int TAB_STREAMER = 102;
    public static final String COLOR_VALUE_BRIGHTNESS = "color_brightness";
    public static final String WHITE_VALUE_BRIGHTNESS = "white_brightness";
    /**
     * Checking a button here selects the tab through onCheckedChanged. When the light is reported
     * off, the group is cleared.
     */
    @InjectView(R.id.devices_center_rg_menus)
    RadioGroup mRgroup;

    @InjectView(R.id.devices_center_white_light)
    RadioButton rbWhite;
    @InjectView(R.id.devices_center_colorful)
    RadioButton rbColorful;
    @InjectView(R.id.devices_center_streamer)
    RadioButton rbStreamer;
    /**
     * The brightness row is shown for white and colorful. For streamer it is made INVISIBLE, so
     * the layout keeps its space.
     */
    @InjectView(R.id.lightset_ll_brightness_container)
    LinearLayout mBrightContainer;
    @InjectView(R.id.sb_brightness_progress)
    SeekBar mSb;
    @InjectView(R.id.nox_setting_rl_container)
    FrameLayout mNoxChangeContainer;
    /**
     * Child fragments are created the first time their tab is chosen, reused after that, and
     * dropped in onDestroyView.
     */
    Nox1WhiteFragment whiteFragment;
    Nox1ColorfulFragment colorfulFragment;
    Nox1StreamerFragment streamerFragment;
    /**
     * SleepUtil.setView fills this banner area with the connection or network status. It is hidden
     * when a light command succeeds.
     */
    @InjectView(R.id.lightset_top_set)
    FrameLayout mStatusContainer;
    @InjectView(R.id.rl_switch)
    RelativeLayout switchContainer;
    @InjectView(R.id.tv_title)
    TextView tvTitle;
    @InjectView(R.id.iv_switch)
    ImageView ivSwither;
    /**
     * ivBrightness and ivVolume are swapped by seekBarVisible. ivVolume shows only at the lowest
     * sent level, 1.
     */
    @InjectView(R.id.iv_brightness)
    ImageView ivBrightness;
    @InjectView(R.id.iv_volume)
    ImageView ivVolume;
    private RotateAnimation animation;
    /**
     * Holds the rotation started in initConnecting, so a newer banner or onDestroyView can cancel
     * it.
     */
    private ObjectAnimator connectingAnimator;

    /**
     * One config per tab. The brightness task writes the same brightness into the white and
     * colorful configs, so the two stay equal.
     */
    public NoxLight whiteLightConfig = new NoxLight();
    public NoxLight colorfulLightConfig = new NoxLight();
    public NoxLight streamerLightConfig = new NoxLight();
    private INoxManager noxManager;
    private CentralManager centralManager;
    /**
     * Registered on noxManager under TAG. The thread it runs on is not set here, so all view work
     * is posted through runOnUiThread or myHander.
     */
    private BaseCallback callBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager,
                                  String sender, CONNECTION_STATE state) {
            // On connect, ask for the device's current work mode so the switch can match the
            // device, and run the update check on the UI thread.
            if (state == CONNECTION_STATE.CONNECTED) {
                noxManager.workModeGet();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CheckUpdateUtil.checkUpdate(mActivity, (short) 2);
                    }
                });
            }
            if (state == CONNECTION_STATE.DISCONNECT) {
                if (mConnectedGetWorkMode) {
                    mConnectedGetWorkMode = false;
                }
            }
            // The banner follows the manager's current state, not the state argument. No network
            // wins first, then connecting. When connected, the code queries the device line state
            // instead of showing a banner directly.
            if (noxManager instanceof NoxManager) {
                if (!NetUtils.NetWorkConnect(getActivity())) {
                    myHander.sendEmptyMessage(STATUS_NET_UNCONNECT);
                } else if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTING) {
                    myHander.sendEmptyMessage(STATUS_CONNECTING);
                } else if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                    if (!TextUtils.isEmpty(mDevice.deviceId)) {
                        noxManager.queryDeviceLine(mDevice.deviceId,
                                mDevice.deviceType);
                    }
                } else if (noxManager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {
                    myHander.sendEmptyMessage(STATUS_DISCONNECTED);
                }
            }
        }

        @Override
        public void onDataCallback(final CallbackData cd) {
            // Results sent for any other sender are ignored, so requests made by other listeners
            // do not change this screen.
            if (cd.getSender().equals(TAG)) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (cd.getType()) {
                            // Both types carry a NoxWorkMode. It is handed to MSG_WORK_MODE so the
                            // switch reflects the device's light state.
                            case 65:
                            case 10008:
                                if (cd.isSuccess() && cd.getResult() instanceof NoxWorkMode) {
                                    NoxWorkMode workMode = (NoxWorkMode) cd.getResult();
                                    myHander.obtainMessage(MSG_WORK_MODE, 2, 0, workMode).sendToTarget();
                                }
                                break;
                            // The result must be a Byte, which MSG_LIGHT_ONOFF reads: 0 gives the
                            // disconnected banner, and any other value gives the connected banner.
                            case 1025:
                                if (cd != null && cd.isSuccess()) {
                                    myHander.obtainMessage(MSG_LIGHT_ONOFF, cd.getResult()).sendToTarget();
                                    if (mStatusContainer != null)
                                        mStatusContainer.setVisibility(View.GONE);
                                }
                                break;
                            // Confirms the light is on. Only the current tab's config is flagged,
                            // and changeSwitchStatus(true) re-checks that tab's button.
                            case 7001:
                                if (cd.isSuccess()) {
                                    SwitcherOn();
                                    lightOnOff = true;
                                    changeSwitchStatus(lightOnOff);
                                    if (mStatusContainer != null)
                                        mStatusContainer.setVisibility(View.GONE);
                                }
                                break;
                            // Confirms the light is off. changeSwitchStatus(false) then clears the
                            // radio group, while mCurrentTab keeps the tab.
                            case 7002:
                                if (cd.isSuccess()) {
                                    SwitcherOff();
                                    lightOnOff = false;
                                    changeSwitchStatus(lightOnOff);
                                    if (mStatusContainer != null)
                                        mStatusContainer.setVisibility(View.GONE);
                                }
                                break;
                        }
                    }
                });
            }

        }
    };
    /**
     * Time of the last brightness value queued, used to allow at most one value per 100 ms.
     */
    private long lastTime;
    /**
     * The light state as last reported by the device. It decides whether switchLight closes or
     * opens.
     */
    private boolean lightOnOff;
    private int preTab = TAB_NONE;
    /**
     * Clearing the radio group sends checkedId -1, which matches no case in onCheckedChanged. So
     * this keeps the last tab while the light is off, and reopening goes back to that tab.
     */
    private int mCurrentTab;
    private int mLastTab;
    /**
     * Set true in onResume and cleared on disconnect.
     */
    private boolean mConnectedGetWorkMode = false;
    private static final int MSG_RADIO_CHECK = 3;
    private static final int MSG_WORK_MODE = 4;
    private static final int MSG_CHECKBOX_CHANGED = 5;
    private static final int STATUS_CONNECTED = 257;
    private static final int STATUS_DISCONNECTED = 258;
    private static final int STATUS_CONNECTING = 259;
    private static final int STATUS_NET_UNCONNECT = 262;
    private static final int MSG_LIGHT_ONOFF = 263;

    /**
     * All view updates from device callbacks pass through here, so they run one at a time on the
     * handler's thread.
     */
    private Handler myHander = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case MSG_RADIO_CHECK:
                    // Checking the button fires onCheckedChanged, which refills the child fragment
                    // and resets the seek bar for that tab.
                    setSelectPosition(mCurrentTab);

                    break;
                case MSG_WORK_MODE:
                    NoxWorkMode workMode = (NoxWorkMode) msg.obj;
                    if (workMode != null) {
                        if (workMode.light != null) {
                            // The light counts as on only when lightFlag is 1 and lightMode is 0,
                            // 1 or 2. For example, flag 1 with mode 3 is treated as off, and the
                            // radio group is cleared.
                            lightOnOff = (workMode.light.lightFlag == 1 && (workMode.light.lightMode == 0 ||
                                    workMode.light.lightMode == 1 || workMode.light.lightMode == 2));

                            changeSwitchStatus(lightOnOff);
                        } else {
                            changeSwitchStatus(false);
                        }
                    }

                    break;

                case MSG_CHECKBOX_CHANGED:
                    changeSwitchStatus(lightOnOff);
                    break;
                case STATUS_CONNECTED:

                    // Each status passes its own mode code to SleepUtil.setView. Every status
                    // except this one also passes a listener that fills the banner view.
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
                    //正在连接中
                    break;
                case STATUS_NET_UNCONNECT:
                    // Network is checked again when the message is handled, because it may have
                    // come back after the message was sent.
                    if (!NetUtils.NetWorkConnect(getActivity())) {
                        SleepUtil.setView(getActivity(), mStatusContainer, 3, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initNetView(view);
                            }
                        });
                    }
                    //让显示网络断开的连接
                    break;
                case MSG_LIGHT_ONOFF:
                    // Unboxing fails with ClassCastException if obj is not a Byte. A value of 0
                    // also forces the switch off.
                    byte result = (Byte) msg.obj;
                    if (result == 0) { //关闭
                        myHander.sendEmptyMessage(STATUS_DISCONNECTED);
                        changeSwitchStatus(false);
                    } else {
                        myHander.sendEmptyMessage(STATUS_CONNECTED);
                    }
                    break;
            }
        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so it is not attached here. Views must be
        // injected before initData and initUI, and initData must run first because initUI reads
        // mCurrentTab and the configs.
        View rootView = inflater.inflate(R.layout.fragment_device_nox, null);
        ButterKnife.inject(this, rootView);
        initData();
        initUI();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (centralManager == null) {
            // Gets centralManager once and registers centerCallBack on it, which has empty
            // handlers.
            centralManager = SceneUtils.getCenteralManager(mActivity, 100);
            centralManager.registCallBack(centerCallBack, TAG);
        }
        // The manager is fetched once per fragment instance. Callbacks are registered again on
        // every resume because onPause removes them.
        if (noxManager == null) {
            noxManager = (INoxManager) DeviceManager.getManager(mActivity, mDevice);
        }
        if (noxManager != null) {
            noxManager.registCallBack(callBack, TAG);
        }
        // If already connected, the current state is replayed through callBack so the work mode
        // and banner refresh without waiting for a new event. Otherwise a connection is started.
        // If noxManager is null, neither happens.
        if (noxManager != null && noxManager.isConnected()) {
            mConnectedGetWorkMode = true;
            if (callBack != null) {
                callBack.onStateChange(noxManager, TAG, noxManager.getConnectionState());
            }
        } else if (noxManager != null) {
            mConnectedGetWorkMode = true;
            ConnectDevice();
        }


    }

    private void initData() {
        // Defaults to white. onDestroyView never saves streamer, so only white or colorful comes
        // back from here.
        mCurrentTab = mSp.getInt("nox_fragment_last_position", TAB_WHITE);
        mLastTab = mCurrentTab;
        initWhiteColorLightConfig();
        initColorfulConfig();
        initStreamColorfulConfig();
    }

    private void initUI() {

        // Builds a 200 ms endless rotation.
        animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        animation.setDuration(200);// 设置动画持续时间
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        // The seek bar is set before its listener is attached, so this first setProgress sends
        // nothing. Streamer has no case and keeps the layout's value.
        switch (mCurrentTab) {
            case TAB_WHITE:
                mSb.setProgress(whiteLightConfig.brightness);
                break;
            case TAB_COLORFUL:
                mSb.setProgress(colorfulLightConfig.brightness);
                break;
        }

        mSb.setOnSeekBarChangeListener(changeListener);
        initEvent();
        // Checking the tab fills its child fragment. CloseAll then clears the check, so the screen
        // starts showing the light off until the device reports its state, while mCurrentTab keeps
        // the tab.
        setSelectPosition(mCurrentTab);
        CloseAll();
        // Paired with unregisterReceiver in onDestroyView. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(receiver, filter);
        if (!NetUtils.NetWorkConnect(getActivity())) {
            myHander.sendEmptyMessage(STATUS_NET_UNCONNECT);
        }
    }

    private void initEvent() {
        mRgroup.setOnCheckedChangeListener(this);
        rbWhite.setOnClickListener(this);
        rbColorful.setOnClickListener(this);
        rbStreamer.setOnClickListener(this);
        switchContainer.setOnClickListener(this);
    }

    /**
     * Replaces whatever child is in the container. commit() runs the change asynchronously.
     */
    public void fillFragment(Fragment fg) {
        FragmentManager fm = getChildFragmentManager();
        fm.beginTransaction().replace(R.id.nox_setting_rl_container, fg).commit();
    }


    /**
     * A cleared group reports -1 here, and no case runs.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.devices_center_white_light:
                mBrightContainer.setVisibility(View.VISIBLE);
                mCurrentTab = TAB_WHITE;
                fillWhiteChiledFragment();
                // A stored brightness of 0 or 1 is shown as 0. For example, 1 shows 0 and 50 shows
                // 50. The listener then sends 0 as 1.
                int whiteBrightness = 0;

                if (whiteLightConfig.brightness != 0 && whiteLightConfig.brightness != 1) {
                    whiteBrightness = whiteLightConfig.brightness;
                }
                mSb.setProgress(whiteBrightness);

                break;
            case R.id.devices_center_colorful:
                mBrightContainer.setVisibility(View.VISIBLE);
                mCurrentTab = TAB_COLORFUL;
                fillColorfulChiledFragment();
                int colorBrightness = 0;
                // Reads the white config. Both configs are loaded from the same brightness key and
                // kept equal by the brightness task.
                if (whiteLightConfig.brightness != 0 && whiteLightConfig.brightness != 1) {
                    colorBrightness = whiteLightConfig.brightness;
                }
                mSb.setProgress(colorBrightness);
                break;
            case R.id.devices_center_streamer:
                mBrightContainer.setVisibility(View.INVISIBLE);
                mCurrentTab = TAB_STREAMER;
                fillStreamerChiledFragment();
                break;
        }
    }

    /**
     * Reused after the first creation. setDevice is called again before each replace, and this tab
     * gets no setParent.
     */
    private void fillStreamerChiledFragment() {
        if (streamerFragment == null) {
            streamerFragment = new Nox1StreamerFragment();
        }
        streamerFragment.setDevice(getActivity(), mDevice);
        fillFragment(streamerFragment);
    }

    private void fillColorfulChiledFragment() {
        if (colorfulFragment == null) {
            colorfulFragment = new Nox1ColorfulFragment();
        }
        colorfulFragment.setParent(this);
        colorfulFragment.setDevice(getActivity(), mDevice);
        fillFragment(colorfulFragment);
    }

    private void fillWhiteChiledFragment() {
        if (whiteFragment == null) {
            whiteFragment = new Nox1WhiteFragment();
        }
        whiteFragment.setParent(this);
        whiteFragment.setDevice(getActivity(), mDevice);
        fillFragment(whiteFragment);
    }

    /**
     * Any value other than the three tabs, such as TAB_NONE, changes nothing.
     */
    private void setSelectPosition(int lastPosition) {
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are nulled here, and later handler messages go through changeSwitchStatus's
        // isAdded guard. The streamer tab is not saved, so a restore lands on white or colorful.
        ButterKnife.reset(this);
        if (connectingAnimator != null) {
            connectingAnimator.cancel();
            connectingAnimator = null;
        }
        streamerFragment = null;
        colorfulFragment = null;
        whiteFragment = null;
        if (mCurrentTab != TAB_STREAMER)
            mSp.edit().putInt("nox_fragment_last_position", mCurrentTab).commit();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A paused fragment gets no device events. onResume registers the callbacks again.
        if (noxManager != null) noxManager.unRegistCallBack(callBack);
        if (centralManager != null) centralManager.unRegistCallBack(centerCallBack);
    }

    private void ConnectDevice() {
        noxManager.connectDevice();
    }

    /**
     * SwitcherOff and SwitcherOn only flag the config of the current tab. The other configs keep
     * their lightFlag.
     */
    private void SwitcherOff() {
        switch (mCurrentTab) {
            case TAB_WHITE:
                whiteLightConfig.lightFlag = (byte) 0;
                break;
            case TAB_COLORFUL:
                colorfulLightConfig.lightFlag = (byte) 0;
                break;
            case TAB_STREAMER:
                streamerLightConfig.lightFlag = (byte) 0;
                break;
        }
    }

    private void SwitcherOn() {
        switch (mCurrentTab) {
            case TAB_WHITE:
                whiteLightConfig.lightFlag = (byte) 1;
                break;
            case TAB_COLORFUL:
                colorfulLightConfig.lightFlag = (byte) 1;
                break;
            case TAB_STREAMER:
                streamerLightConfig.lightFlag = (byte) 1;
                break;
        }
    }

    private void initWhiteColorLightConfig() {
        // Defaults apply when nothing is saved. Casting an int to byte keeps the low 8 bits, so
        // 255 is stored as -1 but sends the same bit pattern.
        int whiteful_r = mSp.getInt("nox1_white_color_red", 155);
        int whiteful_g = mSp.getInt("nox1_white_color_green", 32);
        int whiteful_b = mSp.getInt("nox1_white_color_blue", 93);
        int whiteful_w = mSp.getInt("nox1_white_color_w", 255);
        // If there is no device, type 2 is assumed. The brightness key is the type as text, for
        // example "2", and onStopTrackingTouch writes it.
        short deviceType = getDevice() != null ? getDevice().deviceType : (short) 2;
        int lastProgress = mSp.getInt(deviceType + "", 100);
        whiteLightConfig.r = (byte) whiteful_r;
        whiteLightConfig.g = (byte) whiteful_g;
        whiteLightConfig.b = (byte) whiteful_b;
        whiteLightConfig.w = (byte) whiteful_w;
        whiteLightConfig.brightness = (byte) lastProgress; //白色亮度为0或者1 均显示为0
        whiteLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
    }

    private void initColorfulConfig() {
        // Each key gets the device type appended, for example "colorful_color_red2". Unlike the
        // white config, this needs getDevice() to be non-null.
        int colorful_r = mSp.getInt("colorful_color_red" + getDevice().deviceType, 255);
        int colorful_g = mSp.getInt("colorful_color_green" + getDevice().deviceType, 100);
        int colorful_b = mSp.getInt("colorful_color_blue" + getDevice().deviceType, 0);
        int colorful_w = mSp.getInt("colorful_color_w" + getDevice().deviceType, 64);
        int lastProgress = mSp.getInt(getDevice().deviceType + "", 100);
        colorfulLightConfig.r = (byte) colorful_r;
        colorfulLightConfig.g = (byte) colorful_g;
        colorfulLightConfig.b = (byte) colorful_b;
        colorfulLightConfig.w = (byte) colorful_w;
        colorfulLightConfig.brightness = (byte) lastProgress;
        colorfulLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
    }

    /**
     * The streamer config is fixed at mode 2, flag 0 and brightness 100, and none of it is saved.
     */
    private void initStreamColorfulConfig() {
        streamerLightConfig.lightMode = 2;
        streamerLightConfig.lightFlag = 0;
        streamerLightConfig.brightness = 100;
        streamerLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
    }

    private void changeSwitchStatus(boolean status) {
        // Device messages can arrive after the fragment is detached. getString would throw
        // IllegalStateException then, so nothing is done.
        if (isAdded()) {
            if (status) {
                // The title shows what the next tap does. "On" posts MSG_RADIO_CHECK to re-check
                // the tab, and "off" clears the radio group.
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
     * A RadioButton toggles itself before its click listener runs. So onCheckedChanged has already
     * set mCurrentTab, and openLight sends the new tab's config.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_switch:
                switchLight();
                break;
            case R.id.devices_center_white_light:
                if (rbWhite.isChecked()) {
                    openLight();
                }
                break;
            case R.id.devices_center_colorful:
                if (rbColorful.isChecked()) {
                    openLight();
                }
                break;
            case R.id.devices_center_streamer:
                if (rbStreamer.isChecked()) {
                    openLight();
                }
                break;

        }
    }

    /**
     * The title is updated at once. lightOnOff itself changes only when the device confirms
     * (7001/7002) or reports its work mode.
     */
    private void switchLight() {
        if (lightOnOff) {
            switch (mCurrentTab) {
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
            openLight();
            tvTitle.setSelected(true);
            tvTitle.setText(getString(R.string.light_close));
        }

    }

    private void CloseAll() {
        mRgroup.clearCheck();
        // preTab records the tab that was active when the group was cleared.
        preTab = mCurrentTab;
    }

    /**
     * When disconnected, only a connection is started. The open command is not sent again after
     * the connection succeeds.
     */
    private void openLight() {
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
            noxManager.connectDevice();
        }
    }

    /**
     * While the user drags, this feeds brightness values to a SendBrightnessTask thread at most
     * once per 100 ms. Releasing the bar saves the final value and sends it.
     */
    private SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
        int delay = 100;
        private SendBrightnessTask sendBrightnessTask;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // 0 is raised to 1, so the device never gets brightness 0 from the bar, and
            // seekBarVisible switches to ivVolume.
            if (progress == 0) {
                progress = 1;
            }
            seekBarVisible(progress);
            // A task made here is not started. Values queued into a task that is not running are
            // never sent, so a programmatic setProgress does not reach the device. Only a drag
            // starts a task.
            if (sendBrightnessTask == null) {
                sendBrightnessTask = new SendBrightnessTask();
            }
            long currentTime = System.currentTimeMillis();
            // lastTime starts at 0, so the first value passes. For example, events at 0, 50 and
            // 120 ms queue values only at 0 and 120.
            if (currentTime - lastTime > 100L) {
                sendBrightnessTask.addValue(progress);
                lastTime = currentTime;
                LogUtil.d("onProgressChanged2=======" + progress);
            }
            seekBarVisible(progress);
        }


        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            delay = 0;
            // Each drag gets a new thread. The previous task is replaced here and is ended by
            // stopTask when its own drag ends.
            sendBrightnessTask = new SendBrightnessTask();
            sendBrightnessTask.start();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            if (progress == 0) {
                progress = 1;
            }
            // White and colorful share one brightness key, the device type, which both init
            // methods read. Streamer is not saved.
            switch (mCurrentTab) {
                case TAB_WHITE:
                    mSp.edit().putInt(getDevice().deviceType + "", progress).commit();
                    break;
                case TAB_COLORFUL:
                    mSp.edit().putInt(getDevice().deviceType + "", progress).commit();
                    break;

            }
            // Stops the loop and sends the final value if it differs from the last one applied.
            sendBrightnessTask.stopTask(progress);
        }
    };

    /**
     * 用来执行lightBrightness的事件的发送
     */
    class SendBrightnessTask extends Thread {
        /**
         * The UI thread produces values and the run loop consumes them. The queue is unbounded, so
         * offer never blocks.
         */
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<>();
        /**
         * volatile so the loop sees the flag that stopTask sets on the UI thread.
         */
        volatile boolean sendOver = false;
        /**
         * Lock object, so the loop's config update and send never overlap with stopTask's final
         * update and send.
         */
        byte[] mLock = new byte[0];

        @Override
        public void run() {
            // Opens the light first with the current tab's config so the brightness changes apply
            // to a lit light. The streamer tab sends nothing.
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

            while (!sendOver) {
                if (sendOver) {
                    break;
                }
                // poll() returns null at once when the queue is empty, so the loop keeps checking
                // sendOver without blocking.
                Integer brightness = values.poll();
                if (brightness != null && !sendOver) {
                    synchronized (mLock) {
                        int val = brightness;
                        // Both configs get the same value, so switching between white and colorful
                        // keeps the brightness.
                        switch (mCurrentTab) {
                            case TAB_WHITE:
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

        /**
         * Called on the UI thread when the drag ends. For example, if 57 was applied and the bar
         * is released at 60, 60 is sent; if it is released at 57, nothing is sent.
         */
        public void stopTask(int brightness) {
            sendOver = true;
            synchronized (mLock) {
                switch (mCurrentTab) {
                    case TAB_WHITE:
                        if (whiteLightConfig.brightness != brightness) {
                            whiteLightConfig.brightness = (byte) brightness;
                            colorfulLightConfig.brightness = (byte) brightness;
                            noxManager.lightBrightness(whiteLightConfig);
                        }

                        break;
                    case TAB_COLORFUL:
                        if (colorfulLightConfig.brightness != brightness) {
                            colorfulLightConfig.brightness = (byte) brightness;
                            whiteLightConfig.brightness = (byte) brightness;
                            noxManager.lightBrightness(colorfulLightConfig);
                        }

                        break;
                }
            }
        }

        public void addValue(int brightness) {
            values.offer(brightness);
        }
    }

    public void seekBarVisible(int progress) {
        // 1 is the lowest value ever sent, so it shows the ivVolume icon instead of ivBrightness.
        if (progress == 1) {
            ivVolume.setVisibility(View.VISIBLE);
            ivBrightness.setVisibility(View.GONE);
        } else {
            ivVolume.setVisibility(View.GONE);
            ivBrightness.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化连接设备动画
     */
    public void initConnecting(View mConnectView) {
        mConnectView.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
        ImageView ivRefresh = (ImageView) mConnectView.findViewById(R.id.pb);
        // One turn per second, repeated until the next connecting banner or the view is destroyed.
        if (connectingAnimator != null) {
            // Cancels the previous animator so only one rotation runs.
            connectingAnimator.cancel();
        }
        ObjectAnimator rot = ObjectAnimator.ofFloat(ivRefresh, "rotation", 0, 359);
        connectingAnimator = rot;
        rot.setInterpolator(new LinearInterpolator());
        rot.setDuration(1000);
        rot.setRepeatCount(ValueAnimator.INFINITE);
        rot.start();
        //判断连接上了没 没有连上继续连
        myHander.postDelayed(new Runnable() {
            @Override
            public void run() {
                // About 3 s after the banner shows, if the activity is still alive: when
                // connected, query the line state, otherwise retry the connection. Every
                // connecting banner schedules its own check.
                if (ActivityUtil.isActivityAlive(mActivity)) {
                    if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        noxManager.queryDeviceLine(mDevice.deviceId,
                                mDevice.deviceType);
                    } else if (noxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) { //说明还在连接中或者连接失败
                        noxManager.connectDevice();
                    }
                }
            }
        }, 3000);
    }

    private void initDisConnectView(View view) {
        // Hides the start button and names the device in the status text. The refresh icon shows
        // the connecting banner, which schedules a reconnect check. A tap anywhere else on the
        // banner opens the connection help page.
        view.findViewById(R.id.bt_start).setVisibility(View.GONE);
        TextView mTv = (TextView) view.findViewById(R.id.tv_connect_status);
        String noxName = getString(R.string.nox);
        mTv.setText(String.format(getString(R.string.not_connect), noxName));
        ImageView mIv = (ImageView) view.findViewById(R.id.iv_right_refresh);
        mIv.setImageResource(R.drawable.device_btn_refresh_nor);
        mIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                {
                    SleepUtil.setView(getActivity(), mStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                        @Override
                        public void ConnectStataus(View view) {
                            initConnecting(view);
                        }
                    });
                }
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                {
                    Intent mIntent = new Intent(getActivity(), WebViewActivity.class);
                    mIntent.putExtra("extra_describe_url", true);
                    mIntent.putExtra("extra_url", SleepUtil.getDescUrl("nox_connect_fail"));
                    mIntent.putExtra("extra_need_host", false);
                    startActivity(mIntent);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // && binds tighter than ||. So this matches resultCode 0 on SleepUtil.isSamsungNote3()
        // devices, or RESULT_OK on any device.
        if (requestCode == 2457 && (SleepUtil.isSamsungNote3() && resultCode == 0 || resultCode == Activity.RESULT_OK)) {
            ConnectDevice();
        }
    }

    /**
     * 网络断开连接的界面展示
     */
    private void initNetView(View mConnectView) {
        // Shows the no-network text. The refresh icon gets a click listener but is then made
        // INVISIBLE, and an invisible view receives no clicks.
        mConnectView.findViewById(R.id.bt_start).setVisibility(View.GONE);
        TextView mTv = (TextView) mConnectView.findViewById(R.id.tv_connect_status);
        mTv.setText(R.string.nox_no_network);
        ImageView mIv = (ImageView) mConnectView.findViewById(R.id.iv_right_refresh);
        mIv.setImageResource(R.drawable.device_btn_refresh_nor);
        mIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectDevice();
            }
        });
        mIv.setVisibility(View.INVISIBLE);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Three actions are registered, but only a Wi-Fi network state of CONNECTED triggers
            // anything, a new connection attempt.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {

                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    // 判断网络是否已经连接
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;
                    if (isConnected) {
                        ConnectDevice();
                    }

                }
            }
        }
    };
    /**
     * Registered on centralManager in onResume. Both handlers are empty, so it changes nothing on
     * this screen.
     */
    private BaseCallback centerCallBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {

        }

        @Override
        public void onDataCallback(CallbackData callbackData) {

        }
    };

}
