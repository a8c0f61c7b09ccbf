/*
 * Drives a lamp device from one screen: on/off, nine fixed colours plus a colourful mode,
 * brightness by slider, and links to bluetooth, timing and clock-sleep settings. onCreateView
 * binds the views and prepares the shared colorfulLightConfig and spinner lists. onResume gets an
 * INoxManager for mDevice, registers callBack and connects when needed, and onPause unregisters it
 * again. User actions edit colorfulLightConfig and send it through the manager. callBack's
 * onStateChange swaps the connection status panel, while onDataCallback applies replies to lamp
 * state, colour selection and cached settings on the UI thread. Slider drags are streamed by a
 * background SendBrightnessTask, with at most one value queued per 200 ms.
 */
package com.renledex.xiangshui.control.fragment.ew201w;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.ClockDormancyBean;
import com.renledex.xiangshui.control.activity.WakeUpLightClockSleepActivity;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.control.view.SmallCircleView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.activitys.BleFunctionActivity;
import com.renledex.xiangshui.scenes.activitys.WakeUpLightTimeSetActivity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * mDevice, mActivity, mSp, TAG and getDevice are not declared here and are inherited.
 * colorfulLightConfig and mSp are also used by SendBrightnessTask on its own thread, not only on
 * the UI thread.
 */
public class WakeUpLightFragment extends ControlSettingBaseFragment {

    /**
     * Request code for the clock-sleep screen; onActivityResult matches it and reads the returned
     * bean under EXTRA_CLOCK_SLEEP.
     */
    public static final int CODE_REQUEST_CLOCK_SLEEP = 10001;
    public static final String EXTRA_CLOCK_SLEEP = "CLOCK_SLEEP_EXTRA";
    /**
     * Prefix of the per-user key holding the last confirmed colour type; the device type number is
     * appended, the 7001 reply handler writes it and initData reads it back as the starting
     * colour.
     */
    public static final String VALUE_COLOR_TYPE = "aroma_color_type";

    @InjectView(R.id.scv_white)
    SmallCircleView mScvWhite;
    @InjectView(R.id.scv_cold_white)
    SmallCircleView mScvColdWhite;
    @InjectView(R.id.scv_red)
    SmallCircleView mScvRed;
    @InjectView(R.id.scv_orange)
    SmallCircleView mScvOrange;
    @InjectView(R.id.scv_yellow)
    SmallCircleView mScvYellow;
    @InjectView(R.id.scv_green)
    SmallCircleView mScvGreen;
    @InjectView(R.id.scv_water_blue)
    SmallCircleView mScvWaterBlue;
    @InjectView(R.id.scv_blue)
    SmallCircleView mScvBlue;
    @InjectView(R.id.scv_purple)
    SmallCircleView mScvPurple;
    @InjectView(R.id.iv_colorful)
    ImageView mIvColorful;
    @InjectView(R.id.light_iv_pic)
    ImageView mLightSwitch;
    @InjectView(R.id.ew201w_set_time)
    CardView mEw201wOpenSet;
    @InjectView(R.id.connect_aroma_light)
    CardView mConnectAid;
    @InjectView(R.id.ew201w_cv_light)
    CardView mAromaLight;
    @InjectView(R.id.sa_control_lightness_iv_volume)
    ImageView ivVolume;
    @InjectView(R.id.sa_control_lightness_iv_brightness)
    ImageView ivBrightness;
    @InjectView(R.id.sa_control_lightness_sb_brightness_progress)
    SeekBar mSb;
    @InjectView(R.id.ew201w_connect_status)
    FrameLayout mEw201wStatusContainer;
    private RotateAnimation animation;
    /**
     * Spinner on the connecting panel; it is kept so that initConnecting can cancel the previous
     * one before starting another, and onDestroyView can stop it.
     */
    private ObjectAnimator connectingAnimator;
    @InjectView(R.id.iv_load_white)
    ImageView mIvLoadWhite;
    @InjectView(R.id.iv_load_cold_white)
    ImageView mIvLoadColdWhite;
    @InjectView(R.id.iv_load_red)
    ImageView mIvLoadRed;
    @InjectView(R.id.iv_load_orange)
    ImageView mIvLoadOrange;
    @InjectView(R.id.iv_load_yellow)
    ImageView mIvLoadYellow;
    @InjectView(R.id.iv_load_green)
    ImageView mIvLoadGreen;
    @InjectView(R.id.iv_load_water_blue)
    ImageView mIvLoadWaterBlue;
    @InjectView(R.id.iv_load_blue)
    ImageView mIvLoadBlue;
    @InjectView(R.id.iv_load_purple)
    ImageView mIvLoadPurple;
    @InjectView(R.id.iv_load_color)
    ImageView mIvLoadColor;
    @InjectView(R.id.bluetooth_switch_tips)
    TextView mTvBluetoothSwitchTips;
    /**
     * 当前的颜色控制
     */
    public NoxLight colorfulLightConfig = new NoxLight();

    /**
     * 当前颜色操作控制
     */
    private final int SWITCH_TYPE_LIGHT = 0x1001;
    /**
     * 颜色类型下标
     */
    private final byte SCV_COLOR_TYPE_WHITE = 0X00;
    /**
     * The values 0 to 8 are also the positions of the matching circles in scvViewList and spinners
     * in mLoadList, and are passed as bytes to NoxLight.ColorCode.fromValue; COLORFUL (9) is the
     * last spinner and has no circle of its own.
     */
    private final byte SCV_COLOR_TYPE_COLD_WHITE = 0X01;
    private final byte SCV_COLOR_TYPE_RED = 0X02;
    private final byte SCV_COLOR_TYPE_ORANGE = 0X03;
    private final byte SCV_COLOR_TYPE_YELLOW = 0X04;
    private final byte SCV_COLOR_TYPE_GREEN = 0X05;
    private final byte SCV_COLOR_TYPE_WATER_BLUE = 0X06;
    private final byte SCV_COLOR_TYPE_BLUE = 0X07;
    private final byte SCV_COLOR_TYPE_PURPLE = 0X08;
    private final byte SCV_COLOR_TYPE_COLORFUL = 0X09;

    /**
     * Set in initManager on each onResume; callBack is unregistered from it in onPause.
     */
    private INoxManager noxManager;

    /**
     * 当前灯是否开着，开灯关灯操作，控制灯图片
     */
    public boolean lightOnOff = false;

    /**
     * Filled by initCircles in colour-index order 0 to 8, so list position equals colour type.
     */
    private List<SmallCircleView> scvViewList;

    /**
     * 加载视图集合
     */
    private List<ImageView> mLoadList;

    private CentralManager centralManager;

    /**
     * 当前的颜色模式
     */
    private int mCurrentColorType = 0;

    /**
     * 临时颜色，开灯失败时用于恢复当前颜色
     */
    private int mTempColorType = 0;


    /**
     * 固定的颜色，对应的灯
     */

