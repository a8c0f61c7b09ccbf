/*
 * Lets the user pick a music track for a device type, preview it on the device through a music
 * manager, and set its volume, then returns the chosen Music as the activity result. On start, a
 * background task loads the track list from the server or a static cache. It splits the list into
 * a loaded and an unloaded list, each headed by a title row, and the adapter shows both as one
 * continuous list. Device callbacks are forwarded through mHandler to the main thread, where
 * connection results and download progress update the lists. Preview swaps the music field for a
 * temporary ALARM-type object, and finish() stops it, resumes any paused sleep-aid music and puts
 * the intent's Music back before writing the selection into it.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.receiver.SystemVolumeChangeReceiver;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.IMusicManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.scenes.view.DownloadButton;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectMusic2Activity extends BaseNetActivity {
    public static final String EXTRA_DEVICE_TYPE = "deviceType";
    public static final String EXTRA_MUSIC = "music";
	/**
	 * The scene id defaults to 100 when absent and is read in init only to be logged.
	 */
	public static final String EXTRA_SCENE_ID = "sceneId";
	/**
	 * The what-code on messages posted by mCallback to mHandler.
	 */
	private static final int WHAT_DATA_CALLBACK = 785;

	/**设备类型*/
    private short deviceType;
	/** 当前的音乐*/
	private Music music;
	/** Music from the intent, kept while a preview replaces music */
	private Music srcMusic;
    /**场景id*/
	private int sceneId;


    /**服务器返回的数据*/
	public static Map<Short,List<SleepMusic>> cachesList = new HashMap<Short ,List<SleepMusic>>();
    /**已经下载的*/
    ArrayList<SleepMusic> load = new ArrayList<SleepMusic>();
    /**未下载的*/
    ArrayList<SleepMusic> unLoad = new ArrayList<SleepMusic>();

    /**
     * Created in initData with null lists; it receives load and unLoad in
     * GetMusicListTask.onPostExecute.
     */
    private MusicAdapter mAdapter;
    private ListView mMusicLv;

    private SeekBar mSeekbar;

    /**是否已经进行了预览*/
    private boolean mIsEnterPreview;
    /**选中了第几位*/
    private int selectPos = 0;

    private IMusicManager musicManager;

    /**
     * A copy of the sleep-helper music that was playing when the first preview began, with its
     * volume replaced by the system volume; finish() sets it back on the device.
     */
    private Music cacheMusic;
    /**
     * Whether that sleep-helper music was playing at that moment; finish() restarts cacheMusic
     * only when this is true.
     */
    private boolean cacheMusicStatus;

    /**
     * The track from the latest download-progress callback (type 9004); it is written only in
     * mHandler.
     */
    SleepMusic downLoadingMusic;

    SystemVolumeChangeReceiver mVolumeReceiver;
    public  ImageView mIvVolume;
    private ImageView mIvNone;

	@Override
	public void init(Bundle savedInstanceState) {
		// initView must bind mSeekbar before initData sets its progress and before the volume
		// receiver is built around it. A missing deviceType becomes -1, which selects the download
		// branches used elsewhere in this class.
		setContentView(R.layout.activity_selectmusic2);
		ButterKnife.inject(this);
		inflater = getLayoutInflater();
		Intent intent = getIntent();
		deviceType = intent.getShortExtra(EXTRA_DEVICE_TYPE, (short) -1);
		music = (Music) intent.getSerializableExtra(EXTRA_MUSIC);
		sceneId = intent.getIntExtra(EXTRA_SCENE_ID,100);

		LogUtil.log(TAG+" deviceType:"+deviceType+",music:"+music+",sceneId:"+sceneId+",from:"+mFrom);
		initView();
		initData();

		initManager();

		mVolumeReceiver = new SystemVolumeChangeReceiver(mContext,mSeekbar);
	}



	/**初始化设备*/
	private void initManager() {

		// A Device carrying only its type is passed to DeviceManager.getManager. mCallback is
		// registered before any connect so that connection results reach mHandler, and
		// connectDevice is called only when the state is not CONNECTED.
		Device device = new Device();
		device.deviceType = deviceType;

		musicManager = (IMusicManager) DeviceManager.getManager(this,device);
		musicManager.registCallBack(mCallback,TAG);
		if (musicManager.getConnectionState() != CONNECTION_STATE.CONNECTED){
			musicManager.connectDevice();
		}
	}

	/**关闭设备*/
	private void unInitManager() {
		// Undoes the registration made in initManager; it is called from onDestroy.
		musicManager.unRegistCallBack(mCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unInitManager();
		LogUtil.log(TAG+" onDestroy-------------");
	}

	private void initData() {
		mHeaderView.setRightImgVisible(false);
        mAdapter = new MusicAdapter(null, null);
        mMusicLv.setAdapter(mAdapter);
        mMusicLv.setOnItemClickListener(itemClickListener);

        // The volume scale runs from 0 to 16, and it starts at the volume stored in the intent's
        // Music, so that Music must not be null.
        mSeekbar.setMax(16);
        mSeekbar.setProgress(music.voloume);
		// Uses the thread-pool executor; the list split runs there and onPostExecute fills the
		// adapter.
		new GetMusicListTask(deviceType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR ,new Void[0]);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The receiver is registered only while the activity is resumed and unregistered again in
		// onPause.
		mVolumeReceiver.regist();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mVolumeReceiver.unRegist();
	}



	private void initView() {
        mMusicLv = (ListView) findViewById(R.id.select_music_lv_list);
        mSeekbar = (SeekBar) findViewById(R.id.select_music_sb_volume);
        mSeekbar.setOnSeekBarChangeListener(seekBarChangeListener);
		mIvVolume = (ImageView) findViewById(R.id.select_music_iv_volume);
		mIvNone = (ImageView) findViewById(R.id.select_music_iv_volume_none);
	}



	/**
	 * 是否需要蓝牙
	 */
	private static boolean needBle(short deviceType) {
		boolean result = false;
		// Only device type 11 needs Bluetooth; onItemClick asks for it to be turned on before
		// previewing.
		if (deviceType == 11) {
			result = true;
		}
        return result;
	}

	@Override
	public void onClick(View v) {

	}
	
	
    private LayoutInflater inflater;

    private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_DATA_CALLBACK) {
				final CallbackData cd = (CallbackData) msg.obj;
				// 9001 hides the loading indicator that onItemClick shows before a preview and
				// reports a failure, 9003 only reports a failure, and 9004 carries download
				// progress. Connection-fail dialogs are skipped when deviceType is -1.
				switch (cd.getType()) {
					case 9001:
						hideLoading();
						if(!cd.isSuccess()){
							if(deviceType!=-1){
								DialogUtil.showConnectFailDialg(deviceType,SelectMusic2Activity.this);
							}
						}
						mAdapter.notifyDataSetChanged();
						break;
					case 9003:
						if(!cd.isSuccess()){
							if(deviceType!=-1){
								DialogUtil.showConnectFailDialg(deviceType,SelectMusic2Activity.this);
							}
						}
						break;
					case 9004:
						downLoadingMusic = (SleepMusic) cd.getResult();
						// A finished download (progress 100) moves the track from unLoad to load,
						// resets its progress to 0 and rewrites the title row at load[0]. For
						// deviceType -1 the count leaves out that title row, so a title plus three
						// tracks gives 3.
						if (downLoadingMusic.loadProgress == 100) {
							downLoadingMusic.loadProgress = 0;
							if (!load.contains(downLoadingMusic)) {
								load.add(downLoadingMusic);
							}
							unLoad.remove(downLoadingMusic);
							// When only the recommend title row is left, unLoad is cleared so that
							// no empty section header remains.
							if (unLoad.size() == 1) { // 去掉推荐
								unLoad.clear();
							}
							SleepMusic title = load.get(0);
							if(deviceType==-1){
								title.name=getString(R.string.loaded_sleepace_music_, ""+(load.size()-1));
							}else{
								String tempTips= getString(R.string.sleepace_music_Nox);
								String placeHolderName = SleepUtil.appNamePlaceHolder(mContext, tempTips);
								String formatStr = String.format(placeHolderName, "" + load.size());
								title.name=formatStr;
							}
						}else if(downLoadingMusic.loadProgress==-2){
							DialogUtil.showTips(mContext,R.string.nox_music_load_error);
							downLoadingMusic.loadProgress=0;
						}
						mAdapter.notifyDataSetChanged();
						break;

					default:
						break;
				}

			}
		};
	};
	private BaseCallback mCallback = new BaseCallback() {

		@Override
		public void onStateChange(IDeviceManager manager, String mac, CONNECTION_STATE connectionState) {

		}

		@Override
		public void onDataCallback(CallbackData data) {
			// Posts each callback to mHandler so that list and dialog updates run on the main
			// thread.
			mHandler.obtainMessage(WHAT_DATA_CALLBACK, data).sendToTarget();
		}
	};
	@Override
	protected void onHttpCallback(int flag, BaseBean model) {

	}



	public  ArrayList<SleepMusic> loadLocalSleepMusic(short deviceType) {
		String lan=Locale.getDefault().getLanguage();
		// Reads the last server response saved by GetMusicListTask under the device-type and
		// language key, and parses it with the current music's type; the default is an empty
		// string when nothing was saved.
		String musicStr = SPUtils.get("music_" + deviceType + "_" + lan, "");
		return JsonParser.parseMusic(music.musicType, musicStr);
	}



	
	private void initLoadUnloadList(List<SleepMusic> list) {
        LogUtil.logE(TAG + "   区分下载与未下载");

        int size = (list == null ? 0 : list.size());
        for (int i = 0; i < size; i++) {
            SleepMusic sm = list.get(i);
            // Appends to load and unLoad without clearing them. Every track goes to load unless
            // deviceType is -1 and the track is not downloaded.
            if (sm.isLoaded() || deviceType!=-1) {
                load.add(sm);
            } else {
                unLoad.add(sm);
            }
        }
        // 已下载
        SleepMusic loadTitleData = new SleepMusic();
        loadTitleData.id = -1;
		if(deviceType==-1){
			loadTitleData.name = getString(R.string.loaded_sleepace_music_, "" + load.size());
		}else{
			String tempTips= getString(R.string.sleepace_music_Nox);
			String placeHolderName = SleepUtil.appNamePlaceHolder(mContext, tempTips);
			String formatStr = String.format(placeHolderName, "" + load.size());
			loadTitleData.name=formatStr;
		}
        // The title row (id -1) is inserted after counting, so the count in its text leaves out
        // the row itself.
        load.add(0,loadTitleData);

        int loadedSize = (load == null ? 0 : load.size());
        for (int i = 0; i < loadedSize; i++) {
            SleepMusic sm = load.get(i);
            // selectPos becomes the index of the row whose id matches the current music's config
            // id. If several rows match, the last one wins; with no match it keeps its earlier
            // value (0, the title row, on a first run), which finish() treats as no selection.
            if (sm.id == music.musicFromConfig.id) {
                selectPos = i;
            }
        }

        // 未下载
        if (unLoad.size() > 0) {
            SleepMusic unloadTitledata = new SleepMusic();
			if (music.musicType== Music.MusicType.ALARM) {
				unloadTitledata.name = getString(R.string.recommend);
			}else{
				unloadTitledata.name = getString(R.string.music_recommend);
			}
            unloadTitledata.id = -2;
            unLoad.add(0,unloadTitledata);
        }

    }


	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LogUtil.logE(TAG+"   点击位置："+position);
			// Position 0 is the loaded-section title row.
			if (position == 0){
				return;
			}
			// The guards run in order. The Nox manager needs a network, type 11 needs Bluetooth
			// (this requests it with code 0x999 and drops the click), and a track waiting to
			// download ignores the click.
			if (musicManager instanceof NoxManager && !NetUtils.isNetworkConnected(mContext)){
				DialogUtil.showTips(mContext,R.string.net_failed_try_layter);
				return;
			}
			if (needBle(deviceType) && !BluetoothUtil.isBluetoothEnabled()){
				Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enabler, 0x999);
				return;
			}
            final SleepMusic sm = mAdapter.getItem(position);
			if (sm.isWaiting4Load()){
				LogUtil.logE(TAG+"   歌曲："+sm.name+"   等待下载，不处理操作");
				return;
			}
			// With deviceType -1, an unloaded track is downloaded instead of previewed, after
			// showLiuLiangDialogIfNeed confirms, and its progress then arrives as 9004 callbacks.
			// Otherwise the row becomes the selection and is previewed.
			if (deviceType==-1&&!sm.isLoaded()){
                DialogUtil.showLiuLiangDialogIfNeed(mContext, new DialogUtil.LiuliangOperation() {
                    @Override
                    public void onConfirm() {
                        musicManager.musicDownload(sm);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }else{
				selectPos = position;
				showLoading();
				preview(sm);
            }
			mAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Shows two lists as one: positions below loadedCount map to loadedList and the rest to
	 * unloadedList. The lists are the activity's load and unLoad themselves, so edits made in
	 * mHandler show after notifyDataSetChanged.
	 */
	public class MusicAdapter extends BaseAdapter {
		private List<SleepMusic> loadedList;
		private List<SleepMusic> unloadedList;
        MusicAdapter(List<SleepMusic> loadedL,List<SleepMusic> unloadedL) {
            this.loadedList = loadedL;
            this.unloadedList = unloadedL;
        }

        /**
         * Does not notify; callers follow it with notifyDataSetChanged.
         */
        public void refreshData(List<SleepMusic> loadedL,List<SleepMusic> unloadedL){
            this.loadedList = loadedL;
            this.unloadedList = unloadedL;
        }

        public int getLoadedCount(){
            return loadedList == null ? 0 :loadedList.size();
        }

        public int getUnloadCount(){
            return unloadedList == null ? 0 :unloadedList.size();
        }

		@Override
		public int getCount() {
			return getLoadedCount()+getUnloadCount();
		}

		@Override
		public SleepMusic getItem(int i) {
            SleepMusic music = null;
		    // For example, a loaded list of 4 (title plus 3) puts position 5 at unloaded index 1.
		    // Past the loaded section the result is null when the unloaded list is empty.
		    if (i < getLoadedCount()) {
                music = loadedList.get(i);
            } else if (unloadedList.size() > 0) {
		        int i1 = i-getLoadedCount();
                music = unloadedList.get(i1);
            }
			return music;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			SleepMusic sm = getItem(i);
			// Title rows (negative id) get a fresh view with no tag. When such a view is recycled
			// for a track row, the getTag check below fails and a new row is inflated.
			if (sm.id<0) {
				view = inflater.inflate(R.layout.item_only_text, null);
				TextView tv_item_title = (TextView) view.findViewById(R.id.tv_item_title);
				tv_item_title.setText(sm.name);
			} else {
				ViewHolder holder ;
				if (view == null || view.getTag() == null) {
					view = inflater.inflate(R.layout.item_select_alarm_music, null);
					holder = new ViewHolder();

					holder.mMusicName = (TextView) view.findViewById(R.id.music_item_tv_title);
					holder.mMusicTime = (TextView) view.findViewById(R.id.music_item_tv_subtitle2);
					holder.mMusicSize = (TextView) view.findViewById(R.id.music_item_tv_subtitle_size);
					holder.vDesc = view.findViewById(R.id.layout_desc);
					holder.mIvCheck = (CheckBox) view.findViewById(R.id.iv_selected_music);
					holder.mIvMore = (ImageView) view.findViewById(R.id.iv_select_music_more);
					holder.btnDownlaod = (DownloadButton) view.findViewById(R.id.btn_download);
					holder.tvWaiting = (TextView) view.findViewById(R.id.tv_waiting_4_load);
					view.setTag(holder);
				}else{
					holder = (ViewHolder) view.getTag();
				}

				holder.mMusicName.setText(sm.name);
				holder.mMusicTime.setText(TimeUtill.formatMusicTime(sm.duration));
                holder.mMusicSize.setText(StringUtil.formatFileSize(sm.size));
                holder.btnDownlaod.setVisibility(View.GONE);
				holder.tvWaiting.setVisibility(View.GONE);
				// Only rows that are not selected can show download state. For managers that are
				// not INoxManager, an unloaded track shows either the waiting text or a download
				// button with its progress when that is below 100.
				if (selectPos == i) {
					holder.mIvCheck.setChecked(true);
				} else {
					holder.mIvCheck.setChecked(false);
					// 未下载情况下
					if (!sm.isLoaded() && musicManager instanceof INoxManager == false) {
						if (sm.isWaiting4Load()){
							holder.tvWaiting.setVisibility(View.VISIBLE);
						}else if (sm.loadProgress < 100) {
							holder.btnDownlaod.setProgress(sm.loadProgress);
							holder.btnDownlaod.setVisibility(View.VISIBLE);
						}
					}
				}
            }
			return view;
		}
		
		
		class ViewHolder {
            TextView mMusicName;
            TextView mMusicTime;
			TextView mMusicSize;
            View vDesc;
			CheckBox mIvCheck;
			ImageView mIvMore;
			DownloadButton btnDownlaod;
			TextView tvWaiting;
        }
	
	}


	class GetMusicListTask extends AsyncTask<Void,Void,List<SleepMusic>> {

		private short deviceType;
		GetMusicListTask(short deviceType) {
			this.deviceType = deviceType;
		}

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected List<SleepMusic> doInBackground(Void... voids) {
			// The static downloaded-id list is cleared on every run.
			SleepMusic.downedIdList.clear();
			List<SleepMusic> list;
            // The static cache is keyed by device type only and outlives this activity, so a hit
            // skips the network. A result is cached only when it is not null.
            if (cachesList.containsKey(deviceType)){
            	initLoadUnloadList(cachesList.get(deviceType));
				list = cachesList.get(deviceType);
			}else{
				String lan = Locale.getDefault().getLanguage();
				// 缓存之前的乐曲文件的版本号
				long musicVersion = SPUtils.get("musicVersion_" + deviceType + "_" + lan, 0L);
				HashMap<String, Object> args = new HashMap<String, Object>();
				args.put("musicVersion", musicVersion);
				args.put("deviceType", deviceType);
				String str = NetUtils.post(WebUrlConfig.URL_MUSIC_LIST, args);
				LogUtil.saveLog("music_" + deviceType, str);
				list = JsonParser.parseMusic(Music.MusicType.ALARM, str);
				int size = list==null?-1:list.size();
				LogUtil.log(TAG + " download music size1:" + size);
				// Only a non-empty parse counts as success; an empty or null parse falls back to
				// the last saved response.
				if (size > 0) {
					try {
						JSONObject jsonObject = new JSONObject(str);
						musicVersion = jsonObject.optJSONObject("data").optLong("musicVersion");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					SPUtils.save("musicVersion_" + deviceType + "_" + lan, musicVersion);
					SPUtils.save("music_" + deviceType + "_" + lan, str);
				} else {
					// 获取失败就读取本地保存的乐曲
					list = loadLocalSleepMusic(deviceType);
				}
				LogUtil.log(TAG + " onReceive loadSize:" + load.size() + "    ,unloadSize:" + unLoad.size());
				LogUtil.w(TAG, "----receiver---ACTION_GET_MUSIC_LIST_OK--load:  " + load);
				LogUtil.w(TAG, "----receiver---ACTION_GET_MUSIC_LIST_OK--unLoad:  " + unLoad);
				if (list != null) {
					cachesList.put(deviceType, list);
				}
				initLoadUnloadList(list);
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<SleepMusic> list) {
			hideLoading();
			// Hands over the lists that doInBackground filled, now on the main thread.
			mAdapter.refreshData(load,unLoad);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void finish() {
		LogUtil.log(TAG+" finish-------selectPos:"+selectPos);
		// stopMusic must run while music still points at the preview object, before srcMusic is
		// put back. The cast requires any manager that is not an INoxManager to be an AppManager.
		if (!(musicManager instanceof INoxManager)){
            stopMusic();
			((AppManager)musicManager).sleepAidResume();
			if (cacheMusicStatus){
				musicManager.musicVolumeSet(cacheMusic);
				musicManager.musicStart(cacheMusic);
			}
        }
		mIsEnterPreview = false;
		if (srcMusic != null){
			music = srcMusic;
		}
		// selectPos 0 is the title row, so no result is set and the caller gets the default
		// RESULT_CANCELED. For an unloaded track with deviceType -1 the id becomes 1 for
		// SLEEP_HELPER music and 2 otherwise. The volume always comes from the seekbar.
		if (selectPos>0){
			LogUtil.logE(TAG+"   选中位置："+selectPos);
			music.voloume = (byte)mSeekbar.getProgress();
			SleepMusic sm = mAdapter.getItem(selectPos);
			if (!sm.isLoaded() && deviceType==-1){
				if (music.musicType== Music.MusicType.SLEEP_HELPER){
					music.musicFromConfig.id = 1;
				}else{
					music.musicFromConfig.id = 2;
				}
			}else{
				music.musicFromConfig.id = sm.id;
			}
			Intent intent = new Intent();
			intent.putExtra(EXTRA_MUSIC, music);
			setResult(RESULT_OK, intent);

		}
		super.finish();
	}



	private void preview(final SleepMusic sleepMusic) {
		// Only the first preview checks for sleep-helper music on a non-INoxManager manager. If it
		// finds some, it saves a copy with the system volume and play state, pauses the sleep aid
		// and starts playback 100 ms later; later previews play at once.
		if (!mIsEnterPreview) {
			mIsEnterPreview = true;
			// 预览前暂停播放助眠 且记录助眠的声音大小和记录手机音量大小
			if (!(musicManager instanceof INoxManager)) {
				Music mMusic = ((AppManager) musicManager).getPlayedMusic();
				if (mMusic != null && (mMusic.musicType == Music.MusicType.SLEEP_HELPER)) {
					cacheMusic = new Music(mMusic);
					cacheMusic.voloume = MusicUtils.getSystemVolume(mContext);
					cacheMusicStatus = musicManager.musicIsPlaying(null);
					((AppManager) musicManager).sleepAidPause();
				}
			}

			// 延迟100ms后再播放
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					playMusic(sleepMusic);
				}
			},100);
		}else{
			playMusic(sleepMusic);
		}

	}

	private void playMusic(SleepMusic sleepMusic) {
		// This replaces the field, so stopMusic() and SendVolumeTask act on this ALARM-type
		// preview object. The Music from the intent is kept in srcMusic for the result.
		if (srcMusic == null){
			srcMusic = music;
		}
		// Each preview builds a new ALARM, LOCAL Music with circle set to 1, the config for the
		// track id and the current seekbar volume.
		music = new Music();
		music.musicType= Music.MusicType.ALARM;
		music.circle=1;
		music.musicFrom= Music.MusicFrom.LOCAL;
		music.musicFromConfig = music.getMusicFromConfig(sleepMusic.id);
		music.voloume=(byte)mSeekbar.getProgress();
		musicManager.musicStart(music);
	}

	//结束预览了
	private void stopMusic() {
		// Stops only after a preview has started, because only then is music the preview object.
		if (mIsEnterPreview) {
			musicManager.musicStop(music);
		}
	}


    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        private SendVolumeTask sendVolumeTask;
        @Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int volume = seekBar.getProgress();
			// Position 0 switches to the none icon but is still sent as volume 1.
			if (volume == 0){
				volume = 1;
				mIvVolume.setVisibility(View.GONE);
				mIvNone.setVisibility(View.VISIBLE);
			}else{
				mIvVolume.setVisibility(View.VISIBLE);
				mIvNone.setVisibility(View.GONE);
			}
			// The task sends the final value and then ends; a null task means this drag has
			// nothing to send.
			if (sendVolumeTask != null){
				sendVolumeTask.stopTask(volume);
				sendVolumeTask = null;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// The first drag only starts a preview of the selected row, and playMusic reads the
			// volume from the seekbar. Later drags start a SendVolumeTask. When the Nox network
			// check fails no task exists, so onProgressChanged drops the values.
			if (musicManager instanceof NoxManager && !NetUtils.isNetworkConnected(mContext)){
				DialogUtil.showTips(mContext,R.string.net_failed_try_layter);
				return;
			}
			if (!mIsEnterPreview) {
				preview(mAdapter.getItem(selectPos));
			} else {
				sendVolumeTask = new SendVolumeTask();
				sendVolumeTask.start();
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(fromUser){
				if (sendVolumeTask != null) {
					// Values are queued only while a task exists, and 0 is mapped to 1 just as in
					// onStopTrackingTouch.
					int i = (progress == 0 ? 1 : progress);
					sendVolumeTask.addValue(i);
				}
			}
		}
	} ;

	/**
	 * A worker thread that sends queued volumes in arrival order, at most one per 50 ms pass, so a
	 * fast drag is replayed step by step. Each send sets music.voloume and the selected row's id,
	 * then calls the three-argument AppManager.musicVolumeSet or the generic one.
	 */
	public class SendVolumeTask extends Thread{

		LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<>();
		volatile boolean sendOver = false;
		/**
		 * An empty array used only as the monitor shared by run and stopTask.
		 */
		byte[] mLock = new byte[0];
		@Override
		public void run() {
			while (!sendOver){
				Integer volume = values.poll();
				if (volume != null){
					synchronized (mLock){
						// The flag is checked again under mLock so that, once stopTask has set
						// sendOver, no queued value can be sent after the final one; values still
						// in the queue are dropped.
						if (sendOver){
							break;
						}
						music.voloume = volume.byteValue();
						music.musicFromConfig.id=mAdapter.getItem(selectPos).id;
						if (musicManager instanceof AppManager){
							AppManager appManager = (AppManager)musicManager;
							appManager.musicVolumeSet(music,true,false);
						}else{
							musicManager.musicVolumeSet(music);
						}
					}

				}
				SystemClock.sleep(50);
			}
		}

		/**
		 * Sets sendOver before taking the lock, then sends the final volume only if it differs
		 * from the last one applied. For example, after 3 and 5 are sent, stopTask(8) sends 8
		 * while stopTask(5) sends nothing.
		 */
		public void stopTask(int volume){
			sendOver = true;
			synchronized (mLock){
				LogUtil.log(TAG+" stopTask config voloume:"+music.voloume+",val:"+volume);
				if (music.voloume != volume){
					int i = (volume == 0) ? 1 : volume;
					music.voloume = (byte)i;
					if (musicManager instanceof AppManager){
						AppManager appManager = (AppManager)musicManager;
						appManager.musicVolumeSet(music,true,false);
					}else{
						musicManager.musicVolumeSet(music);
					}
				}
			}
		}

		public void addValue(int volume){
			values.offer(volume);
		}
	}
}
