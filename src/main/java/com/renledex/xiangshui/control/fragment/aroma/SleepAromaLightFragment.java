/*
 * Drives a device control screen for a diffuser with a built-in light. It shows the light's on/off
 * state, colour and brightness and the diffuser's on/off state and speed, and sends the user's
 * choices through an INoxManager obtained from DeviceManager. Clicks and the brightness slider
 * call noxManager methods, and results arrive asynchronously in callBack, which moves to the UI
 * thread and updates the shared state fields and views. Colour and speed changes keep a pending
 * value (mTempColorType, mTempAromatherapySpeed) that the matching result either commits or rolls
 * back. onResume registers the callbacks and, for device types other than 0x18, a network
 * receiver, and onPause unregisters them; mAromaStatusContainer shows the connecting,
 * disconnected, Bluetooth-off and Wi-Fi-off prompts.
 */
package com.renledex.xiangshui.control.fragment.aroma;

import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.control.activity.AromaLightCenterKeySetActivity;
import com.renledex.xiangshui.control.activity.AromaLightTimingOpenActivity;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.control.view.SmallCircleView;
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
import com.renledex.xiangshui.scenes.activitys.BleFunctionActivity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述  香薰夜灯页面
 */
public class SleepAromaLightFragment extends ControlSettingBaseFragment {

    @InjectView(R.id.ll_aroma_light_container)
    LinearLayout mAromaLightContainer;//整个夜灯的父布局

    //*********************onekey*********************
    @InjectView(R.id.bt_unite_control)
    Button mUniteControl;//onekey的开关
    /**
     * Hidden in initUI, so the one-key button inside it is not visible on this screen, although
     * its tag still drives oneKeyControl.
     */
    @InjectView(R.id.ll_onekey_open_close)
    LinearLayout mLayout;//onekey的开关的所在父布局

    //*********************LIGHT*****************
    @InjectView(R.id.sa_control_lightness_iv_brightness)
    ImageView ivBrightness;//亮度值
    @InjectView(R.id.light_container_top)
    LinearLayout mAromaLightTopContainer;
    @InjectView(R.id.sa_control_lightness_iv_volume)
    ImageView ivVolume;//音量值
    /**
     * Brightness slider; changeListener streams its values to the device, and a progress of 0 is
     * always raised to 1 before it is used or sent.
     */
    @InjectView(R.id.sa_control_lightness_sb_brightness_progress)
    SeekBar mSb;//seekbar亮度调节

    /**
     * initCircles adds the nine colour circles to scvViewList in the order declared here, so a
     * circle's list index equals its SCV_COLOR_TYPE minus one.
     */
    @InjectView(R.id.scv_white)
    SmallCircleView mScvWhite;//白色
    @InjectView(R.id.scv_cold_white)
    SmallCircleView mScvColdWhite;//冷白色
    @InjectView(R.id.scv_red)
    SmallCircleView mScvRed;//红色
    @InjectView(R.id.scv_orange)
    SmallCircleView mScvOrange;//橙色
    @InjectView(R.id.scv_yellow)
    SmallCircleView mScvYellow;//黄色
    @InjectView(R.id.scv_green)
    SmallCircleView mScvGreen;//绿色
    @InjectView(R.id.scv_water_blue)
    SmallCircleView mScvWaterBlue;//水蓝
    @InjectView(R.id.scv_blue)
    SmallCircleView mScvBlue;//蓝色
    @InjectView(R.id.scv_purple)
    SmallCircleView mScvPurple;//紫色

    //-----------颜色进度------
    @InjectView(R.id.iv_load_blue)
    ImageView mIvLoadBlue;
    @InjectView(R.id.iv_load_cold_white)
    ImageView mIvLoadColdWhite;
    @InjectView(R.id.iv_load_white)
    ImageView mIvLoadWhite;
    @InjectView(R.id.iv_load_green)
    ImageView mIvLoadGreen;
    @InjectView(R.id.iv_load_orange)
    ImageView mIvLoadOrange;
    @InjectView(R.id.iv_load_purple)
    ImageView mIvLoadPurple;
    @InjectView(R.id.iv_load_red)
    ImageView mIvLoadRed;
    @InjectView(R.id.iv_load_water_blue)
    ImageView mIvLoadWaterBlue;
    @InjectView(R.id.iv_load_yellow)
    ImageView mIvLoadYellow;
    /**
     * Last entry of mLoadList (index 9); it is the loading icon for SCV_COLOR_TYPE_COLORFUL, which
     * has no matching circle.
     */
    @InjectView(R.id.iv_load_color)
    ImageView mIvLoadColor;

    //------------最左侧的流光
    @InjectView(R.id.iv_colorful)
    ImageView mIvColorful;
    /**
     * Light on/off image; turnOnOffPic swaps its drawable, and a click routes to lightControl.
     */
    @InjectView(R.id.light_iv_pic)
    ImageView mLightSwitch;//对应值的开关

    //********************aroma*****************************
    @InjectView(R.id.ll_aroma_container)
    LinearLayout mAromaSpeedContainer;//AromaSpeed整个父布局
    @InjectView(R.id.ll_aroma_bottom_container)
    LinearLayout mAromaSpeedBottomContainer;//aromaSpeed下面的按钮父布局
    //------速度值分别对应的文本---
    @InjectView(R.id.tv_aroma_slow)
    TextView mTvSlow;
    @InjectView(R.id.tv_aroma_middle)
    TextView mTvMid;
    @InjectView(R.id.tv_aroma_fast)
    TextView mTvFast;
    /**
     * Caption under the speed buttons; its colour is dimmed together with the three speed labels
     * whenever the speeds are shown as unavailable.
     */
    @InjectView(R.id.tv_aroma_speed_tips)
    TextView mTvAromaTips;
    @InjectView(R.id.pic_music_loading_slow)
    ImageView mPicSlow;
    @InjectView(R.id.pic_music_loading_middle)
    ImageView mPicMid;
    @InjectView(R.id.pic_music_loading_fast)
    ImageView mPicFast;
    //----------速度值截图----------
    @InjectView(R.id.iv_music_loading_slow)
    ImageView mIvLoadingSlow;
    /**
     * Spinning speed images; aromaSpeedClick makes only the chosen one visible while its change is
     * pending, and updateAromatherapyStatus hides all three again.
     */
    @InjectView(R.id.iv_music_loading_middle)
    ImageView mIvLoadingMiddle;
    @InjectView(R.id.iv_music_loading_fast)
    ImageView mIvLoadingFast;
    //-----------速度值最外层的父布局
    @InjectView(R.id.rl_music_loading_fast)
    RelativeLayout mRlFast;
    /**
     * Tappable speed rows; aromaSpeedClick leaves only the chosen row clickable until a result or
     * a lost connection makes all three clickable again.
     */
    @InjectView(R.id.rl_music_loading_middle)
    RelativeLayout mRlMid;
    @InjectView(R.id.rl_music_loading_slow)
    RelativeLayout mRlSlow;
    /**
     * Diffuser on/off image; it shows the on drawable only when the diffuser is on and the last
     * speed operation succeeded.
     */
    @InjectView(R.id.aroma_iv_pic)
    ImageView mAromaSwitch;//整体的香薰开关图片
    @InjectView(R.id.aroma_cv_aroma)
    CardView mAromaSpped;//最外层的香薰父布局
    @InjectView(R.id.aroma_cv_light)
    CardView mAromaLight;//最外层的灯光父布局

    //***************连接状态提示******************************
    @InjectView(R.id.aroma_connect_status)
    FrameLayout mAromaStatusContainer;

    //***************Time******************************
    @InjectView(R.id.aroma_set_time)
    CardView mAromaOpenSet;//整个定时的父布局

    //***************Key Set***************************
    @InjectView(R.id.center_key_set)
    CardView mCenterKeySet;//整个中央控制的父布局
    /**
     * Lists the enabled centre-key functions built by updateCenterKeySetting; it is made visible
     * only when LanguageUtil.isChiness() is true.
     */
    @InjectView(R.id.center_key_set_tips)
    TextView mCenterKeyValue;//中央控制对应的提示文字

    //*****连接Alexa
    @InjectView(R.id.connect_aroma_light)
    CardView mConnectAid;

    /**
     * Set only when the novice guide is shown in onResume; while it is non-null no further guide
     * is created and the refill reminder request is skipped.
     */
    private CommonDialog commonDialog;

    //******************* Bluetooth Sound Function******************************
    @InjectView(R.id.ble_sound_function)
    CardView mBleSoundFunction;

    /**
     * Diffuser speed last confirmed by the device (or taken from a work-mode reply); CLOSE means
     * off.
     */
    private INoxManager.AromatherapySpeed mAromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;//香薰的速率
    /**
     * Speed requested but not yet confirmed; a successful result 55 copies it into
     * mAromatherapySpeed and a failed one resets it from there.
     */
    private INoxManager.AromatherapySpeed mTempAromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;
    /**
     * Colour types 1 to 10; type minus one indexes scvViewList (types 1 to 9), mLoadList (types 1
     * to 10) and both fixed colour tables (types 1 to 9).
     */
    private final int SCV_COLOR_TYPE_WHITE = 1;
    private final int SCV_COLOR_TYPE_COLD_WHITE = 2;
    private final int SCV_COLOR_TYPE_RED = 3;
    private final int SCV_COLOR_TYPE_ORANGE = 4;
    private final int SCV_COLOR_TYPE_YELLOW = 5;
    private final int SCV_COLOR_TYPE_GREEN = 6;
    private final int SCV_COLOR_TYPE_WATER_BLUE = 7;
    private final int SCV_COLOR_TYPE_BLUE = 8;
    private final int SCV_COLOR_TYPE_PURPLE = 9;
    private final int SCV_COLOR_TYPE_COLORFUL = 10;
    /**
     * Preference key for the last non-closed speed value; readers fall back to 2 when nothing is
     * stored.
     */
    public static final String SP_KEY_AROMA_SPEED = "sp_key_aroma_speed";//香薰的速率的key
    /**
     * The device type is appended to this key, so each device type keeps its own last colour type.
     */
    public static final String VALUE_COLOR_TYPE = "aroma_color_type";//颜色的key
    public static final String VALUE_COLOR_RED = "aroma_colorful_color_red";//红色的key
    public static final String VALUE_COLOR_BLUE = "aroma_colorful_color_blue";//蓝色的key
    public static final String VALUE_COLOR_W = "aroma_colorful_color_w";//w的key
    public static final String VALUE_COLOR_GREEN = "aroma_colorful_color_green";//绿色的key
    /**
     * Selectors for turnOnOffPic; any other value only logs an error.
     */
    private static final int SWITCH_TYPE_LIGHT = 0x1001;//灯的model
    private static final int SWITCH_TYPE_AROMA = 0x1002;//香薰的model
    /**
     * Obtained in initManager on each onResume; click handlers assume it is already set.
     */
    private INoxManager noxManager;
    /**
     * Single mutable light configuration reused by every light command; both the UI thread and
     * SendBrightnessTask write its brightness.
     */
    public NoxLight colorfulLightConfig = new NoxLight();
    /**
     * True once the device reports the light on, through a work-mode reply or a successful result
     * 7001 or 7015.
     */
    public boolean lightOnOff = false;//灯的开关状态
    private boolean aromaOnOff = false;//香薰的开关状态
    private CentralManager centralManager;
    /**
     * Labels for the three centre-key slots, in the same order as the comma-separated flags stored
     * for the centre key.
     */
    private String[] centerValue;//中央键值的控制的数组

