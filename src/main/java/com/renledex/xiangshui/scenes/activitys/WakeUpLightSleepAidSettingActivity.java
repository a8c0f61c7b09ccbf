/*
 * Lets the user edit a device's sleep-aid light (colour temperature, brightness), smart stop and
 * aid duration, previews the changes live on the device, and saves them on request. initUI loads
 * the current SleepSceneConfig and keeps a clone for change detection. It also points lightConfig
 * at the working copy's light, which the seek bar listener and SendValueTask change and stream to
 * the device through INoxManager.lightOpen. mCallback is registered in onResume and removed in
 * onPause. Connection states it receives drive the status panel in mStatusContainer and finish any
 * save that had to wait for a connection. A save sends the config with sceneConfigSet, and the
 * result callback stores it through SceneUtils before goBack ends or reverts the preview.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneConfigBase;
import com.renledex.xiangshui.scenes.bean.SceneConfigNox;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BeanUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 唤醒灯助眠设置：灯光色温、亮度与助眠时长
 */
public class WakeUpLightSleepAidSettingActivity extends BaseNetActivity {
	/**
	 * Smart-stop switch; its listener writes sleepAidSmartFlag and shows siSleepAidTime only while
	 * smart stop is off.
	 */
	private SlipButton sbSmartStop;
	private SettingItem siSleepAidTime;
	/**
	 * Tip text that follows the smart-stop state and, when smart stop is off, contains the current
	 * aid time in minutes.
	 */
	private TextView tvStopTips;

	/**
	 * Overlay for connection status panels; setView and SleepUtil.setView replace its children,
	 * and it is hidden while the device is connected.
	 */
	private FrameLayout mStatusContainer;

	private SeekBar sbLightColor;
	private SeekBar sbLightBrightness;
	/**
	 * mBrightness and mNoBrightness are shown one at a time, chosen by seekBarVisible.
	 */
	private ImageView mBrightness;
	private ImageView mNoBrightness;

	public static final String EXTRA_DEVICE_TYPE = "extra_device_type";
	/**
	 * Status codes shared by setView, the myHander messages and SleepUtil.setView;
	 * STATUS_CONTAINER_HIDE is handled only by myHander.
	 */
	private final static int STATUS_CONNECTED = 0;
	private final static int STATUS_DISCONNECTED = 1;
	private final static int STATUS_CONNECTING = 2;
	private final static int STATUS_BLE_UNCONNECT = 3;
	public static final int STATUS_CONTAINER_HIDE = 4;
	private final static int STATUS_WIFI_UNCONNECT = 7;
	private final static int STATUS_WIFI_NO_ENABLE = 8;
	/**
	 * Working copy that the screen edits and sends on save; initSleepAidConfig is a clone taken at
	 * load time that isModify compares against.
	 */
	private SleepSceneConfig sleepAidConfig;
	private SleepSceneConfig initSleepAidConfig;
	/** 助眠时间  */
	private int[] sleepAidTime = {15, 30, 45, 60};
	/**
	 * Wheel of the time dialog, looked up again each time the dialog builds its view.
	 */
	private WheelView mWv;
	/**
	 * Alias of sleepAidConfig.light, so writes from the seek bars and SendValueTask change the
	 * working config directly.
	 */
	private NoxLight lightConfig;

	private CentralManager centralManager;
	/**
	 * Set when a save first had to start a connection; mCallback consumes it on CONNECTED by
	 * retrying the save, or on DISCONNECT by showing a failure.
	 */
	private boolean connectedSaveConfig;
	/**
	 * Device type from SceneUtils; the values 24, 23 and 30 select different branches in
	 * onActivityResult, initDisConnectView and mCallback.
	 */
	private short deviceType;

