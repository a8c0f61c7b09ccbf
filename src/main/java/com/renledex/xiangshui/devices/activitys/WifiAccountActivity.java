/*
 * Collects the SSID of the Wi-Fi network the phone is on and a password typed by the user, makes
 * sure there is a BLE link to the device passed in the intent, and returns both values to the
 * caller. mResultCode starts as RESULT_CANCELED and becomes RESULT_OK only when the device is
 * already connected or the callback reports CONNECTED. The overridden finish() packages SSID and
 * password whatever the code is. The callback is registered in onResume and removed in onPause,
 * and mShowConnectedStatus lets it react only to connection attempts started from this screen.
 */
package com.renledex.xiangshui.devices.activitys;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;

/**
 * 设置连接的wifi帐号
 */
public class WifiAccountActivity extends BaseActivity {
    public static final String EXTRA_SSID = "extra_ssid";
    public static final String EXTRA_PSW = "extra_psw";

    @InjectView(R.id.btn_next)
    Button mBtnSubmit;
    @InjectView(R.id.et_wifi_pwd)
    EditText mEtWifiPwd;
    @InjectView(R.id.tv_cur_wifi)
    TextView mTvCurWifi;
    @InjectView(R.id.im_password_visible)
    ImageView mImPswVisable;
    /**
     * Set true only when this screen starts a BLE connect; the callback acts only while it is true
     * and clears it on the first CONNECTED, DISCONNECT or non-BLE outcome.
     */
    private boolean mShowConnectedStatus;
    /**
     * Returned by finish(); only a confirmed BLE connection changes it to RESULT_OK.
     */
    int mResultCode = Activity.RESULT_CANCELED;
    private Nox2WManager mManager;
    private BleDevice mBleDevice;
    /**
     * Limits the disconnect failure dialog to one per connect attempt.
     */
    private boolean isShowDisconnectTip;

