/*
 * Shows live heart rate, breath rate and bed status from the monitoring device. When SceneUtils
 * reports a Nox1 as sleep-aid device, it also shows the raw samples that device forwards. init
 * binds the views and obtains the CentralManager, which onResume needs. onResume registers
 * mCallback, starts the real-time view and, if present, the Nox1 raw stream; onPause stops both
 * and unregisters the callback last. Data arrives through mCallback and is posted to the UI
 * thread: real-time beans go to showRealData and raw packets into tvRawData.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.ble.reston.RestonPacket;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.List;

/**
 * 实时心率、呼吸率和在床状态；Nox1转发的监测设备原始数据
 */
public class RawDataActivity extends BaseActivity {
	private TextView tvHeartRate;
	private TextView tvBreathRate;
	private TextView tvStatus;
	private TextView tvRawData;

	private CentralManager centralManager;

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_raw_data);
		ButterKnife.inject(this);
		tvHeartRate = (TextView) findViewById(R.id.tv_raw_heart_rate);
		tvBreathRate = (TextView) findViewById(R.id.tv_raw_breath_rate);
		tvStatus = (TextView) findViewById(R.id.tv_raw_status);
		tvRawData = (TextView) findViewById(R.id.tv_raw_data);
		centralManager = SceneUtils.getCenteralManager(this, 100);
		// Starts from the no-data state, so the rate fields read "--" before the first callback.
		showRealData(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		centralManager.registCallBack(mCallback, TAG);
		// realDataView is paired with realDataStopView in onPause, so each resume starts the
		// stream again.
		centralManager.realDataView();
		INoxManager nox1 = getNox1Manager();
		if (nox1 != null) {
			nox1.startSeeRawData();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		centralManager.realDataStopView();
		INoxManager nox1 = getNox1Manager();
		if (nox1 != null) {
			nox1.stopSeeRawData();
		}
		centralManager.unRegistCallBack(mCallback);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
	}

	/**
	 * 只有Nox1转发监测设备的原始数据
	 */
	private INoxManager getNox1Manager() {
		IDeviceManager manager = centralManager.getSleepAidManager();
		// Returns null unless SceneUtils reports a Nox1 and the sleep-aid manager is an
		// INoxManager, so callers then skip the raw-data start and stop.
		return SceneUtils.hasNox1() && manager instanceof INoxManager ? (INoxManager) manager : null;
	}

	/**
	 * 状态1(无数据)显示"--"；心率呼吸都为0或状态5为离床
	 */
	private void showRealData(RealTimeBean bean) {
		if (bean == null || bean.getStatus() == 1) {
			tvHeartRate.setText("--");
			tvBreathRate.setText("--");
			tvStatus.setText("");
		} else if (bean.getStatus() == 5 || (bean.getHeartRate() == 0 && bean.getBreathRate() == 0)) {
			tvHeartRate.setText("--");
			tvBreathRate.setText("--");
			tvStatus.setText(SceneUtils.getMonitorDeviceType(100) == 3 ? R.string.pillow_leave : R.string.Getting_Up);
		} else {
			tvHeartRate.setText(String.valueOf(bean.getHeartRate()));
			tvBreathRate.setText(String.valueOf(bean.getBreathRate()));
			tvStatus.setText(R.string.monitoring);
		}
	}

	private BaseCallback mCallback = new BaseCallback() {
		@Override
		public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {
		}

		@Override
		public void onDataCallback(final CallbackData cd) {
			// Type 7 carries a list of RealTimeBean. Only the first element is shown, and a null
			// or empty list shows the no-data state.
			if (cd.getType() == 7) {
				final List<RealTimeBean> datas = (List<RealTimeBean>) cd.getResult();
				// Posted with runOnUiThread because the views must be touched on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showRealData(datas == null || datas.isEmpty() ? null : datas.get(0));
					}
				});
			} else if (cd.getType() == 29 && cd.getResult() instanceof RestonPacket.MsgRealRawUpReport) {
				// Raw data is taken only when the result is a MsgRealRawUpReport; other type 29
				// results are ignored.
				final short[] raw = ((RestonPacket.MsgRealRawUpReport) cd.getResult()).rawData;
				LogUtil.log(TAG + " raw data count:" + (raw == null ? 0 : raw.length));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; raw != null && i < raw.length; i++) {
							// Samples are joined with ", " and no trailing separator, so {12, -3,
							// 40} gives "12, -3, 40". A null array leaves the text empty.
							sb.append(raw[i]).append(i < raw.length - 1 ? ", " : "");
						}
						tvRawData.setText(sb.toString());
					}
				});
			}
		}
	};
}
