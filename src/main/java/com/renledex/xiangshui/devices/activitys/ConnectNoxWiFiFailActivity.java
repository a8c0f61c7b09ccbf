/*
 * Shown when the phone could not join the device's Wi-Fi on its own. It explains how to connect by
 * hand, offers a way into the system Wi-Fi settings, and moves on to NoxHandConfiguration2Activity
 * only once the current network's name has the expected prefix. init runs in a fixed order:
 * inflate the layout, fetch the WifiManager, find the views, attach the listeners, then fill the
 * UI, because each step uses what the one before it set up. The launching intent's extras are
 * passed on unchanged.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

/**
 * 连接Nox WiFi页面，如果WiFi连接失败，显示此页面
 *
 */
public class ConnectNoxWiFiFailActivity extends BaseActivity {
	
	private TextView tvTips;
	private Button btnGo2Set;//跳转到 WiFi 设置页
	private Button btnNextStep;//下一步，即进入下一页配网页面
	private ImageView ivPic;
	private WifiManager wifiManager;//wifi管理
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    ButterKnife.reset(this);
	}
	
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_nox_quickconfig1);
		ButterKnife.inject(this);
		// The manager comes from the application context, so it does not hold a reference to this
		// activity.
		this.wifiManager = (WifiManager) SleepaceApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		findView();
		initListener();
		initUI();
	}
	
	public void findView() {
		tvTips = (TextView) findViewById(R.id.tv_tips);
		ivPic = (ImageView) findViewById(R.id.iv_pic);
		btnGo2Set = (Button) findViewById(R.id.btn_go2setting);
		btnNextStep = (Button) findViewById(R.id.btn_next);
	}
	
	public void initListener() {
		// Both buttons go to this activity's onClick, which tells them apart by object reference.
		btnGo2Set.setOnClickListener(this);
		btnNextStep.setOnClickListener(this);
	}
	
	public void initUI() {
		mHeaderView.setTitle(getString(R.string.select_wifi_title));
		String tipStr = getString(R.string.select_wifi_tip_remind);
		tipStr = SleepUtil.appNamePlaceHolder(mContext, tipStr);
		tvTips.setText(tipStr);
		ivPic.setImageResource(R.drawable.device_pic_nox_choicewifi);
		SleepUtil.MeasureIv(ConnectNoxWiFiFailActivity.this, ivPic, R.drawable.device_pic_nox_choicewifi);
		
		btnGo2Set.setVisibility(View.VISIBLE);
		btnNextStep.setText(R.string.set_button_done_title);
		
		LogUtil.log(TAG + " initUI extras:" + getIntent().getExtras());
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnGo2Set) {
			// The settings screen opens only after the user confirms the warning dialog.
			DialogUtil.showWarningTips(ConnectNoxWiFiFailActivity.this, getString(R.string.nox_ap_reminder), getString(R.string.confirm), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent("android.settings.WIFI_SETTINGS");
						startActivity4I(intent);
					}
				});
		} else if (v == btnNextStep) {
			if(canNextStep()) {
				nextStep();
			} else {
				// Shown when canNextStep is false, for example when Wi-Fi is off or the phone is
				// on another network.
				DialogUtil.showWarningTips(ConnectNoxWiFiFailActivity.this, getString(R.string.connect_nox_wifi_fail, "Sleepace Nox ***"), getString(R.string.confirm));
			}
		}
	}
	
	/**
	 * 是否可以执行下一步
	 */
	private boolean canNextStep() {
		boolean result = false;
		if (NetUtils.isWifiConnected(mContext)) {
			WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
			// getSSID wraps a UTF-8 name in double quotes, so the quotes are removed before the
			// prefix test. A null SSID becomes empty and fails the test.
			String ssid = wifiInfo.getSSID()==null ? "" : wifiInfo.getSSID().replace("\"", "");
			LogUtil.log(TAG + " canNextStep ssid:" + ssid);
			if (ssid.startsWith("Sleepace Nox")) {
				result = true;
			}
		}
		return result;
	}
	
	private void nextStep() {
		WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
		String ssid = wifiInfo.getSSID()==null ? "" : wifiInfo.getSSID().replace("\"", "");
		LogUtil.log(TAG + " nextStep ssid:" + ssid);
		
		Intent intent = null;
		intent = new Intent (mContext, NoxHandConfiguration2Activity.class);
		Bundle extras = getIntent().getExtras();
		// The next screen receives exactly the extras this screen was started with.
		intent.putExtras(extras);
		startActivity4I(intent);
	}

}