    /**
     * Colour type currently applied or being applied; it is saved per device type after every
     * result 7001.
     */
    private int mCurrentColorType = SCV_COLOR_TYPE_WHITE;//当前颜色的状态
    /**
     * Colour type before the last tap; result 7001 restores mCurrentColorType from it when the
     * light fails to open.
     */
    private int mTempColorType = mCurrentColorType;
    private List<SmallCircleView> scvViewList;//颜色小球集合
    private List<ImageView> mLoadList;//loading图标集合
    /**
     * Colours the device reports for types 1 to 9 on device type 0x18, as 0 to 255 values;
     * getColorIndex returns the matching position, which is the colour type minus one. These must
     * stay in step with the byte values in initLightConfig, e.g. -24, -70, 32 masked with 0xff
     * give 232, 186, 32.
     */
    private ColorVo[] mFixColorList_SAB = new ColorVo[]{//固定的颜色集合
            new ColorVo(232, 186, 32),
            new ColorVo(180, 179, 160),
            new ColorVo(255, 9, 6),
            new ColorVo(239, 30, 0),
            new ColorVo(255, 109, 0),
            new ColorVo(159, 255, 0),
            new ColorVo(1, 228, 46),
            new ColorVo(0, 113, 255),
            new ColorVo(182, 0, 168),};

    /**
     * Same table for device type 0x17; for white, -1, 104, 11 from initLightConfig mask to 255,
     * 104, 11, the first entry here.
     */
    private ColorVo[] mFixColorList_SAW = new ColorVo[]{//固定的颜色集合
            new ColorVo(255, 104, 11),
            new ColorVo(255, 109, 147),
            new ColorVo(255, 9, 6),
            new ColorVo(239, 30, 0),
            new ColorVo(255, 109, 0),
            new ColorVo(159, 255, 0),
            new ColorVo(1, 228, 46),
            new ColorVo(0, 113, 255),
            new ColorVo(182, 0, 168),};
    /**
     * 避免onResume时重复获取当前设备状态
     */
    private boolean mConnectedGetWorkMode = false;//是否连接蓝牙并且是从后台切换到前台的状态

    /**
     * Infinite one-second rotation around the view's centre, set up in initData.
     */
    private RotateAnimation animation;//loading旋转动画

    /**
     * Every infinite rotation started by aromaSpeedObjectAnimation; onDestroyView cancels them all
     * so none keep running against destroyed views.
     */
    private List<ObjectAnimator> mRotationAnimators = new ArrayList<>();

    /**
     * Order matters: initData fills mLoadList and the stored brightness that initUI reads, and
     * initEvent attaches the slider listener only after initUI's setProgress, so that first
     * progress change starts no brightness task.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment machinery attaches the returned view.
        View noxFragment = inflater.inflate(R.layout.activity_control_sa, null);
        ButterKnife.inject(this, noxFragment);
        initData();
        initUI();
        initEvent();
        return noxFragment;
    }

    /**
     * Runs on every return to the foreground, so manager callbacks and the receiver are registered
     * here and released in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Must run first, since the steps below and every click handler use noxManager.
        initManager();
        updateCenterKeySetting();//更新中控键
        // The Wi-Fi receiver is not used for device type 0x18; onPause unregisters under the
        // same condition.
        if (mDevice.deviceType != (short)0x18) {
            initReceiver();//初始化wifi状态广播
        }
        //检查是否需要对夜灯进行升级
        if (!CheckUpdateUtil.checkUpdate(mActivity, mDevice.deviceType)) {
            // The guide is shown only when CheckUpdateUtil.checkUpdate returned false and no guide
            // exists yet.
            if (commonDialog == null) {
                //新手引导用户
                commonDialog = SleepUtil.showNoviceGuide("DevicesControlCenterActivity", getActivity(), mDevice);
            }
        }

        //提示补液
        localTime = SPUtils.getWithUserId("aroma_remind_local_time" + mDevice.deviceType, System
                .currentTimeMillis());
        // The stored time defaults to now, so with nothing stored the difference is about 0 and no
        // reminder runs.
        tempTime = System.currentTimeMillis();
        long time = tempTime - localTime;
        // FixTime is 30 days in milliseconds; a stored time at least that old starts the refill
        // reminder request, unless the novice guide is showing.
        if (time >= FixTime) {
            if (commonDialog == null) {
                new AromaRemindTask().execute();
            }
        }

    }
    /**
     * Stored reminder time read in onResume; showAromaDialog checks the gap again with these two
     * values.
     */
    private Long localTime;
    private Long tempTime;
    /**
     * 30 * 24 * 60 * 60 = 2,592,000 still fits in an int, and the final multiply by 1000L widens
     * it to long, giving 2,592,000,000 ms, which would overflow an int.
     */
    private long FixTime = 30 * 24 * 60 * 60 * 1000L;

    /**
     * Registers for Wi-Fi and connectivity broadcasts, but wifiStateReceiver acts only on
     * NETWORK_STATE_CHANGED_ACTION.
     */
    private void initReceiver() {
        //获取wifi状态的变化
        IntentFilter statuIntentFilter = new IntentFilter();
        statuIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        statuIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        statuIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with the unregisterReceiver in onPause, which uses the same device-type
        // condition.
        mActivity.registerReceiver(wifiStateReceiver, statuIntentFilter);


    }



