/*
 * Offers to set up auto start for the device passed in the "device" extra, now or later. "Set now"
 * forwards all incoming extras to AutoStartActivity. "Later" may disconnect the BLE device, then
 * returns to the device list or the main screen based on the entry-source key that
 * SelectDeviceActivity2 stores. The back key is swallowed, so the user must pick one of these two
 * choices.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

public class SetAutoStartActivity extends BaseActivity {

    private ImageView ivPic;
    private TextView tvTips;
    private Button btnSetAutoStart;
    private TextView tvLaterOn;
    private Device device;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_set_sleephelper_model);
        ButterKnife.inject(this);
        // The extra must be present, because initUI reads device.deviceType right away.
        device = (Device) getIntent().getSerializableExtra("device");
        findView();
        initListener();
        initUI();
    }

    public void findView() {
        tvTips = (TextView) findViewById(R.id.tv_tips);
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        btnSetAutoStart = (Button) findViewById(R.id.set_now);
        tvLaterOn = (TextView) findViewById(R.id.tv_later_on);
    }

    public void initListener() {
        btnSetAutoStart.setOnClickListener(this);
        tvLaterOn.setOnClickListener(this);
    }

    public void initUI() {
        mHeaderView.setTitle(getString(R.string.title_set_auto_start));
        String tips  = getString(R.string.device_m_auto_start_tip1, SleepUtil.getDeviceTypeName(device.deviceType));
        tvTips.setText(tips);
            // The same picture is shown for every device type.
            int picId = R.drawable.device_pic_reston_setmonitortime_cn;
            ivPic.setImageResource(picId);
        btnSetAutoStart.setText(R.string.set_now);
        // Anti-aliasing makes the paint draw the "later" text with smoothed edges.
        tvLaterOn.getPaint().setAntiAlias(true);
    }

    @Override
    public void onClick(View v) {
        if (v == btnSetAutoStart) {
            Intent intent = new Intent(mContext,
                    AutoStartActivity.class);
            // Forwarding every extra lets AutoStartActivity receive the same device this screen
            // received.
            intent.putExtras(getIntent().getExtras());
            startActivity4I(intent);
        } else if (v == tvLaterOn) {
            // The same extra is read again as BleDevice, so the cast requires the device to be a
            // BLE one.
            BleDevice bleDevice = (BleDevice) getIntent().getSerializableExtra("device");
            short sleepHelperType = SceneUtils.getSleepHelpDeviceType(100);
            LogUtil.log(TAG + " goBack hasNox:" + GlobalInfo.user.hasNox() + ",sleepHelperType:" + sleepHelperType);
            // The connection is closed only when the sleep helper type counts as Nox1; otherwise
            // it stays open.
            if(DeviceType.isNox1(sleepHelperType)){
                DeviceManager manager = DeviceManager.getManager(mContext, bleDevice);
                manager.disconnect();
            }
            // The device-list marker is used when no source is stored.
            if (mSp.getString("add_device_from_key", "add_device_from_add_device_list")
                    .equals("add_device_from_add_device_list")) { // 从添加设备列表中进入绑定界面
                        BindResultDialog.goDeviceActivity(this, true);
            } else {
                BindResultDialog.goMainActivity(this);
            }
            // Closes this screen after the next one is started, so the blocked back key never
            // leads back here.
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Swallowing back leaves the two buttons as the only way out.
            return true; // 屏蔽back键
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
