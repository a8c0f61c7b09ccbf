/*
 * Lets the user create a new alarm or edit an existing one for one sleep device, always under
 * scene id 100, and then write it to the server and to the device. The intent says whether this is
 * an add or an edit and which device type is meant. The screen is built from a working
 * SceneAlarmClock plus a snapshot of it, so unsaved edits can be detected and thrown away. The
 * time wheels, day chips, switches and picker dialogs all write straight into the working alarm.
 * Saving, deleting and previewing go through the device's INoxManager, and some device types also
 * go through HTTP tasks. When the device is not connected, the code connects first and sets a
 * pending flag, and mCallback runs the deferred step once the state changes; device results come
 * back through mCallback too and close the screen on success.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.SleepMusic;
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
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.ble.BleHelper;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.devicemanager.utils.AlarmUtils;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.OnlineMusicUtil;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All server traffic here runs through the private AsyncTask classes below, not through the base
 * class's HTTP callback, which is left empty.
 */
public class AddClockActivity extends BaseNetActivity {

    /**
     * Preset labels for working days, weekend and every day, in the order kept by tvList.
     */
    private TextView mTvWorkDay, mTvWeekEnd, mTvEveryDay;

    /**
     * Tells which preset is active, so a second tap on the same preset clears all days. The click
     * handlers keep at most one of these true.
     */
    private boolean mWorkDayChecked, mWeekEndChecked, mEveryDayChecked;

    /**
     * Seven day chips, Monday first, where index i matches checked[i] and mList.get(i).
     */
    private TextView mMon, mTues, mWen, mThur, mFri, mSat, mSun;

    /**
     * The order workday, weekend, everyday matters, because updateColor(0/1/2) highlights by index
     * into this list.
     */
    private List<TextView> tvList;

    /**
     * sb_lightWake sets light intensity to 100 or 0, and sb_SmartWake sets the smart flag to 1 or
     * 0.
     */
    private SlipButton sb_lightWake, sb_SmartWake;

    /**
     * Filled by initWeekView in the same order as checked, so updateWeekDays and setWeekStatus
     * must not run before it.
     */
    private List<TextView> mList = new ArrayList<>();

    /**
     * Hour, minute and AM/PM wheels; the AM/PM wheel is hidden in 24-hour mode.
     */
    private WheelView wv_hour, wv_min, wv_am;

    /**
     * Shown only for device types other than 23 and 24, which use the combined wake-up-way entry
     * instead.
     */
    private View mLightWakeContainer;

    /**
     * mSceneAlarmClock is the working alarm that every control edits. mInitSceneAlarmClock is a
     * copy taken at the end of initData; it is compared with equals() on exit and copied back when
     * edits are discarded.
     */
    private SceneAlarmClock mSceneAlarmClock;
    private SceneAlarmClock mInitSceneAlarmClock;

    /**
     * Device resolved from the intent's device type; its deviceType decides most per-device
     * branches below.
     */
    private Device mAlarmDevice;

    private short mAlarmDeviceType;

    /**
     * Handler message that carries a NoxWorkMode from a data callback to the UI thread.
     */
    private static final int MSG_WORK_MODE = 0xc;

    private SettingItem mSelectMusic;

    private SettingItem mSelectAlarmWakeupWay;//闹钟起床模式设置入口 包括灯光和香薰

    private Button mBtnPreview, mBtnDelete;

    /**
     * Opens the smart-wake range picker; it is visible only while the smart-wake switch is on.
     */
    private SettingItem mSmartWakeRange;

    /**
     * Smart-wake range choices, shown with the minute unit; mAidingTimeStrs holds the labels in
     * the same order.
     */
    int mAidingTimes[] = {15, 20, 30};

    /**
     * Snooze-length choices offered by the snooze picker, in the same minute unit.
     */
    int mLazyTimes[] = {5, 10, 15};

    String mAidingTimeStrs[] = new String[mAidingTimes.length];

    /**
     * The alarm's smart offset as read in initView, used only to pick the matching label.
     */
    int mAidingTime;

    private int mJumpWay; // 0:添加闹钟, 1:编辑闹钟

    /**
     * Cached in initWheelView; moveToTarget relies on it to choose the 12-hour or 24-hour
     * handling.
     */
    private boolean is24;

    /**
     * Holds the alarm's isOpen value from before an edit save forces it to 1, so it can be put
     * back when the save fails.
     */
    private int mIsOpen;

    /**
     * Set once the server has accepted a new alarm. addOrUpdateAlarm then skips the server request
     * and only writes to the device; a failed device result clears it again.
     */
    private boolean mAddFirst;

    /**
     * Preference key for an underscore-joined list of alarm ids, such as "12_34".
     */
    public static final String KEY_SP_NEED_DELETE_ALARMS = "need_delete_alarms";

    private TextView mLazyTips;

    /**
     * Snooze switch: it writes cycle 1 or 0 and shows or hides mLazyTime.
     */
    private SlipButton mLazyTimeSb;

    private SettingItem mLazyTime;

    /**
     * Created again each time the snooze dialog opens, and read when its complete button is
     * tapped.
     */
    WheelView mLazyWv;

    /**
     * Decides whether the preview button starts or stops a preview, and whether clearManager must
     * stop one on destroy.
     */
    private boolean mIsInPreviewing;

    /**
     * May be null when DeviceManager gives no manager for the device, and then save, delete and
     * preview do nothing.
     */
    private INoxManager mNoxManager;

    public static final String TAG = "AddClockActivity";

    int item;

    public int count = -1;

    //31秒加上扫描时间加上连接超时
    private final static int DIALOG_TIME_OUT = 31000 + BleHelper.SCAN_PERIOD + BleHelper.CONNECT_TIMEOUT;

    /**
     * 连接后操作，是否退出预览
     */
    private boolean mConnectedStopPreview;

    /**
     * Each of these flags marks a step deferred until the device connects. They are set next to
     * connectDevice() and cleared in mCallback.onStateChange before the step runs or fails, so one
     * state change runs each step at most once.
     */
    private boolean mConnectedEnterPreviewMode;
    private boolean mConnectedPreview;
    private boolean mConnectedDelte;
    private boolean mConnectAddOrUpdateAlarm;

    /**
     * Compared with NoxWorkMode.alarmStatus; any other value is handled as "preview has stopped".
     */
    private static final int ALARM_PREVIEW_STATUS = 3;

    /**
     * Guide dialog from SleepUtil; it is created once per activity instance, on the first
     * onResume.
     */
    private CommonDialog commonDialog;

    /**
     * Set in initManager only for device type 11, from whether album music was playing;
     * clearManager restarts the music when this is true.
     */
    public boolean isNox2OnLineMusicNeedResume;//退出预览后是否需要恢复在线音乐播放

    /**
     * musicChannel value stored when the chosen music comes from XMLY_SINGLE; music from any other
     * source stores 0.
     */
    public static final int MUSIC_CHANEL_XMLA = 1000;

    //预览/添加/编辑/删除闹钟
    public static final int MSG_TYPE_ADD_OR_UPDATE_ALRM = 0x5;
    /**
     * Codes handled by mHandler: a connect retry of add or update, and several failure prompts
     * that hide the loading dialog.
     */
    public static final int MSG_TYPE_ADD_OR_UPDATE_ALRM_CONNECT_FAIL = 0x6;
    public static final int MSG_TYPE_ADD_ALARM_FAIL = 0x7;
    public static final int MSG_TYPE_DELTE_ALARM_FAIL = 0x9;
    public static final int MSG_TYPE_DELTE_ALARM_CONNECT_FAIL = 0xa;
    public static final int MSG_TYPE_SHOW__NO_CONNECT = 0xb;