    /**
     * Releases view bindings and stops the looping animators tied to this view hierarchy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
        // Cancelling stops ObjectAnimator.INFINITE loops that would otherwise keep holding their
        // target views.
        for (ObjectAnimator rot : mRotationAnimators) {
            rot.cancel();
        }
        mRotationAnimators.clear();
        if (commonDialog != null) {
            System.gc();
        }
    }

    /**
     * 更新中控键的信息
     */
    private void updateCenterKeySetting() {
        // Flags are stored per device type as comma-separated "true"/"false" values, with all
        // three enabled by default.
        String localResult = SPUtils.getWithUserId("key_center_key_value" + mDevice.deviceType, "true,true,true");
        if (!TextUtils.isEmpty(localResult)) {
            //获取中控键的开关
            String[] split = localResult.split(",");
            StringBuilder sb = new StringBuilder();
            // Position i in the flags selects centerValue[i]; e.g. "true,false,true" appends
            // centerValue[0] and centerValue[2], each followed by a comma.
            for (int i = 0; i < split.length; i++) {
                String item = split[i];
                if (!TextUtils.isEmpty(item)) {
                    if (item.equals("true")) {
                        sb.append(centerValue[i] + ",");
                    }
                }
            }
            // Drops the final comma, so "A,B," becomes "A,B"; when no flag is true the text is
            // cleared instead.
            if (sb.length() > 0) {
                String result = sb.toString();
                String showText = result.toString().substring(0, result.length() - 1);
                mCenterKeyValue.setText(showText);
            } else {
                mCenterKeyValue.setText("");
            }
            // INVISIBLE rather than GONE keeps the text's space in the layout.
            mCenterKeyValue.setVisibility(LanguageUtil.isChiness() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Fetches refill-reminder content from the server off the main thread and shows either a
     * reminder dialog or a tips dialog.
     */
    private class AromaRemindTask extends AsyncTask<Object, Object, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Paired with hideLoading in onPostExecute, which runs only while the activity is
            // alive.
            showLoading();
        }

        @Override
        protected String doInBackground(Object... params) {
            // The request sends the device type and type 2 as form arguments to
            // URL_AROMA_SUPPLIER_H5.
            HashMap<String, Object> args = new HashMap<>();
            args.put("deviceType", mDevice.deviceType);
            args.put("type", 2);
            return NetUtils.post(WebUrlConfig.URL_AROMA_SUPPLIER_H5, args);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The request can outlast the screen, so nothing is touched if the activity is gone.
            if (ActivityUtil.isActivityAlive(mActivity)) {
                hideLoading();

                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        int status = json.optInt("status");
                        // Only status 0 is handled; any other status, an empty result or a JSON
                        // error shows no dialog.
                        if (status == 0) {
                            if (!json.isNull("data")) {
                                JSONArray data = json.optJSONArray("data");

                                // Only the first element of data is used; an empty array falls
                                // through to the tips dialog, as does a null data field.
                                if (data.length() > 0) {
                                    JSONObject dataObj = (JSONObject) data.get(0);
                                    String content = null, contentStatus = null, imageUrl = null, name = null;
                                    if (!dataObj.isNull("content")) {
                                        content = dataObj.optString("content");
                                    }
                                    if (!dataObj.isNull("contentStatus")) {
                                        contentStatus = dataObj.optString("contentStatus");
                                    }
                                    if (!dataObj.isNull("imageUrl")) {
                                        imageUrl = dataObj.optString("imageUrl");
                                    }
                                    if (!dataObj.isNull("name")) {
                                        name = dataObj.optString("name");
                                    }
                                    // The content field is passed as the page URL argument of the
                                    // reminder dialog.
                                    showAromaDialog(name, imageUrl, content);
                                } else {
                                    //提示用户没有数据
                                    DialogUtil.createAromaRemindTipsDialog(mActivity, mActivity.getString(R.string.sa_alert2), mActivity.getString(R.string.Ok_i_know),mDevice.deviceType);
                                }

                            } else {
                                //提示用户没有数据
                                DialogUtil.createAromaRemindTipsDialog(mActivity, mActivity.getString(R.string.sa_alert2), mActivity.getString(R.string.Ok_i_know),mDevice.deviceType);
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only logged, so the loading indicator is already
                        // hidden and no dialog appears.
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Repeats the 30-day check using the times captured in onResume, so the dialog appears only
     * when that gap still holds.
     */
    private void showAromaDialog(String name, String imageUrl, String h5Url) {
        long time = tempTime - localTime;
        if (time >= FixTime) {
            DialogUtil.showAromaRemindDialog(mActivity, imageUrl, h5Url, name, getString(R.string.content_more), getString(R.string.sa_alert1),mDevice.deviceType);

        }
    }

    /**
     * Undoes the registrations made in onResume, in the same device-type cases.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (noxManager != null) {
            noxManager.unRegistCallBack(callBack);
        }
        if (centralManager != null) {
            centralManager.unRegistCallBack(centerCallBack);

        }
        // The receiver was registered only for types other than 0x18, and unregistering one that
        // was never registered throws, hence the matching condition.
        if (mDevice.deviceType != (short) 0x18 && wifiStateReceiver != null) {
            mActivity.unregisterReceiver(wifiStateReceiver);
        }
    }

    /**
     * 初始化链接的时候的管理器
     */
    private void initManager() {
        // The central manager is registered with a callback whose methods are empty.
        centralManager= SceneUtils.getCenteralManager(mActivity,100);
        centralManager.registCallBack(centerCallBack, TAG);

        noxManager = (INoxManager) DeviceManager.getManager(mActivity, mDevice);
        noxManager.registCallBack(callBack, TAG);
        // When already connected, the callback is invoked directly so the connected path
        // (work-mode query, banner removal) runs without waiting for a state change.
        if (noxManager.isConnected()) {
            mConnectedGetWorkMode = true;//每次连接上之后才去查询设备状态
            if (callBack != null) {
                // Passes the manager's current state, which this branch has just found to be
                // connected.
                callBack.onStateChange(noxManager, TAG, noxManager.getConnectionState());
            }
            //检查夜灯的升级
            CheckUpdateUtil.checkUpdate(mActivity, mDevice.deviceType);
        } else {
            // Set in both branches; the disconnect branch of callBack clears it.
            mConnectedGetWorkMode = true;
            //连接的设备
            connectDevice();
        }
    }

    /**
     * No-op callback; registering it on the central manager in initManager has no effect on this
     * screen.
     */
    private BaseCallback centerCallBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE connectionState) {

        }

        @Override
        public void onDataCallback(CallbackData callbackData) {

        }

    };
    /**
     * Streams brightness while dragging: touch start creates and starts a SendBrightnessTask,
     * progress changes queue values at most once per 100 ms, and touch end passes the final value
     * to stopTask.
     */
    private SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
        int delay = 100;
        private SendBrightnessTask sendBrightnessTask;

        // A new task is started for each drag, replacing any task created earlier by
        // onProgressChanged.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            delay = 0;
            sendBrightnessTask = new SendBrightnessTask();
            sendBrightnessTask.start();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The final progress is raised to 1 if it is 0, so stopTask never receives 0.
            int progress = seekBar.getProgress();
            if (progress == 0) {
                progress = 1;
            }
            sendBrightnessTask.stopTask(progress);
        }

        // Also fires for programmatic setProgress calls; in that case the task is created but not
        // started, so queued values are not sent and the next drag replaces the task.
        @Override
        public void onProgressChanged(SeekBar seekBar, int curBrightness, boolean fromUser) {
            if (curBrightness == 0) {
                curBrightness = 1;
            }
            seekBarVisible(curBrightness);//根据进度值,替换音量和亮度值的图标
            // Guards against a progress change arriving before any drag has created a task.
            if (sendBrightnessTask == null) {
                sendBrightnessTask = new SendBrightnessTask();
            }
            long currentTime = System.currentTimeMillis();
            // Throttle shared through lastTime: with changes at 0, 50 and 120 ms after the last
            // send, only the one at 120 ms is queued, since 120 > 100.
            if (currentTime - lastTime > 100L) {
                sendBrightnessTask.addValue(curBrightness);
                lastTime = currentTime;
                LogUtil.d("onProgressChanged2=======" + curBrightness);
            }
            seekBarVisible(curBrightness);
        }


    };

    private void initEvent() {
        mSb.setOnSeekBarChangeListener(changeListener);
    }

    /**
     * Sets the starting look before any device state arrives: light and speed controls dimmed,
     * slider at the stored brightness.
     */
    private void initUI() {
        mLayout.setVisibility(View.GONE);//随灯光旁边的onkey开关
        initCircles();
        mUniteControl.setTag(getString(R.string.sa_on));
        updateLightSeekBar(colorfulLightConfig.brightness);
        // Both sections start dimmed; turnOnOffPic brightens them when the device reports them on.
        light30Percent(true);//初始化底部的按钮
        aromaSpped30Percent(true);
        //一开始就加载动画
        aromaSpeedObjectAnimation(mIvLoadingFast);
        // The speed spinners rotate from the start; their visibility alone decides when they are
        // seen.
        aromaSpeedObjectAnimation(mIvLoadingMiddle);
        aromaSpeedObjectAnimation(mIvLoadingSlow);
        //不同设备的连接说明链接
        if (mDevice.deviceType == (short) 0x18) {
            // For device type 0x18 the Alexa card is hidden and a different connection-help page
            // is used.
            mConnectAid.setVisibility(View.GONE);
            mConnectUrl = SleepUtil.getDescUrl("sa1001_2_connect_fail");
        } else {
            mConnectUrl = SleepUtil.getDescUrl("fragrance1001_connect_fail");
        }
        // The Bluetooth sound function card is shown only for device types other than 0x18.
        if (mDevice.deviceType == (short) 0x18) {
            mBleSoundFunction.setVisibility(View.GONE);
        } else {
            mBleSoundFunction.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starts an endless 0 to 359 degree rotation lasting one second per turn with no easing, and
     * records it for cancelling in onDestroyView.
     */
    private void aromaSpeedObjectAnimation(ImageView iv) {
        ObjectAnimator rot = ObjectAnimator.ofFloat(iv, "rotation", 0, 359);
        rot.setInterpolator(new LinearInterpolator());
        rot.setDuration(1000);
        rot.setRepeatCount(ObjectAnimator.INFINITE);
        rot.start();
        mRotationAnimators.add(rot);
    }

    /**
     * 初始化颜色小球
     */
    private void initCircles() {
        // The list order must match the colour type constants, since callers index it with type
        // minus one.
        scvViewList = new ArrayList<>();
        scvViewList.add(mScvWhite);
        scvViewList.add(mScvColdWhite);
        scvViewList.add(mScvRed);
        scvViewList.add(mScvOrange);
        scvViewList.add(mScvYellow);
        scvViewList.add(mScvGreen);
        scvViewList.add(mScvWaterBlue);
        scvViewList.add(mScvBlue);
        scvViewList.add(mScvPurple);
        // Full-opacity circle colours; light30Percent resets the same colours in both its
        // branches.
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

    /**
     * 初始化数据
     */
    private void initData() {

        // Three labels in the order used by the stored centre-key flags.
        centerValue = new String[]{getString(R.string.scene_lamplight), getString(R.string.select_music), getString(R.string.sa),};
        // The stored speed defaults to 2 when nothing was saved and is narrowed to a byte before
        // conversion.
        byte aromaSpeed = SPUtils.getWithUserId(SP_KEY_AROMA_SPEED, 2).byteValue();
        mAromatherapySpeed = INoxManager.AromatherapySpeed.fromValue(aromaSpeed);
        int brightess;
        Device device = getDevice();
        // Brightness defaults to 100 with no device or device type 0; otherwise it is read from
        // mSp under the device type as a decimal string, e.g. 0x18 is stored under "24".
        if (device == null) {
            brightess = 100;
        } else {
            if (device.deviceType != 0) {
                brightess = mSp.getInt("" + device.deviceType, 100);
            } else {
                brightess = 100;
            }
            // Colour type defaults to 1 (white); initLightConfig then fills colorfulLightConfig
            // for it.
            mCurrentColorType = SPUtils.getWithUserId(VALUE_COLOR_TYPE + device.deviceType, 1);
            initLightConfig(mCurrentColorType);
        }
        // Set after initLightConfig, so the brightness found above decides the starting value.
        colorfulLightConfig.brightness = (byte) brightess;
        colorfulLightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
        //初始化旋转动画
        animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);//设置动画持续时间
        animation.setRepeatCount(RotateAnimation.INFINITE);//设置重复次数
        animation.setInterpolator(new LinearInterpolator());//不停顿
        // Icons in colour type order 1 to 10; showLoadAnimation pairs index i with scvViewList
        // index i for the first nine.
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
        // All ten icons spin forever from the start; showLoadAnimation only toggles their
        // visibility.
        for (int i = 0; i < mLoadList.size(); i++) {
            aromaSpeedObjectAnimation(mLoadList.get(i));
        }
    }

    /**
     * 显示或隐藏颜色的loading动画
     *
     * @param type 颜色类型
     */
    private void showLoadAnimation(int type, boolean isShowOrClear) {
        // With isShowOrClear true, shows the spinner for the given type for up to 15 s and locks
        // the other circles; with false, hides all spinners and unlocks and shows every circle.
        for (int i = 0; i < mLoadList.size(); i++) {
            final ImageView imageView = mLoadList.get(i);
            // Indices 0 to 8 have a matching circle; index 9 belongs to the colourful mode and is
            // handled in the branch below.
            if (i < mLoadList.size() - 1) {
                final SmallCircleView circleView = scvViewList.get(i);
                if (isShowOrClear) {
                    // Type 3 (red) selects index 2: its spinner becomes visible and is hidden
                    // after 15000 ms if no result has cleared it earlier.
                    if (type - 1 == i) {
                        imageView.setVisibility(View.VISIBLE);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (ActivityUtil.isActivityAlive(mActivity)) {
                                    imageView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }, 15000);
                    } else {
                        // Other spinners are hidden through a zero-delay post, so the hide runs
                        // after the current message finishes.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (ActivityUtil.isActivityAlive(mActivity)) {
                                    imageView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }, 0);
                        // Locks the other circles and the colourful button while a colour change
                        // is pending; the clear branch below unlocks them.
                        circleView.setClickable(false);
                        mIvColorful.setClickable(false);
                    }
                } else {
                    // Clear path, reached from turnOnOffPic and on disconnect; restores visibility
                    // and clicks for every circle.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ActivityUtil.isActivityAlive(mActivity)) {
                                imageView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }, 0);
                    circleView.setVisibility(View.VISIBLE);
                    circleView.setClickable(true);
                    mIvColorful.setClickable(true);
                }
            } else if (i == mLoadList.size() - 1) {
                // Index 9 is the colourful-mode spinner, chosen when type is 10.
                if (isShowOrClear) {
                    // For the colourful type the spinner shows for up to 15 s, and if the device
                    // is still not connected then, the colourful icon is reset.
                    if (type - 1 == i) {
                        imageView.setVisibility(View.VISIBLE);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (ActivityUtil.isActivityAlive(mActivity)) {
                                    // The fragment may have been detached during the 15 s wait, so
                                    // the callback stops before touching views.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // A connection that never came up means the colourful mode was
                                    // not applied, so its selected icon is cleared.
                                    if (noxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                                        switchStreamerIcon(false);
                                    }
                                    imageView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }, 15000);
                        // Keeps every colour circle visible while the colourful mode is pending.
                        for (int j = 0; j < scvViewList.size(); j++) {
                            SmallCircleView view = scvViewList.get(j);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (ActivityUtil.isActivityAlive(mActivity)) {
                                    imageView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }, 0);
                        // For any plain colour type, the colourful button stays visible while its
                        // spinner is hidden.
                        mIvColorful.setVisibility(View.VISIBLE);
                    }
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ActivityUtil.isActivityAlive(mActivity)) {
                                imageView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }, 0);
                    mIvColorful.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * One handler for every bound click; each case either delegates to a control method or opens
     * another screen.
     */
    @Override
    @OnClick({R.id.aroma_iv_pic, R.id.light_iv_pic, R.id.scv_white, R.id.scv_cold_white, R.id.scv_red, R.id.scv_orange,
            R.id.scv_yellow, R.id.scv_green, R.id.scv_water_blue, R.id.scv_blue, R.id.scv_purple, R.id.iv_colorful,
            R.id.bt_unite_control,
            R.id.rl_music_loading_fast, R.id.rl_music_loading_middle, R.id.rl_music_loading_slow, R.id.aroma_set_time,
            R.id.center_key_set,R.id.ble_sound_function, R.id.connect_aroma_light})
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.aroma_iv_pic:
                //香薰的开关状态图片
                aromaControl();
                break;
            case R.id.light_iv_pic:
                //灯光的开关状态图片
                lightControl();
                break;
            case R.id.scv_white:
                //颜色点击======白色
                ScvClickEvent(SCV_COLOR_TYPE_WHITE);
                break;
            case R.id.scv_cold_white:
                //颜色点击======冷白
                ScvClickEvent(SCV_COLOR_TYPE_COLD_WHITE);
                break;
            case R.id.scv_red:
                //颜色点击========红色
                ScvClickEvent(SCV_COLOR_TYPE_RED);
                break;
            case R.id.scv_orange:
                //颜色点击=========橘色
                ScvClickEvent(SCV_COLOR_TYPE_ORANGE);
                break;
            case R.id.scv_yellow:
                //颜色点击========黄色
                ScvClickEvent(SCV_COLOR_TYPE_YELLOW);
                break;
            case R.id.scv_green:
                //颜色点击========绿色
                ScvClickEvent(SCV_COLOR_TYPE_GREEN);
                break;
            case R.id.scv_water_blue:
                //颜色======水蓝
                ScvClickEvent(SCV_COLOR_TYPE_WATER_BLUE);
                break;
            case R.id.scv_blue:
                //颜色======蓝色
                ScvClickEvent(SCV_COLOR_TYPE_BLUE);
                break;
            case R.id.scv_purple:
                //颜色=======紫色
                ScvClickEvent(SCV_COLOR_TYPE_PURPLE);
                break;
            case R.id.iv_colorful:
                //流光被点击
                if (!isStreamerOnOff) {
                    // Taps on the colourful button are ignored while the colourful mode is already
                    // on.
                    ScvClickEvent(SCV_COLOR_TYPE_COLORFUL);
                }
                break;
            case R.id.bt_unite_control:
                //一键开关
                oneKeyControl();
                break;

