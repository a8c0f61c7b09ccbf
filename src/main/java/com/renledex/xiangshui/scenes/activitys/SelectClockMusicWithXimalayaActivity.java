/*
 * Lets the user pick alarm music from two lists, tracks on the device and collected online tracks,
 * preview it on the device at a chosen volume, and return the choice. init reads the device type
 * and the Music from the intent, builds the views, registers a broadcast receiver, starts
 * DeviceService and binds DownloadMusicService. Once bound, the service is asked for the music
 * list, and its "action_get_music_list_ok" broadcast fills the adapter, marks the saved selection
 * and switches between the list and the error panel. A child click writes the row's source into
 * the shared Music and previews it, connecting the device first when needed; finish writes the
 * selection and slider volume back into that Music and sets it as the result. The static
 * collectList is shared with the static helpers addTrack and isCollect.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.devicemanager.DownloadMusicService;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.IMusicManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.music.Constants;
import com.renledex.xiangshui.scenes.music.MusicCommon;
import com.renledex.xiangshui.scenes.music.MusicDataCallback;
import com.renledex.xiangshui.scenes.music.vo.Collection;
import com.renledex.xiangshui.scenes.music.vo.DataResponse;
import com.renledex.xiangshui.scenes.utils.CollectTask;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.scenes.utils.OnlineMusicUtil;
import com.renledex.xiangshui.scenes.view.DownloadButton;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.ArrayList;
import java.util.List;

public class SelectClockMusicWithXimalayaActivity extends BaseNetActivity {

	private LayoutInflater inflater;

	private ExpandableListView mMusicLv;
	private SeekBar mSeekbar;
	public ImageView ivVolumeStatus;

	private MusicAdapter mAdapter;

	/**
	 * Read from the intent with 12 as the default; the values 12, 23, 24, 11 and -1 pick the
	 * branches for group count, footer, row layout, labels and the pre-preview checks.
	 */
	private short deviceType;

	/**
	 * The Music passed in by the caller; clicks, volume changes and finish all change this one
	 * object, and finish returns it as the result.
	 */
	private Music music;

	/**
	 * Set only by playMusic and never cleared here, so after the first preview every seek-bar move
	 * adjusts the volume instead of starting a new preview.
	 */
	private boolean mIsSelectMusicPlaying;

	private IMusicManager musicManager;

	/**
	 * The selected row as group and child index; 0/0 (the first row of the device list) until
	 * refreshSelectedMusicPosition finds the saved track or the user clicks another row. It drives
	 * the check marks, setVolume and finish.
	 */
	private int groupPos = 0;
	private int childPos = 0;
	/**
	 * The row whose uncollect request is in flight, saved when the cancel button is clicked and
	 * read by cancelCollectCB when the result arrives.
	 */
	private int tmpGroupPos;

	private int tmpChildPos;
	public static final String EXTRA_SCENE_ID = "sceneId";
	public static final String EXTRA_MUSIC = "music";
	public static final String EXTRA_DEVICE_TYPE = "deviceType";

	public LinearLayout select_music_vol_control;
	public View web_no_net;
	private ImageView ivNoNetBack;
	public TextView syn_data_tv_error;
	public Button btnRestry;

	/**
	 * Marks a preview that is waiting for the device to connect; onStateChange consumes it on
	 * CONNECTED (preview) or DISCONNECT (failure dialog).
	 */
	private boolean connectedPreviewMusic;

	/**
	 * Device-manager callback, registered in onResume and removed in onPause; both methods move to
	 * the UI thread before touching views or dialogs.
	 */
	private BaseCallback mCallback = new BaseCallback() {

		@Override
		public void onDataCallback(final CallbackData cd) {
			LogUtil.log(TAG + " onDataCallback cd:" + cd
					+ "deviceTYpe:" + deviceType);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Any data callback ends the loading spinner that a child click started,
					// whatever its type.
					hideLoading();
					switch (cd.getType()) {

					// Only a failed result of this type shows the connect-failure dialog, and only
					// when the manager is an INoxManager; other types are ignored.
					case 9001:
						if (!cd.isSuccess()) {
							if (musicManager instanceof INoxManager) {
								DialogUtil.showConnectFailDialg(deviceType, mContext);
							}
						}
						break;
					}
				}

			});
		}

		@Override
		public void onStateChange(IDeviceManager deviceManager, String sender,
								  final CONNECTION_STATE state) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					LogUtil.e(TAG, "onStateChange" + "====================" + " deviceManager:" + deviceManager + "   state:" + state);
					if (state == CONNECTION_STATE.CONNECTED) {
						// The flag is cleared before previewing, so a later reconnect does not
						// replay the same preview.
						if (connectedPreviewMusic) {
							connectedPreviewMusic = false;
							previewMusic(music);
						}
					}
					if (state == CONNECTION_STATE.DISCONNECT) {
						// A pending preview that ends in a disconnect hides the spinner from the
						// child click and shows the failure dialog instead.
						if (connectedPreviewMusic) {
							connectedPreviewMusic = false;
							hideLoading();
							DialogUtil.showConnectFailDialg(deviceType,
									mContext);
						}
					}
				}
			});

		}
	};
	/**
	 * Null until onServiceConnected runs; it supplies the lists and does downloads and collection
	 * refreshes.
	 */
	private DownloadMusicService downloadMusicService;
	/**
	 * Looks up the manager with a Device that carries only the type, registers mCallback under TAG
	 * and starts a connection if the manager is not yet connected. It runs on every onResume,
	 * paired with the unregister in onPause.
	 */
	private void initMusicManager(short deviceType) {
		Device device = new Device();
		device.deviceType = deviceType;
		musicManager = (IMusicManager) DeviceManager.getManager(this, device);
		musicManager.registCallBack(mCallback, TAG);
		if (musicManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
			musicManager.connectDevice();
		}
	}

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_selectmusic_with_ximalaya);
		ButterKnife.inject(this);
		// Clears the shared static id list before this screen loads its own list.
		SleepMusic.downedIdList.clear();
		inflater = getLayoutInflater();
		Intent intent = getIntent();
		deviceType = intent.getShortExtra(EXTRA_DEVICE_TYPE, (short) 12);
		// The Music extra is required: initData reads music.voloume right away.
		music = (Music) intent.getSerializableExtra(EXTRA_MUSIC);
		LogUtil.log(TAG + " deviceType:" + deviceType + ",music:" + music + ",sceneId:" + "" + ",from:" + mFrom);
		initView();
		initData();

		// The receiver is registered before the service is bound, so it is in place for the
		// list-ready broadcast that follows getMusicList in onServiceConnected.
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_get_music_list_ok");
		registerReceiver(receiver, filter);

		Intent serviceIntent = new Intent(SelectClockMusicWithXimalayaActivity.this, DownloadMusicService.class);
		// DeviceService is started (the foreground form from API 26 on), while
		// DownloadMusicService is only bound through conn.
		if (Build.VERSION.SDK_INT >= 26) {
			startForegroundService(new Intent(mContext, DeviceService.class));
		} else {
			startService(new Intent(new Intent(mContext, DeviceService.class)));
		}
		bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The manager is fetched again and the callback registered each time the screen comes back
		// to the front.
		initMusicManager(deviceType);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (musicManager != null) {
			musicManager.unRegistCallBack(mCallback);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the receiver registration and service binding done in init.
		unregisterReceiver(receiver);
		unbindService(conn);
	}

	/**
	 * Sets up the header, the list with its three click listeners and the slider. The adapter
	 * starts with null lists, so every group reports zero children until the broadcast arrives.
	 */
	private void initData() {
		syn_data_tv_error.setText(R.string.net_failed_try_layter);
		mHeaderView.setRightImgVisible(false);
		mHeaderView.setTitle(R.string.scene_music);
		mAdapter = new MusicAdapter(null, null);
		mMusicLv.setAdapter(mAdapter);
		mMusicLv.setOnItemClickListener(itemClickListener);
		mMusicLv.setOnGroupClickListener(groupClickListener);
		mMusicLv.setOnChildClickListener(childClickListener);
		mMusicLv.setGroupIndicator(null);
		// Resets the static list, so updateUI and isCollect do not see entries left by an earlier
		// instance.
		collectList = null;
		mMusicLv.expandGroup(0);
		// The two literals are equal, so this condition is false and the block does not run.
		if (!"zh-cn".equals("zh-cn")) {
			if (deviceType == 11) {
				mMusicLv.expandGroup(0);
			}
		}

		final View footer = inflater.inflate(R.layout.list_music_more, null);
		// The literals are equal, so the footer is added for every device type except 23 and 24.
		// Clicks on this footer reach itemClickListener, since group and child clicks have their
		// own listeners.
		if ("zh-cn".equals("zh-cn")) {
			if (deviceType != 23 && deviceType != 24) {
				mMusicLv.addFooterView(footer);
			}
		}

		// The slider runs from 0 to 16 and starts at the volume stored in the incoming Music.
		mSeekbar.setMax(16);
		mSeekbar.setProgress(music.voloume);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever the request or result code, reloads the collected list for scene id 98 when the
		// service is bound, because the opened screen may have changed the collections.
		if (downloadMusicService != null) {
			downloadMusicService.refreshCollectMusic(this, music.musicType, deviceType, 98);
		}
	}

	/**
	 * Opens MoreClockMusicActivity with the tracks collected so far, so that screen knows what is
	 * already collected, and stores the volume under a key built from the device type.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(
				final AdapterView<?> parent,
				final View view,
				int position,
				final long id) {
			LogUtil.log(TAG + " onItemClick--------------view:" + view + ",pos:" + position);
			Intent intent = new Intent(mContext, MoreClockMusicActivity.class);
			intent.putExtra(EXTRA_SCENE_ID, 98);
			ArrayList<Track> tracks = new ArrayList();
			if (mAdapter.getCollectList() != null) {
				for (SleepMusic sleepMusic : mAdapter.getCollectList()) {
					tracks.add(sleepMusic.track);
				}
			}
			intent.putExtra("deviceType", deviceType);
			intent.putParcelableArrayListExtra("collected_tracks", tracks);
			startActivity4Result(intent, 0x3F9);
			// music.voloume changes only in playMusic, setVolume and finish, so this stores the
			// last previewed volume, not necessarily the slider's current position.
			SPUtils.saveWithUserId("alarm_volume"+deviceType, (int)music.voloume);
		}
	};

	/**
	 * 判断能否点击播放音乐
	 *
	 * @return
	 */
	private boolean judgetBeforePreviewMusic() {
		// Returns true when the preview must not start, after showing the matching prompt. Types
		// 12 and 23 need Wi-Fi: no Wi-Fi gives a dialog, a Wi-Fi connection where checkNoxWSsid is
		// true blocks, and mobile data shows a tip. Type 24 asks to enable Bluetooth. Every other
		// case returns false.
		if (deviceType == 12 || deviceType == 23) {
			if (!DialogUtil.isWifi(this)) {
				DialogUtil.commonNox2WifiConnectExc(this, DialogUtil.DeviceConnectType.DEVICE_NOX2_WIFI_NO_WIFI, null);
				return true;
			} else {
				if (NetUtils.isWifiConnected(this)) {
					if (Nox2WManager.checkNoxWSsid(this, deviceType)) {
						return true;
					}
				} else {
					if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_MOBILE) {
						DialogUtil.showNoWifiTips(this);
						return true;
					}
				}
			}
		} else if (deviceType == 24) {
			if (!BluetoothUtil.isBluetoothEnabled()) {
				Intent bluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(bluetooth, 0x999);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returning true consumes the click for group 2, so it does not expand or collapse; other
	 * groups keep the default toggle.
	 */
	private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(
				final ExpandableListView parent,
				final View v,
				int groupPosition,
				final long id) {
			LogUtil.log(TAG + " onGroupClick gPos:" + groupPosition);
			if ("zh-cn".equals("zh-cn")) {
				if (groupPosition == 2) {
					return true;
				}
			}
			return false;
		}
	};

	/**
	 * Steps in order: run the pre-preview checks, copy the clicked row's source into music, record
	 * and redraw the selection, then preview now or connect first and let onStateChange preview.
	 */
	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// 判断能否点击播放音乐
			if (judgetBeforePreviewMusic()) {
				return true;
			}
			SleepMusic sm = mAdapter.getChild(groupPosition, childPosition);
			if ("zh-cn".equals("zh-cn")) {
				// Device rows are chosen by SleepMusic id; collected rows by the track's data id,
				// and the track title is saved as albumName.
				if (groupPosition == 0) {
					music.musicFrom = Music.MusicFrom.LOCAL;
					music.musicFromConfig = new Music.MusicFromConfigLocalOther(sm.id);
				} else if (groupPosition == 1) {
					music.musicFrom = Music.MusicFrom.XMLY_SINGLE;
					music.musicFromConfig = new Music.MusicFromConfigXMLASingle((int) sm.track.getDataId());
					music.albumName = sm.track.getTrackTitle();
				}
			} else {
				if (groupPosition == 0) {
					music.musicFrom = Music.MusicFrom.LOCAL;
					music.musicFromConfig = new Music.MusicFromConfigLocalOther(sm.id);
				}
			}
			LogUtil.log(TAG + " onChildClick gPos:" + groupPosition + ",cPos:" + childPosition + ",music:" + music + ",sm:" + sm);

			SelectClockMusicWithXimalayaActivity.this.groupPos = groupPosition;
			SelectClockMusicWithXimalayaActivity.this.childPos = childPosition;
			mAdapter.notifyDataSetChanged();

			// The spinner is hidden by mCallback, through onDataCallback or a DISCONNECT while a
			// preview is pending.
			showLoading();
			if (musicManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
				previewMusic(music);
			} else {
				connectedPreviewMusic = true;
				musicManager.connectDevice();
			}

			// Returning false leaves the list's default child-click handling in place.
			return false;
		}
	};

	/**
	 * Group 0 shows the device's loaded list and group 1 the collected list; types 23 and 24 get
	 * only group 0.
	 */
	public class MusicAdapter extends BaseExpandableListAdapter {
		private List<SleepMusic> loadedList, collectList;

		MusicAdapter(List<SleepMusic> loadedList, List<SleepMusic> collectList) {
			this.loadedList = loadedList;
			this.collectList = collectList;
		}

		/**
		 * Keeps the given list objects themselves, so the static collectList and the adapter's
		 * collected list can be the same object after the broadcast.
		 */
		public void refreshData(
				List<SleepMusic> loadedList,
				List<SleepMusic> collectList) {
			this.loadedList = loadedList;
			this.collectList = collectList;
			notifyDataSetChanged();
		}

		public List<SleepMusic> getLoadedList() {
			return loadedList;
		}

		public List<SleepMusic> getCollectList() {
			return collectList;
		}

		@Override
		public int getGroupCount() {
			return deviceType != 23 && deviceType != 24 ? 2 : 1;
		}

		/**
		 * The literals are equal, so the first branch runs; a null list counts as zero children.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			int count = 0;
			if ("zh-cn".equals("zh-cn")) {
				if (groupPosition == 0) {
					count = getLoadedCount();
				} else if (groupPosition == 1) {
					count = getCollectCount();
				}
			} else {
				if (groupPosition == 0) {
					count = getLoadedCount();
				} else if (groupPosition == 1) {
					count = 0;
				}
			}
			return count;
		}

		private int getLoadedCount() {
			return loadedList == null ? 0 : loadedList.size();
		}

		private int getCollectCount() {
			return collectList == null ? 0 : collectList.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		/**
		 * Linear scan over all groups that returns the first child whose id matches, or null.
		 */
		public SleepMusic getSleepMusic(short musicId) {
			int gCount = getGroupCount();
			for (int i = 0; i < gCount; i++) {
				int cCount = getChildrenCount(i);
				for (int j = 0; j < cCount; j++) {
					if (getChild(i, j).id == musicId) {
						return getChild(i, j);
					}
				}
			}
			return null;
		}

		/**
		 * Returns null for a null list or an index past its end, so callers such as getChildView,
		 * finish and cancelCollectCB check the result.
		 */
		@Override
		public SleepMusic getChild(int groupPosition, int childPosition) {
			if ("zh-cn".equals("zh-cn")) {
				if (groupPosition == 0) {
					if (getLoadedCount() > 0 && childPosition < loadedList.size()) {
						return loadedList.get(childPosition);
					}
				} else if (groupPosition == 1) {
					if (getCollectCount() > 0 && childPosition < collectList.size()) {
						return collectList.get(childPosition);
					}
				}
			} else {
				if (groupPosition == 0) {
					if (getLoadedCount() > 0 && childPosition < loadedList.size()) {
						return loadedList.get(childPosition);
					}
				}
			}
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Reuses the row's holder through the view tag; the label shows the group's child count
		 * and the arrow shows whether it is expanded.
		 */
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder groupHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_music_group, null);
				groupHolder = new GroupHolder();
				groupHolder.tvLabel = convertView.findViewById(R.id.tv_item_title);
				groupHolder.ivIcon = convertView.findViewById(R.id.iv_icon);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}

			int childCount = getChildrenCount(groupPosition);
			String formatStr;
			switch (groupPosition) {
				case 0:
					// Type -1 uses its own string; other types fill the app-name placeholder and
					// then put the count into it, so five loaded tracks put "5" into the label.
					if (deviceType == -1) {
						groupHolder.tvLabel.setText(getString(R.string.loaded_sleepace_music_, childCount + ""));
					} else {
						String tempTips = getString(R.string.sleepace_music_Nox);
						String placeHoderName = SleepUtil.appNamePlaceHolder(SelectClockMusicWithXimalayaActivity.this.mContext, tempTips);
						formatStr = String.format(placeHoderName, childCount + "");
						groupHolder.tvLabel.setText(formatStr);
					}
					groupHolder.ivIcon.setVisibility(View.VISIBLE);
					if (isExpanded) {
						groupHolder.ivIcon.setImageResource(R.drawable.discovery_icon_list_up);
					} else {
						groupHolder.ivIcon.setImageResource(R.drawable.discovery_icon_list_down);
					}
					break;
				case 1:
					// The literals are equal, so group 1 always shows the collected-count label
					// with an arrow.
					if ("zh-cn".equals("zh-cn")) {
						groupHolder.tvLabel.setText(getString(R.string.collect_ximalaya_music_, childCount + ""));
						groupHolder.ivIcon.setVisibility(View.VISIBLE);
						if (isExpanded) {
							groupHolder.ivIcon.setImageResource(R.drawable.discovery_icon_list_up);
						} else {
							groupHolder.ivIcon.setImageResource(R.drawable.discovery_icon_list_down);
						}

					} else {
						if (deviceType == -1) {
							groupHolder.tvLabel.setText(getString(R.string.music_recommend));
							groupHolder.ivIcon.setVisibility(View.GONE);
						} else {
							groupHolder.tvLabel.setText(getString(R.string.collect_ximalaya_music_, childCount + ""));
							groupHolder.ivIcon.setVisibility(View.VISIBLE);
							if (isExpanded) {
								groupHolder.ivIcon.setImageResource(R.drawable.discovery_icon_list_up);
							} else {
								groupHolder.ivIcon.setImageResource(R.drawable.discovery_icon_list_down);
							}
						}
					}
					break;
				case 2:
					groupHolder.tvLabel.setText(getString(R.string.music_recommend));
					groupHolder.ivIcon.setVisibility(View.GONE);
					break;
			}
			return convertView;
		}

		/**
		 * Builds a child row through a holder kept in the view tag. A null child returns the
		 * inflated or recycled view unchanged.
		 */
		@Override
		public View getChildView(
				final int groupPosition,
				final int childPosition,
				boolean isLastChild,
				View convertView,
				ViewGroup parent) {
			ItemHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_select_sleephelper_music, null);
				holder = new ItemHolder();
				holder.v = convertView;
				holder.mMusicName = convertView.findViewById(R.id.music_item_tv_title);
				holder.mMusicTime = convertView.findViewById(R.id.music_item_tv_subtitle2);
				holder.mMusicSize = convertView.findViewById(R.id.music_item_tv_subtitle_size);
				holder.vDesc = convertView.findViewById(R.id.layout_desc);
				holder.mIvCheck = convertView.findViewById(R.id.iv_selected_music);
				holder.mIvMore = convertView.findViewById(R.id.iv_select_music_more);

				holder.btnDownlaod = convertView.findViewById(R.id.btn_download);
				holder.tvWaiting = convertView.findViewById(R.id.tv_waiting_4_load);

				holder.nox2wMusicContainer = convertView.findViewById(R.id.rl_just_nox2w);
				holder.mMusicName_nox2w = convertView.findViewById(R.id.music_item_tv_title_nox2w);
				holder.mMusicSize_nox2w = convertView.findViewById(R.id.music_item_tv_subtitle_size_nox2w);
				holder.mMusicSizeIcon = convertView.findViewById(R.id.music_item_tv_subtitle);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			final SleepMusic sm = getChild(groupPosition, childPosition);
			if (sm == null){
				return convertView;
			}
			// 设备自带音乐使用单独的布局显示
			if (groupPosition == 0 && (deviceType == 12
					|| deviceType == 24 || deviceType == 23)) {
				holder.nox2wMusicContainer.setVisibility(View.VISIBLE);
				holder.mMusicName.setVisibility(View.GONE);
				holder.mMusicSize.setVisibility(View.GONE);
				holder.mMusicSizeIcon.setVisibility(View.GONE);
			} else {
				holder.nox2wMusicContainer.setVisibility(View.GONE);
				holder.mMusicName.setVisibility(View.VISIBLE);
				holder.mMusicSize.setVisibility(View.VISIBLE);
				holder.mMusicSizeIcon.setVisibility(View.VISIBLE);
			}
			LogUtil.w(TAG, "------------getView---------- gPos:" + groupPos + ",cPos:" + childPos + ",sm" + ":" + sm + "音乐大小:" + StringUtil.formatFileSize(sm.size) +
					"音乐时间:" + TimeUtill.formatMusicTime(sm.duration));

			// Device rows take name, duration and size from SleepMusic fields; collected rows in
			// the other branch take them from the Track.
			if (groupPosition == 0 || groupPosition == 2) {
				holder.mMusicName.setText(sm.name);
				holder.mMusicName_nox2w.setText(sm.name);
				holder.mMusicTime.setText(TimeUtill.formatMusicTime(sm.duration));
				holder.mMusicSize.setText(StringUtil.formatFileSize(sm.size));
				holder.mMusicSize_nox2w.setText(StringUtil.formatFileSize(sm.size));
				// The more button is hidden when the screen was opened from AddClockActivity or
				// for type 12.
				if (AddClockActivity.class.getSimpleName().equals(mFrom) || deviceType == 12) {
					holder.mIvMore.setVisibility(View.GONE);
				}
				if (groupPosition == 0) {
					holder.vDesc.setVisibility(View.VISIBLE);
					holder.tvWaiting.setVisibility(View.GONE);
					holder.btnDownlaod.setVisibility(View.GONE);
					holder.mMusicTime.setVisibility(View.GONE);

					// The menu for device rows hides the download entry and offers only the
					// description screen.
					holder.mIvMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final CommonDialog dialog = new CommonDialog(SelectClockMusicWithXimalayaActivity.this,
									R.style.DateDialog, R.layout.view_dialog_select_music, 1);
							Window window = dialog.getWindow();
							window.setGravity(Gravity.BOTTOM);
							window.setWindowAnimations(R.style.common_dialog_style);
							dialog.setMethod(new CommonDialog.Method() {
								@Override
								public void setView(final CommonDialog dialog, View leftView) {
									TextView tvTitle = leftView.findViewById(R.id.select_music_title);
									TextView tvDownload = leftView.findViewById(R.id.tv_select_music_download);
									TextView tvIntro = leftView.findViewById(R.id.tv_select_music_introduction);
									TextView tvDelete = leftView.findViewById(R.id.tv_select_music_delete);

									tvTitle.setText(getString(R.string.title_music_, sm.name));
									tvDownload.setVisibility(View.GONE);
									tvIntro.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											Intent intent = new Intent(SelectClockMusicWithXimalayaActivity.this, MusicDescActivity.class);
											intent.putExtra(EXTRA_MUSIC, sm);
											startActivity(intent);
										}
									});

								}
							});
							dialog.show();
						}
					});


				} else {

					// Download state priority: waiting, then already loaded, then in progress
					// (loadProgress above 0, shown on the progress button), then not downloaded.
					if (sm.isWaiting4Load()) {
						//等待下载
						holder.tvWaiting.setVisibility(View.VISIBLE);
						holder.vDesc.setVisibility(View.GONE);
						holder.btnDownlaod.setVisibility(View.GONE);
					} else {
						holder.tvWaiting.setVisibility(View.GONE);
						if (sm.isLoaded()) {
							//已下载
							holder.vDesc.setVisibility(View.VISIBLE);
							holder.btnDownlaod.setVisibility(View.GONE);
						} else if (sm.loadProgress > 0) {
							//正在下载
							holder.vDesc.setVisibility(View.GONE);
							holder.btnDownlaod.setVisibility(View.VISIBLE);
							holder.btnDownlaod.setProgress(sm.loadProgress);
						} else {
							//未下载
							holder.vDesc.setVisibility(View.VISIBLE);
							holder.btnDownlaod.setVisibility(View.GONE);

						}
					}
					// The more button has no action while a download waits or runs, so a second
					// download cannot be started from it.
					if (sm.isWaiting4Load() || sm.loadProgress > 0) {
						holder.mIvMore.setOnClickListener(null);
					} else {
						View.OnClickListener onClickListenerImpl = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showDownloadTipDialog(sm);
							}
						};
						holder.mIvMore.setOnClickListener(onClickListenerImpl);
					}

				}

			} else if (groupPosition == 1) {
				holder.mMusicTime.setVisibility(View.VISIBLE);
				// In this case the more button becomes the cancel-collection button.
				if (AddClockActivity.class.getSimpleName().equals(mFrom) || deviceType == 12) {
					holder.mIvMore.setVisibility(View.VISIBLE);
					holder.mIvMore.setImageResource(R.drawable.device_btn_noxwifi_lovemusic_cancel);
				}
				if ("zh-cn".equals("zh-cn")) {
					Track track = sm.track;
					holder.mMusicName.setText(track.getTrackTitle());
					holder.mMusicTime.setText(TimeUtill.formatMusicTime(track.getDuration()));
					holder.mMusicSize.setText(StringUtil.formatFileSize(track.getDownloadSize()));

					holder.vDesc.setVisibility(View.VISIBLE);
					holder.tvWaiting.setVisibility(View.GONE);
					holder.btnDownlaod.setVisibility(View.GONE);
					// The clicked row is saved in the tmp fields before the uncollect task runs,
					// because cancelCollectCB reads them to find the affected row.
					holder.mIvMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							tmpGroupPos = groupPosition;
							tmpChildPos = childPosition;
							CollectTask task = new CollectTask(mContext, sm.seqId, cancelCollectCB);
							task.execute();
						}
					});
				} else {
					holder.mMusicName.setText(sm.name);
					holder.mMusicName_nox2w.setText(sm.name);
					holder.mMusicTime.setText(TimeUtill.formatMusicTime(sm.duration));
					holder.mMusicSize.setText(StringUtil.formatFileSize(sm.size));
					if (sm.isWaiting4Load()) {
						//等待下载
						holder.tvWaiting.setVisibility(View.VISIBLE);
						holder.vDesc.setVisibility(View.GONE);
						holder.btnDownlaod.setVisibility(View.GONE);
					} else {
						holder.tvWaiting.setVisibility(View.GONE);
						if (sm.isLoaded()) {
							//已下载
							holder.vDesc.setVisibility(View.VISIBLE);
							holder.btnDownlaod.setVisibility(View.GONE);
						} else if (sm.loadProgress > 0) {
							//正在下载
							holder.vDesc.setVisibility(View.GONE);
							holder.btnDownlaod.setVisibility(View.VISIBLE);
							holder.btnDownlaod.setProgress(sm.loadProgress);
						} else {
							//未下载
							holder.vDesc.setVisibility(View.VISIBLE);
							holder.btnDownlaod.setVisibility(View.GONE);
						}
					}
					if (sm.isWaiting4Load() || sm.loadProgress > 0) {
						holder.mIvMore.setOnClickListener(null);
					} else {
						View.OnClickListener onClickListenerImpl = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showDownloadTipDialog(sm);
							}
						};
						holder.mIvMore.setOnClickListener(onClickListenerImpl);
					}
				}
			}

			// Both states are set because views are recycled; a reused view would otherwise keep
			// the previous row's check mark.
			if (groupPosition == groupPos && childPosition == childPos) {
				holder.mIvCheck.setChecked(true);
				holder.mIvCheck.invalidate();
			} else {
				holder.mIvCheck.setChecked(false);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		class GroupHolder {
			TextView tvLabel;
			ImageView ivIcon;
		}

		class ItemHolder {
			View v;
			CheckBox mIvCheck;
			TextView mMusicName;
			TextView mMusicTime;
			TextView mMusicSize;
			ImageView mIvMore;
			View vDesc;
			DownloadButton btnDownlaod;
			RelativeLayout nox2wMusicContainer;
			TextView mMusicName_nox2w;
			TextView mMusicSize_nox2w;
			ImageView mMusicSizeIcon;
			TextView tvWaiting;
		}
	}


	/**
	 * Bottom dialog for a row that is not downloaded: it offers the description screen and a
	 * download that hands the row and the current manager to the service.
	 */
	private void showDownloadTipDialog(final SleepMusic sm) {// 音乐下载
		final CommonDialog dialog = new CommonDialog(this, R.style.DateDialog, R.layout.view_dialog_select_music, 1);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.common_dialog_style);

		dialog.setMethod(new CommonDialog.Method() {
			@Override
			public void setView(final CommonDialog dialog, View leftView) {
				TextView tvTitle = leftView.findViewById(R.id.select_music_title);
				TextView tvDownload = leftView.findViewById(R.id.tv_select_music_download);
				TextView tvIntro = leftView.findViewById(R.id.tv_select_music_introduction);
				TextView tvDelete = leftView.findViewById(R.id.tv_select_music_delete);

				tvTitle.setText(getString(R.string.title_music_, sm.name));
				tvDelete.setVisibility(View.GONE);

				// Only type -1 changes the download label to show the file size; other types keep
				// the layout's own text.
				if (deviceType == -1) {// 判断是本地音乐
					tvDownload.setText(getString(R.string.music_download_phone, StringUtil.formatFileSize(sm.size)));
				}

				tvIntro.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent intent = new Intent(SelectClockMusicWithXimalayaActivity.this, MusicDescActivity.class);
						intent.putExtra(EXTRA_MUSIC, sm);
						startActivity(intent);
					}
				});
				tvDownload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						downloadMusicService.downloadMusic(mContext, musicManager, sm);
					}
				});
			}
		});
		dialog.show();
	}

	/**
	 * The result is set only when the list is not empty and the selected row exists; otherwise
	 * finish adds nothing and the caller gets the default cancelled result.
	 */
	@Override
	public void finish() {
		//保存选择音乐的信息和音量
		LogUtil.log(TAG + " finish-------gPos:" + groupPos + ",cPos:" + childPos);
		LogUtil.e(TAG, " finish-------gPos:" + groupPos + ",cPos:" + childPos);
		LogUtil.e(TAG, " finish-------music:" + music);
		LogUtil.e(TAG, "------onReceive-------collectList: " + collectList);
		LogUtil.e(TAG, "------onReceive-------collectList.size(): " + (collectList == null ? 0 : collectList.size()));
		// updateUI also switches between the error panel and the list as a side effect.
		if (!updateUI()) {
			SleepMusic sm = mAdapter.getChild(groupPos, childPos);
			LogUtil.e(TAG, " finish-------sm:" + sm);
			if (sm != null) {
				// Unlike playMusic, no floor is applied here, so a slider at 0 is saved as volume
				// 0.
				music.voloume = (byte) mSeekbar.getProgress();

				// For online music the phone playback is stopped; a row with a track saves its
				// data id and title, and a row without one falls back to LOCAL with id 1.
				if (music.isXMLYMusic()) {
					if (music.playWay == Music.PlayWay.PHONE) {
						AppManager appManager = AppManager.getInstance(this);
						appManager.musicStop(music);
					}

					if (sm.track != null) {
						music.musicFrom = Music.MusicFrom.XMLY_SINGLE;
						music.musicFromConfig.id = (int) sm.track.getDataId();
						OnlineMusicUtil.saveMusicName(music.musicFromConfig.id, sm.track.getTrackTitle());
					} else {
						music.musicFrom = Music.MusicFrom.LOCAL;
						music.musicFromConfig.id = 1;
					}
				} else {
					// For other music only the id changes; musicFrom stays as the last child click
					// or slider move set it.
					music.musicFromConfig.id = sm.id;
				}

				// 手机app的音乐，返回时停止试听
				if (musicManager instanceof AppManager) {
					musicManager.musicStop(music);
					//休眠辅助手机版本需要恢复播放
					((AppManager) musicManager).sleepAidResume();
				}

				// The track list is cleared before Music is put in the result intent.
				music.xmlyTracks.clear();
				Intent intent = new Intent();
				intent.putExtra(SelectClockMusicWithXimalayaActivity.EXTRA_MUSIC, music);
				setResult(RESULT_OK, intent);
			}
		}

		super.finish();
	}

	/**
	 * 试听音乐
	 *
	 * @param music
	 */
	private void previewMusic(final Music music) {
		LogUtil.log(TAG + " previewMusic music:" + music);
		// A null music does nothing; otherwise the phone manager's sleep aid is paused before
		// playback starts.
		if (music != null) {
			//休眠辅助手机版本需要暂停播放
			if (musicManager instanceof AppManager) {
				((AppManager) musicManager).sleepAidPause();
			}
			playMusic(music);
		}
	}

	/**
	 * 播放音乐,没有异步的处理
	 *
	 * @param music
	 */
	private void playMusic(Music music) {
		// The volume comes from the slider with a floor of 1, so a slider at 0 previews at 1 and a
		// slider at 9 previews at 9.
		music.voloume = (byte) mSeekbar.getProgress();
		if (music.voloume == 0) {
			music.voloume = 1;
		}
		musicManager.musicStart(music);
		mIsSelectMusicPlaying = true;
		GlobalInfo.isPlayClockMusic = true;
	}

	/**
	 * 设置音乐播放音量
	 *
	 * @param volume
	 */
	private void setVolume(final int volume) {
		// Same floor as playMusic. The config id is refreshed from the selected row (track data id
		// for collected rows, SleepMusic id otherwise) before the volume is sent; the selected row
		// must exist.
		music.voloume = (byte) ((volume != 0) ? volume : 1);
		SleepMusic selected = mAdapter.getChild(groupPos, childPos);
		music.musicFromConfig.id = selected.track != null ? (int) selected.track.getDataId() : selected.id;
		musicManager.musicVolumeSet(music);
	}

	/**
	 * 试听音量大小
	 *
	 * @param volume
	 */
	private void previewVoloum(final int volume) {

		// Order: no list means nothing to preview; a failed pre-preview check stops; if nothing is
		// playing yet a full preview starts, which reads the slider itself; otherwise only the
		// volume is sent.
		final boolean flag = updateUI();
		LogUtil.log(TAG + " previewVoloum flag:" + flag + ",volume:" + volume + ",mIsSelectMusicPlaying:" + mIsSelectMusicPlaying + ",groupPos:" + groupPos + ",childPos:" + childPos);
		if (flag) {
			return;
		}

		if (judgetBeforePreviewMusic()) {
			return;
		}

		if (!mIsSelectMusicPlaying) {
			previewMusic(music);
		} else if (mIsSelectMusicPlaying) {
			setVolume(volume);
		}
	}

	/**
	 * The volume icon is updated only when the touch ends; volume commands go out on every
	 * user-driven progress step.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			final int volume = seekBar.getProgress();
			if (volume == 0) {
				SelectClockMusicWithXimalayaActivity.this.ivVolumeStatus.setImageResource(R.drawable.scene_icon_voice0);
			} else {
				SelectClockMusicWithXimalayaActivity.this.ivVolumeStatus.setImageResource(R.drawable.scene_icon_voice);
			}
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			if (fromUser) {
				// The source is guessed from the selected group: group 0 is LOCAL and any other
				// group is online single track.
				if (groupPos == 0) {
					music.musicFrom = Music.MusicFrom.LOCAL;
				} else {
					music.musicFrom = Music.MusicFrom.XMLY_SINGLE;
				}
				previewVoloum(progress);
			}
		}
	};


	private void initView() {
		mMusicLv = findViewById(R.id.listView);
		mSeekbar = findViewById(R.id.select_music_sb_volume);
		mSeekbar.setOnSeekBarChangeListener(seekBarChangeListener);
		ivVolumeStatus = findViewById(R.id.iv_volume_status);
		select_music_vol_control = findViewById(R.id.select_music_vol_control);

		findViewById(R.id.syn_data_next).setVisibility(View.GONE);
		web_no_net = findViewById(R.id.web_no_net);
		ivNoNetBack = findViewById(R.id.iv_back);
		syn_data_tv_error = findViewById(R.id.syn_data_tv_error);
		btnRestry = findViewById(R.id.syn_data_bt_retry);
		// The activity itself handles the retry click through onClick.
		btnRestry.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.syn_data_bt_retry:
				// Retry needs a network connection and a bound service; the new list comes back
				// through the same broadcast as the first load.
				if (NetUtils.isNetworkConnected(this)) {
					if (downloadMusicService != null) {
						downloadMusicService.getMusicList(mContext, 98, deviceType, music);
					}
				}
				break;
		}
	}

	@Override
	protected void onHttpCallback(int code, BaseBean model) {
		switch (code) {
			// Collections reply: a null model is saved as an empty list, then the matching tracks
			// are fetched and saved locally when they arrive, again as an empty list if none come
			// back.
			case 1028://收藏列表返回
			{
				final DataResponse<List<Collection>> result = (DataResponse<List<Collection>>) model;
				List<Collection> collections;
				if (result != null) {
					collections = result.getData();
				} else {
					collections = new ArrayList<Collection>();
				}

				LogUtil.logE(TAG + "  onHttpCallback============== mCollections:" + collections);
				MusicUtils.saveCollectionLocal(mSp, collections);

				MusicCommon.musicCollectionsCallBack(model, new MusicDataCallback() {
					@Override
					public void onError(String msg) {
						hideLoading();
					}

					@Override
					public void onSuccess(Object object) {
						hideLoading();
						LogUtil.logE(TAG + "  onSuccess" + object);
						BatchTrackList result = (BatchTrackList) object;
						List<Track> collectionTracksList;
						if (result != null && result.getTracks() != null) {
							collectionTracksList = result.getTracks();
						} else {
							collectionTracksList = new ArrayList<Track>();
						}
						MusicUtils.saveCollectionTrackLocal(mSp, collectionTracksList);
					}
				});

				mAdapter.notifyDataSetChanged();
			}
			break;
		}
	}


	/**
	 * Static, so it outlives this activity and is reachable from addTrack and isCollect; the
	 * receiver fills it and initData resets it.
	 */
	static ArrayList<SleepMusic> collectList;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("action_get_music_list_ok".equals(action)) {
				// Both lists come from the bound service, which asked for them in
				// onServiceConnected or on retry.
				List<SleepMusic> loadedList = downloadMusicService.getLoadedList();
				collectList = downloadMusicService.getCollectList();
				LogUtil.e(TAG, "------onReceive-------loadedList: " + loadedList);
				LogUtil.e(TAG, "------onReceive-------loadedList.size(): " + loadedList.size());
				LogUtil.e(TAG, "------onReceive-------collectList: " + collectList);
				LogUtil.e(TAG, "------onReceive-------collectList.size(): " + collectList.size());
				// The data is replaced before the selection is searched, because the search walks
				// the adapter's counts; updateUI then picks the list or the error panel.
				mAdapter.refreshData(loadedList, collectList);
				//选择 哪个 音乐
				refreshSelectedMusicPosition();
				updateUI();
				LogUtil.log(TAG + " onReceive get ok gPos:" + groupPos + ",cPos:" + childPos);
			}
		}
	};

	/**
	 * Expands the groups, then finds the row for the saved config id. An id of 0 keeps the default
	 * 0/0. Group 1 compares the track's data id and other groups the SleepMusic id, and the first
	 * match wins: with id 7 and device ids [3, 7], the selection becomes group 0, child 1.
	 */
	private void refreshSelectedMusicPosition() {
		int gCount = mAdapter.getGroupCount();
		if (gCount == 1) {
			mMusicLv.expandGroup(0);
		} else if (gCount == 2) {
			mMusicLv.expandGroup(0);
			mMusicLv.expandGroup(1);
		} else if (gCount == 3) {
			mMusicLv.expandGroup(0);
			if (mAdapter.getChildrenCount(1) > 0) {
				mMusicLv.expandGroup(1);
			}
			mMusicLv.expandGroup(2);
		}
		if (music.musicFromConfig.id != 0) {
			for (int g = 0; g < gCount; g++) {
				int cCount = mAdapter.getChildrenCount(g);
				LogUtil.e(TAG, "----refreshSelectedMusicPosition----cCount: " + cCount);
				for (int c = 0; c < cCount; c++) {
					SleepMusic sm = mAdapter.getChild(g, c);
					// The literals are equal, so this branch is the one that runs.
					if ("zh-cn".equals("zh-cn")) {
						if (g == 1) {
							if (sm.track.getDataId() == music.musicFromConfig.id) {
								groupPos = g;
								childPos = c;
								mMusicLv.expandGroup(groupPos);
								mAdapter.notifyDataSetChanged();
								return;
							}
						} else {
							if (sm.id == music.musicFromConfig.id) {
								groupPos = g;
								childPos = c;
								mMusicLv.expandGroup(groupPos);
								mAdapter.notifyDataSetChanged();
								return;
							}
						}
					} else {
						if (sm.id == music.musicFromConfig.id) {
							groupPos = g;
							childPos = c;
							mMusicLv.expandGroup(groupPos);
							mAdapter.notifyDataSetChanged();
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true and shows the error panel when there are no loaded rows and the static
	 * collected list is null or empty; otherwise shows the list and the volume controls. finish
	 * and previewVoloum treat true as "nothing to act on".
	 */
	private boolean updateUI() {
		boolean noNet = false;
		if (mAdapter.getLoadedCount() == 0 && (collectList == null || collectList.size() == 0)) {
			web_no_net.setVisibility(View.VISIBLE);
			ivNoNetBack.setVisibility(View.VISIBLE);
			select_music_vol_control.setVisibility(View.GONE);
			mMusicLv.setVisibility(View.GONE);
			noNet = true;
		} else {
			ivNoNetBack.setVisibility(View.GONE);
			web_no_net.setVisibility(View.GONE);
			select_music_vol_control.setVisibility(View.VISIBLE);
			mMusicLv.setVisibility(View.VISIBLE);
		}
		return noNet;
	}


	/**
	 * Creates the shared list if needed and appends a wrapper holding only the track; it does not
	 * check for duplicates, which isCollect can be used for.
	 */
	public static void addTrack(Track track) {
		if (collectList == null) {
			collectList = new ArrayList<SleepMusic>();
		}
		SleepMusic music = new SleepMusic();
		music.track = track;
		collectList.add(music);
	}


	/**
	 * Matches by track data id and skips entries without a track; an empty or null list means not
	 * collected.
	 */
	public static boolean isCollect(Track track) {
		if (collectList == null || collectList.size() == 0) {
			return false;
		}
		for (int i = 0; i < collectList.size(); i++) {
			SleepMusic music = collectList.get(i);
			if (music.track != null && music.track.getDataId() == track.getDataId()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores the service from the binder and asks for the list for scene id 98 and this device
	 * type at once; the answer arrives through the receiver.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DownloadMusicService.LocalBinder binder = (DownloadMusicService.LocalBinder) service;
			downloadMusicService = binder.getService();
			downloadMusicService.getMusicList(mContext, 98, deviceType, music);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	/**
	 * Handles the result of the uncollect task started from a collected row's cancel button.
	 */
	private BaseCallback cancelCollectCB = new BaseCallback() {


		@Override
		public void onStateChange(IDeviceManager deviceManager, String sender, CONNECTION_STATE state) {

		}

		@Override
		public void onDataCallback(final CallbackData cd) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Status 0 counts as success: the saved name for that track is cleared, and
					// the collections are reloaded from the server and from the service.
					if (cd.getStatus() == 0) {
						SleepMusic cancelled = mAdapter.getChild(tmpGroupPos, tmpChildPos);
						if (cancelled != null && cancelled.track != null) {
							OnlineMusicUtil.saveMusicName((int) cancelled.track.getDataId(), "");
						}
						// If the removed row was the selected one, say group 1 child 2, the
						// selection falls back to group 0 child 0 and that device track is played
						// so the preview follows the new selection.
						if (groupPos == tmpGroupPos && childPos == tmpChildPos) {
							groupPos = 0;
							childPos = 0;
							music.musicFrom = Music.MusicFrom.LOCAL;
							SleepMusic sm = mAdapter.getChild(groupPos, childPos);
							if (sm != null) {
								music.musicFromConfig = new Music.MusicFromConfigLocalOther(sm.id);
								playMusic(music);
							}
						}
						MusicCommon.musicCollections(SelectClockMusicWithXimalayaActivity.this.mContext, 1028, Constants.MusicChannel.CHANNEL_XMLA.getId(), Constants.MusicType.MUSIC_TRACK.getType(), 98);
						downloadMusicService.refreshCollectMusic(SelectClockMusicWithXimalayaActivity.this.mContext, music.musicType, deviceType, 98);
						DialogUtil.showTips(mContext, getString(R.string.cancel_collection_success));
					} else {
						DialogUtil.showTips(mContext, getString(R.string.cancel_collection_failed));
					}
				}
			});
		}

	};


}
