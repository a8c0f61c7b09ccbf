/*
 * Shows the current firmware version passed in the launching intent. When have_new_version is set,
 * it also shows the new version, its notes and an update button. The button opens one of two
 * upgrade activities, chosen by device.deviceType, under request code 1015. A RESULT_OK reply
 * replaces the current version with curVerCode and switches the page to its up-to-date state.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.Nox2WUpgradeActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.utils.LogUtil;

/**
 * 设备详情页的固件版本：显示当前和新版本，有新版本时进入对应的升级页面
 */
public class FirmwareUpdateActivity extends BaseActivity {
	private TextView tvCurVersion;
	private TextView tvNewVersion;
	private TextView tvNewVersionTips;
	private TextView tvNewest;
	private Button btnUpdate;

	private BleDevice device;
	private float curVersion;
	private float newVersion;
	private boolean haveNewVersion;

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_firmware_update);
		ButterKnife.inject(this);
		tvCurVersion = (TextView) findViewById(R.id.tv_firmware_cur_version);
		tvNewVersion = (TextView) findViewById(R.id.tv_firmware_new_version);
		tvNewVersionTips = (TextView) findViewById(R.id.tv_firmware_new_version_tips);
		tvNewest = (TextView) findViewById(R.id.tv_firmware_newest);
		btnUpdate = (Button) findViewById(R.id.btn_firmware_update);
		btnUpdate.setOnClickListener(this);

		Intent intent = getIntent();
		// device is dereferenced in onClick, so the caller has to supply it whenever the update
		// button can be shown.
		device = (BleDevice) intent.getSerializableExtra("device");
		// Missing versions default to 0, which String.valueOf(float) renders as "0.0".
		curVersion = intent.getFloatExtra("current_version", 0);
		newVersion = intent.getFloatExtra("new_version", 0);
		haveNewVersion = intent.getBooleanExtra("have_new_version", false);
		String tips = intent.getStringExtra("new_version_tips");
		LogUtil.log(TAG + " init from:" + intent.getStringExtra("from") + ",device:" + device + ",cur:" + curVersion
				+ ",new:" + newVersion + ",have:" + haveNewVersion);

		tvCurVersion.setText(getString(R.string.firmware_version_, String.valueOf(curVersion)));
		// 有新版本时显示新版本、更新说明和升级按钮，否则显示已是最新版本
		int newVisible = haveNewVersion ? View.VISIBLE : View.GONE;
		tvNewVersion.setVisibility(newVisible);
		tvNewVersionTips.setVisibility(newVisible);
		btnUpdate.setVisibility(newVisible);
		// tvNewest follows need_to_hide, not haveNewVersion, so it can be visible together with
		// the update button.
		tvNewest.setVisibility(intent.getBooleanExtra("need_to_hide", false) ? View.GONE : View.VISIBLE);
		tvNewVersion.setText(getString(R.string.update_to, String.valueOf(newVersion)));
		// A null or empty tips string shows as blank text.
		tvNewVersionTips.setText(TextUtils.isEmpty(tips) ? "" : tips);
	}

	@Override
	public void onClick(View v) {
		if (v == btnUpdate) {
			Intent intent;
			// Wi-Fi设备(Nox2W、香薰灯W)和唤醒灯走Nox2W的升级，其他蓝牙设备走蓝牙升级
			if (device.deviceType == 12 || device.deviceType == 23 || device.deviceType == 30) {
				intent = new Intent(this, Nox2WUpgradeActivity.class);
				// The two targets take the device under different keys: EXTRA_DEVICE here and
				// "device" in the other branch.
				intent.putExtra(EXTRA_DEVICE, device);
			} else {
				intent = new Intent(this, UpgradeActivity.class);
				intent.putExtra("device", device);
			}
			// The same request code 1015 is matched in onActivityResult.
			startActivity4Result(intent, 1015);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1015 && resultCode == RESULT_OK && data != null) {
			// Keeps the old version if the result has no curVerCode. The update views are hidden
			// either way.
			curVersion = data.getFloatExtra("curVerCode", curVersion);
			tvCurVersion.setText(getString(R.string.firmware_version_, String.valueOf(curVersion)));
			tvNewVersion.setVisibility(View.GONE);
			tvNewVersionTips.setVisibility(View.GONE);
			btnUpdate.setVisibility(View.GONE);
			tvNewest.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
	}
}