    /**
     * One listener serves all three switches and tells them apart by instance. Each change goes
     * straight into mSceneAlarmClock, so a toggle counts as an edit when checkBeforeExit compares
     * against the snapshot.
     */
    private SlipButton.OnCheckChangedListener sbBtnOnCheckedChangedListener = new SlipButton.OnCheckChangedListener() {
        @Override
        public void onCheckChanged(SlipButton slipButton, boolean checkState) {
            if (slipButton == sb_lightWake) {
                mSceneAlarmClock.setLightIntensity(checkState ? 100 : 0);
            } else if (slipButton == sb_SmartWake) {
                mSceneAlarmClock.setSmartFlag(checkState ? 1 : 0);
                // Visibility follows the switch, so the range entry can only be reached while
                // smart wake is on.
                if (sb_SmartWake.isChecked()) {
                    mSmartWakeRange.setVisibility(View.VISIBLE);
                } else {
                    mSmartWakeRange.setVisibility(View.GONE);
                }
            } else if (slipButton == mLazyTimeSb) {
                LogUtil.d("checkState====" + checkState);
                LogUtil.d("mLazyTimeSb.isChecked()====" + mLazyTimeSb.isChecked());
                // The snooze switch is stored as cycle 1 or 0; the snooze length is kept in lazy
                // and is not touched here.
                mSceneAlarmClock.setCycle(checkState ? 1 : 0);
                if (mLazyTimeSb.isChecked()) {
                    mLazyTime.setVisibility(View.VISIBLE);
                } else {
                    mLazyTime.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * The order is required. initData creates mSceneAlarmClock and checked, which initView reads.
     * initView finds the views that initEvent attaches listeners to. initManager may start a
     * connection whose callback uses these views.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_clock);
        ButterKnife.inject(this);
        mJumpWay = getIntent().getIntExtra("GO_2_OTHER_ACTIVITY", 0);
        // Defaults to 0 when the extra is missing; SceneUtils.getDevice turns the type into the
        // Device used everywhere below.
        mAlarmDeviceType = getIntent().getShortExtra("device_type", (short) 0);
        mAlarmDevice = SceneUtils.getDevice(mAlarmDeviceType);
        initData();
        initView();
        initEvent();
        initManager();
    }

    /**
     * The callback is registered again on every resume under TAG. onDataCallback only reacts to
     * results whose sender is TAG.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mNoxManager != null) {
            mNoxManager.registCallBack(mCallback, TAG);
        }

        if (commonDialog == null) {
            commonDialog = SleepUtil.showNoviceGuide("ClockListActivity", this, mAlarmDevice);
        }
    }

    /**
     * The manager is cast to INoxManager. When already connected, the device is put into preview
     * mode at once with preview(1, 0, 0). Otherwise a loading dialog is shown, a connection
     * starts, and mConnectedEnterPreviewMode makes onStateChange send the same call after
     * connecting.
     */
    private void initManager() {
        mNoxManager = (INoxManager) DeviceManager.getManager(this, mAlarmDevice);

        if (mNoxManager != null) {
            if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                mNoxManager.preview((byte) 1, (byte) 0, (byte) 0);
                // For device type 11 this records whether album music was playing, so clearManager
                // can restart it after preview mode ends.
                if (mAlarmDevice.deviceType == 11) {
                    AppManager appManager = AppManager.getInstance(mContext);
                    isNox2OnLineMusicNeedResume = appManager.musicIsPlayingByFrom(Music.MusicFrom.XMLY_ALBUM);
                }
            } else {
                showLoading();
                mNoxManager.registCallBack(mCallback, TAG);
                mNoxManager.connectDevice();
                mConnectedEnterPreviewMode = true;
            }
        }
    }

    /**
     * Called from onDestroy. The callback is removed first, so results that arrive later no longer
     * reach this finishing activity. A running preview is stopped, and the thread then sleeps 100
     * ms before the preview-mode exit command is sent.
     */
    private void clearManager() {
        if (mNoxManager != null) {
            //解除设备callback
            mNoxManager.unRegistCallBack(mCallback);
            //退出预览操作
            if (mIsInPreviewing) {
                mNoxManager.alarmStopPreview();
                SystemClock.sleep(100);
            }
            //退出预览模式
            if (alarmOperResult) {
                mNoxManager.preview((byte) 0, (byte) 1, (byte) 1);
            } else {
                mNoxManager.preview((byte) 0, (byte) 0, (byte) 0);
            }
            //如果nox2设备之前处于播放在线音乐状态，退出预览去需要恢复
            if (mAlarmDevice.deviceType == 11 && isNox2OnLineMusicNeedResume) {
                AppManager.getInstance(mContext).musicStart();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * For the back key, super is not called, so the default back handling does not run and the
     * screen closes only through the paths in checkBeforeExit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            checkBeforeExit(true);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Builds the labels for the smart-range choices and then the working alarm. An edit loads the
     * stored alarm by the "alarmid" extra and falls back to default music when its music config id
     * is 0. It also starts GetMusicListTask so the music name can be shown after the catalog is
     * loaded.
     */
    private void initData() {
        for (int i = 0; i < mAidingTimes.length; i++) {
            mAidingTimeStrs[i] = mAidingTimes[i] + " " + getString(R.string.minu_unit);
        }
        if (mJumpWay == 1) {
            long seqid = getIntent().getLongExtra("alarmid", 0);
            mSceneAlarmClock = SceneUtils.getAlarmClockById(seqid);
            if (mSceneAlarmClock.musicFromConfig.id == 0) {
                initToDefaulAlarmMusic();
            }
            new GetMusicListTask(mSceneAlarmClock.deviceType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // New alarm defaults: 8:00, switched on, smart wake on with offset 20, light 100,
            // aromatherapy on, default music, and weekday 0 so it rings only once.
            mSceneAlarmClock = new SceneAlarmClock();
            mSceneAlarmClock.setSceneId(100);
            mSceneAlarmClock.setDeviceId(mAlarmDevice.deviceId);
            mSceneAlarmClock.setDeviceType(mAlarmDevice.deviceType);
            mSceneAlarmClock.setUserId(GlobalInfo.user.getUserId());
            mSceneAlarmClock.setHour(8);
            mSceneAlarmClock.setMinute(0);
            mSceneAlarmClock.setIsOpen(1);
            mSceneAlarmClock.setSmartFlag(1);
            mSceneAlarmClock.setSmartOffset(20);
            mSceneAlarmClock.setLightIntensity(100);
            mSceneAlarmClock.setAromatherapySpeed(INoxManager.AromatherapySpeed.FAST);
            initToDefaulAlarmMusic();
            mSceneAlarmClock.setWeekday(0);//默认只响一次
            mSceneAlarmClock.aromatherapySpeed = INoxManager.AromatherapySpeed.fromValue((byte) 3);
            // Only device types 23 and 24 get explicit snooze defaults: snooze off, with length 5.
            if (mAlarmDevice.deviceType == 24 || mAlarmDevice.deviceType == 23) {
                mSceneAlarmClock.setCycle(0);   // 默认关闭贪睡
                mSceneAlarmClock.setLazy(5);
            }
        }
        // The snapshot is taken after all defaults are set, so an edit that changes nothing
        // compares equal in checkBeforeExit.
        mInitSceneAlarmClock = new SceneAlarmClock(mSceneAlarmClock);
        // Seven 0/1 repeat flags, Monday first. The presets and day chips edit this array, and
        // updateRepeat packs it back into the alarm.
        checked = mSceneAlarmClock.getWeekRepeat();
        LogUtil.logE(TAG + "  初始化的闹钟周期：" + Arrays.toString(checked));
    }

    /**
     * Sets a built-in local alarm track chosen by device type: 31001 for types 11 and 24, 2 for
     * types 12 and 2, and 31051 for type 23. For any other type the alarm's music is left as it
     * is.
     */
    private void initToDefaulAlarmMusic() {
        if (mAlarmDevice.deviceType == 11) {
            mSceneAlarmClock.setMusicSeqid(31001);
            mSceneAlarmClock.musicFrom = Music.MusicFrom.LOCAL;
            mSceneAlarmClock.musicFromConfig = new Music.MusicFromConfigLocalOther(31001);
        } else if (mAlarmDevice.deviceType == 12) {
            mSceneAlarmClock.setMusicSeqid(2);
            mSceneAlarmClock.musicFrom = Music.MusicFrom.LOCAL;
            mSceneAlarmClock.musicFromConfig = new Music.MusicFromConfigLocalOther(2);
        } else if (mAlarmDevice.deviceType == 2) {
            mSceneAlarmClock.setMusicSeqid(2);
            mSceneAlarmClock.musicFrom = Music.MusicFrom.LOCAL;
            mSceneAlarmClock.musicFromConfig = new Music.MusicFromConfigLocalOther(2);
        } else if (mSceneAlarmClock.deviceType == 23) {
            mSceneAlarmClock.setMusicSeqid(31051);
            mSceneAlarmClock.musicFrom = Music.MusicFrom.LOCAL;
            mSceneAlarmClock.musicFromConfig = new Music.MusicFromConfigLocalOther(31051);
        } else if (mSceneAlarmClock.deviceType == 24) {
            mSceneAlarmClock.setMusicSeqid(31001);
            mSceneAlarmClock.musicFrom = Music.MusicFrom.LOCAL;
            mSceneAlarmClock.musicFromConfig = new Music.MusicFromConfigLocalOther(31001);
        }
    }

    /**
     * Linear search for the offset among mAidingTimes; an offset that is not in the list maps to
     * index 0. For example, 20 gives 1 and 25 gives 0, so an unknown offset shows the 15-minute
     * label.
     */
    private int getAidingTimeIndex(int aidingTime) {
        int index;
        for (index = 0; index < mAidingTimes.length; index++) {
            if (aidingTime == mAidingTimes[index]) {
                break;
            }
        }
        if (index >= mAidingTimes.length) {
            index = 0;
        }
        return index;
    }

    /**
     * Needs the SettingItems that initView assigns; called before them, it would throw
     * NullPointerException.
     */
    private void initEvent() {
        mSelectMusic.setOnClickListener(this);
        mSmartWakeRange.setOnClickListener(this);
        mSelectAlarmWakeupWay.setOnClickListener(this);
        mLazyTime.setOnClickListener(this);
    }

    /**
     * Binds every control to the working alarm. It must run after initData, because switch states,
     * the day chips, the music name, the time wheels and the snooze entry all read
     * mSceneAlarmClock or checked.
     */
    private void initView() {
//删除
        mBtnDelete = (Button) findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(this);
//title部份
        HeaderView headerView = (HeaderView) findViewById(R.id.clock_head_view_title);
        // Edit mode only: the delete button is shown and the title changes.
        if (mJumpWay == 1) {
            headerView.setTitle(getString(R.string.edit_clock));
            mBtnDelete.setVisibility(View.VISIBLE);
        } else {
            headerView.setTitle(getString(R.string.add_clock));
        }
        // The right header button saves without asking (needCheck false). The left button, like
        // the back key, asks before it discards or saves.
        headerView.setRightListener(new HeaderView.onClickRightListener() {
            @Override
            public void onRightClick(View view) {
                checkBeforeExit(false);
            }
        });
        headerView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View view) {
                checkBeforeExit(true);
            }
        });
//闹钟部分
        wv_hour = (WheelView) findViewById(R.id.hour);
        wv_min = (WheelView) findViewById(R.id.minute);
        wv_am = (WheelView) findViewById(R.id.apm);
//灯光唤醒/闹钟智能提醒
        mLightWakeContainer = findViewById(R.id.light_remind);
        sb_lightWake = (SlipButton) findViewById(R.id.light_wake);
        sb_SmartWake = (SlipButton) findViewById(R.id.light_smart_wake);
        // The switch states come from the alarm: smart flag 1 means on, and any nonzero light
        // intensity means light wake on.
        sb_SmartWake.setChecked(mSceneAlarmClock.getSmartFlag() == 1);
        sb_lightWake.setChecked(mSceneAlarmClock.getLightIntensity() != 0);
        sb_lightWake.SetOnChangedListener(sbBtnOnCheckedChangedListener);
        sb_SmartWake.SetOnChangedListener(sbBtnOnCheckedChangedListener);
        mTvWorkDay = (TextView) findViewById(R.id.add_clock_tv_weekday);
        mTvWeekEnd = (TextView) findViewById(R.id.add_clock_tv_weekend);
        mTvEveryDay = (TextView) findViewById(R.id.tv_right_everyday);
        tvList = new ArrayList<>();
        tvList.add(mTvWorkDay);
        tvList.add(mTvWeekEnd);
        tvList.add(mTvEveryDay);
        mTvWorkDay.setOnClickListener(this);
        mTvWeekEnd.setOnClickListener(this);
        mTvEveryDay.setOnClickListener(this);
        initWeekView();
        mSelectMusic = (SettingItem) findViewById(R.id.add_clock_si_select_music);
        mSmartWakeRange = (SettingItem) findViewById(R.id.light_smart_remind_time_frame);
        if (sb_SmartWake.isChecked()) {
            mSmartWakeRange.setVisibility(View.VISIBLE);
        } else {
            mSmartWakeRange.setVisibility(View.GONE);
        }
        mSelectAlarmWakeupWay = (SettingItem) findViewById(R.id.add_clock_si_select_alarm_way);
        // Device types 23 and 24 set light and aromatherapy through a separate screen, so the
        // inline light switches are hidden for them.
        boolean showAlarmWay = (mSceneAlarmClock.deviceType == 23 || mSceneAlarmClock.deviceType == 24);
        if (showAlarmWay) {
            mSelectAlarmWakeupWay.setVisibility(View.VISIBLE);
            mLightWakeContainer.setVisibility(View.GONE);
        } else {
            mSelectAlarmWakeupWay.setVisibility(View.GONE);
            mLightWakeContainer.setVisibility(View.VISIBLE);
        }
        updateWakeupWay();

        // Resolves the music name shown under the music entry. Names for XMLY_SINGLE come from
        // OnlineMusicUtil, and all other sources come from the GlobalInfo catalog. When no name is
        // found, the alarm is reset to the default track and the default name is shown.
        if (mSceneAlarmClock.musicFrom == Music.MusicFrom.XMLY_SINGLE) {
            String name = OnlineMusicUtil.getMusicName(mSceneAlarmClock.getMusicSeqid());
            if (!TextUtils.isEmpty(name)) {
                mSelectMusic.setSubTitle(name);
            } else {
                initToDefaulAlarmMusic();
                mSelectMusic.setSubTitle(getString(R.string.default_nox2_alarm_music_name));
            }
        } else {
            SleepMusic sleepMusic = GlobalInfo.getMusic(mAlarmDevice.deviceType, (short) mSceneAlarmClock.getMusicSeqid(), Music.MusicType.ALARM);
            if (sleepMusic != null) {
                mSelectMusic.setSubTitle(sleepMusic.name);
            } else {
                initToDefaulAlarmMusic();
                mSelectMusic.setSubTitle(getString(R.string.default_nox2_alarm_music_name));
            }
        }
        mBtnPreview = (Button) findViewById(R.id.btn_preview);
        mBtnPreview.setOnClickListener(this);
        // Shows the label for the stored smart offset, using index 0 when the offset is not one of
        // the choices.
        mAidingTime = mSceneAlarmClock.getSmartOffset();
        int index = getAidingTimeIndex(mAidingTime);
        mSmartWakeRange.setSubTitle(mAidingTimeStrs[index]);
        initWheelView();
        mLazyTime = (SettingItem) findViewById(R.id.sa_lazy_time);  // 贪睡
        // Shows the stored snooze length followed by the minute unit.
        mLazyTime.setSubTitle(mSceneAlarmClock.getLazy() + getString(R.string.minu_unit));
        mLazyTimeSb = (SlipButton) findViewById(R.id.sa_lazy_time_sb);
        mLazyTimeSb.setChecked(mSceneAlarmClock.getCycle() == 1);
        mLazyTimeSb.SetOnChangedListener(sbBtnOnCheckedChangedListener);
        LinearLayout mAromaContainer = (LinearLayout) findViewById(R.id.sabw_diy_container);
        mLazyTips = (TextView) findViewById(R.id.sa_lazy_tips);
        // Only device types 23 and 24 get the device-named snooze tip and the aromatherapy
        // container.
        if (mAlarmDevice.deviceType == 24 || mAlarmDevice.deviceType == 23) {
            mLazyTips.setText(getString(R.string.sa_snooze_detail, SleepUtil.getDeviceTypeName(mAlarmDevice.deviceType)));
            mAromaContainer.setVisibility(View.VISIBLE);
        }
        mLazyTime.setVisibility(mLazyTimeSb.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Subtitle for the wake-up-way entry: light wake is on when intensity is greater than 0, and
     * aromatherapy is on when its speed value is greater than 0. Both on joins the two names with
     * the caesura sign, only one on shows that name, and neither shows an empty string.
     */
    private void updateWakeupWay() {
        if (mSceneAlarmClock.getLightIntensity() > 0 && mSceneAlarmClock.aromatherapySpeed.value > 0) {
            mSelectAlarmWakeupWay.setSubTitle(getString(R.string.scene_lamplight) + getString(R.string.caesura_sign) + getString(R.string.sa));
        } else if (mSceneAlarmClock.getLightIntensity() > 0) {
            mSelectAlarmWakeupWay.setSubTitle(getString(R.string.scene_lamplight));
        } else if (mSceneAlarmClock.aromatherapySpeed.value > 0) {
            mSelectAlarmWakeupWay.setSubTitle(getString(R.string.sa));
        } else {
            mSelectAlarmWakeupWay.setSubTitle("");
        }
    }

    // 闹钟-设置时间
    private void initWheelView() {
        // Puts the stored time on the wheels. In 12-hour mode the hour wheel shows 1..12, so item
        // = hour - 1 for 1..11, item = hour - 13 for 13..23, and hours 0 and 12 both map to item
        // 11 (label 12). For example, 19:30 gives hour item 6 (label 7), minute item 30 and
        // newItem 1 for PM. In 24-hour mode the item equals the hour.
        int[] data = SleepaceApplication.getAPM();
        is24 = TimeUtill.HourIs24();
        int hour = mSceneAlarmClock.getHour();
        lastPosition = hour;
        int minute = mSceneAlarmClock.getMinute();
        // newItem records the half of the day (1 for PM) for the hour listener and selects the
        // AM/PM wheel item.
        newItem = hour >= 12 ? 1 : 0;
        hour = hour % 24;
        if (!is24) {
            if (hour == 0 || hour == 12 || hour == 24) {
                wv_hour.setCurrentItem(11);
            } else {
                if (hour < 12) {
                    wv_hour.setCurrentItem(hour - 1);
                } else {
                    wv_hour.setCurrentItem(hour - 13);
                }
            }
        } else {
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
        wv_am.setAdapter(new NumericWheelAdapter(data, 0));
        wv_am.setTextSize(20);
        wv_am.setCyclic(false);
        wv_am.setOnItemSelectedListener(onAmPmItemSelectedListener);

        // The hour adapter range depends on the clock setting: 0..23 in 24-hour mode, or 1..12
        // together with a visible AM/PM wheel.
        if (is24) {
            wv_hour.setAdapter(new NumericWheelAdapter(0, 23));
            wv_hour.setRate(1.25f);
            wv_min.setRate(0.5f);
            wv_am.setVisibility(View.GONE);
        } else {
            wv_hour.setAdapter(new NumericWheelAdapter(1, 12));
            wv_hour.setRate(1.5f);
            wv_min.setRate(1);
            wv_am.setRate(0.5f);
            wv_am.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Labels the seven chips from arr_week, colors them from checked, then sets the preset flags
     * and their highlight. The loop runs over arr.length and indexes checked and mList with it, so
     * the resource must list the seven days in the same order.
     */
    private void initWeekView() {

        mMon = (TextView) findViewById(R.id.w1);
        mTues = (TextView) findViewById(R.id.w2);
        mWen = (TextView) findViewById(R.id.w3);
        mThur = (TextView) findViewById(R.id.w4);
        mFri = (TextView) findViewById(R.id.w5);
        mSat = (TextView) findViewById(R.id.w6);
        mSun = (TextView) findViewById(R.id.w7);

        String arr[] = getResources().getStringArray(R.array.arr_week);

        mMon.setText(arr[0]);
        mTues.setText(arr[1]);
        mWen.setText(arr[2]);
        mThur.setText(arr[3]);
        mFri.setText(arr[4]);
        mSat.setText(arr[5]);
        mSun.setText(arr[6]);

        mList.add(mMon);
        mList.add(mTues);
        mList.add(mWen);
        mList.add(mThur);
        mList.add(mFri);
        mList.add(mSat);
        mList.add(mSun);

        for (int i = 0; i < arr.length; i++) {
            if (checked[i] == 1) {
                mList.get(i).setBackgroundResource(R.drawable.bg_week_pre);
                mList.get(i).setTextColor(Color.WHITE);
            } else {

                mList.get(i).setBackgroundResource(R.drawable.bg_week_nor);
                mList.get(i).setTextColor(getResources().getColor(R.color.COLOR_4));
            }
        }

        // The preset flags are worked out from the stored days, so a later tap on a preset toggles
        // the right way. The three patterns exclude each other, so at most one label gets
        // highlighted.
        mWorkDayChecked = ismWorkDayChecked();
        if (mWorkDayChecked)
            updateColor(0);
        mWeekEndChecked = ismWeekEndChecked();
        if (mWeekEndChecked)
            updateColor(1);
        mEveryDayChecked = isEveryDayChecked();
        if (mEveryDayChecked)
            updateColor(2);

        weekEvent();
    }

    private void weekEvent() {
        mMon.setOnClickListener(this);
        mTues.setOnClickListener(this);
        mWen.setOnClickListener(this);
        mThur.setOnClickListener(this);
        mFri.setOnClickListener(this);
        mSat.setOnClickListener(this);
        mSun.setOnClickListener(this);
    }

    /**
     * Packs checked into a byte array, turns it into the alarm's weekday value with getWeekday,
     * and casts the result to byte. Every change to checked must end here, or the saved alarm
     * keeps the old repeat days.
     */
    private void updateRepeat() {
        byte[] repeates = new byte[7];
        for (int i = 0; i < repeates.length; i++) {
            repeates[i] = (byte) checked[i];
        }
        if (mSceneAlarmClock != null) {
            mSceneAlarmClock.weekday = (byte) mSceneAlarmClock.getWeekday(repeates);
            LogUtil.logE(TAG + Arrays.toString(repeates) + "   闹钟结果：" + Integer.toBinaryString(mSceneAlarmClock.weekday));
        }
    }

    /**
     * Single click dispatcher for the screen; chips w1..w7 map to day indexes 0..6.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_clock_tv_weekday:
                onClickWorkDay();
                break;
            case R.id.add_clock_tv_weekend:
                onClickWeekEnd();
                break;
            case R.id.tv_right_everyday:
                onClickEveryDay();
                break;
            case R.id.w1:
                setWeekStatus(0);
                break;
            case R.id.w2:
                setWeekStatus(1);
                break;
            case R.id.w3:
                setWeekStatus(2);
                break;
            case R.id.w4:
                setWeekStatus(3);
                break;
            case R.id.w5:
                setWeekStatus(4);
                break;
            case R.id.w6:
                setWeekStatus(5);
                break;
            case R.id.w7:
                setWeekStatus(6);
                break;
            case R.id.add_clock_si_select_music:
                // Describes the current alarm music for the picker: type ALARM, the stored volume,
                // source and config. Device types 12, 23 and 24 use the picker that also offers
                // online music and mark playback as DEVICE. The result comes back in
                // onActivityResult with request 1017.
                Music music = new Music();
                music.musicType = Music.MusicType.ALARM;
                music.voloume = (byte) mSceneAlarmClock.getVolum();
                music.musicFrom = mSceneAlarmClock.musicFrom;
                music.musicFromConfig = mSceneAlarmClock.musicFromConfig;
                Intent selectMusic;
                if (mAlarmDevice.deviceType == 12 ||
                        mAlarmDevice.deviceType == 23 ||
                        mAlarmDevice.deviceType == 24) {
                    music.playWay = Music.PlayWay.DEVICE;
                    selectMusic = new Intent(this, SelectClockMusicWithXimalayaActivity.class);
                } else {
                    selectMusic = new Intent(this, SelectMusic2Activity.class);
                }
                selectMusic.putExtra("deviceType", mSceneAlarmClock.getDeviceType());
                selectMusic.putExtra("music", music);
                selectMusic.putExtra("sceneId", 100);
                startActivity4Result(selectMusic, 1017);
                break;
            case R.id.add_clock_si_select_alarm_way:
                Intent selectWakeupWay = new Intent(this, AlarmWakeUpWayActivity.class);
                // The current light and aromatherapy states are sent as 0/1 extras, and the new
                // choice comes back with request 1037.
                boolean lightSwitch = mSceneAlarmClock.lightIntensity > 0;
                boolean xiangxunSwitch = (mSceneAlarmClock.aromatherapySpeed.value > 0);//香薰速度大于0即为开
                selectWakeupWay.putExtra("light_wakeup_switch", lightSwitch ? 1 : 0);
                selectWakeupWay.putExtra("xiangxun_wakeup_switch", xiangxunSwitch ? 1 : 0);
                startActivity4Result(selectWakeupWay, 1037);
                break;
            case R.id.light_smart_remind_time_frame:
                showMenu();
                break;
            case R.id.sa_lazy_time:
                showLazyMenu();
                break;
            case R.id.btn_preview:
                previewOrStopPreview();
                break;
            case R.id.btn_delete:
                delete();
                break;
            default:
                break;
        }
    }

    /**
     * Writes the hour into startHour. In 12-hour mode, with PM (newItem 1), 12 is added to the
     * index unless the index is 12; with AM, an index of 12 becomes 0. For example, PM with index
     * 7 gives 19.
     */
    private OnItemSelectedListener onHourItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            mSceneAlarmClock.startHour = index;
            if (!TimeUtill.HourIs24()) {
                if (newItem == 1) {
                    if (index == 12) {
                        mSceneAlarmClock.startHour = index;
                    } else {
                        mSceneAlarmClock.startHour = index + 12;
                    }
                }
                if (newItem == 0) {
                    if (index == 12) {
                        mSceneAlarmClock.startHour = 0;
                    }
                }
                lastPosition = index;
            }
        }
    };

    /**
     * The minute adapter covers 0..59, so the wheel index is stored directly as the minute.
     */
    private OnItemSelectedListener onMiniteItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            mSceneAlarmClock.startMinute = index;
        }
    };

    /**
     * Sends the AM/PM choice to setTime, which moves startHour into the chosen half of the day.
     */
    private OnItemSelectedListener onAmPmItemSelectedListener = new OnItemSelectedListener() {
        public void onItemSelected(int index) {
            // The AM/PM wheel reports SleepaceApplication.AM for AM. Any other value counts as PM.
            boolean isAM = (index == SleepaceApplication.AM) ? true : false;
            setTime(isAM);
        }
    };

    /**
     * Bottom-sheet picker for the snooze length, built on the same layout as the smart-range
     * picker. The wheel lists mLazyTimes and starts on the stored value when it matches one of
     * them. Its item listener is empty because the value is only read when complete is tapped.
     */
    private void showLazyMenu() {
        CommonDialog dialog = new CommonDialog(this, R.style.DateDialog, R.layout.dialog_time_frame_select, 1.0f);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.common_dialog_style);
        dialog.setMethod(new CommonDialog.Method() {
            @Override
            public void setView(final CommonDialog dialog, View view) {
                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_complete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLazyTime.setSubTitle(mLazyWv.getCurrentItem() + getString(R.string.minu_unit));
                        mSceneAlarmClock.setLazy(mLazyWv.getCurrentItem());
                        dialog.dismiss();
                    }
                });
                mLazyWv = (WheelView) view.findViewById(R.id.dialog_scene_sleephelper_phone_wv_time);
                mLazyWv.setType(7);
                mLazyWv.setAdapter(new NumericWheelAdapter(mLazyTimes, 0));
                mLazyWv.setType(7);
                for (int i = 0; i < mLazyTimes.length; i++) {
                    if (mSceneAlarmClock.getLazy() == mLazyTimes[i]) {
                        mLazyWv.setCurrentItem(i);
                    }
                }
                mLazyWv.setOnItemSelectedListener(new OnItemSelectedListener() {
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
     * 判断是否需要中止闹钟操作，返回true表示中止：需要蓝牙时检查蓝牙是否打开，需要网络时检查网络是否连接
     */
    public static boolean judgeBeforeAlarmOperation(BaseActivity activity, short deviceType, boolean needSaveToServer) {
        // Returns true when the caller must stop. The Bluetooth check comes first; a device type
        // that needs it with Bluetooth off gets an enable request with code 2457, which
        // onActivityResult handles. Network checks run only when the type needs the network or the
        // caller saves to the server. For example, type 24 with Bluetooth off stops at once, and
        // type 12 on mobile data sees the no-Wi-Fi tips and stops.
        boolean stopOperation = false;
        if (needBle(deviceType) && !BluetoothUtil.isBluetoothEnabled()) {
            Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enabler, 2457);
            stopOperation = true;
        } else if (needNetWork(deviceType) || needSaveToServer) {
            if (NetUtils.getNetworkType(activity) == NetUtils.NetworkType.NETTYPE_NONET) {
                DialogUtil.showTips(activity, activity.getString(R.string.net_failed_try_layter));
                stopOperation = true;
            } else if (NetUtils.isWifiConnected(activity)) {
                if (needSameWifi(deviceType)) {
                    stopOperation = Nox2WManager.checkNoxWSsid(activity, deviceType);
                }
            } else {
                // On mobile data, Wi-Fi device types are stopped. Type 23 gets the connect-fail
                // dialog and the others get the no-Wi-Fi tips.
                if (needWifi(deviceType) && NetUtils.getNetworkType(activity) == NetUtils.NetworkType.NETTYPE_MOBILE) {
                    if (deviceType == 23) {
                        DialogUtil.showConnectFailDialg(deviceType, activity);
                        stopOperation = true;
                    } else {
                        DialogUtil.showNoWifiTips(activity);
                        stopOperation = true;
                    }
                }
            }
        }
        return stopOperation;
    }

    /**
     * Runs on the UI thread and applies the same checks as a server save. Device type 2 deletes on
     * the device directly. Other types delete on the server first, and DeleteAlarmHttp then
     * deletes on the device. When not connected, a connection starts and onStateChange calls
     * delete() again from the top, so the checks run again.
     */
    private void delete() {
        LogUtil.e(TAG, "deleteAlarm====================== mSceneAlarmClock:" + mSceneAlarmClock);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!judgeBeforeAlarmOperation(AddClockActivity.this, mAlarmDevice.deviceType, true)) {
                    showLoading(R.string.waiting);
                    if (mNoxManager != null) {
                        if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                            if (mAlarmDevice.deviceType == 2) {//直接删除设备闹钟
                                mNoxManager.alarmDelete(mSceneAlarmClock);
                            } else {//先删除服务器后删除设备闹钟
                                new DeleteAlarmHttp(mSceneAlarmClock.seqid, false).execute();
                            }
                        } else {
                            mNoxManager.connectDevice();
                            mConnectedDelte = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * The four predicates below map device types to what an alarm operation needs. For example,
     * type 23 needs Wi-Fi, the same Wi-Fi and the network but not Bluetooth, while type 24 needs
     * only Bluetooth.
     */
    private static boolean needBle(short deviceType) {
        return deviceType == 24 || deviceType == 11;
    }

    private static boolean needWifi(short deviceType) {
        return deviceType == 23 || deviceType == 12;
    }

    private static boolean needSameWifi(short deviceType) {
        return deviceType == 12 || deviceType == 23;
    }

    private static boolean needNetWork(short deviceType) {
        return deviceType == 2 || deviceType == 12 || deviceType == 23;
    }

    /**
     * Starts or stops the device preview, depending on mIsInPreviewing. It does not check the
     * server connection, because nothing is saved. The result arrives as data callback 5006 or
     * 5007 and sets the button text. When not connected, the flag that matches the current preview
     * state is set so that onStateChange can finish the step.
     */
    private void previewOrStopPreview() {
        if (!judgeBeforeAlarmOperation(this, mAlarmDevice.deviceType, false)) {
            LogUtil.e(TAG, "previewOrStopPreview=================== mNoxManager:" + mNoxManager + "mSceneAlarmClock:" + mSceneAlarmClock);
            LogUtil.e(TAG, "previewOrStopPreview=================== mNoxManager.getConnectionState():" + (mNoxManager == null ? null : mNoxManager.getConnectionState()));
            showLoading(R.string.waiting);
            if (mNoxManager != null) {
                if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                    if (mIsInPreviewing) {
                        mNoxManager.alarmStopPreview();
                    } else {
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),
                                -1,
                                StatisticsLog.getCurrentPlayTime(),
                                0, mSceneAlarmClock.getDeviceType(), getString(R.string.clock_start_preview) + mAlarmDevice.deviceType);
                        // The working alarm is previewed as it is now, including unsaved edits,
                        // and GlobalInfo is told that alarm music is playing.
                        mNoxManager.alarmPreview(mSceneAlarmClock);
                        GlobalInfo.isPlayClockMusic = true;
                    }
                } else {
                    mNoxManager.connectDevice();
                    if (mIsInPreviewing) {
                        mConnectedStopPreview = true;
                    } else {
                        mConnectedPreview = true;
                    }
                }
            }
        }
    }

    private int[] checked;

    /**
     * Highlights the preset label at the given index and greys the others; -1 greys all three.
     */
    public void updateColor(int position) {
        if (tvList != null && tvList.size() > 0) {
            for (int i = 0; i < tvList.size(); i++) {
                if (position == i) {
                    tvList.get(i).setTextColor(getResources().getColor(R.color.COLOR_2));
                } else {
                    tvList.get(i).setTextColor(getResources().getColor(R.color.COLOR_4));
                }
            }
        }
    }

    /**
     * Toggles the working-days preset. If it is already active, every day is cleared; otherwise
     * Monday to Friday are set and Saturday and Sunday cleared. The other preset flags are reset,
     * then the chips are redrawn and the weekday value is packed again.
     */
    private void onClickWorkDay() {
        if (mWorkDayChecked) {
            updateColor(-1);
            for (int i = 0; i < checked.length; i++) {

                checked[i] = 0;

            }

        } else {

            updateColor(0);
            for (int i = 0; i < 5; i++) {
                checked[i] = 1;
            }
            checked[5] = 0;
            checked[6] = 0;
        }
        mEveryDayChecked = false;
        mWeekEndChecked = false;
        mWorkDayChecked = !mWorkDayChecked;
        updateWeekDays();
        updateRepeat();
    }

    /**
     * True only for exactly Monday to Friday. For example, [1,1,1,1,1,0,0] is true and
     * [1,1,1,1,1,1,0] is false.
     */
    private boolean ismWorkDayChecked() {

        for (int i = 0; i < 5; i++) {
            if (checked[i] != 1) {
                return false;
            }
        }

        if (checked[5] == 0 && checked[6] == 0)
            return true;
        else
            return false;

    }

    /**
     * True only for exactly Saturday and Sunday, such as [0,0,0,0,0,1,1].
     */
    private boolean ismWeekEndChecked() {

        for (int i = 0; i < 5; i++) {
            if (checked[i] != 0) {
                return false;
            }
        }
        if (checked[5] == 1 && checked[6] == 1)
            return true;
        else
            return false;

    }

    /**
     * True only when all seven flags are 1.
     */
    private boolean isEveryDayChecked() {
        boolean everyday = true;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i] != 1) {
                everyday = false;
                break;
            }
        }
        return everyday;
    }

