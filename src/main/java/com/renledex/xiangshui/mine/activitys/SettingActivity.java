/*
 * Builds the settings screen: two SettingItem rows open the account manager and about screens, and
 * a switch is bound to a boolean preference. The switch takes its starting state from the shared
 * preferences. Each change is committed and then broadcast so screens already open can react.
 */
package com.renledex.xiangshui.mine.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.utils.Constants;

/**
 * 设置：账号管理、关于，以及锁屏时是否显示在最前（BaseActivity 据此设置窗口标志）
 */
public class SettingActivity extends BaseActivity {

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting);
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(R.string.setting_title);
        SettingItem account = (SettingItem) findViewById(R.id.setting_item_account);
        account.setTitle(getString(R.string.setting_account));
        account.setOnClickListener(this);
        SettingItem about = (SettingItem) findViewById(R.id.setting_item_about);
        about.setTitle(getString(R.string.setting_about));
        about.setOnClickListener(this);

        SlipButton keepFront = (SlipButton) findViewById(R.id.setting_sb_keep_front);
        // Defaults to off when the key has never been stored.
        keepFront.setChecked(mSp.getBoolean(Constants.SP_KEY_KEEP_ACTIVITY_FRONT, false));
        keepFront.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(SlipButton button, boolean checked) {
                // Committed before the broadcast so receivers that read the preference see the new
                // value.
                mSp.edit().putBoolean(Constants.SP_KEY_KEEP_ACTIVITY_FRONT, checked).commit();
                // 通知已打开的页面重新设置窗口
                sendBroadcast(new Intent("brocast_keep_activity_front_change"));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both rows share this handler and are told apart by view id; any other id does nothing.
        switch (v.getId()) {
            case R.id.setting_item_account:
                startActivity(AccountManagerActivity.class);
                break;
            case R.id.setting_item_about:
                startActivity(AboutActivity.class);
                break;
        }
    }
}