    private ColorVo[] mFixColorList_SAB = {new ColorVo(0xe8, 0xba, 0x20), new ColorVo(0xb4, 0xb3, 0xa0), new ColorVo(0xff, 0x09, 0x06),
            new ColorVo(0xef, 0x1e, 0x00), new ColorVo(0xff, 0x6d, 0x00), new ColorVo(0x9f, 0xff, 0x00), new ColorVo(0x01, 0xe4, 0x2e),
            new ColorVo(0x00, 0x71, 0xff), new ColorVo(0xb6, 0x00, 0xa8)};

    /**
     * Fixed RGB tables searched by getColorIndex: this one for device type 23, the other one for
     * type 24. Position i in either table is colour index i.
     */
    private ColorVo[] mFixColorList_SAW = {new ColorVo(0xff, 0x68, 0x0b), new ColorVo(0xff, 0x6d, 0x93), new ColorVo(0xff, 0x09, 0x06),
            new ColorVo(0xef, 0x1e, 0x00), new ColorVo(0xff, 0x6d, 0x00), new ColorVo(0x9f, 0xff, 0x00), new ColorVo(0x01, 0xe4, 0x2e),
            new ColorVo(0x00, 0x71, 0xff), new ColorVo(0xb6, 0x00, 0xa8)};

    @InjectView(R.id.cd_clock_sleep)
    CardView mCardViewClockSleep;
    @InjectView(R.id.tv_clock_sleep_time)
    TextView mTvClockSleepTime;
    /**
     * Holds the novice-guide dialog once one has been returned, so later resumes do not show it
     * again.
     */
    private CommonDialog commonDialog;

    /**
     * Cached bluetooth-switch flag read from preferences; a missing key counts as on.
     */
    private boolean mBluetoothSwitch;

    private boolean mConnectedGetWorkMode = false;

    /**
     * 设备连接失败的说明页地址
     */
    private String mConnectUrl = "";

    /**
     * 切换时开关状态
     */
    private boolean isStreamerOnOff = false;

    /**
     * 亮度指令发送间隔（毫秒）
     */
    private final long PRIVIDE_TIME = 200;
    /**
     * Time of the last brightness value queued by onProgressChanged; a new value is queued only
     * when more than PRIVIDE_TIME (200 ms) has passed since then.
     */
    private long lastTime;

    /**
     * Order matters: inject must come first because initData puts the injected spinner views into
     * mLoadList, and initData must run before initUI, which reads the brightness and colour state
     * it prepared. The layout is inflated without a parent, so its root takes no layout params
     * from container.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wake_up_light, null);
        ButterKnife.inject(this, rootView);
        initData();
        initUI();
        initEvent();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen: it reloads the cached bluetooth flag, re-registers
        // callBack (removed in onPause), and then either replays the current connection state or
        // starts a connection.
        updateBluetoothSwitch();
        initManager();
        CheckUpdateUtil.checkUpdate(mActivity, mDevice.deviceType);
        // checkUpdate is called twice. The guide is shown only when the second call returns false
        // and no guide dialog has been stored yet.
        if (!CheckUpdateUtil.checkUpdate(mActivity, mDevice.deviceType) && commonDialog == null) {
            commonDialog = SleepUtil.showNoviceGuide("DevicesControlCenterActivity", getActivity(), mDevice);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending spinner-hide and 15 s reconnect runnables, so none of them fires after the
        // views are reset.
        mHandler.removeCallbacksAndMessages(null);
        ButterKnife.reset(this);
        if (connectingAnimator != null) {
            connectingAnimator.cancel();
            connectingAnimator = null;
        }
        if (commonDialog != null) {
            System.gc();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (noxManager != null) {
            noxManager.unRegistCallBack(callBack);
        }
    }

    /**
     * Looks up the manager for mDevice and registers callBack under TAG, the sender that
     * onDataCallback filters on. When already connected it calls onStateChange directly with the
     * current state, so the connected branch (work-mode and clock-sleep queries) runs as if the
     * event had just arrived. Otherwise connectDevice shows the matching status panel and starts
     * connecting.
     */
    private void initManager() {
        centralManager = SceneUtils.getCenteralManager(mActivity, (byte) 100);
        noxManager = (INoxManager) DeviceManager.getManager(mActivity, mDevice);
        noxManager.registCallBack(callBack, TAG);
        if (noxManager.isConnected()) {
            mConnectedGetWorkMode = true;
            if (callBack != null) {
                callBack.onStateChange(noxManager, TAG, noxManager.getConnectionState());
            }
        } else {
            mConnectedGetWorkMode = true;
            connectDevice();
        }
    }

    private void initEvent() {
        mSb.setOnSeekBarChangeListener(changeListener);
    }

    /**
     * Also picks mConnectUrl by device type for the disconnected panel's help link.
     * light30Percent(true) starts the controls dimmed until a reply reports the lamp on.
     */
    private void initUI() {
        initCircles();
        // initData leaves the stored slider position in brightness (updateLightSeekBar takes 30-100)
        seekBarVisible(colorfulLightConfig.brightness);
        mSb.setProgress(colorfulLightConfig.brightness);
        light30Percent(true);
        if (mDevice.deviceType == 24) {//香薰灯没有连接香薰
            mConnectAid.setVisibility(View.GONE);
            mConnectUrl = SleepUtil.getDescUrl("sa1001_2_connect_fail");
        } else if (mDevice.deviceType == 30) {//wakeup
            mConnectUrl = SleepUtil.getDescUrl("wakeup_ew1w_connect_fail");
        } else {
            mConnectUrl = SleepUtil.getDescUrl("fragrance1001_connect_fail");
        }
    }

    /**
     * 更新蓝牙的设置
     */
    private void updateBluetoothSwitch() {
        // The key is the bluetooth-switch prefix plus the device type. updateStatus rewrites it
        // from each work-mode reply, so the text shown here is the last value the device reported.
        mBluetoothSwitch = mSp.getBoolean(BleFunctionActivity.KEY_BLUETOOTH_SWITCH + (int) mDevice.deviceType, true);//查看蓝牙开关是否打开
        if (!mBluetoothSwitch) {
            mTvBluetoothSwitchTips.setText(R.string.sleep_remind_off);
        } else {
            mTvBluetoothSwitchTips.setText(R.string.ble_on);
        }
    }


    /**
     * 香薰灯加载动画
     */
    private void aromaSpeedObjectAnimation(ImageView iv) {
        ObjectAnimator rot = ObjectAnimator.ofFloat(iv, "rotation", 0, 359f);
        rot.setInterpolator(new LinearInterpolator());
        rot.setDuration(1000);
        rot.setRepeatCount(Animation.INFINITE);
        rot.start();
    }