	/******************* 色温  ***********************/
	private static final int START_G = 120;
	/**
	 * Colour temperature changes only the green channel: progress 0 corresponds to g = START_G and
	 * progress 100 to g = END_G.
	 */
	private static final int END_G = 0;
	/**
	 * Time the last value was queued from either seek bar; it limits queueing to one value per 100
	 * ms.
	 */
	private long lastCommndTime;
	/**
	 * Shared spinner animation built in initUI; initConnecting and initSearchView both start it,
	 * so they depend on initUI having run.
	 */
	private RotateAnimation animation;
	/**
	 * findView must run before initUI and initListener because both use the views it looks up. The
	 * manager is fetched here so initUI can check its state before onResume fetches it again.
	 */
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_wake_up_light_aid_setting);
		ButterKnife.inject(this);
		centralManager = SceneUtils.getCenteralManager(this, 100);
		findView();
		initUI();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initManager();
	}

	/**
	 * Registers mCallback on a freshly fetched manager. If the device is already connected, the
	 * current state is replayed into the callback at once, so preview starts and the panel hides
	 * without waiting for an event. Otherwise a connection starts and its events arrive later.
	 */
	private void initManager() {
		centralManager = SceneUtils.getCenteralManager(this, 100);
		centralManager.registCallBack(mCallback, TAG);
		if (centralManager.isConnected()) {
			if (mCallback != null)
				mCallback.onStateChange(centralManager, TAG, centralManager.getConnectionState());
		} else centralManager.connectDevice();
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so state and data callbacks stop while the
		// screen is paused.
		super.onPause();
		centralManager.unRegistCallBack(mCallback);
	}

	private void findView() {
		sbSmartStop = (SlipButton) findViewById(R.id.sb_wake_up_smart_awake);
		siSleepAidTime = (SettingItem) findViewById(R.id.si_wakeup_time_range);
		tvStopTips = (TextView) findViewById(R.id.tv_tips_stop);
		mStatusContainer = (FrameLayout) findViewById(R.id.lightset_top_set);
		sbLightColor = (SeekBar) findViewById(R.id.sb_light_color);
		sbLightBrightness = (SeekBar) findViewById(R.id.sb_brightness_progress);
		mBrightness = (ImageView) findViewById(R.id.iv_brightness);
		mNoBrightness = (ImageView) findViewById(R.id.iv_brightness_0);

		// The colour bar height is scaled by the app's display scale, 17 units on model m1 and 20
		// elsewhere; for example, scale 3.0 gives 60 px.
		ViewGroup.LayoutParams params = sbLightColor.getLayoutParams();
		float scale = SleepaceApplication.getInstance().getScale();
		if(Build.MODEL.equals("m1")) {
			params.height = (int) (17 * scale);
		} else {
			params.height = (int) (20 * scale);
		}
		sbLightColor.setLayoutParams(params);
	}
	/**
	 * siSleepAidTime uses the activity as its click listener, which routes taps through onClick.
	 */
	private void initListener() {
		mHeaderView.setLeftListener(clickLeftListener);
		mHeaderView.setRightListener(clickRightListener);
		sbSmartStop.SetOnChangedListener(onCheckChangedListener);
		siSleepAidTime.setOnClickListener(this);
		sbLightColor.setOnSeekBarChangeListener(seekBarChangeListener);
		sbLightBrightness.setOnSeekBarChangeListener(seekBarChangeListener);
	}

	/**
	 * Loads the config, keeps a clone for isModify, sets both seek bars from the stored light,
	 * then starts preview if connected and picks the status panel.
	 */
	private void initUI() {
		deviceType = SceneUtils.getSleepHelpDeviceType(100);
		sleepAidConfig = SceneUtils.getSleepSceneConfig();
		initSleepAidConfig = BeanUtil.cloneTo(sleepAidConfig);

		lightConfig = sleepAidConfig.light;
		// ctrlMode is set after the clone is taken, and isModify does not compare it, so this
		// write alone does not count as a change.
		lightConfig.ctrlMode = INoxManager.SleepAidCtrlMode.PRE_SLEEPAID;
		sbLightColor.setProgress(getProgressFromColor());
		// Reverses the listener's mapping (brightness = 30 + progress × 0.7): brightness 100 gives
		// progress 100, 65 gives 50 and 30 gives 0. A stored brightness of 1 is forced to 0,
		// because (1 - 30) / 0.7 would give -41.
		int progress = (int) ((lightConfig.brightness - 30) / 0.7f);
		sbLightBrightness.setProgress(lightConfig.brightness == 1 ? 0 : progress);
		seekBarVisible(sbLightBrightness.getProgress());

		LogUtil.log(TAG + " initUI deviceType:" + deviceType + ",sleepAidConfig:" + sleepAidConfig);
		sbSmartStop.setChecked(sleepAidConfig.sleepAidSmartFlag == 1);
		// Called directly so the time row and tip text match the loaded flag before any user
		// input.
		onCheckChangedListener.onCheckChanged(sbSmartStop, sbSmartStop.isChecked());
		siSleepAidTime.setSubTitle(sleepAidConfig.sleepAidCountTime + getString(R.string.minu_unit));
		// When already connected, the device enters preview so slider changes show live, and the
		// UI thread then pauses 100 ms.
		if (centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
			((INoxManager) centralManager.getSleepAidManager()).preview((byte) 1, (byte) 0, (byte) 0);
			SystemClock.sleep(100);
		}

		// A 200 ms full turn about the view's centre, repeated forever at constant speed.
		animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(200);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());
		LogUtil.log(TAG + " initUI centralManager:" + centralManager);
		if (centralManager.isConnected()) setView(STATUS_CONNECTED);
		else connectDevice();
	}

	/**
	 * The header back arrow takes the same exit path as the hardware back key.
	 */
	private HeaderView.onClickLeftListener clickLeftListener = new HeaderView.onClickLeftListener() {
		
		@Override
		public void onLeftClick(View view) {
			checkBeforeExit();
		}
	};

	/**
	 * Saves only when something changed; otherwise it leaves and reverts the preview the same way
	 * an unsaved exit does.
	 */
	private HeaderView.onClickRightListener clickRightListener = new HeaderView.onClickRightListener() {
		
		@Override
		public void onRightClick(View view) {
			boolean isModify = isModify();
			LogUtil.log(TAG + " onRightClick isModify:" + isModify);
			if (isModify) saveConfig();
			else goBack(false, false);
		}
	};

	/**
	 * With unsaved changes, a dialog offers to leave without saving (goBack reverts the device
	 * preview) or to save; without changes, it leaves directly.
	 */
	private void checkBeforeExit() {
		if (isModify()) {
			DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save),
					getString(R.string.no_save), getString(R.string.save),
					new DialogUtil.AlertDialogListener() {
						@Override
						public void onConfirm() {
						}

						@Override
						public void leftButton(CommonDialog dialog) {
							super.leftButton(dialog);
							goBack(false, false);
						}

						@Override
						public void rightButton(CommonDialog dialog) {
							super.rightButton(dialog);
							saveConfig();
						}
					});
		} else goBack(false, false);
	}

	/**
	 * Proceeds only when judgetBeforeSave returns false, and mNoNetListner handles that check's
	 * dialog. When connected, the config is sent and the loading view stays up until the 6012
	 * result. Otherwise a connection starts, and the flag makes mCallback call this method again
	 * on CONNECTED.
	 */
	private void saveConfig() {
		if (!DialogUtil.judgetBeforeSave(deviceType, this, centralManager, mNoNetListner)) {
			showLoading();
			if(centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
				centralManager.sceneConfigSet(sleepAidConfig);
			} else {
				centralManager.connectDevice();
				connectedSaveConfig = true;
			}
		}
	}

	/**
	 * The header, the back key and the save result all leave through here. result true sends
	 * preview(0, 1, 1) after a successful save. false sends preview(0, 0, 0) and, when
	 * showSaveFailTips is set, shows the save-failed tip before finishing.
	 */
	private void goBack(boolean result, boolean showSaveFailTips) {
		if (result) ((INoxManager) centralManager.getSleepAidManager()).preview((byte) 0, (byte) 1, (byte) 1);
		else {//未保存，恢复设备之前的设置
			((INoxManager) centralManager.getSleepAidManager()).preview((byte) 0, (byte) 0, (byte) 0);
			if (showSaveFailTips) {
				DialogUtil.showTips(WakeUpLightSleepAidSettingActivity.this, R.string.save_data_fail);
			}
		}
		finish();
	}

	/**
	 * Starts as modified and clears that only if smart flag, aid time, brightness, r, g, b and
	 * aromatherapy speed all equal the clone from initUI; other fields are ignored.
	 */
	private boolean isModify() {
		boolean modified = true;
		if (sleepAidConfig.sleepAidSmartFlag == initSleepAidConfig.sleepAidSmartFlag
				&& sleepAidConfig.sleepAidCountTime == initSleepAidConfig.sleepAidCountTime) {
			NoxLight initLightConfig = initSleepAidConfig.light;
			NoxLight lightConfig = sleepAidConfig.light;
			if (initLightConfig.brightness == lightConfig.brightness && initLightConfig.r == lightConfig.r
					&& initLightConfig.g == lightConfig.g && initLightConfig.b == lightConfig.b
					&& initSleepAidConfig.aromatherapySpeed == sleepAidConfig.aromatherapySpeed) {
				modified = false;
			}
		}
		return modified;
	}

	private BaseCallback mCallback = new BaseCallback() {
		@Override
		public void onStateChange(final IDeviceManager manager, String tag, final CONNECTION_STATE state) {
			// State events are handled on the UI thread because every branch touches views.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Both pending-save branches clear connectedSaveConfig first, so one
					// connection result consumes the deferred save once.
					if (state == CONNECTION_STATE.CONNECTED && connectedSaveConfig) {
						connectedSaveConfig = false;
						saveConfig();
					}
					if (state == CONNECTION_STATE.DISCONNECT && connectedSaveConfig) {
						connectedSaveConfig = false;
						hideLoading();
						DialogUtil.showConnectFailDialg(deviceType, WakeUpLightSleepAidSettingActivity.this);
					}
					// manager is null when the 20-second timeout reports a DISCONNECT, so this
					// branch runs only for a real INoxManager event.
					if (state == CONNECTION_STATE.CONNECTED && manager instanceof INoxManager) {
						LogUtil.eThrowable(TAG, " 进入预览---------" + String.valueOf(manager));
						((INoxManager) centralManager.getSleepAidManager()).preview((byte) 1, (byte) 0, (byte) 0);
						SystemClock.sleep(100);
					}
					// The panel is hidden first, then shown again only for the Bluetooth-off,
					// disconnected and in-between states.
					mStatusContainer.setVisibility(View.GONE);
					// For device type 30, a disabled Bluetooth adapter takes priority over the
					// reported state.
					if(deviceType == 30 && !BluetoothUtil.isBluetoothEnabled()) {
						LogUtil.d( "====DeviceType.DEVICE_TYP===");
						SleepUtil.setView(WakeUpLightSleepAidSettingActivity.this, mStatusContainer, STATUS_BLE_UNCONNECT, new SleepUtil.ConnectStatusListener() {
							@Override
							public void ConnectStataus(View view) {
								initBleView(view);
							}
						});
					} else if (state == CONNECTION_STATE.CONNECTED) {
						mStatusContainer.setVisibility(View.GONE);
					} else if (state == CONNECTION_STATE.DISCONNECT) {
						mStatusContainer.setVisibility(View.VISIBLE);
						SleepUtil.setView(WakeUpLightSleepAidSettingActivity.this, mStatusContainer, STATUS_DISCONNECTED, new SleepUtil.ConnectStatusListener() {
							@Override
							public void ConnectStataus(View view) {
								initDisConnectView(view);
							}
						});
					} else {
						// Any state other than CONNECTED or DISCONNECT shows the connecting panel,
						// whose initConnecting also arms the 20-second timeout.
						mStatusContainer.setVisibility(View.VISIBLE);
						SleepUtil.setView(WakeUpLightSleepAidSettingActivity.this, mStatusContainer, STATUS_CONNECTING, new SleepUtil.ConnectStatusListener() {
							@Override
							public void ConnectStataus(View view) {
								initConnecting(view);
							}
						});
					}
				}
			});
		}

		@Override
		public void onDataCallback(final CallbackData callbackData) {
			// Type 6012 is treated as the save result; the storing below runs on the callback's
			// thread before the UI update.
			if (callbackData.getType() == 6012) {
				if (callbackData.isSuccess()) {
					// A clone of the stored config is updated and written by configNox, so the
					// stored object is left unchanged at this step.
					SceneConfigNox tempConfig = (SceneConfigNox) SceneUtils.getSceneSleepHelperConfig(100, deviceType);
					SceneConfigNox nox2Config = BeanUtil.cloneTo(tempConfig);
					nox2Config.setSmartStopFlag(sleepAidConfig.sleepAidSmartFlag);
					nox2Config.setAidingTime(sleepAidConfig.sleepAidCountTime);
					nox2Config.setLightIntensity(sleepAidConfig.light.brightness);
					nox2Config.setLightRGB(sleepAidConfig.light.r + "," + sleepAidConfig.light.g + "," + sleepAidConfig.light.b);
					LogUtil.logTemp(TAG + "保存到固件助眠参数成功，参数为:" + sleepAidConfig);
					boolean res = SceneUtils.configNox(nox2Config);
					// The callback status is overwritten from configNox's result (0 or 3) before
					// the UI block checks isSuccess again.
					callbackData.setStatus(res ? 0 : 3);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideLoading();
						if (callbackData.isSuccess()) {
							// On the UI thread the stored config object itself is updated, the
							// current sleep config shares the edited light, and
							// sceneConfigInitLocal reloads the local scene list from it.
							SceneConfigBase configBase = SceneUtils.getSceneSleepHelperConfig(100, deviceType);
							configBase.setSmartStopFlag(sleepAidConfig.sleepAidSmartFlag);
							configBase.setAidingTime(sleepAidConfig.sleepAidCountTime);
							SceneConfigNox configNox = (SceneConfigNox) configBase;
							configNox.setLightIntensity(sleepAidConfig.light.brightness);
							configNox.setLightRGB(sleepAidConfig.light.r + "," + sleepAidConfig.light.g + "," + sleepAidConfig.light.b);
							SleepSceneConfig sleepConfig = centralManager.getCurSleepConfig();
							if (sleepConfig != null)
								sleepConfig.light = sleepAidConfig.light;
							List<SceneConfigBase> configs = new ArrayList<SceneConfigBase>();
							configs.add(configBase);
							SceneUtils.sceneConfigInitLocal(configs);
							LogUtil.logTemp(TAG + "保存到设备和云端都成功后本地化:" + configs + "xxxxxxxxxxxxxx" + User.sleepHelperConfigs);
							Music music = centralManager.getCurSleepAidAlbumMusic();
							// For device type 30 with the scene running and album music from XMLY
							// or played on the phone, AppManager is reset with the newly stored
							// config.
							if (GlobalInfo.getSceneStatus() && SceneUtils.getSleepHelpDeviceType(100) == 30
									&& music != null && (music.isXMLYMusic() || music.playWay == Music.PlayWay.PHONE)) {
								AppManager appManager = AppManager.getInstance(mContext);
								SleepSceneConfig sleepSceneConfig = SceneUtils.getSleepSceneConfig();
								appManager.resetSleepAidConfig(sleepSceneConfig, true);
							}
							goBack(true, false);
						} else goBack(false, true);
					}
				});
			} else if (callbackData.getType() == 7001) {
				// Type 7001 with error code 12 shows a warning, but only while the activity is
				// still alive.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (callbackData.getErrorCode() == 12 && ActivityUtil.isActivityAlive(mContext)) {
							DialogUtil.showWarningTips(mContext, getString(R.string.ew201w_set_mode_reminder), getString(R.string.confirm));
						}
					}
				});
			}
		}
	};

	/**
	 * Keeps sleepAidSmartFlag in step with the switch; with smart stop off, the time row appears
	 * and the tip shows the minutes, so 30 gives a tip containing 30.
	 */
	private SlipButton.OnCheckChangedListener onCheckChangedListener = new SlipButton.OnCheckChangedListener() {
		@Override
		public void onCheckChanged(SlipButton slipButton, boolean checkState) {
			sleepAidConfig.sleepAidSmartFlag = (byte) (checkState ? 1 : 0);
			if (checkState) {
				siSleepAidTime.setVisibility(View.GONE);
				tvStopTips.setText(R.string.sleep_help_music_stop);
			} else {
				siSleepAidTime.setVisibility(View.VISIBLE);
				tvStopTips.setText(getString(R.string.scene_sleephelper_music_config_tips_close, String.valueOf(sleepAidConfig.sleepAidCountTime)));
			}
		}
	};

	/**
	 * The left button finishes without the goBack preview call; the right button dismisses the
	 * dialog and retries saveConfig, which runs the pre-save check again.
	 */
	private DialogUtil.AlertDialogListener mNoNetListner = new DialogUtil.AlertDialogListener() {
		@Override
		public void leftButton(CommonDialog dialog) {
			super.leftButton(dialog);
			finish();
		}

		@Override
		public void rightButton(CommonDialog dialog) {
			super.rightButton(dialog);
			dialog.dismiss();
			saveConfig();
		}

		@Override
		public void onConfirm() {
		}
	};

	@Override
	protected void onHttpCallback(int flag, BaseBean bean) {
	}

	@Override
	public void onDestroy() {
		// Pairs with ButterKnife.inject in init.
		super.onDestroy();
		ButterKnife.reset(this);
	}

	@Override
	public void onClick(View v) {
		// Only the aid-time row is routed here.
		if (v == siSleepAidTime) {
			selectSleepAidTime();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 2457 is the request code initBleView uses for the Bluetooth enable prompt. The connect
		// condition groups as (Samsung Note 3 and result 0) or RESULT_OK, so a Note 3 returning 0
		// still connects, and any other result hides the loading view.
		if (requestCode == 2457) {//打开蓝牙
			if ((BluetoothUtil.isBluetoothEnabled() || BluetoothUtil.isBluetoothEnabled())  && deviceType == 24) {// 蓝牙是否开启
				setView(STATUS_CONNECTING);
			}
			if (SleepUtil.isSamsungNote3() && resultCode == 0 || resultCode == RESULT_OK)
				centralManager.connectDevice();
			else hideLoading();
		} else if(requestCode == 1020 && resultCode == RESULT_OK) {
			// Request 1020 replaces the working config with the one returned in the intent extra.
			sleepAidConfig = (SleepSceneConfig) data.getSerializableExtra("extra_sleepaid_config");
			LogUtil.log(TAG + " onActivityResult sleepAidConfig:" + sleepAidConfig);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Back is always consumed and routed through checkBeforeExit, so unsaved changes prompt
		// first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkBeforeExit();
			consumed = true;
		} else consumed = super.onKeyDown(keyCode, event);
		return consumed;
	}

	/**
	 * Shows a bottom dialog with a wheel over sleepAidTime (15, 30, 45 or 60). Cancel only
	 * dismisses; Complete stores the wheel's getCurrentItem result as sleepAidCountTime and
	 * refreshes the subtitle and tip.
	 */
	private void selectSleepAidTime() {
		CommonDialog dialog = new CommonDialog(this, R.style.DateDialog, R.layout.dialog_time_frame_select, 1.0f);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.common_dialog_style);
		dialog.setMethod(new CommonDialog.Method() {
			@Override
			public void setView(final CommonDialog dialog, View view) {
				mWv = (WheelView) view.findViewById(R.id.dialog_scene_sleephelper_phone_wv_time);
				view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				view.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_complete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						sleepAidConfig.sleepAidCountTime = (byte) mWv.getCurrentItem();
						siSleepAidTime.setSubTitle(sleepAidConfig.sleepAidCountTime + getString(R.string.minu_unit));
						tvStopTips.setText(getString(R.string.scene_sleephelper_music_config_tips_close, String.valueOf(sleepAidConfig.sleepAidCountTime)));
					}
				});

				//select the current item
				for (int i = 0; i < sleepAidTime.length; i++) {
					// Preselects the entry equal to the current aid time, so 45 selects index 2; a
					// value not in the array leaves the wheel's selection unchanged.
					if (sleepAidConfig.sleepAidCountTime == sleepAidTime[i]) {
						mWv.setCurrentItem(i);
					}
				}

				mWv.setType(4);
				mWv.setAdapter(new NumericWheelAdapter(sleepAidTime, 0));
				mWv.setType(4);
				mWv.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(int index) {
					}
				});
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Each status other than connected shows the container, clears it and inflates its own panel.
	 * STATUS_WIFI_NO_ENABLE reuses the Bluetooth layout with the Wi-Fi text from initNoNetwork.
	 * SHOW_STATUS starts true and is never reassigned in this class, so its else branches do not
	 * run here.
	 */
	public void setView(int status){
		LogUtil.eThrowable(TAG, "setView========== type:" + status);
		mStatusContainer.setVisibility(View.VISIBLE);
		if (status == STATUS_BLE_UNCONNECT) {
			mStatusContainer.removeAllViews();
			View bleNoConnectView = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
			initBleView(bleNoConnectView);
			mStatusContainer.addView(bleNoConnectView);
		} else if (status == STATUS_WIFI_UNCONNECT) {
			mStatusContainer.removeAllViews();
			View wifiNoConnectView = getLayoutInflater().inflate(R.layout.view_nox_color_set_wifi_unconnect, null);
			mStatusContainer.addView(wifiNoConnectView);
		} else if (status == STATUS_WIFI_NO_ENABLE) {
			mStatusContainer.removeAllViews();
			View noNetwork = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
			initNoNetwork(noNetwork);
			mStatusContainer.addView(noNetwork);
		} else if (status == STATUS_CONNECTING) {
			mStatusContainer.removeAllViews();
			View mConnectView = getLayoutInflater().inflate(R.layout.view_loading, null);
			ImageView ivRefresh = (ImageView) mConnectView.findViewById(R.id.pb);
			// initSearchView also calls connectDevice on the manager, so showing this panel starts
			// a connection attempt.
			initSearchView(ivRefresh);
			if (SHOW_STATUS) {
				mStatusContainer.addView(mConnectView);
				mStatusContainer.setVisibility(View.VISIBLE);
			} else mStatusContainer.setVisibility(View.GONE);
		} else if (status == STATUS_DISCONNECTED) {
			mStatusContainer.removeAllViews();
			View mConnectView = getLayoutInflater().inflate(R.layout.view_nox_color_set_ble_unconnect, null);
			initDisConnectView(mConnectView);
			if (SHOW_STATUS) mStatusContainer.addView(mConnectView);
			else mStatusContainer.setVisibility(View.GONE);
		} else if (status == STATUS_CONNECTED)
			mStatusContainer.setVisibility(View.GONE);
	}

	/**
	 * Turns the reused panel into a Wi-Fi prompt: the refresh icon is hidden, and the button
	 * enables Wi-Fi through WifiManager, then swaps in the connecting panel.
	 */
	private void initNoNetwork(View mConnectView) {
		mConnectView.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
		Button btWifi = (Button) mConnectView.findViewById(R.id.bt_start);
		((TextView) mConnectView.findViewById(R.id.tv_connect_status)).setText(R.string.wifi_off);
		((ImageView) mConnectView.findViewById(R.id.iv_right_refresh)).setVisibility(View.GONE);
		btWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((WifiManager) getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
				mStatusContainer.setVisibility(View.VISIBLE);
				SleepUtil.setView(WakeUpLightSleepAidSettingActivity.this,mStatusContainer, STATUS_CONNECTING, new SleepUtil.ConnectStatusListener() {
					@Override
					public void ConnectStataus(View view) {
						initConnecting(view);
					}
				});
			}
		});

	}

	/**
	 * Hides the start button, names the device and wires two actions: the refresh icon reconnects
	 * and shows the connecting panel, and a tap elsewhere opens a help page. Only device types 24,
	 * 23 and 30 get a help key.
	 */
	private void initDisConnectView(View connectView) {
		connectView.findViewById(R.id.bt_start).setVisibility(View.GONE);
		TextView mTv = (TextView) connectView.findViewById(R.id.tv_connect_status);
		String noxName = SleepUtil.getDeviceTypeName(deviceType);
		String errUrl = "";
		if (deviceType == 24)
			errUrl = "sa1001_2_connect_fail";
		else if (deviceType == 23)
			errUrl = "fragrance1001_connect_fail";
		else if (deviceType == 30)
			errUrl = "wakeup_ew1w_connect_fail";
		mTv.setText(getString(R.string.not_connect, noxName));
		ImageView mIv = (ImageView) connectView.findViewById(R.id.iv_right_refresh);
		mIv.setImageResource(R.drawable.device_btn_refresh_nor);
		mIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				centralManager.connectDevice();
				SleepUtil.setView(WakeUpLightSleepAidSettingActivity.this, mStatusContainer, STATUS_CONNECTING, new SleepUtil.ConnectStatusListener() {
					@Override
					public void ConnectStataus(View view) {
						initConnecting(view);
					}
				});
			}
		});
		// Copied into a final local because the anonymous listener below captures it.
		final String errUrlFinal = errUrl;
		connectView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WakeUpLightSleepAidSettingActivity.this, WebViewActivity.class);
				intent.putExtra("extra_describe_url", true);
				intent.putExtra("extra_url", SleepUtil.getDescUrl(errUrlFinal));
				intent.putExtra("extra_need_host", false);
				startActivity(intent);
			}
		});
	}

	/**
	 * Called from SleepUtil.setView callbacks and initNoNetwork for the connecting state; the
	 * spinner runs until the panel is replaced.
	 */
	public void initConnecting(View mConnectView) {
		mConnectView.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
		ImageView ivRefresh = (ImageView) mConnectView.findViewById(R.id.pb);
		ivRefresh.startAnimation(animation);
		// 20秒后仍未连上则按断开处理
		mHandler.postDelayed(runnable, 20 * 1000);
	}

	/**
	 * Used by initUI when not connected. With Bluetooth off, the Bluetooth panel appears and no
	 * connection starts; otherwise an unconnected device gets a connection attempt plus the
	 * connecting panel, and a connected one gets nothing. Panels are shown through myHander
	 * messages.
	 */
	private void connectDevice() {
		if (!BluetoothUtil.isBluetoothEnabled()) {
			myHander.sendEmptyMessage(STATUS_BLE_UNCONNECT);
		} else if (centralManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
			centralManager.connectDevice();
			myHander.sendEmptyMessage(STATUS_CONNECTING);
		}
	}

	/**
	 * Maps message codes to setView calls; 7 and 8 equal STATUS_WIFI_UNCONNECT and
	 * STATUS_WIFI_NO_ENABLE, and STATUS_CONTAINER_HIDE only hides the container.
	 */
	private Handler myHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case STATUS_CONNECTED:
					setView(STATUS_CONNECTED);
					break;
				case STATUS_DISCONNECTED:
					setView(STATUS_DISCONNECTED);
					break;
				case STATUS_CONNECTING:
					setView(STATUS_CONNECTING);
					break;
				case STATUS_BLE_UNCONNECT:
					setView(STATUS_BLE_UNCONNECT);
					break;
				case 7:
					setView(STATUS_WIFI_UNCONNECT);
					break;
				case 8:
					setView(msg.what);
					break;
				case STATUS_CONTAINER_HIDE:
					mStatusContainer.setVisibility(View.GONE);
					break;
			}
		}
	};

	private boolean SHOW_STATUS = true;

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The null manager makes mCallback skip the preview branch and show the disconnected
			// panel.
			if (!centralManager.isConnected()) mCallback.onStateChange(null, TAG, CONNECTION_STATE.DISCONNECT);
		}
	};

	/**
	 * Progress 0 or 1 counts as off; the listener raises 0 to 1, so the no-brightness icon appears
	 * for either value.
	 */
	public void seekBarVisible(int progress) {
		if (progress == 0 || progress == 1) {
			mBrightness.setVisibility(View.GONE);
			mNoBrightness.setVisibility(View.VISIBLE);
		} else {
			mBrightness.setVisibility(View.VISIBLE);
			mNoBrightness.setVisibility(View.GONE);
		}
	}
	/**
	 * One listener serves both bars. Each drag creates and starts a new SendValueTask, queues
	 * limited values while moving, and stopTask sends the exact final value on release.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		private SendValueTask sendBrightnessTask;

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			boolean isColor = seekBar == sbLightColor;
			sendBrightnessTask = new SendValueTask(isColor);
			sendBrightnessTask.start();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress = seekBar.getProgress();
			if (seekBar == sbLightBrightness) {
				// Brightness progress maps to 30 + progress × 0.7, with 0 raised to 1: progress 0
				// gives 30, 50 gives 65 and 100 gives 100. Colour progress passes through
				// unchanged and is converted in SendValueTask.
				if (progress == 0) progress = 1;
				progress = (int) (30 + progress * 0.7f);
			}
			sendBrightnessTask.stopTask(progress);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				if (seekBar == sbLightBrightness) {
					if (progress == 0) progress = 1;
					seekBarVisible(progress);
					progress = (int) (30 + progress * 0.7f);
				}
				long currentTime = System.currentTimeMillis();
				// Values are queued at most once per 100 ms and only once a drag has created a
				// task; skipped positions are dropped, and stopTask sends the final one.
				if ((currentTime - lastCommndTime) > 100 && sendBrightnessTask != null) {
					sendBrightnessTask.addValue(progress);
					lastCommndTime = currentTime;
				}
			}
		}
	};

	/************************* 色温 ***********************************/
	/**
	 * 根据光颜色来设置seekbar移动
	 * @return
	 */
	private int getProgressFromColor() {
		// Reads g as unsigned, clamps START_G - g to 0..120 and scales it to 0..100: g 60 gives
		// 50, g 0 gives 100, and g above 120 gives 0.
		int g = lightConfig.g & 0xff;
		float temp = START_G - g;
		if (temp < END_G) {
			temp = 0;
		} else if (temp > START_G) {
			temp = START_G;
		}
		float scale = temp / START_G;
		return Math.round(100 * scale);
	}

	/**
	 * 根据seekbar的progress设置相应色温
	 * @param progress
	 * @return
	 */
	private byte getColorFromProgress(int progress) {
		// Reverse of getProgressFromColor: progress 50 gives g 60, 25 gives 90 and 100 gives 0.
		return (byte) (START_G - Math.round(START_G * (progress / 100.0f)));
	}

	/**
	 * Thread that takes the values queued during one drag and sends them to the device with
	 * lightOpen. run polls the queue until sendOver is set, and stopTask sets it and sends the
	 * release value. Both lock on TAG, so a value already being sent finishes before the final
	 * one, and the check inside the lock discards values that reach it after stopTask began.
	 */
	public class SendValueTask extends Thread {
		LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<Integer>();
		volatile boolean sendOver = false;
		/**
		 * The manager is fetched when the task is created, that is, at drag start.
		 */
		INoxManager noxManager = (INoxManager) centralManager.getSleepAidManager();
		boolean colorOrBrightness;

		SendValueTask(boolean colorOrBrightness) {
			this.colorOrBrightness = colorOrBrightness;
		}

		@Override
		public void run() {
			while(!sendOver) {
				Integer value = values.poll();
				if (value != null && !sendOver) {
					synchronized (TAG) {
						if (sendOver) continue;
						int val = value;
						if(colorOrBrightness) {
							// Colour updates write only the green channel of lightConfig;
							// brightness updates write the mapped brightness byte.
							lightConfig.g = getColorFromProgress(val);
							noxManager.lightOpen(lightConfig);
						} else {
							lightConfig.brightness = (byte) val;
							noxManager.lightOpen(lightConfig);
						}
					}
				}
			}
		}

		/**
		 * sendOver is set before taking the lock, so the loop stops picking up new values. The
		 * final value is sent only if it differs from what lightConfig holds; for colour the
		 * comparison is in progress units, so g 60 matches progress 50.
		 */
		public void stopTask(int progress) {
			sendOver = true;
			synchronized (TAG) {
				if(colorOrBrightness) {
					int val = getProgressFromColor();
					if (val != progress) {
						lightConfig.g = getColorFromProgress(progress);
						noxManager.lightOpen(lightConfig);
					}
				} else {
					if (lightConfig.brightness != progress) {
						lightConfig.brightness = (byte) progress;
						noxManager.lightOpen(lightConfig);
					}
				}
			}
		}

		/**
		 * offer on an unbounded queue does not block, so the UI thread does not wait here.
		 */
		public void addValue(int brightness) {
			values.offer(brightness);
		}
	}


	/************************* 搜索 ***********************************/
	/**
	 * 初始化搜索界面状态
	 * @param ivRefresh
	 */
	private void initSearchView(ImageView ivRefresh) {
		ivRefresh.setImageResource(R.drawable.device_loading);
		ivRefresh.startAnimation(animation);
		centralManager.connectDevice();
	}

	/**
	 * Wires the panel button to the system Bluetooth enable prompt; its result returns to
	 * onActivityResult with request code 2457.
	 */
	private void initBleView(View view) {
		Button btnOpenBT = (Button) view.findViewById(R.id.bt_start);
		btnOpenBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enabler, 2457);
			}
		});
	}
	/**
	 * Builds the same Wi-Fi prompt as initNoNetwork on the given panel.
	 */
	private void initNetView(View mConnectView) {
		mConnectView.setBackgroundColor(getResources().getColor(R.color.COLOR_8_70));
		Button btWifi = (Button) mConnectView.findViewById(R.id.bt_start);
		((TextView) mConnectView.findViewById(R.id.tv_connect_status)).setText(R.string.wifi_off);
		((ImageView) mConnectView.findViewById(R.id.iv_right_refresh)).setVisibility(View.GONE);
		btWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((WifiManager) getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
				mStatusContainer.setVisibility(View.VISIBLE);
				SleepUtil.setView(WakeUpLightSleepAidSettingActivity.this,mStatusContainer, STATUS_CONNECTING, new SleepUtil.ConnectStatusListener() {
					@Override
					public void ConnectStataus(View view) {
						initConnecting(view);
					}
				});
			}
		});

	}

}
