/*
 * Runs the firmware upgrade of a Nox device and, when one is passed in and online, its attached
 * BLE device, one device after the other through a shared NoxManager. initUI picks the devices and
 * either starts an UpgradeTask at once or connects first and lets the connection callback start
 * it. The manager callback turns progress frames and online notices into
 * UpgradeTask.onProgressUpdate calls on the UI thread. Those calls drive the progress bar and the
 * timeout runnables, and they chain from the BLE device to the Nox. They end in onUpgradeSuccess
 * or onUpgradeFail, which set isUpgradeOver so the user may leave the screen.
 */
package com.renledex.xiangshui.common.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.socket.SocketFrame;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devices.activitys.NoxWifiDetailActivity;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.reports.view.ScoreBar;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.ByteUtils;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;

/**
 * Sleep Box升级界面
 */
public class NoxUpgradeActivity extends BaseActivity {

	/**
	 * Intent extra keys. The Nox extra is required because initUI reads its deviceType without a
	 * null check; the BLE extra may be absent.
	 */
	public static final String EXTRA_NOX = "noxDevice";
	public static final String EXTRA_BLE = "bleDevice";

	/** 升级失败 */
	private static final int UPGRADE_FAIL = -1;
	/** 升级进度 */
	private static final int PROGRESS_UPGRADE = 1;

	/**
	 * Used both as the window allowed between progress reports and as the time allowed for a
	 * rebooting Nox to come back online.
	 */
	private static final int WAIT_TIMEOUT = 60 * 1000;

	private NoxManager noxManager;
	private Nox noxDevice;
	private BleDevice bleDevice;
	private VersionInfo noxVer;
	private VersionInfo bleVer;
	private UpgradeTask upgradeTask;
	/**
	 * Set only when initUI had to connect first. The next CONNECTED event then starts the upgrade,
	 * and the next DISCONNECT counts as an upgrade failure.
	 */
	private boolean connect4Upgrade = false;
	/**
	 * Counts the restarts made after a failed upgrade notice for the Nox, capped at 3. Each new
	 * UpgradeTask resets it.
	 */
	private int retryUpgradeNoxCount = 0;

	private ImageView vFail;
	private ScoreBar proBar;
	private TextView tvProgressTitle;
	private TextView tvProgressMsg;
	private TextView tvFailReason;
	private Button btnOk;
	private Button btnNextTime;

	/**
	 * Set when the Nox reaches the reboot stage. Online notices that arrive within 5 s of it are
	 * ignored.
	 */
	private long waitNoxOnlineStartTime;

