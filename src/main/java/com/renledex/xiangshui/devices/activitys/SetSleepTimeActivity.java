/*
 * Asks the user to place the device and set its monitoring time, or to keep the default settings.
 * The BleDevice from the "device" extra names the device in the tip and picks the placement
 * picture. "Set" forwards all extras to SleepTimeActivity. "Use default" may release the BLE
 * connection, then returns to the device list or the main screen based on the stored entry-source
 * key. The back key is swallowed, so one of these two choices must be taken.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

public class SetSleepTimeActivity extends BaseActivity {

    private ImageView ivPic;
    private TextView tvTips;
    private Button btnSetTime;
    private TextView tvUseDefault;
    private BleDevice bleDevice;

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
        initData();
        findView();
        initListener();
        initUI();
    }

    private void initData() {
        // The extra must be present, because initUI reads bleDevice.deviceType right away.
        bleDevice = (BleDevice) getIntent().getSerializableExtra("device");
    }

    public void findView() {
        tvTips = (TextView) findViewById(R.id.tv_tips);
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        btnSetTime = (Button) findViewById(R.id.set_now);
        tvUseDefault = (TextView) findViewById(R.id.tv_later_on);
    }

    public void initListener() {
        btnSetTime.setOnClickListener(this);
        tvUseDefault.setOnClickListener(this);
    }

    public void initUI() {
        mHeaderView.setTitle(getString(R.string.set_position));
        tvTips.setText(String.format(getString(R.string.tips_set_position), SleepUtil.getDeviceTypeName(bleDevice.deviceType)));
        // Type 10 shows its own placement picture, and types 16 and 17 share a picture scaled to
        // the screen width; any other type keeps the layout image.
        if(bleDevice.deviceType == 10){
            ivPic.setImageResource(R.drawable.device_pic_dot_placedot);
        }else if(bleDevice.deviceType == 16 || bleDevice.deviceType == 17){
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.device_pic_dot2_placedot2);
            int h = bitmap.getHeight();
            int w = bitmap.getWidth();
            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int phoneW = manager.getDefaultDisplay().getWidth();
            // Width-fit scale, applied to the height; for example, a 720x480 bitmap on a
            // 1080px-wide screen gives 1080 / 720.5 ≈ 1.499, so the height becomes (int)(480 ×
            // 1.499) = 719.
            double scale = phoneW / (w + 0.5);
            int wh = (int)(h * scale);
            ViewGroup.LayoutParams params = ivPic.getLayoutParams();
            params.width = phoneW;
            params.height = wh;
            ivPic.setImageBitmap(bitmap);
        }
        btnSetTime.setText(R.string.set_monite_time);
        tvUseDefault.setText(R.string.use_default_setting);
    }

    @Override
    public void onClick(View v) {
        if (v == btnSetTime) {
            Intent intent = new Intent(mContext,
                    SleepTimeActivity.class);
            // Passes every incoming extra on, so SleepTimeActivity gets the same device.
            intent.putExtras(getIntent().getExtras());
            startActivity4I(intent);
        } else if (v == tvUseDefault) {
            LogUtil.log(TAG + " goBack nox:" + GlobalInfo.user.hasNox());
            releaseBle();
            // Returns to the device list when the stored source is the list, or when no source is
            // stored; otherwise goes to the main screen.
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

    private void releaseBle(){
        // The BLE connection is closed only when the sleep helper type is 2; for any other type it
        // stays open.
        short sleepHelperType = SceneUtils.getSleepHelpDeviceType(100);
        if(sleepHelperType == 2){
            DeviceManager manager = DeviceManager.getManager(mContext, bleDevice);
            manager.disconnect();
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
