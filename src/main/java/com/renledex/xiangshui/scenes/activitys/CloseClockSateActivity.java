/*
 * Shows a tips page whose text is formatted with a device name string, and closes when the
 * header's left button is tapped.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;

/**
 * 关闭闹钟状态介绍页面
 */
public class CloseClockSateActivity extends BaseActivity {
	private HeaderView mHeadView;
	private TextView mTvTips;
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_close_clock_state);
		mHeadView = (HeaderView) findViewById(R.id.header);
		mTvTips = (TextView) findViewById(R.id.tv_tips);
		// The detail string is a format pattern whose placeholder receives the device name. Views
		// here are found by id rather than injected.
		String tempTips = String.format(getString(R.string.sa_snooze_detail), getString(R.string.device_name_ew201w));
		mTvTips.setText(tempTips);
		mHeadView.setLeftListener(new HeaderView.onClickLeftListener() {
			@Override
			public void onLeftClick(View view) {
				finish();
			}
		});
	}
	@Override
	public void onClick(View v) {
		
	}

}
