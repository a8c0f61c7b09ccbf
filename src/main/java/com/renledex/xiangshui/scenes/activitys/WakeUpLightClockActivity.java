/*
 * Lets the user edit the wake-up light alarm of one device, preview it on the device, and save it
 * on exit. The device type from the intent selects the device and its manager. The alarm is
 * loaded, cloned as a baseline, and edited through the time wheels, switches and dialogs. Commands
 * go out through the manager, and replies come back through mCallback, which posts to mHandler or
 * updates the preview button. Leaving compares the edited alarm with the baseline and then either
 * finishes, asks whether to save, or saves at once; pending-action flags carry a tap made while
 * disconnected over to the later CONNECTED state.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BeanUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

public class WakeUpLightClockActivity extends BaseActivity implements SlipButton.OnCheckChangedListener
{


    /**
     * 铃声
     */
    @InjectView(R.id.phone_edit_clock_music)
    SettingItem mSIMusic;

    /**
     * 智能闹铃
     */
    @InjectView(R.id.sb_wake_up_smart_awake)
    SlipButton mSbSmartOffset;

    /**
     * 闭客建议
     */
    @InjectView(R.id.close_clock_suggestion)
    SettingItem mSITime;

    /**
     * 预览按钮
     */
    @InjectView(R.id.bt_clock_preview)
    Button mClcokPreView;

    /**
     * 灯光唤醒的View容器
     */
    @InjectView(R.id.light_remind)
    View mLightWakeContainer;

    @InjectView(R.id.head_view)
    HeaderView mHeadView;

    /**
     * 灯光唤醒
     */
    @InjectView(R.id.light_wake) SlipButton sb_lightWake;

    /**
     * 智能唤醒时间范围
     */
    @InjectView(R.id.light_smart_remind_time_frame)
    SettingItem mSmartWakeRange;

    /**
     * scroll小时时
     */
    @InjectView(R.id.hour)
    WheelView mHour;

    /**
     * scroll分钟时
     */
    @InjectView(R.id.minute)
    WheelView mMin;

    /**
     * scroll上午/下午时
     */
    @InjectView(R.id.apm)
    WheelView mAPM;

    /**
     * ALARM_PREVIEW_STATUS and MSG_WORK_MODE share the value 3, so work-mode messages posted from
     * the 10008 callback are handled by the handler's ALARM_PREVIEW_STATUS case.
     */
    private static final int ALARM_PREVIEW_STATUS = 3;
    private static final int MSG_WORK_MODE = 3;

    private static final int MSG_SAVE_SUCCESS = 0;

    private static final int MSG_SAVE_FAIL = 1;

    private static final int MSG_SEND_SAVE_DIALOG = 2;

    private boolean isExist = false;

    /**
     * Wheel inside the smart-wake range dialog; showMenu assigns it again each time it builds the
     * dialog view.
     */
    private WheelView mWv;

    /**
     * Smart-wake range choices in minutes; getAidingTimeIndex and showMenu search this table, and
     * mAidingTimeStrs holds one label per entry at the same index.
     */
    int[] mAidingTimes = new int[]{
            15, 20, 30,
    };

    String[] mAidingTimeStrs = new String[mAidingTimes.length];

    /**
     * 闹钟
     */
    private SceneAlarmClock mSceneAlarmClock;
    /**
     * Baseline taken at load; checkBeforeExit compares it with mSceneAlarmClock to decide whether
     * anything changed, and a successful save copies the edited alarm into it.
     */
    private SceneAlarmClock mInitSceneAlarmClock;

    /**
     * Device chosen from the intent's type; its deviceType selects music names and dialog texts,
     * and DeviceManager gets the manager from it.
     */
    private Device mAlarmDevice;
    /**
     * 连接成功后是否进入预览模式
     */
    private boolean mConnectedEnterPreviewMode;
    /**
     * Pending actions set when preview or stop is tapped while disconnected; onStateChange clears
     * them and sends the command on CONNECTED, or reports failure on DISCONNECT.
     */
    private boolean mConnectedPreview;
    private boolean mConnectedStopPreview;

    /**
     * 闹钟是否处于预览状态
     */
    private boolean mIsInPreviewing;

    /**
     * Obtained again on every resume from DeviceManager; the connect and preview paths check it
     * for null before use.
     */
    private INoxManager noxManager;

    /**
     * Result of the last save reply (type 5002); onDestroy uses it to choose the final preview
     * command.
     */
    private boolean alarmOperResult = false;
    /**
     * Looked up with the same ids as mHour, mMin and mAPM, so they refer to the same wheels.
     */
    private WheelView wv_hour,wv_min,wv_am;

    /**
     * Created while the activity is being built on the UI thread, so its messages run there and
     * may show dialogs or finish.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MSG_SAVE_SUCCESS:
                    hideLoading();
                    // Copying makes the baseline equal to the saved alarm before finishing, so any
                    // later exit check sees no change.
                    mInitSceneAlarmClock.copy(mSceneAlarmClock);
                    finish();
                    break;
                case MSG_SAVE_FAIL:
                    if (ActivityUtil.isActivityAlive(WakeUpLightClockActivity.this))
                    {
                        hideLoading();
                        // A failure with Bluetooth off asks the system to enable it (request code
                        // 2457); with Bluetooth on it shows the device's connect-failure dialog.
                        if (!BluetoothUtil.isBluetoothEnabled())
                        {
                            Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enabler, 2457);
                        }
                        else
                        {
                            DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, WakeUpLightClockActivity.this);
                        }
                    }
                    break;
                case MSG_SEND_SAVE_DIALOG:
                    hideLoading();
                    isExist = true;
                    if (ActivityUtil.isActivityAlive(WakeUpLightClockActivity.this))
                    {
                        showCheckDialog();
                    }
                    break;
                case ALARM_PREVIEW_STATUS:
                    NoxWorkMode workMode = (NoxWorkMode) msg.obj;
                    if (workMode != null && workMode.light != null)
                    {
                        // Any alarm status other than 3 is treated as the end of the preview and
                        // handled as a successful stop, which resets the button.
                        if (workMode.alarmStatus != 3)
                        {
                            stopPreviewResult(true);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void init(Bundle savedInstanceState)
    {
        // Order matters: views are bound before any init step uses them, initIntent sets
        // mAlarmDevice which initView reads, and initData loads mSceneAlarmClock before initView
        // fills the controls from it.
        setContentView(R.layout.activity_wake_up_light_clock);
        ButterKnife.inject(this);
        wv_hour = (WheelView) findViewById(R.id.hour);
        wv_min = (WheelView) findViewById(R.id.minute);
        wv_am = (WheelView) findViewById(R.id.apm);
        initIntent();
        initData();
        initView();
        initEvent();
    }

    /**
     * 初始化intent的数据，闹钟所属设备
     */
    private void initIntent()
    {
        // A missing extra falls back to type 0; SceneUtils.getDevice maps the type to the device
        // whose alarm is edited.
        short alarmDeviceType = getIntent().getShortExtra("device_type", (short) 0);
        mAlarmDevice = SceneUtils.getDevice(alarmDeviceType);
    }

    /**
     * 初始化闹钟数据和智能唤醒时长的文字
     */
    private void initData()
    {
        mSceneAlarmClock = SceneUtils.getEW201WAlarm();
        // The result of BeanUtil.cloneTo is kept as the baseline that checkBeforeExit compares
        // against.
        mInitSceneAlarmClock = BeanUtil.cloneTo(mSceneAlarmClock);
        for (int i = 0; i < mAidingTimes.length; i++)
        {
            // Builds one label per mAidingTimes entry, for example 15, a space, then the minute
            // unit string.
            mAidingTimeStrs[i] = mAidingTimes[i] + " " + getString(R.string.minu_unit);
        }
        LogUtil.eThrowable(TAG, "initData========= mSceneAlarmClock:" + mSceneAlarmClock);
    }

    private void initEvent()
    {
        // The left header button and the back key ask before saving through checkBeforeExit(true);
        // the right header button saves straight away through checkBeforeExit(false).
        mSIMusic.setOnClickListener(this);
        mSITime.setOnClickListener(this);
        mClcokPreView.setOnClickListener(this);
        mHeadView.setLeftListener(new HeaderView.onClickLeftListener()
        {
            @Override
            public void onLeftClick(View view)
            {
                checkBeforeExit(true);
            }
        });
        mHeadView.setRightListener(new HeaderView.onClickRightListener()
        {
            @Override
            public void onRightClick(View view)
            {
                checkBeforeExit(false);
            }
        });
        mSbSmartOffset.SetOnChangedListener(this);
        sb_lightWake.SetOnChangedListener(this);
        mSmartWakeRange.setOnClickListener(this);
    }

    /**
     * Calls the minute, hour and AM/PM listeners by hand with the wheels' current items, so their
     * writes to mSceneAlarmClock happen before checkBeforeExit compares it with the baseline.
     */
    private void moveToTarget()
    {
        if (mMin != null)
        {
            mMin.setCurrentItem(mMin.getCurrentItem());
            onMiniteItemSelectedListener.onItemSelected(mMin.getCurrentItem());
            mMin.clearAnimation();
        }
        if (mHour != null)
        {
            mHour.clearAnimation();
            // In 12-hour mode the hour wheel is set one item back before the hour listener reads
            // getCurrentItem, so the listener receives the shifted position.
            if (is24)
            {
                mHour.setCurrentItem(mHour.getCurrentItem());
            }
            else
            {
                mHour.setCurrentItem(mHour.getCurrentItem() - 1);
            }
            onHourItemSelectedListener.onItemSelected(mHour.getCurrentItem());
        }
        if (mAPM != null && !is24)
        {
            // The wheel's current item is compared with AM; any other value puts the wheel on item
            // 1.
            if (mAPM.getCurrentItem() == AM)
            {
                mAPM.setCurrentItem(0);
            }
            else
            {
                mAPM.setCurrentItem(1);
            }
            onAmPmItemSelectedListener.onItemSelected(mAPM.getCurrentItem());
            mAPM.clearAnimation();
        }
    }

    private void initView()
    {
        mHeadView.setRightListener(new HeaderView.onClickRightListener()
        {
            @Override
            public void onRightClick(View view)
            {
                checkBeforeExit(false);
            }
        });
        initWheelView();
        // The ringtone name comes from GlobalInfo by device type and music id; an unknown id shows
        // the default alarm music name instead.
        int musicId = mSceneAlarmClock.musicFromConfig.id;
        SleepMusic sleepMusic = GlobalInfo.getMusic(mAlarmDevice.deviceType, musicId, Music.MusicType.ALARM);
        if (sleepMusic != null)
        {
            mSIMusic.setSubTitle(sleepMusic.name);
        }
        else
        {
            mSIMusic.setSubTitle(getString(R.string.default_nox2_alarm_music_name));
        }
        mSbSmartOffset.setChecked(mSceneAlarmClock.smartFlag == 1);
        // The light switch is on whenever the stored intensity is nonzero; onCheckChanged writes
        // back 100 or 0.
        sb_lightWake.setChecked(mSceneAlarmClock.getLightIntensity() != 0);
        mAidingTime = mSceneAlarmClock.getSmartOffset();
        // An offset not found in mAidingTimes falls back to index 1; for example, 25 minutes shows
        // the 20-minute label.
        int index = getAidingTimeIndex(mAidingTime);
        mSmartWakeRange.setSubTitle(mAidingTimeStrs[index]);

        // The range row is shown only while smart wake is on; onCheckChanged applies the same
        // rule.
        if (mSbSmartOffset.isChecked())
        {
            mSmartWakeRange.setVisibility(View.VISIBLE);
        }
        else
        {
            mSmartWakeRange.setVisibility(View.GONE);
        }

    }

    /**
     * Linear search of mAidingTimes: 15, 20 and 30 return 0, 1 and 2, and any other value returns
     * 1.
     */
    private int getAidingTimeIndex(int aidingTime)
    {
        for (int i = 0; i < mAidingTimes.length; i++)
        {
            if (aidingTime == mAidingTimes[i])
            {
                return i;
            }
        }
        return 1;
    }

    int mAidingTime;

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume and registers mCallback again, which pairs with the unregister in
        // onPause.
        initManager();
        mHeadView.setLeftListener(new HeaderView.onClickLeftListener()
        {
            @Override
            public void onLeftClick(View view)
            {
                checkBeforeExit(true);
            }
        });
    }

    /**
     * Hour worked out by checkBeforeExit for 12-hour mode; it stays 12 until then.
     */
    private int sceneAlarmClockHour = 12;
    private boolean is24;
    /**
     * Previous hour wheel position; initWheelView seeds it with the stored hour, and each 12-hour
     * hour selection passes it to SleepUtil.ScrollAPM and then replaces it.
     */
    private int lastPosition;

    private void initManager()
    {
        // When connected, it sends preview(1, 0, 0) at once. Otherwise it starts a connect and
        // sets mConnectedEnterPreviewMode, so onStateChange sends the same command after
        // CONNECTED. A null manager skips both.
        noxManager = (INoxManager) DeviceManager.getManager(this, mAlarmDevice);
        if (noxManager != null)
        {
            noxManager.registCallBack(mCallback, TAG);
            if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED)
            {
                noxManager.preview((byte) 1, (byte) 0, (byte) 0);
            }
            else
            {
                noxManager.connectDevice();
                mConnectedEnterPreviewMode = true;
            }
        }
    }

    /**
     * item is the AM/PM half the alarm was loaded with (0 AM, 1 PM); newItem is the current half,
     * which setTime updates.
     */
    int item;
    int newItem;

    private void initWheelView()
    {
        // Positions each wheel from the stored alarm, then installs adapters, listeners and scroll
        // rates for either 12-hour or 24-hour display.
        int[] data = getAPM();
        is24 = TimeUtill.HourIs24();
        int hour = mSceneAlarmClock.getHour();
        lastPosition = hour;
        int minute = mSceneAlarmClock.getMinute();
        // apm stays 0 in 24-hour mode; in 12-hour mode TimeUtill.isAM chooses 0 or 1 from the
        // stored hour and minute.
        int apm = 0;
        if (!is24) {
            if (TimeUtill.isAM(hour, minute)) {
                apm = 0;
            } else {
                apm = 1;
            }
        }
        // The AM/PM wheel starts at the alarm's own half of the day.
        item = apm;
        newItem = item;
        // The 12-hour mapping onto a 1–12 adapter sends 0 and 12 to item 11 (label 12), 1–11 to
        // hour−1, and 13–23 to hour−13; for example, 15 gives item 2, labelled 3. In 24-hour mode
        // the item is the hour itself.
        hour = hour % 24;
        if (!is24) {
            if (hour == 0 || hour == 12 || hour == 24) {
                mHour.setCurrentItem(12 - 1);
            } else {
                if (hour < 12) {
                    mHour.setCurrentItem(hour - 1);
                } else {
                    mHour.setCurrentItem(hour - 13);
                }
            }
        }else {
            mHour.setCurrentItem(hour);
        }
        mHour.setTextSize(20);
        mHour.setCyclic(true);
        mHour.setOnItemSelectedListener(onHourItemSelectedListener);
        mMin.setCurrentItem(minute);
        // The minute adapter starts at 0, so a minute wheel item equals the minute value.
        mMin.setAdapter(new NumericWheelAdapter(0, 59));
        mMin.setTextSize(20);
        mMin.setCyclic(true);
        mMin.setOnItemSelectedListener(onMiniteItemSelectedListener);
        mAPM.setCurrentItem(item);
        // The AM/PM wheel's entries are the AM and PM codes from getAPM; it is not cyclic, so
        // scrolling stops at either end.
        mAPM.setAdapter(new NumericWheelAdapter(data,0));
        mAPM.setTextSize(20);
        mAPM.setCyclic(false);
        mAPM.setOnItemSelectedListener(onAmPmItemSelectedListener);
        // The hour range and scroll rates differ per mode, and the AM/PM wheel is hidden in
        // 24-hour mode.
        if (is24) {
            mHour.setAdapter(new NumericWheelAdapter(0, 23));
            mHour.setRate(1.25f);
            mMin.setRate(0.5f);
            mAPM.setVisibility(View.GONE);
        }else {
            mHour.setAdapter(new NumericWheelAdapter(1, 12));
            mHour.setRate(1.5f);
            mMin.setRate(1.0f);
            mAPM.setRate(0.5f);
            mAPM.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Codes for the AM/PM wheel's two entries; onAmPmItemSelectedListener tests its index against
     * AM.
     */
    public static final int AM = 10000;
    public static final int PM = 10001;
    private int[] getAPM() {
        return new int[]{AM,PM};
    }

    private OnItemSelectedListener onMiniteItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            // The item maps straight to the minute because the adapter starts at 0.
            mSceneAlarmClock.startMinute = index;
        }
    };
    private OnItemSelectedListener onHourItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            // Stores the raw item as startHour. In 12-hour mode it then passes the new and
            // previous hour positions and the current half to SleepUtil.ScrollAPM, whose callback
            // forwards a status to setTime; lastPosition then becomes the new item.
            mSceneAlarmClock.startHour = index;
            if (!TimeUtill.HourIs24()) {
                SleepUtil.ScrollAPM(index, lastPosition, newItem, mAPM, new SleepUtil.changeTime() {
                    @Override
                    public void changeTime(boolean status) {
                        setTime(status);
                    }
                });
                lastPosition = index;
            }
        }
    };
    private OnItemSelectedListener onAmPmItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            // Only an index equal to AM counts as AM; every other index goes to setTime as PM.
            boolean isAM = index == AM ? true : false;
            setTime(isAM);
        }
    };

    /**
     * 返回键时先检查是否需要保存
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back goes to checkBeforeExit and returns false without calling super, so the activity's
        // default back handling is not started here; other keys go to super.
        boolean isSuper = false;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                checkBeforeExit(true);
                break;
            default:
                isSuper = super.onKeyDown(keyCode, event);
                break;
        }

        return isSuper;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.light_smart_remind_time_frame:
                showMenu();
                break;
            case R.id.phone_edit_clock_music:
                // Packs the current ringtone id and volume into a Music for the picker; the
                // request code 1017 is matched in onActivityResult.
                Music music = new Music();
                music.musicType  = Music.MusicType.ALARM;
                music.musicFrom = Music.MusicFrom.LOCAL;
                music.musicFromConfig = music.getMusicFromConfig(mSceneAlarmClock.musicFromConfig.id);
                music.musicFromConfig.id = mSceneAlarmClock.musicFromConfig.id;
                music.voloume = (byte)mSceneAlarmClock.getVolum();

                Intent selectMusic = new Intent(mContext, WakeUpLightSelectMusicActivity.class);
                selectMusic.putExtra("music", music);
                selectMusic.putExtra("extra_device", mAlarmDevice);
                startActivity4Result(selectMusic, 1017);
                break;
            case R.id.close_clock_suggestion:
                Intent intent = new Intent(mContext, CloseClockSateActivity.class);
                startActivity(intent);
                break;
            case R.id.bt_clock_preview:
                previewOrStopPreview();
                break;
            default:
                break;
        }
    }

    private void showMenu()
    {
        // Bottom-anchored dialog with a wheel over the mAidingTimes values; Cancel only dismisses,
        // and Complete writes the choice back.
        CommonDialog dialog = new CommonDialog(WakeUpLightClockActivity.this, R.style.DateDialog, R.layout.dialog_time_frame_select, 1.0f);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.common_dialog_style);
        dialog.setMethod(new CommonDialog.Method()
        {

            @Override
            public void setView(final CommonDialog dialog, View view)
            {
                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_cancel).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_complete).setOnClickListener(new View.OnClickListener()
                {


                    @Override
                    public void onClick(View v)
                    {
                        // Complete uses the dialog wheel's current item both for the subtitle text
                        // and as the new smartOffset.
                        mSmartWakeRange.setSubTitle(mWv.getCurrentItem() + getString(R.string.minu_unit));
                        dialog.dismiss();
                        mSceneAlarmClock.smartOffset = mWv.getCurrentItem();
                    }
                });

                mWv = (WheelView) view.findViewById(R.id.dialog_scene_sleephelper_phone_wv_time);
                // Moves the wheel to the entry that matches the current smartOffset; with no match
                // it keeps whatever item it already had.
                for (int i = 0; i < mAidingTimes.length; i++)
                {
                    if (mSceneAlarmClock.smartOffset == mAidingTimes[i])
                    {
                        mWv.setCurrentItem(i);
                    }

                }
                mWv.setType(4);
                mWv.setAdapter(new NumericWheelAdapter(mAidingTimes, 0));
                mWv.setType(4);
                mWv.setOnItemSelectedListener(new OnItemSelectedListener()
                {

                    @Override
                    public void onItemSelected(int index)
                    {

                    }
                });

            }
        });

        dialog.setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * 预览或者停止预览
     */
    private void previewOrStopPreview()
    {
        // With Bluetooth off it only requests enabling (code 2457) and sends nothing to the
        // device.
        if (!BluetoothUtil.isBluetoothEnabled())
        {
            Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enabler, 2457);
        }
        else
        {
            LogUtil.e(TAG, "previewOrStopPreview=================== mNoxManager:" + noxManager + "mSceneAlarmClock:" + mSceneAlarmClock);
            LogUtil.e(TAG, "previewOrStopPreview=================== mNoxManager.getConnectionState():"
                    + (noxManager != null ? noxManager.getConnectionState() : null));
            // Loading stays visible until a 5006 or 5007 reply, or a failure posted from
            // onStateChange, hides it.
            showLoading();
            if (noxManager != null)
            {
                // mIsInPreviewing chooses the command: stop while previewing, otherwise preview
                // the edited alarm. When disconnected, the matching pending flag is set and a
                // connect is started, and onStateChange then sends the command.
                if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED)
                {
                    if (mIsInPreviewing)
                    {
                        noxManager.alarmStopPreview();
                    }
                    else
                    {
                        noxManager.alarmPreview(mSceneAlarmClock);
                    }
                }
                else
                {
                    noxManager.connectDevice();
                    if (mIsInPreviewing)
                    {
                        mConnectedStopPreview = true;
                    }
                    else
                    {
                        mConnectedPreview = true;
                    }
                }
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the music picker (code 1017) counts. The alarm takes the
        // picked id as a local music config and the picked volume, then the subtitle is refreshed
        // by the same fallback rule as initView.
        if (resultCode == RESULT_OK && requestCode == 1017)
        {
            Music music = (Music)data.getSerializableExtra("music");
            mSceneAlarmClock.musicFromConfig = new Music.MusicFromConfigLocalOther(music.musicFromConfig.id);
            mSceneAlarmClock.setVolum(music.voloume);

            int musicId = music.musicFromConfig.id;
            SleepMusic sleepMusic = GlobalInfo.getMusic(mAlarmDevice.deviceType, musicId, Music.MusicType.ALARM);
            if (sleepMusic != null)
            {
                mSIMusic.setSubTitle(sleepMusic.name);
            }
            else
            {
                mSIMusic.setSubTitle(getString(R.string.default_nox2_alarm_music_name));
            }
        }
    }

    /**
     * 预览的回调
     */
    private void previewResult(boolean isSuccess, int status)
    {
        hideLoading();
        // mIsInPreviewing follows the reply, and the button label switches between stop and
        // preview to match.
        mIsInPreviewing = isSuccess;
        if (isSuccess)
        {
            mClcokPreView.setText(getString(R.string.scene_preview_stop));
        }
        else
        {
            mClcokPreView.setText(getString(R.string.scene_addclock_preview));
            // Error status 12 shows a warning that names the device type; any other failure shows
            // the connect-failure dialog.
            if (status == 12)
            {
                showConfigModeTips(getString(R.string.alarm_invalid_reminder, SleepUtil.getDeviceTypeName(mAlarmDevice.deviceType)), this);
            }
            else
            {
                DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, this);
            }
        }
    }

    /**
     * Static helper also used by the save callback; its OK listener does nothing.
     */
    public static void showConfigModeTips(String tips, Context context)
    {
        DialogUtil.showWarningTips(context, tips, context.getString(R.string.ok), new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

            }
        });
    }

    /**
     * 停止预览的回调
     */
    private void stopPreviewResult(boolean isSuccess)
    {
        // A failed stop keeps the preview marked as running and the button on stop, then shows the
        // connect-failure dialog.
        if (isSuccess)
        {
            hideLoading();
            mIsInPreviewing = false;
            mClcokPreView.setText(getString(R.string.scene_addclock_preview));
        }
        else
        {
            hideLoading();
            mIsInPreviewing = true;
            mClcokPreView.setText(getString(R.string.scene_preview_stop));
            DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, this);
        }

    }

    /**
     * Writes the wheel state into the alarm and, in 12-hour mode, records the AM/PM half in
     * preferences. It then finishes if nothing changed; otherwise it marks the alarm open and
     * either posts the save dialog or sends alarmUpdate directly, and the 5002 reply ends the
     * flow.
     */
    private void checkBeforeExit(boolean showCheckDialog) {
        moveToTarget();
        if (!TimeUtill.HourIs24()) {
            // In both branches startHour gets 12 added when newItem is 1 (PM); 24 then becomes 12
            // and 12 becomes 0. For example, startHour 3 with PM gives 15 and stores 1, and
            // startHour 12 with AM gives 0 and stores 0.
            sceneAlarmClockHour = mSceneAlarmClock.startHour;
            if (newItem == item) {
                if (newItem == 1) {
                    sceneAlarmClockHour += 12;
                }
            }else {
                if (newItem == 1) {
                    sceneAlarmClockHour += 12;
                }
            }
            if (sceneAlarmClockHour == 24) {
                sceneAlarmClockHour = 12;
            }else if (sceneAlarmClockHour == 12) {
                sceneAlarmClockHour = 0;
            }
            // Stores the AM/PM choice under TAG (0 below 12, otherwise 1).
            if (sceneAlarmClockHour< 12) {
                // commit writes the value synchronously before returning.
                mSp.edit().putInt(TAG,0).commit();
            }else if (sceneAlarmClockHour >= 12){
                mSp.edit().putInt(TAG,1).commit();
            }
            if (sceneAlarmClockHour>24) {
                sceneAlarmClockHour -=12;
            }
        }
        LogUtil.eThrowable(TAG, "checkBeforeSave============ mInitSceneAlarmClock:"
                + mInitSceneAlarmClock + "   mSceneAlarmClock:" + mSceneAlarmClock);
        // Equal alarms finish through super.finish with no save and no dialog.
        if (mInitSceneAlarmClock.equals(mSceneAlarmClock)) {
            super.finish();
        } else {
            // Any changed alarm is saved as switched on.
            mSceneAlarmClock.setIsOpen(1);
            if (showCheckDialog) {
                mHandler.sendEmptyMessage(MSG_SEND_SAVE_DIALOG);
            } else {
                showLoading();
                LogUtil.eThrowable(TAG, "saveConfig=============== mSceneAlarmClock:" + mSceneAlarmClock);
                noxManager.alarmUpdate(mSceneAlarmClock);
            }
        }
    }

    private void showCheckDialog()
    {
        // The left button discards the changes and finishes. The right button tags the alarm with
        // the device id as a string, sends alarmUpdate, and shows loading until the 5002 reply.
        DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save)
                , getString(R.string.no_save), getString(R.string.save)
                , new DialogUtil.AlertDialogListener()
                {
                    @Override
                    public void onConfirm()
                    {
                    }

                    @Override
                    public void leftButton(CommonDialog dialog)
                    {
                        super.leftButton(dialog);
                        finish();
                    }

                    @Override
                    public void rightButton(CommonDialog dialog)
                    {
                        super.rightButton(dialog);
                        mSceneAlarmClock.setDeviceId(mAlarmDevice.deviceId + "");
                        noxManager.alarmUpdate(mSceneAlarmClock);
                        WakeUpLightClockActivity.this.showLoading();
                    }
                });
    }

    @Override
    public void onCheckChanged(SlipButton slipButton, boolean checkState)
    {
        // Only the light and smart-wake switches are handled; each writes straight into
        // mSceneAlarmClock, so the exit comparison sees the change.
        switch (slipButton.getId())
        {
            case R.id.light_wake:
                if (checkState)
                {
                    mSceneAlarmClock.setLightIntensity(100);
                }
                else
                {
                    mSceneAlarmClock.setLightIntensity(0);
                }

                break;
            case R.id.sb_wake_up_smart_awake:
                if (checkState)
                {
                    mSceneAlarmClock.smartFlag = (byte) 1;
                }
                else
                {
                    mSceneAlarmClock.smartFlag = (byte) 0;
                }
                // Visibility follows the switch's current state, the same rule as initView.
                if (mSbSmartOffset.isChecked())
                {
                    mSmartWakeRange.setVisibility(View.VISIBLE);
                }
                else
                {
                    mSmartWakeRange.setVisibility(View.GONE);
                }

                break;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops callbacks while paused; onResume registers them again.
        if (noxManager != null)
        {
            noxManager.unRegistCallBack(mCallback);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        this.hideLoading();
        if (noxManager != null)
        {
            // A running preview is stopped first, followed by a 100 ms pause on the calling
            // thread. The final preview command then goes out: (0, 1, 1) if the last save reply
            // succeeded, otherwise (0, 0, 0).
            if (mIsInPreviewing)
            {
                noxManager.alarmStopPreview();
                SystemClock.sleep(100);
            }
            if (alarmOperResult)
            {
                noxManager.preview((byte) 0, (byte) 1, (byte) 1);
            }
            else
            {
                noxManager.preview((byte) 0, (byte) 0, (byte) 0);
            }

        }

    }

    /**
     * Converts startHour between halves. In PM, 3 → 15 and 12 stays noon; in AM, 15 → 3 and 12 → 0.
     * newItem records the half: 1 for PM, 0 for AM.
     */
    private void setTime(boolean isAM) {
        if (!isAM) {
            if (mSceneAlarmClock.startHour < 12) {
                mSceneAlarmClock.startHour = mSceneAlarmClock.startHour + 12;
            }
            newItem = 1;
        } else {
            if (mSceneAlarmClock.startHour >= 12) {
                mSceneAlarmClock.startHour = mSceneAlarmClock.startHour - 12;
            }
            newItem = 0;
        }
    }
    /**
     * 回调
     */
    private BaseCallback mCallback = new BaseCallback()
    {


        @Override
        public void onStateChange(IDeviceManager deviceManager, String flag, CONNECTION_STATE state)
        {
            LogUtil.eThrowable(TAG, "onStateChange========= state:" + state);
            // On disconnect, each pending preview or stop is cleared and reported through
            // MSG_SAVE_FAIL, which shows the Bluetooth or connect-failure prompt.
            if (state == CONNECTION_STATE.DISCONNECT)
            {
                if (mConnectedPreview)
                {
                    mConnectedPreview = false;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_SAVE_FAIL));
                }
                if (mConnectedStopPreview)
                {
                    mConnectedStopPreview = false;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_SAVE_FAIL));
                }
            }
            else if (state == CONNECTION_STATE.CONNECTED)
            {
                // When both a preview tap and the resume preview are pending, only the enter-mode
                // flag is cleared: preview(1, 0, 0) and MSG_SAVE_FAIL are sent, and
                // mConnectedPreview stays set. Each of the other branches clears one flag and
                // sends its own command.
                if (mConnectedPreview && mConnectedEnterPreviewMode)
                {
                    mConnectedEnterPreviewMode = false;

                    noxManager.preview((byte) 1, (byte) 0, (byte) 0);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_SAVE_FAIL));
                }
                else if (mConnectedEnterPreviewMode)
                {
                    mConnectedEnterPreviewMode = false;
                    noxManager.preview((byte) 1, (byte) 0, (byte) 0);
                }
                else if (mConnectedPreview)
                {
                    mConnectedPreview = false;
                    noxManager.alarmPreview(mSceneAlarmClock);
                }
                else if (mConnectedStopPreview)
                {
                    mConnectedStopPreview = false;
                    noxManager.alarmStopPreview();
                }
            }

        }

        @Override
        public void onDataCallback(final CallbackData callbackData)
        {
            LogUtil.e(TAG, "===回调==：" + callbackData);
            // Replies are handled on the UI thread and ignored once the activity is no longer
            // alive.
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    if (ActivityUtil.isActivityAlive(WakeUpLightClockActivity.this))
                    {
                        // 保存闹钟
                        if (callbackData.getType() == 5002)
                        {

                            hideLoading();
                            // Keeps the save result for onDestroy. Success finishes through
                            // MSG_SAVE_SUCCESS; error 12 shows the device warning and leaves the
                            // screen open; any other error goes through MSG_SAVE_FAIL.
                            alarmOperResult = callbackData.isSuccess();
                            if (callbackData.isSuccess())
                            {
                                mHandler.sendEmptyMessage(MSG_SAVE_SUCCESS);
                            }
                            else
                            {
                                if (12 == callbackData.getErrorCode())
                                {
                                    showConfigModeTips(getString(R.string.alarm_invalid_reminder
                                            , SleepUtil.getDeviceTypeName(mAlarmDevice.deviceType)),
                                            WakeUpLightClockActivity.this);
                                }
                                else
                                {
                                    mHandler.sendEmptyMessage(MSG_SAVE_FAIL);
                                }
                            }
                        }
                        // 闹钟预览
                        else if (callbackData.getType() == 5006)
                        {
                            hideLoading();
                            LogUtil.e(TAG, "===闹钟预览回调==：" + callbackData.isSuccess());
                            previewResult(callbackData.isSuccess(), callbackData.getErrorCode());
                        }
                        // 停止闹钟预览
                        else if (callbackData.getType() == 5007)
                        {
                            hideLoading();
                            stopPreviewResult(callbackData.isSuccess());
                        }
                        // 工作模式
                        else if (callbackData.getType() == 10008)
                        {
                            hideLoading();
                            // Only a successful WorkModeRsp is passed on; its work mode goes to
                            // mHandler with what 3, where the ALARM_PREVIEW_STATUS case handles
                            // it.
                            if (callbackData.isSuccess() && callbackData.getResult() instanceof Nox2Packet.WorkModeRsp)
                            {
                                Nox2Packet.WorkModeRsp rsp = ((Nox2Packet.WorkModeRsp) callbackData.getResult());
                                NoxWorkMode workMode = rsp.workMode;
                                mHandler.obtainMessage(MSG_WORK_MODE, workMode).sendToTarget();
                            }
                        }
                    }
                }
            });
        }

    };

}
