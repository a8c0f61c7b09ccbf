/*
 * Downloads an upgrade package and installs it: for the app it opens the downloaded APK, and for a
 * Bluetooth device it pushes the firmware either in BLE packets through the BleManager or over a
 * classic Bluetooth RFCOMM socket using OBEX. initUI chooses the target, since a missing device
 * extra means an app upgrade, and startUpdate makes sure Bluetooth is on before it runs
 * UpgradeTask. The task's background thread reports through publishProgress with a type code
 * (PROGRESS_UPGRADE plus a percentage, or UPGRADE_FAIL), and onProgressUpdate turns that into the
 * progress bar, texts and the tagged OK button. The background waits sleep on the shared lock
 * object, and the connection callback or stopScan wakes them; showConnErr decides whether a
 * disconnect triggers an automatic reconnect.
 */
package com.renledex.xiangshui.common.activitys;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.interfs.IProgressListener;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.BleHelper;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.ObexUtil;
import com.renledex.xiangshui.devicemanager.ble.reston.RestonPacket;
import com.renledex.xiangshui.devicemanager.ble.sleepdot.SleepDotPacket;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.BleManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.reports.view.ScoreBar;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.splash.activities.SplashActivity;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.UploadDeviceVersionTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * 功能说明: 固件及APP版本升级
 */
public class UpgradeActivity extends BaseActivity {
	/**
	 * Key of the Serializable BleDevice extra; when the extra is missing the screen upgrades the
	 * app instead of a device.
	 */
	public static final String EXTRA_DEVICE = "device";
	
	/**
	 * Classic Bluetooth name prefix for device type 11; messages add the last three characters of
	 * the device name to it.
	 */
	private static final String NOX2_TAG = "Nox 902B Music";
	/**
	 * Used as values[0] in publishProgress: PROGRESS_UPGRADE carries a percentage in values[1],
	 * while UPGRADE_FAIL carries nothing else.
	 */
	private static final int PROGRESS_UPGRADE = 1;// 升级中的进度条
	private static final int UPGRADE_FAIL = -1;
	private VersionInfo versionInfo;
	/**
	 * Copied from versionInfo in initUI; onClick compares it with 1.13 for type 11 and 0.33 for
	 * type 24.
	 */
	float curVer = 0;
	/**
	 * Set to -1 for an app upgrade; otherwise it comes from the device.
	 */
	private short deviceType;
	private ScoreBar proBar;
	private ImageView vFail;
	private Button btnOk;
	private Button btnNextTime;
	private TextView tvProgressTitle;
	private TextView tvProgressMsg;
	private BleDevice bleDevice;
	private BleManager bleManager;
	/**
	 * Set when the user taps retry; on a retry the BLE send interval is left at the manager's
	 * value and not shortened.
	 */
	boolean isRetry;
	private UpgradeTask upgradeTask;
	/**
	 * Registered with bleManager in initUI and removed in onDestroy; it drives reconnects and
	 * wakes the background waits.
	 */
	private BaseCallback callback = new BaseCallback() {

		@Override
		public void onStateChange(IDeviceManager deviceManager, String sender, CONNECTION_STATE state) {
			LogUtil.log(TAG + " onStateChange-----------state:" + state);
			if (state == CONNECTION_STATE.DISCONNECT) {
				// showConnErr is true while doInBackground is waiting on a connect it started
				// itself, so in that case no 2 s reconnect is scheduled here.
				if (!showConnErr) {
					proBar.postDelayed(new Runnable() {

						@Override
						public void run() {
							// 连接失败重试
							if (bleManager.isBluetoothOpen()) {
								bleManager.connectDevice();
							}
						}
					}, 2000);
				}
			} else if (state == CONNECTION_STATE.CONNECTED) {
				// Ends an early wait on lock in the background task: either the 60 s connect wait
				// or the wait after the transfer for the device to reboot.
				synchronized (lock) {
					lock.notify();// 连接成功
				}
			}
		}

		@Override
		public void onDataCallback(CallbackData callbackData) {

		}
	};
	/**
	 * Monitor shared by the callback, stopScan and the background task; notify is only a wake-up
	 * signal, because every wait also has a timeout.
	 */
	private final Object lock = 0;
	/**
	 * Reset in onPreExecute and after a successful connect, so disconnects outside the task's own
	 * connect attempt trigger the automatic reconnect.
	 */
	private boolean showConnErr;
	
	/**
	 * Registered only on the classic Bluetooth path when the device is not bonded and the new
	 * version is at or above the PIN threshold; it answers that device's pairing request.
	 */
	class ParingReceived extends BroadcastReceiver {
		BluetoothDevice bluetoothDevice;

