/*
 * Shows the placement picture and tip for the second step of adding the device. Next opens
 * SearchBleDeviceActivity with every extra this screen was started with. init runs the setup in a
 * fixed order: the layout must be set and injected before findView, and the listener and UI setup
 * use the views that findView fills.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;

/**
 * 添加精灵第二步：放置精灵，下一步进入蓝牙搜索
 */
public class AddMilkyStep2Activity extends BaseActivity {

    private ImageView ivPic;
    private TextView tvTips;
    private Button btnNext;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Base teardown runs first, then the ButterKnife bindings for this activity are released.
        ButterKnife.reset(this);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_milky_step2);
        ButterKnife.inject(this);
        // Must run before initListener and initUI, which dereference ivPic, tvTips and btnNext.
        findView();
        initListener();
        initUI();
    }

    public void findView() {
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        tvTips = (TextView) findViewById(R.id.tv_tips);
        btnNext = (Button) findViewById(R.id.btn_next);
    }

    public void initListener() {
        btnNext.setOnClickListener(this);
    }

    public void initUI() {
        mHeaderView.setTitle(R.string.set_position);
        ivPic.setImageResource(R.drawable.device_pic_dot_placedot);
        tvTips.setText(R.string.add_milky_step2_tips);
    }

    @Override
    public void onClick(View v) {
        if (v == btnNext) {
            // Reached only from the Next button; no other view is given this listener.
            Intent intent = new Intent(mContext, SearchBleDeviceActivity.class);
            // deviceType等参数原样传给搜索页
            intent.putExtras(getIntent().getExtras());
            startActivity4I(intent);
        }
    }
}