            // The chosen speed is stored as pending first, so result 55 can commit it or roll it
            // back.
            case R.id.rl_music_loading_fast:
                //点击快速度序列
                mTempAromatherapySpeed = INoxManager.AromatherapySpeed.FAST;
                aromaSpeedClick(mTempAromatherapySpeed);

                break;
            case R.id.rl_music_loading_middle:
                //点击中速度序列
                mTempAromatherapySpeed = INoxManager.AromatherapySpeed.COMMON;
                aromaSpeedClick(mTempAromatherapySpeed);

                break;
            case R.id.rl_music_loading_slow:
                //点击慢速度序列
                mTempAromatherapySpeed = INoxManager.AromatherapySpeed.SLOW;
                aromaSpeedClick(mTempAromatherapySpeed);

                break;
            case R.id.aroma_set_time:
                //点击了定时设置
                aromaTimeSet();

                break;
            case R.id.center_key_set:
                //点击设置设置中控键的按键
                centerKeySet();

                break;
            case R.id.ble_sound_function:
                //蓝牙功能设置
                Intent blueToothIntent = new Intent(mActivity, BleFunctionActivity.class);
                // Passes the device and status 1 to the Bluetooth function screen.
                blueToothIntent.putExtra("extra_device", mDevice);
                blueToothIntent.putExtra(BleFunctionActivity.EXTRA_STATUS, 1);
                startActivity(blueToothIntent);
                break;
            case R.id.connect_aroma_light:
                //连接Alexa
                connectAromaLight();