		ParingReceived(BluetoothDevice bluetoothDevice) {
			super();
			this.bluetoothDevice = bluetoothDevice;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only a request from the target address is handled: it is aborted for
				// lower-priority receivers (the filter uses the maximum priority) and a fixed PIN
				// is set through BluetoothUtil; any other device is only logged.
				if (device != null && device.getAddress().equals(bluetoothDevice.getAddress())) {
					abortBroadcast();
					boolean res = BluetoothUtil.setPin(bluetoothDevice.getClass(), bluetoothDevice, "1234");
					LogUtil.log(TAG + " ParingReceived onReceive-----------ok---setPin:" + res);
				} else {
					LogUtil.log(TAG + " ParingReceived onReceive-----other------curName:" + device.getName() + ",preName:" + bluetoothDevice.getName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Current pairing receiver; any earlier one is unregistered before a new one is registered,
	 * and goBack unregisters it.
	 */
	private ParingReceived mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: initUI starts the task at once and onPreExecute touches the views, so
		// findView has to run first.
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
		tvFailReason.setOnClickListener(this);
	}

	protected void initUI() {
		bleDevice = (BleDevice) getIntent().getSerializableExtra(EXTRA_DEVICE);
		if (bleDevice != null) {
			deviceType = bleDevice.deviceType;
		} else {
			deviceType = -1;// App升级
		}
		if (deviceType == -1) {
			versionInfo = GlobalInfo.appVerInfo;
		} else {
			versionInfo = GlobalInfo.getDeviceVersion(deviceType);
			// The manager for this device also carries connect, send and bonding address state for
			// the task; the callback is registered under TAG.
			bleManager = (BleManager) DeviceManager.getManager(this, bleDevice);
			bleManager.registCallBack(callback, TAG);
		}
		// versionInfo is dereferenced here, so GlobalInfo must already hold version info for the
		// app or for this device type.
		curVer = versionInfo.curVerCode;
		LogUtil.log(TAG + " initUI from:" + mFrom + ",ver:" + versionInfo + ",bleDevice:" + bleDevice);
		// The upgrade starts as soon as the screen opens; no user confirmation comes first.
		startUpdate();
	}

	private void startUpdate() {
		// The reference comparison with GlobalInfo.appVerInfo is how the whole class tells an app
		// upgrade from a device upgrade; only device upgrades require Bluetooth.
		if (versionInfo != GlobalInfo.appVerInfo) {
			// 开蓝牙
			if (!BluetoothUtil.isBluetoothEnabled()) {
				Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Request code 2457 is matched in onActivityResult; if the user declines, no task
				// is started.
				startActivityForResult(enabler, 2457);
				return;
			}
		}
		// A fresh AsyncTask is needed on each start because an instance can be executed only once;
		// retry also comes through here.
		upgradeTask = new UpgradeTask();
		upgradeTask.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2457) {
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now Enabled.
				proBar.postDelayed(new Runnable() {
					@Override
					public void run() {
						startUpdate();
					}
				}, 1000);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// bleManager is null for an app upgrade, so there is nothing to unregister.
		if (bleManager != null) {
			bleManager.unRegistCallBack(callback);
		}
	}

	private void goBack() {
		LogUtil.log(TAG + " goBack from:" + mFrom);
		// Leaving is blocked while the task is pending or running; the user gets a tip instead.
		if (upgradeTask != null && upgradeTask.getStatus() != AsyncTask.Status.FINISHED) {
			DialogUtil.showTips(mContext, R.string.upgrading_not_exit);
		} else {
			if (mReceiver != null) {
				unregisterReceiver(mReceiver);
			}
			// When the screen was opened from the splash, the login screen is started before
			// finishing.
			if (SplashActivity.class.getSimpleName().equals(mFrom)) {
				startActivity(LoginActivity.class);
			}
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// onProgressUpdate sets the tag to "ok" after success and to "retry" after failure; with
		// no tag, a click does nothing.
		if (v == btnOk) {
			Object tag = v.getTag();
			if (tag != null) {
				if ("ok".equals(tag)) {
					LogUtil.log(TAG + " onClick dType:" + deviceType + ",ver:" + versionInfo + ",curVer:" + curVer);
					// && binds tighter than ||, so this reads (type 11 below 1.13) or (type 24
					// below 0.33); in those cases a note about BLE pairing is shown before
					// leaving.
					if (deviceType == 11 && curVer < 1.13f || (deviceType == 24 && curVer < 0.33f)) {
						DialogBean dBean = new DialogBean();
						dBean.setTitle(getString(R.string.important_note));
						String deviceName = SleepUtil.getDeviceTypeName(deviceType);
						dBean.setContent(getString(R.string.important_note_pin_ble, deviceName));
						DialogUtil.showAlertDialog(mContext, dBean, new DialogUtil.AlertDialogListener() {

							@Override
							public void onConfirm() {
								// Writes the new version into GlobalInfo's entry for the device so
								// that the rest of the app sees the upgraded version.
								VersionInfo versionInfoBLE = GlobalInfo.getDeviceVersion(deviceType);
								versionInfoBLE.curVerCode = versionInfo.newVerCode;
								versionInfoBLE.curVerName = versionInfo.newVerName;
								goBack();
							}
						});
					} else {
						VersionInfo versionInfoBLE = GlobalInfo.getDeviceVersion(deviceType);
						versionInfoBLE.curVerCode = versionInfo.newVerCode;
						versionInfoBLE.curVerName = versionInfo.newVerName;
						goBack();
					}
				} else if ("retry".equals(tag)) {
					isRetry = true;
					startUpdate();
				}
			}
		} else if (v == btnNextTime) {
			goBack();
		} else if (v == tvFailReason) {// 问号提示
			// Opens the connection-failure help page for this device type; it uses bleDevice, so
			// it assumes a device upgrade.
			SleepUtil.deviceConnFailReasonH5(this, bleDevice.deviceType);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsume = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			isConsume = true;
		}
		return isConsume;
	}

	/**
	 * onPreExecute resets the UI, doInBackground downloads and transfers, and onProgressUpdate
	 * renders each published message on the UI thread.
	 */
	private final class UpgradeTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Downloaded package: it is deleted on failure and after a device success, and for the app
		 * it is the APK handed to the installer.
		 */
		private File tmpFile;
		/**
		 * Starts at 0; it counts progress steps while waiting for a connection and for bonding,
		 * and OBEX progress is only published above it.
		 */
		private int mProgress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Global flags let other parts of the app see that an upgrade is in progress;
			// onProgressUpdate clears them again.
			if (versionInfo != GlobalInfo.appVerInfo) {
				GlobalInfo.BLE_DEVICE_UPGRADING = true;
			}
			if (GlobalInfo.appVerInfo.hasNewVersion()) {
				GlobalInfo.APP_IS_UPGRADE = true;
			}
			vFail.setVisibility(View.GONE);
			vFail.setImageResource(R.drawable.device_icon_upgrade_defeated);
			proBar.setProgress(0);
			proBar.setVisibility(View.VISIBLE);
			tvFailReason.setVisibility(View.GONE);
			btnOk.setVisibility(View.GONE);
			btnNextTime.setVisibility(View.GONE);
			String deviceName;
			String tipsTitle, tipsMsg;
			if (deviceType == -1) {
				tipsTitle = getString(R.string.download_upgrade_package);
				tipsMsg = "";
			} else {
				deviceName = SleepUtil.getDeviceTypeName(deviceType);
				tipsTitle = getString(R.string.upgrade_, deviceName);
				if (deviceType == 11) {
					// Uses the last three characters of the device name, so the name must have at
					// least three characters; a name ending in 002 gives "Nox 902B Music 002".
					String endTag = bleDevice.deviceName.substring(bleDevice.deviceName.length() - 3);// 001,002
					tipsMsg = getString(R.string.tips_upgrade_dev_nox2_,deviceName,NOX2_TAG + " " + endTag);
				} else {
					tipsMsg = getString(R.string.tips_upgrade_dev_,deviceName);
				}
			}
			tvProgressTitle.setText(tipsTitle);
			tvProgressMsg.setText(tipsMsg);
			// Cleared so that a disconnect during the download triggers the automatic reconnect.
			showConnErr = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mProgress = 0;
				publishProgress(PROGRESS_UPGRADE, mProgress);// 显示进度
				// 将下载的固件文件写到本地sd卡
				File dir = new File(Constants.FIRMWARE_DIR);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				// Falls back to this name when the URL contains no slash.
				String filename = "tmp.dat";
				// 文件名
				int idx = versionInfo.fileUrl.lastIndexOf("/");
				if (idx != -1) {
					filename = versionInfo.fileUrl.substring(idx + 1);
				}
				tmpFile = new File(dir, filename);
				// Keeps the file inside the firmware directory: a URL tail of ".." resolves to the
				// parent, and an empty tail (URL ending in "/") resolves to the directory itself;
				// neither starts with dir plus separator, so both fall back to tmp.dat.
				if (!tmpFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
					tmpFile = new File(dir, "tmp.dat");
				}
				// An older file of the same name is removed so the new download starts from empty.
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
				LogUtil.logTemp(TAG + "   下载固件：" + versionInfo.fileUrl);
				HttpURLConnection conn = NetUtils.getConnection(versionInfo.fileUrl, true);
				conn.setConnectTimeout(13 * 1000);
				conn.setReadTimeout(18 * 1000);
				// Any status other than 200 is reported as a failed download.
				if (conn.getResponseCode() == 200) {
					InputStream is = conn.getInputStream();
					int contentLength = conn.getContentLength();
					LogUtil.logTemp(TAG + " download file size:" + contentLength);
					FileOutputStream fos = null;
					try {
					fos = new FileOutputStream(tmpFile);
					// 缓冲区大小
					int bufSize = contentLength / 50;
					if (bufSize <= 0 || bufSize > 1024 * 100) {
						bufSize = 1024 * 100;
					}
					byte[] buffer = new byte[bufSize];
					int len;
					int total = 0;

					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						total += len;
						// Only the app download shows progress; during a firmware download the bar
						// stays at 0 until the transfer phase.
						if (versionInfo == GlobalInfo.appVerInfo) {
							// For example, 1,000,000 of 4,000,000 bytes gives 25; reaching 100
							// here is what makes onProgressUpdate install the app.
							int proVal = (int) (((float) total / contentLength) * 100);
							publishProgress(PROGRESS_UPGRADE, proVal);// 显示进度
							// The ratio goes above 50 only when the buffer was capped, which needs
							// a file over about 5 MB; then each read sleeps 30 ms, but only when
							// the SDK is not 23 and APP_IS_UPGRADE is set. Every other case sleeps
							// 40 ms per read.
							if (contentLength / bufSize > 50) {
								if (Build.VERSION.SDK_INT != 23 && GlobalInfo.APP_IS_UPGRADE) {
									SystemClock.sleep(30);
								}
							} else {
								SystemClock.sleep(40);
							}
						}
					}
					fos.flush();
					} finally {
						if (fos != null) {
							fos.close();
						}
						is.close();
						conn.disconnect();
					}
					LogUtil.logTemp( TAG + "下载固件包成功");
					StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, deviceType, getString(R.string.update_firmware_package_success));
				} else {
					LogUtil.logTemp( TAG + "下载固件包失败(网络连接失败)");
					StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, deviceType, getString(R.string.update_firmware_package_fail));
					publishProgress(UPGRADE_FAIL);
					return null;
				}

