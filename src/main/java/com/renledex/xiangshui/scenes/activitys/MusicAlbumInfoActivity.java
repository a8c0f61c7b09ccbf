/*
 * Fills an album page from the Album parcelable under extra_album: the title in the header and in
 * a label, the large cover loaded with Picasso, the track count and the intro. Without an album
 * the layout stays as inflated.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.os.Bundle;
import android.view.View;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.squareup.picasso.Picasso;
import com.ximalaya.ting.android.opensdk.model.album.Album;

/**
 * 喜马拉雅专辑的介绍：封面、名称、声音数和简介
 */
public class MusicAlbumInfoActivity extends BaseActivity {

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_music_album_info);
		ButterKnife.inject(this);
		// An early return leaves every view with its layout contents.
		Album album = getIntent().getParcelableExtra("extra_album");
		if (album == null) {
			return;
		}
		mHeaderView.setTitle(album.getAlbumTitle());
		ImageView ivCover = (ImageView) findViewById(R.id.iv_album_info_cover);
		// The load is skipped for an empty URL, which keeps the layout's image. A failed load
		// shows discovery_pic_musicpic_unloading.
		if (!TextUtils.isEmpty(album.getCoverUrlLarge())) {
			Picasso.with(this).load(album.getCoverUrlLarge()).error(R.drawable.discovery_pic_musicpic_unloading).into(ivCover);
		}
		((TextView) findViewById(R.id.tv_album_info_title)).setText(album.getAlbumTitle());
		((TextView) findViewById(R.id.tv_album_info_count)).setText(getString(R.string.music_count_, String.valueOf(album.getIncludeTrackCount())));
		((TextView) findViewById(R.id.tv_album_info_intro)).setText(album.getAlbumIntro());
	}

	/**
	 * No view on this screen is wired to this handler.
	 */
	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
	}
}
