/*
 * Lets the user view and change a device's Bluetooth broadcast switch and standby broadcast
 * switch, with layout and text that depend on the device type. Switch states start from shared
 * preferences keyed by device type. They are refreshed from the device's work mode once the
 * manager reports a connection, and saved back after the device confirms a change. A toggle goes
 * through saveConfig, which checks the adapter and the connection before sending a system setting;
 * the standby switch also needs dialog confirmation first. The manager callback is registered in
 * onResume and removed in onPause, and finish returns the broadcast switch as a result.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.joooonho.SelectableRoundedImageView;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.EW201WManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;

/**
 * 蓝牙功能页面
 */
public class BleFunctionActivity extends BaseActivity {

	@InjectView(R.id.sb_ble_open_close)
	SlipButton mSbBleOpenOrClose;

	@InjectView(R.id.tv_audio_explain)
	TextView mTvBleAudioExplain;

	/**
	 * 设备图片
	 */
	@InjectView(R.id.iv_pic)
	SelectableRoundedImageView ivPic;

	/**
	 * 蓝牙待机广播开关
	 */
	@InjectView(R.id.sb_ble_pin)
	SlipButton mSbBlePin;

	/**
	 * 蓝牙待机广播简介
	 */
	@InjectView(R.id.tv_pin_explain)
	TextView mTvBlePinExplain;
	
	/**
	 * 蓝牙待机广播view
	 */
	@InjectView(R.id.ll_ble_pin)
	LinearLayout mLayoutBlePin;
	
	/**
	 * 蓝牙广播view
	 */
	@InjectView(R.id.rl_ble_audio)
	RelativeLayout mRelayoutBleAudio;
	
	/**
	 * 管理者
	 */
	private INoxManager noxManager;

	/**
	 * 上一个页面传递的设备对象
	 */
	private Device device;

	/**
	 * 蓝牙广播开关是否开启（关闭activity后返回前一页面）
	 */
	public static String EXTRA_STATUS = "extras_status";

	/**
	 * 保存蓝牙广播开关状态的键
	 */
	public static String KEY_BLUETOOTH_SWITCH = "bluetooth_switch";

	/**
	 * 保存蓝牙待机广播开关状态的键
	 */
	public static String KEY_PIN_SWITCH = "key_pin_switch";

	/**
	 * 蓝牙广播开关
	 */
	private boolean mBluetoothSwitch;

	/**
	 * 蓝牙待机广播开关
	 */
	private boolean mPinSwitch;

