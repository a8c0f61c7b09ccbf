/*
 * Shows one friend's report. It reads the User passed under SynDataActivity.EXTRA_USER and titles
 * the header with that user's display name. It then hands the same User to a ReportFragment as an
 * argument, so the fragment loads that user's data instead of the current user's.
 */
package com.renledex.xiangshui.reports.activitys;

import android.os.Bundle;
import android.view.View;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.SynDataActivity;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.reports.fragments.ReportFragment;

/**
 * 好友的睡眠报告。同步页下载完好友数据后以 extra_user 打开，报告内容由 ReportFragment 读取本地数据
 */
public class FriendReportActivity extends BaseActivity {

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_friend_report);
        User user = (User) getIntent().getSerializableExtra(SynDataActivity.EXTRA_USER);
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(user.getDisplayName());
        // Runs only on first creation. After recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second report.
        if (savedInstanceState == null) {
            ReportFragment fragment = new ReportFragment();
            Bundle args = new Bundle();
            args.putSerializable(SynDataActivity.EXTRA_USER, user);
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.friend_report_fl_content, fragment).commit();
        }
    }

    @Override
    public void onClick(View v) {
    }
}
