/*
 * Runs a firmware upgrade for the device passed in the launching intent and shows its progress,
 * success or failure on one screen. init reads the device and its version record, registers a
 * callback with the device's manager and starts an AsyncTask only while Wi‑Fi is connected. The
 * task connects, checks the device's upgrade status and sends the upgrade command, then advances a
 * progress value that onProgressUpdate draws on the score bar while it waits. Afterwards it
 * disconnects and reconnects, and the upgrade counts as successful only if the reconnected device
 * reports the new version code. The isUpgradeOver flag blocks the back key while a task runs, and
 * the tag on the OK button records which view state is shown, so one button can mean confirm or
 * retry.
 */
package com.renledex.xiangshui.common.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devices.activitys.SearchBleDeviceActivity;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.reports.view.ScoreBar;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;

public class Nox2WUpgradeActivity extends BaseActivity {
    /**
     * The three show methods set these tags on mBtnOk, and onClick reads them back to decide what
     * OK does.
     */
    private final String TAG_UPDATING = "updating";
    private final String TAG_UPDATE_SUCCESS = "update_success";
    private final String TAG_UPDATE_FAILED = "updating_failed";
    /**
     * Version record from GlobalInfo for this device type; after a success, onClick copies its new
     * code and name into its current fields.
     */
    private VersionInfo mUpdateVer;
    private float curVer;
    @InjectView(R.id.cv_progress)
    ScoreBar mCvProgress;
    @InjectView(R.id.tv_progress_title)
    TextView mTvProgressTitle;
    @InjectView(R.id.tv_progress_msg)
    TextView mTvProgressMsg;
    @InjectView(R.id.iv_fail)
    ImageView mIvFail;
    @InjectView(R.id.tv_see_fail_reason)
    TextView mTvSeeFailReason;
    @InjectView(R.id.btn_next_time)
    Button mBtnNextTime;
    @InjectView(R.id.btn_ok)
    Button mBtnOk;
    public static final String EXTRA_DEVICE = "extra_device";
    private Device mDevice;
    private Nox2WManager mManager;
    private Handler mHandler = new Handler();
    /**
     * Only data callbacks of type 81 are acted on. A failed one is posted to mHandler, which was
     * created with the activity on the main thread, so the views are changed on that thread.
     */
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onDataCallback(CallbackData callbackData) {
            if (callbackData.getType() == 81) {
                if (callbackData.isSuccess()) {
                    LogUtil.logTemp(TAG + "   发送升级信息成功");
                } else {
                    LogUtil.logTemp(TAG + "   发送升级信息失败");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The null check means a failure is shown only while a task is
                            // running. A cancelled AsyncTask never reaches onPostExecute, so this
                            // call is the only failure view for that run.
                            if (mUpdateTask != null) {
                                mUpdateTask.cancel(true);
                                mUpdateTask = null;
                                showUpdateFailed();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onStateChange(IDeviceManager manager, String deviceType, CONNECTION_STATE state) {
            LogUtil.logE(TAG + "  连接状态回调：" + state);
        }
    };

    private UpdateTask mUpdateTask;
    /**
     * Starts true so the back key works before any task runs; onPreExecute clears it and
     * showUpdateFailed or showUpdateOk sets it again.
     */
    private boolean isUpgradeOver = true;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_upgrade);
        ButterKnife.inject(this);
        mDevice = (Device) getIntent().getSerializableExtra(EXTRA_DEVICE);
        // Every later method dereferences mDevice, so a missing extra stops the screen here.
        if (mDevice == null) {
            throw new RuntimeException(TAG + "   传入设备为空，无法初始化");
        }
        mUpdateVer = GlobalInfo.getDeviceVersion(mDevice.deviceType);
        curVer = mUpdateVer.curVerCode;

        // The cast requires the manager for this device to be a Nox2WManager; any other type
        // throws ClassCastException.
        mManager = (Nox2WManager) DeviceManager.getManager(mContext, mDevice);
        mManager.registCallBack(mCallback, TAG);
        startUpdate();
    }

    /**
     * Called from init and from the retry button. Without Wi‑Fi it shows the failure view at once
     * and starts no task.
     */
    private void startUpdate() {
        LogUtil.logTemp(TAG + "   开始升级");
        if (NetUtils.isWifiConnected(mContext)) {
            showUpdating();
            // An earlier task is cancelled so that only one task drives the progress bar. The
            // cancelled task may keep sleeping, but its onPostExecute will not run.
            if (mUpdateTask != null) {
                mUpdateTask.cancel(true);
            }
            mUpdateTask = new UpdateTask();
            mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showUpdateFailed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean inter;
        // Back is always consumed here; goBack decides whether the screen may close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            inter = true;
        } else {
            inter = super.onKeyDown(keyCode, event);
        }
        return inter;
    }

    @Override
    @OnClick({R.id.btn_next_time, R.id.btn_ok, R.id.tv_see_fail_reason})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // While TAG_UPDATING is set the button is hidden, so neither branch runs.
                Object update_success = v.getTag();
                if (TAG_UPDATE_SUCCESS.equals(update_success)) {
                    LogUtil.log(TAG + " onclick ver:" + mUpdateVer + ",curVer:" + curVer);

                    mUpdateVer.curVerCode = mUpdateVer.newVerCode;
                    mUpdateVer.curVerName = mUpdateVer.newVerName;
                    // When mFrom matches CheckUpdateUtil the screen just finishes. Otherwise the
                    // saved "add_device_from_key" picks the destination, and the device list is
                    // the default when no value is saved.
                    if (CheckUpdateUtil.class.getSimpleName().equals(mFrom)) {
                        finish();
                    } else {
                        String addDeviceFrom = mSp.getString("add_device_from_key", "add_device_from_add_device_list");
                        if (addDeviceFrom.equals("add_device_from_add_device_list")) {
                            BindResultDialog.goDeviceActivity(mContext, true);
                        } else if (addDeviceFrom.equals("add_device_from_nox2w_detail")) {
                            BindResultDialog.goDeviceActivity(mContext, false);
                        } else {
                            BindResultDialog.goMainActivity(mContext);
                        }
                    }
                } else if (TAG_UPDATE_FAILED.equals(update_success)) {
                    startUpdate();
                }
                break;
            case R.id.tv_see_fail_reason:
                SleepUtil.deviceConnFailReasonH5(this, (short) 12);
                break;
            case R.id.btn_next_time:
                // In the registration flow the key is reset to its default after leaving, so later
                // screens read the list value. commit writes it synchronously.
                if (mSp.getString("add_device_from_key", "add_device_from_add_device_list").equals("add_device_from_register")) {
                    BindResultDialog.goMainActivity(this);
                    mSp.edit().putString("add_device_from_key", "add_device_from_add_device_list").commit();
                } else {
                    if (SearchBleDeviceActivity.class.getSimpleName().equals(mFrom)) {
                        BindResultDialog.goDeviceActivity(this, true);
                    } else {
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onPostExecute from touching this activity's views after it is
        // destroyed.
        mManager.unRegistCallBack(mCallback);
        if (mUpdateTask != null) {
            mUpdateTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        // Registers again each time the screen returns to the foreground, before the base class's
        // onResume runs.
        mManager.registCallBack(mCallback, TAG);
        super.onResume();
    }

    /**
     * progress serves both as the bar value and as the counter that bounds every loop. timeStep is
     * timeout divided by 100, so about 100 steps take roughly the whole timeout; for example, type
     * 0x03 gives 310000 / 100 = 3100 ms per step.
     */
    class UpdateTask extends AsyncTask<Void, Integer, Boolean> {
        private int progress;
        private int timeout = 200000;
        private int timeStep = 200;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LogUtil.logE(TAG + "  onPreExecute:" + progress);
            // Resetting to zero lets a retried task start from an empty bar. This method runs on
            // the main thread, so the bar can be set directly.
            progress = 0;
            mCvProgress.setProgress(progress);
            isUpgradeOver = false;
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                LogUtil.logTemp(TAG + "   发送升级指令,设备是否连接：" + mManager.isConnected());
                // Read once, before connecting. It selects the timeout and whether progress is
                // read from the device or only timed.
                byte updateType = mUpdateVer.getExtUpdateType();
                if (!mManager.isConnected()) {
                    mManager.connectStop();
                    // The post-increment publishes the old value and then advances, so the bar
                    // moves while the reconnect starts.
                    publishProgress(progress++);
                    SystemClock.sleep(1000);
                    mManager.connectDevice();
                }
                //等待连接1分钟
                while (progress < 10 && !mManager.isConnected()) {
                    publishProgress(progress++);
                    SystemClock.sleep(6000);
                }
                if (isCancelled()) {
                    return false;
                }
                // When the waiting above ends without a connection, control goes to the failure
                // branch at the bottom.
                if (mManager.isConnected()) {

                    // This local shadows the field. The exact float comparison skips the upgrade
                    // entirely, with a success result, when the device already reports the target
                    // code.
                    float curVer = mManager.getVersionCode();
                    float verToUpgrade = mUpdateVer.newVerCode;
                    //是否已经升级成功
                    if (curVer != verToUpgrade) {
                        //尝试6次，直到升级状态返回为正确的
                        for (int i = 0; i < 6; i++) {
                            // The first successful response ends the retries. The command is sent
                            // only when that response has status 0. If all six queries fail, no
                            // command is sent, but the waiting phases below still run.
                            CallbackData callbackData = mManager.updateStatusGet();
                            if (callbackData != null && callbackData.isSuccess()) {
                                Nox2Packet.UpdateStatusRsp status = (Nox2Packet.UpdateStatusRsp) callbackData.getResult();
                                LogUtil.logTemp(TAG + "   固件升级状态查询：" + status);
                                if (status.status == 0) {
                                    mManager.updateFireware(mManager.getVersionCode(), mUpdateVer.newVerCode, updateType, mUpdateVer.fileUrl);
                                    LogUtil.logTemp(TAG + "   发送升级指令，旧版本：" + mManager.getVersionCode() + "   新版本：" + mUpdateVer.newVerCode + "   小版本号：" + updateType + "   升级路径：" + mUpdateVer.fileUrl);
                                }
                                break;
                            }
                        }
                        // Timeouts per update type: 0x03 gives 310000 ms (3100 ms steps), 0x02
                        // gives 160000 ms (1600 ms steps), and any other type gives 100000 ms
                        // (1000 ms steps).
                        if (updateType == 0x03) {
                            timeout = 310000;
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.update_type3));
                        }
                        else if (updateType == 0x02) {
                            timeout = 160000;
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.update_type2));

                        }
                        else {
                            timeout = 1000 * 100;
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.update_type1));
                        }
                        timeStep = timeout / 100;
                        SystemClock.sleep(200);
                        // Only type 0x03 reads real progress from the device. This loop also stops
                        // when the connection drops, and control then moves on to the disconnect
                        // and reconnect phase rather than failing.
                        if (updateType == 0x03) {
                            CallbackData callbackData;
                            Nox2Packet.UpdateStatusRsp status;
                            //是否是同一进度的标志
                            int lastProgress = 0;
                            int sameProgress = 0;
                            int errorNum = 0;
                            while (progress < 30 && mManager.isConnected()) {
                                callbackData = mManager.updateStatusGet();
                                //没有出错
                                if (callbackData != null && callbackData.isSuccess()) {
                                    status = (Nox2Packet.UpdateStatusRsp) callbackData.getResult();
                                    if (status != null && status.status == 1) {
                                        int deviceProgress = status.progress;
                                        // sameProgress counts consecutive identical readings.
                                        // lastProgress starts at 0, so a device that stays at 0
                                        // also counts, and 21 repeats in a row after the last
                                        // change fail the task.
                                        if (deviceProgress == lastProgress) {
                                            sameProgress++;
                                        } else {
                                            sameProgress = 0;
                                            lastProgress = deviceProgress;
                                        }
                                        LogUtil.logTemp(TAG + "   固件下载进度：" + deviceProgress + "进度相同次数：" + sameProgress + "  到达20次就直接失败");
                                        if (sameProgress > 20) {
                                            return false;
                                        }
                                        // Any good reading clears the error count, so only six
                                        // consecutive bad rounds fail the task.
                                        errorNum = 0;
                                        //下载进度要除以3
                                        deviceProgress = Math.round(deviceProgress / 3.0f);
                                        // The bar only moves forward. After an advance the poll
                                        // waits 500 ms; otherwise it waits a full timeStep.
                                        if (deviceProgress >= 0 && deviceProgress > progress) {
                                            progress = deviceProgress;
                                            SystemClock.sleep(500);
                                        } else {
                                            SystemClock.sleep(timeStep);
                                        }
                                    } else {
                                        LogUtil.logTemp(TAG + "   升级进度返回结果为空,或者未在升级状态 :" + status + "  错误次数：" + errorNum);
                                        errorNum++;
                                        SystemClock.sleep(timeStep);
                                    }
                                } else {
                                    // A failed or missing response counts as an error without
                                    // sleeping, so these rounds repeat quickly.
                                    errorNum++;
                                    LogUtil.logTemp(TAG + "   升级进度返回结果为空,状态：" + (callbackData == null ? null : callbackData.getStatus()) + "  错误次数：" + errorNum);
                                }
                                if (errorNum > 5) {
                                    LogUtil.logTemp(TAG + "  下载错误次数超过6次，升级失败");
                                    return false;
                                }
                                // Publishes every round, even when the value has not changed.
                                publishProgress(progress);
                            }
                        }
                        else {
                            // Other types get only a timed fill. wait2progress stops one past its
                            // limit, so starting from 10 it publishes 10 to 30 in 21 steps; with
                            // type 0x02 that is about 21 × 1600 ms.
                            wait2progress(30);
                        }

