/*
 * Runs the first factory-reset step: it sends a full recovery command to the device and, on
 * success, opens RestoreFactorySettings2Activity. init runs initData before initUI, because initUI
 * reads bleDevice. It runs initManager before onResume, which registers baseCallback on
 * mINoxManager. A button tap passes network, Wi-Fi or Bluetooth checks that depend on the device
 * type, then sends recoveryMode(RecoveryMode.ALL). If the device is not connected, it connects
 * first and sets mConnectedRecovery, so the state callback sends the command once the connection
 * is up. The callback is registered in onResume and removed in onPause, so results arriving while
 * the screen is paused are not handled.
 */
package com.renledex.xiangshui.devices.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.nox2.RecoveryMode;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

public class RestoreFactorySettingsActivity extends BaseActivity {
	
	@InjectView(R.id.restore_bt_reset)
	Button btRes;
	
	@InjectView(R.id.restore_tv_warms)
	TextView mTvWarms;
	
	@InjectView(R.id.tv_restore_tips)
	TextView mTvUnRestoreTips;
	
	private INoxManager mINoxManager;
	
	private BleDevice bleDevice;
	
	private short deviceType;
	
	/**
	 * Set only when a reset waits for a connection. It is cleared on the next CONNECTED, which
	 * sends the command, or on DISCONNECT, which shows the failure dialog.
	 */
	private boolean mConnectedRecovery;
	
	@Override
	public void init(final Bundle savedInstanceState) {
		setContentView(R.layout.activity_restore_factory_setting);
		ButterKnife.inject(this);
		initData();
		initUI();
		initEvent();
		initManager();
	}
	
	private void initUI() {

		String agreeClause = getString(R.string.cannot_reset);
		SpannableString span = new SpannableString(agreeClause);

		int start = 0;
		// All three spans cover the whole string, from 0 to its length, so any tap on the tip
		// triggers Clickable.
		span.setSpan(new UnderlineSpan(), start, agreeClause.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new Clickable(), start, agreeClause.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.COLOR_4)), start, agreeClause.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		mTvUnRestoreTips.setText(span);
		// A ClickableSpan receives taps only when the TextView has LinkMovementMethod set.
		mTvUnRestoreTips.setMovementMethod(LinkMovementMethod.getInstance());
		
		if (bleDevice.deviceType == 24) {
			mTvWarms.setText(getString(R.string.sa_ble_reset1));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mINoxManager.registCallBack(baseCallback, TAG);
		// The tip is shown only for types 23 and 24; for any other type, such as 12, it is hidden.
		boolean isAromaSA1001 = bleDevice.deviceType == 24 || bleDevice.deviceType == 23;
		mTvUnRestoreTips.setVisibility(isAromaSA1001 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mINoxManager != null && baseCallback != null)
			mINoxManager.unRegistCallBack(baseCallback);
	}

	private void initManager() {
		// The manager returned for this device must be a Nox2WManager, or the cast throws.
		mINoxManager = (Nox2WManager) DeviceManager.getManager(this, bleDevice);
		if(mINoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
			mINoxManager.connectDevice();
		}
	}

	private void initEvent() {
		btRes.setOnClickListener(this);
	}

	private void initData() {
		Device device = (Device) getIntent().getSerializableExtra("extra_device");
		deviceType = device.deviceType;
		Log.e(TAG, "initData============== device:" + device);
		bleDevice = (BleDevice) GlobalInfo.user.getDevice(deviceType);
	}
	
