/*
 * Shows two buttons and opens the login or register screen from a single click handler that
 * switches on the view id.
 */
package com.renledex.xiangshui.splash.activities;

import android.os.Bundle;
import android.view.View;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;

/**
 * 欢迎页：首次使用（没有登录过且有网络）时由启动页打开，进入登录或注册
 */
public class WelcomActivity extends BaseActivity {

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_welcom);
        findViewById(R.id.welcom_btn_login).setOnClickListener(this);
        findViewById(R.id.welcom_btn_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids other than the two buttons match no case and do nothing.
        switch (v.getId()) {
            case R.id.welcom_btn_login:
                startActivity(LoginActivity.class);
                break;
            case R.id.welcom_btn_register:
                startActivity(RegisterActivity.class);
                break;
        }
    }
}
