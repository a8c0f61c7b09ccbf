/*
 * Shows the second factory-reset screen for the device whose type arrives in the "extra_device"
 * extra, and moves on to the next setup screen. initData must run before initView, because
 * initView reads mBleDevice. initData loads the device from the current user, gets its manager,
 * registers the callback and connects if the device is not already connected. initView picks the
 * button text, the warning text and the picture by device type. The button's click then depends on
 * the type: types 12 and 23 go to Nox2WConfigurationActivity, type 24 goes to
 * BindResultDialog.goNoxBleDetailActivity. The callback is unregistered in onDestroy.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SleepUtil;

public class RestoreFactorySettings2Activity extends BaseActivity {
	
	@InjectView(R.id.restore_bt_reset_next)
	Button btNext;
	@InjectView(R.id.res_pic)
	ImageView resPic;
	@InjectView(R.id.restore_tv_warms)
	TextView restoreTvWarms;
	
	private BleDevice mBleDevice;
	private INoxManager mINoxManager;
	
	@Override
	public void init(final Bundle savedInstanceState) {
		setContentView(R.layout.activity_restore_factory_setting_2);
		ButterKnife.inject(this);
		initData();
		initView();
	}
	
	private void initData() {
		// Only the extra's deviceType is used, so the extra must be present. The object passed on
		// later is the user's stored device of that type, not this one.
		Device device = (Device) getIntent().getSerializableExtra("extra_device");
		short deviceType = device.deviceType;
		Log.e(TAG, "initData============== device:" + device);
		// The stored device for this type must be a BleDevice, or the cast throws.
		mBleDevice = (BleDevice) GlobalInfo.user.getDevice(deviceType);
		mINoxManager = (INoxManager) DeviceManager.getManager(this, mBleDevice);
		// The callback is registered under this activity's TAG and stays registered until
		// onDestroy.
		mINoxManager.registCallBack(baseCallback, TAG);
		// RestoreFactorySettingsActivity disconnects before starting this screen, so a fresh
		// connection is normally started here.
		if(mINoxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
			mINoxManager.connectDevice();
		} 
	}
	
	private void initView() {
		btNext.setOnClickListener(this);
		// For any type other than 12, 23 and 24, the button keeps the text set in the layout.
		if (mBleDevice.deviceType == 23 || mBleDevice.deviceType == 12) {
			btNext.setText(R.string.next_step);
		} else if (mBleDevice.deviceType == 24) {
			btNext.setText(R.string.confirm);
			restoreTvWarms.setText(R.string.sa_ble_reset2);
		}
		
		// This is the default picture, so type 12 and every type not listed below get it.
		int picId = R.drawable.device_pic_nox2_addnox2;
		if (mBleDevice.deviceType == 12) {
			picId = R.drawable.device_pic_nox2_addnox2;
		} else if (mBleDevice.deviceType == 23) {
			picId = R.drawable.device_pic_aroma_sa1001_factory_setting1;
		}else if (mBleDevice.deviceType == 24) {
			picId = R.drawable.device_pic_aroma_sa1001_2_factory_setting;
		}
		resPic.setImageResource(picId);
		// Gets the same resource id that was just set on resPic.
		SleepUtil.MeasureIv(this, resPic, picId);
	}

	private BaseCallback baseCallback = new BaseCallback() {

		@Override
		public void onStateChange(IDeviceManager manager, String sender, final CONNECTION_STATE state) {
			RestoreFactorySettings2Activity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (state == CONNECTION_STATE.CONNECTED) {
					} 
				}
			});
		}
		@Override
		public void onDataCallback(CallbackData callbackData) {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.restore_bt_reset_next:
			nextStep();
			break;

		default:
			break;
		}
	}
	
	private void nextStep() {
		// Any other device type makes the click do nothing.
		if (mBleDevice.deviceType == 12 || mBleDevice.deviceType == 23) {
			Intent intent = new Intent(RestoreFactorySettings2Activity.this, Nox2WConfigurationActivity.class);
			// The caller's "extra_from" is passed on unchanged; it is null if the caller did not
			// set it.
			final String from = getIntent().getStringExtra("extra_from");
			intent.putExtra("extra_from", from);
			intent.putExtra("extra_device", mBleDevice);
			startActivity(intent);
		} else if (mBleDevice.deviceType == 24) {
			BindResultDialog.goNoxBleDetailActivity(this, mBleDevice);
		} 
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
		if (mINoxManager != null) {
			mINoxManager.unRegistCallBack(baseCallback);
		}
	}
}
