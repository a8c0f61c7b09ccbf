/*
 * Lists recommended tracks for the intent's scene id and lets each row's check box collect or
 * uncollect its track. loadTracks fires two requests: REQ_RECOMMEND fills mTracks, and
 * REQ_COLLECTIONS fills mCollections, whose seqid is needed to uncollect. Check state comes from
 * mCollectedIds. That set is seeded from the collected_tracks extra, grows with tracks
 * SelectClockMusicWithXimalayaActivity.isCollect flags, and follows successful CollectTask
 * replies. Any successful change sets changed, so finish returns RESULT_OK.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.scenes.music.Constants;
import com.renledex.xiangshui.scenes.music.MusicCommon;
import com.renledex.xiangshui.scenes.music.MusicDataCallback;
import com.renledex.xiangshui.scenes.music.vo.Collection;
import com.renledex.xiangshui.scenes.music.vo.DataResponse;
import com.renledex.xiangshui.scenes.utils.CollectTask;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.TimeUtill;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 更多闹钟音乐：推荐的喜马拉雅声音，可收藏或取消收藏(收藏的声音出现在闹钟音乐列表中)
 */
public class MoreClockMusicActivity extends BaseNetActivity {
	/**
	 * Request ids passed to MusicCommon and matched in onHttpCallback to tell the two responses
	 * apart.
	 */
	private static final int REQ_RECOMMEND = 1027;
	private static final int REQ_COLLECTIONS = 1028;

	private ListView lvTrack;
	private TextView tvNoNet;
	private TrackAdapter mAdapter;

