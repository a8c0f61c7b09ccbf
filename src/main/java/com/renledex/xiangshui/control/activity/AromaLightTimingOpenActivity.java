/*
 * Shows the aroma-light timers of one device in a swipe list. Each row's switch enables or
 * disables a timer, and the swipe menu deletes it. The list is parsed from a server response
 * cached through SPUtils under a key built from the device type. That cache is read on create and
 * refreshed from the server on every resume. A switch change or delete first goes to the device as
 * a timer command, connecting first when needed. Only when the command result (callback type 7014)
 * reports success is the same change posted to the server. The timer being changed is kept in
 * mCurrentAromathrapyTimer with a snapshot in mInitAromathrapyTimer, which connectFail passes to
 * the timer's copy method when any step fails.
 */
package com.renledex.xiangshui.control.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the swipe-menu click listener, which deletes a timer, and as the row click
 * listener, which opens the edit screen.
 */
public class AromaLightTimingOpenActivity extends BaseActivity implements SwipeMenuListView.OnMenuItemClickListener, AdapterView.OnItemClickListener {
    @InjectView(R.id.aroma_timing_list)
    SwipeMenuListView mAromaTimingList;
    @InjectView(R.id.no_net_pic)
    ImageView mNoNetPic;
    @InjectView(R.id.no_net_tv)
    TextView mNoNetTv;
    @InjectView(R.id.no_aroma_timing)
    RelativeLayout mNoAromaTiming;
    /**
     * The adapter reads mAromathrapyTimers directly, so replacing that list and calling
     * notifyDataSetChanged is enough to redraw the rows.
     */
    private AromaTimingAdapter mAromaTimingAdapter;
    private Device mDevice;
    /**
     * The device type selects the connectivity rules: type 23 is checked against WiFi and its
     * SSID, and type 24 needs Bluetooth. It is also part of the cache key.
     */
    private short mDeviceType;
    /**
     * Starts empty so size checks work before any cache exists. Each parse replaces the whole list
     * instead of adding to it.
     */
    private ArrayList<AromathrapyTimer> mAromathrapyTimers = new ArrayList<AromathrapyTimer>();
    private INoxManager mNoxManager;
    private CentralManager centralManager;
    /**
     * The timer being toggled or deleted. It is shared by the device callback and the background
     * tasks, which read its fields.
     */
    private AromathrapyTimer mCurrentAromathrapyTimer;
    /**
     * Copy taken before a change. connectFail uses it to put the current timer back after a
     * failure.
     */
    private AromathrapyTimer mInitAromathrapyTimer;
    /**
     * Set when a switch update had to wait for a connection. onStateChange retries the update on
     * CONNECTED or fails it on DISCONNECT.
     */
    private boolean mConnectedUpdateSwitch = false;
    /**
     * Same pending flag as above, but for a delete.
     */
    private boolean mConnectedDeleteAromaTiming = false;
    /**
     * Chooses which server task runs after a successful device result: the edit upload or the
     * delete.
     */
    private int mOperationType = OPERATION_EDIT;
    private final static int OPERATION_EDIT = 1;
    private final static int OPERATION_DELETE = 2; //删除定时单项

    @Override
    public void init(Bundle savedInstanceState) {
        // initData must run before initUI. initUI sets the adapter created in initData and sizes
        // the header button from the cached list.
        setContentView(R.layout.activity_aroma_light_time_open);
        ButterKnife.inject(this);
        initData();
        initUI();
        initListener();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Callbacks are registered on each resume and unregistered in onPause, so device results
        // reach this screen only while it is in front.
        initManager();
        // Reloads the timer list from the server each time the screen returns, for example after
        // the add or edit screen closes.
        new GetTimingOpenTask().execute();
    }
    @Override
    protected void onPause() {
        // Closes any row whose delete menu is swiped open before the screen leaves the foreground.
        mAromaTimingList.smoothCloseMenu();
        super.onPause();
        unInitManager();
    }