    /**
     * Streams brightness while the user drags: onStartTrackingTouch starts a fresh
     * SendBrightnessTask, onProgressChanged queues mapped values, and onStopTrackingTouch ends the
     * task with the final value. setProgress calls from code also reach onProgressChanged and
     * queue into a task that may never have been started; the next touch replaces that task.
     */
    SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
        private SendBrightnessTask sendBrightnessTask;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 0 is treated as 1, so the minimum shows the volume icon in seekBarVisible
            // and maps to brightness 30 (1 x 0.7 + 30 = 30.7, truncated to 30).
            if (progress == 0)
                progress = 1;
            seekBarVisible(progress);
            // Maps slider progress onto lamp brightness: progress 20 gives 14 + 30 = 44.
            float pro = progress * 0.7f;
            int brightness = (int) (pro + 30);
            if (sendBrightnessTask == null) {
                sendBrightnessTask = new SendBrightnessTask();
            }
            long currentTime = System.currentTimeMillis();
            // Throttle: a value is queued only if more than 200 ms have passed since the last
            // queued one, so fast drags skip intermediate steps. The final position is still sent
            // by onStopTrackingTouch.
            if (currentTime - lastTime > PRIVIDE_TIME) {
                sendBrightnessTask.addValue(brightness);
                lastTime = currentTime;
                LogUtil.d("onProgressChanged2=======" + brightness);
            }
            seekBarVisible(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // A new task is created per touch, since the previous one was ended by
            // onStopTrackingTouch. Its run first sends lightOpen, so dragging also switches the
            // lamp on.
            sendBrightnessTask = new SendBrightnessTask();
            sendBrightnessTask.start();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {//手指离开停止，
            // Maps the final progress the same way as onProgressChanged; stopTask sends it only if
            // it differs from the brightness last written to the config.
            int progress = seekBar.getProgress();
            if (progress == 0) {
                progress = 1;
            }
            float pro = progress * 0.7f;
            int brightness = (int) (pro + 30);
            sendBrightnessTask.stopTask(brightness);
            LogUtil.d("onStopTrackingTouch===" + brightness);
            // Stores the raw slider progress under the device-type key, which initData and
            // initLightConfig read back.
            mSp.edit().putInt(getDevice().deviceType + "", progress).commit();
        }
    };


    /**
     * 小圆圈布局
     */
    private void initCircles() {
        // The add order sets colour index i for each circle, matching the SCV_COLOR_TYPE constants
        // and the order of mLoadList.
        scvViewList = new ArrayList<>();
        //点击小圆点实现效果
        scvViewList.add(mScvWhite);
        scvViewList.add(mScvColdWhite);
        scvViewList.add(mScvRed);
        scvViewList.add(mScvOrange);
        scvViewList.add(mScvYellow);
        scvViewList.add(mScvGreen);
        scvViewList.add(mScvWaterBlue);
        scvViewList.add(mScvBlue);
        scvViewList.add(mScvPurple);
        //空心圆点的颜色进行设置
        mScvWhite.setNewCenterColor30(Color.parseColor("#fff5dd"), true);
        mScvColdWhite.setNewCenterColor30(Color.parseColor("#ffffff"), true);
        mScvRed.setNewCenterColor30(Color.parseColor("#f23d52"), true);
        mScvOrange.setNewCenterColor30(Color.parseColor("#fe6d26"), true);
        mScvYellow.setNewCenterColor30(Color.parseColor("#ffdb2c"), true);
        mScvGreen.setNewCenterColor30(Color.parseColor("#73f166"), true);
        mScvWaterBlue.setNewCenterColor30(Color.parseColor("#2fedd4"), true);
        mScvBlue.setNewCenterColor30(Color.parseColor("#6cb8ff"), true);
        mScvPurple.setNewCenterColor30(Color.parseColor("#dd65ff"), true);
    }

