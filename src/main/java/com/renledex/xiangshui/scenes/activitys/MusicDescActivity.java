/*
 * Shows a SleepMusic's name as both header title and label, plus its musicDescribe text, read
 * under the key SelectClockMusicWithXimalayaActivity.EXTRA_MUSIC. Without that extra the views
 * keep their layout contents.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.SleepMusic;

/**
 * 设备音乐的介绍
 */
public class MusicDescActivity extends BaseActivity {

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_music_desc);
		ButterKnife.inject(this);
		SleepMusic music = (SleepMusic) getIntent().getSerializableExtra(SelectClockMusicWithXimalayaActivity.EXTRA_MUSIC);
		if (music != null) {
			mHeaderView.setTitle(music.name);
			((TextView) findViewById(R.id.tv_music_desc_name)).setText(music.name);
			((TextView) findViewById(R.id.tv_music_desc)).setText(music.musicDescribe);
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
	}
}
