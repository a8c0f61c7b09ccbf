/*
 * Lets the user edit a NoxLight's red, green, blue and brightness with four seek bars, and mirrors
 * each change in a color swatch and a percentage label. Tapping the header's right button puts the
 * edited object in the result under EXTRA_LIGHT_CONFIG. When the manager for the intent's device
 * type is an INoxManager, onResume registers mCallback and either starts preview mode at once or
 * connects first, so that the CONNECTED state starts it. Releasing a bar sends the current config
 * through lightOpen, and finish closes preview mode if it was entered.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.LogUtil;

/**
 * Nox助眠灯的颜色和亮度：拖动时在设备上预览，确定后把灯光配置(extra_light_config)返回给调用者
 */
public class CommonLightSetActivity extends BaseActivity {
	public static final String EXTRA_LIGHT_CONFIG = "extra_light_config";

	private SeekBar sbRed;
	private SeekBar sbGreen;
	private SeekBar sbBlue;
	private SeekBar sbBrightness;
	private View vColor;
	private TextView tvBrightness;

	private short deviceType;
	private NoxLight lightConfig;
	private INoxManager noxManager;
	/**
	 * True from the moment preview((byte) 1, ...) is sent until finish sends the closing call. It
	 * lets startPreview send only once when both onResume and the CONNECTED callback fire, and
	 * lets finish skip the call when preview never started.
	 */
	private boolean inPreview;

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_common_light_set);
		ButterKnife.inject(this);
		deviceType = getIntent().getShortExtra(EXTRA_DEVICE_TYPE, (short) -1);
		// Null when the caller passes no config. A new NoxLight is used then, so later reads of
		// lightConfig need no null checks.
		lightConfig = (NoxLight) getIntent().getSerializableExtra(EXTRA_LIGHT_CONFIG);
		if (lightConfig == null) {
			lightConfig = new NoxLight();
		}
		LogUtil.log(TAG + " init deviceType:" + deviceType + ",light:" + lightConfig);
		findView();
		initUI();
		mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
			@Override
			public void onRightClick(View v) {
				Intent data = new Intent();
				data.putExtra(EXTRA_LIGHT_CONFIG, lightConfig);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		// noxManager stays null for managers of any other kind. Every device call below checks it,
		// so the screen then only edits and returns values.
		IDeviceManager manager = DeviceManager.getManager(this, SceneUtils.getDevice(deviceType));
		if (manager instanceof INoxManager) {
			noxManager = (INoxManager) manager;
		}
	}

	private void findView() {
		sbRed = (SeekBar) findViewById(R.id.sb_light_red);
		sbGreen = (SeekBar) findViewById(R.id.sb_light_green);
		sbBlue = (SeekBar) findViewById(R.id.sb_light_blue);
		sbBrightness = (SeekBar) findViewById(R.id.sb_light_brightness);
		vColor = findViewById(R.id.v_light_color);
		tvBrightness = (TextView) findViewById(R.id.tv_light_brightness);
	}

	private void initUI() {
		// Color channels are stored as bytes, so masking with 0xff maps a stored (byte) -56 back
		// to progress 200.
		sbRed.setProgress(lightConfig.r & 0xff);
		sbGreen.setProgress(lightConfig.g & 0xff);
		sbBlue.setProgress(lightConfig.b & 0xff);
		sbBrightness.setProgress(lightConfig.brightness);
		showLight();
		// Listeners are attached only after the initial setProgress calls, so loading the config
		// does not write back into lightConfig through onProgressChanged.
		sbRed.setOnSeekBarChangeListener(seekBarChangeListener);
		sbGreen.setOnSeekBarChangeListener(seekBarChangeListener);
		sbBlue.setOnSeekBarChangeListener(seekBarChangeListener);
		sbBrightness.setOnSeekBarChangeListener(seekBarChangeListener);
	}

	private void showLight() {
		// Builds an opaque ARGB int. For r=255, g=128, b=0 this is 0xff000000 | 0xff0000 | 0x8000
		// | 0x00 = 0xffff8000.
		vColor.setBackgroundColor(0xff000000 | (lightConfig.r & 0xff) << 16 | (lightConfig.g & 0xff) << 8 | (lightConfig.b & 0xff));
		tvBrightness.setText(lightConfig.brightness + "%");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (noxManager != null) {
			// The callback is registered before connectDevice, so the CONNECTED state change
			// reaches mCallback and starts preview. onPause unregisters it.
			noxManager.registCallBack(mCallback, TAG);
			if (noxManager.isConnected()) {
				startPreview();
			} else {
				noxManager.connectDevice();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (noxManager != null) {
			noxManager.unRegistCallBack(mCallback);
		}
	}

	@Override
	public void finish() {
		// 只是预览，离开时恢复设备原来的灯光
		if (noxManager != null && inPreview) {
			inPreview = false;
			noxManager.preview((byte) 0, (byte) 0, (byte) 0);
		}
		super.finish();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
	}

	private void startPreview() {
		if (!inPreview) {
			inPreview = true;
			noxManager.preview((byte) 1, (byte) 0, (byte) 0);
		}
	}

	private BaseCallback mCallback = new BaseCallback() {
		@Override
		public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {
			if (state == CONNECTION_STATE.CONNECTED) {
				startPreview();
			}
		}

		@Override
		public void onDataCallback(CallbackData cd) {
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (seekBar == sbRed) {
				// Progress is narrowed to a byte: 200 is stored as -56 and read back through &
				// 0xff.
				lightConfig.r = (byte) progress;
			} else if (seekBar == sbGreen) {
				lightConfig.g = (byte) progress;
			} else if (seekBar == sbBlue) {
				lightConfig.b = (byte) progress;
			} else {
				lightConfig.brightness = (byte) progress;
			}
			showLight();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// 松手时在设备上预览
			if (noxManager != null && noxManager.isConnected()) {
				noxManager.lightOpen(lightConfig);
			}
		}
	};
}