    /**
     * Same toggle as the working-days preset, but it sets only Saturday and Sunday.
     */
    private void onClickWeekEnd() {
        if (mWeekEndChecked) {
            updateColor(-1);
            for (int i = 0; i < checked.length; i++) {

                checked[i] = 0;

            }

        } else {
            updateColor(1);
            for (int i = 0; i < 5; i++) {
                checked[i] = 0;
            }
            checked[5] = 1;
            checked[6] = 1;
        }
        mWorkDayChecked = false;
        mEveryDayChecked = false;
        mWeekEndChecked = !mWeekEndChecked;
        updateWeekDays();
        updateRepeat();
    }

    /**
     * Toggles between all seven days set and none set, then redraws the chips and packs the
     * weekday value again.
     */
    private void onClickEveryDay() {
        if (mEveryDayChecked) {
            updateColor(-1);
            for (int i = 0; i < checked.length; i++) {
                checked[i] = 0;
            }
        } else {
            updateColor(2);
            for (int i = 0; i < checked.length; i++) {
                checked[i] = 1;
            }
        }
        mWorkDayChecked = false;
        mWeekEndChecked = false;
        mEveryDayChecked = !mEveryDayChecked;
        updateWeekDays();
        updateRepeat();
    }

    /**
     * Redraws every chip from checked: a set day gets the pressed background and white text.
     */
    private void updateWeekDays() {
        for (int i = 0; i < checked.length; i++) {

            if (checked[i] == 1) {
                mList.get(i).setBackgroundResource(R.drawable.bg_week_pre);
                mList.get(i).setTextColor(Color.WHITE);
            } else {
                mList.get(i).setBackgroundResource(R.drawable.bg_week_nor);
                mList.get(i).setTextColor(getResources().getColor(R.color.COLOR_4));
            }
        }
    }