                        // None of the loops above checks cancellation, so a cancelled task is
                        // caught here before it disconnects.
                        if (isCancelled()) {
                            return false;
                        }
                        //断开连接
                        mManager.disconnect();
                        // progress + 10 is evaluated once. Starting at 31, for example, it waits
                        // 11 timeSteps before the reconnect loop begins.
                        wait2progress(progress + 10);
                        // Reconnection is attempted on every third progress value, and the
                        // connection is checked on the others. The loop exits early on a
                        // connection, on losing Wi-Fi or once a retry has cancelled this task. In
                        // the worst case it runs up to 99 steps of timeStep.
                        while (progress < 99 && !isCancelled()) {
                            publishProgress(progress++);
                            if (!NetUtils.isWifiConnected(mContext)) {
                                break;
                            }
                            if (progress % 3 == 0) {
                                mManager.connectDevice();
                            } else if (mManager.isConnected()) {
                                break;
                            }
                            SystemClock.sleep(timeStep);
                        }
                        //最后连接上了，证明升级成功，升级到99%
                        result = mManager.isConnected() && mManager.getVersionCode() == mUpdateVer.newVerCode;
                        if (result) {
                            // Fills the rest of the bar quickly, 20 ms per step, up to 99.
                            toProgress(99);
                        }
                        LogUtil.logTemp(TAG + "  升级结果，是否连接：" + mManager.isConnected() + "   设备升级后版本：" + mManager.getVersionCode() + "   需要升级的版本：" + mUpdateVer.newVerCode);
                    } else {
                        LogUtil.logTemp(TAG + "  设备在之前已经升级成功");
                        result = true;
                    }
                } else {
                    LogUtil.logTemp(TAG + "  60秒了，设备还连不上，升级失败");
                    result = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.logTemp(TAG + "  升级过程异常：" + e.getMessage());
                result = false;
            }
            return result;
        }

        /**
         * 等待进度到多少
         */
        private void wait2progress(int allProgress) {
            // Publishes each value up to allProgress inclusive, one timeStep apart. It returns at
            // once if progress is already past the limit.
            while (progress <= allProgress) {
                publishProgress(progress++);
                SystemClock.sleep(timeStep);
            }
        }

        private void toProgress(int pro) {
            while (progress <= pro) {
                publishProgress(progress++);
                SystemClock.sleep(20);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The logged value is the field, which is usually one past the value being drawn
            // because publishProgress is called with a post-increment.
            LogUtil.logTemp(TAG + "   升级进度：" + progress);
            mCvProgress.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            LogUtil.logTemp(TAG + "   升级结果：" + aBoolean);
            // Runs on the main thread and only when the task was not cancelled.
            if (aBoolean) {
                StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.update_device_success));
                showUpdateOk();
            } else {
                showUpdateFailed();
            }
        }
    }

    private void showUpdating() {
        mIvFail.setVisibility(View.GONE);
        mTvSeeFailReason.setVisibility(View.GONE);
        mBtnNextTime.setVisibility(View.GONE);
        mBtnOk.setVisibility(View.GONE);
        // This tag makes a click on the hidden OK button do nothing in onClick.
        mBtnOk.setTag(TAG_UPDATING);

        mCvProgress.setVisibility(View.VISIBLE);
        String title = getString(R.string.upgrade_, SleepUtil.getDeviceTypeName(mDevice.deviceType));
        mTvProgressTitle.setText(title);

        // Device type 23 gets a message that includes the device name; every other type gets a
        // fixed message.
        if (mDevice.deviceType == 23) {
            mTvProgressMsg.setText(getString(R.string.sa_w_firmware_updating_detail, SleepUtil.getDeviceTypeName(mDevice.deviceType)));
        } else
            mTvProgressMsg.setText(R.string.noxw_firmware_updating_detail);
    }

    private void showUpdateFailed() {
        mCvProgress.setVisibility(View.GONE);
        // The bar is reset so that a retry starts from zero.
        mCvProgress.setProgress(0);
        mIvFail.setVisibility(View.VISIBLE);
        mIvFail.setImageResource(R.drawable.device_icon_upgrade_defeated);
        mTvSeeFailReason.setVisibility(View.GONE);

        mBtnNextTime.setVisibility(View.VISIBLE);
        mBtnOk.setVisibility(View.VISIBLE);
        mBtnOk.setText(R.string.retry);
        mBtnOk.setTag(TAG_UPDATE_FAILED);

        String title = getString(R.string.dev_upgrade_fail_, SleepUtil.getDeviceTypeName(mDevice.deviceType));
        String failReason = getString(R.string.sa_w_firmware_update_fail_detail, SleepUtil.getDeviceTypeName(mDevice.deviceType));
        mTvProgressTitle.setText(title);
        mTvProgressMsg.setText(failReason);
        // Re-enables the back key, because the task's run has ended.
        isUpgradeOver = true;
    }

    private void showUpdateOk() {
        mCvProgress.setVisibility(View.GONE);
        mIvFail.setVisibility(View.VISIBLE);
        mIvFail.setImageResource(R.drawable.device_icon_upgrade_success);
        mTvSeeFailReason.setVisibility(View.GONE);
        mBtnNextTime.setVisibility(View.GONE);
        mBtnOk.setVisibility(View.VISIBLE);
        mBtnOk.setText(R.string.confirm);
        mBtnOk.setTag(TAG_UPDATE_SUCCESS);

        String title = getString(R.string.dev_upgrade_success_, SleepUtil.getDeviceTypeName(mDevice.deviceType));
        mTvProgressTitle.setText(title);
        mTvProgressMsg.setText("");
        isUpgradeOver = true;
    }

    /**
     * When the upgrade is over, the saved "add_device_from_key" chooses the device list or the
     * main screen before this one finishes. While a task runs, only a tip is shown and the screen
     * stays.
     */
    private void goBack() {
        if (isUpgradeOver) {
            String addDeviceFrom = mSp.getString("add_device_from_key", "add_device_from_add_device_list");
            LogUtil.eThrowable(TAG, "goBack================== " + "addDeviceFrom:" + addDeviceFrom);
            if (addDeviceFrom.equals("add_device_from_add_device_list")) {
                BindResultDialog.goDeviceActivity(this, true);
            } else
                BindResultDialog.goMainActivity(this);
            finish();
        } else
            DialogUtil.showTips(mContext, R.string.upgrading_not_exit);
    }

}