				// 发送升级讯息
				LogUtil.log(TAG + " upgrade versionInfo:" + versionInfo);
				// The app path ends after the download; only a device goes on to the transfer.
				if (versionInfo != GlobalInfo.appVerInfo) {
					// Types 11 and 24 receive the package over classic Bluetooth; every other type
					// gets BLE summary and detail packets.
					if (deviceType != 11 && deviceType != 24) {
						// 1.先判断连接状态,如果没有连接,先进行连接
						if (!bleManager.isConnected()) {
							// The task connects and then waits up to 60 s on lock; the callback's
							// notify on CONNECTED ends the wait early, and showConnErr keeps the
							// callback from also reconnecting.
							bleManager.connectDevice();
							showConnErr = true;
							synchronized (lock) {
								lock.wait(60000);
							}
							if (!bleManager.isConnected()) {
								StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, deviceType, getString(R.string.update_fail_ble_close));
								publishProgress(UPGRADE_FAIL);
								return null;
							}
						}
						showConnErr = false;
						// 2.发送升级文件讯息
						DataPacket.UpdateSummary summary;
						int fileSize = (int) tmpFile.length();
						if (DeviceType.isSleepDot(deviceType)) {
							// The version is multiplied by 100 and rounded, so 1.25 becomes 125.
							// Masking with ~0L keeps every bit, and the int cast keeps the low 32
							// bits of each CRC.
							summary = new SleepDotPacket.SleepDotUpdateSummary(
									(short) (Math.round(versionInfo.newVerCode * 100)), 
									fileSize,
									(int) (versionInfo.crcDes & ~0L), 
									(int) (versionInfo.crcBin & ~0L));
						} else {
							// The float's string form is split at the dot, so 2.5 gives major 2
							// and minor 5, and 2.10f prints as "2.1", giving minor 1. Any form
							// that is not exactly two parts fails, and a non-numeric part throws
							// into the outer catch.
							String strVer = String.valueOf(versionInfo.newVerCode);
							String[] devVerAry = strVer.trim().split("\\.");
							if (devVerAry == null || devVerAry.length != 2) {// 将软硬版本号拆分开，然后取出进行升级
								publishProgress(UPGRADE_FAIL);
								return null;
							}
							int major = Integer.valueOf(devVerAry[0]);
							int minor = Integer.valueOf(devVerAry[1]);
							String deviceName = bleDevice.deviceName;
							LogUtil.log(TAG + " strVer:" + strVer + ",deviceName:" + deviceName);
							// The hardware version bytes are the first two characters of the BLE
							// device name.
							RestonPacket.Version hardVer = new RestonPacket.Version((byte) deviceName.charAt(0), (byte) deviceName.charAt(1));
							RestonPacket.Version softVer = new RestonPacket.Version((byte) (major & 0xff),(
									byte) (minor & 0xff));
							summary = new RestonPacket.RestonUpdateSummary(hardVer, softVer, fileSize,
									(int) (versionInfo.crcDes & ~0L), (int) (versionInfo.crcBin & ~0L));
						}
						LogUtil.log(TAG + " sendUpdateSummary fileSize:" + fileSize);
						boolean summaryRes = bleManager.sendUpdateSummary(summary, 5);
						// If the summary is refused, no detail packets are sent and the upgrade is
						// reported as failed.
						if (summaryRes) {
							// 3.升级详情
							int startIndex = 0;
							int length = (int) tmpFile.length();
							int remain = length;
							LogUtil.log(TAG + " sendUpdateSummary length:" + length);
							InputStream in = new FileInputStream(tmpFile);
							// The previous send interval is saved so the finally block can restore
							// it after the accelerated transfer.
							int oldSendDuration = bleManager.getSendDuration();
							// 首次升级时加快发送速度
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isRetry) {
								LogUtil.logTemp(TAG + "  升级加速，手机版本：" + Build.VERSION.SDK_INT);
								bleManager.setSendDuration(10);
							}
							try {
							while (remain > 0) {
								// The file is sent in chunks of at most 512 bytes; 1300 bytes go
								// as 512, 512 and 276 at startIndex 0, 512 and 1024.
								int packetSize = Math.min(remain, 512);
								byte[] buff = new byte[packetSize];// 每包最多512byte
								in.read(buff);
								DataPacket.UpdateDetail detail = new DataPacket.UpdateDetail(startIndex, (short) (buff.length & 0xffff), buff);
								boolean detailRes;
								// The last chunk gets a 6000 timeout instead of 2000 before the
								// send counts as failed.
								if (remain <= 512) {
									detailRes = bleManager.sendUpdateDetail(detail, 6000, 5);// 最后一包等待更久
								} else {
									detailRes = bleManager.sendUpdateDetail(detail, 2000, 5);
								}
								if (detailRes) {
									startIndex += buff.length;
									remain -= buff.length;
									// After 1024 of 1300 bytes this gives 78; 100 is held back
									// here so that it is published only after the reboot wait.
									int progress = (int) ((((float) (length - remain)) / length) * 100);
									if(progress<100) {
										publishProgress(PROGRESS_UPGRADE, progress);// 显示进度
									}
								} else {
									// A failed chunk ends the loop with remain above zero, which
									// is then reported as a failure.
									break;
								}
							}
							} finally {
								bleManager.setSendDuration(oldSendDuration);
								in.close();
							}
							LogUtil.logE(TAG + " sendUpdateDetail remain:" + remain);
							if (remain > 0) {
								publishProgress(UPGRADE_FAIL);
							} else {
								synchronized (lock) {// 发送完后等待设备重启
									try {
										// Waits for the device to reboot and reconnect, and the
										// callback ends the wait early; the wait also ends on
										// timeout, and success is published either way.
										lock.wait(BleHelper.SCAN_PERIOD + BleHelper.CONNECT_TIMEOUT);
									} catch (InterruptedException e) {
									}
								}
								publishProgress(PROGRESS_UPGRADE, 100);//升级成功
							}
							StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, deviceType, getString(R.string.update_summary_info_success));
						} else {
							StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, deviceType, getString(R.string.update_summary_info_fail));
							publishProgress(UPGRADE_FAIL);
						}
					} else {
						// NOX2_MUSIC use BT transfer upgrade pack
						if (!bleManager.isConnected()) {
							bleManager.connectDevice();
							showConnErr = true;
							//each try 2s, max try 10 times
							while (!bleManager.isConnected() && mProgress < 10) {
								publishProgress(PROGRESS_UPGRADE, mProgress++);
								SystemClock.sleep(2000);
							}
						}
						// 取最新的蓝牙地址
						bleDevice.btAddress = bleManager.getDevice().btAddress;
						LogUtil.log(TAG + " 真正升级时，蓝牙地址:"+bleDevice.btAddress+"  连接状态："+ bleManager.isConnected());
						if(TextUtils.isEmpty(bleDevice.btAddress)) {
							StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, deviceType, getString(R.string.update_fail_ble_close));
							publishProgress(UPGRADE_FAIL);
							return null;
						}
						if (BluetoothAdapter.checkBluetoothAddress(bleDevice.btAddress)) {// 验证蓝牙地址是否有效
							BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
							BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(bleDevice.btAddress);
							if (bluetoothDevice != null) {
								LogUtil.log(TAG + " bt address:" + bleDevice.btAddress + ",boundS:" + bluetoothDevice.getBondState());
								if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {// 未绑定时先注册配对广播设置密码,再绑定
									// The automatic-PIN receiver is used only when the new version
									// is at or above the thresholds that onClick checks for the
									// current version.
									if ((deviceType == 11 && versionInfo.newVerCode >= 1.13f) || (deviceType == 24 && versionInfo.newVerCode >= 0.33f)) {
										if (mReceiver != null) {
											unregisterReceiver(mReceiver);
										}
										mReceiver = new ParingReceived(bluetoothDevice);
										IntentFilter intent = new IntentFilter();
										intent.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
										intent.setPriority(Integer.MAX_VALUE);
										registerReceiver(mReceiver, intent);
									}
									boolean bondRes = false;
									try {
										// Bonding is started only from BOND_NONE; when the device
										// is already in BOND_BONDING the loop below just waits.
										if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
											bondRes = BluetoothUtil.createBond(bluetoothDevice);
										}
										LogUtil.log(TAG + " bound----------bondRes:" + bondRes);
									} catch (Exception e1) {
										e1.printStackTrace();
										LogUtil.log(TAG + " bound fail----------" + e1.getMessage());
									}
								}
								// 1000 iterations of 60 ms come to about 60 s; with pm = 20 the
								// bar moves once every 20 iterations, up to 50 steps on top of
								// mProgress.
								int count = 1000;// 1min=60s/60ms=1000
								LogUtil.log(TAG + " wait bound state----------:" + bluetoothDevice.getBondState());
								int pm = count / 50;
								while (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED && count > 0) {
									SystemClock.sleep(60);
									if (count % pm == 0) {
										publishProgress(PROGRESS_UPGRADE, mProgress++);//显示进度条
									}
									count--;
									// Every 100 iterations (about 6 s), if the state has dropped
									// back to BOND_NONE, bonding is requested again.
									if (count % 100 == 0) {// 定期检查,未绑定则重新绑定
										LogUtil.log(TAG + " check bound count:" + count + ",state:" + bluetoothDevice.getBondState());
										if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
											boolean res = BluetoothUtil.createBond(bluetoothDevice);
											LogUtil.log(TAG + " check bound----------bondRes:" + res);
										}
									}
								}
								// Still not bonded after the wait: the upgrade fails before any
								// socket is opened.
								if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
									publishProgress(UPGRADE_FAIL);
									StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, deviceType, getString(R.string.update_ble_bond_fail));
									LogUtil.log(TAG + " 系统蓝牙连接失败");
								} else {// 系统蓝牙已连接,连接Socket
									BluetoothSocket temp = null;
									try {
										temp = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(BleHelper.FILE_UUID);
									} catch (Exception e) {
										e.printStackTrace();
										LogUtil.log(TAG + " 打开系统蓝牙Socket连接失败");
									}
									BluetoothSocket socket = temp;
									LogUtil.log(TAG + " socket:" + (socket == null));
									if (socket != null) {
										try {
											LogUtil.log(TAG + " Socket连接成功");
											socket.connect();
											OutputStream outStream = socket.getOutputStream();
											InputStream inStream = socket.getInputStream();
											// The downloaded package is sent over the RFCOMM
											// socket's streams with ObexUtil.
											ObexUtil obex = new ObexUtil(inStream, outStream);
											boolean sendRes = obex.sendFile(tmpFile, new IProgressListener() {

												@Override
												public void onProgressChanged(int progress) {
													// Capped at 99 so that 100 means only that the
													// reboot wait has ended; 99 also switches the texts
													// to the reboot tip in onProgressUpdate.
													if(progress>99) {
														progress = 99;
													}
													// Values not above mProgress, the level reached
													// while waiting for the connection and for bonding,
													// are skipped.
													if (progress > mProgress) {
														publishProgress(PROGRESS_UPGRADE, progress);//显示进度条
													}
												}
											});
											LogUtil.log(TAG + " send file sendRes-------" + sendRes);
											inStream.close();
											outStream.close();
											socket.close();
											if (sendRes) {
												// Waits up to 30 s for the device to reboot; a
												// notify on CONNECTED from the callback ends it
												// sooner, and success is published either way.
												synchronized (lock) {// 发送完后等待设备重启,最多30s
													try {
														lock.wait(1000 * 30);
													} catch (InterruptedException e) {
													}
												}
												publishProgress(PROGRESS_UPGRADE, 100);// Nox2_music升级成功
											} else {
												publishProgress(UPGRADE_FAIL);
											}
										} catch (Exception e) {
											e.printStackTrace();
											LogUtil.log(TAG + " socket connect fail-------e:" + e.getMessage());
											try {
												socket.close();
											} catch (Exception e2) {
											}
											publishProgress(UPGRADE_FAIL);
											StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, deviceType, getString(R.string.update_connect_fail));
										}
									} else {
										StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, deviceType, getString(R.string.update_connect_fail));
										publishProgress(UPGRADE_FAIL);
									}
								}
							} else {
								StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, deviceType, getString(R.string.update_connect_fail));
								publishProgress(UPGRADE_FAIL);
							}
						} else {
							StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, deviceType, getString(R.string.update_connect_fail));
							publishProgress(UPGRADE_FAIL);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(UPGRADE_FAIL);
				LogUtil.logTemp( TAG + "升级异常：" + e.getMessage());
				StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, deviceType, getString(R.string.update_device_fail));
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Messages that arrive after the activity is gone are dropped so no dead views are
			// touched.
			if (!ActivityUtil.isActivityAlive(UpgradeActivity.this)) {
				return;
			}
			int type = values[0];
			LogUtil.logTemp( TAG + "  类型：" + type + "   升级进度：" + (values.length > 1 ? values[1] : ""));

			if (type == UPGRADE_FAIL) {
				GlobalInfo.APP_IS_UPGRADE = false;
				vFail.setVisibility(View.VISIBLE);
				proBar.setVisibility(View.GONE);
				if (versionInfo != GlobalInfo.appVerInfo) {
					GlobalInfo.BLE_DEVICE_UPGRADING = false;
					// 如果连接失败显示以下提示语
					String deviceName = SleepUtil.getDeviceTypeName(deviceType);
					String tipsTitle = getString(R.string.dev_upgrade_fail_, deviceName);
					String tipsMsg;
					// Type 11 names the classic Bluetooth device to look for; type 24 and the rest
					// use generic texts, and SleepDot types override them, with 16 and 17 getting
					// their own text.
					if (deviceType == 11) {
						String endTag = bleDevice.deviceName.substring(bleDevice.deviceName.length() - 3);// 001,002
						tipsMsg = getString(R.string.tips_scan_nox2_ , NOX2_TAG + " " + endTag);
					} else {
						if (deviceType == 24) {
							tipsMsg = getString(R.string.device_ble_update_fail_tip, deviceName);
						} else {
							tipsMsg = getString(R.string.err_dev_upgrade_fail_, deviceName);
						}
						if (DeviceType.isSleepDot(deviceType)) {
							if (deviceType == 16 || deviceType == 17) {
								tipsMsg = getString(R.string.dotb502t_ble_update_failed_detail, deviceName);
							} else {
								tipsMsg = getString(R.string.dot_ble_update_failed_detail, deviceName);
							}
						}
					}
					tvProgressTitle.setText(tipsTitle);
					tvProgressMsg.setText(tipsMsg);
				} else {
					LogUtil.logTemp(TAG + "APP安装包下载失败");
					String tipsTitle = getString(R.string.app_upgrade_fail);
					String tipsMsg = getString(R.string.package_download_fail);
					tvProgressTitle.setText(tipsTitle);
					tvProgressMsg.setText(tipsMsg);
				}
				// The "retry" tag makes onClick set isRetry and start a new task.
				btnOk.setTag("retry");
				btnOk.setText(R.string.retry);
				btnOk.setVisibility(View.VISIBLE);
				btnNextTime.setVisibility(View.VISIBLE);
				tmpFile.delete();
				LogUtil.logTemp( TAG + "升级失败");
				StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, deviceType, getString(R.string.update_device_fail));
			} else if (type == PROGRESS_UPGRADE) {
				// 升级中
				GlobalInfo.APP_IS_UPGRADE = false;
				int progress = values[1];
				proBar.setProgress(progress);
				// At 99 a device upgrade shows the reboot tip; the app has no such step.
				if (progress == 99) {
					if (versionInfo != GlobalInfo.appVerInfo) {
						String deviceName = SleepUtil.getDeviceTypeName(deviceType);
						tvProgressTitle.setText(getString(R.string.tips_reboot_title_, deviceName));
						tvProgressMsg.setText(getString(R.string.tips_reboot_msg_, deviceName));
					} 
				} else if (progress == 100) {
					// On success the version entry is marked as needing no further upgrade.
					versionInfo.updateType = 0;
					btnOk.setText(R.string.confirm);
					btnOk.setTag("ok");
					btnOk.setVisibility(View.VISIBLE);
					if (versionInfo != GlobalInfo.appVerInfo) {
						GlobalInfo.BLE_DEVICE_UPGRADING = false;
						String deviceName = SleepUtil.getDeviceTypeName(deviceType);
						proBar.setVisibility(View.GONE);
						vFail.setImageResource(R.drawable.device_icon_upgrade_success);
						vFail.setVisibility(View.VISIBLE);
						tvProgressTitle.setText(getString(R.string.dev_upgrade_success_, deviceName));
						tvProgressMsg.setText("");
						// The caller receives the new version code and name as the result.
						Intent data = new Intent();
						data.putExtra("curVerCode", versionInfo.newVerCode);
						data.putExtra("curVerName", versionInfo.newVerName);
						setResult(Activity.RESULT_OK, data);

						// upgrade version info to server
						if (GlobalInfo.user.hasDevice(deviceType)) {
							HashMap<String, Object> args = new HashMap<String, Object>();
							args.put("deviceType", deviceType);
							args.put("deviceId", bleDevice.deviceId);
							args.put("deviceVersion", String.valueOf(versionInfo.newVerName));
							new UploadDeviceVersionTask(args).execute();
							SPUtils.save("sp_key_device_version_" + bleDevice.deviceType, versionInfo.newVerName);
						}
						tmpFile.delete();
					} else {
						LogUtil.logTemp(TAG + "APP升级成功");
						// For the app, the downloaded file is handed to the package installer in a
						// new task, and then every activity is closed.
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setDataAndType(Uri.fromFile(tmpFile), "application/vnd.android.package-archive");
						startActivity(i);
						SleepaceApplication.getInstance().popAllActivity();
					}
					StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(), 7, deviceType, getString(R.string.update_device_success));
				}
			}
		}
	}

	/**
	 * Classic discovery state: mScanning guards starting and stopping, scanTaskRun enables
	 * matching in the receiver, and scaned records that a match was found.
	 */
	private boolean mScanning = false;
	private boolean scaned = false;
	private boolean scanTaskRun = false;
	private Handler handler = new Handler();

	/**
	 * Registers the discovery receiver, starts discovery, and schedules stopScan after 10 s so the
	 * scan cannot run forever.
	 */
	private void scanDevice() {
		if (!mScanning) {
			mScanning = true;
			scanTaskRun = true;

			// Install the BroadcastReceiver for discovering bleDevice.
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(BluetoothDevice.ACTION_FOUND);
			iFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(receiver, iFilter);

			BluetoothAdapter.getDefaultAdapter().startDiscovery();
			handler.postDelayed(stopScanTask, 1000 * 10);
		}
	}

	private void stopScan() {
		if (mScanning) {
			mScanning = false;
			scanTaskRun = false;
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			// Wakes any background wait on lock so the waiting code can read bleDevice.btAddress.
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	private Runnable stopScanTask = new Runnable() {
		public void run() {
			stopScan();
		}
	};
	private TextView tvFailReason;

	/**
	 * Matches found devices either by the exact BLE name or by a name containing NOX2_TAG; the
	 * first match stores its address in bleDevice and stops the scan.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice itDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				LogUtil.logTemp(TAG + " onReceive dName:" + itDevice.getName() + ",btAddr:" + itDevice.getAddress() + ",bleDevice:" + bleDevice + "----scan:" + scaned + ",scanTaskRun:" + scanTaskRun);
				if (scanTaskRun && itDevice.getName() != null) {
					if (itDevice.getName().equals(bleDevice.deviceName)) {
						LogUtil.logTemp(TAG + " onReceive ok1------dName:" + itDevice.getName() + ",btAddr:" + itDevice.getAddress());
						scaned = true;
						bleDevice.btAddress = itDevice.getAddress();
						stopScan();
					} else if (itDevice.getName().indexOf(NOX2_TAG) != -1) {// Nox2_music device
						// "Nox 902B Music 002" splits into four words, so ss[3] is "002" and is
						// compared with the end of the BLE device name.
						String[] ss = itDevice.getName().split(" ");
						if (bleDevice.deviceName.endsWith(ss[3])) {// 名字三位一致
							LogUtil.logTemp(TAG + " onReceive ok2------dName:" + itDevice.getName() + ",btAddr:" + itDevice.getAddress());
							scaned = true;
							bleDevice.btAddress = itDevice.getAddress();
							stopScan();
						}
					}
				}
			} else {
				// Discovery-finished: one discovery pass may miss the device, so discovery
				// restarts until a match is found or the scan is stopped.
				if (!scaned && scanTaskRun) {// 一次扫描可能扫描不到,扫描结束后重新扫描
					BluetoothAdapter.getDefaultAdapter().startDiscovery();
				}
			}
		}
	};
}
