/*
 * Lists sleep-theme albums from a server and starts playback of a chosen one in SleepActivity.
 * MusicThemeTask posts a fixed request in the background and hands the raw response string to the
 * handler, which parses it on the main thread into recordList and refreshes the adapter. Parsing
 * keeps only channels that MusicUtils does not flag as new and drops albums whose ids came in the
 * intent's exclude array. Pull-up and the retry button both re-run the same request. A row tap may
 * run a device update check, a warning or an online-music confirmation, then go2SleepFragment
 * records the album and setThemeMusicInfo fills a Music and opens SleepActivity.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.SceneItem;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.mine.views.pull2refressview.PullToRefreshListView;
import com.renledex.xiangshui.mine.views.pull2refressview.RefreshableListView;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.UpdateDefaultAlbumTask;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BitmapDrawableIdTranslateUitls;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.ThreadUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepTheme2Activity extends BaseActivity {

	@InjectView(R.id.sleep_theme_lv)
	PullToRefreshListView  themeList;

	private  Music.MusicFromConfigAlbum mAlbumConfig;

	private SleepThemeAdapter adapter;

	LinearLayout noNetContainer ;
	@InjectView(R.id.album_detail_bt_retry)
	Button btRefresh;

	private ArrayList<SceneItem> recordList = new ArrayList<SceneItem>();
	private CentralManager mSleepManager;

	private static final int MSG_NOTIFIYDATACHANGE = 0;

	private long[] excludeIds;
    public final static String  KEY_EXCLUDE_IDS = "exclude_ablums_ids";
	private int mCount = 1;

	private int preSize = 0;

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_sleep_theme2);
		ButterKnife.inject(this);
		initUI();
		initData();
	}


	/**
	 * Created as a field during activity construction, so it is bound to the main thread and
	 * parseResult always runs there, where views may be touched.
	 */
	private  Handler handle = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case MSG_NOTIFIYDATACHANGE:
					// A response arriving after the activity has gone is dropped, so no views or
					// adapter are touched after finish.
					if(!ActivityUtil.isActivityAlive(mContext)){
						break;
					}
					String result = (String) msg.obj;
					parseResult(result);
					// The adapter is handed the same list object, so items removed later by the
					// exclusion filter are also gone from what it shows.
					adapter.setData(recordList);
					adapter.notifyDataSetChanged();
					break;

				default:
					break;
			}
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initUI(){
		noNetContainer = (LinearLayout) this.findViewById(R.id.layout_no_network);
		adapter = new SleepThemeAdapter();
		themeList.setAdapter(adapter);
		if(NetUtils.isNetworkConnected(mContext)){
			themeList.setVisibility(View.VISIBLE);
		}else{
			noNetContainer.setVisibility(View.VISIBLE);
			themeList.setVisibility(View.GONE);
		}
		themeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions are one ahead of recordList indices, so position 1 maps to
				// recordList.get(0).
				final SceneItem sceneItem = recordList.get(position - 1);
               // 1.检测助眠设备是否需要升级。
				if (!GlobalInfo.getSceneStatus()) {
					short dType = SceneUtils.getSleepHelpDeviceType(100);
					// For device type -1 or 20000 the update check uses the monitor device type
					// instead.
					if(dType ==-1||dType==20000){
						dType = SceneUtils.getMonitorDeviceType(100);
					}

					boolean hasNewVersion = CheckUpdateUtil.checkUpdate(mContext, dType);
					// When CheckUpdateUtil reports a newer version the tap ends here and nothing
					// plays.
					if (hasNewVersion) {
						return;
					}
				}
               //2. 检测mood 的场景是否支持所选得专辑。
				if(GlobalInfo.getSceneStatus() && SceneUtils.hasNox1() &&  sceneItem.channelId == 1000)
				{
					// With scene status on, a Nox1 present and channel 1000, only this warning is
					// shown and no album starts.
					DialogUtil.showWarningTips(SleepTheme2Activity.this.mContext, getString(R.string.Nox1_no_xmla_detail2) , getString(R.string.confirm));
				}else {

					// Set before every play path so setThemeMusicInfo later writes musicOpenFlag
					// as 1.
					sceneItem.needPlay = true;
					// Channels 1000 and 1001 start only after the user confirms the online-music
					// dialog; cancelling does nothing.
					if (sceneItem.channelId == 1000 || sceneItem.channelId == 1001) {

						DialogUtil.showTipsPlayOnlineMusic(SleepTheme2Activity.this.mContext, new DialogUtil.LiuliangOperation() {
							@Override
							public void onConfirm() {
								go2SleepFragment(sceneItem);
							}

							@Override
							public void onCancel() {
							}
						});

					} else {
						go2SleepFragment(sceneItem);
					}
				}


			}
		});

		themeList.setOnPullUpUpdateTask(new RefreshableListView.OnPullUpUpdateTask() {
			@Override
			public void onUpdateStart() {
				if (!NetUtils.isNetworkConnected(SleepTheme2Activity.this)) {
					themeList.setNomoreMessage(true);
				} else {
					getDataFromServer();
				}
			}
		});

		btRefresh.setOnClickListener(this);

	}


	private void go2SleepFragment(SceneItem sceneItem) {
		short sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);
		// The stored default album is kept per device type, e.g. type 3 reads
		// "default_album_id_3", and 0 is used when nothing is stored.
		String key = "default_album_id_" + (int) sleepHelperDeviceType;
		/**
		 * 发送广播给fragment 更新专辑列表===修改播放专辑
		 */
		HomeFragment.startedAlbumId = SPUtils.getWithUserId(key, 0L).longValue();
		String log =TAG+ " go2SleepFragment key:"+key+",startedAlbumId:"+HomeFragment.startedAlbumId+",sceneItem:"+sceneItem;
		LogUtil.log(log);
		// A different album is saved under the key, pushed by UpdateDefaultAlbumTask, announced by
		// broadcast and the current music stopped before a fresh Music is filled.
		if (HomeFragment.startedAlbumId != sceneItem.albumId) {

			LogUtil.e(TAG, "=====播放不同的专辑===");
			HomeFragment.startedAlbumId = sceneItem.albumId;
			SPUtils.saveWithUserId(key, HomeFragment.startedAlbumId);
			new UpdateDefaultAlbumTask(sceneItem.albumId).execute();

			Intent intent = new Intent();
			intent.setAction("action_home_fragment_album_list_changed");
			intent.putExtra("sleepAidDeviceChanged", false);
			sendBroadcast(intent);
			//发送停止播放
			mSleepManager.musicStop(null,false);
			Music music = new Music();
			setThemeMusicInfo(sceneItem, music);

		} else {
			LogUtil.e(TAG, "=====播放相同的专辑===");
			Music music = mSleepManager.getCurSleepAidAlbumMusic();
			// For the same album the manager's current Music is reused; if it holds none,
			// SleepActivity is not started.
			if (music != null) {
				setThemeMusicInfo(sceneItem, music);
			}

		}
	}
	private void setThemeMusicInfo(SceneItem sceneItem, Music music) {
		music.isCourseXimalaYaMusic   = false;
		music.setSoundLightFlag((byte)-1);// 只播放音乐
		music.isSleepaceMusic  = true;
		music.musicOpenFlag = (byte) (sceneItem.needPlay?1:0);
		// Volume comes from preferences, default 6, narrowed to a byte.
		music.voloume = (byte)SPUtils.get("sp_key_sleephelper_volume", 6).intValue();
		music.albumName = sceneItem.albumName;
		music.albumImgUrl = sceneItem.playerPageBgUrl;
		music.trackImgUrl = sceneItem.indexPageImgUrl;
		music.musicFrom = Music.MusicFrom.getFromByChannelId(sceneItem.channelId);
		// A Music that already carries an album config keeps it (the same-album path); a new Music
		// gets a config built from albumId cast to int.
		if(music.musicFromConfig !=null && music.musicFromConfig instanceof Music.MusicFromConfigAlbum){
			mAlbumConfig = (Music.MusicFromConfigAlbum) music.musicFromConfig;
			music.musicFromConfig = mAlbumConfig ;
		}else{
			music.musicFromConfig = music.getMusicFromConfig((int)sceneItem.albumId);
		}
		music.description = sceneItem.description;
		music.playWay = sceneItem.playWay;
		// The manager receives the filled Music before SleepActivity starts; CLEAR_TOP brings an
		// existing SleepActivity forward and closes activities above it.
		mSleepManager.setCurSleepAidAlbumMusic(music);
		Intent intent = new Intent(mContext, SleepActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("extra_from", TAG);
		intent.putExtra("channelId", sceneItem.channelId);
		startActivity4I(intent);
	}
	private void initData(){
		// The manager must be set here before any tap, since go2SleepFragment and
		// setThemeMusicInfo call it.
		mSleepManager = SceneUtils.getCenteralManager(mContext,100);
		// The same array is reused by parseResult to filter every response, not only the first.
		excludeIds = getIntent().getLongArrayExtra(KEY_EXCLUDE_IDS);
		for (int i = 0; i< excludeIds.length;i++) {
		   LogUtil.e(TAG,"initData==========去掉的专辑id"+excludeIds[i]);
		}
		/**
		 * 获取专辑信息
		 */
		getDataFromServer();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.album_detail_bt_retry:
				getDataFromServer();
				break;

			default:
				break;
		}
	}
	/**
	 * With a connection the list is shown and a new MusicThemeTask starts; without one only the
	 * no-network panel is shown and nothing is requested.
	 */
	private void getDataFromServer(){
		if(NetUtils.isNetworkConnected(this)){
			themeList.setVisibility(View.VISIBLE);
			noNetContainer.setVisibility(View.GONE);
			new MusicThemeTask().execute();
			mCount++;
		}else{
			LogUtil.logTemp(TAG+"网络异常");
			noNetContainer.setVisibility(View.VISIBLE);
			themeList.setVisibility(View.GONE);
		}
	}
	private void parseResult(String result) {

		// A null or empty response shows the no-network panel and leaves recordList as it was,
		// though the exclusion pass below still runs.
		if(TextUtils.isEmpty(result)){
			LogUtil.logTemp(TAG+"接口调用失败");
			noNetContainer.setVisibility(View.VISIBLE);
			themeList.setVisibility(View.GONE);
			return;
		}

		try {
			JSONObject json = new JSONObject(result);
			int apiStatus = json.optInt("status");
			// Only status 0 replaces the list; any other status or a JSON error keeps the previous
			// items.
			if (apiStatus == 0) {

				String userAlbum = result;
				// The whole raw response, not just the data part, is saved per user under
				// "user_album_list".
				SPUtils.saveWithUserId("user_album_list", userAlbum);

				json = json.optJSONObject("data");
				JSONArray jsonArr = null;
				int len = 0;
				if (json != null) {
					jsonArr = json.optJSONArray("recordList");
					len = jsonArr == null ? 0 : jsonArr.length();
				}
				if (recordList == null) {
					recordList = new ArrayList<SceneItem>(len);
				}
				// Cleared so each response replaces the list instead of adding to it, since every
				// request asks for the same range.
				recordList.clear();
				for (int i = 0; i < len; i++) {
					SceneItem item = JsonParser.parseSceneItem(jsonArr.optJSONObject(i));
					// Channels that MusicUtils flags as new are skipped.
					if(!MusicUtils.isNewMusicChanelId(item.channelId)){
						recordList.add(item);
					}

				}

				//设置加载更多标识
				if (preSize == recordList.size()) {
					themeList.setNomoreMessage(true);
				} else {
					themeList.setNomoreMessage(false);
				}
				// Sizes are counted before excluded albums are removed: after 0, a parse of 8
				// turns no-more off; a pull-up giving 8 again matches preSize and turns it on.
				preSize = recordList.size();


			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Removes any item whose albumId appears in excludeIds, using the iterator so removal
		// during the walk is allowed.
		if(recordList!=null&& recordList.size()>0){
			Iterator iterator = recordList.iterator();
			while(iterator.hasNext()){
				SceneItem sceneItem = (SceneItem) iterator.next();
				for (long id:excludeIds) {
					if(sceneItem.albumId == id){
						iterator.remove();
					}

				}


			}
		}


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
		// Resets the request counter that getDataFromServer increments on each request.
		mCount = 1;
	}

	/**
	 * ThemeAdapter
	 *
	 */
	private class SleepThemeAdapter extends BaseAdapter{
		/**
		 *集合
		 */
		ArrayList<SceneItem> recordList ;

		/**
		 * Stores the caller's list reference without copying it.
		 */
		public void setData(ArrayList<SceneItem> recordList) {
			this.recordList = recordList;
		}

		@Override
		public int getCount() {
			return  recordList!=null?recordList.size():0;
		}

		@Override
		public Object getItem(int position) {
			return recordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(SleepTheme2Activity.this, R.layout.view_imageview_icon, null);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
				holder.ivBgIcon = (ImageView) convertView.findViewById(R.id.iv_pic);
				holder.tips = (TextView) convertView.findViewById(R.id.tv_tips);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			  //获取position位置的数据
			SceneItem sleepThemeInfoBean = recordList.get(position);

			holder.tvTitle.setText(sleepThemeInfoBean.albumName);
			final String picUrl = sleepThemeInfoBean.listPageImgUrl;

			// The bitmap is fetched on a worker thread via ThreadUtils and kept in a one-slot
			// array so the posted Runnable can read it.
			final Bitmap [] bitmap = new Bitmap[1];
			final ImageView ivBgIcon = holder.ivBgIcon;
			// The URL tag lets the posted sizing step detect that this row now shows another
			// album.
			ivBgIcon.setTag(picUrl);

			try {
				ThreadUtils.executeNormalTask(new Runnable() {
					@Override
					public void run() {

						bitmap[0] = BitmapDrawableIdTranslateUitls.getBitmap(picUrl);
						ivBgIcon.post(new Runnable() {
							@Override
							public void run() {
								// The row may have been recycled for another theme meanwhile.
								if (!TextUtils.equals(picUrl, (String) ivBgIcon.getTag())) {
									return;
								}
								try {
									int h = bitmap[0].getHeight();
									int w = bitmap[0].getWidth();

									int phoneW = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
											.getDefaultDisplay().getWidth();

									// The image is scaled to screen width keeping its aspect:
									// width 1080, bitmap 540 by 300 gives scale 1080/540.5 ≈ 1.998
									// and height 599.
									double scale = phoneW/( w + 0.5);

									int wh = (int) (h*scale);

									ViewGroup.LayoutParams params = ivBgIcon.getLayoutParams();
									params.width = phoneW;
									params.height = wh;
									ivBgIcon.setLayoutParams(params);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}





			// Picasso loads the same URL into the view separately from the sizing work above.
			Picasso.with(SleepTheme2Activity.this).load(picUrl).into(holder.ivBgIcon);



			holder.tvTitle.setVisibility(View.VISIBLE);

			SceneSleep scene = (SceneSleep) SceneUtils.getScene(100);
			short sleepAidDeviceType = scene.getSleepAidDeviceType();
			// The tips text shows for channels 1000 and 1001 unless the scene's sleep-aid device
			// type is 12; INVISIBLE keeps the row's layout unchanged.
			if ((sleepThemeInfoBean.channelId == 1001 || sleepThemeInfoBean.channelId == 1000)&& sleepAidDeviceType!=12) {
				holder.tips.setVisibility(View.VISIBLE);

			} else {
				holder.tips.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
		private class ViewHolder{
			private TextView tvTitle;
			private ImageView ivBgIcon;
			private TextView tips;
		}
	}

	private class MusicThemeTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading indicator stays up until onPostExecute hides it.
			showLoading(R.string.waiting);
		}
		@Override
		protected Void doInBackground(Void... params) {
			SceneSleep sleepScene =  (SceneSleep) SceneUtils.getScene(100);
			HashMap<String, Object> args = new HashMap<String, Object>();
			// The parameters never change, so each pull-up asks for the same entries 0 to 100 and
			// only the size comparison in parseResult detects that nothing new came back.
			args.put("top", 0);
			args.put("deviceType",sleepScene.getSleepAidDeviceType());
			args.put("sceneId", 100);
			args.put("startNum", 0);
			args.put("endNum", 100);

			String result = NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_SLEEP_THEME_ALBUM_LIST2, args, true);

			LogUtil.e(TAG, "====MusicThemeTask result====:"+result);
			LogUtil.logTemp(TAG + "加载更多专辑" +result);
			// The response goes to the handler as the message object, null or empty included, so
			// every outcome is handled by parseResult on the main thread.
			Message msg = handle.obtainMessage(MSG_NOTIFIYDATACHANGE, result);
			msg.sendToTarget();
			return null;
		}
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			hideLoading();
		}
	}
}
