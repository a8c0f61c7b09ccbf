/*
 * Builds an album list for scene 100 from two requests sent together. REQ_COLLECTIONS returns the
 * user's collection records and REQ_RECOMMEND the recommended albums. Both responses are parsed
 * into albums by musicCollectionsCallBack, and refreshList puts collected albums first, then
 * recommended albums with no collection record. Tapping a row opens AlbumDetailActivity with the
 * album's collect flag and seqid, and a RESULT_OK return reloads both lists. Records and collected
 * albums are also stored in mSp through MusicUtils.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.scenes.music.Constants;
import com.renledex.xiangshui.scenes.music.MusicCommon;
import com.renledex.xiangshui.scenes.music.MusicDataCallback;
import com.renledex.xiangshui.scenes.music.vo.Collection;
import com.renledex.xiangshui.scenes.music.vo.DataResponse;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.squareup.picasso.Picasso;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.BatchAlbumList;

import java.util.ArrayList;
import java.util.List;

/**
 * 喜马拉雅专辑：收藏的专辑在前，推荐的专辑在后；点击进入专辑详情(AlbumDetailActivity)播放和收藏
 */
public class MusicXiMaLaYaActivity extends BaseNetActivity {
	/**
	 * Request ids matched in onHttpCallback. REQ_ALBUM_DETAIL tags the detail screen's result.
	 */
	private static final int REQ_RECOMMEND = 1027;
	private static final int REQ_COLLECTIONS = 1028;
	private static final int REQ_ALBUM_DETAIL = 1041;
	/**
	 * Scene id sent with both list requests and passed on to the detail screen.
	 */
	private static final int SCENE_ID = 100;

	private ListView lvAlbum;
	private TextView tvNoNet;
	private AlbumAdapter mAdapter;