    private void initData() {
        // The local mDevice shadows the inherited field. Device type 0 keeps brightness 100
        // instead of reading the stored value.
        Device mDevice = getDevice();
        int light = 100;
        if (mDevice != null) {
            if (mDevice.deviceType != 0) {//全部时，采用默认的
                light = mSp.getInt(mDevice.deviceType + "", 100);
            }

            // Restores the last colour type confirmed by a successful 7001 reply, or 0 when none
            // was saved.
            int color_type = SPUtils.getWithUserId(VALUE_COLOR_TYPE + (int) mDevice.deviceType, 0);
            mCurrentColorType = color_type;
            initLightConfig(mCurrentColorType);
        }
        // Overrides what initLightConfig just set: brightness takes the stored value (100 by
        // default) and ctrlMode becomes LIGHT.
        colorfulLightConfig.brightness = (byte) light;
        colorfulLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
        animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);// 设置动画持续时间
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        mLoadList = new ArrayList<>();
        mLoadList.add(mIvLoadWhite);
        mLoadList.add(mIvLoadColdWhite);
        mLoadList.add(mIvLoadRed);
        mLoadList.add(mIvLoadOrange);
        mLoadList.add(mIvLoadYellow);
        mLoadList.add(mIvLoadGreen);
        mLoadList.add(mIvLoadWaterBlue);
        mLoadList.add(mIvLoadBlue);
        mLoadList.add(mIvLoadPurple);
        mLoadList.add(mIvLoadColor);
        // Every spinner rotates from the start; showLoadAnimation only toggles their visibility.
        for (int i = 0; i < mLoadList.size(); i++) {
            aromaSpeedObjectAnimation(mLoadList.get(i));
        }
        //是否打开了蓝牙
        mBluetoothSwitch = mSp.getBoolean(BleFunctionActivity.KEY_BLUETOOTH_SWITCH + (int) mDevice.deviceType, true);

    }


    /**
     * 关于加载动画开始与关闭
     */

    private void showLoadAnimation(final int type, final boolean isShowOrClear) {
        // Shows the spinner at index type and hides the others. Indices below size-1 (0 to 8) pair
        // with circle i, the last (colourful) has its own branch. With isShowOrClear false every
        // spinner is hidden and the circles and colourful icon are restored.
        for (int i = 0; i < mLoadList.size(); i++) {
            final ImageView imageView = mLoadList.get(i);
            if (i < mLoadList.size() - 1) {
                final SmallCircleView circleView = scvViewList.get(i);
                if (isShowOrClear) {
                    if (type == i) {
                        imageView.setVisibility(View.VISIBLE);
                        // The selected spinner is hidden again after 15 s even when no reply
                        // arrives; turnOnOffPic clears it sooner once a reply comes in.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (ActivityUtil.isActivityAlive(mActivity))
                                    imageView.setVisibility(View.INVISIBLE);
                            }
                        }, 15000);
                    } else {
                        // A delay of 0 still defers the hide until the handler runs it, after the
                        // current call has returned.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (ActivityUtil.isActivityAlive(mActivity))
                                    imageView.setVisibility(View.INVISIBLE);
                            }
                        }, 0);
                    }

                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ActivityUtil.isActivityAlive(mActivity))
                                imageView.setVisibility(View.INVISIBLE);
                        }
                    }, 0);
                    // Clearing also makes every circle visible and clickable again.
                    circleView.setVisibility(View.VISIBLE);
                    circleView.setClickable(true);
                    if (mIvColorful != null)
                        mIvColorful.setClickable(true);
                }
            } else if (i == mLoadList.size() - 1) {//彩光或自由
                if (isShowOrClear) {
                    if (type == i) {
                        imageView.setVisibility(View.VISIBLE);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (ActivityUtil.isActivityAlive(mActivity) && isAdded()) {
                                    // After the 15 s wait, the colourful icon is reset if the
                                    // device is still not connected.
                                    if (noxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                                        switchStreamerIcon(false);
                                    }
                                    imageView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }, 15000);

                        for (int j = 0; j < scvViewList.size(); j++) {
                            scvViewList.get(j).setVisibility(View.VISIBLE);
                        }
                    } else {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (ActivityUtil.isActivityAlive(mActivity))
                                    imageView.setVisibility(View.INVISIBLE);
                            }
                        }, 0);
                        if (mIvColorful != null)
                            mIvColorful.setVisibility(View.VISIBLE);
                    }

                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ActivityUtil.isActivityAlive(mActivity))
                                imageView.setVisibility(View.INVISIBLE);
                        }
                    }, 0);
                    if (mIvColorful != null)
                        mIvColorful.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private Handler mHandler = new Handler();

    @Override
    @OnClick({R.id.light_iv_pic, R.id.scv_white, R.id.scv_cold_white, R.id.scv_red, R.id.scv_orange, R.id.scv_yellow, R.id.scv_green,
            R.id.scv_water_blue, R.id.scv_blue, R.id.scv_purple, R.id.bt_unite_control, R.id.iv_colorful,
            R.id.bluetooth_set, R.id.connect_aroma_light, R.id.ew201w_set_time, R.id.cd_clock_sleep})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.light_iv_pic://台灯控制开关
                lightControl();
                break;
            case R.id.scv_white://暖白
                ScvClickEvent(SCV_COLOR_TYPE_WHITE);

                break;
            case R.id.scv_cold_white://冷白
                ScvClickEvent(SCV_COLOR_TYPE_COLD_WHITE);
                break;
            case R.id.scv_red://红
                ScvClickEvent(SCV_COLOR_TYPE_RED);

                break;
            case R.id.scv_orange: //橙
                ScvClickEvent(SCV_COLOR_TYPE_ORANGE);
                break;
            case R.id.scv_yellow://黄
                ScvClickEvent(SCV_COLOR_TYPE_YELLOW);
                break;
            case R.id.scv_green://绿
                ScvClickEvent(SCV_COLOR_TYPE_GREEN);
                break;
            case R.id.scv_water_blue://青
                ScvClickEvent(SCV_COLOR_TYPE_WATER_BLUE);
                break;
            case R.id.scv_blue://蓝
                ScvClickEvent(SCV_COLOR_TYPE_BLUE);
                break;
            case R.id.scv_purple://紫
                ScvClickEvent(SCV_COLOR_TYPE_PURPLE);
                break;
            case R.id.iv_colorful://彩光
                if (!isStreamerOnOff) {
                    ScvClickEvent(SCV_COLOR_TYPE_COLORFUL);
                }
                break;
            case R.id.connect_aroma_light://连接阿雷窦
                connectAromaLight();
                break;
            case R.id.ew201w_set_time:

                // Each screen started from here receives the device under the extra_device key.
                Intent intent = new Intent(mActivity, WakeUpLightTimeSetActivity.class);
                intent.putExtra("extra_device", mDevice);
                startActivity(intent);
                break;
            case R.id.bluetooth_set:
                Intent blueToothIntent = new Intent(mActivity, BleFunctionActivity.class);
                blueToothIntent.putExtra("extra_device", mDevice);
                blueToothIntent.putExtra(BleFunctionActivity.EXTRA_STATUS, 1);
                startActivity(blueToothIntent);
                break;
            case R.id.cd_clock_sleep:
                Intent intentClockSleep = new Intent(mActivity, WakeUpLightClockSleepActivity.class);
                intentClockSleep.putExtra("extra_device", mDevice);
                // Started for a result so that onActivityResult can show the returned clock-sleep
                // range.
                startActivityForResult(intentClockSleep, CODE_REQUEST_CLOCK_SLEEP);
                break;
        }
    }

    /**
     * Opens a help page in WebViewActivity with the same extra_need_host false and
     * extra_describe_url true flags that the disconnected panel uses for its help link.
     */
    private void connectAromaLight() {
        Intent intent = new Intent(mActivity, WebViewActivity.class);
        intent.putExtra("extra_url", SleepUtil.getDescUrl("wakeup_ew1w_connect_alexa"));
        intent.putExtra("extra_need_host", false);
        intent.putExtra("extra_describe_url", true);
        startActivity(intent);
    }


    /**
     * Toggles the lamp from the cached lightOnOff. The flag itself changes only when the 7001 or
     * 7002 reply reaches onDataCallback. Brightness comes from the slider: progress 80 gives 56 +
     * 30 = 86. When not connected, this only asks the manager to connect and does not update the
     * status panel.
     */
    private void lightControl() {
        if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
            float pro = mSb.getProgress();
            pro = 0.7f * pro;
            int progress = (int) (pro + 30);
            LogUtil.eThrowable(TAG, "===当前灯光亮度==：" + progress);
            colorfulLightConfig.brightness = (byte) progress;
            colorfulLightConfig.colorCode = NoxLight.ColorCode.fromValue((byte) mCurrentColorType);
            if (!lightOnOff) {//灯为关闭状态，执行开灯
                colorfulLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.COMMON;
                noxManager.lightOpen(colorfulLightConfig);
            } else {
                colorfulLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.COMMON;
                noxManager.lightClose(colorfulLightConfig);
            }
        } else {
            noxManager.connectDevice();
        }
    }

    /**
     * When connected, the tapped colour is built by initLightConfig, sent by setColorAndLightness,
     * and its spinner is shown. When not connected, the connecting panel appears and the previous
     * colour is sent, because mCurrentColorType is left unchanged. The circles are deselected
     * unless colourful mode was tapped, in which case its icon is highlighted instead, and then a
     * connection is started.
     */
    private void ScvClickEvent(int currentColorType) {
        if (noxManager != null) {
            if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                switchStreamerIcon(false);
                // The previous type is kept as backup and the tapped type becomes current before
                // sending, so the reply handler selects it on success.
                mTempColorType = mCurrentColorType;
                mCurrentColorType = currentColorType;
                initLightConfig(currentColorType);
                setColorAndLightness(mCurrentColorType);
                showLoadAnimation(mCurrentColorType, true);
            } else {
                SleepUtil.setView(getActivity(), mEw201wStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                    @Override
                    public void ConnectStataus(View view) {
                        initConnecting(view);
                    }

                });
                setColorAndLightness(mCurrentColorType);
                if (currentColorType != SCV_COLOR_TYPE_COLORFUL) {
                    updateSmallCircleView(-1);
                    switchStreamerIcon(false);
                } else {
                    switchStreamerIcon(true);
                }
                noxManager.connectDevice();
            }
        }
    }


    private void switchStreamerIcon(boolean status) {
        if (status)
            mIvColorful.setImageResource(R.drawable.index_control_aroma_light_btn_liuguang_sel);
        else
            mIvColorful.setImageResource(R.drawable.index_control_aroma_light_btn_liuguang);
    }

    /**
     * 更新小圆圈，下标从零开始，没有值，请传-1
     */
    private void updateSmallCircleView(int i) {
        LogUtil.d("当前的I====" + i);
        for (int j = 0; j < scvViewList.size(); j++) {
            scvViewList.get(j).CircleClick(i == j);
        }
        if (i == -1)//处理时间问题，关灯之后，直接换成未选中状态
            switchStreamerIcon(false);
        // Index 9 is the colourful mode, and its icon follows lightOnOff; any other index,
        // including -1, leaves the icon unselected.
        if (i == 9) {
            switchStreamerIcon(lightOnOff);
        } else {
            mIvColorful.setImageResource(R.drawable.index_control_aroma_light_btn_liuguang);
        }
    }

    /**
     * Called for each on/off result. It first clears every spinner, then undims the controls when
     * status is true and dims them when it is false. Any type other than SWITCH_TYPE_LIGHT only
     * logs.
     */
    private void turnOnOffPic(int type, boolean status) {

        showLoadAnimation(mCurrentColorType, false);
        if (type == SWITCH_TYPE_LIGHT) {
            light30Percent(!status);
            if (status) {
                isStreamerOnOff = false;
                mLightSwitch.setImageResource(R.drawable.index_control_aroma_light_btn_close);
            } else {
                mLightSwitch.setImageResource(R.drawable.index_control_aroma_light_btn_off);
            }
        } else {
            LogUtil.d("传值错误，检查下  error ,check your data again");
        }
    }

    /**
     * 将所有的颜色渐淡处理，不透明度30
     */
    private void light30Percent(boolean status) {
        // The 4D prefix is the alpha byte: 0x4D = 77, about 30% of 255.
        if (status) {
            mScvWhite.setNewCenterColor30(Color.parseColor("#4Dfff5dd"), false);
            mScvColdWhite.setNewCenterColor30(Color.parseColor("#4Dffffff"), false);
            mScvRed.setNewCenterColor30(Color.parseColor("#4Df23d52"), false);
            mScvOrange.setNewCenterColor30(Color.parseColor("#4Dfe6d26"), false);
            mScvYellow.setNewCenterColor30(Color.parseColor("#4Dffdb2c"), false);
            mScvGreen.setNewCenterColor30(Color.parseColor("#4D73f166"), false);
            mScvWaterBlue.setNewCenterColor30(Color.parseColor("#4D2fedd4"), false);
            mScvBlue.setNewCenterColor30(Color.parseColor("#4D6cb8ff"), false);
            mScvPurple.setNewCenterColor30(Color.parseColor("#4Ddd65ff"), false);
            mIvColorful.setAlpha(0.3f);
            ivVolume.setAlpha(0.3f);
            ivBrightness.setAlpha(0.3f);
            // The slider's track and thumb are swapped for dimmed drawables as well; getResources
            // needs the fragment to be attached.
            mSb.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg_30));
            mSb.setThumb(getResources().getDrawable(R.drawable.icon_seekbar_30));
        } else {
            mScvWhite.setNewCenterColor30(Color.parseColor("#fff5dd"), true);
            mScvColdWhite.setNewCenterColor30(Color.parseColor("#ffffff"), true);
            mScvRed.setNewCenterColor30(Color.parseColor("#f23d52"), true);
            mScvOrange.setNewCenterColor30(Color.parseColor("#fe6d26"), true);
            mScvYellow.setNewCenterColor30(Color.parseColor("#ffdb2c"), true);
            mScvGreen.setNewCenterColor30(Color.parseColor("#73f166"), true);
            mScvWaterBlue.setNewCenterColor30(Color.parseColor("#2fedd4"), true);
            mScvBlue.setNewCenterColor30(Color.parseColor("#6cb8ff"), true);
            mScvPurple.setNewCenterColor30(Color.parseColor("#dd65ff"), true);
            mIvColorful.setAlpha(1f);
            ivVolume.setAlpha(1f);
            ivBrightness.setAlpha(1f);
            mSb.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg));
            mSb.setThumb(getResources().getDrawable(R.drawable.icon_seekbar_100));
        }
    }


    /**
     * Only an exact value of 1 shows the volume icon. onProgressChanged turns 0 into 1, but
     * updateLightSeekBar can pass 0 (brightness 30), which shows the brightness icon.
     */
    public void seekBarVisible(int percent) {
        if (percent == 1) {
            ivVolume.setVisibility(View.VISIBLE);
            ivBrightness.setVisibility(View.GONE);
        } else {
            ivVolume.setVisibility(View.GONE);
            ivBrightness.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 灯光无效提示
     */
    private void showConfigModeTips() {
        if (ActivityUtil.isActivityAlive(mActivity)) {
            String msg = getString(R.string.light_invalid_reminder, getString(R.string.device_name_ew201w));
            DialogUtil.showWarningTips(mActivity, msg, getString(R.string.confirm));
        }
    }


    /**
     * 设置定时关闭的
     */
    private void setClockSleepTime(ClockDormancyBean clockDormancyBean) {
        // getResources and getString need the fragment to be attached, so nothing happens
        // otherwise. Flag 1 shows a time range; any other flag shows the off text.
        if (isAdded()) {
            String time = getResources().getString(R.string.sleep_remind_off);
            if (clockDormancyBean.getFlag() == 1) {
                if (TimeUtill.HourIs24()) {
                    // The 24-hour format joins the two times with '~'. The 12-hour branch appends
                    // AM or PM text to each end and joins them with '-'.
                    time = TimeUtill.formatMinute(clockDormancyBean.getStartHour(), clockDormancyBean.getStartMin()) + "~" +
                            TimeUtill.formatMinute(clockDormancyBean.getEndHour(), clockDormancyBean.getEndMin());
                } else {
                    String sTimeUnit;
                    if (TimeUtill.isAM(clockDormancyBean.getStartHour(), clockDormancyBean.getStartMin())) {
                        sTimeUnit = getString(R.string.am);
                    } else {
                        sTimeUnit = getString(R.string.pm);
                    }

                    String eTimeUnit;
                    if (TimeUtill.isAM(clockDormancyBean.getEndHour(), clockDormancyBean.getEndMin())) {
                        eTimeUnit = getString(R.string.am);
                    } else {
                        eTimeUnit = getString(R.string.pm);
                    }
                    time = (TimeUtill.getHour12(clockDormancyBean.getStartHour())) + ":" + StringUtil.DF_2.format(clockDormancyBean.getStartMin()) + sTimeUnit + "-"
                            + (TimeUtill.getHour12(clockDormancyBean.getEndHour())) + ":" + StringUtil.DF_2.format(clockDormancyBean.getEndMin()) + eTimeUnit;
                }
            }
            mTvClockSleepTime.setText(time);
        }
    }


    /**
     * Applies a work-mode reply: lamp on/off, the selected colour and, only while the lamp is on,
     * the slider. It then applies the system bluetooth and PIN flags, which are written to
     * preferences so updateBluetoothSwitch shows them on the next resume. A null light part skips
     * the lamp updates, but the bluetooth part still runs.
     */
    private void updateStatus(NoxWorkMode noxWorkMode) {
        LogUtil.eThrowable(TAG, "updateStatus============= noxWorkMode:" + noxWorkMode);
        if (noxWorkMode != null) {
            if (noxWorkMode.light != null) {//台灯的开启状态，没有别的
                // lightFlag 1 means on; any other value counts as off.
                lightOnOff = noxWorkMode.light.lightFlag == 1;
                turnOnOffPic(SWITCH_TYPE_LIGHT, lightOnOff);//更新打开状态
                if (lightOnOff) {
                    // fromColorToCode turns the reported colour code into the circle index that
                    // updateSmallCircleView expects.
                    updateSmallCircleView(NoxLight.ColorCode.fromColorToCode(noxWorkMode.light.colorCode));
                } else {//关灯状态，取消所有选中
                    updateSmallCircleView(-1);
                }
                if (lightOnOff) {//开灯状态，亮度进行更新
                    int lightBrightness = noxWorkMode.light.brightness;
                    updateLightSeekBar(lightBrightness);
                }
            }
            //系统蓝牙
            boolean mBluetoothSwitch = noxWorkMode.systemBluetoothSwitch == 1;
            boolean mPinSwitch = noxWorkMode.systemBluetoothPinSwitch == 1;
            if (!mBluetoothSwitch) {
                //显示蓝牙开关
                mTvBluetoothSwitchTips.setText(R.string.sleep_remind_off);
            } else {
                mTvBluetoothSwitchTips.setText(R.string.ble_on);
            }
            //重新缓存蓝牙和pin开关
            mSp.edit().putBoolean(BleFunctionActivity.KEY_BLUETOOTH_SWITCH + (int) mDevice.deviceType, mBluetoothSwitch).commit();
            mSp.edit().putBoolean(BleFunctionActivity.KEY_PIN_SWITCH + (int) mDevice.deviceType, mPinSwitch).commit();
        }
    }


    /**
     * Inverse of the slider mapping: brightness 100 gives (100 - 30) / 0.7 = 100, and 30 gives 0;
     * the int cast truncates the float. This setProgress also fires
     * changeListener.onProgressChanged.
     */
    private void updateLightSeekBar(int lightBrightness) {
        float pro = ((lightBrightness - 30) / 0.7f);
        int progress = (int) pro;
        seekBarVisible(progress);
        mSb.setProgress(progress);
    }


    /**
     * Linear search for an exact RGB match in the table for device type 24 or 23. Returns -1 for
     * any other type or when no entry matches.
     */
    private int getColorIndex(ColorVo colorVo) {
        int result = -1;
        if (mDevice.deviceType == 24) {
            for (int i = 0; i < mFixColorList_SAB.length; i++) {
                if (mFixColorList_SAB[i].equals(colorVo)) {
                    result = i;
                    break;
                }
            }
        } else if (mDevice.deviceType == 23) {
            for (int i = 0; i < mFixColorList_SAW.length; i++) {
                if (mFixColorList_SAW[i].equals(colorVo)) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }


    /**
     * Non-static inner value class of r, g, b. equals requires the same runtime class and all
     * three components equal, and hashCode combines the same three fields, so equal values hash
     * alike.
     */
    private class ColorVo {
        public ColorVo(int r, int g, int b) {
            this.r = r;
            this.g = g;
            this.b = b;
        }

        public ColorVo() {

        }

        int r;
        int g;
        int b;

        public int getR() {
            return r;
        }

        public void setR(int r) {
            this.r = r;
        }

        public int getG() {
            return g;
        }

        public void setG(int g) {
            this.g = g;
        }

        public int getB() {
            return b;
        }

        public void setB(int b) {
            this.b = b;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ColorVo colorVo = (ColorVo) o;

            if (r != colorVo.r) return false;
            if (g != colorVo.g) return false;
            return b == colorVo.b;

        }

        @Override
        public int hashCode() {
            // For (0x00, 0x71, 0xff): start at 0, then 31 x 0 + 113 = 113, then 31 x 113 + 255 =
            // 3758.
            int result = r;
            result = 31 * result + g;
            result = 31 * result + b;
            return result;
        }

        @Override
        public String toString() {
            return "ColorVo{" +
                    "r=" + r +
                    ", g=" + g +
                    ", b=" + b +
                    '}';
        }
    }

    /**
     * Does nothing when already connected. With system bluetooth off, it shows the
     * enable-bluetooth panel (style 3, filled by initBleView) and does not try to connect.
     * Otherwise it shows the disconnected panel (1) or the connecting panel (2) for the current
     * state, then starts a connection.
     */
    private void connectDevice() {
        if (noxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
            if (!BluetoothUtil.isBluetoothEnabled()) {
                SleepUtil.setView(getActivity(), mEw201wStatusContainer, 3, new SleepUtil.ConnectStatusListener() {
                    @Override
                    public void ConnectStataus(View view) {
                        initBleView(view);
                    }

                });
            } else {
                if (noxManager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {
                    SleepUtil.setView(getActivity(), mEw201wStatusContainer, 1, new SleepUtil.ConnectStatusListener() {
                        @Override
                        public void ConnectStataus(View view) {
                            initDisConnectView(view);
                        }

                    });
                } else {
                    SleepUtil.setView(getActivity(), mEw201wStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                        @Override
                        public void ConnectStataus(View view) {
                            initConnecting(view);
                        }

                    });
                }
                noxManager.connectDevice();
            }
        }
    }


    /**
     * Sends lightOpen with the colour for type and lightFlag 1. The outcome arrives as reply 7001,
     * which either confirms mCurrentColorType or restores mTempColorType.
     */
    private void setColorAndLightness(int type) {
        colorfulLightConfig.colorCode = NoxLight.ColorCode.fromValue((byte) type);
        colorfulLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.COMMON;
        colorfulLightConfig.lightFlag = 1;
        colorfulLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.COMMON;
        // Takes the current slider position and maps it: 100 stays 100, 50
        // becomes 65. The result is written back into the config before sending.
        colorfulLightConfig.brightness = (byte) (int) (mSb.getProgress() * 0.7f + 30);
        LogUtil.eThrowable(TAG, "===发送灯光操作==：" + colorfulLightConfig);
        noxManager.lightOpen(colorfulLightConfig);
    }


    /**
     * Writes the colour code, ctrlMode COMMON and, for types 0 to 8, the RGB, w, lightMode 1 and
     * the brightness stored under the device-type key (100 if absent). COLORFUL instead sets
     * lightMode 2 and lightFlag 0 and leaves RGB and w as they were. A type outside 0 to 9 changes
     * only colorCode and ctrlMode.
     */
    private void initLightConfig(int type) {
        int brightess = mSp.getInt(getDevice().deviceType + "", 100);
        colorfulLightConfig.colorCode = NoxLight.ColorCode.fromValue((byte) type);
        colorfulLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.COMMON;
        switch (type) {
            case SCV_COLOR_TYPE_WHITE:
                colorfulLightConfig.r = (byte) 0xFF;
                colorfulLightConfig.g = 0x68;
                colorfulLightConfig.b = 0x00;
                colorfulLightConfig.w = 30;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_COLD_WHITE:
                colorfulLightConfig.r = (byte) 0xB3;
                colorfulLightConfig.g = (byte) 0xC3;
                colorfulLightConfig.b = (byte) 0x93;
                colorfulLightConfig.w = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_RED:
                colorfulLightConfig.r = (byte) 0xFF;
                colorfulLightConfig.g = 0x00;
                colorfulLightConfig.b = 0x00;
                colorfulLightConfig.w = 3;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_ORANGE:
                colorfulLightConfig.r = (byte) 0xFF;
                colorfulLightConfig.g = 0x1E;
                colorfulLightConfig.b = 0x00;
                colorfulLightConfig.w = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_YELLOW:
                colorfulLightConfig.r = (byte) 0xFF;
                colorfulLightConfig.g = 0x6D;
                colorfulLightConfig.b = 0x00;
                colorfulLightConfig.w = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_GREEN:
                colorfulLightConfig.r = 0x30;
                colorfulLightConfig.g = (byte) 0xFF;
                colorfulLightConfig.b = 0x00;
                colorfulLightConfig.w = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_WATER_BLUE:
                colorfulLightConfig.r = 0x01;
                colorfulLightConfig.g = (byte) 0xE4;
                colorfulLightConfig.b = 0x17;
                colorfulLightConfig.w = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_BLUE:
                colorfulLightConfig.r = 0x00;
                colorfulLightConfig.g = 0x71;
                colorfulLightConfig.b = (byte) 0x93;

                colorfulLightConfig.w = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_PURPLE:
                colorfulLightConfig.r = 0x46;
                colorfulLightConfig.g = 0x00;
                colorfulLightConfig.b = (byte) 0xA8;
                colorfulLightConfig.w = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_COLORFUL:
                colorfulLightConfig.lightMode = 2;
                colorfulLightConfig.lightFlag = 0;
                colorfulLightConfig.brightness = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }


    /**
     * Fills the disconnected panel: the start button is hidden, the text names the device type,
     * and the refresh icon retries connectDevice. Tapping the panel opens the help page at
     * mConnectUrl once DialogUtil.jugetBeforeDeviceOpt reports success.
     */
    private void initDisConnectView(View view) {
        view.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
        view.findViewById(R.id.bt_start).setVisibility(View.GONE);
        TextView mTv = (TextView) view.findViewById(R.id.tv_connect_status);
        String noxName = SleepUtil.getDeviceTypeName(mDevice.deviceType);
        mTv.setText(String.format(getString(R.string.not_connect), noxName));
        ImageView mIv = (ImageView) view.findViewById(R.id.iv_right_refresh);
        mIv.setImageResource(R.drawable.device_btn_refresh_nor);
        mIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectDevice();
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.jugetBeforeDeviceOpt(mActivity, mDevice.deviceType, new DialogUtil.DialogUtilSuccessListener() {
                    @Override
                    public void optSuccess() {
                        super.optSuccess();
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("extra_describe_url", true);
                        intent.putExtra("extra_url", mConnectUrl);
                        intent.putExtra("extra_need_host", false);
                        startActivity(intent);
                    }
                }, null);
            }
        });
    }

    /**
     * Cancels any earlier spinner so only one connectingAnimator runs, then schedules a connection
     * retry in 15 s if the activity is still alive. Each call adds another scheduled retry, and
     * onDestroyView is the only place that drops them.
     */
    public void initConnecting(View mConnectView) {
        mConnectView.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
        ImageView ivRefresh = (ImageView) mConnectView.findViewById(R.id.pb);
        if (connectingAnimator != null) {
            connectingAnimator.cancel();
        }
        ObjectAnimator rot = ObjectAnimator.ofFloat(ivRefresh, "rotation", 0, 359f);
        connectingAnimator = rot;
        rot.setInterpolator(new LinearInterpolator());
        rot.setDuration(1000);
        rot.setRepeatCount(Animation.INFINITE);
        rot.start();
        //15秒后重新发起连接
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ActivityUtil.isActivityAlive(mActivity)) {
                    noxManager.connectDevice();
                }

            }
        }, 15000);
    }

    /**
     * Registered under TAG in initManager and removed in onPause. Both methods wrap their view
     * work in runOnUiThread, so it runs on the UI thread whatever thread the manager calls from.
     */
    private BaseCallback callBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String sender, final CONNECTION_STATE state) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (state == CONNECTION_STATE.CONNECTED) {
                        // On connect, the screen asks for the work mode and the clock-sleep
                        // settings; onDataCallback applies the results as they arrive.
                        noxManager.workModeGet();
                        noxManager.clockDormancyGet();
                        mEw201wStatusContainer.removeAllViews();
                        mEw201wStatusContainer.setVisibility(View.GONE);
                    }
                    if (state == CONNECTION_STATE.DISCONNECT) {
                        // On disconnect, the colour selection and the lamp icon fall back to off.
                        updateSmallCircleView(-1);
                        turnOnOffPic(SWITCH_TYPE_LIGHT, false);
                        if (mConnectedGetWorkMode) {
                            mConnectedGetWorkMode = false;
                        }
                    }
                    mEw201wStatusContainer.setVisibility(View.GONE);
                    // Device type 30 with system bluetooth off always gets the enable-bluetooth
                    // panel, whatever the state. Otherwise CONNECTED hides the panel, DISCONNECT
                    // shows the disconnected one, and any other state shows the connecting one.
                    if (mDevice.deviceType == 30 && !BluetoothUtil.isBluetoothEnabled()) {
                        SleepUtil.setView(getActivity(), mEw201wStatusContainer, 3, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initBleView(view);
                            }

                        });
                    } else if (state == CONNECTION_STATE.CONNECTED) {
                        mEw201wStatusContainer.setVisibility(View.GONE);
                    } else if (state == CONNECTION_STATE.DISCONNECT) {
                        mEw201wStatusContainer.setVisibility(View.VISIBLE);
                        SleepUtil.setView(getActivity(), mEw201wStatusContainer, 1, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initDisConnectView(view);
                            }

                        });
                    } else {
                        mEw201wStatusContainer.setVisibility(View.VISIBLE);
                        SleepUtil.setView(getActivity(), mEw201wStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initConnecting(view);
                            }

                        });
                    }
                }
            });

        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            // Only results sent for this fragment's TAG are handled; those for other registrants
            // of the manager are ignored.
            if (callbackData.getSender().equals(TAG)) {
                LogUtil.eThrowable(TAG, "====CallbackData==:" + callbackData);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (callbackData.getType()) {
                            // Types 65 and 10008 are handled alike: a NoxWorkMode result refreshes
                            // the screen and, if it has a light part, the current colour index.
                            case 65:
                                if (callbackData.isSuccess()) {
                                    if (callbackData.getResult() instanceof NoxWorkMode) {
                                        NoxWorkMode workMode = (NoxWorkMode) callbackData.getResult();
                                        updateStatus(workMode);
                                        if (workMode.light != null) {
                                            mCurrentColorType = NoxLight.ColorCode.fromColorToCode(workMode.light.colorCode);
                                        }
                                    }
                                }

                                break;
                            case 10008:
                                if (callbackData.isSuccess()) {
                                    if (callbackData.getResult() instanceof NoxWorkMode) {
                                        NoxWorkMode workMode = (NoxWorkMode) callbackData.getResult();
                                        updateStatus(workMode);
                                        if (workMode.light != null) {
                                            mCurrentColorType = NoxLight.ColorCode.fromColorToCode(workMode.light.colorCode);
                                        }
                                    }
                                }
                                break;
                            // On success, type 7001 marks the lamp on and selects
                            // mCurrentColorType. On failure it restores the colour saved in
                            // mTempColorType, and error code 12 shows the light-invalid tip.
                            case 7001:
                                if (callbackData.isSuccess()) {
                                    lightOnOff = true;
                                    turnOnOffPic(SWITCH_TYPE_LIGHT, true);//更新打开状态
                                    updateSmallCircleView(mCurrentColorType);
                                } else {
                                    mCurrentColorType = mTempColorType;
                                    if (callbackData.getErrorCode() == 12) {
                                        showConfigModeTips();
                                    }
                                }
                                // Backup and current are now equal. The selection is redrawn (none
                                // on failure) and the type is saved per user so initData restores
                                // it next time; a negative index is neither drawn nor saved.
                                mTempColorType = mCurrentColorType;
                                if (mCurrentColorType >= 0) {
                                    updateSmallCircleView(callbackData.isSuccess() ? mCurrentColorType : -1);
                                    SPUtils.saveWithUserId(VALUE_COLOR_TYPE + (int) mDevice.deviceType, mCurrentColorType);
                                }

                                break;
                            case 7002:
                                // On success, type 7002 marks both the lamp and the colourful mode
                                // off and clears the selection. On failure nothing changes apart
                                // from the tip for error code 12.
                                if (callbackData.isSuccess()) {
                                    isStreamerOnOff = false;
                                    lightOnOff = false;
                                    turnOnOffPic(SWITCH_TYPE_LIGHT, false);
                                    switchStreamerIcon(false);
                                    updateSmallCircleView(-1);
                                } else {
                                    if (callbackData.getErrorCode() == 12) {
                                        showConfigModeTips();
                                    }
                                }
                                break;
                            case 100010:
                                // The clock-sleep result is cached through SleepUtil and shown on
                                // the card; a null result is ignored.
                                if (callbackData.isSuccess()) {
                                    Nox2Packet.ClockDormancyRsp clockDormancyRsp = (Nox2Packet.ClockDormancyRsp) callbackData.getResult();
                                    if (clockDormancyRsp != null) {
                                        SleepUtil.localClockDormancyTime(clockDormancyRsp.clockDormancyBean);
                                        setClockSleepTime(clockDormancyRsp.clockDormancyBean);
                                    }
                                }
                                break;
                        }
                    }
                });

            }
        }
    };


    /**
     * The start button asks the system to enable bluetooth with request code 2457;
     * onActivityResult reconnects when that request returns RESULT_OK.
     */
    private void initBleView(View mConnectView) {
        mConnectView.findViewById(R.id.bt_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enabler, 2457);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results act, so a cancelled clock-sleep screen or a refused bluetooth
        // request leaves the screen as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CODE_REQUEST_CLOCK_SLEEP) {
                ClockDormancyBean clockSleep = (ClockDormancyBean) data.getSerializableExtra(EXTRA_CLOCK_SLEEP);
                LogUtil.eThrowable(TAG, "===onActivityResult==:" + clockSleep);
                if (clockSleep != null) {
                    setClockSleepTime(clockSleep);
                }
            } else if (requestCode == 2457) {
                noxManager.connectDevice();
            }


        }
    }

    /**
     * 发送亮度条
     */
    private class SendBrightnessTask extends Thread {
        /**
         * Filled by addValue on the UI thread and drained by run on the task's thread;
         * LinkedBlockingQueue makes offer and poll thread-safe.
         */
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<>();
        /**
         * Set by stopTask on the UI thread; volatile so that run sees the change and leaves its
         * loop.
         */
        volatile boolean sendOver = false;
        /**
         * Zero-length array used only as a monitor, so a value sent by run and the final value in
         * stopTask do not interleave their writes to colorfulLightConfig.
         */
        byte[] mLock = new byte[0];

        @Override
        public void run() {
            if (!sendOver) {//发送2个命令操作，一个开灯操作，一个灯光调节
                // The lamp is opened once with the current config before any brightness value is
                // sent.
                colorfulLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.COMMON;
                noxManager.lightOpen(colorfulLightConfig);
            }
            while (!sendOver) {
                if (!sendOver) {
                    // poll returns null at once when the queue is empty, so the loop keeps
                    // re-checking sendOver until stopTask sets it.
                    Integer brightness = values.poll();
                    if (brightness != null && !sendOver) {
                        synchronized (mLock) {
                            colorfulLightConfig.brightness = (byte) (int) brightness;
                            noxManager.lightBrightness(colorfulLightConfig);
                            LogUtil.e(TAG, "===lightBrightness==：" + colorfulLightConfig);
                        }

                    }
                } else {
                    return;
                }

            }
        }

        /**
         * 停止发送，亮度有变化时发送最后的亮度值
         */
        public void stopTask(int p) {
            // Setting the flag first stops run from sending any further values; anything still
            // queued is dropped.
            sendOver = true;
            synchronized (mLock) {
                // Compares against the last brightness written to the shared config. If run last
                // sent 86 and the final value is also 86, nothing more goes out. Otherwise open
                // and brightness commands are sent and the value is stored under the device-type
                // key.
                if (colorfulLightConfig.brightness != p) {
                    colorfulLightConfig.brightness = (byte) p;
                    colorfulLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.COMMON;
                    noxManager.lightOpen(colorfulLightConfig);
                    noxManager.lightBrightness(colorfulLightConfig);
                    LogUtil.e(TAG, "===stopTask==：" + colorfulLightConfig);
                    mSp.edit().putInt(getDevice().deviceType + "", p).commit();
                }
            }

        }

        /**
         * Non-blocking; the queue is created without a capacity, so offer succeeds.
         */
        public void addValue(int p) {
            values.offer(p);

        }

    }

}