    @Override
    public void onClick(View v) {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2457 is the request code used when asking the user to enable Bluetooth. Whatever the
        // result code, the adapter is rebuilt so each row's getView checks shouldIntercept again
        // and binds the matching switch listener.
        if (requestCode == 2457) {
            hideLoading();
            mAromaTimingAdapter = new AromaTimingAdapter();
            mAromaTimingList.setAdapter(mAromaTimingAdapter);
        }
    }

    private void initManager() {
        if (mDevice != null) {
            // The central manager is fetched and registered only once per activity instance; later
            // resumes reuse it.
            if (centralManager == null) {
                centralManager = SceneUtils.getCenteralManager(this, 100);
                centralManager.registCallBack(centerCallBack, TAG);
            }
            mNoxManager = (INoxManager) DeviceManager.getManager(this, mDevice);
            // getManager can return null, in which case no callback is registered and no
            // connection is started.
            if (mNoxManager != null) {
                mNoxManager.registCallBack(callBack, TAG);
                // Connects only when not already connected; connection results arrive in
                // callBack.onStateChange.
                if (mNoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                    mNoxManager.connectDevice();
                }
            }
        }
    }

    private void unInitManager() {
        if (mNoxManager != null) {
            mNoxManager.unRegistCallBack(callBack);
        }

        if (centralManager != null) {
            centralManager.unRegistCallBack(centerCallBack);
        }
    }

