/*
 * Screen that adds an eye-mask patch to the account. It shows the product picture, a tip and a
 * title built from the device type, and the add button starts the shared bind task. The type comes
 * from the intent, and 18 is used when the caller sets none.
 */
package com.renledex.xiangshui.devices.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SleepUtil;

/**
 * 添加眼罩贴片(18)：它不与手机连接，直接绑定到帐号。没有硬件id，同手机一样以用户id作设备id
 */
public class PatchActivity extends BaseActivity {

    private ImageView ivPic;
    private TextView tvTips;
    private Button btnAdd;
    private short deviceType;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_patch);
        ButterKnife.inject(this);
        // deviceType drives both the header title in initUI and the type sent by the bind task, so
        // they always agree.
        deviceType = getIntent().getShortExtra("deviceType", (short) 18);
        findView();
        initListener();
        initUI();
    }

    public void findView() {
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        tvTips = (TextView) findViewById(R.id.tv_tips);
        btnAdd = (Button) findViewById(R.id.btn_add);
    }

    public void initListener() {
        btnAdd.setOnClickListener(this);
    }

    public void initUI() {
        mHeaderView.setTitle(SleepUtil.getProductName(deviceType));
        ivPic.setImageResource(R.drawable.device_pic_yanzhao_monitor);
        tvTips.setText(R.string.hp_intr2);
    }

    @Override
    public void onClick(View v) {
        if (v == btnAdd) {
            // Each tap starts a new BindTask from NoxHandConfiguration2Activity, which handles the
            // binding. The current user's numeric id, as a string, fills the device-id argument.
            new NoxHandConfiguration2Activity.BindTask(this, String.valueOf(GlobalInfo.user.getUserId()), deviceType,
                    SleepUtil.getProductName(deviceType)).execute();
        }
    }
}
