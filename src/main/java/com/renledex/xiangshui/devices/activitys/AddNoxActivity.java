/*
 * Collects the home network, encryption flag and password for the device, then starts
 * ConnectNoxWiFiFailActivity with the incoming extras plus "ssid", "safeWayIdx" and "psw". The
 * network defaults to the phone's current Wi-Fi. Picking one in WifiListActivity overwrites mSsid
 * and mSafeWayIdx and clears the password. showWifi is the one place that turns these two fields
 * into the label text and the password field's enabled state, so it runs after each change.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;

/**
 * 添加Nox(WiFi)第一步：选择Nox要连接的家庭WiFi(WifiListActivity)并输入密码，
 * 下一步进入连接Nox热点页面(ConnectNoxWiFiFailActivity)，参数原样带下去
 */
public class AddNoxActivity extends BaseActivity {

    /**
     * Matched in onActivityResult to pick out the WifiListActivity result.
     */
    private static final int REQUEST_CODE_SELECT_WIFI = 100;
    private ImageView ivPic;
    private TextView tvWifiName;
    private EditText etPsw;
    private Button btnNext;
    private String mSsid;
    /** 1:WPA/WEP加密 0:不加密 */
    private int mSafeWayIdx = 1;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_nox);
        ButterKnife.inject(this);
        findView();
        initListener();
        initUI();
    }

    public void findView() {
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        tvWifiName = (TextView) findViewById(R.id.tv_wifi_name);
        etPsw = (EditText) findViewById(R.id.et_psw);
        btnNext = (Button) findViewById(R.id.btn_next);
    }

    public void initListener() {
        tvWifiName.setOnClickListener(this);
        btnNext.setOnClickListener(this);
    }

    public void initUI() {
        mHeaderView.setTitle(R.string.configure_wifi);
        ivPic.setImageResource(R.drawable.device_pic_nox_quicksetting);
        // 手机当前连着的WiFi(不是Nox热点)作为默认
        if (NetUtils.isWifiConnected(mContext)) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Strips the double quotes that wrap the reported SSID. A missing info or SSID gives
            // "", which leaves mSsid empty, so the label keeps the select prompt.
            String ssid = wifiInfo == null || wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID().replace("\"", "");
            // Skips the device's own hotspot names and the placeholder the system reports when the
            // name is hidden, so only a usable home network becomes the default.
            if (!ssid.startsWith("Sleepace Nox") && !"<unknown ssid>".equals(ssid)) {
                mSsid = ssid;
            }
        }
        showWifi();
    }

    private void showWifi() {
        // With no SSID the label shows the select-Wi-Fi prompt text, which doubles as the tip
        // shown when Next is pressed too early.
        tvWifiName.setText(TextUtils.isEmpty(mSsid) ? getString(R.string.title_select_wifi) : mSsid);
        etPsw.setEnabled(mSafeWayIdx == 1);
    }

    @Override
    public void onClick(View v) {
        if (v == tvWifiName) {
            startActivity4Result(WifiListActivity.class, REQUEST_CODE_SELECT_WIFI);
        } else if (v == btnNext) {
            String psw = etPsw.getText().toString();
            // Checks run in order: a network must be chosen first, and a password is required only
            // when mSafeWayIdx is 1.
            if (TextUtils.isEmpty(mSsid)) {
                DialogUtil.showTips(mContext, R.string.title_select_wifi);
                return;
            }
            if (mSafeWayIdx == 1 && TextUtils.isEmpty(psw)) {
                DialogUtil.showTips(mContext, R.string.add_nox_psw_empty);
                return;
            }
            Intent intent = new Intent(mContext, ConnectNoxWiFiFailActivity.class);
            intent.putExtras(getIntent().getExtras());
            intent.putExtra("ssid", mSsid);
            intent.putExtra("safeWayIdx", mSafeWayIdx);
            // For an open network any typed text is dropped, so psw is "" whenever safeWayIdx is
            // 0.
            intent.putExtra("psw", mSafeWayIdx == 1 ? psw : "");
            startActivity4I(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SELECT_WIFI && resultCode == RESULT_OK && data != null) {
            mSsid = data.getStringExtra("ssid");
            // A result without "safeWayIdx" falls back to 1, meaning encrypted.
            mSafeWayIdx = data.getIntExtra("safeWayIdx", 1);
            LogUtil.log(TAG + " select wifi ssid:" + mSsid + ",safeWayIdx:" + mSafeWayIdx);
            // The old password belonged to the previous network, so it is cleared before showWifi
            // re-enables or disables the field.
            etPsw.setText("");
            showWifi();
        }
    }
}
