/*
 * Settings screen for a device's clock. It has two switches, one for 24-hour format and one for
 * automatic sync with network time. It also has hour, minute and AM/PM wheels showing the phone's
 * current time, and a button to push that time to the device. The device comes from the intent
 * extra "extra_device". The switch states are first read from shared preferences, keyed by the
 * preference key plus the device type, and then replaced by the work mode the device reports once
 * it is connected. The manager callback is registered in onResume and removed in onPause. Flipping
 * a switch updates the field at once and sends systemConfigSetting; the device's reply then either
 * saves the new state to preferences or flips it back.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.EW201WManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.Calendar;

public class WakeUpLightTimeSetActivity extends BaseActivity {

    @InjectView(R.id.headView)
    HeaderView mHeadview;

    public static final String KEY_SYN_SERVER_TIME = "syn_server_time";
    public static final String KEY_TIME_FORMAT = "time_fomart_switch";

    @InjectView(R.id.sleep_remind_sb_wv_hour)
    WheelView wv_hour;
    @InjectView(R.id.sleep_remind_sb_wv_min)
    WheelView wv_min;
    @InjectView(R.id.sleep_remind_sb_wv_am)
    WheelView wv_am;
    @InjectView(R.id.sb_time_style)
    SlipButton sbTimeStyle; //24小时制开关
    @InjectView(R.id.sb_synchronize_net_time)
    SlipButton sbSynchronizeTime;//自动同步网络时间开关
    @InjectView(R.id.rl_synchronize_time)
    RelativeLayout mRelayoutSynchronizeTime; //同步时间布局
    @InjectView(R.id.sycronize_button)
    Button mBtnSycronize;//手动同步时间按钮
    @InjectView(R.id.tv_synchronize_net_time)
    TextView mTvSynchronizeNetTime; //自动同步网络时间

    /**
     * Hour in 24-hour form (0–23), sent by the manual sync button. initWheelView overwrites it
     * with the phone's current hour, and the hour and AM/PM wheels change it.
     */
    private int mCurrentHour = 20;
    private int mCurrentMinute = 00;
    /**
     * Neither mAm nor mInitAm is read anywhere in this class.
     */
    private int mAm;
    private int mInitAm;
    private boolean mSwitchSynchronizeTime;//自动同步网络时间开关状态
    private boolean mSwithTimeStyle; //24小时制开关状态
    private INoxManager mINoxManager;
    private int item;
    /**
     * Copy of mSwithTimeStyle taken at the last wheel rebuild. The hour listener uses it to tell
     * 24-hour picks from 12-hour picks.
     */
    private boolean is24;
    private Device mDevice;

    @Override
    public void init(Bundle savedInstanceState) {
        // initData must run before initUI, because initUI and the wheel setup read the switch
        // states that initData loads.
        setContentView(R.layout.activity_wake_up_light_time_set);
        ButterKnife.inject(this);

        initData();
        initUI();
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager is set up on every resume and released in onPause, so device callbacks only
        // reach the screen while it is in the foreground.
        initManager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unInitManager();
    }

    private void initData() {
        mDevice = (Device) getIntent().getSerializableExtra("extra_device");
        // Defaults to true when nothing is stored for this device type. The key is the constant
        // with deviceType appended, so each device type keeps its own setting.
        mSwitchSynchronizeTime = mSp.getBoolean(KEY_SYN_SERVER_TIME+mDevice.deviceType, true);
        mSwithTimeStyle = mSp.getBoolean(KEY_TIME_FORMAT+mDevice.deviceType, true);
    }

    private void initManager() {
        // getManager can return null. In that case nothing is registered and the device values are
        // never requested.
        mINoxManager = (INoxManager) DeviceManager.getManager(this, mDevice);
        if (mINoxManager != null) {
            mINoxManager.registCallBack(mCallback, TAG);
            //连接蓝牙
            if (mINoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                mINoxManager.connectDevice();//未连接则重新连接
            } else {
                //已连接，按连接成功处理
                mCallback.onStateChange(mINoxManager, TAG, CONNECTION_STATE.CONNECTED);
            }
        }
    }

    private void unInitManager() {
        if (mINoxManager != null) {
            mINoxManager.unRegistCallBack(mCallback);
        }
    }

    private void initUI() {
        sbTimeStyle.setChecked(mSwithTimeStyle);
        sbSynchronizeTime.setChecked(mSwitchSynchronizeTime);
        //设置时间选择器
        initWheelView();
    }

    private void initEvent() {
        sbSynchronizeTime.SetOnChangedListener(sbBtnOnCheckedChangedListener);
        sbTimeStyle.SetOnChangedListener(sbBtnOnCheckedChangedListener);
        mHeadview.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }
        });
        mBtnSycronize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If Bluetooth is off, the user is asked to turn it on. If a connected
                // EW201WManager is present, the time is sent. Otherwise a reconnect is started and
                // the failure dialog is shown.
                if (!BluetoothUtil.isBluetoothEnabled()) {
                    Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    WakeUpLightTimeSetActivity.this.startActivityForResult(enabler, 2457);
                } else if (mINoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED
                        && mINoxManager instanceof EW201WManager) {
                    EW201WManager ew201WManager = (EW201WManager) mINoxManager;
                    // Sends the hour and minute held now: the phone time from the last wheel
                    // rebuild, changed by any wheel picks made since then.
                    ew201WManager.setSynTime(mCurrentHour,mCurrentMinute);
                } else {
                    mINoxManager.connectDevice();
                    DialogUtil.showConnectFailDialg(mDevice.deviceType, mContext);
                }
            }
        });

    }

    /**
     * 蓝牙回调
     */
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {
            LogUtil.eThrowable(TAG, "onStatechange================= state:" + state);
            if (state == CONNECTION_STATE.CONNECTED) {
                mINoxManager.workModeGet();
            }
        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            LogUtil.eThrowable(TAG, "onDataCallback============ callbackData" + callbackData);
            // The handling is moved to the UI thread because it changes switches, wheels and
            // dialogs, whatever thread delivers the data.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (callbackData.getType()) {

                        case 21: {
                            // Reply to a sync-switch change. The field already holds the requested
                            // value, so a success saves it and a failure flips it back.
                            if (callbackData.getNotifyType() == EW201WManager.SystemSettingOperation.OPERATION_SYSN_SERVER_TIME_SWITCH) {
                                if (callbackData.isSuccess()) {
                                    mSp.edit().putBoolean(KEY_SYN_SERVER_TIME+mDevice.deviceType,mSwitchSynchronizeTime).commit();
                                } else {
                                    // Reverts the optimistic change made in onCheckChanged, so the
                                    // switch, the field and the wheel visibility all go back to
                                    // the device's real state.
                                    mSwitchSynchronizeTime = mSwitchSynchronizeTime?false:true;
                                    sbSynchronizeTime.setChecked(mSwitchSynchronizeTime);
                                    initWheelView();
                                    DialogUtil.showConnectFailDialg(mDevice.deviceType, WakeUpLightTimeSetActivity.this);
                                }
                            } else if (callbackData.getNotifyType() == EW201WManager.SystemSettingOperation.OPERATION_TIME_FORMAT) {
                                if (callbackData.isSuccess()) {
                                    mSp.edit().putBoolean(KEY_TIME_FORMAT+mDevice.deviceType, mSwithTimeStyle).commit();
                                } else {
                                    mSwithTimeStyle = mSwithTimeStyle?false:true;
                                    sbTimeStyle.setChecked(mSwithTimeStyle);
                                    DialogUtil.showConnectFailDialg(mDevice.deviceType, WakeUpLightTimeSetActivity.this);
                                }
                                // The wheels are rebuilt after both success and failure, because
                                // the format decides the hour range and whether the AM/PM wheel
                                // shows.
                                initWheelView();
                            }
                        }
                        break;
                        case 22: {
                            // Result of the manual time sync sent by the button.
                            if (callbackData.isSuccess()) {
                                DialogUtil.showTips(mContext, getString(R.string.sync_success));
                            } else {
                                DialogUtil.showConnectFailDialg(mDevice.deviceType, WakeUpLightTimeSetActivity.this);
                            }
                        }
                        break;
                        case 10008: {
                            // Work-mode reply. A value of 1 means on. The device's values replace
                            // those loaded from preferences and are also saved for the next
                            // launch.
                            if (callbackData.isSuccess() && callbackData.getResult() instanceof NoxWorkMode) {
                                NoxWorkMode workMode = (NoxWorkMode)callbackData.getResult();
                                LogUtil.eThrowable(TAG, "===工作模式返回==：" + workMode);
                                if (workMode != null) {
                                    mSwitchSynchronizeTime = workMode.synServerTimeSwitch == 1;
                                    mSwithTimeStyle = workMode.timeFormat == 1;
                                    sbSynchronizeTime.setChecked(mSwitchSynchronizeTime);
                                    sbTimeStyle.setChecked(mSwithTimeStyle);
                                    initWheelView();
                                    mSp.edit().putBoolean(KEY_SYN_SERVER_TIME+ mDevice.deviceType, workMode.synServerTimeSwitch == 1).commit();
                                    mSp.edit().putBoolean(KEY_TIME_FORMAT + mDevice.deviceType, workMode.timeFormat == 1).commit();
                                }
                            }
                        }
                        break;
                    }
                }
            });
        }
    };

    /**
     * Rebuilds the wheels from the phone's current time and the two switch states. Each call
     * therefore drops any time picked on the wheels earlier. With sync on, the manual sync row and
     * button are hidden and the auto-sync label is shown.
     */
    private void initWheelView() {
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        mCurrentHour = calendar.get(Calendar.HOUR_OF_DAY);
        mCurrentMinute = calendar.get(Calendar.MINUTE);
        //时间同步状态显示
        if (mSwitchSynchronizeTime) {
            mRelayoutSynchronizeTime.setVisibility(View.GONE);
            mBtnSycronize.setVisibility(View.GONE);
            mTvSynchronizeNetTime.setVisibility(View.VISIBLE);
        } else {
            mRelayoutSynchronizeTime.setVisibility(View.VISIBLE);
            mBtnSycronize.setVisibility(View.VISIBLE);
            mTvSynchronizeNetTime.setVisibility(View.GONE);
        }
        // Label values for the AM/PM wheel's adapter.
        int[] AM = SleepaceApplication.getAPM();
        is24 = mSwithTimeStyle;
        lastPosition = mCurrentHour;
        int hour = mCurrentHour;
        int minute = mCurrentMinute;
        mHour = mCurrentHour;
        mMin = mCurrentMinute;
        // Hours 0–11 select the first AM/PM item (0) and hours 12–23 the second (1).
        if (hour <= 12 && hour != 12) {
            newItem = 0;
        } else {
            newItem = 1;
        }
        hour = hour % 24;
        if(!is24){
            // 12-hour mapping onto the 1..12 adapter. At 14:05, 14 is not 0 or 12 and is at least
            // 12, so item 14 − 13 = 1 is chosen, which shows "2". At 00:30 and at 12:xx, item 11,
            // "12", is chosen.
            if (hour == 0 || hour == 12 || hour == 24) {
                wv_hour.setCurrentItem(11);
            }else{
                if (hour < 12) {
                    wv_hour.setCurrentItem(hour - 1);
                } else {
                    wv_hour.setCurrentItem(hour - 13);
                }
            }
        }else{
            // In 24-hour mode the 0..23 adapter makes the item index equal the hour.
            wv_hour.setCurrentItem(hour);
        }
        wv_hour.setTextSize(20);
        wv_hour.setCyclic(true);
        wv_hour.setOnItemSelectedListener(onHourItemSelectedListener);

        wv_min.setCurrentItem(minute);
        wv_min.setAdapter(new NumericWheelAdapter(0, 59));
        wv_min.setTextSize(20);
        wv_min.setCyclic(true);
        wv_min.setOnItemSelectedListener(onMiniteItemSelectedListener);

        wv_am.setCurrentItem(newItem);
        wv_am.setAdapter(new NumericWheelAdapter(AM,0));
        wv_am.setTextSize(20);
        // Not cyclic, so the two-item AM/PM wheel does not wrap around.
        wv_am.setCyclic(false);
        wv_am.setOnItemSelectedListener(onAmPmItemSelectedListener);

        // The format chooses the hour adapter range and whether the AM/PM wheel is shown. In
        // 24-hour mode it is hidden.
        if(is24){
            wv_hour.setAdapter(new NumericWheelAdapter(0, 23));
            wv_hour.setRate(1.25f);
            wv_min.setRate(0.5f);
            wv_am.setVisibility(View.GONE);
        }else{
            wv_hour.setAdapter(new NumericWheelAdapter(1, 12));
            wv_hour.setRate(1.5f);
            wv_min.setRate(1f);
            wv_am.setRate(0.5f);
            wv_am.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Turns the picked hour index into a 24-hour value using the AM/PM half in newItem. In 12-hour
     * mode the PM half adds 12 unless the value is 12, and the AM half maps 12 to 0. For example,
     * index 3 in PM becomes 15.
     */
    private OnItemSelectedListener onHourItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(int index) {
            if (mCurrentHour != index) {
                if (is24) {
                    mCurrentHour = index;
                } else {
                    // 12小时制下根据上下午换算成24小时制的小时数
                    mCurrentHour = index;
                    if (newItem == 1) {
                        if (mCurrentHour == 12) {
                            mCurrentHour = index;
                        } else {
                            mCurrentHour = index + 12;
                        }
                    }
                    if (newItem == 0) {
                        if (mCurrentHour == 12) {
                            mCurrentHour = 0;
                        } else {
                            mCurrentHour = index;
                        }
                    }
                    lastPosition = index;
                    // Keeps the result within 0–23.
                    mCurrentHour = mCurrentHour % 24;
                }
            }
        }
    };

    private int lastPosition = 0;

    private OnItemSelectedListener onMiniteItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(int index) {
            // The minute adapter runs from 0 to 59, so the index is the minute itself.
            if (mCurrentMinute != index) {
                mCurrentMinute = index;
            }
        }
    };

    private OnItemSelectedListener onAmPmItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            // The picked index is compared with SleepaceApplication.AM; any other index is treated
            // as PM.
            boolean isAM = index == SleepaceApplication.AM ? true : false;
            setTime(isAM);
        }
    };

    /**
     * Shared by both switches. It acts only when the new state differs from the stored one, so a
     * call that carries the state already held does nothing.
     */
    private SlipButton.OnCheckChangedListener sbBtnOnCheckedChangedListener = new SlipButton.OnCheckChangedListener() {
        @Override
        public void onCheckChanged(SlipButton slipButton, boolean checkState) {
            if (slipButton == sbSynchronizeTime && mSwitchSynchronizeTime != checkState) {
                if (!BluetoothUtil.isBluetoothEnabled()) {
                    //蓝牙未开启，请求开启蓝牙
                    Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    WakeUpLightTimeSetActivity.this.startActivityForResult(enabler, 2457);
                    // Puts the switch back to the stored state, because no command can be sent
                    // while Bluetooth is off.
                    sbSynchronizeTime.setChecked(mSwitchSynchronizeTime);
                } else {
                    LogUtil.eThrowable(TAG, "自动同步网络时间开关变化:mSwitchSynchronizeTime:"+mSwitchSynchronizeTime+"checkState:"+checkState);
                    // Optimistic update. The type 21 reply in mCallback either saves this value or
                    // reverts it.
                    mSwitchSynchronizeTime = checkState;
                    byte operation = EW201WManager.SystemSettingOperation.OPERATION_SYSN_SERVER_TIME_SWITCH;
                    byte operataionValue = (byte) (mSwitchSynchronizeTime ? 1 : 0);
                    mINoxManager.systemConfigSetting(operation, operataionValue);
                    // Rebuilt because the sync state decides whether the manual sync row and
                    // button are shown.
                    initWheelView();
                }
            } else if (slipButton == sbTimeStyle && mSwithTimeStyle != checkState) {
                LogUtil.eThrowable(TAG, "时间制式开关变化:"+checkState);
                if (!BluetoothUtil.isBluetoothEnabled()) {
                    //蓝牙未开启，请求开启蓝牙
                    Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    WakeUpLightTimeSetActivity.this.startActivityForResult(enabler, 2457);
                    sbTimeStyle.setChecked(mSwithTimeStyle);
                } else {
                    // Same optimistic pattern as the sync switch. The wheels are rebuilt next
                    // because the format changes the hour range.
                    mSwithTimeStyle = checkState;
                    byte operation = EW201WManager.SystemSettingOperation.OPERATION_TIME_FORMAT;
                    byte operationValue = (byte) (mSwithTimeStyle ? 1 : 0);
                    mINoxManager.systemConfigSetting(operation, operationValue);
                    initWheelView();
                }
            }
        }
    };

    private int mHour, mMin;

    // 设置上下午
    private void setTime(boolean isAM) {
        // Moves mCurrentHour into the picked half of the day and records that half in newItem for
        // later hour picks. For example, 9 becomes 21 in PM, 15 becomes 3 in AM, and 12 becomes 0
        // in AM.
        if (!isAM) {
            // 如果原来是上午，则应该＋12.否则不变。
            if (mCurrentHour < 12) {
                mCurrentHour = mCurrentHour + 12;
            }
            newItem = 1;
        } else {
            // 如果原来是下午，就应该-12，12点变为0点
            if (mCurrentHour > 12) {
                mCurrentHour = mCurrentHour - 12;
            } else if (mCurrentHour == 12) {
                mCurrentHour = 0;
            }
            newItem = 0;
        }
    }

    /**
     * AM/PM half: 0 for AM, 1 for PM. It is set by initWheelView and setTime and read by the hour
     * listener.
     */
    private int newItem;

    /**
     * The clicks on this screen are handled by the listeners set in initEvent, so this override
     * does nothing.
     */
    @Override
    public void onClick(View v) {

    }

}
