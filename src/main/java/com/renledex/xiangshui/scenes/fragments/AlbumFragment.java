/*
 * Lists the tracks of the sleep-aid album held by the activity's central manager, plays a tapped
 * track, and asks SleepActivity for more tracks when the list stops at its last row.
 * notifyViewChange is the single refresh point: it re-reads the album, ends any pending load, and
 * redraws the name, the footer and the rows. The loading thread reports the end of an album
 * through setNoMoreMusic, which posts the refresh to the activity's handler instead of touching
 * views itself.
 */
package com.renledex.xiangshui.scenes.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.scenes.activitys.SleepActivity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.TimeUtill;

/**
 * 描述:睡眠页第二页，当前专辑的音乐列表。点击播放该首，滑到底部加载更多
 */
public class AlbumFragment extends BaseFragment {
	private TextView tvAlbumName;
	private ListView lvMusic;
	private TextView tvNoMore;

	/**
	 * Assigned only in notifyViewChange, so it stays null until the first refresh after the view
	 * exists; until then setNoMoreMusic posts nothing.
	 */
	private SleepActivity sleepActivity;
	private Music music;
	private MusicAdapter adapter;
	/** 专辑已全部加载(由SleepActivity的加载线程设置) */
	private volatile boolean noMoreMusic;
	/**
	 * Set by a scroll-triggered request and cleared by every notifyViewChange, so at most one
	 * request is pending between refreshes.
	 */
	private boolean isLoadingMore;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_album, null);
		tvAlbumName = (TextView) view.findViewById(R.id.tv_album_fragment_name);
		lvMusic = (ListView) view.findViewById(R.id.lv_album_fragment_music);
		tvNoMore = (TextView) view.findViewById(R.id.tv_album_fragment_no_more);
		adapter = new MusicAdapter();
		lvMusic.setAdapter(adapter);
		lvMusic.setOnItemClickListener(itemClickListener);
		lvMusic.setOnScrollListener(scrollListener);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		notifyViewChange();
	}

	/**
	 * 专辑音乐已全部加载，在加载线程中调用
	 */
	public void setNoMoreMusic() {
		// The flag is written first, so even when no post happens the footer appears on the next
		// refresh, for example from onResume.
		noMoreMusic = true;
		if (sleepActivity != null) {
			sleepActivity.getHandler().post(new Runnable() {
				@Override
				public void run() {
					notifyViewChange();
				}
			});
		}
	}

	public void notifyViewChange() {
		// Skips the refresh when the fragment is detached or onCreateView has not run yet, because
		// the views and the activity are then unusable.
		if (!isAdded() || lvMusic == null) {
			return;
		}
		sleepActivity = (SleepActivity) getActivity();
		Music curMusic = sleepActivity.getCentralManager().getCurSleepAidAlbumMusic();
		// A different album object, compared by reference, clears the end flag so the new album
		// can page again. The first refresh, while music is still null, keeps any flag that
		// setNoMoreMusic already set.
		if (music != null && curMusic != music) {
			noMoreMusic = false;
		}
		music = curMusic;
		isLoadingMore = false;
		tvAlbumName.setText(music == null || music.albumName == null ? "" : music.albumName);
		tvNoMore.setVisibility(noMoreMusic ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The index of the playing track within the album, or -1 when there is no album config, so
	 * that no row is marked as current.
	 */
	private int getCurPosition() {
		if (music != null && music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
			return ((Music.MusicFromConfigAlbum) music.musicFromConfig).curPosition;
		}
		return -1;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only album music can be played by position. When checkNoxStatus refuses, it shows
			// its own tip.
			if (music == null || !(music.musicFromConfig instanceof Music.MusicFromConfigAlbum)
					|| !SceneUtils.checkNoxStatus(mActivity, music, false)) {
				return;
			}
			SleepMusic sleepMusic = music.sleepMusicList.get(position);
			// An isXMLYMusic album first needs a network. Next, a track that is not loaded, played
			// on the phone from an album that is neither isXMLYMusic nor course music, gets the
			// not-downloaded tip. Otherwise the track plays.
			if (music.isXMLYMusic() && !NetUtils.isNetworkConnected(mActivity)) {
				DialogUtil.showTips(mActivity, R.string.net_failed_try_layter);
			} else if (!sleepMusic.isLoaded() && music.playWay == Music.PlayWay.PHONE
					&& !music.isXMLYMusic() && !music.isCourseXimalaYaMusic) {
				DialogUtil.showTips(mActivity, R.string.music_no_download);
			} else {
				Music.MusicFromConfigAlbum config = (Music.MusicFromConfigAlbum) music.musicFromConfig;
				// The position and id are written into the album config first, because musicStart
				// receives the whole Music including that config. The position is stored as a
				// short.
				config.curPosition = (short) position;
				config.setCurMusicId(sleepMusic.id);
				music.musicOpenFlag = 1;
				LogUtil.log(TAG + " play position:" + position + ",music:" + sleepMusic);
				sleepActivity.getCentralManager().musicStart(music);
				adapter.notifyDataSetChanged();
			}
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 停在最后一首时加载后面的音乐
			if (scrollState == SCROLL_STATE_IDLE && !noMoreMusic && !isLoadingMore && adapter.getCount() > 0
					&& view.getLastVisiblePosition() == adapter.getCount() - 1) {
				isLoadingMore = true;
				// The activity does the loading; the fragment learns the outcome only through
				// notifyViewChange or setNoMoreMusic.
				sleepActivity.initMusic();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	class MusicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return music == null ? 0 : music.sleepMusicList.size();
		}

		@Override
		public SleepMusic getItem(int position) {
			return music.sleepMusicList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_track_item, null);
				holder = new ViewHolder();
				holder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_status);
				holder.ivLoading = (ImageView) convertView.findViewById(R.id.iv_music_loading);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvPlayCount = (TextView) convertView.findViewById(R.id.tv_play_count);
				holder.tvDuration = (TextView) convertView.findViewById(R.id.tv_duration);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SleepMusic sleepMusic = getItem(position);
			holder.tvName.setText(sleepMusic.name);
			// Online tracks carry a track object that supplies the play count and duration. Other
			// tracks show a blank count and their own duration.
			if (sleepMusic.track != null) {
				holder.tvPlayCount.setText(String.valueOf(sleepMusic.track.getPlayCount()));
				holder.tvDuration.setText(TimeUtill.formatMusicTime(sleepMusic.track.getDuration()));
			} else {
				holder.tvPlayCount.setText("");
				holder.tvDuration.setText(TimeUtill.formatMusicTime(sleepMusic.duration));
			}
			boolean isCur = position == getCurPosition();
			// 当前这首：切换中显示加载，否则显示播放状态
			holder.ivLoading.setVisibility(isCur && music.isLoading ? View.VISIBLE : View.GONE);
			holder.ivStatus.setVisibility(isCur && music.isLoading ? View.GONE : View.VISIBLE);
			// Reused rows may carry an old state, so the selected (playing) state is set on every
			// row and is false on any row that is not current.
			holder.ivStatus.setSelected(isCur && sleepActivity.getCentralManager().musicIsPlaying(null));
			return convertView;
		}

		class ViewHolder {
			ImageView ivStatus;
			ImageView ivLoading;
			TextView tvName;
			TextView tvPlayCount;
			TextView tvDuration;
		}
	}
}