	private List<Collection> mCollections = new ArrayList<Collection>();
	private List<Album> mCollectAlbums = new ArrayList<Album>();
	private List<Album> mRecommendAlbums = new ArrayList<Album>();
	/**
	 * The merged list that both the adapter and the click handler index; refreshList rebuilds it.
	 */
	private List<Album> mAlbums = new ArrayList<Album>();

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_music_ximalaya);
		ButterKnife.inject(this);
		lvAlbum = (ListView) findViewById(R.id.lv_ximalaya_album);
		tvNoNet = (TextView) findViewById(R.id.tv_ximalaya_no_net);
		mAdapter = new AlbumAdapter();
		lvAlbum.setAdapter(mAdapter);
		lvAlbum.setOnItemClickListener(itemClickListener);
		tvNoNet.setOnClickListener(this);
		loadAlbums();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
	}

	private void loadAlbums() {
		if (!NetUtils.isNetworkConnected(this)) {
			tvNoNet.setVisibility(View.VISIBLE);
			return;
		}
		tvNoNet.setVisibility(View.GONE);
		showLoading();
		MusicCommon.musicCollections(this, REQ_COLLECTIONS, Constants.MusicChannel.CHANNEL_XMLA.getId(),
				Constants.MusicType.MUSIC_ALBUM.getType(), SCENE_ID);
		// 推荐的专辑
		MusicCommon.musicRecommend(this, REQ_RECOMMEND, Constants.MusicChannel.CHANNEL_XMLA.getId(),
				Constants.MusicType.MUSIC_ALBUM.getType(), SCENE_ID);
	}

	@Override
	protected void onHttpCallback(final int id, BaseBean bean) {
		LogUtil.log(TAG + " onHttpCallback id:" + id + ",bean:" + bean);
		if (id == REQ_COLLECTIONS) {
			// The loading view shown in loadAlbums is hidden when the collections response
			// arrives, whether or not the recommendations have come.
			hideLoading();
			DataResponse<List<Collection>> result = (DataResponse<List<Collection>>) bean;
			// A null result or null data becomes an empty list, and that list is also what gets
			// saved.
			mCollections = result == null || result.getData() == null ? new ArrayList<Collection>() : result.getData();
			MusicUtils.saveCollectionLocal(mSp, mCollections);
		} else if (id != REQ_RECOMMEND) {
			return;
		}
		MusicCommon.musicCollectionsCallBack(bean, new MusicDataCallback() {
			@Override
			public void onSuccess(Object resultObj) {
				BatchAlbumList result = (BatchAlbumList) resultObj;
				List<Album> albums = result == null || result.getAlbums() == null ? new ArrayList<Album>() : result.getAlbums();
				// id is final so that this anonymous callback can tell which response it is
				// parsing.
				if (id == REQ_COLLECTIONS) {
					mCollectAlbums = albums;
					MusicUtils.saveCollectionAlbumLocal(mSp, albums);
				} else {
					mRecommendAlbums = albums;
				}
				// Each response rebuilds the list, so until both arrive it shows whichever half is
				// ready.
				refreshList();
			}

			@Override
			public void onError(String msg) {
				LogUtil.log(TAG + " albums error:" + msg);
			}
		});
	}

	private void refreshList() {
		// Example: collected [A] and recommended [B, A] give [A, B]. A is skipped among the
		// recommendations because a collection record with its id exists.
		mAlbums = new ArrayList<Album>(mCollectAlbums);
		for (Album album : mRecommendAlbums) {
			if (getCollection(album) == null) {
				mAlbums.add(album);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private Collection getCollection(Album album) {
		for (Collection collection : mCollections) {
			// Compares the record's music id string with the album id as text, so id 42 matches
			// "42".
			if (collection.getMusicId().equals("" + album.getId())) {
				return collection;
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		if (v == tvNoNet) {
			loadAlbums();
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Album album = mAlbums.get(position);
			Collection collection = getCollection(album);
			Intent intent = new Intent(mContext, AlbumDetailActivity.class);
			intent.putExtra(AlbumDetailActivity.EXTRA_ALBUM, album);
			intent.putExtra(AlbumDetailActivity.EXTRA_COLLECT, collection != null);
			// An album that is not collected is sent with EXTRA_COLLECT false and seqid 0L.
			intent.putExtra(AlbumDetailActivity.EXTRA_SEQID, collection == null ? 0L : collection.getSeqid());
			intent.putExtra(AlbumDetailActivity.EXTRA_SCENE_ID, SCENE_ID);
			startActivity4Result(intent, REQ_ALBUM_DETAIL);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 专辑详情里改了收藏
		if (requestCode == REQ_ALBUM_DETAIL && resultCode == RESULT_OK) {
			loadAlbums();
		}
	}

	class AlbumAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mAlbums.size();
		}

		@Override
		public Album getItem(int position) {
			return mAlbums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_ximalaya_album, null);
			}
			Album album = getItem(position);
			ImageView ivCover = (ImageView) convertView.findViewById(R.id.iv_ximalaya_album_cover);
			if (!TextUtils.isEmpty(album.getCoverUrlMiddle())) {
				Picasso.with(mContext).load(album.getCoverUrlMiddle()).error(R.drawable.discovery_pic_musicpic_unloading).into(ivCover);
			} else {
				// Cancels any pending load on a recycled row before setting the placeholder, so an
				// earlier album's cover cannot land here later.
				Picasso.with(mContext).cancelRequest(ivCover);
				ivCover.setImageResource(R.drawable.discovery_pic_musicpic_unloading);
			}
			((TextView) convertView.findViewById(R.id.tv_ximalaya_album_title)).setText(album.getAlbumTitle());
			((TextView) convertView.findViewById(R.id.tv_ximalaya_album_count)).setText(
					getString(R.string.music_count_, String.valueOf(album.getIncludeTrackCount())));
			// Uses the same record lookup as refreshList, so albums tagged collected are the ones
			// placed first.
			convertView.findViewById(R.id.tv_ximalaya_album_collected).setVisibility(
					getCollection(album) != null ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