    private void initListener() {
        mAromaTimingList.setOnMenuItemClickListener(this);
        mAromaTimingList.setOnItemClickListener(this);
        // The header right button opens the add screen with operation_type 3. It is hidden once
        // there are five or more timers.
        mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
            @Override
            public void onRightClick(View view) {
                Intent intent = new Intent(AromaLightTimingOpenActivity.this,
                        AddOrEditeAromaLightTimingActivity.class);
                intent.putExtra("operation_type", 3);
                intent.putExtra("deviceType", mDeviceType);
                startActivity(intent);
            }
        });
    }

    private void initUI() {
        // Each row's swipe menu holds a single delete item, so every menu click is treated as a
        // delete.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        mContext);
                deleteItem.setBackground(new ColorDrawable(getResources().getColor(
                        R.color.COLOR_7)));
                deleteItem.setWidth(getResources().getDimensionPixelSize(
                        R.dimen.swiper_listview_menu_width));//设置宽度
                deleteItem.setTitle(getString(R.string.delete));
                deleteItem.setTitleSize(14);
                deleteItem.setTitleColor(getResources().getColor(R.color.COLOR_9));
                menu.addMenuItem(deleteItem);
            }
        };
        mAromaTimingList.setMenuCreator(creator);
        mAromaTimingList.setAdapter(mAromaTimingAdapter);
        // Sized from the cached list: for example, 4 cached timers shows the add button and 5
        // hides it.
        mHeaderView.setRightImgVisible(mAromathrapyTimers.size() < 5);
    }

    private void initData() {
        // The device must be passed as the "extra_device" extra, because its type is read on the
        // next line.
        mDevice = (Device) getIntent().getSerializableExtra("extra_device");
        mDeviceType = mDevice.deviceType;
        mAromaTimingAdapter = new AromaTimingAdapter();
        //显示离线数据
        String aromaTimeingOpenListStr = SPUtils.getWithUserId("key_aroma_timing_open_list" + mDeviceType, "");
        if (!TextUtils.isEmpty(aromaTimeingOpenListStr)) {
            mAromathrapyTimers = JsonParser.parseAromathrapyTimer(aromaTimeingOpenListStr);
        }
    }

    /**
     * 判断能否执行定时操作
     * false:可以操作
     * true:不能操作
     */
    private boolean judgeBeforeTimingOperation() {
        // Starts as true, meaning blocked; only allowed branches set it to false. For example,
        // type 23 on mobile data shows the no-WiFi tip and blocks, and type 23 on WiFi whose SSID
        // check passes also blocks, without a tip.
        boolean result = true;
        if (mDeviceType == 23) {
            if (!NetUtils.isNetworkConnected(this)) {
                DialogUtil.showTips(this, R.string.net_failed_try_layter);
            } else if (NetUtils.isWifiConnected(this)) {
                if (!Nox2WManager.checkNoxWSsid(this, mDeviceType)) {
                    result = false;
                }
            } else if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_MOBILE) {
                DialogUtil.showNoWifiTips(this);
            } else {
                result = false;
            }
        } else if (mDeviceType == 24) {
            if (!NetUtils.isNetworkConnected(this)) {
                DialogUtil.showTips(this, R.string.net_failed_try_layter);
            } else if (!BluetoothUtil.isBluetoothEnabled() && needBle(mDeviceType)) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Asks the user to enable Bluetooth. The answer arrives in onActivityResult under
                // 2457, and this operation stays blocked.
                startActivityForResult(enabler, 2457);
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        LogUtil.eThrowable(TAG, "onMenuItemClick=============== position:" + position);
        // Deletes only when the check returns false. The click always returns true, so the list
        // library treats the click as consumed.
        if (!judgeBeforeTimingOperation()) {
            mCurrentAromathrapyTimer = this.mAromathrapyTimers.get(position);
            // Snapshot taken before the delete so connectFail has a state to restore.
            mInitAromathrapyTimer = new AromathrapyTimer(mCurrentAromathrapyTimer);
            deleteAromaTiming();
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opening the edit screen has no connectivity check; it only passes operation_type 1, the
        // timer's seqId and the device type.
        mCurrentAromathrapyTimer = this.mAromathrapyTimers.get(position);
        Intent intent = new Intent(this,
                AddOrEditeAromaLightTimingActivity.class);
        intent.putExtra("operation_type", 1);
        intent.putExtra("seqId", mCurrentAromathrapyTimer.seqId);
        intent.putExtra("deviceType", mDeviceType);
        startActivity(intent);
    }

    private void deleteAromaTiming() {
        // Set before the command is sent so the type 7014 result is routed to
        // DeleteAromaTimingHttp.
        mOperationType = OPERATION_DELETE;
        if (mNoxManager != null) {
            if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                LogUtil.eThrowable(TAG, "deleteAromaTiming====================" + " mCurrentAromathrapyTimer = " + mCurrentAromathrapyTimer);
                ArrayList<AromathrapyTimer> aromathrapyTimers = new ArrayList<AromathrapyTimer>();
                aromathrapyTimers.add(mCurrentAromathrapyTimer);
                // The device receives a one-element list holding only the timer being deleted.
                mNoxManager.aromatherapyTimerSet(INoxManager.AromatherapyTimeCmd.DELETE_ONE, aromathrapyTimers);
            } else {
                // When not connected, this only starts a connection and marks the delete as
                // pending. onStateChange calls this method again on CONNECTED or calls connectFail
                // on DISCONNECT.
                mNoxManager.connectDevice();
                mConnectedDeleteAromaTiming = true;
            }
        }
        // The loading view stays up until an HTTP task finishes or connectFail hides it.
        showLoading();
    }

    private void updateAromaSwitch() {
        if (NetUtils.isNetworkConnected(AromaLightTimingOpenActivity.this)) {
            // When WiFi is connected and the SSID check passes, no command is sent and no loading
            // view is shown.
            if (NetUtils.isWifiConnected(AromaLightTimingOpenActivity.this) && Nox2WManager.checkNoxWSsid(
                    AromaLightTimingOpenActivity.this, mDeviceType)) {  //连接WiFi，且SSID匹配，即连接xiang点wifi开始配置
            } else {
                // Routes the coming type 7014 result to EditAromaTimingSwitchHttp.
                mOperationType = OPERATION_EDIT;
                if (mNoxManager != null) {
                    if (mNoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        LogUtil.eThrowable(TAG, "updateAromaSwitch====================" + " mCurrentAromathrapyTimer = " + mCurrentAromathrapyTimer);
                        ArrayList<AromathrapyTimer> aromathrapyTimers = new ArrayList<AromathrapyTimer>();
                        aromathrapyTimers.add(mCurrentAromathrapyTimer);
                        // Sends only the changed timer, whose enable byte onCheckChanged has
                        // already updated.
                        mNoxManager.aromatherapyTimerSet(INoxManager.AromatherapyTimeCmd.UPDATE_LIST, aromathrapyTimers);
                    } else {
                        mNoxManager.connectDevice();
                        mConnectedUpdateSwitch = true;
                    }
                }
                showLoading();
            }
        } else {
            DialogUtil.showTips(AromaLightTimingOpenActivity.this, R.string.net_failed_try_layter);
        }
    }

    private BaseCallback callBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String sender, final CONNECTION_STATE state) {
            LogUtil.eThrowable(TAG, "onStateChange=========== state:" + state);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (state == CONNECTION_STATE.CONNECTED) {
                        // Each flag is cleared before its retry, so a retry that again finds the
                        // device disconnected can set it afresh instead of looping on the old
                        // value.
                        if (mConnectedUpdateSwitch) {
                            mConnectedUpdateSwitch = false;
                            updateAromaSwitch();
                        }
                        if (mConnectedDeleteAromaTiming) {
                            mConnectedDeleteAromaTiming = false;
                            deleteAromaTiming();
                        }
                    } else if (state == CONNECTION_STATE.DISCONNECT) {
                        if (mConnectedUpdateSwitch) { // 未连接到设备，操作失败
                            mConnectedUpdateSwitch = false;
                            connectFail();
                        }
                        if (mConnectedDeleteAromaTiming) { // 未连接到设备，操作失败
                            mConnectedDeleteAromaTiming = false;
                            connectFail();
                        }
                    }
                }
            });

        }

        @Override
        public void onDataCallback(final CallbackData cd) {
            // Only results addressed with this screen's TAG are handled, because registration uses
            // TAG as the sender.
            if (cd.getSender().equals(TAG)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (cd.getType()) {
                            // Result of aromatherapyTimerSet. On success mOperationType picks the
                            // server task; on failure connectFail restores the row.
                            case 7014:
                                LogUtil.eThrowable(TAG, "香薰灯设置的结果===========" + cd.isSuccess() + "操作类型:" + mOperationType + "   1编辑，2删除");
                                // A result that arrives without a current timer is ignored.
                                if (mCurrentAromathrapyTimer != null) {
                                    if (cd.isSuccess()) {
                                        if (mOperationType == OPERATION_EDIT) {
                                            new EditAromaTimingSwitchHttp().execute();
                                        } else {
                                            new DeleteAromaTimingHttp().execute();
                                        }
                                    } else { // 命令不成功，连接失败
                                        connectFail();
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
     * Has no handlers; it exists only to be registered with and removed from the central manager.
     */
    private BaseCallback centerCallBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager iDeviceManager, String s, CONNECTION_STATE connection_state) {
        }

        @Override
        public void onDataCallback(CallbackData callbackData) {
        }
    };

    /**
     * Fetches the timer list in the background and caches the raw response. onPostExecute re-reads
     * the cache, so the list shown always comes from SPUtils, never from the response object
     * itself.
     */
    private class GetTimingOpenTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Skips all UI work when the activity is no longer alive by the time the request ends.
            if (ActivityUtil.isActivityAlive(AromaLightTimingOpenActivity.this)) {
                hideLoading();
                // On a failed request the previous list, cached or already loaded, stays on
                // screen.
                if (aBoolean) {
                    String aromaTimeingOpenListStr = SPUtils.getWithUserId(
                            "key_aroma_timing_open_list" + mDeviceType, "");
                    if (!TextUtils.isEmpty(aromaTimeingOpenListStr)) {
                        mAromathrapyTimers = JsonParser.parseAromathrapyTimer(aromaTimeingOpenListStr);
                    }
                }
                // The empty-state view replaces the list only when the adapter exists; a non-empty
                // list always shows the list view.
                if (mAromathrapyTimers.size() == 0) {
                    if (mAromaTimingAdapter != null) {
                        mNoAromaTiming.setVisibility(View.VISIBLE);
                        mAromaTimingList.setVisibility(View.GONE);
                    }
                } else {
                    mNoAromaTiming.setVisibility(View.GONE);
                    mAromaTimingList.setVisibility(View.VISIBLE);
                }
                mHeaderView.setRightImgVisible(mAromathrapyTimers.size() < 5);
                if (mAromaTimingAdapter != null) {
                    mAromaTimingAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> args = new HashMap<>();
            args.put("deviceType", mDeviceType);
            args.put("deviceId", mDevice.deviceId);
            // optInt returns 0 when "status" is missing, so such a response is also treated as
            // success and cached.
            String result = NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_OPEN_LIST, args);
            try {
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        SPUtils.saveWithUserId("key_aroma_timing_open_list" + mDeviceType, result);
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    private class EditAromaTimingSwitchHttp extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (!ActivityUtil.isActivityAlive(AromaLightTimingOpenActivity.this)) {
                return;
            }
            hideLoading();
            // On success only the tip and a redraw follow. A failure goes through connectFail,
            // which restores the timer as it was before the change.
            if (aBoolean) {
                DialogUtil.showTips(AromaLightTimingOpenActivity.this, getString(R.string.save_data_success));
                LogUtil.eThrowable(TAG, "保存成功================== ");
                if (mAromaTimingAdapter != null) {
                    mAromaTimingAdapter.notifyDataSetChanged();
                }
            } else {
                connectFail();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> args = new HashMap<>();
            args.put("deviceType", mDeviceType);
            args.put("deviceId", mDevice.deviceId);
            // The timer's countMin is sent as "lastMin" and its enable byte as "status", together
            // with the seqId identifying the timer.
            args.put("startHour", mCurrentAromathrapyTimer.startHour);
            args.put("startMin", mCurrentAromathrapyTimer.startMin);
            args.put("lastMin", mCurrentAromathrapyTimer.countMin);
            args.put("status", mCurrentAromathrapyTimer.enable);
            args.put("seqId", mCurrentAromathrapyTimer.seqId);
            String result = NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_UPDATE, args);
            LogUtil.eThrowable(TAG, "编辑香薰定时到云端的结果为:" + result);
            boolean success = false;
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    success = (jsonObject.optInt("status") == 0) ? true : false;
                    // Runs only when the server accepted the change, so the cached enable flag
                    // for this seqId follows the server.
                    if (success) {
                        JsonParser.changeAromathrapyTimer(mCurrentAromathrapyTimer.seqId, mCurrentAromathrapyTimer.enable, mDeviceType);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return success;
        }
    }

    private class DeleteAromaTimingHttp extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (!ActivityUtil.isActivityAlive(AromaLightTimingOpenActivity.this)) {
                return;
            }
            hideLoading();
            if (aBoolean) {
                // Removes the timer from the in-memory list by object identity. The freshly cached
                // list is parsed only on the next resume.
                if (mAromathrapyTimers.contains(mCurrentAromathrapyTimer)) {
                    mAromathrapyTimers.remove(mCurrentAromathrapyTimer);
                }
                LogUtil.d("(mAromaTimingAdapter != null)==========" + (mAromaTimingAdapter != null));
                if (mAromaTimingAdapter != null) {
                    mAromaTimingAdapter.notifyDataSetChanged();
                }
                if (mAromathrapyTimers.size() == 0) {
                    if (mAromaTimingAdapter != null) {
                        mNoAromaTiming.setVisibility(View.VISIBLE);
                        mAromaTimingList.setVisibility(View.GONE);
                    }
                } else {
                    mNoAromaTiming.setVisibility(View.GONE);
                    mAromaTimingList.setVisibility(View.VISIBLE);
                }
            } else {
                connectFail();
            }
            // Closes the swipe menu and recomputes the add button's visibility on success and
            // failure alike.
            mAromaTimingList.smoothCloseMenu();
            mHeaderView.setRightImgVisible(mAromathrapyTimers.size() < 5);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            HashMap<String, Object> args = new HashMap<>();
            // The delete request carries only the timer's seqId.
            args.put("seqId", mCurrentAromathrapyTimer.seqId);
            String result = NetUtils.post(WebUrlConfig.URL_AROMA_DELETE, args);
            LogUtil.eThrowable(TAG, "删除香薰定时到云端的结果为:" + result);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // After the delete succeeds, the list is fetched again and cached. The task
                    // still reports success even when that second request fails.
                    if (jsonObject.optInt("status") == 0) {
                        HashMap<String, Object> args1 = new HashMap<>();
                        args1.put("deviceType", mDeviceType);
                        args1.put("deviceId", mDevice.deviceId);
                        String timerList = NetUtils.post(WebUrlConfig.URL_AROMA_TIMER_OPEN_LIST, args1);
                        if (!TextUtils.isEmpty(timerList)) {
                            JSONObject jsonObject1 = new JSONObject(timerList);
                            int status = jsonObject1.optInt("status");
                            if (status == 0) {
                                SPUtils.saveWithUserId("key_aroma_timing_open_list" + mDeviceType, timerList);
                            }
                        }
                        success = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
            return success;
        }
    }

    /**
     * Binds each timer to a row with its start time, duration and enable switch. The switch's
     * listener depends on the current connectivity state.
     */
    private class AromaTimingAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Treats a null list as empty.
            return (mAromathrapyTimers != null) ? mAromathrapyTimers.size() : 0;
        }

        @Override
        public AromathrapyTimer getItem(int position) {
            return mAromathrapyTimers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: a new view is inflated and its child views cached in a ViewHolder
            // only when no convertView is given.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_aroma_timing_open_list, null);
                viewHolder = new ViewHolder();
                viewHolder.tvLastTime = (TextView) convertView.findViewById(R.id.aroma_light_last_time);
                viewHolder.tvOpenTime = (TextView) convertView.findViewById(R.id.aroma_open_time);
                viewHolder.tvTimeUnit = (TextView) convertView.findViewById(R.id.time_unit);
                viewHolder.sbEnable = (SlipButton) convertView.findViewById(R.id.sb_switch);
                viewHolder.mIvDeviceIcon = (ImageView) convertView.findViewById(R.id.iv_device_type);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final AromathrapyTimer aromathrapyTimer = getItem(position);
            //时间显示
            if (TimeUtill.HourIs24()) {
                viewHolder.tvOpenTime.setText(StringUtil.DF_2.format(aromathrapyTimer.startHour) + ":" + StringUtil.DF_2.format(aromathrapyTimer.startMin));
                viewHolder.tvTimeUnit.setVisibility(View.GONE);
            } else {
                int hour12 = TimeUtill.getHour12(aromathrapyTimer.startHour);
                viewHolder.tvOpenTime.setText(hour12 + ":" + StringUtil.DF_2.format(aromathrapyTimer.startMin));
                viewHolder.tvTimeUnit.setVisibility(View.VISIBLE);
                if (TimeUtill.isAM(aromathrapyTimer.startHour, aromathrapyTimer.startMin)) {
                    viewHolder.tvTimeUnit.setText(R.string.am);
                } else {
                    viewHolder.tvTimeUnit.setText(R.string.pm);
                }
            }
            // Whole hours are shown without decimals, others with one decimal: countMin 120 gives
            // "2", 90 gives "1.5", and 100 gives "1.7".
            if (aromathrapyTimer.countMin % 60 == 0) {
                int result = aromathrapyTimer.countMin / 60;
                viewHolder.tvLastTime.setText(result + getString(R.string.unit_hour));
            } else {
                double num = (double) aromathrapyTimer.countMin / 60;
                String result = String.format("%.1f", num);
                viewHolder.tvLastTime.setText(result + getString(R.string.unit_hour));
            }

            // Checked on every bind. When intercepting, the touch listener returns true for every
            // event, so the switch cannot change and ACTION_UP only shows why. Otherwise the
            // listener is set back to null, because recycled rows may still carry it.
            if (shouldIntercept()) {
                viewHolder.sbEnable.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (!NetUtils.isNetworkConnected(AromaLightTimingOpenActivity.this)) {
                                DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
                            }
                            // Type 23 on mobile data shows the no-WiFi tip when WiFi is off, and
                            // the connect-fail dialog when WiFi is on.
                            if (NetUtils.getNetworkType(AromaLightTimingOpenActivity.this) == NetUtils.NetworkType.NETTYPE_MOBILE && mDeviceType == 23) {
                                WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                                if (!wifiManager.isWifiEnabled()) {
                                    DialogUtil.showNoWifiTips(mContext);
                                } else {
                                    DialogUtil.showConnectFailDialg(mDeviceType, mContext);
                                }
                            }
                            if (!BluetoothUtil.isBluetoothEnabled() && needBle(mDeviceType)) {
                                Intent enabler = new Intent(
                                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enabler, 2457);
                            }
                        }
                        return true;
                    }
                });
            } else {
                viewHolder.sbEnable.setOnTouchListener(null);
                viewHolder.sbEnable.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {
                    @Override
                    public void onCheckChanged(SlipButton slipButton, boolean checkState) {
                        LogUtil.e(TAG, "--------onCheckChanged----------checkState:  " + checkState);
                        // Type 23 with a passing SSID check only redraws. The switch is then drawn
                        // again from the timer's unchanged enable byte.
                        if ((mDeviceType == 23) && Nox2WManager.checkNoxWSsid(AromaLightTimingOpenActivity.this, mDeviceType)) {
                            mAromaTimingAdapter.notifyDataSetChanged();
                        } else if (!BluetoothUtil.isBluetoothEnabled() && needBle(mDeviceType)) {
                            Intent enabler = new Intent(
                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enabler, 2457);
                        } else {
                            // The snapshot is taken before the enable byte is changed in place in
                            // the list, so a failure can put it back. If the new state equals the
                            // stored byte, nothing is sent.
                            mInitAromathrapyTimer = new AromathrapyTimer(aromathrapyTimer);
                            byte value = checkState ? (byte) 1 : 0;
                            if (aromathrapyTimer.enable != value) {
                                aromathrapyTimer.enable = value;
                                mCurrentAromathrapyTimer = aromathrapyTimer;
                                updateAromaSwitch();
                            }
                        }
                    }
                });
            }
            // The switch's checked state always comes from the timer's enable byte, where 1 means
            // on.
            viewHolder.sbEnable.setChecked(aromathrapyTimer.enable == 1);
            return convertView;
        }

        class ViewHolder {
            TextView tvOpenTime;
            TextView tvLastTime;
            TextView tvTimeUnit;
            ImageView mIvDeviceIcon;
            SlipButton sbEnable;
        }
    }

    /**
     * Only device type 24 requires Bluetooth.
     */
    private boolean needBle(short deviceType) {
        boolean result = false;
        if (deviceType == 24) { // 该设备类型需要打开蓝牙
            result = true;
        }
        return result;
    }

    /**
     * Returns true on the first reason found: no network, Bluetooth off for type 24, or mobile
     * network for type 23. For example, type 24 on mobile data with Bluetooth on gives false.
     */
    private boolean shouldIntercept() {
        boolean result = false;
        if (!NetUtils.isNetworkConnected(this)) {
            result = true;
        }
        if (!result) {
            if (!BluetoothUtil.isBluetoothEnabled() && needBle(mDeviceType)) {
                result = true;
            }
        }
        if (!result) {
            if ((NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_MOBILE) && mDeviceType == 23) {
                result = true;
            }
        }
        return result;
    }

    private void connectFail() {
        // Posted to the UI thread, so it works from the device callback as well as from task
        // callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                DialogUtil.showConnectFailDialg(mDeviceType, AromaLightTimingOpenActivity.this);
                // Relies on the snapshot taken in onMenuItemClick or onCheckChanged before the
                // command was sent.
                mCurrentAromathrapyTimer.copy(mInitAromathrapyTimer);
                if (mAromaTimingAdapter != null) {
                    mAromaTimingAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the injected view fields once the activity is destroyed.
        ButterKnife.reset(this);
    }
}