    /**
     * Toggles one day and redraws only that chip before packing the weekday value again. The
     * preset flags and label highlight are not changed here.
     */
    public void setWeekStatus(int position) {
        if (checked[position] == 1) {
            checked[position] = 0;
        } else {
            checked[position] = 1;
        }
        if (checked[position] == 1) {
            mList.get(position).setBackgroundResource(R.drawable.bg_week_pre);
            mList.get(position).setTextColor(Color.WHITE);
        } else {
            mList.get(position).setBackgroundResource(R.drawable.bg_week_nor);
            mList.get(position).setTextColor(getResources().getColor(R.color.COLOR_4));
        }
        updateRepeat();
    }

    /**
     * Set true by a successful add, update or delete result and set false on failure; clearManager
     * uses it to choose how preview mode is left.
     */
    private boolean alarmOperResult;//闹钟操作成功

    /**
     * 对闹钟进行编辑或者添加操作，退出前需要判断是否弹出是否保存的dialog
     */
    private void checkBeforeExit(boolean needCheck) {
        // Commits the wheel positions into the alarm first, because a wheel that is still moving
        // may not have reported its item yet. SaveInfos works as a one-shot gate: the first call
        // takes it and starts the exit or save. A call made while it is taken only hides the
        // loading dialog and opens the gate again. Failure paths elsewhere set it back to true.
        // Nothing happens while mNoxManager is null.
        moveToTarget();
        if (mNoxManager != null) {
            synchronized (mNoxManager) {
                if (SaveInfos) {
                    SaveInfos = false;
                    if (mJumpWay == 1) {
                        // An edit that changed nothing closes at once, without a prompt or a save.
                        if (mInitSceneAlarmClock.equals(mSceneAlarmClock)) {
                            finish();
                        } else {
                            if (needCheck) {
                                DialogUtil.showSaveAndNetDialog(this,
                                        getString(R.string.content_modify_save),
                                        getString(R.string.no_save),
                                        getString(R.string.save),
                                        new DialogUtil.AlertDialogListener() {
                                            @Override
                                            public void onConfirm() {
                                            }

                                            @Override
                                            public void leftButton(CommonDialog dialog) {
                                                super.leftButton(dialog);
                                                dialog.dismiss();
                                                // Discarding copies the snapshot back into the
                                                // working alarm before the screen closes.
                                                mSceneAlarmClock.copy(mInitSceneAlarmClock);
                                                goBack();
                                            }

                                            @Override
                                            public void rightButton(CommonDialog dialog) {
                                                super.rightButton(dialog);
                                                dialog.dismiss();
                                                addOrUpdateAlarm();
                                            }
                                        });
                            } else {
                                addOrUpdateAlarm();
                            }
                        }
                    } else {
                        // A new alarm always counts as changed, so the user is asked (or the alarm
                        // saved at once when needCheck is false).
                        if (needCheck) {
                            DialogUtil.showSaveAndNetDialog(this,
                                    getString(R.string.content_modify_save),
                                    getString(R.string.no_save),
                                    getString(R.string.save),
                                    new DialogUtil.AlertDialogListener() {
                                        @Override
                                        public void onConfirm() {
                                        }

                                        @Override
                                        public void leftButton(CommonDialog dialog) {
                                            super.leftButton(dialog);
                                            dialog.dismiss();
                                            goBack();
                                        }

                                        @Override
                                        public void rightButton(CommonDialog dialog) {
                                            super.rightButton(dialog);
                                            dialog.dismiss();
                                            addOrUpdateAlarm();
                                        }
                                    });
                        } else {
                            addOrUpdateAlarm();
                        }
                    }
                } else {
                    hideLoading();
                    SaveInfos = true;
                }
            }
        }
    }

