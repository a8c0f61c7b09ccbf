/*
 * Lets the user create, change or remove one aroma timer on a device and keeps the device and the
 * cloud service in step. initData loads the device and a cached JSON list of timers, picks or
 * builds the working timer and keeps a snapshot of it; the wheels then write straight into the
 * working timer through their listeners. Leaving the screen runs checkBeforeExit, which syncs the
 * wheels and rejects a duplicate start time. Edits and deletes go to the device first and the
 * server second, while adds go to the server first and the device second. Device results arrive
 * through callBack, which is registered only between onResume and onPause; when the device is not
 * connected, a pending flag remembers the operation and onStateChange resumes or abandons it.
 */
package com.renledex.xiangshui.control.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增编辑香薰定时
 */
public class AddOrEditeAromaLightTimingActivity extends BaseActivity {
    /**
     * Intent extra holding one of the OPERATION_TYPE_* values; initData falls back to
     * OPERATION_TYPE_ADD when it is absent.
     */
    public static final String KEY_OPERATION_TYPE = "operation_type";
    /**
     * Intent extra and request key for the timer's sequence id; edit mode looks the timer up by
     * it, and the update and delete requests send it under the same key.
     */
    public static final String AROMA_TIMING_ID = "seqId";
    /**
     * Operation type codes. DELETE is set by onClick for the delete button, and checkBeforeExit
     * turns it back into EDIT before saving.
     */
    public static final int OPERATION_TYPE_EDIT = 1;
    public static final int OPERATION_TYPE_DELETE = 2;
    public static final int OPERATION_TYPE_ADD = 3;
    /**
     * Half of the day the AM/PM wheel shows: 0 for AM, 1 for PM. initWheelView seeds it from the
     * start hour, setTime updates it, and the hour listener reads it to turn a 12-hour pick into a
     * 0 to 23 hour.
     */
    private int apmIndex = 0;
    /**
     * Registered with the central manager in initManager and removed in unInitManager; both
     * handlers ignore every event.
     */
    private BaseCallback centerCallBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager sender, String userId, CONNECTION_STATE state) {

        }

        @Override
        public void onDataCallback(CallbackData cd) {

        }
    };
    private CentralManager centralManager;
    private INoxManager mNoxManager;
    private ArrayList<AromathrapyTimer> mAromathrapyTimers;
    /**
     * Working timer that the wheels edit in place. In edit mode it is the element of
     * mAromathrapyTimers with the requested seqId, not a separate object.
     */
    private AromathrapyTimer mAromathrapyTimer;
    private int mOperationType;
    private short mDeviceType;
    private Device mDevice;
    /**
     * Pending-operation flags: set when a delete or a save finds the device not connected and
     * starts a connection, cleared by onStateChange when that connection ends up CONNECTED
     * (operation re-run) or DISCONNECT (failure dialog).
     */
    private boolean mConnectedDeleteAromaTiming;
    private boolean mConnectAddOrUpdateTimer;
    /**
     * Snapshot taken in initData from the starting timer; checkBeforeExit compares against it to
     * skip saving an unchanged edit, and the discard paths copy it back into mAromathrapyTimer.
     */
    private AromathrapyTimer mInitAromathrapyTimer;
    @InjectView(R.id.hour)
    WheelView mHour;
    @InjectView(R.id.minute)
    WheelView mMinute;
    @InjectView(R.id.apm)
    WheelView mApm;
    @InjectView(R.id.aroma_delete_bt)
    Button mAromaDeleteBt;
    @InjectView(R.id.wv_last_time)
    WheelView mWvLastTime;
    @InjectView(R.id.aroma_tv_last_time)
    TextView mAromaLastTimeTips;

    /**
     * Given to DialogUtil.jugetBeforeDeviceOpt by deleteAromaTimer. On success it sends DELETE_ONE
     * with just the working timer, or starts a connection and marks the delete as pending so
     * onStateChange re-enters deleteAromaTimer once connected; loading is shown in both cases.
     */
    private DialogUtil.DialogUtilSuccessListener mDeleteSuccessListener = new DialogUtil.DialogUtilSuccessListener() {

        @Override
        public void optSuccess() {
            if (mNoxManager != null) {
                if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                    LogUtil.eThrowable(TAG,"deleteAromaTiming==================== mAromathrapyTimer = " + mAromathrapyTimer);
                    ArrayList<AromathrapyTimer> aromathrapyTimers = new ArrayList<>();
                    aromathrapyTimers.add(mAromathrapyTimer);
                    mNoxManager.aromatherapyTimerSet(INoxManager.AromatherapyTimeCmd.DELETE_ONE, aromathrapyTimers);
                } else {
                    mNoxManager.connectDevice();
                    mConnectedDeleteAromaTiming = true;
                }
                showLoading();
            }
        }
    };

    /**
     * Values shown on the duration wheel. The duration listener stores index * 6 in countMin, and
     * getLastTimeIndex looks up the entry whose value * 6 equals a given countMin.
     */
    private int[] mLastTime = new int[]{5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80};

    /**
     * Offered when a delete can't proceed: the left button leaves the screen, the right one
     * dismisses the dialog and runs deleteAromaTimer again.
     */
    private DialogUtil.AlertDialogListener mDeletetNoNetListner = new DialogUtil.AlertDialogListener() {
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
            deleteAromaTimer();

        }
    };
    /**
     * Same branching as the body of addOrUpdateAromaTimer without the duplicate check: add goes to
     * the server first when connected, edit forces enable to 1 and writes UPDATE_LIST to the
     * device, and either path marks the save as pending when a connection must be made first.
     */
    private DialogUtil.DialogUtilSuccessListener mAddOrEditSuccessListener = new DialogUtil.DialogUtilSuccessListener() {

        @Override
        public void optSuccess() {
            if (mOperationType == OPERATION_TYPE_ADD) {
                if (mNoxManager != null) {
                    if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        new AddTimerHttp().execute();
                    } else {
                        showLoading();
                        mNoxManager.connectDevice();
                        mConnectAddOrUpdateTimer = true;
                    }
                }
            } else {
                if (mNoxManager != null) {
                    if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        mAromathrapyTimer.enable = 1;
                        LogUtil.eThrowable(TAG,"editAromTiming==================== mAromathrapyTimer = " + mAromathrapyTimer);
                        ArrayList<AromathrapyTimer> aromathrapyTimers = new ArrayList<>();
                        aromathrapyTimers.add(mAromathrapyTimer);
                        mNoxManager.aromatherapyTimerSet(INoxManager.AromatherapyTimeCmd.UPDATE_LIST, aromathrapyTimers);
                    } else {
                        mNoxManager.connectDevice();
                        mConnectAddOrUpdateTimer = true;
                    }
                }
            }
            // Loading is shown for every branch, including the one where mNoxManager is null.
            showLoading();
        }
    };
    /**
     * Passed to DialogUtil.judgetBeforeSave; the right button dismisses and re-runs the whole
     * save, duplicate check included, and the left one leaves the screen.
     */
    private DialogUtil.AlertDialogListener mAddOrEditNoNetListner = new DialogUtil.AlertDialogListener() {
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
            addOrUpdateAromaTimer();
        }
    };


    @Override
    public void init(Bundle savedInstanceState) {
        // Views are injected before initUI touches the wheels, and initData runs before
        // initWheelView, which reads the working timer's hour, minute and duration.
        setContentView(R.layout.activity_add_or_edite_aroma_light_timing);
        ButterKnife.inject(this);
        initData();
        initUI();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Managers and callbacks are bound on every resume and released on every pause, so device
        // results that arrive while the screen is paused are not delivered to callBack.
        initManager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unInitManager();
    }

    /**
     * 初始化管理实例
     */
    private void initManager() {
        // Without a device from initData nothing is registered and mNoxManager stays null, so the
        // save and delete paths skip their device steps.
        if (mDevice != null) {
            centralManager = SceneUtils.getCenteralManager(this, 100);
            mNoxManager = (INoxManager) DeviceManager.getManager(this, mDevice);

            if (mNoxManager != null) {
                centralManager.registCallBack(centerCallBack,TAG);
                mNoxManager.registCallBack(callBack, TAG);
                // Connects on resume when needed; no pending flag is set here, so onStateChange
                // has no follow-up for this connection.
                if (mNoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                    mNoxManager.connectDevice();
                }
            }
        }
    }

    /**
     * Counterpart of initManager: removes both callbacks but leaves the device connection as it
     * is.
     */
    private void unInitManager() {
        if (mNoxManager != null) {
            mNoxManager.unRegistCallBack(callBack);
        }
        if(centralManager != null){
            centralManager.unRegistCallBack(centerCallBack);
        }
    }


    private void initListener() {
        mAromaDeleteBt.setOnClickListener(this);

        // The right header button saves without the confirmation dialog; the left one and the back
        // key go through the save or don't-save dialog when something must be saved.
        mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
            @Override
            public void onRightClick(View rightView) {
                checkBeforeExit(false);
            }
        });
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View leftView) {
                checkBeforeExit(true);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back skips super.onKeyDown and hands over to checkBeforeExit with the dialog enabled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkBeforeExit(true);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initUI() {
        initWheelView();
        // Add mode has no existing timer to delete, so the delete button is hidden; edit mode
        // switches the header title instead.
        if (mOperationType == OPERATION_TYPE_ADD) {
            mAromaDeleteBt.setVisibility(View.GONE);
        } else {
            mHeaderView.setTitle(R.string.edit_timer);
        }
        // Label reads as the duration text followed by the hour unit in parentheses.
        String tips = getString(R.string.sa_last_time)
                + "(" + getString(R.string.unit_hour) + ")";
        mAromaLastTimeTips.setText(tips);
    }

    /**
     * 初始化选择时间的view
     */
    private void initWheelView() {
        int[] amPmList = SleepaceApplication.getAPM();
        boolean HourIs24 = TimeUtill.HourIs24();
        int curHour = mAromathrapyTimer.startHour;

        mHour.setTextSize(20);
        mHour.setCyclic(true);
        mHour.setOnItemSelectedListener(onHourItemSelectedListener);
        // In 12-hour mode the hour wheel lists 1 to 12, so index = value - 1. Worked: 9 gives 8
        // (shows 9), 15 gives 2 (shows 3), and 0, 12 or 24 all give 11 (shows 12).
        if (!HourIs24) {
            if (curHour == 0 || curHour == 12 || curHour == 24) {//系统时间是12
                mHour.setCurrentItem(11);//条目中是12 ， 索引为11
            } else if (curHour < 12) {//上午
                mHour.setCurrentItem(curHour - 1);//参照setTime方法 因为时间为0显示为12 所以12小时制 所以获取的curHour应该要进行-1处理
            } else {//下午
                mHour.setCurrentItem(curHour - 13);//12小时制 所以获取的curHour应该要进行-1  -12进行处理
            }
        } else {//24小时制
            // In 24-hour mode the wheel lists 0 to 23, so the hour is its own index.
            mHour.setCurrentItem(curHour);
        }

        int curMinute = mAromathrapyTimer.startMin;
        mMinute.setAdapter(new NumericWheelAdapter(0, 59));
        mMinute.setTextSize(20);
        mMinute.setCyclic(true);
        mMinute.setOnItemSelectedListener(onMiniteItemSelectedListener);
        // Minute wheel lists 0 to 59, so minute and index coincide.
        mMinute.setCurrentItem(curMinute);

        if (curHour >= 12) {
            apmIndex = 1;//下午
        } else {
            apmIndex = 0;//上午
        }
        // Position is set before the adapter is installed; apmIndex is also what the hour listener
        // uses until the AM/PM wheel reports a change.
        mApm.setCurrentItem(apmIndex);
        mApm.setAdapter(new NumericWheelAdapter(amPmList, 0));
        mApm.setTextSize(20);
        mApm.setCyclic(false);
        mApm.setOnItemSelectedListener(onAmPmItemSelectedListener);

        // Hour adapter and the column rates depend on the clock mode; the AM/PM wheel is only
        // shown for the 12-hour clock.
        if (HourIs24) {//24小时
            mHour.setAdapter(new NumericWheelAdapter(0, 23));
            mHour.setRate(1.25f);
            mMinute.setRate(0.5f);
            mApm.setVisibility(View.GONE);
        } else {
            mHour.setAdapter(new NumericWheelAdapter(1, 12));
            mHour.setRate(1.5f);
            mMinute.setRate(1.0f);
            mApm.setRate(0.5f);
            mApm.setVisibility(View.VISIBLE);
        }
        mWvLastTime.setType(6);
        mWvLastTime.setAdapter(new NumericWheelAdapter(mLastTime, 0));
        mWvLastTime.setTextSize(20);
        mWvLastTime.setCyclic(true);
        mWvLastTime.setType(6);
        mWvLastTime.setOnItemSelectedListener(lastTimeItemSelectedListener);
        // Starts the duration wheel on the entry matching the stored countMin, or on the first
        // entry when none matches.
        int indexMin = getLastTimeIndex(mAromathrapyTimer.countMin);
        mWvLastTime.setCurrentItem(indexMin);
    }

    /**
     * Linear search for the entry whose value * 6 equals countMin. Worked: 30 gives index 0 (5 *
     * 6), 90 gives index 2 (15 * 6); a value such as 7 matches nothing and falls back to 0.
     */
    private int getLastTimeIndex(int countMin) {
        for (int i = 0; i < mLastTime.length; i++) {
            if (countMin == mLastTime[i] * 6) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // A missing deviceType extra falls back to 23; the device then comes from the logged-in
        // user's device list.
        mDeviceType = getIntent().getShortExtra("deviceType", (short) 23);
        mDevice = GlobalInfo.user.getDevice(mDeviceType);
        // Must precede the edit lookup below, which searches this list.
        mAromathrapyTimers = parseLocalAromaList();
        mOperationType = getIntent().getIntExtra(KEY_OPERATION_TYPE, OPERATION_TYPE_ADD);

        if (mOperationType == OPERATION_TYPE_ADD) {
            mAromathrapyTimer = new AromathrapyTimer();
            mAromathrapyTimer.initToDefault();
        } else {
            // getAromathrapyTimerById returns null when no cached timer has this seqId; the
            // default id 0 is searched like any other.
            long seqId = getIntent().getLongExtra(AROMA_TIMING_ID, 0);
            mAromathrapyTimer = getAromathrapyTimerById(seqId);
        }
        // Built here so it holds the timer's values before any wheel changes.
        mInitAromathrapyTimer = new AromathrapyTimer(mAromathrapyTimer);
    }

    /**
     * Returns the first timer with a matching seqId, skipping null entries; the list element
     * itself is returned, so edits to it also change the list.
     */
    private AromathrapyTimer getAromathrapyTimerById(long clockId) {
        for (AromathrapyTimer aromathrapyTimer : mAromathrapyTimers) {
            if (aromathrapyTimer != null && aromathrapyTimer.seqId == clockId) {
                return aromathrapyTimer;
            }
        }
        return null;
    }

    /**
     * Rebuilds the timer list from the JSON cached per user under a key that includes the device
     * type. It yields an empty list when the cache is empty, when status isn't 0, or when data is
     * missing or empty.
     */
    private ArrayList<AromathrapyTimer> parseLocalAromaList() {
        ArrayList<AromathrapyTimer> aromathrapyTimerArrayList = new ArrayList<>();
        String aromaList = SPUtils.getWithUserId("key_aroma_timing_open_list" + (int) mDeviceType, "");
        LogUtil.eThrowable(TAG,"parseLocalAromaList==============" +aromaList);
        if (!TextUtils.isEmpty(aromaList)) {
            try {
                JSONObject jsonObject = new JSONObject(aromaList);
                // optInt also returns 0 when status is missing, so such a cache is parsed too.
                if (jsonObject.optInt("status") == 0) {
                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        aromathrapyTimerArrayList.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            AromathrapyTimer aromathrapyTimer = new AromathrapyTimer();
                            // getJSONObject throws on a non-object entry; the catch below then
                            // keeps the timers added so far and drops the rest.
                            JSONObject data = jsonArray.getJSONObject(i);
                            // Missing fields fall back to 90 minutes, seqId 1, 09:00 and disabled;
                            // the casts narrow the values, so for example an hour above 127 wraps
                            // around in the byte.
                            aromathrapyTimer.countMin = (short) data.optInt("lastMin", 90);
                            aromathrapyTimer.seqId = data.optInt("seqId", 1);
                            aromathrapyTimer.startHour = (byte) data.optInt("startHour", 9);
                            aromathrapyTimer.startMin = (byte) data.optInt("startMin", 0);
                            aromathrapyTimer.enable = (byte) data.optInt("status", 0);
                            // Speed isn't in the cache; every parsed timer gets the common speed.
                            aromathrapyTimer.aromatherapySpeed = INoxManager.AromatherapySpeed.COMMON;
                            aromathrapyTimer.week = 127; //week值固定为0x7f
                            aromathrapyTimerArrayList.add(aromathrapyTimer);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return aromathrapyTimerArrayList;
    }

    @Override
    @OnClick({R.id.aroma_delete_bt})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.aroma_delete_bt:
                // Switching to DELETE first makes the 7014 callback and the retry dialog take
                // their delete branches.
                mOperationType = OPERATION_TYPE_DELETE;
                deleteAromaTimer();
                break;
        }

    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the injected views when the screen is destroyed.
        ButterKnife.reset(this);
    }

    /**
     * Writes the picked hour into the working timer. With the 12-hour clock the index is adjusted
     * by apmIndex: in PM any index other than 12 gets 12 added (index 3 gives 15), and in AM index
     * 12 becomes 0; with the 24-hour clock the index is stored as is.
     */
    private OnItemSelectedListener onHourItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            LogUtil.eThrowable(TAG,"onHourItemSelected========= index:" + index);
            mAromathrapyTimer.startHour = (byte) index;
            if (!TimeUtill.HourIs24()) {
                if (apmIndex == 1) {
                    if (index == 12) {
                        mAromathrapyTimer.startHour = (byte) index;
                    } else {
                        mAromathrapyTimer.startHour = (byte) (index + 12);
                    }
                }
                if (apmIndex == 0) {
                    if (index == 12) {
                        mAromathrapyTimer.startHour = 00;
                    }
                }
            }
        }
    };

    /**
     * Minute index is stored unchanged, since the minute wheel runs 0 to 59.
     */
    private OnItemSelectedListener onMiniteItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            LogUtil.eThrowable(TAG,"onMinuteItemSelected========= index:" + index);
            mAromathrapyTimer.startMin = (byte) index;
        }
    };
    /**
     * Converts the picked half of the day through setTime, which shifts the stored hour and
     * updates apmIndex.
     */
    private OnItemSelectedListener onAmPmItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            LogUtil.eThrowable(TAG,"onAPMItemSelected======= index:" + index);
            boolean isAM = false;
            // Only AM counts as AM. Any other index is handled as PM.
            if (index == SleepaceApplication.AM) {
                isAM = true;
            } else {
                isAM = false;
            }
            setTime(isAM);
        }
    };

    /**
     * Stores index * 6 in countMin; worked: index 2 gives 12.
     */
    private OnItemSelectedListener lastTimeItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
            mAromathrapyTimer.countMin = (short) (index * 6);
        }
    };

    /**
     * 需要在滚轮完全停止之后调用此方法 以设定当前选择的数据是否正确
     */
    private void moveToTarget() {

        // Each wheel is re-set to its current item and its listener is called by hand, so the
        // working timer holds what the wheels show even when a scroll hasn't reported a selection;
        // the AM/PM step runs after the hour step so setTime acts on the hour just stored.
        if (mMinute != null) {
            mMinute.setCurrentItem(mMinute.getCurrentItem());//设定滚轮滚到的那个分钟
            onMiniteItemSelectedListener.onItemSelected(mMinute.getCurrentItem());
            mMinute.clearAnimation();
        }

        boolean HourIs24 = TimeUtill.HourIs24();

        if (mHour != null) {
            mHour.clearAnimation();
            if (HourIs24) {
                mHour.setCurrentItem(mHour.getCurrentItem());
            } else {
                // In 12-hour mode the hour wheel is moved one item back before its index is read
                // and passed to the hour listener.
                mHour.setCurrentItem(mHour.getCurrentItem() - 1);
            }
            onHourItemSelectedListener.onItemSelected(mHour.getCurrentItem());
        }

        if (mApm != null) {
            if (!HourIs24) {//24小时制 不显示
                // Any position other than AM is normalised to item 1 before the listener converts
                // it.
                if (mApm.getCurrentItem() == SleepaceApplication.AM) {
                    mApm.setCurrentItem(0);
                } else {
                    mApm.setCurrentItem(1);
                }
                onAmPmItemSelectedListener.onItemSelected(mApm.getCurrentItem());
                mApm.clearAnimation();
            }
        }
        if (mWvLastTime != null) {
            // The current item is multiplied by 6 and looked up with getLastTimeIndex; the wheel
            // moves to the result, or to the first entry when nothing matches, and that index goes
            // to the duration listener.
            int lastTimeIndex = getLastTimeIndex(mWvLastTime.getCurrentItem()*6);
            mWvLastTime.setCurrentItem(lastTimeIndex);
            lastTimeItemSelectedListener.onItemSelected(mWvLastTime.getCurrentItem());
            mWvLastTime.clearAnimation();
        }
    }

    /**
     * Looks for another cached timer starting at the same hour and minute. For an edit the timer
     * with the same seqId is excluded, because the working timer is itself an element of the list
     * and would otherwise always match; worked: editing seqId 4 to 09:00 while seqId 7 already
     * starts at 09:00 returns true.
     */
    private boolean hasSameTiming() {
        boolean hasSameTiming = false;
        for (AromathrapyTimer aromathrapyTimer : mAromathrapyTimers) {
            if (mOperationType == OPERATION_TYPE_ADD) {//添加情况,小时和分钟相同
                if ((aromathrapyTimer.startHour == mAromathrapyTimer.startHour
                        && aromathrapyTimer.startMin == mAromathrapyTimer.startMin)) {
                    hasSameTiming = true;
                    break;
                }
            } else {//编辑情况,小时和分钟相同且seqId不同
                if ((aromathrapyTimer.startHour == mAromathrapyTimer.startHour
                        && aromathrapyTimer.startMin == mAromathrapyTimer.startMin
                        && aromathrapyTimer.seqId != mAromathrapyTimer.seqId)) {
                    hasSameTiming = true;
                    break;
                }
            }

        }
        return hasSameTiming;
    }

    /**
     * Entry point for leaving the screen. needCheckNet is true for the back key and the left
     * header button, which ask save or don't save before acting; false, from the right header
     * button, saves straight away.
     */
    private void checkBeforeExit(boolean needCheckNet) {
        moveToTarget();//首先让滚轮滚到目标位置
        LogUtil.eThrowable(TAG,"checkBeforeExit========== mOperationType" + mOperationType + "操作类型，1编辑，2，删除,3添加");
        // A delete that was started but not completed is treated as an edit from here on.
        if (mOperationType == OPERATION_TYPE_DELETE) {
            mOperationType = OPERATION_TYPE_EDIT;
        }
        // Lock object is the device manager when present, otherwise the activity.
        synchronized (mNoxManager != null ? mNoxManager : this) {
            if (mOperationType == OPERATION_TYPE_ADD) {
                if (needCheckNet) {
                    DialogUtil.showSaveAndNetDialog(this,
                            getString(R.string.content_modify_save),
                            getString(R.string.no_save), getString(R.string.save),
                            new DialogUtil.AlertDialogListener() {

                                @Override
                                public void onConfirm() {

                                }

                                @Override
                                public void leftButton(CommonDialog dialog) {
                                    super.leftButton(dialog);
                                    dialog.dismiss();
                                    finish();
                                }

                                @Override
                                public void rightButton(CommonDialog dialog) {
                                    super.rightButton(dialog);
                                    dialog.dismiss();
                                    addOrUpdateAromaTimer();
                                }
                            });
                } else {
                    addOrUpdateAromaTimer();
                }
            } else {
                // Unchanged edits close without any device or server call.
                if (mInitAromathrapyTimer.equals(mAromathrapyTimer)) {
                    finish();
                } else {
                    if (needCheckNet) {
                        DialogUtil.showSaveAndNetDialog(this,
                                getString(R.string.content_modify_save),
                                getString(R.string.no_save), getString(R.string.save),
                                new DialogUtil.AlertDialogListener() {

                                    @Override
                                    public void onConfirm() {

                                    }

                                    @Override
                                    public void leftButton(CommonDialog dialog) {
                                        super.leftButton(dialog);
                                        dialog.dismiss();
                                        // Discarding restores the working timer from the snapshot
                                        // before closing.
                                        mAromathrapyTimer.copy(mInitAromathrapyTimer);
                                        finish();
                                    }

                                    @Override
                                    public void rightButton(CommonDialog dialog) {
                                        super.rightButton(dialog);
                                        dialog.dismiss();
                                        addOrUpdateAromaTimer();
                                    }
                                });
                    } else {
                        addOrUpdateAromaTimer();
                    }
                }
            }
        }
    }

    /**
     * Without network the retry dialog is shown right away; otherwise the device check in
     * DialogUtil runs with the two delete listeners.
     */
    private void deleteAromaTimer() {
        if (!NetUtils.isNetworkConnected(mContext)) {
            addOrUpdateFailBecauseNetwork();
        } else {
            DialogUtil.jugetBeforeDeviceOpt(this, mDeviceType, mDeleteSuccessListener, mDeletetNoNetListner);
        }
    }

    /**
     * Shared save path for add and edit. A duplicate start time only shows a tip and saves
     * nothing; the save goes ahead only when DialogUtil.judgetBeforeSave returns false.
     */
    private void addOrUpdateAromaTimer() {
        if (hasSameTiming()) {
            DialogUtil.showTips(this, R.string.sa_sametime_reminder);
        } else {
            if (!DialogUtil.judgetBeforeSave(mDeviceType, this, mNoxManager, mAddOrEditNoNetListner)) {
                if (mOperationType == OPERATION_TYPE_ADD) {
                    if (mNoxManager != null) {
                        if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                            // Add goes to the server first; AddTimerHttp writes the timer to the
                            // device after the server returns its seqId, and the device result
                            // then finishes the screen.
                            new AddTimerHttp().execute();
                        } else {
                            showLoading();
                            mNoxManager.connectDevice();
                            mConnectAddOrUpdateTimer = true;
                        }

                    }

                } else {
                    if (mNoxManager != null) {
                        if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                            // Edit always saves the timer as enabled and goes to the device first;
                            // EditTimerHttp updates the server only after the 7014 callback
                            // reports success.
                            mAromathrapyTimer.enable = 1;
                            LogUtil.eThrowable(TAG,"editAromTiming==================== mAromathrapyTimer = " + mAromathrapyTimer);
                            ArrayList<AromathrapyTimer> aromathrapyTimers = new ArrayList<>();
                            aromathrapyTimers.add(mAromathrapyTimer);
                            mNoxManager.aromatherapyTimerSet(INoxManager.AromatherapyTimeCmd.UPDATE_LIST, aromathrapyTimers);
                        } else {
                            mNoxManager.connectDevice();
                            // onStateChange re-runs this method once connected, clearing the flag
                            // first.
                            mConnectAddOrUpdateTimer = true;
                        }
                    }
                }

                // Shown for every path that got past both checks, including the ones that only
                // started a connection.
                showLoading();
            }
        }

    }

    /**
     * Posted to the UI thread because device callbacks and task results can reach it. Retry
     * re-enters the delete path for a delete, otherwise the full save path, including the
     * duplicate check.
     */
    private void addOrUpdateFailBecauseNetwork() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtil.showSaveAndNetDialog(AddOrEditeAromaLightTimingActivity.this,
                        getString(R.string.net_failed_try_layter),
                        getString(R.string.try_next_time),
                        getString(R.string.retry),
                        new DialogUtil.AlertDialogListener() {

                            @Override
                            public void onConfirm() {

                            }

                            @Override
                            public void leftButton(CommonDialog dialog) {
                                super.leftButton(dialog);
                                // Giving up restores the snapshot before closing.
                                mAromathrapyTimer.copy(mInitAromathrapyTimer);
                                AddOrEditeAromaLightTimingActivity.super.finish();
                            }

                            @Override
                            public void rightButton(CommonDialog dialog) {
                                super.rightButton(dialog);
                                if (mOperationType == OPERATION_TYPE_DELETE) {
                                    deleteAromaTimer();
                                } else {
                                    addOrUpdateAromaTimer();
                                }
                            }
                        });
            }
        });

    }


    /**
     * Device callback registered in initManager; both handlers move their work onto the UI thread
     * before touching dialogs, tasks or the screen.
     */
    private BaseCallback callBack = new BaseCallback() {

        @Override
        public void onDataCallback(final CallbackData cd) {
            // Only callbacks whose sender equals this activity's TAG are handled.
            if(cd.getSender().equals(TAG)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //需要在此处做符合条件的分项状态判断
                        switch (cd.getType()) {
                            // Only type 7014 is handled. On success, add finishes because the
                            // server already has the timer, delete removes it from the server and
                            // any other type updates the server; on failure both branches show the
                            // same retry dialog.
                            case 7014:
                                LogUtil.eThrowable(TAG,"设置定时的结果================="+cd.isSuccess());
                                if (cd.isSuccess()) {
                                    if (mOperationType == OPERATION_TYPE_ADD) {
                                        finish();
                                    } else if (mOperationType == OPERATION_TYPE_DELETE) {
                                        new DeleteAromaTimingHttp().execute();
                                    } else {
                                        new EditTimerHttp().execute();
                                    }
                                } else {
                                    if (mOperationType == OPERATION_TYPE_ADD) {
                                        addOrUpdateFailBecauseNetwork();
                                    } else {
                                        addOrUpdateFailBecauseNetwork();
                                    }
                                }
                                break;
                        }

                    }
                });

            }

        }

        @Override
        public void onStateChange(IDeviceManager sender, String userId, CONNECTION_STATE state) {
            final CONNECTION_STATE cs = state;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e(TAG,"=====onStateChange==:"+cs+"===mConnectAddOrUpdateTimer===:"+mConnectAddOrUpdateTimer+"===mConnectedDeleteAromaTiming==:"+mConnectedDeleteAromaTiming);
                    // Reaching CONNECTED resumes any pending operation; each flag is cleared
                    // before the call so the re-run starts with no pending state, and a re-run
                    // that finds the device disconnected again sets it anew.
                    if (cs == CONNECTION_STATE.CONNECTED && (mConnectAddOrUpdateTimer || mConnectedDeleteAromaTiming)) {
                        if (mConnectAddOrUpdateTimer) {
                            mConnectAddOrUpdateTimer = false;
                            addOrUpdateAromaTimer();
                        }
                        if (mConnectedDeleteAromaTiming) {
                            mConnectedDeleteAromaTiming = false;
                            deleteAromaTimer();
                        }
                    }
                    // Losing the connection while something is pending abandons it with the
                    // connect-fail dialog and hides the loading indicator; other state changes do
                    // nothing here.
                    if (cs == CONNECTION_STATE.DISCONNECT && (mConnectAddOrUpdateTimer || mConnectedDeleteAromaTiming)) {
                        if (mConnectAddOrUpdateTimer) {
                            mConnectAddOrUpdateTimer = false;
                            DialogUtil.showConnectFailDialg(mDeviceType, AddOrEditeAromaLightTimingActivity.this);
                            hideLoading();
                        }
                        if (mConnectedDeleteAromaTiming) {
                            mConnectedDeleteAromaTiming = false;
                            DialogUtil.showConnectFailDialg(mDeviceType, AddOrEditeAromaLightTimingActivity.this);
                            hideLoading();

                        }
                    }

                }
            });
        }
    };

    /**
     * Uploads the edited timer, seqId included, after the device has accepted it. Success finishes
     * the screen, failure shows the retry dialog; nothing happens once the activity is gone.
     */
    private class EditTimerHttp extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(R.string.waiting);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (ActivityUtil.isActivityAlive(AddOrEditeAromaLightTimingActivity.this)) {
                hideLoading();
                if (aBoolean) {
                    finish();
                } else {
                    addOrUpdateFailBecauseNetwork();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> maps = new HashMap<>();
            maps.put("deviceType", mDeviceType);
            maps.put("deviceId", mDevice.deviceId);
            maps.put("startHour", mAromathrapyTimer.startHour);
            maps.put("startMin", mAromathrapyTimer.startMin);
            maps.put("lastMin", mAromathrapyTimer.countMin);
            maps.put("status", mAromathrapyTimer.enable);
            maps.put(AROMA_TIMING_ID, mAromathrapyTimer.seqId);
            // Runs on the background thread. An empty response or a JSON error leaves the result
            // false; a non-empty one counts as success when status is 0, and optInt also yields 0
            // when status is missing.
            String response = NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_UPDATE, maps);
            boolean requst = false;
            LogUtil.eThrowable(TAG,"添加香薰定时到云端的结果为:" + response);
            try {
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        requst = true;
                    } else {
                        requst = false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return requst;

        }
    }

    /**
     * 删除香薰定时
     */
    private class DeleteAromaTimingHttp extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (ActivityUtil.isActivityAlive(AddOrEditeAromaLightTimingActivity.this)) {
                hideLoading();
                if (aBoolean) {
                    finish();
                } else {
                    // Failure here shows the connect-fail dialog rather than the retry dialog.
                    DialogUtil.showConnectFailDialg(mDeviceType, AddOrEditeAromaLightTimingActivity.this);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> maps = new HashMap<>();
            maps.put(AROMA_TIMING_ID, mAromathrapyTimer.seqId);
            // Only the seqId is sent. An empty response, a non-zero status or unparsable JSON all
            // give false.
            String response = NetUtils.post(WebUrlConfig.URL_AROMA_DELETE, maps);
            boolean requst;
            LogUtil.eThrowable(TAG,"删除香薰定时到云端的结果为:" + response);
            try {
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        requst = true;
                    } else {
                        requst = false;
                    }
                } else {
                    requst = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                requst = false;
            }
            return requst;

        }
    }

    /**
     * Creates the timer on the server, then in onPostExecute writes it to the device with the
     * seqId the server returned; on success the loading indicator stays up until the device
     * callback finishes the screen.
     */
    private class AddTimerHttp extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(R.string.waiting);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (ActivityUtil.isActivityAlive(AddOrEditeAromaLightTimingActivity.this)) {
                if (aBoolean) {
                    ArrayList<AromathrapyTimer> aromathrapyTimers = new ArrayList<>();
                    aromathrapyTimers.add(mAromathrapyTimer);
                    LogUtil.eThrowable(TAG,"添加定时============ aromathrapyTimers.size:" +aromathrapyTimers.size());
                    // This task starts only from branches that found mNoxManager non-null and
                    // connected; the device result arrives later as a 7014 callback.
                    mNoxManager.aromatherapyTimerSet(INoxManager.AromatherapyTimeCmd.UPDATE_LIST, aromathrapyTimers);
                    // Records a statistics entry carrying the success text and the list just sent.
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 0,StatisticsLog.getSleepAidDevice(),
                            mContext.getString(R.string.aroma_time_success)+aromathrapyTimers);
                } else {
                    hideLoading();
                    addOrUpdateFailBecauseNetwork();
                }
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> maps = new HashMap<>();
            maps.put("deviceType", mDeviceType);
            maps.put("deviceId", mDevice.deviceId);
            maps.put("startHour", mAromathrapyTimer.startHour);
            maps.put("startMin", mAromathrapyTimer.startMin);
            maps.put("lastMin", mAromathrapyTimer.countMin);
            maps.put("status", mAromathrapyTimer.enable);
            String response = NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_ADD, maps);
            boolean requst;
            LogUtil.eThrowable(TAG,"添加香薰定时到云端的结果为:" + response);
            try {
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        requst = true;
                        // A success response must carry data.seqId; a missing one throws and turns
                        // the result into false. The id is written into the working timer on the
                        // background thread before onPostExecute sends it.
                        JSONObject data = jsonObject.getJSONObject("data");
                        mAromathrapyTimer.seqId = data.getInt(AROMA_TIMING_ID);
                    } else {
                        requst = false;
                    }
                } else {
                    requst = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                requst = false;
            }
            return requst;

        }
    }

    /**
     * 设定时间
     *
     * @param isAM
     */
    public void setTime(boolean isAM) {
        // PM adds 12 to hours below 12 (9 gives 21, 0 gives 12); AM subtracts 12 from hours above
        // 12 (15 gives 3) and maps 12 to 0. apmIndex follows the choice for later hour picks.
        if (!isAM) {
            if (mAromathrapyTimer.startHour < 12) {
                mAromathrapyTimer.startHour = (byte) (mAromathrapyTimer.startHour + 12);
            }
            apmIndex = 1;

        } else {
            if (mAromathrapyTimer.startHour > 12) {
                mAromathrapyTimer.startHour = (byte) (mAromathrapyTimer.startHour - 12);
            } else if (mAromathrapyTimer.startHour == 12) {
                mAromathrapyTimer.startHour = 00;
            }
            apmIndex = 0;
        }
    }

}
