/*
 * Offers a single start button whose click opens the main page with the two extras and closes this
 * page.
 */
package com.renledex.xiangshui.splash.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;

/**
 * 注册后的引导页。进入主页时带上 go_to_device，主页随即打开添加设备页，
 * 添加设备流程据 extra_from=GuideActivity 认出这是注册流程
 */
public class GuideActivity extends BaseActivity {

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_guide);
        findViewById(R.id.user_guide_btn_start).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, MainActivity.class);
        // Uses the base class's TAG as the value of "extra_from".
        intent.putExtra("extra_from", TAG);
        intent.putExtra("go_to_device", true);
        startActivity4I(intent);
        // Finishing here keeps the back button from returning to the guide.
        finish();
    }
}
