/*
 * Runs the sleep-aid screen for scene 100. It hosts SleepFragment and AlbumFragment as two pages
 * of a view pager and reads the current sleep-aid album Music from CentralManager. It fills the
 * album's sleepMusicList through one of four loaders: tutorial, Ximalaya album, channel album, or
 * the local Sleepace list. Each loader runs on a background thread or an SDK callback and ends by
 * sending WHAT_MUSIC_LOADED to mHandler. That handler appends the tracks, sets the play mode,
 * rebuilds the per-track config and, on a first load, pushes the list to the device. A device
 * callback registered only between onResume and onPause, plus a broadcast receiver registered for
 * the activity's lifetime, turn device and system events into fragment refreshes.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.RestonManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.bean.ChannelMusicBean;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.bean.TotarialDetailBean;
import com.renledex.xiangshui.scenes.fragments.AlbumFragment;
import com.renledex.xiangshui.scenes.fragments.SleepFragment;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.view.MyViewPager;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.ImageUtil;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SleepActivity extends BaseActivity {
    /**
     * Intent extra keys read by initIntent; other screens use them to say where the user came
     * from, which channel to load and whether a sleep start is under way.
     */
    public static final String KEY_FROM_COURSE_DETAIL = "fromCourseActivity";
    public static final String KEY_CHNNEL_ID = "channelId";
    public static final String KEY_START_SLEEP = "keyStartSleep";
    /**
     * The single message code mHandler handles; every loader sends it with a List<SleepMusic>
     * payload, and initUI sends it with no payload to apply an already-loaded list.
     */
    private static final int WHAT_MUSIC_LOADED = 1000;
    /**
     * Static, so the value outlives this activity instance and is read and written through the
     * static accessors below; a scene-100 start result sets it back to true, and so does
     * onDestroy, so a new instance does not inherit a pending state.
     */
    private static boolean startSleepResponse = true;// 起助眠（场景id 100）是否已收到设备返回的启动结果

    private ImageView ivBack;
    private ImageView ivSetting;
    private RadioButton rbTab1;
    private RadioButton rbTab2;
    private MyViewPager viewPager;
    private ImageView ivBackground;

    /**
     * Shared, mutable album object from centralManager: loaders on other threads write metadata
     * and tracks into it, and mHandler appends to sleepMusicList; it is replaced when a start
     * result asks for a list reset and when a work-mode result reports a start from the Nox.
     */
    private Music music;
    private CentralManager centralManager;
    private SleepFragment sleepFragment;
    private AlbumFragment albumFragment;
    /**
     * When true, the next WHAT_MUSIC_LOADED also hands the list to the device (musicListSet or
     * musicStart); initUI and the catch-up branch of initMusic set it, and the load-next-page
     * branch clears it.
     */
    private boolean isInitLoadMusic;
    private boolean isFromCourseDetail;
    /**
     * Raw "extra_from" value; when it equals "AlbumDetailActivity", mHandler skips device
     * initialisation after the first load.
     */
    private String fromAlbumDetail;
    /**
     * When true, a Nox2W is not sent the music list after the first load, so a start already in
     * progress is not overwritten.
     */
    private boolean isStartSleep;
    /**
     * Page size for the current load; initMusic resets it to 20 and may enlarge it, and
     * getSleepaceList compares the returned count with it to decide whether more pages exist.
     */
    private int pageSize;
    /**
     * Starts at -1 when the intent lacks the extra; getMusic overwrites it for tutorial music with
     * a stored value that defaults to 0, and the values 1000 and 1001 switch the tutorial, loop
     * and play-way branches.
     */
    private int channelId; // 渠道id
    private FragAdapter adapter;
    // 是否需要重置场景音乐列表
    private boolean needResetMusicList = false;

    /**
     * Public static setter so other classes can mark a pending start; this class sets it to true
     * on a scene-100 start result and in onDestroy.
     */
    public static void setStartSleepResponse(boolean startSleepResponse) {
        SleepActivity.startSleepResponse = startSleepResponse;
    }

    public static boolean isStartSleepResponse() {
        return startSleepResponse;
    }

    /**
     * Set by other classes before a start so that the start result reloads the album list; cleared
     * by the 6000 handler as soon as it is acted on.
     */
    public void setNeedResetMusicList(boolean needResetMusicList) {
        this.needResetMusicList = needResetMusicList;
    }

    public boolean isNeedResetMusicList() {
        return needResetMusicList;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sleep);
        findView();
        initIntent();
        initListener();
        initUI(savedInstanceState);
        if (savedInstanceState == null) {
            // 新手引导
            Device device = GlobalInfo.user.getDevice(SceneUtils
                    .getSleepHelpDeviceType(100));
            SleepUtil.showNoviceGuide("SleepActivity", this, device);
            // Nox初始化提示
            SceneUtils.checkNoxStatus(this, null, true);
        }
    }

    private void findView() {
        // Binds the header buttons, tab radios, pager and background image; initListener and
        // initUI dereference these, so this must run first.
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivSetting = (ImageView) findViewById(R.id.iv_setting);
        rbTab1 = (RadioButton) findViewById(R.id.rb_tab1);
        rbTab2 = (RadioButton) findViewById(R.id.rb_tab2);
        viewPager = (MyViewPager) findViewById(R.id.viewpage);
        ivBackground = (ImageView) findViewById(R.id.iv_background);
    }


    private void initIntent() {
        // Every extra has a default (false, -1, null, false), so the activity also opens with a
        // bare intent.
        isFromCourseDetail = getIntent().getBooleanExtra(KEY_FROM_COURSE_DETAIL, false);
        channelId = getIntent().getIntExtra(KEY_CHNNEL_ID, -1);
        fromAlbumDetail = getIntent().getStringExtra("extra_from");
        isStartSleep = getIntent().getBooleanExtra(KEY_START_SLEEP, false);
        LogUtil.e(TAG, "isFromCourseDetail:" + isFromCourseDetail);
        LogUtil.e(TAG, "fromAlbumDetail:" + fromAlbumDetail);
        LogUtil.e(TAG, "isStartSleep:" + isStartSleep);
    }

    private void initListener() {
        // The activity itself handles both header clicks through onClick.
        ivBack.setOnClickListener(this);
        ivSetting.setOnClickListener(this);
        viewPager.addOnPageChangeListener(onPageChangeListener);
        // Listens for the scene-stop broadcast, the system minute tick and the Ximalaya music
        // update. Android delivers ACTION_TIME_TICK only to receivers registered in code, once a
        // minute; the receiver stays registered until onDestroy, so ticks also arrive while the
        // screen is paused.
        IntentFilter filter = new IntentFilter("action_brocast_sevice_scene_stop");
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction("brocast_ximalaya_music_update");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is registered under TAG on every resume and removed in onPause, so device
        // events are handled only while the screen is in the foreground.
        centralManager.registCallBack(mCallback, TAG);
        String log = TAG + " onResume centralManager:" + centralManager + ",sceneStatus:"
                + GlobalInfo.getSceneStatus();
        LogUtil.log(log);
        // Any state other than CONNECTED starts a reconnect; its result comes back through
        // mCallback.onStateChange.
        if (centralManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
            centralManager.connectDevice();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        centralManager.unRegistCallBack(mCallback);
        String log = TAG + " onPause centralManager:" + centralManager + ",sceneStatus:"
                + GlobalInfo.getSceneStatus();
        LogUtil.log(log);
    }

    private void initUI(Bundle savedInstanceState) {
        // Cleared first; only the immediate-apply branches below set it, so an empty list fetched
        // by initMusic does not push to the device unless initMusic's catch-up branch sets it
        // again.
        isInitLoadMusic = false;
        // centralManager must be set here before onResume runs, because onResume registers the
        // callback on it; scene 100 selects the sleep-aid manager.
        centralManager = SceneUtils.getCenteralManager(this, 100);
        music = centralManager.getCurSleepAidAlbumMusic();
        // The album may be null when no sleep-aid album is configured; then no list is loaded and
        // both fragments show their own empty state.
        if (music!=null){
            music.musicType= Music.MusicType.SLEEP_HELPER;
        }
        LogUtil.e(TAG, "==当前音乐==：" + music + "音乐是否在播放："
                + centralManager.musicIsPlaying(null)
                + "==GlobalInfo.mIsMuiscRunnging=:" + GlobalInfo.mIsMuiscRunnging);
        String log = TAG + " initUI mFrom:" + mFrom + ",isFromCourseDetail:" + isFromCourseDetail
                + ",savedInstanceState:" + savedInstanceState;
        LogUtil.log(log);
        loadPlayerPageBg();
        // New fragment instances are built on every initUI call, including after recreation;
        // FragAdapter serves them by index, with page 0 the sleep controls and page 1 the album
        // list.
        FragmentManager fragmentManager = getFragmentManager();
        List<Fragment> frags = new ArrayList<Fragment>();
        sleepFragment = new SleepFragment();
        albumFragment = new AlbumFragment();
        frags.add(sleepFragment);
        frags.add(albumFragment);
        adapter = new FragAdapter(fragmentManager, frags);
        viewPager.setAdapter(adapter);
        // 音乐列表为空时，重新获取这个列表
        if (music != null) {
            // An empty list triggers a fetch. For example, with curPosition 0 and no tracks,
            // initMusic requests page 0 with size 20.
            if (music.sleepMusicList.size() == 0) {
                initMusic();
            } else {
                // A non-empty list is applied at once (null payload, isInitLoadMusic true) when
                // coming from a tutorial or when nothing is playing. If music is already playing,
                // the list is left as is and the device is not re-initialised, except that network
                // music is stopped when there is no connection.
                if (isFromCourseDetail) {
                    isInitLoadMusic = true;
                    mHandler.sendEmptyMessage(WHAT_MUSIC_LOADED);
                } else if (!centralManager.musicIsPlaying(null)) {
                    isInitLoadMusic = true;
                    mHandler.sendEmptyMessage(WHAT_MUSIC_LOADED);
                } else if (music.isXMLYMusic() && !NetUtils.isNetworkConnected(mContext)) {
                    // 正在播放网络音乐但断网了，停止音乐
                    centralManager.musicStop(null, false);
                }
            }
        }
    }

    /**
     * 加载播放页面的背景
     */
    private void loadPlayerPageBg() {
        // Nothing is loaded without an album image URL, so the layout's own background stays. A
        // load failure shows the default play background; a success shows the bitmap blurred with
        // radius 25.
        if (music != null && !TextUtils.isEmpty(music.albumImgUrl)) {
            ImageLoader loader = ImageLoader.getInstance();
            loader.loadImage(music.albumImgUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // onDestroy nulls ivBackground, so a callback that arrives after the activity
                    // is gone does nothing.
                    if (ivBackground != null) {
                        ivBackground.setImageResource(R.drawable.index_pic_music_play_bg);
                    }
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // 成功加载专辑背景后，模糊化
                    LogUtil.logE(TAG + "  加载背景图成功");
                    // Also checks that the activity is still alive before decoding and blurring,
                    // because the image may arrive after the user has left.
                    if (ivBackground != null && ActivityUtil.isActivityAlive(mContext)) {
                        System.gc();
                        ivBackground.setImageBitmap(ImageUtil.blurBitmap(mContext, bitmap, 25f));
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * 获取音乐播放列表
     */
    public void initMusic() {
        // Works only for albums whose config is MusicFromConfigAlbum and has two cases: catch up
        // to the play position, or load the next page. Example catch-up: curPosition 45 with 0
        // tracks gives page 2, and 3*20-0 = 60 > 20, so pageSize becomes 60 and getMusic(2, 60)
        // runs. The local loader then clamps start 120 to 0 and fetches 0..60, which covers
        // position 45.
        pageSize = 20;
        if (music != null && music.musicFromConfig != null
                && music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            Music.MusicFromConfigAlbum albumConfig = (Music.MusicFromConfigAlbum) music.musicFromConfig;
            if (albumConfig.curPosition >= music.sleepMusicList.size()) {
                // 如果当前的播放位置超过了已加载的音乐列表，这时应该先加载到当前位置为止的音乐列表
                isInitLoadMusic = true;
                int page = (albumConfig.curPosition / pageSize);
                if (((page + 1) * pageSize - music.sleepMusicList.size()) > pageSize) {
                    pageSize = ((page + 1) * pageSize - music.sleepMusicList.size());
                }
                getMusic(page, pageSize);
            } else {
                // Next-page case. Example: 40 tracks loaded gives page 40/20+1 = 3. The local
                // loader's start of 60 is clamped to 40, so it fetches 40..60. An empty list with
                // a position inside it does nothing here.
                if (music.sleepMusicList.size() != 0) {
                    // 继续加载后面的音乐列表
                    isInitLoadMusic = false;
                    int page = (music.sleepMusicList.size() / pageSize) + 1;
                    getMusic(page, pageSize);
                }
            }
        }
    }

    private void getMusic(int page, int pageSize) {
        // Every branch below ends by hiding this indicator, either through mHandler,
        // showLoadErrorToast or hideLoading. Only the local branch uses page and pageSize; the
        // others load by current list size or take the whole list.
        showLoading();
        LogUtil.logE(TAG + "  获取音乐：page:" + page + "   pagesize:" + pageSize);
        LogUtil.e(TAG, "music.getSoundLightFlag():" + music.getSoundLightFlag() + "==============music.isCourseXimalaYaMusic:" + music.isCourseXimalaYaMusic);
        // Tutorial music is recognised by a sound-light flag of 1 or the course flag. The channel
        // id is replaced by the one stored for this tutorial id, defaulting to 0, and that value
        // decides whether Ximalaya tracks are fetched.
        if (music.getSoundLightFlag() == 1 || music.isCourseXimalaYaMusic) {
            //教程数据
            LogUtil.e(TAG, "加载教程音乐");
            int tutoriaId = music.musicFromConfig.id;
            channelId = SPUtils.get("key_course_channel_id_" + tutoriaId, 0);
            getCourseList();
        } else if (music.isXMLYMusic() && !music.isCourseXimalaYaMusic && music.musicFrom != Music.MusicFrom.CUSTOMIZED_XMLY_ALBUM) {
            // 喜马拉雅音乐专辑
            LogUtil.e(TAG, "加载喜马拉雅");
            // The album id comes from the music config; paging inside getXmlList uses the current
            // list size as the offset.
            getXmlList(music.musicFromConfig.id);
        } else if (music.musicFrom == Music.MusicFrom.CUSTOMIZED_XMLY_ALBUM && !music.isCourseXimalaYaMusic) {

            LogUtil.e(TAG, "加载新渠道音乐");
            LogUtil.e(TAG, "====channelId===:" + channelId + "===sceneId==:100====albumId===:" + music.musicFromConfig.id);
            // Customized Ximalaya albums go to the channel endpoint, which returns the whole list
            // at once.
            getNewChannelMusic();
        } else {
            //专辑数据
            LogUtil.e(TAG, "加载本地音乐");
            // Any other album is read from the app's own server by index range. start =
            // page*pageSize, clamped to the current count so that the next request always
            // continues right after the last loaded track.
            int startNum = (page) * pageSize;
            int curNum = music.sleepMusicList.size();
            if (startNum > curNum) {
                startNum = curNum;
            }
            int end = startNum + pageSize;
            getSleepaceList(startNum, end);
        }
    }

    private void getCourseList() {
        // Runs on a plain thread because NetUtils.post blocks. Results go back to the main thread
        // only through mHandler messages or runOnUiThread, while album metadata is written
        // straight into the shared music object.
        new Thread(new Runnable() {
            private List<TotarialDetailBean.DataBean.MusicIdsBean> musicIdsBeanList;

            @Override
            public void run() {
                List<SleepMusic> resultSleepMusics = new ArrayList<SleepMusic>();
                try {
                    Map<String, Object> args = new HashMap<String, Object>();
                    args.put("deviceType", SceneUtils.getSleepHelpDeviceType(100));
                    args.put("channelId", channelId);
                    args.put("tutorialId", music.musicFromConfig.id);
                    // The request names the sleep-aid device type of scene 100, the channel id
                    // resolved in getMusic and the tutorial id.
                    String config = NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_TUTORIAL_DETAIL2, args, true);
                    if (!TextUtils.isEmpty(config)) {
                        Gson gson = new Gson();
                        TotarialDetailBean totarialDetailBean = gson.fromJson(config, TotarialDetailBean.class);
                        if (totarialDetailBean != null) {
                            TotarialDetailBean.DataBean bean = totarialDetailBean.getData();
                            if (bean != null) {
                                music.albumName = bean.getTutorialTitle();
                                // Server images fill only empty fields, so images already set on
                                // the album win. Setting the album image also reloads the blurred
                                // background on the UI thread.
                                if (TextUtils.isEmpty(music.albumImgUrl)) {
                                    music.albumImgUrl = bean.getPlayPic();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadPlayerPageBg();
                                        }
                                    });
                                }
                                if (TextUtils.isEmpty(music.trackImgUrl)) {
                                    music.trackImgUrl = bean.getIndexPic();
                                }
                                music.description = bean.getDescription();
                                musicIdsBeanList = bean.getMusicIds();
                                // A null id list counts as zero tracks, so an empty list is still
                                // posted, and mHandler still rebuilds the config and refreshes the
                                // fragments.
                                int size = musicIdsBeanList == null ? 0 : musicIdsBeanList.size();
                                for (int i = 0; i < size; i++) {
                                    TotarialDetailBean.DataBean.MusicIdsBean mBean = musicIdsBeanList.get(i);
                                    SleepMusic m = new SleepMusic();
                                    m.id = mBean.getMusicId();
                                    m.crc32 = (int) mBean.getMcrc32();
                                    m.isInit = mBean.getIsInit();
                                    String url = mBean.getMusicPath();
                                    // 空格的字符处理
                                    url = url.replaceAll("\\s", "%20");
                                    m.fileUrl = url;
                                    m.duration = mBean.getDuration();
                                    m.name = mBean.getMusicName();
                                    m.size = mBean.getMSize();
                                    // Every track of a tutorial shares the player image stored for
                                    // that tutorial id, defaulting to an empty value.
                                    m.imgUrl = SPUtils.get("key_course_player_img_" + music.musicFromConfig.id, "");
                                    resultSleepMusics.add(m);
                                }
                                // The tutorial endpoint returns the whole list in one response, so
                                // the album page is told there are no further pages.
                                albumFragment.setNoMoreMusic();
                                // Channels other than 1000 and 1001 use the parsed list as it is.
                                // Those two channels also need Ximalaya Track objects, fetched in
                                // one batch below before the list is posted.
                                if (channelId != 1000 && channelId != 1001) {
                                    mHandler.obtainMessage(WHAT_MUSIC_LOADED, resultSleepMusics).sendToTarget();
                                } else {
                                    // Cleared so that tracks from an earlier load do not stay next
                                    // to the new ones.
                                    music.xmlyTracks.clear();
                                    StringBuilder sb = new StringBuilder();
                                    // Joins the ids with commas and no trailing comma; for example
                                    // ids 7, 8, 9 give "7,8,9", which is the format the batch
                                    // request expects.
                                    for (int i = 0; i < size; i++) {
                                        sb.append(musicIdsBeanList.get(i).getMusicId());
                                        if (i != size - 1) {
                                            sb.append(",");
                                        }
                                    }
                                    String xmlIds = sb.toString();
                                    LogUtil.log(TAG + " initXmlyMusicData musicId:" + xmlIds);
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("ids", xmlIds);  //逗号分隔的声音id
                                    CommonRequest.getBatchTracks(map, new IDataCallBack<BatchTrackList>() {
                                        @Override
                                        public void onSuccess(BatchTrackList batchTrackList) {
                                            // Tracks are matched to results by position, so the
                                            // response must list them in the same order as the ids
                                            // and no more of them than were requested. A null
                                            // track list gives -1, which skips the loop.
                                            List<Track> tracks = batchTrackList.getTracks();
                                            int trackCount = tracks == null ? -1 : tracks.size();
                                            if (trackCount > 0) {
                                                for (int i = 0; i < trackCount; i++) {
                                                    Track track = tracks.get(i);
                                                    SleepMusic sm = resultSleepMusics.get(i);
                                                    sm.track = track;
                                                    music.xmlyTracks.add(track);
                                                }
                                            }
                                            // Marks the album as the app's own list; getXmlList
                                            // then uses the album's track image instead of each
                                            // announcer's avatar.
                                            music.isSleepaceMusic = true;
                                            LogUtil.log(TAG + " initXmlyMusicData onSuccess:" + trackCount);
                                            mHandler.obtainMessage(WHAT_MUSIC_LOADED, resultSleepMusics).sendToTarget();
                                        }

                                        @Override
                                        public void onError(int i, String s) {
                                            LogUtil.log(TAG + " initXmlyMusicData onError");
                                            // An error still posts the list, without Track
                                            // objects, so loading ends and the tracks still
                                            // appear.
                                            mHandler.obtainMessage(WHAT_MUSIC_LOADED, resultSleepMusics).sendToTarget();
                                        }
                                    });
                                }
                            }

                        }
                    } else {
                        // An empty response ends in the network-failure tip; showLoadErrorToast
                        // also hides the loading indicator.
                        showLoadErrorToast();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showLoadErrorToast();
                }
            }
        }).start();
    }


    private void getXmlList(final long albumId) {
        // Offline, no request is made and the user is told that online music needs a network; no
        // message is posted, so the list stays unchanged.
        if (!NetUtils.isNetworkConnected(mContext)) {
            hideLoading();
            DialogUtil.showWarningTips(mContext, getString(R.string.tips_play_online_music), getString(R.string.confirm), null);
        } else if (music.sleepMusicList.size() > 0 && music.sleepMusicList.size() < 20) {
            hideLoading();
            LogUtil.logE(TAG + "   这个专辑只有这页，不用再查询了");
        } else {
            MusicUtils.getAlbumDataFromServer(mContext, albumId, music.sleepMusicList.size(), new IDataCallBack<TrackList>() {
                @Override
                public void onSuccess(TrackList trackList) {
                    LogUtil.logE(TAG + "   喜马拉雅音乐结果：" + trackList);
                    // A null track list gives -1, which marks the album as finished and posts an
                    // empty list.
                    int size = trackList.getTracks() == null ? -1 : trackList.getTracks().size();
                    LogUtil.log(TAG + " onSuccess albumId:" + albumId + ",size:" + size);
                    ArrayList<SleepMusic> list = new ArrayList<SleepMusic>();
                    if (size > 0) {
                        List<Track> tracks = trackList.getTracks();
                        for (int i = 0; i < size; i++) {
                            Track track = tracks.get(i);
                            SleepMusic sm = new SleepMusic();
                            LogUtil.e(TAG, "SleepMusic sm:" + sm);
                            sm.id = (int) track.getDataId();
                            sm.track = track;
                            sm.name = track.getTrackTitle();
                            // 使用专属歌单的图片
                            if (music.isSleepaceMusic) {
                                sm.imgUrl = music.trackImgUrl;
                            } else {
                                sm.imgUrl = track.getAnnouncer().getAvatarUrl();
                            }
                            sm.duration = track.getDuration();
                            // Uses SleepMusic equality to skip tracks already in the list. Only
                            // new tracks go into both xmlyTracks and the posted list, so the two
                            // grow together.
                            if (!music.sleepMusicList.contains(sm)) {
                                music.xmlyTracks.add(track);
                                list.add(sm);
                            }
                        }
                        if (TextUtils.isEmpty(music.albumName)) {
                            music.albumName = trackList.getAlbumTitle();
                        }
                        // A page shorter than 20 is the last one, so the album page stops offering
                        // more.
                        if (tracks.size() < 20) {
                            albumFragment.setNoMoreMusic();
                        }
                    } else {
                        albumFragment.setNoMoreMusic();
                    }
                    // The list is applied on the main thread by mHandler, which also hides the
                    // loading indicator.
                    mHandler.obtainMessage(WHAT_MUSIC_LOADED, list).sendToTarget();
                    hideLoading();
                }

                @Override
                public void onError(int i, String s) {
                    LogUtil.logTemp(TAG + "   音乐列表加载错误：" + s);
                    // Failure only shows the tip; nothing is posted, so the list keeps its earlier
                    // contents.
                    showLoadErrorToast();
                }
            });
        }
    }

    /**
     * 新渠道音乐
     */
    private void getNewChannelMusic() {
        // Uses the same short-first-page rule as getXmlList: 1 to 19 loaded tracks means the album
        // is complete. There is no network check here; a failed post ends in the error tip.
        if (music.sleepMusicList.size() > 0 && music.sleepMusicList.size() < 20) {
            hideLoading();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<SleepMusic> resultSleepMusics = new ArrayList<SleepMusic>();
                    // Scene 100 is cast to SceneSleep to read its sleep-aid device type for the
                    // request.
                    SceneSleep sleepScene = (SceneSleep) SceneUtils.getScene(100);
                    HashMap<String, Object> args = new HashMap<String, Object>();
                    args.put("channelId", channelId);
                    args.put("deviceType", sleepScene.getSleepAidDeviceType());
                    args.put("sceneId", 100);
                    args.put("albumId", music.musicFromConfig.id);
                    String result = NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_MUSIC_ALBUM_CHANNEL_MUSIC, args, true);
                    LogUtil.e(TAG, "====ChannelMusicTask result====:" + result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            Gson gson = new Gson();
                            StringBuilder sb = new StringBuilder();
                            ChannelMusicBean channelMusicBean = gson.fromJson(result, ChannelMusicBean.class);
                            if (channelMusicBean != null) {
                                ChannelMusicBean.DataBean dataBean = channelMusicBean.getData();
                                List<ChannelMusicBean.DataBean.MusicIdsBean> musicIdsBeanList = dataBean.getMusicIds();
                                // Builds one SleepMusic per entry, all sharing the album's index
                                // image, and joins their ids for the batch track request.
                                if (musicIdsBeanList != null && musicIdsBeanList.size() > 0) {
                                    for (int i = 0; i < musicIdsBeanList.size(); i++) {
                                        sb.append(musicIdsBeanList.get(i).getMusicId());
                                        if (i != musicIdsBeanList.size() - 1) {
                                            sb.append(",");
                                        }
                                        SleepMusic m = new SleepMusic();
                                        m.name = musicIdsBeanList.get(i).getMusicName();
                                        m.id = musicIdsBeanList.get(i).getMusicId();
                                        m.crc32 = musicIdsBeanList.get(i).getMcrc32();
                                        m.isInit = musicIdsBeanList.get(i).getIsInit();
                                        m.duration = musicIdsBeanList.get(i).getDuration();
                                        m.name = musicIdsBeanList.get(i).getMusicName();
                                        m.size = musicIdsBeanList.get(i).getMSize();
                                        m.imgUrl = dataBean.getIndexPic();
                                        resultSleepMusics.add(m);
                                    }
                                }
                                // The channel endpoint returns the full list, so paging ends here;
                                // the batch request below only attaches Track objects.
                                albumFragment.setNoMoreMusic();
                                String xmlIds = sb.toString();
                                LogUtil.log(TAG + " initXmlyMusicData musicId:" + xmlIds);
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("ids", xmlIds);  //逗号分隔的声音id
                                CommonRequest.getBatchTracks(map, new IDataCallBack<BatchTrackList>() {
                                    @Override
                                    public void onSuccess(BatchTrackList batchTrackList) {
                                        List<Track> tracks = batchTrackList.getTracks();
                                        int trackCount = tracks == null ? -1 : tracks.size();
                                        if (trackCount > 0) {
                                            for (int i = 0; i < trackCount; i++) {
                                                Track track = tracks.get(i);
                                                // Same position pairing as in getCourseList: track i
                                                // is attached to result i, so order and count must
                                                // match the ids sent.
                                                SleepMusic sm = resultSleepMusics.get(i);
                                                sm.track = track;
                                                music.xmlyTracks.add(track);
                                            }
                                        }
                                        music.isSleepaceMusic = true;
                                        // Playback moves to the device only for channel 1001 when
                                        // a Nox2W or NoxSaw is present; otherwise it stays on the
                                        // phone. The album is then marked as a customized Ximalaya
                                        // album, which sends later loads back to this loader.
                                        if (channelId == 1001 && (SceneUtils.hasNox2W() || SceneUtils.hasNoxSaw())) {
                                            music.playWay = Music.PlayWay.DEVICE;
                                        } else {
                                            music.playWay = Music.PlayWay.PHONE;
                                        }
                                        music.musicFrom = Music.MusicFrom.CUSTOMIZED_XMLY_ALBUM;
                                        LogUtil.log(TAG + " getNewChannelMusic onSuccess:" + trackCount);
                                        mHandler.obtainMessage(WHAT_MUSIC_LOADED, resultSleepMusics).sendToTarget();
                                        hideLoading();
                                    }

                                    @Override
                                    public void onError(int i, String s) {
                                        // On error the tip is shown and the list is still posted
                                        // without Track objects.
                                        showLoadErrorToast();
                                        LogUtil.log(TAG + " getNewChannelMusic onError");
                                        mHandler.obtainMessage(WHAT_MUSIC_LOADED, resultSleepMusics).sendToTarget();
                                    }
                                });
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            showLoadErrorToast();
                        }
                    } else {
                        showLoadErrorToast();
                    }
                }
            }).start();
        }
    }

    /**
     * Asks the server for tracks startNum to endNum of the album and keeps the last good raw
     * response per album id. When the request returns null, the user sees the error tip and the
     * cached response is parsed instead, so a previously loaded list still shows offline.
     */
    private void getSleepaceList(final int startNum, final int endNum) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg = null;
                List<SleepMusic> resultSleepMusics = new ArrayList<SleepMusic>();
                try {
                    HashMap<String, Object> args = new HashMap<String, Object>();
                    args.put("deviceType", SceneUtils.getSleepHelpDeviceType(100));
                    args.put("sceneId", 100);
                    args.put("albumId", music.musicFromConfig.id);
                    args.put("startNum", startNum);
                    args.put("endNum", endNum);
                    String config = NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_SLEEP_THEME_UPDATE_LOCAL_MUSIC, args, true);
                    if (config != null) {
                        // 保存到本地，防止网络异常取不到本地的歌单
                        SPUtils.save("sp_key_local_music_list" + music.musicFromConfig.id, config);
                    } else {
                        showLoadErrorToast();
                        config = SPUtils.get("sp_key_local_music_list" + music.musicFromConfig.id, "");
                    }
                    JSONObject json = new JSONObject(config);
                    int status = json.optInt("status");
                    // Status 0 means data follows. Any other status carries a server message that
                    // is shown in place of a list.
                    if (status == 0) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            ArrayList<SleepMusic> list = JsonParser.parseSleepMusic(music.musicFrom.value, config);
                            if (list != null) {
                                for (SleepMusic sleepMusic : list) {
                                    // Every track takes the album's track image, and tracks
                                    // already in the list are skipped.
                                    sleepMusic.imgUrl = music.trackImgUrl;
                                    if (!music.sleepMusicList.contains(sleepMusic)) {
                                        resultSleepMusics.add(sleepMusic);
                                    }
                                }
                                // Compares with the pageSize field, which initMusic may have
                                // enlarged. For example, if 60 were requested and 45 came back,
                                // the album is marked as finished.
                                if (list.size() < pageSize) {
                                    albumFragment.setNoMoreMusic();
                                }
                            } else {
                                albumFragment.setNoMoreMusic();
                            }
                        }
                    } else {
                        msg = json.optString("msg");
                    }
                } catch (Exception e) {
                    // A parse failure is only logged; msg stays null, so the list built so far,
                    // possibly empty, is still posted below.
                    e.printStackTrace();
                }
                final String msgFinal = msg;
                // With a server message, the loading indicator is hidden and the message shown on
                // the main thread; otherwise the list is applied through mHandler.
                if (msgFinal != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            DialogUtil.showTips(mContext, msgFinal);
                        }
                    });
                } else {
                    mHandler.obtainMessage(WHAT_MUSIC_LOADED, resultSleepMusics).sendToTarget();
                }
            }
        }).start();
    }

    private void showLoadErrorToast() {
        // Can be called from any thread because it switches to the UI thread before hiding the
        // loader and showing the network-failure tip.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if (v == ivSetting) {
            // Request code 1030 is answered in onActivityResult, which may leave this screen or
            // re-initialise the sleep page.
            startActivity4Result(SleepSetActivity.class, 1030);
        }
    }

    public void goBack(int from) {
        // Only -1 sets the HomeFragment flag; goBack(0) from onActivityResult just returns home.
        if (from == -1) {
            HomeFragment.stopSceneFromMoreTheme = true;
        }
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity in the task and removes the activities above
        // it; the "tab" extra selects tab 1.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tab", 1);
        startActivity4I(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        LogUtil.log(TAG + " onActivityResult req:" + req + ",res:" + res);
        if (req == 1030) {
            // After the settings screen returns OK, a missing sleep-aid album sends the user home;
            // otherwise the sleep page is rebuilt with the new settings.
            if (res == RESULT_OK && centralManager.getCurSleepAidAlbumMusic() == null) {
                // 助眠设备变化后 MainActivity 清除了助眠专辑：回首页选择新设备的专辑
                goBack(0);
            } else if (res == RESULT_OK) {
                sleepFragment.initUI();
            }
        } else if (req == 2457) {
            // Result 2457 reconnects when the result is OK, or when it is RESULT_CANCELED and
            // SleepUtil.isSamsungNote3() is true. A reconnect happens only if the manager is not
            // connected, and a connect-failure dialog for device type 11 is shown with it.
            if ((SleepUtil.isSamsungNote3() && res == RESULT_CANCELED) || (res == RESULT_OK)) {
                //未连接时重新连接
                if (centralManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
                    centralManager.connectDevice();
                    DialogUtil.showConnectFailDialg((short) 11, mContext);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in initListener is removed here, so it lives from init until
        // destruction. The views are nulled so that late callbacks, such as the image listener,
        // find nothing to update.
        hideLoading();
        unregisterReceiver(receiver);
        ivBack = null;
        rbTab1 = null;
        rbTab2 = null;
        viewPager = null;
        ivBackground = null;
        setContentView(R.layout.null_view);
        // Resets the shared static flag so that a later SleepActivity does not start with a
        // pending start state.
        startSleepResponse = true;
    }

    /**
     * Exposes the shared manager and the main-thread handler to other classes.
     */
    public CentralManager getCentralManager() {
        return centralManager;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Built as a field initializer, so it is bound to the main looper of the thread that creates
     * the activity. Loader threads and SDK callbacks can send WHAT_MUSIC_LOADED, and the list is
     * then changed and the fragments notified only on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_MUSIC_LOADED) {
                hideLoading();
                if (msg.obj != null) {
                    // A null payload (initUI's immediate apply) skips the append but still runs
                    // the config and device steps below.
                    ArrayList<SleepMusic> sleepMusics = (ArrayList<SleepMusic>) msg.obj;
                    music.sleepMusicList.addAll(sleepMusics);
                }
                // The cast assumes an album config; every path that sends this message starts from
                // such an album.
                Music.MusicFromConfigAlbum albumConfig = (Music.MusicFromConfigAlbum) music.musicFromConfig;
                LogUtil.e(TAG, "music.getSoundLightFlag():" + music.getSoundLightFlag());
                // Uses the per-user loop setting when one is saved. Otherwise the default is loop
                // for Ximalaya music, channels 1000 and 1001, or any sound-light flag other than
                // -1. For example, a local album with flag -1 and channel -1 defaults to SINGLE.
                boolean isLoop = SPUtils.getWithUserId("sp_key_sleepaid_music_is_loop",
                        music.isXMLYMusic() ||
                                channelId == 1000 ||
                                music.getSoundLightFlag() != -1 ||
                                channelId == 1001);

                LogUtil.logE(TAG + "获取参数  是否喜马拉雅音乐：" + music.isXMLYMusic() + "   是否循环：" + isLoop);

                if (isLoop) {
                    albumConfig.playMode = Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SEQUENCE;
                } else {
                    albumConfig.playMode = Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SINGLE;
                }
                long lastAlbumId = SPUtils.get("sp_key_sleepaid_music_last_albumid",
                        (long) music.musicFromConfig.id);
                if (!isLoop && music.musicFromConfig.id == lastAlbumId) {
                }
                // Remembers this album id as the last one used, read back above on the next load.
                SPUtils.save("sp_key_sleepaid_music_last_albumid", (long) music.musicFromConfig.id);

                // Ximalaya albums, a config list that already has one entry per track, and
                // customized albums keep albumConfig.list. Customized albums instead get a fresh
                // customized list built from the track ids. For example, 20 config entries with 20
                // tracks are kept, but 40 tracks after a second page force a rebuild.
                if (music.isXMLYMusic()
                        || (albumConfig.list != null && albumConfig.list.size() == music.sleepMusicList.size())
                        || music.musicFrom == Music.MusicFrom.CUSTOMIZED_LOCAL
                        || music.musicFrom == Music.MusicFrom.CUSTOMIZED_XMLY_ALBUM) {
                    if (music.musicFrom == Music.MusicFrom.CUSTOMIZED_XMLY_ALBUM || music.musicFrom == Music.MusicFrom.CUSTOMIZED_LOCAL) {
                        LogUtil.e(TAG, "设置新渠道音乐列表");
                        albumConfig.customizedAlbumSingleTypeList = new ArrayList<Music.MusicFromConfigCustomizedAlbumSingle>();
                        for (SleepMusic sleepMusic : music.sleepMusicList) {
                            Music.MusicFromConfigCustomizedAlbumSingle single = new Music.MusicFromConfigCustomizedAlbumSingle(sleepMusic.id);
                            albumConfig.customizedAlbumSingleTypeList.add(single);
                        }
                    }
                } else {
                    LogUtil.e(TAG, "设置 single list");
                    // Rebuilds one single entry per track, typed by whether a Track is attached.
                    // For example, three tracks with a Track only on the second give LOCAL,
                    // XMLA_STREAM, LOCAL.
                    albumConfig.list = new ArrayList<Music.MusicFromConfigSleepaceSingle>();
                    for (SleepMusic sleepMusic : music.sleepMusicList) {
                        Music.MusicFromConfigSleepaceSingle.MusicFromConfigSleepaceSingleType type;
                        if (sleepMusic.track == null) {
                            type = Music.MusicFromConfigSleepaceSingle.MusicFromConfigSleepaceSingleType.LOCAL;
                        } else {
                            type = Music.MusicFromConfigSleepaceSingle.MusicFromConfigSleepaceSingleType.XMLA_STREAM;
                        }
                        Music.MusicFromConfigSleepaceSingle single = new Music.MusicFromConfigSleepaceSingle(
                                type, sleepMusic.id);
                        albumConfig.list.add(single);
                    }
                }

                // The list is pushed only on a first load and not when coming from
                // AlbumDetailActivity. Nox2W gets the list unless a start is under way. EW201W,
                // when the phone is not the player and curPosition is inside the list, gets its
                // current id set and starts only if musicOpenFlag is 1. Every other device gets
                // the list directly.
                if (isInitLoadMusic && !"AlbumDetailActivity".equals(fromAlbumDetail)) {
                    // 初次加载歌单时初始化设备，从AlbumDetailActivity进来不初始化设备
                    if (SceneUtils.hasNox2W()) {
                        if (!isStartSleep) {
                            centralManager.musicListSet(music);
                        }
                    } else if (SceneUtils.hasEW201W()) {
                        if(!centralManager.isMusicPhonePlay()){
                            if (music.sleepMusicList.size() > 0 && music.sleepMusicList.size() > albumConfig.curPosition) {
                                albumConfig.setCurMusicId(music.sleepMusicList.get(albumConfig.curPosition).id);
                                if (music.musicOpenFlag == 1) {
                                    centralManager.musicStart(music);
                                }
                            }
                        }
                    } else {
                        centralManager.musicListSet(music);
                    }
                }
                // Both pages redraw after each load, including an empty one.
                sleepFragment.notifyViewChange();
                albumFragment.notifyViewChange();
            }
        }
    };

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        // Any scroll or selection turns paging back on in MyViewPager, whichever code turned it
        // off.
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            viewPager.setPagingEnabled(true);
        }

        @Override
        public void onPageSelected(int position) {
            viewPager.setPagingEnabled(true);
            // Keeps the tab radios in step with swipes; showing the album page refreshes its list.
            if (position == 0) {
                rbTab1.setChecked(true);
            } else {
                rbTab2.setChecked(true);
                LogUtil.logTemp(TAG + "View pager滑动，刷新专辑列表视图，设置数据");
                albumFragment.notifyViewChange();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Device callbacks can arrive off the main thread, so both handlers switch to the UI thread.
     * Events are ignored until initUI has created both fragments.
     */
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager deviceManager, String sender, CONNECTION_STATE state) {
            String log = TAG + " onStateChange sender:" + sender + ",state:" + state + ",deviceManager:"
                    + deviceManager + ",hasNox:" + SceneUtils.hasNox();
            LogUtil.log(log);
            if (sleepFragment == null || albumFragment == null) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On connect: hide loading, refresh the monitor view if there is one, and ask
                    // a Nox for its work mode, whose answer arrives as type 65 or 10008 below. A
                    // start or stop requested while disconnected runs now; the stop waits 500 ms
                    // after the connect.
                    if (state == CONNECTION_STATE.CONNECTED) {
                        hideLoading();
                        if (SceneUtils.hasHeartBreathDevice()) {
                            sleepFragment.initMonitorDeviceView();
                        }
                        if (SceneUtils.hasNox()) {
                            centralManager.workModeGet();
                        }
                        if (sleepFragment.isConnectedStartScene()) {
                            sleepFragment.setConnectedStartScene(false);
                            sleepFragment.doStartSleep();
                        }
                        if (sleepFragment.isConnectedStopScene()) {
                            sleepFragment.setConnectedStopScene(false);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    centralManager.sceneStop(100);
                                }
                            }, 500);

                        }
                    }
                    // On disconnect of a Nox manager, the album's loading flag is cleared and the
                    // album list redrawn. The redraw happens only for non-Ximalaya music or when
                    // the sleep-aid device type is 12.
                    if (state == CONNECTION_STATE.DISCONNECT) {
                        hideLoading();
                        if (deviceManager instanceof INoxManager && SceneUtils.hasNox1()
                                && SceneUtils.getMonitorDeviceType(100) != -1) {
                            sleepFragment.initUI();
                        }
                        if (deviceManager instanceof INoxManager && SceneUtils.hasNox() && music != null) {
                            if (music.isLoading) {
                                music.isLoading = false;
                            }
                            if (!music.isXMLYMusic() || SceneUtils.getSleepHelpDeviceType(100) == 12) {
                                albumFragment.notifyViewChange();
                            }
                        }
                        if (SceneUtils.hasHeartBreathDevice() && deviceManager instanceof RestonManager) {
                            sleepFragment.initMonitorDeviceView();
                        }
                        short sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);
                        short monitorDeviceType = SceneUtils.getMonitorDeviceType(100);
                        // Picks the device type for failure dialogs: the sleep-aid type when it is
                        // a Nox, otherwise the monitor type.
                        final short dType = DeviceType.isNox(sleepHelperDeviceType) ? sleepHelperDeviceType : monitorDeviceType;
                        if (sleepFragment.isConnectedStopScene()) {
                            sleepFragment.setConnectedStopScene(false);
                            //Nox断开了，重用断开状态逻辑
                            if (sleepHelperDeviceType == 11
                                    || sleepHelperDeviceType == 30) {
                                // A pending stop on sleep-aid device type 11 or 30 is passed to
                                // the fragment as a stop result with status 0. Other types get a
                                // connect-failure dialog instead. A pending start always gets that
                                // dialog.
                                CallbackData callbackData = new CallbackData();
                                callbackData.setStatus(0);
                                sleepFragment.sceneStopResult(callbackData);
                            } else {
                                hideLoading();
                                DialogUtil.showConnectFailDialg(dType, mContext);
                            }

                        } else if (sleepFragment.isConnectedStartScene()) {
                            sleepFragment.setConnectedStartScene(false);
                            DialogUtil.showConnectFailDialg(dType, mContext);
                        }
                    }
                    // The sleep page redraws after every state change, including states other than
                    // CONNECTED and DISCONNECT.
                    sleepFragment.notifyViewChange();
                }
            });
        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            LogUtil.logTemp(TAG + " cd:" + callbackData + ",sceneStatus:" + GlobalInfo.getSceneStatus());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dispatches on the callback type on the UI thread. Types with no case are
                    // ignored.
                    switch (callbackData.getType()) {
                        case 6000: {
                            LogUtil.eThrowable(TAG, "场景启动结果:" + callbackData.isSuccess());
                            int sceneId = (int) callbackData.getResult();
                            // Only the scene-100 start result is handled. It ends loading and
                            // marks the start response as received before any status check.
                            if (sceneId == 100) {
                                hideLoading();
                                setStartSleepResponse(true);
                                // 非Nox设备 需要在这里兼容
                                if ((SceneUtils.getMonitorDeviceType(100) == -1 && SceneUtils.hasNox())
                                        || (!SceneUtils.hasRestOn() && SceneUtils.getSleepHelpDeviceType(100) == -1)) {
                                    callbackData.setStatus(0);
                                }
                                //Nox设备状态异常，不能操作
                                if (SceneUtils.hasNox1() && (callbackData.getStatus() == 15 || callbackData.getStatus() == 13 || callbackData.getStatus() == 12)) {
                                    SleepUtil.checkNoxStatus(mContext, callbackData.getStatus());
                                    return;
                                }
                                boolean isSuccess = callbackData.isSuccess();
                                // On success the scene is marked as started from the phone, the
                                // scene status is stored and, unless the start was automatic,
                                // synced. The page is then rebuilt with the work-mode flag off. A
                                // pending list reset re-reads the album, its background and its
                                // tracks.
                                if (isSuccess) {
                                    GlobalInfo.isStartSleepAidFromPhone = true;
                                    GlobalInfo.setSceneStatus(isSuccess);
                                    if (!GlobalInfo.isSceneAutoStart()) {
                                        SceneUtils.updateSceneStatus();
                                    }
                                    // 同步场景状态，同时刷新界面
                                    sleepFragment.setmUpdateUIFromWorkMode(false);
                                    sleepFragment.initUI();
                                    if (isNeedResetMusicList()) {
                                        setNeedResetMusicList(false);
                                        music = centralManager.getCurSleepAidAlbumMusic();
                                        LogUtil.log(TAG + " start scene music:" + music);
                                        loadPlayerPageBg();
                                        initMusic();
                                    }
                                } else {
                                    // Failure shows the connect dialog for the sleep-aid type when
                                    // a Nox is present, otherwise for the monitor type.
                                    DialogUtil.showConnectFailDialg(SceneUtils.hasNox() ? SceneUtils.getSleepHelpDeviceType(100) : SceneUtils.getMonitorDeviceType(100), mContext);
                                }
                            }
                            break;
                        }
                        case 6003: {
                            hideLoading();
                            sleepFragment.sceneStopResult(callbackData);
                            break;
                        }
                        case 7: {
                            // Only the first real-time sample is shown. Status 1 and an empty list
                            // both clear the heart and breath view. A sample with zero breath and
                            // zero heart rate is relabelled status 5 before it is shown.
                            ArrayList<RealTimeBean> realDatas = (ArrayList<RealTimeBean>) callbackData.getResult();
                            int size = realDatas == null ? 0 : realDatas.size();
                            if (size > 0) {
                                RealTimeBean realTimeBean = realDatas.get(0);
                                if (realTimeBean.getStatus() == 1) {
                                    sleepFragment.initHeartBreathView(null);
                                } else {
                                    if (realTimeBean.getBreathRate() == 0 && realTimeBean.getHeartRate() == 0) {
                                        realTimeBean.setStatus((byte) 5);
                                    }
                                    sleepFragment.initHeartBreathView(realTimeBean);
                                }
                            } else {
                                sleepFragment.initHeartBreathView(null);
                            }
                            break;
                        }
                        case 55: {
                            LogUtil.eThrowable(TAG, "香薰操作的结果================= cd.isSuccess():" + callbackData.isSuccess());
                            break;
                        }
                        case 1025: {
                            if (callbackData.isSuccess()) {
                                // The result is read as a Byte status plus the sending device
                                // type. Status 0 from the sleep-aid device on a Nox1 with a
                                // monitor rebuilds the whole page. Otherwise only the view of the
                                // matching device redraws.
                                byte status = (Byte) callbackData.getResult();
                                short deviceType = callbackData.getDeviceType();
                                // 助眠设备连接状态为0时，重新初始化界面
                                if (status == 0 && deviceType == SceneUtils.getSleepHelpDeviceType(100) && SceneUtils.hasNox1()
                                        && SceneUtils.getMonitorDeviceType(100) != -1) {
                                    sleepFragment.initUI();
                                } else {
                                    if (SceneUtils.hasRestOn() && deviceType == centralManager.getMonitorDevice().deviceType) {
                                        sleepFragment.initMonitorDeviceView();
                                    }
                                    if (deviceType == centralManager.getSleepAidDevice().deviceType) {
                                        sleepFragment.notifyViewChange();
                                    }
                                }
                            }
                            break;
                        }
                        case 10002: {
                            // Only refreshes when the result succeeds and a RestOn is present;
                            // both pages are then rebuilt.
                            if (callbackData.isSuccess() && SceneUtils.hasRestOn()) {
                                sleepFragment.initUI();
                                albumFragment.notifyViewChange();
                            }
                            break;
                        }
                        case 7001:
                            // Error code 12 shows the mode reminder. Success updates the global
                            // light flag, the light view and the per-user saved flag (1 on, 0
                            // off), then shows a tip. 7002 mirrors this for off.
                            if (callbackData.getErrorCode() == 12) {
                                showConfigModeTips();
                            } else if (callbackData.isSuccess()) {
                                GlobalInfo.mIsLightOpen = true;
                                sleepFragment.setLightViewStatus(true);
                                SPUtils.saveWithUserId("key_light_flag", 1);
                                DialogUtil.showTips(SleepActivity.this, R.string.sleepaidlight_on);
                            }
                            break;
                        case 7002:
                            if (callbackData.getErrorCode() == 12) {
                                showConfigModeTips();
                            } else if (callbackData.isSuccess()) {
                                GlobalInfo.mIsLightOpen = false;
                                sleepFragment.setLightViewStatus(false);
                                SPUtils.saveWithUserId("key_light_flag", 0);
                                DialogUtil.showTips(SleepActivity.this, R.string.sleepaidlight_off);
                            }
                            break;
                        case 9001: {
                            // Error code 12 also clears the album's loading flag so the list stops
                            // showing progress. Otherwise, on devices other than Nox2W and NoxSaw,
                            // the player seek is synced; runOnUiThread runs that at once because
                            // this code is already on the UI thread.
                            if (callbackData.getErrorCode() == 12) {
                                music.isLoading = false;
                                refreshFragment();
                                showConfigModeTips();
                            } else {
                                LogUtil.e(TAG, "音乐播放刷新视图");
                                refreshFragment();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!SceneUtils.hasNox2W() && !SceneUtils.hasNoxSaw()) {
                                            sleepFragment.setMusicSeekTo();
                                        }
                                    }
                                });

                            }
                            break;
                        }
                        case 9003: {
                            if (callbackData.getErrorCode() == 12) {
                                showConfigModeTips();
                            }
                            break;
                        }
                        case 9002:
                        case 9005: {
                            refreshFragment();
                            break;
                        }
                        case 9004: {
                            // 音乐下载进度
                            SleepMusic downLoadingMusic = (SleepMusic) callbackData.getResult();
                            // Progress 100 and -2 both reset to 0 after being handled; -2 also
                            // shows a load-error tip. The album list redraws for every progress
                            // value.
                            if (downLoadingMusic.loadProgress == 100) {
                                downLoadingMusic.loadProgress = 0;
                            } else if (downLoadingMusic.loadProgress == -2) {
                                DialogUtil.showTips(mContext, R.string.nox_music_load_error);
                                downLoadingMusic.loadProgress = 0;
                            }
                            albumFragment.notifyViewChange();
                            break;
                        }
                        case 9007: {
                            // Starts playback only when music is switched on and tracks exist. A
                            // Ximalaya album on mobile data plays only if the user allowed it.
                            // Other Ximalaya music needs any network. An album track that is not
                            // yet loaded and would play on the phone shows a no-download tip,
                            // except for course music or when coming from a tutorial.
                            if (music.musicOpenFlag == 1 && music.sleepMusicList.size() > 0) {
                                if (music.musicFrom == Music.MusicFrom.XMLY_ALBUM
                                        && NetUtils.getNetworkType(mContext) == NetUtils.NetworkType.NETTYPE_MOBILE) {
                                    // 移动网络下，允许时才播放喜马拉雅专辑
                                    if (GlobalInfo.allowPhoneNetWorkPlayMusic) {
                                        centralManager.musicStart(music);
                                    }
                                } else if (music.isXMLYMusic()) {
                                    if (NetUtils.isNetworkConnected(mContext)) {
                                        centralManager.musicStart(music);
                                    }
                                } else if (music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
                                    Music.MusicFromConfigAlbum config = (Music.MusicFromConfigAlbum) music.musicFromConfig;
                                    // Requires 0 <= curPosition < list size; outside that range
                                    // nothing happens.
                                    if (music.sleepMusicList.size() > config.curPosition && config.curPosition >= 0) {
                                        SleepMusic sleepMusic = music.sleepMusicList.get(config.curPosition);
                                        if (!sleepMusic.isLoaded()
                                                && music.playWay == Music.PlayWay.PHONE
                                                && !music.isCourseXimalaYaMusic
                                                && !isFromCourseDetail) {
                                            DialogUtil.showTips(mContext, R.string.music_no_download);
                                        } else {
                                            centralManager.musicStart(music);
                                        }
                                    }
                                }
                            } else {
                                refreshFragment();
                            }
                            break;
                        }
                        case 9010: {
                            if (callbackData.isSuccess()) {
                                Nox2Packet.MusicPlayStateRsp musicPlayStateRsp = (Nox2Packet.MusicPlayStateRsp) callbackData.getResult();
                                // Copies the device's reported seek into the album; only Ximalaya
                                // music redraws its progress from it.
                                if (musicPlayStateRsp.music != null) {
                                    music.seek = musicPlayStateRsp.music.seek;
                                }
                                if (music.isXMLYMusic()) {
                                    sleepFragment.setDeviceMusicProgressInfo();
                                }
                            }
                            break;
                        }
                        case 9012: {
                            if (callbackData.isSuccess()) {
                                // Marks the album as loading while the device switches tracks; a
                                // later 9001 or disconnect clears the flag.
                                music.isLoading = true;
                                LogUtil.e(TAG, "====切换音乐监听回调=====");
                                refreshFragment();
                            }
                            break;
                        }
                        case 65:
                        case 10008: {
                            if (callbackData.isSuccess() && SceneUtils.hasNox()) {
                                Object result = callbackData.getResult();
                                if (result instanceof NoxWorkMode) {
                                    NoxWorkMode workMode = (NoxWorkMode) result;
                                    LogUtil.log(TAG + " workmode startSceneFromNox:" + GlobalInfo.isStartSleepFromNox);
                                    // After a start from the Nox, the album is re-read and
                                    // switched on. Its empty list is loaded, except on a Nox2W
                                    // whose music was started from the phone.
                                    if (GlobalInfo.isStartSleepFromNox) {
                                        music = centralManager.getCurSleepAidAlbumMusic();
                                        if (music != null) {
                                            music.musicOpenFlag = 1;
                                        }
                                        if (music != null && music.sleepMusicList.size() == 0) {
                                            if (SceneUtils.hasNox2W()) {
                                                if (!GlobalInfo.isNox2WStartMusicFromPhone) {
                                                    loadPlayerPageBg();
                                                    initMusic();
                                                }
                                            } else {
                                                loadPlayerPageBg();
                                                initMusic();
                                            }
                                        }
                                    }
                                    if (sleepFragment != null && albumFragment != null) {
                                        // EW201W 按工作模式中的当前音乐同步专辑的播放位置
                                        if (SceneUtils.hasEW201W()) {
                                            if (workMode.music != null
                                                    && workMode.music.musicFromConfig instanceof Music.MusicFromConfigAlbum
                                                    && music != null
                                                    && music.musicFromConfig instanceof Music.MusicFromConfigAlbum
                                                    && workMode.music.musicType != Music.MusicType.ALARM) {
                                                Music.MusicFromConfigAlbum wConfig = (Music.MusicFromConfigAlbum) workMode.music.musicFromConfig;
                                                Music.MusicFromConfigAlbum mConfig = (Music.MusicFromConfigAlbum) music.musicFromConfig;
                                                if (wConfig.getCurMusicId() == 31081) {
                                                    mConfig.curPosition = 0;
                                                } else {
                                                    mConfig.curPosition = 1;
                                                }
                                                mConfig.setCurMusicId(wConfig.getCurMusicId());
                                            }
                                        }
                                        // The page is rebuilt with the work-mode flag on, the
                                        // reverse of the phone-started path in case 6000.
                                        sleepFragment.setmUpdateUIFromWorkMode(true);
                                        sleepFragment.initUI();
                                        // 刷新专辑列表
                                        albumFragment.notifyViewChange();
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
        }
    };
    /**
     * Removes any further pending posts of itself from mHandler before hiding the loader, so
     * several scheduled dismissals collapse into one.
     */
    public Runnable dismissDialogTask = new Runnable() {

        @Override
        public void run() {
            mHandler.removeCallbacks(dismissDialogTask);
            hideLoading();
        }
    };

    /**
     * Pager adapter over a fixed list of platform fragments, served by index. A null list counts
     * as zero pages.
     */
    class FragAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public FragAdapter(FragmentManager fm) {
            super(fm);
        }

        public FragAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        /**
         * Appends a fragment only if it is not already present, creating the list if needed, and
         * then tells the pager the data changed.
         */
        public void restoreFragment(Fragment fragment) {
            if (fragment != null) {
                if (fragments == null) {
                    fragments = new ArrayList<Fragment>();
                }
                if (!fragments.contains(fragment)) {
                    fragments.add(fragment);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Loads the next page only for Ximalaya albums when playback has reached the last loaded track
     * and that index is below the album's track count. For example, with 20 tracks loaded, index
     * 19 of a 55-track album calls initMusic, which fetches from offset 20.
     */
    private void tryLoadMoreMusic() {
        // 喜马拉雅专辑播放到已加载列表的末尾，且专辑还有更多声音时，加载更多
        if (music.isXMLYMusic() && music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            Music.MusicFromConfigAlbum config = (Music.MusicFromConfigAlbum) music.musicFromConfig;
            if (config.curPosition == music.xmlyTracks.size() - 1) {
                if (GlobalInfo.sCurPlayingAlbum != null) {
                    if (config.curPosition < GlobalInfo.sCurPlayingAlbum.getIncludeTrackCount()) {
                        initMusic();
                    }
                }
            }
        }
    }

    private void showConfigModeTips() {
        // The reminder is skipped once the activity is no longer alive.
        if (ActivityUtil.isActivityAlive(this)) {
            DialogUtil.showWarningTips(this, getString(R.string.ew201w_set_mode_reminder), getString(R.string.confirm));
        }
    }

    private void refreshFragment() {
        if (music == null || sleepFragment == null || albumFragment == null) {
            return;
        }
        // Tutorial music comes as one full list, so the load-more check runs only for other
        // albums; both pages redraw either way.
        if (!music.isCourseXimalaYaMusic && !isFromCourseDetail) {
            tryLoadMoreMusic();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sleepFragment.notifyViewChange();
                albumFragment.notifyViewChange();
            }
        });
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored until both fragments exist.
            if (sleepFragment == null || albumFragment == null) {
                return;
            }
            String action = intent.getAction();
            if ("action_brocast_sevice_scene_stop".equals(action)) {
                sleepFragment.initUI();
            } else if (Intent.ACTION_TIME_TICK.equals(action)) {
                // 每分钟检查一次场景是否自动启动
                if (SceneUtils.hasHeartBreathDevice() && SceneUtils.getSleepHelpDeviceType(100) == -1) {
                    // heartBreath
                    Device device = GlobalInfo.user.getDevice(SceneUtils.getMonitorDeviceType(100));
                    AutoStartClock autoStart = AutoStartHelper.getLocalConfig(device);
                    if (autoStart != null && autoStart.flag == 1) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        if (autoStart.startHour == hour && autoStart.startMinute == minute) {
                            GlobalInfo.setSceneAutoStart(true);
                            sleepFragment.doStartSleep();
                        }
                    }
                } else {
                    boolean res = SceneUtils.initSleepDotSceneStatus();
                    if (res) {
                        GlobalInfo.setSceneAutoStart(true);
                        sleepFragment.initUI();
                    }
                }
            } else if ("brocast_ximalaya_music_update".equals(action)) {
                // A Ximalaya update can also trigger loading the next page through
                // tryLoadMoreMusic before both pages redraw.
                refreshFragment();
            }
        }
    };
}
