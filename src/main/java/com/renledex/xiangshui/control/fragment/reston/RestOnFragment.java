/*
 * Controls a monitoring device: it shows the connection state, starts and stops data collection,
 * and shows live heart and breath rates while collecting. setDevice() must run first, because it
 * creates the manager and the back handler. onResume() registers the callback and then asks for
 * the collection status, or connects first. Callbacks move to the UI thread and feed
 * showConnectState() and showCollectState(). showCollectState() sets the labels and turns the live
 * data stream on or off. The stream is stopped on pause, on back and when collection ends, and
 * mRealDataViewing makes each start or stop reach the manager only once.
 */
package com.renledex.xiangshui.control.fragment.reston;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.IMonitorManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;

import java.util.ArrayList;

/**
 * 监测设备(RestOn、枕头，睡眠点也用它)控制页: 连接状态，开始/停止监测，监测中看实时心率呼吸
 */
public class RestOnFragment extends ControlSettingBaseFragment {

    private IMonitorManager mMonitorManager;
    private TextView mTvConnect, mTvCollect, mTvHeart, mTvBreath;
    private Button mBtCollect;
    private View mRealDataContainer;
    /**
     * This is the last collection state the device reported. The button reads it to choose between
     * stop and start.
     */
    private boolean mCollecting;
    /**
     * True from realDataView() until realDataStopView(); it stops duplicate start or stop
     * requests.
     */
    private boolean mRealDataViewing;

    @Override
    public void setDevice(final Activity activity, Device device) {
        super.setDevice(activity, device);
        // Every later lifecycle method uses this manager, so the fragment must not resume before
        // setDevice().
        mMonitorManager = (IMonitorManager) DeviceManager.getManager(activity, mDevice);
        // 控制中心在加载本页时取返回监听: 返回时先停实时数据再关页面
        onBackClickLister = new OnBackClickLister() {
            @Override
            public void onBackClick() {
                // The stream is stopped before the activity closes, so it does not keep running
                // after the page is gone.
                stopRealDataView();
                activity.finish();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_control, null);
        mTvConnect = (TextView) view.findViewById(R.id.tv_monitor_connect);
        mTvCollect = (TextView) view.findViewById(R.id.tv_monitor_collect);
        mTvHeart = (TextView) view.findViewById(R.id.tv_monitor_heart);
        mTvBreath = (TextView) view.findViewById(R.id.tv_monitor_breath);
        mBtCollect = (Button) view.findViewById(R.id.bt_monitor_collect);
        mRealDataContainer = view.findViewById(R.id.ll_monitor_real_data);
        mBtCollect.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMonitorManager.registCallBack(callBack, TAG);
        // The current state is shown at once, before any callback arrives.
        showConnectState(mMonitorManager.getConnectionState());
        if (mMonitorManager.isConnected()) {
            mMonitorManager.collectStatusGet();
        } else {
            mMonitorManager.connectDevice();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The stream stops before the callback is removed. On the next resume, the status reply
        // turns it back on if collection is still running.
        stopRealDataView();
        mMonitorManager.unRegistCallBack(callBack);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_monitor_collect) {
            // A press while disconnected only connects. The status is fetched once CONNECTED
            // arrives, and a second press then starts or stops collection.
            if (!mMonitorManager.isConnected()) {
                mMonitorManager.connectDevice();
            } else if (mCollecting) {
                mMonitorManager.collectStop();
            } else {
                mMonitorManager.collectStart();
            }
        }
    }

    private void stopRealDataView() {
        // Clearing the flag first keeps a later call from sending a second stop.
        if (mRealDataViewing) {
            mRealDataViewing = false;
            mMonitorManager.realDataStopView();
        }
    }

    private void showConnectState(CONNECTION_STATE state) {
        if (state == CONNECTION_STATE.CONNECTED) {
            mTvConnect.setText(R.string.scrctl_connected);
        } else if (state == CONNECTION_STATE.CONNECTING) {
            mTvConnect.setText(R.string.scrctl_connecting);
        } else {
            mTvConnect.setText(R.string.scrctl_disconnected);
        }
    }

    private void showCollectState(boolean collecting) {
        mCollecting = collecting;
        mTvCollect.setText(collecting ? R.string.scrctl_monitoring : R.string.scrctl_not_monitoring);
        mBtCollect.setText(collecting ? R.string.scrctl_stop_monitor : R.string.scrctl_start_monitor);
        // 只有测心率呼吸的设备在监测中才看实时数据
        boolean realData = collecting && DeviceType.isHeartBreathDevice(mDevice.deviceType);
        mRealDataContainer.setVisibility(realData ? View.VISIBLE : View.GONE);
        // Repeated collecting status replies do not start the stream again while it is already
        // running.
        if (realData && !mRealDataViewing) {
            mRealDataViewing = true;
            mMonitorManager.realDataView();
        } else if (!realData) {
            stopRealDataView();
        }
    }

    private BaseCallback callBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String sender, final CONNECTION_STATE state) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Callbacks can arrive after the fragment is detached; they are dropped then.
                    if (!isAdded()) {
                        return;
                    }
                    showConnectState(state);
                    if (state == CONNECTION_STATE.CONNECTED) {
                        mMonitorManager.collectStatusGet();
                    } else if (state == CONNECTION_STATE.DISCONNECT) {
                        // The flag is cleared before showCollectState(false), so the stop request
                        // it would make is skipped for a device that is already disconnected.
                        mRealDataViewing = false;
                        showCollectState(false);
                    }
                }
            });
        }

        @Override
        public void onDataCallback(final CallbackData cd) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Failed results of every type are ignored.
                    if (!isAdded() || !cd.isSuccess()) {
                        return;
                    }
                    switch (cd.getType()) {
                        case 10002:
                            // Only an Integer equal to 1 counts as collecting; null or any other
                            // value shows as not collecting.
                            showCollectState(Integer.valueOf(1).equals(cd.getResult()));
                            break;
                        // Replies to start (10003) and stop (10004) set the state directly,
                        // without asking the device again.
                        case 10003:
                            showCollectState(true);
                            break;
                        case 10004:
                            showCollectState(false);
                            break;
                        case 7:
                            // This is an unchecked cast; only the first sample in each batch is
                            // shown.
                            ArrayList<RealTimeBean> realDatas = (ArrayList<RealTimeBean>) cd.getResult();
                            // A null or empty batch leaves the last values on screen.
                            if (realDatas != null && realDatas.size() > 0) {
                                mTvHeart.setText(String.valueOf(realDatas.get(0).getHeartRate()));
                                mTvBreath.setText(String.valueOf(realDatas.get(0).getBreathRate()));
                            }
                            break;
                    }
                }
            });
        }
    };
}