    private void goBack() {
        finish();
    }

    /**
     * Network-failure prompt shown from either HTTP task. "Try next time" restores the snapshot
     * and closes; "retry" runs addOrUpdateAlarm again, which repeats the checks.
     */
    private void addOrUpdateFailBecauseNetwork() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.showSaveAndNetDialog(AddClockActivity.this,
                        AddClockActivity.this.getString(R.string.net_failed_try_layter),
                        AddClockActivity.this.getString(R.string.try_next_time),
                        AddClockActivity.this.getString(R.string.retry),
                        new DialogUtil.AlertDialogListener() {
                            @Override
                            public void onConfirm() {
                            }

                            @Override
                            public void leftButton(CommonDialog dialog) {
                                super.leftButton(dialog);
                                mSceneAlarmClock.copy(mInitSceneAlarmClock);
                                AddClockActivity.super.finish();
                            }

                            @Override
                            public void rightButton(CommonDialog dialog) {
                                super.rightButton(dialog);
                                addOrUpdateAlarm();
                            }
                        });
            }
        });
    }

    /**
     * The exit gate used by checkBeforeExit: true means an exit or save may start.
     */
    private boolean SaveInfos = true;

    /**
     * Saves the working alarm, using the same checks as a server save. If they stop the save, the
     * exit gate opens again so the user can retry. Add mode uses the device or AddAlarmHttp, and
     * edit mode uses the device or EditAlarmHttp. When not connected, onStateChange brings the
     * flow back here through the handler.
     */
    private void addOrUpdateAlarm() {
        if (judgeBeforeAlarmOperation(this, mAlarmDevice.deviceType, true)) {
            SaveInfos = true;
        } else {
            showLoading(R.string.waiting);
            if (mJumpWay == 0) {
                if (mNoxManager != null) {
                    if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        // A NoxManager takes the alarm straight to the device. Other managers
                        // first save it on the server through AddAlarmHttp, which then writes it
                        // to the device. Once saved on the server, only the device write is repeated.
                        if (mNoxManager instanceof NoxManager) {
                            mNoxManager.alarmAdd(mSceneAlarmClock);
                        } else if (mAddFirst) {
                            new AddAlarmHttp().onPostExecute(true);
                        } else {
                            new AddAlarmHttp().execute();
                        }
                    } else {
                        mNoxManager.connectDevice();
                        mConnectAddOrUpdateAlarm = true;
                    }
                }
            } else if (mJumpWay == 1) {
                if (mNoxManager != null) {
                    if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        // An edited alarm is always sent switched on. The previous value is kept
                        // in mIsOpen so that editAlarmFail and EditAlarmHttp can restore it when
                        // the save fails.
                        mIsOpen = mSceneAlarmClock.isOpen;
                        mSceneAlarmClock.isOpen = 1;
                        if (mNoxManager instanceof NoxManager) {
                            mNoxManager.alarmUpdate(mSceneAlarmClock);
                        } else {
                            new EditAlarmHttp().execute();
                        }
                    } else {
                        mNoxManager.connectDevice();
                        mConnectAddOrUpdateAlarm = true;
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Music (1017) and wake-up way (1037) results are applied only on RESULT_OK, and the
        // wake-up subtitle is refreshed after either one.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1017) {
                Music music = (Music) data.getSerializableExtra("music");
                LogUtil.logE(TAG + " 修改前参数 m:" + mSceneAlarmClock);
                LogUtil.logE(TAG + " 修改后音乐  Music:" + music);
                // Takes volume, track id, source and source config from the returned Music.
                // musicChannel becomes MUSIC_CHANEL_XMLA for XMLY_SINGLE and 0 otherwise, and the
                // subtitle is resolved in the same way as in initView.
                mSceneAlarmClock.setVolum(music.voloume);
                mSceneAlarmClock.setMusicSeqid(music.musicFromConfig.id);
                mSceneAlarmClock.musicFrom = music.musicFrom;
                mSceneAlarmClock.musicFromConfig = music.musicFromConfig;
                if (mSceneAlarmClock.musicFrom == Music.MusicFrom.XMLY_SINGLE) {
                    mSelectMusic.setSubTitle(OnlineMusicUtil.getMusicName(music.musicFromConfig.id));
                    mSceneAlarmClock.musicChannel = MUSIC_CHANEL_XMLA;
                } else {
                    mSceneAlarmClock.musicChannel = 0;
                    SleepMusic sleepMusic = GlobalInfo.getMusic(mAlarmDevice.deviceType, (short) mSceneAlarmClock.musicFromConfig.id, Music.MusicType.ALARM);
                    if (sleepMusic != null) {
                        mSelectMusic.setSubTitle(sleepMusic.name);
                    }
                }
            } else if (requestCode == 1037) {
                int lightSwitch = data.getIntExtra("light_wakeup_switch", 0);
                int xiangxuSwitch = data.getIntExtra("xiangxun_wakeup_switch", 0);
                // The returned 0/1 switches become light intensity 100 or 0 and aromatherapy FAST
                // or CLOSE.
                if (lightSwitch != 0) {
                    mSceneAlarmClock.setLightIntensity(100);
                } else {
                    mSceneAlarmClock.setLightIntensity(0);
                }
                if (xiangxuSwitch != 0) {
                    mSceneAlarmClock.setAromatherapySpeed(INoxManager.AromatherapySpeed.FAST);
                } else {
                    mSceneAlarmClock.setAromatherapySpeed(INoxManager.AromatherapySpeed.CLOSE);
                }
            }
            updateWakeupWay();
        }
        // Result of the Bluetooth enable request from judgeBeforeAlarmOperation. A connection
        // starts on RESULT_OK, and also on RESULT_CANCELED when the SleepUtil model check matches;
        // any other result only hides the loading dialog.
        if (requestCode == 2457) {
            if ((SleepUtil.isSamsungNote3() && resultCode == RESULT_CANCELED) || resultCode == RESULT_OK) {
                mNoxManager.connectDevice();
            } else {
                hideLoading();
            }
        }
    }

    /**
     * 停止预览操作回调
     *
     * @param isSuccess
     */
    private void stopPreviewResult(final boolean isSuccess) {
        // Handles the stop-preview result on the UI thread. Success leaves preview state and
        // restores the preview label. Failure keeps the screen in preview state with the stop
        // label and shows the connect-fail dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isSuccess) {
                    hideLoading();
                    mIsInPreviewing = false;
                    mBtnPreview.setText(getString(R.string.scene_addclock_preview));
                } else {
                    hideLoading();
                    mIsInPreviewing = true;
                    mBtnPreview.setText(getString(R.string.scene_preview_stop));
                    DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                }
            }
        });
    }

    /**
     * 闹钟预览回调
     *
     * @param isSuccess
     */
    private void previewResult(final boolean isSuccess) {
        // mIsInPreviewing follows the result directly, so a failed start leaves the button ready
        // to try the preview again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                mIsInPreviewing = isSuccess;
                if (isSuccess) {
                    mBtnPreview.setText(getString(R.string.scene_preview_stop));
                } else {
                    mBtnPreview.setText(getString(R.string.scene_addclock_preview));
                    DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                }
            }
        });
    }

    /**
     * 闹钟编辑失败，退出编辑状态
     */
    private void editAlarmFail() {
        // Undoes what a failed edit save set up: the exit gate opens again, alarmOperResult goes
        // false and isOpen gets its old value back. Device types for which DeviceType.isNox is
        // true get the connect-fail dialog; the others get the save-fail tips.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                SaveInfos = true;
                alarmOperResult = false;
                mSceneAlarmClock.isOpen = mIsOpen;
                if (DeviceType.isNox(mAlarmDevice.deviceType)) {
                    DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                } else {
                    DialogUtil.showTips(AddClockActivity.this, getString(R.string.save_data_fail));
                }
            }
        });
    }

    /**
     * get network data
     */
    @Override
    protected void onHttpCallback(int actionID, BaseBean model) {

    }

    private WheelView mWv;

    /**
     * Bottom-sheet picker for the smart-wake range, showing mAidingTimes on the wheel. The wheel
     * is set to the item matching the stored offset, if there is one. As in the snooze picker,
     * nothing is read until complete is tapped.
     */
    public void showMenu() {
        CommonDialog dialog = new CommonDialog(this, R.style.DateDialog, R.layout.dialog_time_frame_select, 1.0f);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.common_dialog_style);
        dialog.setMethod(new CommonDialog.Method() {
            @Override
            public void setView(final CommonDialog dialog, View view) {
                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_complete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSmartWakeRange.setSubTitle(mWv.getCurrentItem() + getString(R.string.minu_unit));
                        dialog.dismiss();
                        mSceneAlarmClock.smartOffset = mWv.getCurrentItem();
                    }
                });
                mWv = (WheelView) view.findViewById(R.id.dialog_scene_sleephelper_phone_wv_time);
                for (int i = 0; i < mAidingTimes.length; i++) {
                    if (mSceneAlarmClock.smartOffset == mAidingTimes[i]) {
                        mWv.setCurrentItem(i);
                    }
                }
                mWv.setType(4);
                mWv.setAdapter(new NumericWheelAdapter(mAidingTimes, 0));
                mWv.setType(4);
                mWv.setOnItemSelectedListener(new OnItemSelectedListener() {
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
     * Listener for connection state and device results, registered under TAG.
     */
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager deviceManager, String sender, CONNECTION_STATE state) {
            LogUtil.e(TAG, "onStateChange================= state:" + state);
            // Any connect or disconnect ends the loading dialog and cancels its timeout, because
            // hideLoading removes hideDialogRunnable.
            if (state == CONNECTION_STATE.CONNECTED || state == CONNECTION_STATE.DISCONNECT) {
                hideLoading();
            }
            // After connecting, a pending request to enter preview mode is served first, through
            // the else-if chain.
            if (state == CONNECTION_STATE.CONNECTED && mConnectedPreview && mConnectedEnterPreviewMode) {
                mConnectedEnterPreviewMode = false;
                mNoxManager.preview((byte) 1, (byte) 0, (byte) 0);
            } else if (state == CONNECTION_STATE.CONNECTED && mConnectedEnterPreviewMode) {
                mConnectedEnterPreviewMode = false;
                mNoxManager.preview((byte) 1, (byte) 0, (byte) 0);
            } else if (state == CONNECTION_STATE.CONNECTED && mConnectedPreview) {
                mConnectedPreview = false;
                if (mNoxManager != null) {
                    mNoxManager.alarmPreview(mSceneAlarmClock);
                }
            }
            // A disconnect ends each pending action with the no-connection prompt instead of
            // retrying it.
            if (state == CONNECTION_STATE.DISCONNECT && mConnectedPreview) {
                mConnectedPreview = false;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_SHOW__NO_CONNECT));
            }

            if (state == CONNECTION_STATE.CONNECTED && mConnectedStopPreview) {
                mConnectedStopPreview = false;
                if (mNoxManager != null) {
                    mNoxManager.alarmStopPreview();
                }
            }
            if (state == CONNECTION_STATE.DISCONNECT && mConnectedStopPreview) {
                mConnectedStopPreview = false;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_SHOW__NO_CONNECT));
            }

            if (state == CONNECTION_STATE.CONNECTED && mConnectAddOrUpdateAlarm) {
                mConnectAddOrUpdateAlarm = false;
                // The retry goes through the handler into addOrUpdateAlarm, so the bluetooth and
                // network checks run again. For non-NoxManager devices the server request is also
                // sent again, unless a new alarm was already added there.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_ADD_OR_UPDATE_ALRM));
            }
            // A failed connect while a save is pending shows the connect-fail dialog and opens the
            // exit gate again so the user can save later.
            if (state == CONNECTION_STATE.DISCONNECT && mConnectAddOrUpdateAlarm) {
                mConnectAddOrUpdateAlarm = false;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_ADD_OR_UPDATE_ALRM_CONNECT_FAIL));
                SaveInfos = true;
            }

            // A pending delete runs delete() again from the start once the device has connected.
            if (state == CONNECTION_STATE.CONNECTED && mConnectedDelte) {
                mConnectedDelte = false;
                delete();
            }
            if (state == CONNECTION_STATE.DISCONNECT && mConnectedDelte) {
                mConnectedDelte = false;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TYPE_SHOW__NO_CONNECT));
            }
        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            // Type 7 callbacks are left out of the log; all others are logged before filtering.
            if (callbackData.getType() != 7) {
                LogUtil.logTemp(TAG + " onDataCallback cd:" + callbackData);
            }
            // Only results sent under TAG are handled, and they are handled on the UI thread
            // because they touch views and may finish the activity.
            if (callbackData.getSender() == TAG) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (callbackData.getType()) {
                            case 5001:
                                LogUtil.eThrowable(TAG, "addAlarm===================== callbackData.isSuccess():" + callbackData.isSuccess());
                                // On success the time-tick broadcast is sent, the success is
                                // recorded for clearManager, and the screen closes. On failure the
                                // exit gate opens again and the connect-fail dialog is shown.
                                if (callbackData.isSuccess()) {//添加成功
                                    mContext.sendBroadcast(new Intent("action_brocast_start_time_tick"));
                                    alarmOperResult = true;
                                    hideLoading();
                                    finish();
                                } else {//添加失败
                                    SaveInfos = true;
                                    alarmOperResult = false;
                                    hideLoading();
                                    DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                                }

                                break;
                            case 5002:
                                // On success the once-only alarms are built again from the user's
                                // alarm list and this alarm's once time is saved before closing.
                                // On failure mAddFirst is cleared, so the next save sends the
                                // server request again, and then editAlarmFail restores the alarm
                                // state.
                                if (callbackData.isSuccess()) {
                                    alarmOperResult = true;
                                    AlarmUtils.initOnceAlarm(User.getSceneConfigAlarmArrayList());
                                    if (mSceneAlarmClock != null)
                                        mSceneAlarmClock.saveOnceAlarmTime(mSp);
                                    mContext.sendBroadcast(new Intent("action_brocast_start_time_tick"));
                                    finish();
                                } else {
                                    if (mAddFirst) {
                                        mAddFirst = false;
                                    }
                                    editAlarmFail();
                                }
                                break;
                            // Same success and failure handling as the 5001 case, except that the
                            // exit gate is not opened again on failure.
                            case 5003:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callbackData.isSuccess()) {
                                            alarmOperResult = true;
                                            mContext.sendBroadcast(new Intent("action_brocast_start_time_tick"));
                                            finish();
                                        } else {
                                            alarmOperResult = false;
                                            hideLoading();
                                            DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                                        }
                                    }
                                });
                                break;
                            case 5006://闹钟预览
                                previewResult(callbackData.isSuccess());
                                break;
                            case 5007://闹钟预览停止
                                stopPreviewResult(callbackData.isSuccess());
                                break;
                            // Successful work-mode responses are passed to mHandler as
                            // MSG_WORK_MODE, which may mark the preview as stopped.
                            case 65:
                            case 10008:
                                if (callbackData.isSuccess()) {
                                    if (callbackData.getResult() instanceof Nox2Packet.WorkModeRsp) {
                                        Nox2Packet.WorkModeRsp workModeRsp = (Nox2Packet.WorkModeRsp) callbackData.getResult();
                                        NoxWorkMode workMode = workModeRsp.workMode;
                                        mHandler.obtainMessage(MSG_WORK_MODE, workMode).sendToTarget();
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
     * clearManager leaves preview mode and unregisters the callback; the exit gate is then reset.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearManager();
        SaveInfos = true;
    }

    /**
     * Appends an id to the stored list with "_" as the separator. For example, "" becomes "12",
     * and then "12" becomes "12_34".
     */
    public static void saveNeedDelete(long seqid) {
        String needDeleteStr = SPUtils.get(KEY_SP_NEED_DELETE_ALARMS, "");
        LogUtil.logE(TAG + "  记录需要删除的闹钟id：" + needDeleteStr);
        if (TextUtils.isEmpty(needDeleteStr)) {
            needDeleteStr += seqid;
        } else {
            needDeleteStr += "_" + seqid;
        }
        SPUtils.save(KEY_SP_NEED_DELETE_ALARMS, needDeleteStr);
    }

    /**
     * Reverses saveNeedDelete: "12_34" gives [12, 34], and an empty value gives an empty list. A
     * piece that is not a number makes Long.parseLong throw NumberFormatException.
     */
    public static ArrayList<Long> initNeedDelete() {
        ArrayList<Long> needDeleteIds = new ArrayList<>();
        String needDeleteStr = SPUtils.get(KEY_SP_NEED_DELETE_ALARMS, "");
        if (!TextUtils.isEmpty(needDeleteStr)) {
            String ids[] = needDeleteStr.split("_");
            for (String id : ids) {
                needDeleteIds.add(Long.parseLong(id));
            }
        }
        return needDeleteIds;
    }

    /**
     * 选择上下午回调
     *
     * @param isAM
     */
    public void setTime(boolean isAM) {
        // Moves startHour into the chosen half of the day. PM adds 12 to hours below 12 (7 becomes
        // 19, 12 stays 12). AM subtracts 12 from hours above 12 (19 becomes 7) and turns 12 into
        // 0. newItem stores the half so the hour listener can apply it to later hour changes.
        if (!isAM) {
            if (mSceneAlarmClock.startHour < 12) {
                mSceneAlarmClock.startHour = mSceneAlarmClock.startHour + 12;
            }
            newItem = 1;
        } else {
            if (mSceneAlarmClock.startHour > 12) {
                mSceneAlarmClock.startHour = mSceneAlarmClock.startHour - 12;
            } else if (mSceneAlarmClock.startHour == 12) {
                mSceneAlarmClock.startHour = 0;
            }
            newItem = 0;
        }
    }

    /**
     * The half of the day the hour listener assumes: 0 for AM and 1 for PM.
     */
    int newItem = 0;
    private int lastPosition = 0;

    /**
     * 将可拖动的wheelview 拨动到选中的位置
     */
    private void moveToTarget() {

        // Pushes each wheel's current item through its own listener so startMinute and startHour
        // hold what is shown. Minutes go first, then hours; in 12-hour mode the hour wheel is
        // first moved to its current item minus one. AM/PM goes last, so setTime adjusts the hour
        // that the hour listener has just written.
        if (wv_min != null) {
            wv_min.setCurrentItem(wv_min.getCurrentItem());
            onMiniteItemSelectedListener.onItemSelected(wv_min.getCurrentItem());
            wv_min.clearAnimation();
        }
        if (wv_hour != null) {
            wv_hour.clearAnimation();
            if (is24) {
                wv_hour.setCurrentItem(wv_hour.getCurrentItem());
            } else {
                wv_hour.setCurrentItem(wv_hour.getCurrentItem() - 1);
            }
            onHourItemSelectedListener.onItemSelected(wv_hour.getCurrentItem());
        }
        if (wv_am != null && !is24) {
            // The wheel item is turned into 0 for AM and 1 for any other value before the AM/PM
            // listener runs.
            if (wv_am.getCurrentItem() == SleepaceApplication.AM) {
                wv_am.setCurrentItem(0);
            } else {
                wv_am.setCurrentItem(1);
            }
            onAmPmItemSelectedListener.onItemSelected(wv_am.getCurrentItem());
            wv_am.clearAnimation();
        }
    }

    /**
     * Created with the default constructor while the activity is being built, so messages from
     * device callbacks are handled on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Retries a save after connecting by calling addOrUpdateAlarm again, so the
                // Bluetooth and network checks are repeated.
                case MSG_TYPE_ADD_OR_UPDATE_ALRM:
                    addOrUpdateAlarm();
                    break;

                case MSG_TYPE_ADD_OR_UPDATE_ALRM_CONNECT_FAIL:
                    hideLoading();
                    DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                    break;

                case MSG_TYPE_ADD_ALARM_FAIL:
                    hideLoading();
                    DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                    break;

                case MSG_TYPE_DELTE_ALARM_FAIL://删除链接服务器失败提示
                    hideLoading();
                    DialogUtil.showTips(AddClockActivity.this, getString(R.string.net_failed_try_layter));
                    break;

                case MSG_TYPE_DELTE_ALARM_CONNECT_FAIL://删除连接蓝牙失败
                    hideLoading();
                    DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                    break;

                case MSG_TYPE_SHOW__NO_CONNECT:
                    hideLoading();
                    DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
                    break;

                // A work mode that has light data and an alarm status other than
                // ALARM_PREVIEW_STATUS is treated as a stopped preview.
                case MSG_WORK_MODE:
                    NoxWorkMode workMode = (NoxWorkMode) msg.obj;
                    if (workMode != null && workMode.light != null) {
                        if (workMode.alarmStatus != ALARM_PREVIEW_STATUS) {
                            stopPreviewResult(true);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Posted by showLoading(String) with DIALOG_TIME_OUT. If the loading dialog is still open when
     * it fires, it hides the dialog and shows connect-fail, but only while the activity is still
     * alive.
     */
    private Runnable hideDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (ActivityUtil.isActivityAlive(AddClockActivity.this)) {
                hideLoading();
                DialogUtil.showConnectFailDialg(mAlarmDevice.deviceType, AddClockActivity.this);
            }
        }
    };

    /**
     * Loads the alarm-music catalog for one device type, then sets the music subtitle again.
     */
    class GetMusicListTask extends AsyncTask<Void, Void, List<SleepMusic>> {

        private short deviceType;

        GetMusicListTask(short deviceType) {
            this.deviceType = deviceType;
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected List<SleepMusic> doInBackground(Void... params) {
            List<SleepMusic> list;
            // The shared cache in SelectMusic2Activity, keyed by device type, is checked first,
            // and a hit avoids the request.
            if (SelectMusic2Activity.cachesList.containsKey(deviceType)) {
                list = SelectMusic2Activity.cachesList.get(deviceType);
            } else {
                String lan = Locale.getDefault().getLanguage();
                // The request carries the cached catalog version, stored per device type and
                // language, for example "musicVersion_12_en".
                long musicVersion = SPUtils.get("musicVersion_" + deviceType + "_" + lan, 0L);
                HashMap<String, Object> args = new HashMap<>();
                args.put("musicVersion", musicVersion);
                args.put("deviceType", deviceType);
                String json = NetUtils.post(WebUrlConfig.URL_MUSIC_LIST, args);
                LogUtil.saveLog("music_" + deviceType, json);
                ArrayList<SleepMusic> musicList = JsonParser.parseMusic(Music.MusicType.ALARM, json);
                LogUtil.log(TAG + " download music size1:" + (musicList == null ? -1 : musicList.size()));
                // The new version and the raw JSON are stored only when the parsed list is not
                // empty; any list that is not null, even an empty one, goes into the shared cache.
                if (musicList != null && musicList.size() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        musicVersion = jsonObject.optJSONObject("data").optLong("musicVersion");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SPUtils.save("musicVersion_" + deviceType + "_" + lan, musicVersion);
                    SPUtils.save("music" + "_" + deviceType + "_" + lan, json);
                }
                if (musicList != null) {
                    SelectMusic2Activity.cachesList.put(deviceType, musicList);
                }
                list = musicList;
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<SleepMusic> musicList) {
            hideLoading();
            if (mSceneAlarmClock.musicFrom == Music.MusicFrom.XMLY_SINGLE) {
                String name = OnlineMusicUtil.getMusicName(mSceneAlarmClock.getMusicSeqid());
                if (!TextUtils.isEmpty(name)) {
                    mSelectMusic.setSubTitle(name);
                } else {
                    initToDefaulAlarmMusic();
                    mSelectMusic.setSubTitle(getString(R.string.default_nox2_alarm_music_name));
                }
            } else {
                SleepMusic sleepMusic = GlobalInfo.getMusic(mAlarmDevice.deviceType, (short) mSceneAlarmClock.getMusicSeqid(), Music.MusicType.ALARM);
                if (sleepMusic != null) {
                    mSelectMusic.setSubTitle(sleepMusic.name);
                } else {
                    initToDefaulAlarmMusic();
                    mSelectMusic.setSubTitle(getString(R.string.default_nox2_alarm_music_name));
                }
            }
        }
    }

    /**
     * Creates the alarm on the server and then writes it to the device. The new seqid is needed
     * before the device write.
     */
    private class AddAlarmHttp extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(R.string.waiting);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // After the server accepts the alarm, and when connected with a manager that is not a
            // NoxManager, the alarm is written to the device. If no alarm is stored yet for scene
            // 100, the whole list is sent as this alarm plus an empty alarm from initNullAlarm;
            // otherwise only this alarm is added. Device type 11 then resumes sleep aid.
            if (result) {
                if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                    if (!(mNoxManager instanceof NoxManager)) {
                        ArrayList<SceneAlarmClock> alarms = SceneUtils.getAlarmClocks(100, mAlarmDevice.deviceType);
                        if (alarms != null && alarms.size() == 0) {
                            alarms.add(mSceneAlarmClock);
                            SceneAlarmClock nullAlarm = new SceneAlarmClock();
                            nullAlarm.initNullAlarm();
                            nullAlarm.setDeviceType(mAlarmDevice.deviceType);
                            alarms.add(nullAlarm);
                            mNoxManager.alarmUpdate(alarms);
                        } else {
                            mNoxManager.alarmAdd(mSceneAlarmClock);
                        }
                        if (((DeviceManager) mNoxManager).getDeviceType() == 11) {
                            AppManager appManager = AppManager.getInstance(mContext);
                            appManager.sleepAidResume();
                        }
                    }
                } else {
                    // The alarm now already exists on the server. The connect retry goes through
                    // addOrUpdateAlarm, which then only writes the alarm to the device.
                    mNoxManager.connectDevice();
                    mConnectAddOrUpdateAlarm = true;
                }
            } else {
                addOrUpdateFailBecauseNetwork();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Posts every alarm field to the add endpoint. A reply with status 0 copies the
            // server's seqid and update timestamp into the working alarm and sets mAddFirst. Any
            // other reply, an empty body or a JSONException leaves the result false.
            Boolean result = false;
            HashMap<String, Object> args = new HashMap<>();
            args.put("aromaFlag", mSceneAlarmClock.aromatherapySpeed.value);
            args.put("sceneId", 100);
            args.put("deviceId", mSceneAlarmClock.getDeviceId());
            args.put("deviceType", mSceneAlarmClock.getDeviceType());
            args.put("hour", mSceneAlarmClock.getHour());
            args.put("minute", mSceneAlarmClock.getMinute());
            args.put("weekday", mSceneAlarmClock.getWeekday());
            args.put("cycle", mSceneAlarmClock.getCycle());
            args.put("lazy", mSceneAlarmClock.getLazy());
            args.put("volum", mSceneAlarmClock.getVolum());
            args.put("lightIntensity", mSceneAlarmClock.getLightIntensity());
            args.put("oscillatorFlag", mSceneAlarmClock.getOscillatorFlag());
            args.put("musicSeqid", mSceneAlarmClock.getMusicSeqid());
            args.put("isOpen", mSceneAlarmClock.getIsOpen());
            args.put("smartFlag", mSceneAlarmClock.getSmartFlag());
            args.put("smartOffset", mSceneAlarmClock.getSmartOffset());
            args.put("musicChannel", mSceneAlarmClock.musicChannel);
            args.put("musicFrom", mSceneAlarmClock.musicFrom);
            String json = NetUtils.post(WebUrlConfig.URL_SCENE_ALARM_ADD, args);
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.optInt("status") == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");

                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        SceneAlarmClock sceneAlarmClock = gson.fromJson(data.toString(), SceneAlarmClock.class);
                        mSceneAlarmClock.seqid = data.getInt("seqid");
                        mSceneAlarmClock.setUpdateTime(data.optInt("updateTimestamp"));
                        result = true;
                        mAddFirst = true;
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(),
                                -1,
                                StatisticsLog.getCurrentPlayTime(),
                                9, mSceneAlarmClock.getDeviceType(), getString(R.string.clock_set_success) + "闹钟id:" + mSceneAlarmClock.seqid + "时间:" + TimeUtill.getHour12(mSceneAlarmClock.getHour()) + ":" + StringUtil.DF_2.format(mSceneAlarmClock.getMinute()));
                    } else {
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                                9, mSceneAlarmClock.getDeviceType(), getString(R.string.clock_set_fail));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
    }

    /**
     * 编辑闹钟
     */
    private class EditAlarmHttp extends AsyncTask<Void, Void, Boolean> {

        /**
         * Same flow as AddAlarmHttp for an existing alarm, adding seqid to the request. It does
         * not show a loading dialog, because addOrUpdateAlarm already shows one.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                    // When no alarm is stored yet for scene 100, the full list is sent as this
                    // alarm plus an empty alarm; otherwise only this alarm is updated on the
                    // device.
                    ArrayList<SceneAlarmClock> alarms = SceneUtils.getAlarmClocks(100, mAlarmDevice.deviceType);
                    if (alarms != null && alarms.size() == 0) {
                        alarms.add(mSceneAlarmClock);
                        SceneAlarmClock nullAlarm = new SceneAlarmClock();
                        nullAlarm.initNullAlarm();
                        nullAlarm.setDeviceType(mAlarmDevice.deviceType);
                        alarms.add(nullAlarm);
                        mNoxManager.alarmUpdate(alarms);
                    } else {
                        mNoxManager.alarmUpdate(mSceneAlarmClock);
                    }
                } else {
                    // isOpen is restored before reconnecting; the retry through addOrUpdateAlarm
                    // forces it to 1 again and sends the server update again.
                    mSceneAlarmClock.isOpen = mIsOpen;
                    mNoxManager.connectDevice();
                    mConnectAddOrUpdateAlarm = true;
                }
            } else {
                mSceneAlarmClock.isOpen = mIsOpen;
                addOrUpdateFailBecauseNetwork();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A reply with status 0 stores the server's update timestamp, read in seconds and
            // multiplied by 1000, as the alarm's update date. The wide catch also covers the
            // ParseException that sdf.parse can throw.
            Boolean result = false;
            HashMap<String, Object> args = new HashMap<>();
            args.put("aromaFlag", mSceneAlarmClock.aromatherapySpeed.value);
            args.put("seqid", mSceneAlarmClock.getSeqid());
            args.put("sceneId", 100);
            args.put("deviceId", mSceneAlarmClock.getDeviceId());
            args.put("deviceType", mSceneAlarmClock.getDeviceType());
            args.put("hour", mSceneAlarmClock.getHour());
            args.put("minute", mSceneAlarmClock.getMinute());
            args.put("weekday", mSceneAlarmClock.getWeekday());
            args.put("cycle", mSceneAlarmClock.getCycle());
            args.put("lazy", mSceneAlarmClock.getLazy());
            args.put("volum", mSceneAlarmClock.getVolum());
            args.put("lightIntensity", mSceneAlarmClock.getLightIntensity());
            args.put("oscillatorFlag", mSceneAlarmClock.getOscillatorFlag());
            args.put("musicSeqid", mSceneAlarmClock.getMusicSeqid());
            args.put("isOpen", mSceneAlarmClock.getIsOpen());
            args.put("smartFlag", mSceneAlarmClock.getSmartFlag());
            args.put("smartOffset", mSceneAlarmClock.getSmartOffset());
            args.put("musicChannel", mSceneAlarmClock.musicChannel);
            args.put("musicFrom", mSceneAlarmClock.musicFrom);
            String json = NetUtils.post(WebUrlConfig.URL_SCENE_ALARM_UPDATE, args);
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.optInt("status") == 0) {
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1,
                                StatisticsLog.getCurrentPlayTime(),
                                9, mSceneAlarmClock.getDeviceType(), getString(R.string.clock_update_success_log) + "闹钟id:" + mSceneAlarmClock.seqid + "时间:"
                                        + TimeUtill.getHour12(mSceneAlarmClock.getHour()) + ":" + StringUtil.DF_2.format(mSceneAlarmClock.getMinute()));
                        JSONObject data = jsonObject.getJSONObject("data");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Long dateLong = new Long(data.getLong("updateTimestamp") * 1000);
                        String s = sdf.format(dateLong);
                        Date d = sdf.parse(s);
                        mSceneAlarmClock.setUpdateDate(d);
                        result = true;
                    } else {
                        StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1,
                                StatisticsLog.getCurrentPlayTime(),
                                9, mSceneAlarmClock.getDeviceType(), getString(R.string.clock_update_fail_log));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
    }

    /**
     * 更新服务器上的闹钟配置
     */
    private class UpdateHttpForNox2W extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(R.string.waiting);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                AlarmUtils.initOnceAlarm(User.getSceneConfigAlarmArrayList());
                if (mSceneAlarmClock != null)
                    mSceneAlarmClock.saveOnceAlarmTime(mSp);
                hideLoading();
                finish();
            } else {
                editAlarmFail();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            HashMap<String, Object> args = new HashMap<>();
            args.put("seqid", mSceneAlarmClock.getSeqid());
            args.put("sceneId", 100);
            args.put("deviceId", mSceneAlarmClock.getDeviceId());
            args.put("deviceType", mSceneAlarmClock.getDeviceType());
            args.put("hour", mSceneAlarmClock.getHour());
            args.put("minute", mSceneAlarmClock.getMinute());
            args.put("weekday", mSceneAlarmClock.getWeekday());
            args.put("cycle", mSceneAlarmClock.getCycle());
            args.put("lazy", mSceneAlarmClock.getLazy());
            args.put("volum", mSceneAlarmClock.getVolum());
            args.put("lightIntensity", mSceneAlarmClock.getLightIntensity());
            args.put("oscillatorFlag", mSceneAlarmClock.getOscillatorFlag());
            args.put("musicSeqid", mSceneAlarmClock.getMusicSeqid());
            args.put("isOpen", mSceneAlarmClock.getIsOpen());
            args.put("smartFlag", mSceneAlarmClock.getSmartFlag());
            args.put("smartOffset", mSceneAlarmClock.getSmartOffset());
            String json = NetUtils.post(WebUrlConfig.URL_SCENE_ALARM_UPDATE, args);
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.optInt("status") == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Long dateLong = new Long(data.getLong("updateTimestamp") * 1000);
                        String s = sdf.format(dateLong);
                        Date d = sdf.parse(s);
                        mSceneAlarmClock.setUpdateDate(d);
                        result = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
    }

    /**
     * Deletes an alarm on the server by seqid. Unless onlyHttp is set, it then clears the alarm's
     * once-only tag for today and deletes it on the device.
     */
    private class DeleteAlarmHttp extends AsyncTask<Void, Void, Boolean> {
        private long seqid;
        private boolean onlyHttp;

        public DeleteAlarmHttp(long seqid, boolean onlyHttp) {
            this.seqid = seqid;
            this.onlyHttp = onlyHttp;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            HashMap<String, Object> args = new HashMap<>();
            args.put("seqid", seqid);
            String json = NetUtils.post(WebUrlConfig.URL_SCENE_ALARM_DEL, args);
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.optInt("status") == 0) {
                        result = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (!onlyHttp) {
                    mSceneAlarmClock.clearOnceAlarmTodayTag(mSp);
                    if (mNoxManager != null) {
                        if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                            mNoxManager.alarmDelete(mSceneAlarmClock);
                        } else {
                            // If the device has dropped, onStateChange later calls delete() from
                            // the top, which sends the server delete again before the device
                            // delete.
                            mNoxManager.connectDevice();
                            mConnectedDelte = true;
                        }
                    }
                }
            } else {
                // A server failure only shows the network tips and leaves the alarm unchanged.
                hideLoading();
                DialogUtil.showTips(AddClockActivity.this, getString(R.string.net_failed_try_layter));
            }
        }
    }

    /**
     * Each call to this overload restarts the timeout, so only the newest loading dialog is timed.
     */
    @Override
    public void showLoading(String tips) {
        super.showLoading(tips);
        mHandler.removeCallbacks(hideDialogRunnable);
        mHandler.postDelayed(hideDialogRunnable, DIALOG_TIME_OUT);
    }

    @Override
    public void hideLoading() {
        // Does nothing once the activity is no longer alive; otherwise it closes the loading
        // dialog and cancels the pending timeout.
        if (ActivityUtil.isActivityAlive(this)) {
            super.hideLoading();
            mHandler.removeCallbacks(hideDialogRunnable);
        }
    }

}
