/*
 * Edits the sleep-aid settings for the phone or a Nox device: light, music loop, smart stop and
 * countdown length. initUI snapshots the starting values from the SleepSceneConfig, the controls
 * write straight into that config, and isModify compares it with the snapshot to choose between
 * leaving and saving. Saving goes to the device first through CentralManager, connecting
 * beforehand when needed. A successful type 6012 callback then posts the config to the server on a
 * worker task. Only a server success updates the local scene configs, stores the loop choice and
 * closes the page.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneConfigBase;
import com.renledex.xiangshui.scenes.bean.SceneConfigNox;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.BeanUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机、Nox1、Nox2、Nox2W的助眠设置：助眠灯(CommonLightSetActivity)、音乐循环、智能停止与助眠时长
 */
public class SleepAidSettingActivity extends BaseNetActivity {
	/**
	 * Per-user preference key for the music-loop switch, written only after a successful server
	 * save.
	 */
	private static final String KEY_MUSIC_LOOP = "sp_key_sleepaid_music_is_loop";

	private SettingItem siLight;
	private SettingItem siMusic;
	private SlipButton sbMusicLoop;
	private SlipButton sbSmartStop;
	private SettingItem siSleepAidTime;
	private TextView tvStopTips;

	/** 助眠时间  */
	private int[] sleepAidTime = {15, 30, 45, 60};
	/**
	 * Wheel of the time dialog, reassigned each time the dialog is built.
	 */
	private WheelView mWv;