	/**
	 * Both handlers may be called off the UI thread, so each one hands its work to runOnUiThread
	 * before touching views or the task.
	 */
	private BaseCallback callback = new BaseCallback() {

		@Override
		public void onStateChange(IDeviceManager deviceManager,
				final String sender, final CONNECTION_STATE state) {
			LogUtil.log(TAG + " onStateChange-----------state:" + state
					+ ",deviceManager:" + deviceManager);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On a disconnect during the initial connect, the device that would have been
					// upgraded first (BLE if present, otherwise Nox) is reported as failed. Any
					// other disconnect triggers a reconnect 2 s later, but only if a network is
					// available.
					if (state == CONNECTION_STATE.DISCONNECT) {
						if (connect4Upgrade) {
							connect4Upgrade = false;
							Device curUpgradeDevice;
							VersionInfo curUpgradeVer;
							if (bleDevice != null) {
								curUpgradeDevice = bleDevice;
								curUpgradeVer = bleVer;
							} else {
								curUpgradeDevice = noxDevice;
								curUpgradeVer = noxVer;
							}
							onUpgradeFail(curUpgradeVer, curUpgradeDevice);
						} else {
							// 2s后如果网络可用则重新连接设备
							proBar.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (NetUtils.isWifiConnected(mContext)
											|| NetUtils
													.isNetworkConnected(mContext)) {
										noxManager.connectDevice();
									}
								}
							}, 2000);
						}
					} else if (state == CONNECTION_STATE.CONNECTED) {
						if (connect4Upgrade) {
							connect4Upgrade = false;
							// Repeats the online check from initUI, because the upgrade starts
							// here instead of there.
							if (bleDevice != null && !noxManager.isBleOnline()) {
								bleDevice = null; // 蓝牙不在线则直接清掉
								bleVer = null;
							}
							noxManager.attendDeviceNetWork(noxDevice.deviceId,
									noxDevice.deviceType);
							upgradeTask = new UpgradeTask();
							upgradeTask.execute();
						} else {
							// Connections that were not made for the upgrade only wake whatever
							// thread is waiting on connectLock.
							synchronized (connectLock) {
								connectLock.notify();
							}
						}
					}
				}
			});
		}

		@Override
		public void onDataCallback(final CallbackData cd) {
			// Type 7 callbacks are not logged.
			if (cd.getType() != 7) {
				LogUtil.log(TAG + " onDataCallback cd:" + cd);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (cd.getType() == 256) {
						if (cd.getNotifyType() == 32) {
							// A failed notice for the Nox restarts the same task by calling its
							// steps directly, since an AsyncTask instance cannot be executed
							// twice. These steps now run on the UI thread.
							if (!cd.isSuccess() && upgradeTask != null
									&& upgradeTask.curUpgradeDevice == noxDevice
									&& retryUpgradeNoxCount < 3) {
								upgradeTask.onPreExecute();
								upgradeTask.doInBackground();
								retryUpgradeNoxCount++;
								// 重新升级后延迟1分钟检查进度
								proBar.removeCallbacks(upgradeTask.timeoutTask);
								proBar.postDelayed(upgradeTask.timeoutTask,
										WAIT_TIMEOUT);
							}
						} else if (cd.getNotifyType() == 33) {
							SocketFrame frame = (SocketFrame) cd.getResult();
							if (frame.getMsgType() == -1) {
								if (upgradeTask != null) {
									upgradeTask
											.onProgressUpdate(UPGRADE_FAIL);
								}
							} else {
								// Frame layout: a 2-byte field that is read but discarded (bytes
								// 0-1), a 14-byte device id (2-15), a 2-byte type (16-17), a
								// status byte (18) and a progress byte (19).
								byte[] data = frame.getMsgContent();
								int index = 0;
								ByteUtils.byte2short(data,
										index);
								index += 2;
								String deviceId = new String(data, index, 14);
								index += 14;
								short deviceType = ByteUtils.byte2short(
										data, index);
								index += 2;
								byte status = data[index++];
								// The progress is a signed byte, so raw values above 127 read as
								// negative and are then dropped by the positive-progress check
								// below.
								int complateProgress = data[index++];

								LogUtil.log(TAG
										+ " firmware upgrade deviceId:"
										+ deviceId + ",type:" + deviceType
										+ ",status:" + status + ",progress:"
										+ complateProgress);

								if (upgradeTask != null) {
									// If getMax() is 100, a reported 100 becomes 99, so the device
									// stays in the reboot stage until it comes back online.
									if (complateProgress > proBar.getMax() - 1) {
										// 进度最多到99%，等设备重新上线后才置为100%
										complateProgress = proBar.getMax() - 1;
									}
									// Only positive progress that is higher than the current value
									// is applied. Repeated values therefore do not re-run the
									// stage logic or re-post timers.
									if (complateProgress > 0 && complateProgress > proBar
											.getProgress()) {
										upgradeTask.onProgressUpdate(
												PROGRESS_UPGRADE,
												complateProgress);
									}
								}
							}
						}
					} else if (cd.getType() == 1025) {
						// An online notice completes the current device only when four things
						// hold: progress is parked at max-1, the result byte is 1, and, for the
						// Nox, at least 5 s have passed since waiting began. For example, a Nox
						// notice 3 s after reaching max-1 is ignored.
						if (upgradeTask != null
								&& proBar.getProgress() == proBar.getMax() - 1
								&& (upgradeTask.curUpgradeDevice != noxDevice || System
										.currentTimeMillis()
										- waitNoxOnlineStartTime >= 5 * 1000)
								&& ((Byte) cd.getResult()) == 1) {
							if (upgradeTask.curUpgradeDevice == noxDevice) {
								// When SceneUtils.hasRestOn() is true, the Nox counts as done only
								// once an online notice arrives carrying the BLE device's type.
								if (SceneUtils.hasRestOn()) {
									if (bleDevice != null
											&& cd.getDeviceType() == bleDevice.deviceType) {
										proBar.removeCallbacks(upgradeTask.onLineTimeoutTask);
										upgradeTask.onProgressUpdate(
												PROGRESS_UPGRADE,
												proBar.getMax());
									}
								} else {
									proBar.removeCallbacks(upgradeTask.onLineTimeoutTask);
									upgradeTask.onProgressUpdate(
											PROGRESS_UPGRADE, proBar.getMax());
								}
							} else if (upgradeTask.curUpgradeDevice == bleDevice) {
								LogUtil.logTemp(TAG + "   Nox升级蓝牙设备成功");
								// Updates the BLE version's current fields as soon as the BLE
								// device is back online, before the task moves on to the Nox.
								bleVer.curVerCode = bleVer.newVerCode;
								bleVer.curVerName = bleVer.newVerName;
								proBar.removeCallbacks(upgradeTask.onLineTimeoutTask);
								upgradeTask.onProgressUpdate(PROGRESS_UPGRADE,
										proBar.getMax());
							}
						}
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findView must run before initListener and initUI, because both of them use the view
		// fields it fills.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void init(Bundle savedInstanceState) {
	}

	protected void findView() {
		vFail = (ImageView) findViewById(R.id.iv_fail);
		proBar = (ScoreBar) findViewById(R.id.cv_progress);
		tvProgressTitle = (TextView) findViewById(R.id.tv_progress_title);
		tvProgressMsg = (TextView) findViewById(R.id.tv_progress_msg);
		tvFailReason = (TextView) findViewById(R.id.tv_see_fail_reason);
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnNextTime = (Button) findViewById(R.id.btn_next_time);
	}

	protected void initListener() {
		btnOk.setOnClickListener(this);
		btnNextTime.setOnClickListener(this);
	}

	protected void initUI() {
		// A BLE device that was passed in still goes first, unless isBleDeviceUpgradeSuccess is
		// already true.
		noxDevice = (Nox) getIntent().getSerializableExtra(EXTRA_NOX);
		bleDevice = (BleDevice) getIntent().getSerializableExtra(EXTRA_BLE);
		noxVer = GlobalInfo.getDeviceVersion(noxDevice.deviceType);
		if (bleDevice != null) {
			bleVer = GlobalInfo.getDeviceVersion(bleDevice.deviceType);
		} else {
			// 没有蓝牙的版本更新直接标记为成功，不需要再走蓝牙一遍流程
			isBleDeviceUpgradeSuccess = true;
		}
		noxManager = (NoxManager) DeviceManager.getManager(this, noxDevice);
		// Registered under TAG and removed again in onDestroy.
		noxManager.registCallBack(callback, TAG);

		LogUtil.log(TAG + " initUI from:" + mFrom + ",connS:"
				+ noxManager.getConnectionState() + ",noxVer:" + noxVer
				+ ",bleVer:" + bleVer + ",noxDevice:" + noxDevice
				+ ",bleDevice:" + bleDevice);

		// If the device is already connected, the upgrade starts here. Otherwise the CONNECTED
		// branch of the callback starts it.
		if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
			if (bleDevice != null && !noxManager.isBleOnline()) {
				bleDevice = null; // 蓝牙不在线则直接清掉
				bleVer = null;
			}
			noxManager.attendDeviceNetWork(noxDevice.deviceId,
					noxDevice.deviceType);
			upgradeTask = new UpgradeTask();
			upgradeTask.execute();
		} else {
			connect4Upgrade = true;
			noxManager.connectDevice();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (noxManager != null) {
			// Unregisters so that callbacks arriving after the activity is gone do not reach its
			// views.
			noxManager.unRegistCallBack(callback);
		}
	}

	private void goBack() {
		LogUtil.log(TAG + " goBack from:" + mFrom);
		// Leaving is blocked while an upgrade is in progress. Once it is over, a caller other than
		// NoxWifiDetailActivity or CheckUpdateUtil is routed on to the device screen or the main
		// screen, based on a stored preference; a null mFrom just finishes.
		if (isUpgradeOver) {
			// 如果是从连接/扫描界面过来则退出该流程
			if (mFrom != null
					&& !NoxWifiDetailActivity.class.getSimpleName().equals(
					mFrom)
					&& !CheckUpdateUtil.class.getSimpleName().equals(mFrom)) {
				// 第一次添加设备
				if (mSp.getString("add_device_from_key",
						"add_device_from_add_device_list").equals(
						"add_device_from_add_device_list")) {
					BindResultDialog.goDeviceActivity(NoxUpgradeActivity.this,
							true);
				} else {
					BindResultDialog.goMainActivity(NoxUpgradeActivity.this);
				}
			} else {
				finish();
			}
		} else {
			DialogUtil.showTips(mContext, R.string.upgrading_not_exit);
		}
	}

	@Override
	public void onClick(View v) {
		// The btnOk tag is "ok" after a success and "retry" after a failure. A click with no tag
		// does nothing.
		if (v == btnOk) {
			Object tag = v.getTag();
			if (tag != null) {
				if ("ok".equals(tag)) {
					goBack();
				} else if ("retry".equals(tag)) {
					if (NetUtils.isWifiConnected(mContext)
							|| NetUtils.isNetworkConnected(mContext)) {
						// A new task is needed because an AsyncTask runs only once. Its
						// curUpgradeDevice starts null, so a retry restarts with BLE if the BLE
						// upgrade had not yet succeeded.
						upgradeTask = new UpgradeTask();
						upgradeTask.execute();
					} else {
						DialogUtil
								.showTips(mContext,
										R.string.net_failed_try_layter);
					}
				}
			}
		} else if (v == btnNextTime) {
			goBack();
		}
	}

	/**
	 * Only reached for the Nox, so curUpgradeVer is noxVer here. The new version names are saved
	 * to preferences under a key built from each device type, and the Nox version is returned to
	 * the caller as the activity result.
	 */
	private void onUpgradeSuccess(VersionInfo curUpgradeVer,
			Device curUpgradeDevice) {
		btnOk.setText(R.string.confirm);
		btnOk.setTag("ok");
		btnOk.setVisibility(View.VISIBLE);
		proBar.setVisibility(View.GONE);
		vFail.setImageResource(R.drawable.device_icon_upgrade_success);
		vFail.setVisibility(View.VISIBLE);
		String deviceName = getDeviceName(curUpgradeVer.deviceType);
		tvProgressTitle.setText(getString(R.string.dev_upgrade_success_,
				deviceName));
		tvProgressMsg.setText("");
		if (bleVer != null) {
			bleVer.curVerCode = bleVer.newVerCode;
			bleVer.curVerName = bleVer.newVerName;
			SPUtils.save("sp_key_device_version_" + bleDevice.deviceType,
					bleVer.newVerName);
		}
		curUpgradeVer.curVerCode = noxVer.newVerCode;
		curUpgradeVer.curVerName = noxVer.newVerName;
		SPUtils.save("sp_key_device_version_" + noxDevice.deviceType,
				noxVer.newVerName);

		Intent verData = new Intent();
		verData.putExtra("curVerCode", curUpgradeVer.curVerCode);
		verData.putExtra("curVerName", curUpgradeVer.curVerName);
		setResult(RESULT_OK, verData);
		isUpgradeOver = true;
	}

	/**
	 * The failure text is chosen by device type number. isUpgradeOver is set so the user can leave
	 * or press retry.
	 */
	private void onUpgradeFail(VersionInfo curUpgradeVer,
			Device curUpgradeDevice) {
		vFail.setVisibility(View.VISIBLE);
		proBar.setVisibility(View.GONE);

		String deviceName = getDeviceName(curUpgradeDevice.deviceType);
		String failTitle = getString(R.string.dev_upgrade_fail_, deviceName);
		String failReason = null;
		// 根据不同的设备显示不同的更新失败错误信息
		switch (curUpgradeDevice.deviceType) {
			case 2:
			case 12:
				failReason = getString(R.string.nox1_update_fail1);
				break;
			case 10:
				failReason = getString(R.string.dot_ble_update_failed_detail,
						deviceName);
				break;
			case 16:
				failReason = getString(
						R.string.dotb502t_ble_update_failed_detail, deviceName);
				break;
			default:
				failReason = getString(R.string.err_dev_upgrade_fail_,
						deviceName);
				break;
		}
		tvProgressTitle.setText(failTitle);
		tvProgressMsg.setText(failReason);
		btnOk.setTag("retry");
		btnOk.setText(R.string.retry);
		btnOk.setVisibility(View.VISIBLE);
		btnNextTime.setVisibility(View.VISIBLE);

		isUpgradeOver = true;
	}

	@Override
	protected void onNetworkDisconnect() {
		super.onNetworkDisconnect();

		// A network drop counts as a failure only while progress is strictly between 0 and max-1.
		// For example, with getMax() at 100, progress 50 fails, but progress 99 does not, because
		// the device is expected to drop off while it reboots.
		if (upgradeTask != null && proBar.getProgress() > 0
				&& proBar.getProgress() < proBar.getMax() - 1) {
			upgradeTask.onProgressUpdate(UPGRADE_FAIL);
		}
	}

	private String getDeviceName(short deviceType) {
		return SleepUtil.getDeviceTypeName(deviceType);
	}

	/**
	 * Holds the device currently being upgraded. It is chosen in onPreExecute and switched from
	 * BLE to Nox once BLE reaches max.
	 */
	private final class UpgradeTask extends AsyncTask<Void, Integer, Void> {

		Device curUpgradeDevice;
		VersionInfo curUpgradeVer;
		/**
		 * Fires when no progress has arrived for WAIT_TIMEOUT. It logs the timeout and fails the
		 * current device.
		 */
		private Runnable timeoutTask = new Runnable() {
			@Override
			public void run() {
				StatisticsLog.statisticsOperationAction(
						7, StatisticsLog.getUserId(), -1,
						StatisticsLog.getCurrentPlayTime(),
						7,
						curUpgradeDevice.deviceType, getString(R.string.update_time_out));
				onProgressUpdate(UPGRADE_FAIL);
			}
		};

		/**
		 * If no online notice arrives in time, the device is treated as finished anyway.
		 */
		private Runnable onLineTimeoutTask = new Runnable() {
			@Override
			public void run() {
				onProgressUpdate(PROGRESS_UPGRADE, proBar.getMax());
			}
		};

		/**
		 * Runs on the UI thread when the task is created; it marks the upgrade as in progress and
		 * resets the Nox retry count.
		 */
		UpgradeTask() {
			retryUpgradeNoxCount = 0;
			isUpgradeOver = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			vFail.setVisibility(View.GONE);
			vFail.setImageResource(R.drawable.device_icon_upgrade_defeated);
			proBar.setProgress(0);
			proBar.setVisibility(View.VISIBLE);
			tvFailReason.setVisibility(View.GONE);
			btnOk.setVisibility(View.GONE);
			btnNextTime.setVisibility(View.GONE);

			// Keeps an already chosen device, so a direct call after switching to the Nox does not
			// choose BLE again.
			if (curUpgradeDevice == null) {
				if (bleDevice != null && !isBleDeviceUpgradeSuccess) {
					curUpgradeDevice = bleDevice;
					curUpgradeVer = bleVer;
				} else {
					curUpgradeDevice = noxDevice;
					curUpgradeVer = noxVer;
				}
			}

			String deviceName = getDeviceName(curUpgradeDevice.deviceType);
			String title = getString(R.string.upgrade_, deviceName);
			String msg = null;
			if (curUpgradeDevice == noxDevice) {
				msg = getString(R.string.tips_upgrade_dev_nox);
			} else {
				msg = getString(R.string.tips_upgrade_dev_, deviceName);
			}
			tvProgressTitle.setText(title);
			tvProgressMsg.setText(msg);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Publishing 0 first resets the bar and starts the stall timer. The new version code
			// is sent times 100, rounded and cast to short, so 1.23 becomes 123.
			publishProgress(PROGRESS_UPGRADE, 0);
			noxManager
					.updateFireware(curUpgradeDevice.deviceId, (short) Math
							.round(curUpgradeVer.newVerCode * 100.0F),
							curUpgradeDevice.deviceType,
							3);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Runnables and callbacks can call this after the activity has ended, so UI work is
			// skipped then.
			if (ActivityUtil.isActivityAlive(NoxUpgradeActivity.this)) {
				int type = values[0];
				if (type == UPGRADE_FAIL) {
					proBar.removeCallbacks(timeoutTask);
					proBar.removeCallbacks(onLineTimeoutTask);
					onUpgradeFail(curUpgradeVer, curUpgradeDevice);
					StatisticsLog.statisticsOperationAction(
							7, StatisticsLog
									.getUserId(), -1, StatisticsLog
									.getCurrentPlayTime(),
							7,
							curUpgradeDevice.deviceType, getString(R.string.update_device_fail));
				} else if (type == PROGRESS_UPGRADE) {
					// Every progress report cancels the stall timer. Intermediate values post it
					// again below, so each report opens a fresh 60 s window.
					proBar.removeCallbacks(timeoutTask);

					int progress = values[1];
					proBar.setProgress(progress);
					String deviceName = getDeviceName(curUpgradeVer.deviceType);
					// At max-1 the device is rebooting. The online wait lasts 60 s for the Nox and
					// 30 s for BLE.
					if (progress == proBar.getMax() - 1) {
						tvProgressTitle.setText(getString(
								R.string.tips_reboot_title_, deviceName));
						tvProgressMsg.setText(getString(
								R.string.tips_reboot_msg_, deviceName));
						if (curUpgradeDevice == noxDevice) {
							waitNoxOnlineStartTime = System
									.currentTimeMillis();
							proBar.postDelayed(onLineTimeoutTask,
									WAIT_TIMEOUT);
						} else {
							proBar.postDelayed(onLineTimeoutTask,
									30 * 1000);
						}
					} else if (progress == proBar.getMax()) { // 该设备升级完成，升级下一个设备
						// Sets updateType to 0 on the finished device's version info.
						curUpgradeVer.updateType = 0;
						StatisticsLog
								.statisticsOperationAction(
										7,
										StatisticsLog.getUserId(), -1,
										StatisticsLog.getCurrentPlayTime(),
										7,
										curUpgradeDevice.deviceType,
										getString(R.string.update_device_success));
						// 蓝牙设备升级完成，则升级Nox
						if (curUpgradeDevice == bleDevice) {
							// The device is switched before onPreExecute runs, so its null check
							// keeps the Nox.
							curUpgradeDevice = noxDevice;
							curUpgradeVer = noxVer;
							isBleDeviceUpgradeSuccess = true;
							onPreExecute();
							doInBackground();
						} else {
							onUpgradeSuccess(curUpgradeVer, curUpgradeDevice);
						}
					} else {
						proBar.postDelayed(timeoutTask, WAIT_TIMEOUT);
					}
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {

		// Back goes through goBack, which refuses to leave during an upgrade. Other keys return
		// false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			goBack();
			return true;
		}

		return false;
	};

	/**
	 * Monitor notified when a connection is made outside the initial upgrade connect.
	 */
	private final Object connectLock = 0;
	/**
	 * Starts true so that leaving is allowed before any task exists. Each new UpgradeTask sets it
	 * to false, and success or failure sets it back to true.
	 */
	private boolean isUpgradeOver = true;
	/**
	 * Once true, UpgradeTask chooses the Nox. It is set when BLE finishes or when there is no BLE
	 * device.
	 */
	private boolean isBleDeviceUpgradeSuccess;
}