                break;

        }

    }

    /**
     * 对lightAndAromaSpeed进行一键操作
     */
    private void oneKeyControl() {
        // The device action runs only when jugetBeforeDeviceOpt returns false, the same gate the
        // other handlers use as an early return.
        if (!DialogUtil.jugetBeforeDeviceOpt(mActivity, mDevice.deviceType,null,null)) {
            String tag = (String) mUniteControl.getTag();
            // The tag is compared with the sa_on string, which initUI and updateOneKeyButton set,
            // so the button opens when both parts are off and closes otherwise.
            if (tag.equals(getString(R.string.sa_on))) {
                //点击了开关按钮
                //对于灯光的操作
                initLightConfig(mCurrentColorType);
                //对于香薰速率的操作
                byte aromaSpeed = SPUtils.getWithUserId(SP_KEY_AROMA_SPEED, 2).byteValue();
                // Refills colorfulLightConfig for the current colour and uses the last saved
                // speed; result 7015 later reads the same saved speed to update the display.
                noxManager.onekeyOpen(INoxManager.SleepAidCtrlMode.LIGHT, INoxManager.AromatherapySpeed.fromValue(aromaSpeed), colorfulLightConfig);
            } else {
                // Result 7016 resets the light, colour selection and speed display.
                noxManager.onekeyClose(INoxManager.SleepAidCtrlMode.LIGHT);
            }
        }

    }

    /**
     * 点击了香薰速率
     */
    private void aromaSpeedClick(INoxManager.AromatherapySpeed aromatherapySpeed) {
        // A true result from jugetBeforeDeviceOpt blocks the change.
        if (DialogUtil.jugetBeforeDeviceOpt(mActivity, mDevice.deviceType,null,null)) {
            return;
        }
        // Tapping the speed already in effect sends nothing.
        if (mAromatherapySpeed != aromatherapySpeed) {
            if (noxManager == null) {
                return;
            }
            // Only the chosen row stays clickable and only its spinner shows, until
            // updateAromatherapyStatus re-enables all rows after a result.
            if (aromatherapySpeed == INoxManager.AromatherapySpeed.FAST) {
                mRlFast.setClickable(true);
                mRlMid.setClickable(false);
                mRlSlow.setClickable(false);
                mIvLoadingMiddle.setVisibility(View.INVISIBLE);//中标图标不见
                mIvLoadingSlow.setVisibility(View.INVISIBLE);
                mIvLoadingFast.setVisibility(View.VISIBLE);

            } else if (aromatherapySpeed == INoxManager.AromatherapySpeed.COMMON) {
                mRlFast.setClickable(false);
                mRlMid.setClickable(true);
                mRlSlow.setClickable(false);
                mIvLoadingFast.setVisibility(View.INVISIBLE);
                mIvLoadingMiddle.setVisibility(View.VISIBLE);
                mIvLoadingSlow.setVisibility(View.INVISIBLE);
            } else if (aromatherapySpeed == INoxManager.AromatherapySpeed.SLOW) {
                mRlFast.setClickable(false);
                mRlMid.setClickable(false);
                mRlSlow.setClickable(true);
                mIvLoadingFast.setVisibility(View.INVISIBLE);
                mIvLoadingMiddle.setVisibility(View.INVISIBLE);//中标图标不见
                mIvLoadingSlow.setVisibility(View.VISIBLE);
            }
            // Sends the speed, or starts a reconnect when the device is not connected.
            aromaDiffusionSpeed(aromatherapySpeed);
        }
    }

    /**
     * 连接Alexa
     */
    private void connectAromaLight() {
        // Opens the Alexa help page in the web view, with flags for a raw URL and a title bar.
        Intent intent = new Intent(mActivity, WebViewActivity.class);
        intent.putExtra("extra_url", SleepUtil.getDescUrl("fragrance1001_connect_alexa"));
        intent.putExtra("extra_need_host", false);//直接加载的原生界面的URL
        intent.putExtra("extra_describe_url", true);//显示的是顶部标题
        startActivity(intent);
    }

    /**
     * 点击了中控键设置
     */
    private void centerKeySet() {
        // Passes the device and this fragment's TAG as the caller to the centre-key settings
        // screen.
        Intent intent = new Intent(mActivity, AromaLightCenterKeySetActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", mDevice);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // updateCenterKeySetting rereads the stored flags in onResume when this screen comes back.
        intent.putExtra("extra_from", TAG);
        mActivity.startActivity(intent);
    }

    /**
     * 点击了定时
     */
    private void aromaTimeSet() {
        // Opens the timer screen with the current device in the bundle.
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device", mDevice);
        startActivityWithBundle(AromaLightTimingOpenActivity.class, bundle);
    }


    /**
     * 设置香薰的速率
     */
    private void aromaDiffusionSpeed(INoxManager.AromatherapySpeed aromatherapySpeed) {
        // Sends the speed command only while connected.
        LogUtil.eThrowable(TAG, "打开香薰=========== 速率:" + aromatherapySpeed);
        // Not connected: all speed rows are made clickable again, the connecting banner is shown
        // and a connection is requested, but no speed is sent, so the user must tap again.
        if (noxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
            mRlFast.setClickable(true);
            mRlMid.setClickable(true);
            mRlSlow.setClickable(true);
            //设置提示信息
            SleepUtil.setView(getActivity(), mAromaStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                @Override
                public void ConnectStataus(View view) {
                    initConnecting(view);
                }
            });
            // The connecting banner also schedules another connect attempt 15 s later through
            // initConnecting.
            noxManager.connectDevice();
            return;
        }

        // The reply is handled as type 55 in callBack.
        noxManager.aromatherapyStart(INoxManager.SleepAidCtrlMode.LIGHT, aromatherapySpeed);
    }

    /**
     * 点击了香薰按钮
     */
    private void aromaControl() {
        // Toggles the diffuser based on aromaOnOff, which only device replies change.
        if (DialogUtil.jugetBeforeDeviceOpt(mActivity, mDevice.deviceType,null,null)) {
            return;
        }

        LogUtil.eThrowable(TAG, "香薰开关操作========== 当前状态:" + (aromaOnOff ? "开" : "关"));
        // Off: starts at the last saved speed, default 2, and records it as pending so result 55
        // can confirm it.
        if (!aromaOnOff) {
            byte aromaSpeed = SPUtils.getWithUserId(SP_KEY_AROMA_SPEED, 2).byteValue();
            // The pending speed must equal the one sent, or a successful result would display a
            // different speed.
            mTempAromatherapySpeed = INoxManager.AromatherapySpeed.fromValue(aromaSpeed);
            noxManager.aromatherapyStart(INoxManager.SleepAidCtrlMode.LIGHT, INoxManager.AromatherapySpeed.fromValue(aromaSpeed));
        } else {
            //对于香薰的关闭速度为close
            mTempAromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;
            // Closing records CLOSE as pending, so a successful result 55 turns the display off.
            noxManager.aromatherapyStop(INoxManager.SleepAidCtrlMode.LIGHT);
        }
    }

    /**
     * 点击了灯光的开关
     */
    private void lightControl() {
        // Opens or closes the light with the current colorfulLightConfig; results 7001 and 7002
        // update the switch.
        if (DialogUtil.jugetBeforeDeviceOpt(mActivity, mDevice.deviceType,null,null)) {
            return;
        }

        // The direction depends on lightOnOff, which changes only through device replies.
        if (!lightOnOff) {
            noxManager.lightOpen(colorfulLightConfig);
        } else {
            noxManager.lightClose(colorfulLightConfig);
        }
    }

    /**
     * Colour as three 0 to 255 components; used to look up a reported colour in the fixed tables
     * by value.
     */
    private class ColorVo {
        int r;
        int g;
        int b;

        public ColorVo() {
        }

        public ColorVo(int r, int g, int b) {
            this.r = r;
            this.g = g;
            this.b = b;
        }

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

        /**
         * Equal when all three components match; getColorIndex depends on this because it compares
         * a new instance with table entries.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ColorVo colorVo = (ColorVo) o;

            if (r != colorVo.r) return false;
            if (g != colorVo.g) return false;
            return b == colorVo.b;

        }

        /**
         * Combines components with the usual multiplier 31, consistent with equals: (1, 2, 3)
         * gives (1 * 31 + 2) * 31 + 3 = 1026.
         */
        @Override
        public int hashCode() {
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
     * 对于颜色的点击
     */
    private void ScvClickEvent(int currentColorType) {
        // Handles a colour tap: when disconnected it highlights the tapped choice and requests a
        // connection; when connected it records the previous type and sends the new colour.
        if (DialogUtil.jugetBeforeDeviceOpt(mActivity, mDevice.deviceType,null,null)) {
            return;
        }

        if (noxManager == null) {
            return;
        }
        if (noxManager == null) {
            return;
        }

        // Without a connection the tapped colour is not applied; mCurrentColorType keeps its old
        // value.
        if (noxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
            //设置提示信息
            SleepUtil.setView(getActivity(), mAromaStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                @Override
                public void ConnectStataus(View view) {
                    initConnecting(view);
                }
            });
            // Sends the current, not the tapped, colour.
            setColorAndLightness(mCurrentColorType);
            // Highlights the tapped circle, or the colourful icon for type 10.
            if (currentColorType != SCV_COLOR_TYPE_COLORFUL) {
                updateSmallCircleView(currentColorType - 1);
                switchStreamerIcon(false);
            } else {
                switchStreamerIcon(true);
            }
            // Requests a connection; callBack shows the banner changes as the state moves.
            noxManager.connectDevice();

            return;
        }
        //只有连接的时候可以发命令
        switchStreamerIcon(false);
        // The old type is kept so a failed result 7001 can restore it, e.g. white (1) to red (3)
        // stores 1 here.
        mTempColorType = mCurrentColorType;
        mCurrentColorType = currentColorType;
        setColorAndLightness(mCurrentColorType);
        // Shows the chosen spinner and locks the other circles until a result clears them or 15 s
        // pass.
        showLoadAnimation(mCurrentColorType, true);

    }

    /**
     * 流光的切换
     *
     * @param status
     */
    private void switchStreamerIcon(boolean status) {
        // Swaps the colourful button between its selected and normal drawables.
        if (status) {
            mIvColorful.setImageResource(R.drawable.index_control_aroma_light_btn_liuguang_sel);
        } else {
            mIvColorful.setImageResource(R.drawable.index_control_aroma_light_btn_liuguang);
        }

    }

    /**
     * 更新小的点
     */
    private void updateSmallCircleView(int i) {
        // Index i selects exactly one circle; -1 or any index past 8, such as 9 for the colourful
        // type, selects none.
        LogUtil.d("当前的I====" + i);
        for (int j = 0; j < scvViewList.size(); j++) {
            // Each circle is told whether it is the selected one, so at most one stays selected.
            scvViewList.get(j).CircleClick(i == j);
        }
        // -1 marks no colour at all, so the colourful icon is cleared too.
        if (i == -1) {
            switchStreamerIcon(false);
        }
    }

    /**
     * 更换灯光和香薰速度显示图片
     */
    private void turnOnOffPic(int type, boolean status) {
        // Every switch update first clears the colour spinners and unlocks the circles.
        showLoadAnimation(mCurrentColorType, false);//隐藏动画
        if (type == SWITCH_TYPE_LIGHT) {
            // The light controls are dimmed whenever the light is off.
            light30Percent(status ? false : true);
            if (status) {
                // Turning the light on clears the colourful flag; updateStatus sets it again
                // afterwards when the device reports colourful mode.
                isStreamerOnOff = false;
                mLightSwitch.setImageResource(R.drawable.index_control_aroma_light_btn_close);
            } else {
                mLightSwitch.setImageResource(R.drawable.index_control_aroma_light_btn_off);
            }
        } else if (type == SWITCH_TYPE_AROMA) {
            LogUtil.eThrowable(TAG, "更新香薰开关============ status:" + status);
            aromaSpped30Percent(status ? false : true);
            // The diffuser shows as on only if its last operation succeeded; a failed result 55
            // makes this false even when a speed is set.
            status = status && mAromaSpeedOptResult;
            if (status) {
                mAromaSwitch.setImageResource(R.drawable.index_control_aroma_light_btn_close);
            } else {
                mAromaSwitch.setImageResource(R.drawable.index_control_aroma_light_btn_off);
            }
        } else {
            LogUtil.d("传值错误，检查下  error ,check your data again");
        }
    }

    /**
     * 设置香薰为30%的透明度
     */
    private void aromaSpped30Percent(boolean dimmed) {
        // With dimmed set, all three speed images and their labels are shown at 30%; otherwise
        // only the images are restored and updateAromaSpeedUI sets the label colours.
        if (dimmed) {
            mPicFast.setAlpha(0.3f);
            mPicMid.setAlpha(0.3f);
            mPicSlow.setAlpha(0.3f);
            mTvFast.setTextColor(getResources().getColor(R.color.COLOR_4_30));
            mTvMid.setTextColor(getResources().getColor(R.color.COLOR_4_30));
            mTvSlow.setTextColor(getResources().getColor(R.color.COLOR_4_30));
            mTvAromaTips.setTextColor(getResources().getColor(R.color.COLOR_3_30));
        } else {
            // Images return to full opacity here; label colours are left for updateAromaSpeedUI.
            mPicFast.setAlpha(1.0f);
            mPicMid.setAlpha(1.0f);
            mPicSlow.setAlpha(1.0f);
        }
    }

    /**
     * True while the device reports colourful mode with the light on; a tap on the colourful
     * button does nothing while it is set.
     */
    private boolean isStreamerOnOff = false;

    /**
     * 设置灯光的颜色为30%的不透明度
     */
    private void light30Percent(boolean dimmed) {
        // Dims or restores the colour circles, the colourful button, the slider icons and the
        // slider drawables together.
        if (dimmed) {
            // Alpha 0x4D is 77 of 255, about 30%, the same level as the 0.3f view alphas below.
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
            mIvColorful.setAlpha(1.0f);
            ivVolume.setAlpha(1.0f);
            ivBrightness.setAlpha(1.0f);
            mSb.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg));
            mSb.setThumb(getResources().getDrawable(R.drawable.icon_seekbar_100));

        }
    }

    /**
     * 根据进度条值进行显示图片的切换
     *
     * @param curBrightness
     */
    public void seekBarVisible(int curBrightness) {

        // Progress 1, the lowest value the slider code sends, shows the volume icon; any other
        // value shows the brightness icon.
        if (curBrightness == 1) {
            ivVolume.setVisibility(View.VISIBLE);
            ivBrightness.setVisibility(View.GONE);
        } else {
            ivVolume.setVisibility(View.GONE);
            ivBrightness.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置颜色小球是否可点击
     *
     * @param b
     */
    private void initSmallCircleClickableOrNot(boolean b) {
        // Sets clickability for all colour circles and the colourful button in one call.
        for (int i = 0; i < scvViewList.size(); i++) {
            scvViewList.get(i).setClickable(b);
        }
        mIvColorful.setClickable(b);
    }

    /**
     * 更新一键操作按钮状态
     */
    private void updateOneKeyButton() {
        //根据开关更新状态
        if (lightOnOff || aromaOnOff) {
            //随灯光旁边的onkey开关按键已开启
            mUniteControl.setText(R.string.sa_off);
            // The tag, not the label, is what oneKeyControl checks, so both are updated together.
            mUniteControl.setTag(getString(R.string.sa_off));
        } else {
            //随灯光旁边的onkey开关按键已关闭
            mUniteControl.setText(R.string.sa_on);
            mUniteControl.setTag(getString(R.string.sa_on));

        }
    }

    /**
     * 更新数据
     *
     * @param noxWorkMode
     */
    private void updateStatus(NoxWorkMode noxWorkMode) {
        // Applies a full work-mode reply: light switch and colour, diffuser speed, then the
        // one-key button.
        if (noxWorkMode == null) {
            return;
        }

        if (noxWorkMode.light != null) {
            //代表是否开启灯控模式的开关状态
            lightOnOff = noxWorkMode.light.lightFlag == 1;
            // Light on means lightFlag equals 1; the switch image is updated before the colour
            // selection below.
            turnOnOffPic(SWITCH_TYPE_LIGHT, lightOnOff);//跟新灯光的开关按钮
            // lightMode 2 is colourful mode; the colourful flag and icon follow lightFlag.
            if (noxWorkMode.light.lightMode == 2) {//流光模式
                isStreamerOnOff = (noxWorkMode.light.lightFlag == 1 ? true : false);
                switchStreamerIcon(isStreamerOnOff);
            } else {
                // Fixed colour mode: the reported components are matched against the device type's
                // table to find the circle to select.
                ColorVo tempColor = new ColorVo();
                // Masking with 0xff maps a signed byte back to 0 to 255, e.g. -24 becomes 232, to
                // match the table values.
                tempColor.r = noxWorkMode.light.r & 0xff;
                tempColor.g = noxWorkMode.light.g & 0xff;
                tempColor.b = noxWorkMode.light.b & 0xff;
                // -1 when the colour is not in the table or the device type is neither 0x18 nor
                // 0x17, which deselects every circle.
                int tempIndex = getColorIndex(tempColor);
                updateSmallCircleView(tempIndex);
            }

        }

        // Both the confirmed and pending speeds take the reported value, so no stale pending
        // change survives a reply.
        mAromatherapySpeed = noxWorkMode.aromatherapySpeed;
        mTempAromatherapySpeed = noxWorkMode.aromatherapySpeed;
        LogUtil.eThrowable(TAG, "工作模式============ 香薰速率:" + mAromatherapySpeed);
        if (mAromatherapySpeed != null) {
            // A reported speed counts as a successful operation, so the diffuser shows as on
            // whenever the speed is not CLOSE.
            mAromaSpeedOptResult = true;
            updateAromatherapyStatus(mAromatherapySpeed);//跟新香薰的开关状态值
        }

        //更新onekey按钮
        updateOneKeyButton();

    }

    /**
     * 更新亮度
     *
     * @param lightBrightness
     */
    private void updateLightSeekBar(int lightBrightness) {
        // setProgress also reaches changeListener.onProgressChanged, which may queue the value on
        // a task that has not been started.
        seekBarVisible(lightBrightness);
        mSb.setProgress(lightBrightness);
    }

    /**
     * 描述 : 更新香薰的开关状态和速率显示，速率不为关闭时在本地保存最后一次的速率
     *
     * @param aromatherapySpeed
     */
    private void updateAromatherapyStatus(INoxManager.AromatherapySpeed aromatherapySpeed) {
        // Shows the diffuser state and speed, re-enables the speed rows and stops their spinners,
        // and saves any speed other than CLOSE.
        aromaOnOff = aromatherapySpeed != INoxManager.AromatherapySpeed.CLOSE;
        turnOnOffPic(SWITCH_TYPE_AROMA, aromaOnOff);//更新香薰的开关按钮
        //速率的颜色按钮可点击
        mRlFast.setClickable(true);
        // Re-enables all three rows that aromaSpeedClick had narrowed to the chosen one.
        mRlMid.setClickable(true);
        mRlSlow.setClickable(true);
        //速率的颜色按钮动画隐藏
        mIvLoadingFast.setVisibility(View.GONE);
        mIvLoadingMiddle.setVisibility(View.GONE);
        mIvLoadingSlow.setVisibility(View.GONE);
        //对于速率的样式的更新
        updateAromaSpeedUI(aromatherapySpeed);
        // Adding 0 makes the value an int expression for saveWithUserId; it is read back with
        // byteValue() where the speed is restored.
        if (aromatherapySpeed != INoxManager.AromatherapySpeed.CLOSE) {
            SPUtils.saveWithUserId(SP_KEY_AROMA_SPEED, aromatherapySpeed.value + 0);//保存最后一次点击的香薰的速率
        }
    }

    /**
     * Result of the last diffuser operation; it decides the selected drawables and whether the
     * diffuser switch shows as on.
     */
    private boolean mAromaSpeedOptResult = false;//香薰速率的操作是否成功

    /**
     * 描述 : 设备已连接或香薰操作成功时展示当前速率，否则显示为30%透明
     *
     * @param aromatherapySpeed
     */
    private void updateAromaSpeedUI(INoxManager.AromatherapySpeed aromatherapySpeed) {
        // Shows the real speed state when connected or after a successful operation; otherwise
        // every speed control is dimmed.
        if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED || mAromaSpeedOptResult) {
            //直接显示速率的状态
            mPicFast.setVisibility(View.VISIBLE);
            mPicMid.setVisibility(View.VISIBLE);
            mPicSlow.setVisibility(View.VISIBLE);
            //定义初始化的状态下的颜色和图片
            if (aromatherapySpeed == INoxManager.AromatherapySpeed.FAST) {
                // The chosen speed gets its selected image and highlighted label only when the
                // last operation succeeded; otherwise all three look unselected.
                mPicFast.setImageResource(mAromaSpeedOptResult ? R.drawable.index_control_aroma_speed_btn_fast_sel : R.drawable.index_control_aroma_speed_btn_fast_nor);
                mPicMid.setImageResource(R.drawable.index_control_aroma_speed_btn_middle_nor);
                mPicSlow.setImageResource(R.drawable.index_control_aroma_speed_btn_slow_nor);
                mTvFast.setTextColor(getResources().getColor(mAromaSpeedOptResult ? R.color.COLOR_3 : R.color.COLOR_4));
                mTvMid.setTextColor(getResources().getColor(R.color.COLOR_4));
                mTvSlow.setTextColor(getResources().getColor(R.color.COLOR_4));
                mTvAromaTips.setTextColor(getResources().getColor(R.color.COLOR_3));
            } else if (aromatherapySpeed == INoxManager.AromatherapySpeed.COMMON) {
                mPicFast.setImageResource(R.drawable.index_control_aroma_speed_btn_fast_nor);
                mPicMid.setImageResource(mAromaSpeedOptResult ? R.drawable.index_control_aroma_speed_btn_middle_sel : R.drawable.index_control_aroma_speed_btn_middle_nor);
                mPicSlow.setImageResource(R.drawable.index_control_aroma_speed_btn_slow_nor);
                mTvFast.setTextColor(getResources().getColor(R.color.COLOR_4));
                mTvMid.setTextColor(getResources().getColor(mAromaSpeedOptResult ? R.color.COLOR_3 : R.color.COLOR_4));
                mTvSlow.setTextColor(getResources().getColor(R.color.COLOR_4));
                mTvAromaTips.setTextColor(getResources().getColor(R.color.COLOR_3));
            } else if (aromatherapySpeed == INoxManager.AromatherapySpeed.SLOW) {
                mPicFast.setImageResource(R.drawable.index_control_aroma_speed_btn_fast_nor);
                mPicMid.setImageResource(R.drawable.index_control_aroma_speed_btn_middle_nor);
                mPicSlow.setImageResource(mAromaSpeedOptResult ? R.drawable.index_control_aroma_speed_btn_slow_sel : R.drawable.index_control_aroma_speed_btn_slow_nor);
                mTvFast.setTextColor(getResources().getColor(R.color.COLOR_4));
                mTvMid.setTextColor(getResources().getColor(R.color.COLOR_4));
                mTvSlow.setTextColor(getResources().getColor(mAromaSpeedOptResult ? R.color.COLOR_3 : R.color.COLOR_4));
                mTvAromaTips.setTextColor(getResources().getColor(R.color.COLOR_3));
            } else if (aromatherapySpeed == INoxManager.AromatherapySpeed.CLOSE) {
                // CLOSE shows every speed unselected and dims the labels to 30%.
                mPicFast.setImageResource(R.drawable.index_control_aroma_speed_btn_fast_nor);
                mPicMid.setImageResource(R.drawable.index_control_aroma_speed_btn_middle_nor);
                mPicSlow.setImageResource(R.drawable.index_control_aroma_speed_btn_slow_nor);
                mTvFast.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                mTvMid.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                mTvSlow.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                mTvAromaTips.setTextColor(getResources().getColor(R.color.COLOR_3_30));
            }

        } else {
            //速率图按钮变成透明状态
            aromaSpped30Percent(true);
            //定义初始化的状态下的颜色和图片
            mTvFast.setTextColor(getResources().getColor(R.color.COLOR_4_30));
            // Dimmed labels for the disconnected, not-yet-succeeded case.
            mTvMid.setTextColor(getResources().getColor(R.color.COLOR_4_30));
            mTvSlow.setTextColor(getResources().getColor(R.color.COLOR_4_30));
            mTvAromaTips.setTextColor(getResources().getColor(R.color.COLOR_3_30));

        }

    }

    /**
     * Returns the table position of a reported colour, which equals the colour type minus one, or
     * -1 when nothing matches.
     */
    private int getColorIndex(ColorVo colorVo) {
        if (mDevice.deviceType == (short) 0x18) {
            for (int i = 0; i < mFixColorList_SAB.length; i++) {
                if (mFixColorList_SAB[i].equals(colorVo)) {
                    return i;
                }
            }
        } else if (mDevice.deviceType == (short) 0x17){
            for (int i = 0; i < mFixColorList_SAW.length; i++) {
                if (mFixColorList_SAW[i].equals(colorVo)) {
                    return i;
                }
            }
        }

        // Device types other than 0x18 and 0x17 always end here.
        return -1;
    }

    /**
     * 连接设备
     */
    private void connectDevice() {
        // Device type 0x18 only gets a status banner here, with no connect call; other types
        // connect directly.
        if (mDevice.deviceType == (short) 0x18) {
            if (noxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                if (BluetoothUtil.isBluetoothEnabled()) {
                    // Banner 1 with initDisConnectView when disconnected, banner 2 with
                    // initConnecting for any other state; banner 2 also schedules a connect 15 s
                    // later.
                    if (noxManager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {//断开连接的显示

                        SleepUtil.setView(getActivity(), mAromaStatusContainer, 1, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initDisConnectView(view);
                            }
                        });

                    } else {//正在连接中的显示

                        SleepUtil.setView(getActivity(), mAromaStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initConnecting(view);
                            }
                        });
                    }
                } else {

                    // Bluetooth off: banner 3, whose button asks the user to turn Bluetooth on.
                    SleepUtil.setView(getActivity(), mAromaStatusContainer, 3, new SleepUtil.ConnectStatusListener() {
                        @Override
                        public void ConnectStataus(View view) {
                            initBleView(view);
                        }
                    });
                }
            }
        } else {
            // No banner for these types; callBack shows one as the state changes.
            noxManager.connectDevice();
        }
    }

    private boolean isWifiOff = true;//判断当前网络连接状态的显示

    /**
     * 网络回调接收器
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        // Updates the banner from Wi-Fi network state changes; other registered actions pass
        // through untouched.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only broadcasts carrying a NetworkInfo extra are handled.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;
                    // Wi-Fi up: hides the banner if the device is already connected, otherwise
                    // shows the connecting banner, which schedules a connect attempt.
                    if (isConnected) {
                        if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                            mAromaStatusContainer.setVisibility(View.GONE);
                        } else {
                            //设置提示信息
                            SleepUtil.setView(getActivity(), mAromaStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                                @Override
                                public void ConnectStataus(View view) {
                                    initConnecting(view);
                                }
                            });
                        }
                    } else {
                        // Wi-Fi down: banner 5 with a turn-on button when the phone's Wi-Fi switch
                        // is off, banner 1 when it is on.
                        if (!NetUtils.getPhoneWifiIconSwitch(mActivity)) {
                            //显示打开wifi的提示
                            SleepUtil.setView(getActivity(), mAromaStatusContainer, 5, new SleepUtil.ConnectStatusListener() {
                                @Override
                                public void ConnectStataus(View view) {
                                    LogUtil.e(TAG, "显示打开wifi");
                                    initNetView(view);
                                }
                            });
                        } else {
                            //显示断开连接的提示
                            SleepUtil.setView(getActivity(), mAromaStatusContainer, 1, new SleepUtil.ConnectStatusListener() {
                                @Override
                                public void ConnectStataus(View view) {
                                    LogUtil.e(TAG, "显示断开连接");
                                    initDisConnectView(view);
                                }
                            });
                        }
                    }

                }
            }
        }
    };

    /**
     * 设置颜色
     */
    private void setColorAndLightness(int currentColorType) {
        // Same gate as the click handlers; when it blocks, no command is sent.
        if (DialogUtil.jugetBeforeDeviceOpt(mActivity, mDevice.deviceType,null,null)) {
            return;
        }

        // Fills colorfulLightConfig for the type before sending, so the light opens with that
        // colour and the stored brightness.
        initLightConfig(currentColorType);
        noxManager.lightOpen(colorfulLightConfig);
    }

    /**
     * 初始化colorfulLightConfig的灯光样式
     */
    private void initLightConfig(int colorType) {
        // Brightness is reread from mSp under the device type, default 100, so every colour keeps
        // the last saved brightness.
        int brightess = mSp.getInt("" + getDevice().deviceType, 100);
        switch (colorType) {
            case SCV_COLOR_TYPE_WHITE:
                // White and cold white use different components per device type to match the
                // respective fixed table; the other colours share one value set.
                if (mDevice.deviceType == (short) 0x18) {
                    colorfulLightConfig.r = -24;
                    colorfulLightConfig.g = -70;
                    colorfulLightConfig.b = 32;
                } else {
                    // Values above 127 are written as negative bytes, e.g. -1 stands for 255.
                    colorfulLightConfig.r = -1;
                    colorfulLightConfig.g = 104;
                    colorfulLightConfig.b = 11;
                }
                colorfulLightConfig.w = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;

                break;
            case SCV_COLOR_TYPE_COLD_WHITE:
                if (mDevice.deviceType == (short) 0x18) {
                    colorfulLightConfig.r = -76;
                    colorfulLightConfig.g = -77;
                    colorfulLightConfig.b = -96;
                } else {
                    colorfulLightConfig.r = -1;
                    colorfulLightConfig.g = 109;
                    colorfulLightConfig.b = -109;
                }
                colorfulLightConfig.w = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            // The plain colours all set w to 0 and lightMode to 1.
            case SCV_COLOR_TYPE_RED:
                colorfulLightConfig.r = -1;
                colorfulLightConfig.g = 9;
                colorfulLightConfig.b = 6;
                colorfulLightConfig.w = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_ORANGE:
                colorfulLightConfig.r = -17;
                colorfulLightConfig.g = 30;
                colorfulLightConfig.b = 0;
                colorfulLightConfig.w = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_YELLOW:
                colorfulLightConfig.r = -1;
                colorfulLightConfig.g = 109;
                colorfulLightConfig.b = 0;
                colorfulLightConfig.w = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_GREEN:
                colorfulLightConfig.r = -97;
                colorfulLightConfig.g = -1;
                colorfulLightConfig.b = 0;
                colorfulLightConfig.w = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_WATER_BLUE:
                colorfulLightConfig.r = 1;
                colorfulLightConfig.g = -28;
                colorfulLightConfig.b = 46;
                colorfulLightConfig.w = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_BLUE:
                colorfulLightConfig.r = 0;
                colorfulLightConfig.g = 113;
                colorfulLightConfig.b = -1;
                colorfulLightConfig.w = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            case SCV_COLOR_TYPE_PURPLE:

                colorfulLightConfig.r = -74;
                colorfulLightConfig.g = 0;
                colorfulLightConfig.b = -88;
                colorfulLightConfig.w = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                colorfulLightConfig.lightMode = 1;
                break;
            // Colourful mode sets lightMode 2 and lightFlag 0 and keeps the previous r, g and b;
            // the brightness ends as the stored value.
            case SCV_COLOR_TYPE_COLORFUL:
                colorfulLightConfig.lightMode = 2;//流水模式
                colorfulLightConfig.lightFlag = 0;
                colorfulLightConfig.brightness = 0;
                colorfulLightConfig.brightness = (byte) brightess;
                break;
            default:
                break;
        }
    }

    /**
     * Time of the last queued brightness value, used by the 100 ms throttle in onProgressChanged.
     */
    private long lastTime = 0;

    /**
     * Worker thread that sends brightness values queued during one drag, then stops when stopTask
     * is called.
     */
    class SendBrightnessTask extends Thread {
        /**
         * volatile so the worker thread sees the stop request written on the UI thread.
         */
        volatile boolean sendOver = false;
        /**
         * Unbounded queue filled from the UI thread and drained by run.
         */
        LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<>();

        /**
         * Lock shared by run and stopTask so the final value from stopTask cannot interleave with
         * a send in progress.
         */
        byte[] mLock = new byte[0];

        @Override
        public void run() {
            // Opens the light once with the current configuration before streaming brightness.
            if (!sendOver) {
                noxManager.lightOpen(colorfulLightConfig);
            }
            // poll returns null at once when the queue is empty, so the loop keeps polling until
            // stopTask sets sendOver.
            while (!sendOver && !sendOver) {
                Integer brightness = values.poll();
                if (brightness == null || sendOver) {
                    continue;
                }
                // The flag is checked again under the lock, so no value is sent after stopTask has
                // taken over.
                synchronized (mLock) {
                    if (sendOver) {
                        continue;
                    }
                    int val = brightness.intValue();
                    colorfulLightConfig.brightness = (byte) val;
                    noxManager.lightBrightness(colorfulLightConfig);
                }
            }
        }

        /**
         * Called when the finger lifts, with the last progress already raised to at least 1. Only
         * if it differs from what the worker last wrote is the value sent and the light reopened;
         * the value is always saved. The saved value is what initData and initLightConfig read
         * next time.
         */
        public void stopTask(int brightness) {
            // Set before taking the lock, so the worker stops at its next check and never sends
            // after this point.
            sendOver = true;
            synchronized (mLock) {
                if (colorfulLightConfig.brightness != brightness) {
                    colorfulLightConfig.brightness = (byte) brightness;
                    noxManager.lightBrightness(colorfulLightConfig);
                    noxManager.lightOpen(colorfulLightConfig);
                }
                mSp.edit().putInt("" + getDevice().deviceType, brightness).commit();
            }
        }

        /**
         * offer on an unbounded queue does not block the UI thread.
         */
        public void addValue(int integer) {
            values.offer(integer);
        }

    }

    /**
     * Resets bindings again; onDestroyView has already done this when the view was destroyed
     * first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    /**
     * Fills the disconnected banner: device-name text, a refresh icon that switches to the
     * connecting or Bluetooth banner, and a tap that opens the connection help page.
     */
    private void initDisConnectView(View mConnectView) {
        //设置背景颜色
        mConnectView.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
        //开始按钮不见
        mConnectView.findViewById(R.id.bt_start).setVisibility(View.GONE);
        //文本显示
        TextView mTv = (TextView) mConnectView.findViewById(R.id.tv_connect_status);
        String noxName = SleepUtil.getDeviceTypeName(mDevice.deviceType);
        mTv.setText(String.format(getString(R.string.not_connect), noxName));
        ImageView mIv = (ImageView) mConnectView.findViewById(R.id.iv_right_refresh);
        mIv.setImageResource(R.drawable.device_btn_refresh_nor);
        //点击刷新图标的时候，重新显示联网
        mIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For device type 0x18 the refresh checks Bluetooth first; other types go straight
                // to the connecting banner.
                if (mDevice.deviceType == (short) 0x18) {
                    if (BluetoothUtil.isBluetoothEnabled()) {
                        //设置提示信息
                        SleepUtil.setView(getActivity(), mAromaStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initConnecting(view);
                            }
                        });
                    } else {
                        SleepUtil.setView(getActivity(), mAromaStatusContainer, 3, new SleepUtil.ConnectStatusListener() {
                            @Override
                            public void ConnectStataus(View view) {
                                initBleView(view);
                            }
                        });
                    }

                } else {
                    //设置提示信息
                    SleepUtil.setView(getActivity(), mAromaStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                        @Override
                        public void ConnectStataus(View view) {
                            initConnecting(view);
                        }
                    });
                }

            }
        });
        // A tap on the banner opens mConnectUrl through the same gate, which runs the success
        // listener.
        mConnectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到连接设备的说明页面
                DialogUtil.jugetBeforeDeviceOpt(mActivity, mDevice.deviceType,new DialogUtil.DialogUtilSuccessListener(){
                    @Override
                    public void optSuccess() {
                        super.optSuccess();
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("extra_describe_url", true);//显示的是顶部标题
                        intent.putExtra("extra_url", mConnectUrl);
                        intent.putExtra("extra_need_host", false);//直接加载的原生界面的URL
                        startActivity(intent);
                    }
                },null);

            }
        });

    }

    /**
     * Help page for failed connections, chosen by device type in initUI.
     */
    private String mConnectUrl = "";

    /**
     * Spins the banner's progress icon and schedules a connect attempt 15 s later, so every time
     * this banner is shown another attempt follows.
     */
    public void initConnecting(View mConnectView) {
        //设置背景颜色
        mConnectView.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
        ImageView
                ivRefresh = (ImageView) mConnectView.findViewById(R.id.pb);
        // Same endless one-second rotation as aromaSpeedObjectAnimation, but this animator is not
        // added to mRotationAnimators.
        ObjectAnimator rot = ObjectAnimator.ofFloat(ivRefresh, "rotation", 0, 359);
        rot.setInterpolator(new LinearInterpolator());
        rot.setDuration(1000);
        rot.setRepeatCount(ObjectAnimator.INFINITE);
        rot.start();

        // The delayed attempt is skipped if the activity is no longer alive.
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
     * Fills the Wi-Fi-off banner: sets its text, hides the refresh icon and gives the button a
     * handler.
     */
    private void initNetView(View mConnectView) {
        //设置背景颜色
        mConnectView.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
        final Button btWifi = (Button) mConnectView.findViewById(R.id.bt_start);
        TextView mTv = (TextView) mConnectView.findViewById(R.id.tv_connect_status);
        mTv.setText(R.string.wifi_off);
        ImageView mIv = (ImageView) mConnectView.findViewById(R.id.iv_right_refresh);
        mIv.setVisibility(View.GONE);
        btWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);

                // After Wi-Fi is enabled the connecting banner replaces this one and schedules a
                // connect.
                mAromaStatusContainer.setVisibility(View.VISIBLE);
                //设置提示信息
                SleepUtil.setView(getActivity(), mAromaStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                    @Override
                    public void ConnectStataus(View view) {
                        initConnecting(view);
                    }
                });
            }
        });
    }

    /**
     * The Bluetooth banner's button opens the system prompt to enable Bluetooth.
     */
    private void initBleView(View mConnectView) {
        mConnectView.findViewById(R.id.bt_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //蓝牙打开界面
                Intent enabler = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 0x999 is matched in onActivityResult.
                startActivityForResult(enabler, 0x999);
            }
        });
    }


    /**
     * Retries the connection after the Bluetooth prompt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Connects for every result code, whether or not the user enabled Bluetooth.
        if (requestCode == 0x999) {
            //手动注册连接
            noxManager.connectDevice();
        }
    }

    /**
     * 回调接口
     */
    private BaseCallback callBack = new BaseCallback() {
        // Receives connection state changes and moves to the UI thread before touching views.
        @Override
        public void onStateChange(IDeviceManager manager, String sender, final CONNECTION_STATE state) {
            // The manager may call from another thread, so all view work is posted to the UI
            // thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Connected: asks for the work mode, whose reply comes back as type 65 or
                    // 10008 and runs updateStatus, then removes the banner.
                    if (state == CONNECTION_STATE.CONNECTED) {
                        //加载动画消失，查询发指令获取状态
                        noxManager.workModeGet();
                        //检查夜灯的升级
                        CheckUpdateUtil.checkUpdate(mActivity, mDevice.deviceType);
                        mAromaStatusContainer.removeAllViews();
                        mAromaStatusContainer.setVisibility(View.GONE);


                    }

                    // Disconnected: clears the colour and speed spinners so nothing stays pending
                    // on screen.
                    if (state == CONNECTION_STATE.DISCONNECT) {
                        showLoadAnimation(mCurrentColorType, false);//隐藏动画
                        mIvLoadingFast.setVisibility(View.GONE);
                        mIvLoadingMiddle.setVisibility(View.GONE);
                        mIvLoadingSlow.setVisibility(View.GONE);
                        if (mConnectedGetWorkMode) {
                            mConnectedGetWorkMode = false;
                        }
                    }

                    // The banner part below runs only while the phone has Wi-Fi; it first hides
                    // the banner, then may show another one.
                    if (NetUtils.isWifiConnected(mActivity)) {
                        isWifiOff = true;
                        mAromaStatusContainer.setVisibility(View.GONE);
                        // Device type 0x18 with Bluetooth off always gets the Bluetooth banner,
                        // whatever the state.
                        if (mDevice.deviceType == (short) 0x18 && !BluetoothUtil.isBluetoothEnabled()) {
                            //设置提示信息
                            SleepUtil.setView(getActivity(), mAromaStatusContainer, 3, new SleepUtil.ConnectStatusListener() {
                                @Override
                                public void ConnectStataus(View view) {
                                    initBleView(view);
                                }
                            });

                        } else {
                            // Disconnected shows banner 1, and any other non-connected state shows
                            // the connecting banner; both dim the speed labels first.
                            if (state == CONNECTION_STATE.CONNECTED) {
                                mAromaStatusContainer.setVisibility(View.GONE);
                            } else if (state == CONNECTION_STATE.DISCONNECT) {//断开连接的显示
                                //速率的设置为30%
                                mTvFast.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                                mTvMid.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                                mTvSlow.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                                mTvAromaTips.setTextColor(getResources().getColor(R.color.COLOR_3_30));
                                mAromaStatusContainer.setVisibility(View.VISIBLE);
                                //设置提示信息
                                SleepUtil.setView(getActivity(), mAromaStatusContainer, 1, new SleepUtil.ConnectStatusListener() {
                                    @Override
                                    public void ConnectStataus(View view) {
                                        initDisConnectView(view);
                                    }
                                });

                            } else {//正在连接中的显示
                                mTvFast.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                                mTvMid.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                                mTvSlow.setTextColor(getResources().getColor(R.color.COLOR_4_30));
                                mTvAromaTips.setTextColor(getResources().getColor(R.color.COLOR_3_30));
                                mAromaStatusContainer.setVisibility(View.VISIBLE);
                                SleepUtil.setView(getActivity(), mAromaStatusContainer, 2, new SleepUtil.ConnectStatusListener() {
                                    @Override
                                    public void ConnectStataus(View view) {
                                        initConnecting(view);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }

        // Handles device replies; only replies whose sender equals this fragment's TAG are
        // processed, and they are processed on the UI thread.
        @Override
        public void onDataCallback(final CallbackData cd) {
            // Replies to requests made under another sender are ignored.
            if (!cd.getSender().equals(TAG)) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dispatches on the reply type code; unknown codes are ignored.
                    switch (cd.getType()) {
                        // Type 65 and type 10008 both carry a work mode and take the same path.
                        case 65:
                        case 10008://获取工作模式
                            if (cd.isSuccess() && cd.getResult() instanceof NoxWorkMode) {
                                NoxWorkMode workMode = (NoxWorkMode) cd.getResult();
                                updateStatus(workMode);
                            }
                            break;
                        // Diffuser result: success commits the pending speed, failure rolls it
                        // back; both then redraw with the success flag.
                        case 55://香薰操作
                            LogUtil.eThrowable(TAG, "香薰操作结果=========== :" + cd.isSuccess() + "" + "mTempAromatherapySpeed:" + mTempAromatherapySpeed);
                            if (cd.isSuccess()) {
                                mAromatherapySpeed = mTempAromatherapySpeed;
                            } else {
                                mTempAromatherapySpeed = mAromatherapySpeed;
                            }
                            // Stored before redrawing because turnOnOffPic and updateAromaSpeedUI
                            // read it.
                            mAromaSpeedOptResult = cd.isSuccess();
                            updateAromatherapyStatus(mAromatherapySpeed);//更新香薰状态
                            updateOneKeyButton();//更新onekey按钮状态
                            break;
                        //点击开启开关的灯光的控制
                        case 7001://打开灯
                            // Light-open result for both the switch and colour taps.
                            LogUtil.eThrowable(TAG, "开灯结果======================" + cd.isSuccess());
                            // A failed open restores the colour before the tap, e.g. red (3) back
                            // to white (1).
                            if (cd.isSuccess()) {
                                lightOnOff = true;//跟新灯的开关状态
                                turnOnOffPic(SWITCH_TYPE_LIGHT, lightOnOff);//跟新灯光图标
                                updateOneKeyButton();//更新onekey按钮状态
                            } else {
                                //开灯失败
                                mCurrentColorType = mTempColorType;
                            }
                            // Pending and current are equal again after every result.
                            mTempColorType = mCurrentColorType;
                            // Selects the circle on success, clears it on failure, and saves the
                            // type either way; type 10 gives index 9, which selects no circle.
                            if (mCurrentColorType >= 1) {
                                updateSmallCircleView(cd.isSuccess() ? mCurrentColorType - 1 : -1);
                                //缓存当前的颜色
                                SPUtils.saveWithUserId(VALUE_COLOR_TYPE + mDevice.deviceType, mCurrentColorType);
                            }
                            break;
                        case 7002://关闭灯光
                            LogUtil.eThrowable(TAG, "关灯结果======================" + cd.isSuccess());
                            // Light off: clears the colourful state, the circle selection and the
                            // light switch.
                            if (cd.isSuccess()) {
                                isStreamerOnOff = false;
                                lightOnOff = false;//跟新灯的开关状态
                                turnOnOffPic(SWITCH_TYPE_LIGHT, lightOnOff);//跟新灯光图标
                                switchStreamerIcon(false);
                                updateSmallCircleView(-1);
                                updateOneKeyButton();//更新onekey按钮状态
                            }
                            break;
                        // One-key open: the light turns on with the current colour and the
                        // diffuser shows the saved speed that oneKeyControl sent.
                        case 7015://一键开启
                            LogUtil.eThrowable(TAG, "一键开启的结果=====================" + cd.isSuccess());
                            if (cd.isSuccess()) {
                                lightOnOff = true;
                                turnOnOffPic(SWITCH_TYPE_LIGHT, lightOnOff);//跟新灯光图标
                                //切换流光的显示
                                switchStreamerIcon(mCurrentColorType == SCV_COLOR_TYPE_COLORFUL);
                                // For the colourful type this is 9, which deselects every circle.
                                updateSmallCircleView(mCurrentColorType - 1);
                                // Reads the same stored speed, default 2, that oneKeyControl sent.
                                byte aromaSpeed = SPUtils.getWithUserId(SP_KEY_AROMA_SPEED, 2).byteValue();
                                mAromatherapySpeed = INoxManager.AromatherapySpeed.fromValue(aromaSpeed);//跟新香薰的状态
                                updateAromatherapyStatus(mAromatherapySpeed);//跟新香薰的状态
                                updateOneKeyButton();//更新onekey按钮状态

                            }
                            break;
                        // One-key close: light off, no colour selected, diffuser shown as CLOSE.
                        case 7016://一键关闭
                            LogUtil.eThrowable(TAG, "一键关闭的结果===============" + cd.isSuccess());
                            if (cd.isSuccess()) {
                                lightOnOff = false;
                                turnOnOffPic(SWITCH_TYPE_LIGHT, lightOnOff);//跟新灯光图标
                                switchStreamerIcon(lightOnOff);
                                updateSmallCircleView(-1);
                                mAromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;//跟新香薰的状态
                                updateAromatherapyStatus(mAromatherapySpeed);//跟新香薰的状态

                                updateOneKeyButton();//更新onekey按钮状态
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }




    };

    /**
     * Handler bound to the looper of the thread creating the fragment; used for the delayed
     * spinner hides and reconnect attempts.
     */
    private Handler mHandler = new Handler();

}
