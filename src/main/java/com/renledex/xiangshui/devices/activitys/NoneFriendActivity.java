/*
 * Stands in for the ranking list when there are no friends, with one button that opens
 * FriendCenterActivity and closes this screen.
 */
package com.renledex.xiangshui.devices.activitys;

import android.os.Bundle;
import android.view.View;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.mine.activitys.FriendCenterActivity;

/**
 * 还没有好友时代替排行榜显示，引导去好友中心添加好友
 */
public class NoneFriendActivity extends BaseActivity {

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_none_friend);
        // The header is looked up by hand because this screen does no ButterKnife injection, and
        // it must be assigned before its title is set.
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(R.string.ranking_list);
        findViewById(R.id.none_friend_btn_add).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // v is not checked because the add button is the only view given this listener. finish
        // keeps this screen off the back stack.
        startActivity(FriendCenterActivity.class);
        finish();
    }
}