	private int sceneId;
	private short deviceType;
	private List<Track> mTracks = new ArrayList<Track>();
	private List<Collection> mCollections = new ArrayList<Collection>();
	/**
	 * Data ids of tracks shown as checked. Being a Set, an id arriving from both the extra and the
	 * recommend result is kept once.
	 */
	private Set<Long> mCollectedIds = new HashSet<Long>();
	private boolean changed;

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_more_clock_music);
		ButterKnife.inject(this);
		lvTrack = (ListView) findViewById(R.id.lv_more_clock_music);
		tvNoNet = (TextView) findViewById(R.id.tv_more_clock_music_no_net);
		tvNoNet.setOnClickListener(this);
		mAdapter = new TrackAdapter();
		lvTrack.setAdapter(mAdapter);

		Intent intent = getIntent();
		// The scene id goes with the recommend, collections and collect requests, and is 98 when
		// the extra is absent.
		sceneId = intent.getIntExtra(SelectClockMusicWithXimalayaActivity.EXTRA_SCENE_ID, 98);
		deviceType = intent.getShortExtra(SelectClockMusicWithXimalayaActivity.EXTRA_DEVICE_TYPE, (short) -1);
		ArrayList<Track> collected = intent.getParcelableArrayListExtra("collected_tracks");
		if (collected != null) {
			for (Track track : collected) {
				mCollectedIds.add(track.getDataId());
			}
		}
		LogUtil.log(TAG + " init sceneId:" + sceneId + ",deviceType:" + deviceType + ",collected:" + mCollectedIds);
		loadTracks();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
	}

	@Override
	public void finish() {
		if (changed) {
			setResult(RESULT_OK);
		}
		super.finish();
	}

	private void loadTracks() {
		// Without network only the retry text shows, and tapping it calls loadTracks again.
		if (!NetUtils.isNetworkConnected(this)) {
			tvNoNet.setVisibility(View.VISIBLE);
			return;
		}
		tvNoNet.setVisibility(View.GONE);
		showLoading();
		loadCollections();
		// 推荐的声音
		MusicCommon.musicRecommend(this, REQ_RECOMMEND, Constants.MusicChannel.CHANNEL_XMLA.getId(),
				Constants.MusicType.MUSIC_TRACK.getType(), sceneId);
	}

	/**
	 * 收藏列表，取消收藏时要用到其中的seqid
	 */
	private void loadCollections() {
		MusicCommon.musicCollections(this, REQ_COLLECTIONS, Constants.MusicChannel.CHANNEL_XMLA.getId(),
				Constants.MusicType.MUSIC_TRACK.getType(), sceneId);
	}

	@Override
	protected void onHttpCallback(int id, BaseBean bean) {
		LogUtil.log(TAG + " onHttpCallback id:" + id + ",bean:" + bean);
		if (id == REQ_COLLECTIONS) {
			// On a null result or null data the previous mCollections is kept.
			DataResponse<List<Collection>> result = (DataResponse<List<Collection>>) bean;
			if (result != null && result.getData() != null) {
				mCollections = result.getData();
			}
		} else if (id == REQ_RECOMMEND) {
			// Only the recommend response hides the loading view that loadTracks showed.
			hideLoading();
			MusicCommon.musicCollectionsCallBack(bean, new MusicDataCallback() {
				@Override
				public void onSuccess(Object resultObj) {
					BatchTrackList result = (BatchTrackList) resultObj;
					// A null result or null track list becomes an empty list, so the adapter never
					// holds null.
					mTracks = result == null || result.getTracks() == null ? new ArrayList<Track>() : result.getTracks();
					for (Track track : mTracks) {
						if (SelectClockMusicWithXimalayaActivity.isCollect(track)) {
							mCollectedIds.add(track.getDataId());
						}
					}
					mAdapter.notifyDataSetChanged();
				}

				@Override
				public void onError(String msg) {
					LogUtil.log(TAG + " tracks error:" + msg);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v == tvNoNet) {
			loadTracks();
		}
	}

	/**
	 * Matches the record's music id string against the track's data id as text, so data id 123
	 * matches "123". Returns null if collections have not loaded or the track is absent.
	 */
	private Collection getCollection(Track track) {
		for (Collection collection : mCollections) {
			if (collection.getMusicId().equals("" + track.getDataId())) {
				return collection;
			}
		}
		return null;
	}

	/**
	 * 收藏或取消收藏；失败时勾选恢复原样
	 */
	private void collect(final Track track, final boolean collect) {
		// The check box has already toggled when collect runs. notifyDataSetChanged at the end
		// rebinds each row from mCollectedIds, which turns the box back when the request failed.
		BaseCallback callback = new BaseCallback() {
			@Override
			public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {
			}

			@Override
			public void onDataCallback(CallbackData cd) {
				hideLoading();
				// Status 0 takes the success branch. Only then do changed and mCollectedIds move.
				if (cd.getStatus() == 0) {
					changed = true;
					if (collect) {
						mCollectedIds.add(track.getDataId());
						SelectClockMusicWithXimalayaActivity.addTrack(track);
					} else {
						mCollectedIds.remove(track.getDataId());
						DialogUtil.showTips(mContext, R.string.cancel_collection_success);
					}
					// Reloads collections so that a newly collected track gets its seqid and can
					// be uncollected later.
					loadCollections();
				} else if (!collect) {
					DialogUtil.showTips(mContext, R.string.cancel_collection_failed);
				}
				mAdapter.notifyDataSetChanged();
			}
		};
		if (collect) {
			showLoading();
			// Collecting sends scene, type and data id, while uncollecting sends the record's
			// seqid.
			new CollectTask(mContext, sceneId, Constants.MusicType.MUSIC_TRACK.getType(), track.getDataId(), callback).execute();
		} else {
			Collection collection = getCollection(track);
			// With no matching record there is no seqid to send, so the row is only rebound, which
			// checks the box again.
			if (collection == null) {
				mAdapter.notifyDataSetChanged();
				return;
			}
			showLoading();
			new CollectTask(mContext, collection.getSeqid(), callback).execute();
		}
	}

	class TrackAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mTracks.size();
		}

		@Override
		public Track getItem(int position) {
			return mTracks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_more_clock_music, null);
			}
			final Track track = getItem(position);
			((TextView) convertView.findViewById(R.id.tv_more_clock_music_name)).setText(track.getTrackTitle());
			((TextView) convertView.findViewById(R.id.tv_more_clock_music_duration)).setText(TimeUtill.formatMusicTime(track.getDuration()));
			final CheckBox cbCollect = (CheckBox) convertView.findViewById(R.id.cb_more_clock_music_collect);
			// Set on every bind because convertView is reused across tracks.
			cbCollect.setChecked(mCollectedIds.contains(track.getDataId()));
			// A click listener rather than a change listener, so the setChecked above does not
			// start a collect when rows are recycled.
			cbCollect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					collect(track, cbCollect.isChecked());
				}
			});
			return convertView;
		}
	}
}