    @Override
    public void showLoading() {
        super.showLoading();
        isShowDisconnectTip = false;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_wifi_account);
        ButterKnife.inject(this);
        mHeaderView.setTitle(getString(R.string.configure_wifi));
        mBleDevice = (BleDevice) getIntent().getSerializableExtra("extra_device");
        // The device is required; without it the screen cannot reach a manager, so init fails with
        // an exception.
        if (mBleDevice == null) {
            throw new RuntimeException(TAG + "  蓝牙设备为空，无法初始化");
        }
        mManager = (Nox2WManager) DeviceManager.getManager(mContext, mBleDevice);
        // For any device type other than 30, the manager's existing link is dropped on a
        // background thread, so the next-button press starts a fresh BLE connect; type 30 keeps
        // its current link.
        if(mBleDevice.deviceType != 30)
        new Thread(){
            @Override
            public void run() {
                super.run();
                mManager.disconnect();
            }
        }.start();
        mBtnSubmit.setEnabled(false);
        mEtWifiPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables submit only for passwords of at least 8 characters: 7 characters give
                // false, 8 give true.
                mBtnSubmit.setEnabled(s.length() > 7 );
            }
        });
        // The password starts masked with the visibility icon unselected; the toggle in onClick
        // flips both together.
        mImPswVisable.setSelected(false);
        mEtWifiPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and removing in onPause means state changes reach the screen only while
        // it is in the foreground; the SSID is re-read on each resume, so a network change made
        // elsewhere is picked up.
        mManager.registCallBack(mCallback, TAG);
        getWifiInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mManager.unRegistCallBack(mCallback);
    }

    private void getWifiInfo() {
        // Without a Wi-Fi connection the label shows the not-found text and is disabled, since
        // there is no SSID to send.
        if (NetUtils.getNetworkType(mContext) != NetUtils.NetworkType.NETTYPE_WIFI) {
            mTvCurWifi.setText(R.string.wifi_unfound);
            mTvCurWifi.setEnabled(false);
        } else {
            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo(); //获取当前wifi名称
            String ssid = null;
            if(wifiInfo != null)
            ssid = wifiInfo.getSSID();
            LogUtil.log(TAG + " initUI ssid:" + ssid + ",wifiInfo:" + wifiInfo);
            if (!TextUtils.isEmpty(ssid)) {
                // getSSID wraps a readable name in double quotes, so "Home" with quotes becomes
                // Home before display and before finish() copies it.
                ssid = ssid.replace("\"", "");
            }
            mTvCurWifi.setText(ssid);
            mTvCurWifi.setEnabled(true);
        }
    }

    @Override
    @OnClick({R.id.btn_next, R.id.im_password_visible})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Checked again at submit because the network may have changed since the label was
                // filled.
                if (NetUtils.getNetworkType(mContext) != NetUtils.NetworkType.NETTYPE_WIFI) {
                    DialogUtil.showTips(mContext, R.string.wifi_not_connected);
                    return;
                }
                // Already connected means the result can be returned at once; otherwise a BLE
                // connect starts and the callback decides how the screen ends.
                if (mManager.isBluetoothOpen()) {// 如果蓝牙开启
                    if(!mManager.isConnected()){
                        mManager.connectDevice(DeviceManager.ConnectType.BLE);
                        mShowConnectedStatus = true;
                        showLoading();
                    }else{
                        mResultCode = Activity.RESULT_OK;
                        finish();
                    }
                } else {
                    // Bluetooth is off, so the system is asked to enable it; the same request code
                    // is matched in onActivityResult.
                    Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enabler, 2457);
                }
                break;
            case R.id.im_password_visible:
                mImPswVisable.setSelected(!mImPswVisable.isSelected());
                // Selected shows plain text, unselected masks it.
                if (mImPswVisable.isSelected())
                    mEtWifiPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                else
                    mEtWifiPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                // Keeps the cursor at the end of the text after the transformation changes.
                mEtWifiPwd.setSelection(mEtWifiPwd.getText().length());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an accepted enable request continues with the connect; a refusal leaves the screen
        // waiting.
        if (requestCode == 2457 && resultCode == Activity.RESULT_OK) {
            mManager.connectDevice(DeviceManager.ConnectType.BLE);
            mShowConnectedStatus = true;
            showLoading();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // Every call to finish(), including the callback's, ends here, so the result always
        // carries the current label text and trimmed password; the caller must check the result
        // code.
        hideLoading();
        String psw = mEtWifiPwd.getText().toString().trim();
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SSID, mTvCurWifi.getText().toString().trim());
        intent.putExtra(EXTRA_PSW, psw);
        LogUtil.logE(TAG + "   设置SSID:" + mTvCurWifi.getText());
        setResult(mResultCode, intent);
        super.finish();
    }

    /**
     * Reacts to connection state only while mShowConnectedStatus is set; data callbacks are
     * ignored.
     */
    BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String devNo, CONNECTION_STATE connectionState) {
            LogUtil.logE(TAG + "   状态回调：" + connectionState + "mShowConnectedStatus:" + mShowConnectedStatus);
            // Posted to the UI thread because the handling touches views, dialogs and finish().
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mShowConnectedStatus) {
                        // A connect type other than BLE only clears the flag, so a later BLE event
                        // is ignored.
                        if (mManager.mConnectType != DeviceManager.ConnectType.BLE) {
                            mShowConnectedStatus = false;
                        } else {// 蓝牙状态回调
                            if (connectionState == CONNECTION_STATE.CONNECTED){
                                mShowConnectedStatus = false;
                                mResultCode = Activity.RESULT_OK;
                                finish();
                                hideLoading();
                            }else if(connectionState == CONNECTION_STATE.DISCONNECT){
                                if (!isShowDisconnectTip) {
                                    mShowConnectedStatus = false;
                                    isShowDisconnectTip = true;
                                    // Device type 30 gets an error dialog whose button opens a
                                    // help page in WebViewActivity; other types get the generic
                                    // connect-fail dialog.
                                    if (mBleDevice.deviceType == 30) {
                                        String title = getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName(mBleDevice.deviceType));
                                        String content = getString(R.string.device_w_ble_connect_failed_tip, SleepUtil.getDeviceTypeName(mBleDevice.deviceType));
                                        DialogUtil.showErrorMsgDialog(WifiAccountActivity.this, title, content, new View.OnClickListener(){
                                            @Override
                                            public void onClick(View v) {
                                                // 显示失败帮助页面
                                                String url = SleepUtil.getDescUrl("wakeup_ew1w_add_fail");
                                                Intent intent = new Intent(WifiAccountActivity.this, WebViewActivity.class);
                                                intent.putExtra("extra_describe_url", true);
                                                intent.putExtra("extra_url", url);
                                                intent.putExtra("extra_need_host", false);
                                                intent.putExtra("extra_show", false);
                                                startActivity(intent);
                                            }
                                        });
                                    } else {
                                        DialogUtil.showConnectFailDialg(mBleDevice.deviceType, WifiAccountActivity.this);
                                    }
                                }
                                // Loading is hidden on every DISCONNECT, even one after the dialog
                                // was already shown; states other than CONNECTED and DISCONNECT
                                // leave it showing.
                                hideLoading();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onDataCallback(CallbackData callbackData) {

        }
    };
}