	private BaseCallback baseCallback = new BaseCallback() {

		@Override
		public void onStateChange(IDeviceManager manager, String sender, final CONNECTION_STATE state) {
			// The state change may arrive off the UI thread, so the handling, including the
			// dialogs, is posted to it.
			RestoreFactorySettingsActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (state == CONNECTION_STATE.CONNECTED) {
						// A connection that resetDevice did not request does nothing here; the
						// flag is cleared first, so recovery is sent once.
						if(mConnectedRecovery) {
							mConnectedRecovery = false;
							mINoxManager.recoveryMode(RecoveryMode.ALL);
						}
					} else if(state == CONNECTION_STATE.DISCONNECT && mConnectedRecovery){
						mConnectedRecovery = false;
						hideLoading();
						DialogUtil.showConnectFailDialg(deviceType, RestoreFactorySettingsActivity.this);
					}
				}
			});
		}
		
		@Override
		public void onDataCallback(CallbackData data) {
			// Only results of requests made under this activity's TAG are handled.
			if(data.getSender().equals(RestoreFactorySettingsActivity.this.TAG)) {
				switch (data.getType()) {
				
				// recovery mode result
				case 19:
					// The loading view is closed on both success and failure.
					hideLoading();
					if(data.isSuccess()) {
						// The device is disconnected before moving on;
						// RestoreFactorySettings2Activity reconnects in its initData.
						mINoxManager.disconnect();
						Bundle bundle = new Bundle();
						bundle.putSerializable("extra_device", bleDevice);
						// "extra_from" is passed through this screen to the next one, and from
						// there to Nox2WConfigurationActivity.
						final String from = getIntent().getStringExtra("extra_from");
						bundle.putString("extra_from", from);
						startActivityWithBundle(RestoreFactorySettings2Activity.class, bundle);
					} else{
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								DialogUtil.showConnectFailDialg(deviceType, RestoreFactorySettingsActivity.this);
								
							}
						});
					}
					break;

				default:
					break;
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.restore_bt_reset:
			resetDevice();
			break;

		default:
			break;
		}
	}
	
	private boolean needNetwork(short deviceType) {
		// Types 12 and 23 need a network connection before a reset; every other type skips that
		// check.
		return deviceType == 23 || deviceType == 12;
	}

	/**
	 * 重置设备
	 */
	private void resetDevice() {
		// For example, type 12 with no network shows the retry tip and sends nothing.
		if (needNetwork(deviceType) && !NetUtils.isNetworkConnected(RestoreFactorySettingsActivity.this)) {
			DialogUtil.showTips(RestoreFactorySettingsActivity.this, R.string.net_failed_try_layter);
		} else {
			// Type 24 needs Bluetooth. If Bluetooth is off, the enable request starts with code
			// 2457 and the method returns, so the user must tap again after enabling. Types other
			// than 12, 23 and 24 go straight to the reset.
			if (deviceType != 12 && deviceType != 23) {
				if(deviceType == 24) {
					if(!BluetoothUtil.isBluetoothEnabled()) {
						Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enabler, 2457);
						return;
					}
				} 
			} else if (NetUtils.isWifiConnected(this)) {
				// For types 12 and 23 on Wi-Fi, the reset stops whenever checkNoxWSsid returns
				// true.
				if (Nox2WManager.checkNoxWSsid(this, deviceType)) {
					return;
				}
			} else {
				// Without Wi-Fi, a mobile connection shows the no-Wi-Fi tip and stops; any other
				// network type goes on to the reset.
				if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_MOBILE) {
					DialogUtil.showNoWifiTips(RestoreFactorySettingsActivity.this);
					return;
				}
			}
			if (mINoxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
				showLoading();
				mINoxManager.recoveryMode(RecoveryMode.ALL);
			} else {
				// The flag is set before connectDevice, so a CONNECTED callback that arrives
				// quickly still finds it and sends the recovery command.
				mConnectedRecovery = true;
				mINoxManager.connectDevice();
				showLoading();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Handles taps on the tip by opening the type's reset help page in WebViewActivity. Types
	 * other than 23 and 24 send an empty url.
	 */
	class Clickable extends ClickableSpan implements View.OnClickListener {

		@Override
		public void onClick(View widget) {

			Intent intentDesc = new Intent(RestoreFactorySettingsActivity.this, WebViewActivity.class);

			String url = "";
			if (deviceType == 23) {
				url = SleepUtil.getDescUrl("fragrance1001_reset");
			} else if (deviceType == 24) {
				url = SleepUtil.getDescUrl("sa1001_2_reset");
			}
			
			intentDesc.putExtra("extra_url", url);
			intentDesc.putExtra("extra_need_host", false);
			intentDesc.putExtra("extra_show", false);
			intentDesc.putExtra("extra_from", TAG);
			startActivity4I(intentDesc);
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The callback is not unregistered here, because onPause already removes it.
		ButterKnife.reset(this);
	}
}
