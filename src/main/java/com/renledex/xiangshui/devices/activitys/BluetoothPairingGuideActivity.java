/*
 * Guides the user through pairing a device over Bluetooth. It shows a picture and reminder text
 * chosen by the device type passed in the intent, and opens the system Bluetooth settings on
 * "next". On "paired" it returns to the device screen or the main screen, judged by the intent's
 * "extra_from" tag. The header's back button and the back key instead choose the destination from
 * a stored preference, so the two ways out can lead to different screens.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

public class BluetoothPairingGuideActivity extends BaseActivity{

    @InjectView(R.id.iv_pic)
    ImageView ivPic;
    @InjectView(R.id.tv_tips)
    TextView tvTips;

    Device mDeivce;
    String mExtraFrom;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device_bluetooth_pairing_guide);
        ButterKnife.inject(this);
        // The device is required: without "extra_device" init throws below, so every caller must
        // supply it.
        mDeivce = (Device) getIntent().getSerializableExtra("extra_device");
        mExtraFrom = getIntent().getStringExtra("extra_from");
        if(null == mDeivce){
            throw new RuntimeException("使用 BluetoothPairingGuideActivity 需要传入设备信息");
        }
        // The default is the Chinese picture for type 11, so any type other than 11 or 30 shows
        // that picture in either language.
        int picId = R.drawable.device_pic_nox2_connect_bluetooth_cn;
        if(LanguageUtil.isChiness()){
            if(mDeivce.deviceType == 11){
                picId = R.drawable.device_pic_nox2_connect_bluetooth_cn;
            } else if(mDeivce.deviceType == 30){
                picId = R.drawable.ew201w_pic_course_bluetooth_cn;
            }
        } else{
            if(mDeivce.deviceType == 11){
                picId = R.drawable.device_pic_nox2_connect_bluetooth;
            } else if(mDeivce.deviceType == 30){
                picId = R.drawable.ew201w_pic_course_bluetooth_en;
            }
        }
        ivPic.setImageResource(picId);
        String tempTips = "";
        String placeHolderName = "";
        String formatStr = "";
        // Every branch uses the same reminder string and only the Bluetooth name differs. Types 24
        // and 30 each get their own name, and every other type falls back to the third. The name
        // is formatted into the text after appNamePlaceHolder has rewritten it.
        if (mDeivce.deviceType == 24){
            tempTips = getString(R.string.ble_match_reminder);
            placeHolderName = SleepUtil.appNamePlaceHolder(mContext, tempTips);
            formatStr = String.format(placeHolderName, getString(R.string.sa1001_2_ble_name));
            tvTips.setText(formatStr);
        } else if(mDeivce.deviceType == 30){
            tempTips = getString(R.string.ble_match_reminder);
            placeHolderName = SleepUtil.appNamePlaceHolder(mContext, tempTips);
            formatStr = String.format(placeHolderName, getString(R.string.ble_music_name_ew201w));
            tvTips.setText(formatStr);
        }else {
            tempTips = getString(R.string.ble_match_reminder);
            placeHolderName = SleepUtil.appNamePlaceHolder(mContext, tempTips);
            formatStr = String.format(placeHolderName, getString(R.string.sn902b_ble_name));
            tvTips.setText(formatStr);
        }

        // The header's left button takes the same route as the hardware back key.
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                goBack();
            }
        });
    }

    @OnClick({R.id.btn_next, R.id.tv_paired})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                openSetting();
                break;
            case R.id.tv_paired:
                // Uses the intent's origin tag, while goBack uses the saved preference. Coming
                // from the add-device list leads to DeviceActivity, and any other origin leads to
                // MainActivity on tab 1. Both pass the device type and origin along, and CLEAR_TOP
                // removes any screens above an existing instance of the target.
                if(mExtraFrom.equals("add_device_from_add_device_list")){
                    Intent intent = new Intent(this,DeviceActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("device_type_key",mDeivce.deviceType);
                    intent.putExtra("extra_from",mExtraFrom);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(this,MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("tab", 1);
                    intent.putExtra("device_type_key",mDeivce.deviceType);
                    intent.putExtra("extra_from",mExtraFrom);
                    startActivity(intent);
                }
                // Closing the guide keeps back from the destination from returning here.
                finish();
                break;
        }
    }

    private void openSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no activity handles the settings action, or the start fails for another reason, the
        // error is only printed and the guide stays open.
        try {
            BluetoothPairingGuideActivity.this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理返回按钮监听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // goBack finishes this activity before the default key handling runs.
        if(keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goBack() {
            // With no stored value the origin defaults to the add-device list, so the device
            // screen is the fallback destination.
            String addDeviceFrom = mSp.getString("add_device_from_key", "add_device_from_add_device_list");
            LogUtil.eThrowable(TAG, "goBack================== addDeviceFrom:" + addDeviceFrom);
            if (addDeviceFrom.equals("add_device_from_add_device_list")) {
                BindResultDialog.goDeviceActivity(BluetoothPairingGuideActivity.this, true);
            } else {
                BindResultDialog.goMainActivity(BluetoothPairingGuideActivity.this);
            }
            finish();
    }
}