	private CentralManager centralManager;
	private short deviceType;
	/**
	 * Config from SceneUtils.getSleepSceneConfig that the controls edit directly and that is sent
	 * to the device.
	 */
	private SleepSceneConfig sleepAidConfig;
	// 进入页面时的值，用来判断是否修改过
	private byte initSmartFlag;
	private byte initCountTime;
	/**
	 * A clone, so later edits to sleepAidConfig.light do not change this snapshot.
	 */
	private NoxLight initLight;
	private boolean initMusicLoop;
	private boolean musicLoop;
	/**
	 * Set when a save had to start a connection first. onStateChange then sends the config on
	 * CONNECTED or reports failure on DISCONNECT, clearing the flag either way.
	 */
	private boolean connectedSaveConfig;

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_sleepaid_setting);
		ButterKnife.inject(this);
		// findView must run before initUI, which fills the views and also creates the
		// centralManager that onResume uses.
		findView();
		initUI();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		centralManager.registCallBack(mCallback, TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		centralManager.unRegistCallBack(mCallback);
	}

	private void findView() {
		siLight = (SettingItem) findViewById(R.id.si_sleepaid_light);
		siMusic = (SettingItem) findViewById(R.id.si_sleepaid_music);
		sbMusicLoop = (SlipButton) findViewById(R.id.sb_sleepaid_music_loop);
		sbSmartStop = (SlipButton) findViewById(R.id.sb_sleepaid_smart_stop);
		siSleepAidTime = (SettingItem) findViewById(R.id.si_sleepaid_time);
		tvStopTips = (TextView) findViewById(R.id.tv_sleepaid_stop_tips);
	}

	private void initListener() {
		mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
			@Override
			public void onLeftClick(View v) {
				checkBeforeExit();
			}
		});
		mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
			@Override
			public void onRightClick(View v) {
				if (isModify()) saveConfig();
				else finish();
			}
		});
		siLight.setOnClickListener(this);
		siSleepAidTime.setOnClickListener(this);
		sbSmartStop.SetOnChangedListener(onCheckChangedListener);
		sbMusicLoop.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {
			@Override
			public void onCheckChanged(SlipButton slipButton, boolean checkState) {
				musicLoop = checkState;
			}
		});
	}

	private void initUI() {
		centralManager = SceneUtils.getCenteralManager(this, 100);
		deviceType = SceneUtils.getSleepHelpDeviceType(100);
		sleepAidConfig = SceneUtils.getSleepSceneConfig();
		initSmartFlag = sleepAidConfig.sleepAidSmartFlag;
		initCountTime = sleepAidConfig.sleepAidCountTime;
		initLight = BeanUtil.cloneTo(sleepAidConfig.light);
		LogUtil.log(TAG + " initUI deviceType:" + deviceType + ",sleepAidConfig:" + sleepAidConfig);

		// 只有Nox有助眠灯
		if (DeviceType.isNox(deviceType) && sleepAidConfig.light != null) {
			siLight.setVisibility(View.VISIBLE);
			siLight.setSubTitle(sleepAidConfig.light.brightness + "%");
		} else {
			siLight.setVisibility(View.GONE);
		}
		Music music = centralManager.getCurSleepAidAlbumMusic();
		siMusic.setSubTitle(music == null || music.albumName == null ? "" : music.albumName);
		siMusic.setAccessory(0);
		// 没保存过时循环播放，与专辑页一致
		musicLoop = SPUtils.getWithUserId(KEY_MUSIC_LOOP, true);
		initMusicLoop = musicLoop;
		sbMusicLoop.setChecked(musicLoop);

		sbSmartStop.setChecked(sleepAidConfig.sleepAidSmartFlag == 1);
		// Called directly so the time row's visibility and the tips text match the initial state.
		// It also rewrites the flag as 1 or 0, so any other starting value becomes 0.
		onCheckChangedListener.onCheckChanged(sbSmartStop, sbSmartStop.isChecked());
		siSleepAidTime.setSubTitle(sleepAidConfig.sleepAidCountTime + getString(R.string.minu_unit));
	}

	private void checkBeforeExit() {
		// When something changed, the dialog offers leaving without saving (left) or saving
		// (right). Saving closes the page only after the server accepts.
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
							finish();
						}

						@Override
						public void rightButton(CommonDialog dialog) {
							super.rightButton(dialog);
							saveConfig();
						}
					});
		} else finish();
	}

	/**
	 * Reports a change when the smart flag, countdown or loop switch differ from the entry values.
	 * It also does so when both lights exist and brightness or any colour channel differs; with
	 * either light null, the light is not compared.
	 */
	private boolean isModify() {
		if (sleepAidConfig.sleepAidSmartFlag != initSmartFlag || sleepAidConfig.sleepAidCountTime != initCountTime
				|| musicLoop != initMusicLoop) {
			return true;
		}
		NoxLight light = sleepAidConfig.light;
		if (light != null && initLight != null) {
			return light.brightness != initLight.brightness || light.r != initLight.r
					|| light.g != initLight.g || light.b != initLight.b;
		}
		return false;
	}

	private void saveConfig() {
		// Continues only when DialogUtil.judgetBeforeSave returns false. mNoNetListner is handed
		// over so its buttons can leave the page or retry saveConfig.
		if (!DialogUtil.judgetBeforeSave(deviceType, this, centralManager, mNoNetListner)) {
			showLoading();
			// 手机助眠不用连接
			if (deviceType == -1 || centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
				centralManager.sceneConfigSet(sleepAidConfig);
			} else {
				connectedSaveConfig = true;
				centralManager.connectDevice();
			}
		}
	}

	/**
	 * 设备保存成功后保存到服务器，再更新本地的助眠配置
	 */
	private void saveToServer() {
		// configPhone and configNox return their result directly, so they run on a worker task and
		// UI changes go back through runOnUiThread.
		ThreadUtils.executeNormalTask(new Runnable() {
			@Override
			public void run() {
				// Edits a copy made by BeanUtil.cloneTo, and only a successful save hands it to
				// sceneConfigInitLocal.
				final SceneConfigBase config = BeanUtil.cloneTo(SceneUtils.getSceneSleepHelperConfig(100, deviceType));
				config.setSmartStopFlag(sleepAidConfig.sleepAidSmartFlag);
				config.setAidingTime(sleepAidConfig.sleepAidCountTime);
				if (config instanceof SceneConfigNox && sleepAidConfig.light != null) {
					// Colour bytes are masked with 0xff so they are written as 0 to 255. For
					// example, r=-56, g=10, b=-1 becomes "200,10,255", which
					// SceneConfigNox.getNoxLight parses back.
					NoxLight light = sleepAidConfig.light;
					((SceneConfigNox) config).setLightIntensity(light.brightness);
					((SceneConfigNox) config).setLightRGB((light.r & 0xff) + "," + (light.g & 0xff) + "," + (light.b & 0xff));
				}
				// Type -1 goes through configPhone; every other type is cast to SceneConfigNox and
				// sent through configNox.
				final boolean res = deviceType == -1 ? SceneUtils.configPhone(config) : SceneUtils.configNox((SceneConfigNox) config);
				LogUtil.log(TAG + " saveToServer res:" + res + ",config:" + sleepAidConfig);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideLoading();
						if (res) {
							List<SceneConfigBase> configs = new ArrayList<SceneConfigBase>();
							configs.add(config);
							SceneUtils.sceneConfigInitLocal(configs);
							// The loop choice is persisted only here, so a failed save keeps the
							// previously stored value.
							SPUtils.saveWithUserId(KEY_MUSIC_LOOP, musicLoop);
							DialogUtil.showTips(mContext, R.string.save_data_success);
							finish();
						} else {
							DialogUtil.showTips(mContext, R.string.save_data_fail);
						}
					}
				});
			}
		});
	}

	private BaseCallback mCallback = new BaseCallback() {
		@Override
		public void onStateChange(IDeviceManager manager, String tag, final CONNECTION_STATE state) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Runs on the UI thread, so the flag is read and cleared on the same thread
					// where saveConfig sets it.
					if (state == CONNECTION_STATE.CONNECTED && connectedSaveConfig) {
						connectedSaveConfig = false;
						centralManager.sceneConfigSet(sleepAidConfig);
					} else if (state == CONNECTION_STATE.DISCONNECT && connectedSaveConfig) {
						connectedSaveConfig = false;
						hideLoading();
						DialogUtil.showConnectFailDialg(deviceType, SleepAidSettingActivity.this);
					}
				}
			});
		}

		@Override
		public void onDataCallback(final CallbackData callbackData) {
			// Only 6012 results are handled. Success moves on to the server save with loading
			// still shown; failure hides loading and reports it.
			if (callbackData.getType() == 6012) {
				if (callbackData.isSuccess()) {
					saveToServer();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideLoading();
							DialogUtil.showTips(mContext, R.string.save_data_fail);
						}
					});
				}
			}
		}
	};

	private SlipButton.OnCheckChangedListener onCheckChangedListener = new SlipButton.OnCheckChangedListener() {
		@Override
		public void onCheckChanged(SlipButton slipButton, boolean checkState) {
			// 智能停止时不用设置助眠时长
			sleepAidConfig.sleepAidSmartFlag = (byte) (checkState ? 1 : 0);
			// Smart stop hides the countdown row. Turning it off shows the row and a tip with the
			// current minutes, such as "30".
			if (checkState) {
				siSleepAidTime.setVisibility(View.GONE);
				tvStopTips.setText(R.string.sleep_help_music_stop);
			} else {
				siSleepAidTime.setVisibility(View.VISIBLE);
				tvStopTips.setText(getString(R.string.scene_sleephelper_music_config_tips_close, String.valueOf(sleepAidConfig.sleepAidCountTime)));
			}
		}
	};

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
	public void onClick(View v) {
		// Clicks arrive through the listeners that initListener sets on siLight and
		// siSleepAidTime.
		if (v == siSleepAidTime) {
			selectSleepAidTime();
		} else if (v == siLight) {
			Intent intent = new Intent(this, CommonLightSetActivity.class);
			intent.putExtra("extra_device_type", deviceType);
			intent.putExtra("extra_light_config", sleepAidConfig.light);
			intent.putExtra("extra_light_type", 1);
			// The light page gets the device type and current light. Its result comes back under
			// request code 1020 in onActivityResult.
			startActivity4Result(intent, 1020);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1020 && resultCode == RESULT_OK) {
			NoxLight noxLight = (NoxLight) data.getSerializableExtra("extra_light_config");
			// Copies the returned values into the existing light object, so sleepAidConfig keeps
			// its reference. This needs a non-null light, which holds because siLight is shown
			// only when one exists.
			sleepAidConfig.light.brightness = noxLight.brightness;
			sleepAidConfig.light.r = noxLight.r;
			sleepAidConfig.light.g = noxLight.g;
			sleepAidConfig.light.b = noxLight.b;
			siLight.setSubTitle(sleepAidConfig.light.brightness + "%");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkBeforeExit();
			// Returning true consumes back, so the page closes only through checkBeforeExit.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
	}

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
				mWv.setAdapter(new NumericWheelAdapter(sleepAidTime, 0));
				// Preselects the wheel row whose minutes equal the current countdown; with no
				// match, the wheel keeps its default row.
				for (int i = 0; i < sleepAidTime.length; i++) {
					if (sleepAidConfig.sleepAidCountTime == sleepAidTime[i]) {
						mWv.setCurrentItem(i);
					}
				}
			}
		});
		// Touching outside or pressing back dismisses the dialog without changing the countdown.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}
}
