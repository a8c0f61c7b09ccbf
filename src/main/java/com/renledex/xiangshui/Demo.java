/*
 * Screen with two buttons that connect one Bluetooth LE device and one TCP device. initData builds
 * a device description for each and gets its manager from DeviceManager.getManager. onResume
 * registers a callback on each manager and onPause removes it, so state and data callbacks arrive
 * only between those two calls. A click connects the matching device unless it is already
 * CONNECTED. When the BLE link reaches CONNECTED, the BLE callback starts a sync and then asks for
 * real-time data, which comes back through onDataCallback.
 */
package com.renledex.xiangshui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.DemoTcp;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.RestonManager;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.ArrayList;

/**
 * Demo 连接demo <br>
 * Summary: Demo 连接demo
 *
 */
public class Demo extends BaseActivity {

	private Button mBtnBleConnection;
	private Button mBtnTcpConnection;
	/**
	 * BLE target description, passed both to DeviceManager.getManager and to connectDevice.
	 */
	private BleDevice mRestonDevice;
	private RestonManager mRestonManager;
	private Device mTcpDevice;
	private DemoTcp mDemeTcp;
	
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_demo);
		mBtnBleConnection = (Button)findViewById(R.id.btn_ble_connection);
		mBtnTcpConnection = (Button)findViewById(R.id.btn_tcp_connection);
		mBtnBleConnection.setOnClickListener(this);
		mBtnTcpConnection.setOnClickListener(this);

		// The managers are created here; onResume and onPause skip a manager that is still null.
		initData();
	}
	
	private void initData() {
		mRestonDevice = new BleDevice();
		mRestonDevice.deviceType = 9;
		mRestonDevice.address = "CC:3A:12:F6:13:2B";//要连接的蓝牙设备MAC地址
		mRestonDevice.deviceId = "Z2-0016300029";//要连接的蓝牙设备dervice Id
		// The cast relies on getManager returning a RestonManager for this device; any other
		// manager type throws ClassCastException here.
		mRestonManager = (RestonManager)DeviceManager.getManager(this, mRestonDevice);
		
		mTcpDevice = new Device();
		// A bare Device with no fields set; the cast expects getManager to map it to DemoTcp.
		mDemeTcp = (DemoTcp)DeviceManager.getManager(this, mTcpDevice);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mRestonManager != null) {
			mRestonManager.registCallBack(mRestonCallback, TAG);
		}
		if(mDemeTcp != null) {
			mDemeTcp.registCallBack(mTcpCallback, TAG);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Both the BLE and TCP callbacks are removed on pause.
		if(mRestonManager != null) {
			mRestonManager.unRegistCallBack(mRestonCallback);
		}
		if(mDemeTcp != null) {
			mDemeTcp.unRegistCallBack(mTcpCallback);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ble_connection:
			// Any state other than CONNECTED, including one where a connect is already under way,
			// calls connectDevice again.
			if(mRestonManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
				mRestonManager.connectDevice(mRestonDevice);
			}
			break;
		case R.id.btn_tcp_connection:
			if(mDemeTcp.getConnectionState() != CONNECTION_STATE.CONNECTED) {
				// The TCP manager connects without a device argument, unlike the BLE one.
				mDemeTcp.connectDevice();
			}
			break;
		default:
			break;
		}
	}

	private BaseCallback mRestonCallback = new BaseCallback() {
		public void onDataCallback(CallbackData cmd) {
			if(cmd.isSuccess()){
				switch (cmd.getType()) {
				// A type 7 result holds a list of RealTimeBean; a null list counts as empty and
				// only the first entry is read.
				case 7:
					ArrayList<RealTimeBean> list = (ArrayList<RealTimeBean>)cmd.getResult();
					int size = (list == null ? 0 : list.size());
					if(size > 0) {
						RealTimeBean rtBean = list.get(0);
					}
					break;
				default:
					break;
				}
			}
		};
		public void onStateChange(IDeviceManager p, String deviceId, CONNECTION_STATE cs) {
			LogUtil.e(TAG, "onStateChange================ state:" + cs);
			// realDataView runs only if collectStartSyn returns true.
			if (cs == CONNECTION_STATE.CONNECTED) {//连接成功，开始同步数据
				if(mRestonManager.collectStartSyn()) {
					mRestonManager.realDataView();
				}
			}
		};
	};
	
	private BaseCallback mTcpCallback = new BaseCallback() {
		public void onDataCallback(CallbackData cmd) {
		};
		public void onStateChange(IDeviceManager p, String deviceId, CONNECTION_STATE cs) {
			// The TCP callback only logs state changes and does nothing with data.
			LogUtil.eThrowable(TAG, "tcp连接状态回调============ state:" + cs);
		};
	};
}