	/**
	 * Order matters here. Views must be injected before initUI touches them, and initIntent must
	 * set device before initData and initUI read its deviceType.
	 */
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_ble_function);
		ButterKnife.inject(this);
		initIntent();
		initData();
		initUI();
		initEvent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps callbacks active only while the page
		// is visible. Each return to the page also reconnects or re-reads the work mode.
		initManager();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unInitManager();
	}

	/**
	 * 初始化设备 
	 */
	private void initIntent() {
		device = (Device) getIntent().getSerializableExtra("extra_device");
		// The extra is read as a byte with default 0, so a missing extra means off. initData,
		// called next, then replaces this value with the saved preference.
		byte extra_status = getIntent().getByteExtra(EXTRA_STATUS, (byte) 0);
		mBluetoothSwitch = extra_status == 1 ? true : false;
		// If the adapter is off, asks the system to enable it without waiting for the answer.
		if (!BluetoothUtil.isBluetoothEnabled()) {
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enabler, 2457);
		}
	}

	/**
	 * 初始化展示数据 
	 */
	private void initData() {
		// Keys append the device type as an int, so type 30 reads "bluetooth_switch30". Both
		// switches default to on when nothing was saved.
		mBluetoothSwitch = mSp.getBoolean(KEY_BLUETOOTH_SWITCH + (int) device.deviceType, true);
		mPinSwitch = mSp.getBoolean(KEY_PIN_SWITCH + (int) device.deviceType, true);
	}

	/**
	 * 注册设备管理者
	 */
	private void initManager() {
		// When no manager is returned, nothing is registered and the page keeps its saved values.
		noxManager = (INoxManager) DeviceManager.getManager(this, device);
		if (noxManager != null) {
			noxManager.registCallBack(mCallback, TAG);
			// When already connected, the CONNECTED callback is invoked directly so the work mode
			// is still requested.
			if (noxManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
				noxManager.connectDevice();
			} else {
				mCallback.onStateChange(noxManager, TAG, CONNECTION_STATE.CONNECTED);
			}
		}
	}

	/**
	 * 取消注册设备管理者
	 */
	private void unInitManager() {
		// Guarded because initManager may have left noxManager null.
		if (noxManager != null) {
			noxManager.unRegistCallBack(mCallback);
		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * 展示设备内容
	 */
	private void initUI() {
		// 根据设备类型展示不同的界面内容
		if (device.deviceType == 30) {
			// Type 30 shows both switches, set from the saved flags. Its explanation texts are
			// formatted with device name strings.
			ivPic.setImageResource(R.drawable.ew201w_pic_bluetooth);
			mSbBleOpenOrClose.setChecked(mBluetoothSwitch);
			mSbBlePin.setChecked(mPinSwitch);
			getResources().getString(R.string.ble_capability_note);
			String deviceName = getString(R.string.device_name_ew201w);
			mTvBleAudioExplain.setText(getString(R.string.ble_capability_note, getString(R.string.ble_music_name_ew201w), deviceName));
			String tempPin = getResources().getString(R.string.pin_tips);
			String tempPinTips = String.format(tempPin, getString(R.string.device_name_ew201w));
			mTvBlePinExplain.setText(tempPinTips);
		} else {
			// Other types pick a Chinese or English picture and hide both switch rows, leaving
			// only the pairing reminder text.
			if (LanguageUtil.isChiness()) {
				ivPic.setImageResource(R.drawable.sa1001_pic_course_bluetooth_cn);
			} else {
				ivPic.setImageResource(R.drawable.sa1001_pic_course_bluetooth_en);
			}
			mRelayoutBleAudio.setVisibility(View.GONE);
			mLayoutBlePin.setVisibility(View.GONE);

			String deviceName = getString(R.string.sa1001_2_name1);
			mTvBleAudioExplain.setText(getString(R.string.ble_match_reminder_sa1001, getString(R.string.ble_name_sa1001), deviceName));
		}
	}

	/**
	 * 响应界面点击事件
	 */
	private void initEvent() {
		// 头部点击关闭
		mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
			@Override
			public void onLeftClick(View view) {
				finish();
			}
		});

		// 蓝牙广播开关点击
		mSbBleOpenOrClose.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {
			@Override
			public void onCheckChanged(SlipButton sb, boolean checkState) {
				// Acts only when the new state differs from the flag. The flag is updated before
				// sending, so a refused or failed send can invert it back.
				if (mBluetoothSwitch != checkState) {
					LogUtil.eThrowable(TAG, "蓝牙开关状态变化");
					mBluetoothSwitch = checkState;
					byte operation = EW201WManager.SystemSettingOperation.OPERATION_BLUETOOTH_SWITCH;
					byte operationValue = (byte) (mBluetoothSwitch ? 1 : 0);
					saveConfig(operation, operationValue);
				}
			}
		});

		// 蓝牙待机广播开关点击
		mSbBlePin.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {
			@Override
			public void onCheckChanged(SlipButton sb, boolean checkState) {
				// mPinSwitch is left unchanged here and is set only when the restart dialog is
				// confirmed. This lets cancelling reset the button to it.
				if (mPinSwitch != checkState) {
					byte operation = EW201WManager.SystemSettingOperation.OPERATION_BLUETHOOTH_PIN_SWITCH;
					byte operationValue = (byte) (checkState ? 1 : 0);
					saveConfig(operation, operationValue);
				}
			}
		});
	}

	/**
	 * 保存设备配置
	 */
	private void saveConfig(byte operation, byte operationValue) {
		// With the adapter off, enabling is requested and the broadcast switch is flipped back,
		// since nothing was sent.
		if (!BluetoothUtil.isBluetoothEnabled()) {
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enabler, 2457);
			restoreBluetoothSwitch(operation);
			return;
		}
		// Sends only when connected. The standby setting first goes through a confirmation dialog,
		// while the broadcast setting is sent at once behind a loading indicator that the type 21
		// branch hides.
		if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
			if (operation == EW201WManager.SystemSettingOperation.OPERATION_BLUETHOOTH_PIN_SWITCH) {
				showRestartDialog(operation, operationValue);
			} else {
				showLoading();
				noxManager.systemConfigSetting(operation, operationValue);
			}
		} else {
			// When not connected, the broadcast switch is reverted, a reconnect is started and a
			// connection-failure dialog is shown.
			restoreBluetoothSwitch(operation);
			noxManager.connectDevice();
			DialogUtil.showConnectFailDialg(device.deviceType, this);
		}
	}

	/**
	 * 未发送时恢复蓝牙广播开关
	 */
	private void restoreBluetoothSwitch(byte operation) {
		// Only the broadcast switch is reverted. Its flag was already flipped in the listener, so
		// flipping it again restores the state before the tap.
		if (operation == EW201WManager.SystemSettingOperation.OPERATION_BLUETOOTH_SWITCH) {
			mBluetoothSwitch = !mBluetoothSwitch;
			mSbBleOpenOrClose.setChecked(mBluetoothSwitch);
		}
	}

	/**
	 * 蓝牙待机广播开关切换展示对话框
	 * @param operation 操作类型
	 * @param operationValue 传递值
	 */
	private void showRestartDialog(final byte operation, final byte operationValue) {
		String temp = getResources().getString(R.string.wireless_save_device);
		String timeTip = String.format(temp, getString(R.string.device_name_ew201w));
		DialogBean bean = new DialogBean();
		bean.setTitle(timeTip);
		bean.setBtnLeftName(getString(R.string.give_up));
		bean.setBtnRightName(getString(R.string.confirm));
		DialogUtil.showUnifiedDialog(mContext, bean, new UnifiedButtonListender() {

			@Override
			public void leftButton(CommonDialog mDialog) {
				// Giving up resets the button to the last confirmed standby flag.
				if (mSbBlePin != null) {
					mSbBlePin.setChecked(mPinSwitch);
				}
			}

			@Override
			public void rightButton(CommonDialog mDialog) {
				// The flag is taken from the button before sending, so the type 21 branch can save
				// it or invert it.
				mPinSwitch = mSbBlePin.isChecked();
				showLoading();
				noxManager.systemConfigSetting(operation, operationValue);
			}
		}, true);
	}

	/**
	 * 设备回调
	 */
	private BaseCallback mCallback = new BaseCallback() {
		@Override
		public void onStateChange(IDeviceManager manager, String mac, CONNECTION_STATE state) {
			LogUtil.eThrowable(TAG, "onStateChanged===========state:" + state);
			// Each connection triggers a work mode request. The type 10008 branch below reads a
			// NoxWorkMode result.
			if (state == CONNECTION_STATE.CONNECTED) {
				noxManager.workModeGet();
			}
		}

		@Override
		public void onDataCallback(final CallbackData callbackData) {
			LogUtil.eThrowable(TAG, "onDataCallback====== callbackData:" + callbackData);
			// Handling moves to the UI thread because the branches update views.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (callbackData.getType()) {
					case 10008:
						if (callbackData.isSuccess()) {
							// A device value of 1 means on and anything else means off, and the
							// device's state overrides the local flags. For example,
							// systemBluetoothSwitch 1 and systemBluetoothPinSwitch 0 check the
							// broadcast button, clear the standby one, and save true and false
							// under the per-type keys.
							NoxWorkMode workMode = (NoxWorkMode) callbackData.getResult();
							LogUtil.eThrowable(TAG, "工作模式返回状态：" + workMode);
							mBluetoothSwitch = workMode.systemBluetoothSwitch == 1 ? true : false;
							mPinSwitch = workMode.systemBluetoothPinSwitch == 1 ? true : false;
							mSbBleOpenOrClose.setChecked(mBluetoothSwitch);
							mSbBlePin.setChecked(mPinSwitch);
							
							mSp.edit().putBoolean(KEY_BLUETOOTH_SWITCH + (int) device.deviceType, mBluetoothSwitch).commit();
							mSp.edit().putBoolean(KEY_PIN_SWITCH + (int) device.deviceType, mPinSwitch).commit();
						}
						break;
					case 21:
						// The loading indicator shown before sending is hidden whatever the
						// outcome. On success, both current flags are saved.
						hideLoading();
						if (callbackData.isSuccess()) {
							mSp.edit().putBoolean(KEY_BLUETOOTH_SWITCH + (int) device.deviceType, mBluetoothSwitch).commit();
							mSp.edit().putBoolean(KEY_PIN_SWITCH + (int) device.deviceType, mPinSwitch).commit();
						} else {
							// On failure the flag and button of the setting sent are inverted.
							if (callbackData.getNotifyType() == EW201WManager.SystemSettingOperation.OPERATION_BLUETOOTH_SWITCH) {
								mBluetoothSwitch = !mBluetoothSwitch;
								mSbBleOpenOrClose.setChecked(mBluetoothSwitch);
							} else {
								mPinSwitch = !mPinSwitch;
								mSbBlePin.setChecked(mPinSwitch);
							}
							DialogUtil.showConnectFailDialg(device.deviceType, BleFunctionActivity.this);
						}
						break;
					}
				}
			});
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the injected view references once the activity is destroyed.
		ButterKnife.reset(this);
	}

	@Override
	public void finish() {
		// Returns the broadcast switch as an int under EXTRA_STATUS, 1 for on and 0 for off.
		// Overriding finish means every path through it, including the header's left button, sets
		// this result.
		Intent intent = new Intent();
		int status = mBluetoothSwitch ? 1 : 0;
		intent.putExtra(EXTRA_STATUS, status);
		setResult(RESULT_OK, intent);
		super.finish();
	}
}
