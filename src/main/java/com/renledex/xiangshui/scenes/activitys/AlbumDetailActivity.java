/*
 * Shows one album's tracks in a scrolling list and lets the user play a track, bookmark the album
 * and open its description. init wires the views, then initData either resumes the Music object
 * that CentralManager already holds or builds a fresh album-sourced one, and fills mTracks from
 * that object or from paged server requests. Row taps and status-icon taps pass through network,
 * device and data-usage dialogs before playMusic copies mTracks into the shared Music and starts
 * it through CentralManager. Playback state comes back through mCallback and a broadcast receiver,
 * both active only between onResume and onPause, and sets isShowLoading, which the adapter reads
 * to draw the current row.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.views.pullRefresh.PullToRefreshLayout;
import com.renledex.xiangshui.common.views.pullRefresh.PullableScrollView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.devices.views.ListViewInScrollview;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.music.Constants;
import com.renledex.xiangshui.scenes.music.MusicCommon;
import com.renledex.xiangshui.scenes.music.MusicDataCallback;
import com.renledex.xiangshui.scenes.music.vo.Collection;
import com.renledex.xiangshui.scenes.music.vo.DataResponse;
import com.renledex.xiangshui.scenes.utils.CollectTask;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.view.MusicBarView;
import com.renledex.xiangshui.scenes.view.MyScrollView;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.TimeUtill;
import com.squareup.picasso.Picasso;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.BatchAlbumList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on BaseNetActivity for mContext, mSp, TAG, mFrom, showLoading/hideLoading,
 * startActivityWithBundle and the onHttpCallback hook, and overrides init to build the screen.
 */
public class AlbumDetailActivity extends BaseNetActivity{
    /**
     * Intent extra keys read in initData. EXTRA_ALBUM must carry an Album, because initData reads
     * its title and id straight away.
     */
    public static final String EXTRA_ALBUM = "album";
    public static final String EXTRA_COLLECT = "collect";
    public static final String EXTRA_SEQID = "seqid";
    public static final String EXTRA_SCENE_ID = "sceneId";

    private LayoutInflater inflater;
    private View headView;
    private ImageView ivBack;
    private ImageView ivImg;
    private ImageView ivDesc;
    private TextView tvTitle;
    private TextView headViewTitle;
    private TextView tvMusicCount;
    private CheckBox cbCollect;

    private int sceneId;
    private Album album;
    private ListViewInScrollview mMusicLv;//歌单
    private MusicAdapter mAdapter;
    private LinearLayout mLlHaveNet;
    private LinearLayout mLlNoNet;
    private MusicBarView mMbv;
    private CentralManager mCentralManamger;
    private Music music;
    /**
     * The same object as music.musicFromConfig, so writes to id, curPosition and playMode here are
     * seen by the Music later passed to CentralManager.
     */
    private Music.MusicFromConfigAlbum mAlbumConfig;
    private List<Collection> mCollections;
    private Collection mCurCollection;
    private PullableScrollView pullableScrollView;
    private PullToRefreshLayout pullToRefreshLayout;
    /**
     * True while a play request is pending. The adapter then replaces the current row's status
     * icon with the spinning loading image. It is cleared by the timeout message, by disconnects
     * and by device or phone callbacks.
     */
    private boolean isShowLoading;
    private RelativeLayout relayoutTitle;
    /**
     * Initial bookmark state from the caller. initData overrides it to checked when the local
     * collection list already holds this album.
     */
    private boolean collected;
    private Animation loadingMusicAnim;

    /**
     * Tracks loaded so far, in album order. Its size is also the offset for the next page request,
     * and MusicAdapter reads it directly.
     */
    private List<Track> mTracks = new ArrayList<>();


    /**
     * The order matters: initView must run before initHeadView, which adds the header to mMusicLv.
     * initData needs both sets of views and installs the adapter. initEvent runs last, so
     * initData's setChecked calls happen before the checkbox listener exists and do not send a
     * bookmark request.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_album_detail);
        inflater = getLayoutInflater();

        initView();
        initHeadView();
        initAnimation();//歌曲点击后的加载动画
        initData();
        initEvent();
    }

    private void initHeadView() {
        headView = inflater.inflate(R.layout.album_detail_head_view,null);
        ivImg = headView.findViewById(R.id.iv_album_img);
        cbCollect = headView.findViewById(R.id.cb_collect);
        ivDesc = headView.findViewById(R.id.iv_desc);
        tvMusicCount = headView.findViewById(R.id.tv_music_count);
        headViewTitle = headView.findViewById(R.id.tv_head_view_title);

        // Passing false makes the header unselectable. It takes list position 0, so item positions
        // reported by the ListView are one higher than indexes into mTracks.
        mMusicLv.addHeaderView(headView,null,false);

        ivDesc.setOnClickListener(this);

    }

    /**
     * Loaded once and shared by whichever row is showing the loading icon.
     */
    private void initAnimation() {
        if(loadingMusicAnim==null){
            loadingMusicAnim = AnimationUtils.loadAnimation(this,R.anim.course_music_audition_loading);
        }
    }

    private void initView() {
        pullToRefreshLayout = findViewById(R.id.pull_to_refresh_layout);
        pullableScrollView = findViewById(R.id.refresh_scroll_view);
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        mMusicLv= findViewById(R.id.listView);
        mLlHaveNet = findViewById(R.id.album_detail_ll_have_net);
        mLlNoNet = findViewById(R.id.album_detail_ll_no_net);
        mMbv = findViewById(R.id.album_detail_mbv);
        relayoutTitle = findViewById(R.id.rl_album_title);

        ivBack.setOnClickListener(this);
        mMusicLv.setOnItemClickListener(itemClickListener);
        findViewById(R.id.album_detail_bt_retry).setOnClickListener(this);
    }

    private void initEvent() {
        pullableScrollView.setOnScrollListener(new MyScrollView.OnScrollListener() {
            @Override
            public void onScroll(int scrollY) {
                int lHeight = 400;
                if (scrollY >= lHeight) {
                    relayoutTitle.setBackgroundColor(ContextCompat.getColor(mContext,R.color.COLOR_11));
                    tvTitle.setVisibility(View.VISIBLE);
                } else {
                    relayoutTitle.setBackgroundColor(Color.TRANSPARENT);
                    tvTitle.setVisibility(View.GONE);
                }
            }
        });
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.refreshFinish(0);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                LogUtil.logE(TAG+"加载更多");
                getDataFromServer();
                // Called right away, before the asynchronous page request returns. The list
                // updates later, in onSuccess.
                pullToRefreshLayout.loadmoreFinish(0);
            }
        });
        cbCollect.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    private void initData() {
        // Takes the shared CentralManager that playback, pause and callback registration go
        // through.
        mCentralManamger = SceneUtils.getCenteralManager(mContext,100);
        sceneId = getIntent().getIntExtra(EXTRA_SCENE_ID,0);
        album = getIntent().getParcelableExtra(EXTRA_ALBUM);
        collected = getIntent().getBooleanExtra(EXTRA_COLLECT, false);
        seqid = getIntent().getLongExtra(EXTRA_SEQID, 0);

        tvTitle.setText(album.getAlbumTitle());
        headViewTitle.setText(album.getAlbumTitle());

        music = mCentralManamger.getCurSleepAidAlbumMusic();
        LogUtil.log(TAG + " initData mFrom:" + mFrom + ",music:" + music);
        // Any album-configured Music is reused, even one for a different album. The id comparison
        // further down decides whether its cached tracks apply to this album.
        if (music != null && music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            // 延续之前专辑播放
            mAlbumConfig = (Music.MusicFromConfigAlbum) music.musicFromConfig;
        } else {
            // 切换专辑播放
            music = new Music();
            music.musicFrom = Music.MusicFrom.XMLY_ALBUM;
            mAlbumConfig = new Music.MusicFromConfigAlbum();
            mAlbumConfig.id = (int) album.getId();
            // curPosition -1 matches no row, so no track is highlighted until one is chosen.
            // Volume comes from shared preferences and defaults to 6.
            mAlbumConfig.curPosition = -1;
            mAlbumConfig.playMode = Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SEQUENCE;
            music.musicFromConfig = mAlbumConfig;
            music.voloume = (byte) SPUtils.get("sp_key_sleephelper_volume", 6).intValue();
        }
        Picasso picasso = Picasso.with(this);

        String iconUrl = album.getCoverUrlLarge();
        if (!TextUtils.isEmpty(iconUrl)) {
            picasso.load(iconUrl).error(R.drawable.discovery_pic_musicpic_unloading).into(ivImg);
        }

        tvMusicCount.setText(getString(R.string.music_count_, String.valueOf(album.getIncludeTrackCount())));

        mAdapter = new MusicAdapter();
        mMusicLv.setAdapter(mAdapter);

        LogUtil.e(TAG,"mAlbumConfig.curPosition:"+mAlbumConfig.curPosition);
        mMusicLv.setSelection(mAlbumConfig.curPosition);

        // Cached tracks are reused only when the held Music belongs to this album and already has
        // tracks. Otherwise the first page is requested at offset 0.
        if(music.musicFromConfig.id == album.getId()&&music.xmlyTracks!=null&& !music.xmlyTracks.isEmpty()){
            mTracks.clear();
            mTracks.addAll(music.xmlyTracks);
        }else{
            getDataFromServer();
        }

        // 按传入参数设置收藏状态
        cbCollect.setChecked(collected);
        mCollections = MusicUtils.getCollectionLocal(mSp);
        if (mCollections != null) {
            for (int i = 0; i < mCollections.size(); i++) {
                Collection col = mCollections.get(i);
                // Ids are compared as strings. For example, album id 12345 matches a Collection
                // whose musicId is "12345". The match also sets mCurCollection, which supplies the
                // seqid used when the album is later unchecked.
                if (col.getMusicId().equals("" + album.getId())) {
                    mCurCollection = col;
                    // 本地已收藏则默认勾选
                    cbCollect.setChecked(true);
                    return;
                }
            }
        }
    }

    /**
     * Fetches the next page at offset mTracks.size(). A page shorter than 20 is taken as the last
     * one. Example: for an album of 45 tracks, offsets 0 and 20 each return 20 tracks, and offset
     * 40 returns 5, which shows the no-more message. After that, the count guard below stops
     * further requests.
     */
    private void getDataFromServer() {
        if (NetUtils.isNetworkConnected(mContext)) {
            mLlHaveNet.setVisibility(View.VISIBLE);
            mLlNoNet.setVisibility(View.GONE);
            // Stops requesting once the loaded count reaches the album's declared track count.
            if(mTracks.size() < album.getIncludeTrackCount()){
                showLoading();
                MusicUtils.getAlbumDataFromServer(mContext, album.getId(), mTracks.size(), new IDataCallBack<TrackList>() {
                    @Override
                    public void onSuccess(TrackList trackList) {
                        hideLoading();
                        List<Track> tracks = trackList.getTracks();
                        // An empty or null page also ends paging, but the adapter is still
                        // refreshed.
                        if (tracks == null || tracks.size() == 0) {
                            pullToRefreshLayout.setNomoreMessage();
                        }else{
                            mTracks.addAll(tracks);
                            if (tracks.size() < 20) {
                                pullToRefreshLayout.setNomoreMessage();
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int i, String s) {
                        hideLoading();
                        mLlHaveNet.setVisibility(View.GONE);
                        mLlNoNet.setVisibility(View.VISIBLE);
                        Toast.makeText(AlbumDetailActivity.this, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
                    }
                });
            }else{
                LogUtil.logE(TAG+"   已经是最后一页了");
            }
        } else {
            mLlHaveNet.setVisibility(View.GONE);
            mLlNoNet.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Device callbacks can arrive off the main thread, so the adapter refresh is posted to the UI
     * thread. It is skipped once the activity is no longer alive.
     */
    private void uiThreadNotifyData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ActivityUtil.isActivityAlive(mContext)) {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        } else if(v==ivDesc){
            Bundle bundle = new Bundle();
            // MusicAlbumInfoActivity reads the album under the key "extra_album".
            bundle.putParcelable("extra_album",album);
            startActivityWithBundle(MusicAlbumInfoActivity.class,bundle);
        } else if (v.getId() == R.id.album_detail_bt_retry) {
            getDataFromServer();
        }
    }
    /**
     * Set after a successful bookmark change, so finish returns RESULT_OK and the caller can
     * reload its list.
     */
    private boolean needRefresh;

    @Override
    public void finish() {
        if (needRefresh) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    private  BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The track list is adopted only when the shared Music holds more tracks than are
            // loaded here and its config id is this album. After the assignment, mTracks and
            // music.xmlyTracks refer to the same list object.
            if (intent.getAction().equals("brocast_ximalaya_music_update")) {
                // 刷新音乐列表
                hideLoading();
                if (music != null && music.xmlyTracks != null ) {
                    if (mTracks.size() < music.xmlyTracks.size()) {
                        if (mAlbumConfig.id == album.getId()) {
                            mTracks = music.xmlyTracks;
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    };
    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so device callbacks and the update broadcast
        // reach this screen only while it is in the foreground. The refresh redraws any play state
        // that changed while it was paused.
        mCentralManamger.registCallBack(mCallback,TAG);
        registerReceiver(mReceiver, new IntentFilter("brocast_ximalaya_music_update"));
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
        mCentralManamger.unRegistCallBack(mCallback);
        hideLoading();
    }

    /**
     * Handles the TIMEOUT message that showLiuliangDialog posts 10 seconds after a phone playback
     * request. The 9001 phone callback removes it; if it fires first, the spinner is cleared.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIMEOUT: {
                    LogUtil.e(TAG, "===loading超时，恢复默认状态===");
                    isShowLoading = false;
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    };

    private static final int TIMEOUT = 1;

    @Override
    protected void onHttpCallback(int type, BaseBean bean) {
        // 1028 is the request type collectCB sends after a bookmark change. The response replaces
        // the collection list, is saved to mSp, and sets mCurCollection so a later uncheck has a
        // seqid.
        if (type == 1028) {
            DataResponse<List<Collection>> result = (DataResponse<List<Collection>>) bean;
            if (result != null) {
                mCollections = result.getData();
            } else {
                // A null response is stored as an empty list, so the local copy is cleared rather
                // than kept stale.
                mCollections = new ArrayList<>();
            }
            LogUtil.logE(TAG + "  onHttpCallback:" + bean);
            MusicUtils.saveCollectionLocal(mSp, mCollections);
            if (mCollections != null) {
                for (int i = 0; i < mCollections.size(); i++) {
                    Collection col = mCollections.get(i);
                    if (col.getMusicId().equals("" + album.getId())) {
                        mCurCollection = col;
                        break;
                    }
                }
            }
            // 获取喜马拉雅专辑
            MusicCommon.musicCollectionsCallBack(bean, new MusicDataCallback() {
                @Override
                public void onError(String arg1) {
                    hideLoading();
                }

                @Override
                public void onSuccess(Object resultObj) {
                    hideLoading();
                    LogUtil.logE(TAG + "  onSuccess" + resultObj);
                    BatchAlbumList result = (BatchAlbumList) resultObj;
                    List<Album> list = null;
                    if (result != null && result.getAlbums() != null) {
                        list = result.getAlbums();
                    } else {
                        list = new ArrayList<>();
                    }
                    MusicUtils.saveCollectionAlbumLocal(mSp, list);
                }
            });
        }

    }

    /**
     * On confirm, the chosen row becomes current. Loading starts only if no request is already
     * pending, so repeated confirms do not stack. Example: confirming row 3 while idle sets
     * curPosition to 3 and isShowLoading to true, redraws row 3 with the spinner, and calls
     * playMusic. The 10-second timeout is armed only for phone playback.
     */
    private void showLiuliangDialog(final short position) {
        DialogUtil.showTipsPlayOnlineMusic(mContext, new DialogUtil.LiuliangOperation() {
            @Override
            public void onConfirm() {
                mAlbumConfig.curPosition = position;
                if (!isShowLoading) {
                    isShowLoading = true;
                    if (music.playWay == Music.PlayWay.PHONE) {
                        mHandler.sendEmptyMessageDelayed(TIMEOUT, 10 * 1000);
                    }
                    mAdapter.notifyDataSetChanged();
                    playMusic();
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Turns CentralManager events into isShowLoading changes and list refreshes.
     */
    private BaseCallback mCallback = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager deviceMgr, String macAddr, CONNECTION_STATE state){
            if (state == CONNECTION_STATE.DISCONNECT) {
                isShowLoading = false;
                uiThreadNotifyData();
            }
        }

        @Override
        public void onDataCallback(CallbackData cd) {
            LogUtil.e(TAG, "===onDataCallback====");
            if (cd.getType() == 10008) {
                if (cd.isSuccess()) {
                    // musicOpenFlag 15 turns loading on and 1 turns it off, but only when hasNox2W
                    // or hasNoxSaw is true. Other values leave it unchanged. The list is refreshed
                    // after every 10008 callback, whatever the outcome.
                    if (cd.getResult() != null && cd.getResult() instanceof NoxWorkMode) {
                        NoxWorkMode workMode = (NoxWorkMode) cd.getResult();
                        Music music = workMode.music;
                        if (music != null) {
                            LogUtil.e(TAG, "workMode.music.musicOpenFlag :" + music.musicOpenFlag);
                            if (SceneUtils.hasNox2W() || SceneUtils.hasNoxSaw()) {
                                if (workMode.music.musicOpenFlag == 15) {
                                    isShowLoading = true;
                                } else if (workMode.music.musicOpenFlag == 1) {
                                    isShowLoading = false;
                                }
                            }
                        }
                    }
                }
                uiThreadNotifyData();
            } else if (cd.getType() == 9001) {
                // With hasNox2W, only a failed 9001 clears loading. Otherwise the callback is
                // treated as phone playback: it cancels the pending timeout and clears loading
                // whatever the result.
                if (SceneUtils.hasNox2W()) {
                    if (!cd.isSuccess()) {
                        isShowLoading = false;
                        LogUtil.e(TAG, "nox2 播放音乐失败回调");
                    }
                } else {
                    mHandler.removeMessages(TIMEOUT);
                    LogUtil.e(TAG, "手机播放音乐回调");
                    isShowLoading = false;
                }
                uiThreadNotifyData();
            } else if (cd.getType() == 9002) {
                // A successful 9002 clears the flag without a refresh here, so the row updates on
                // the next redraw.
                if (cd.isSuccess()) {
                    isShowLoading = false;
                }
            }
        }
    };


    /**
     * The last checked value, which collectCB uses to decide which way to roll the checkbox back.
     */
    private boolean collect = false;
    /**
     * Starts as the intent's value. It is replaced by mCurCollection's seqid when the album is
     * unchecked.
     */
    private long seqid;


    /**
     * Checking sends an add request with the scene id and album id. Unchecking sends a delete by
     * seqid. If neither the intent nor mCurCollection supplied a seqid, no request is sent and the
     * box simply stays unchecked.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            LogUtil.log(TAG + " onCheckedChanged check:" + b + "  seqid:" + seqid);
            collect = b;
            if (collect) {
                new CollectTask(mContext, sceneId, 1, album.getId(), collectCB).execute();
            } else {
                if (mCurCollection != null) {
                    seqid = mCurCollection.getSeqid();
                }
                if (seqid != 0) {
                    new CollectTask(mContext, seqid, collectCB).execute();
                }
            }
        }
    };

    /**
     * Status 0 marks the change as done, sets needRefresh and reloads the collection list through
     * request 1028, which onHttpCallback handles. Any other status restores the previous checkbox
     * state.
     */
    private BaseCallback collectCB = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager deviceMgr, String macAddr, CONNECTION_STATE state) { }

        @Override
        public void onDataCallback(CallbackData cd) {
            if(cd.getStatus() == 0){
                needRefresh = true;
                MusicCommon.musicCollections(mContext, 1028, Constants.MusicChannel.CHANNEL_XMLA.getId(), Constants.MusicType.MUSIC_ALBUM.getType(), sceneId);
                if (collect) {
                }
            }else{
                // 操作失败时恢复勾选状态，不触发监听
                if (collect) {
                    // The listener is detached around setChecked so the restore does not send
                    // another add or delete request.
                    cbCollect.setOnCheckedChangeListener(null);
                    cbCollect.setChecked(false);
                    cbCollect.setOnCheckedChangeListener(onCheckedChangeListener);
                } else {
                    cbCollect.setOnCheckedChangeListener(null);
                    cbCollect.setChecked(true);
                    cbCollect.setOnCheckedChangeListener(onCheckedChangeListener);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position1, long l) {
            // The click does anything only when checkNoxWSsid returns false. Device type 2 with
            // the scene status on shows a warning. With no network, the highlight is cleared by
            // resetting curPosition to -1.
            if (!Nox2WManager.checkNoxWSsid(mContext, SceneUtils.getSleepHelpDeviceType(100))) {
                if (SceneUtils.getSleepHelpDeviceType(100) == 2 && GlobalInfo.getSceneStatus()) {
                    DialogUtil.showWarningTips(mContext, getString(R.string.Nox1_no_xmla_detail2), getString(R.string.confirm));
                } else if (!NetUtils.isNetworkConnected(mContext)) {
                    Toast.makeText(AlbumDetailActivity.this, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
                    mAlbumConfig.curPosition = -1;
                    mAdapter.notifyDataSetChanged();
                } else {
                    // 减去列表头
                    final int position = position1-1;
                    // For example, list position 5 becomes track index 4.
                    Track track = (Track)mAdapter.getItem(position);
                    MusicUtils.saveXiMaLaYaMusicInfo(album, position, track, mSp);
                    LogUtil.log(TAG + " onItemClick albumId:" + album.getId() + ",albumName:" + album.getAlbumTitle() + ",trackId:" + track.getDataId() + ",pos:" + position
                            + ",playPosition:" + mAlbumConfig.curPosition + ",musicIsPlaying:" + mCentralManamger.musicIsPlaying(null));
                    // 正在播放同一首：直接跳转睡眠中界面
                    if (music.musicFromConfig.id == album.getId() && mAlbumConfig.curPosition == position
                            && mCentralManamger.musicIsPlaying(null)) {
                        setMusicInfoIfNeed();
                        Intent intent = new Intent(mContext, SleepActivity.class);
                        intent.putExtra("extra_from", TAG);
                        // If SleepActivity is already in the task, the activities above it are
                        // cleared and it is brought to the front instead of a second copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        DialogUtil.showTipsPlayOnlineMusic(mContext, new DialogUtil.LiuliangOperation() {
                            @Override
                            public void onConfirm() {
                                // Unlike showLiuliangDialog, this path sets neither isShowLoading
                                // nor the timeout before playing.
                                mAlbumConfig.curPosition = (short) position;
                                playMusic();
                                Intent intent = new Intent(mContext, SleepActivity.class);
                                intent.putExtra("extra_from", TAG);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                    // Runs right away, before the user answers the data-usage dialog.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * setMusicInfoIfNeed must run first so the track lists, album id and playWay are in place
     * before musicStart. The loop preference, default true, picks SEQUENCE; false picks SINGLE.
     * The closing broadcast tells other screens the scene item changed.
     */
    private void playMusic() {
        setMusicInfoIfNeed();
        music.setSoundLightFlag((byte) -1);
        music.musicOpenFlag = 1;
        Boolean isLoop = SPUtils.getWithUserId("sp_key_sleepaid_music_is_loop", true);
        LogUtil.logE(TAG + "获取参数  是否喜马拉雅音乐：" + music.isXMLYMusic() + "   是否循环：" + isLoop);
        if (isLoop) {
            mAlbumConfig.playMode = Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SEQUENCE;
        } else {
            mAlbumConfig.playMode = Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SINGLE;
        }
        LogUtil.e(TAG, "music参数：" +music);
        mCentralManamger.musicStart(music);
        Intent intent = new Intent("action_sceneitem_changed");
        sendBroadcast(intent);
    }

    private void setMusicInfoIfNeed() {
        // Rebuilds the lists when the held Music belongs to another album or holds a different
        // number of tracks. For example, 20 cached tracks against 40 loaded triggers a rebuild.
        // Each SleepMusic takes the track id cast to int, the title and the album's middle cover.
        if (music.musicFromConfig.id != album.getId() || mTracks.size() != music.xmlyTracks.size()) {
            music.xmlyTracks.clear();
            music.sleepMusicList.clear();
            music.xmlyTracks.addAll(mTracks);
            for (Track track : mTracks) {
                SleepMusic sm = new SleepMusic();
                sm.id = (int) track.getDataId();
                sm.track = track;
                sm.name = track.getTrackTitle();
                sm.imgUrl = album.getCoverUrlMiddle();
                music.sleepMusicList.add(sm);
            }
        }
        LogUtil.log(TAG + " setMusicInfoIfNeed--------");
        // Records this album as the one currently playing, for other code that reads GlobalInfo.
        GlobalInfo.sCurPlayingAlbum = album;
        music.isSleepaceMusic = false;
        music.musicFrom = Music.MusicFrom.XMLY_ALBUM;
        music.albumName = album.getAlbumTitle();
        // Written after the id check above, so the next call compares against this album.
        mAlbumConfig.id = (int) album.getId();
        music.description = album.getAlbumIntro();
        music.albumImgUrl = album.getCoverUrlLarge();
        music.trackImgUrl = "";
        music.isCourseXimalaYaMusic = false;
        music.setSoundLightFlag((byte) -1);
        // DEVICE playback when hasNox2W or hasNoxSaw is true, otherwise PHONE. showLiuliangDialog
        // reads this to decide whether to arm the timeout.
        if (SceneUtils.hasNox2W() || SceneUtils.hasNoxSaw()) {
            music.playWay = Music.PlayWay.DEVICE;
        } else {
            music.playWay = Music.PlayWay.PHONE;
        }
        // Refreshes the MusicBarView so it shows the updated album and track info.
        mMbv.refressView();
    }


    /**
     * Reads mTracks directly, so its positions are track indexes without the header offset.
     * areAllItemsEnabled returns false.
     */
    public class MusicAdapter extends BaseAdapter {

        MusicAdapter() {
        }

        @Override
        public int getCount() {
            return mTracks.size();
        }

        @Override
        public Object getItem(int i) {
            return mTracks.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Uses the ViewHolder pattern to reuse row views. A row counts as current only when its
         * index equals curPosition and the held Music's config id is this album. Every branch sets
         * both icons, because a reused view may still carry the previous row's state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            Track track = mTracks.get(position);
            ViewHolder holder;
            if(convertView==null){
                convertView = inflater.inflate(R.layout.list_track_item,null);
                holder = new ViewHolder();
                holder.imStatus = convertView.findViewById(R.id.iv_status);
                holder.tvName = convertView.findViewById(R.id.tv_name);
                holder.tvPlayCount = convertView.findViewById(R.id.tv_play_count);
                holder.tvDuration = convertView.findViewById(R.id.tv_duration);
                holder.ivMusicLoading = convertView.findViewById(R.id.iv_music_loading);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvName.setText(track.getTrackTitle());
            holder.tvPlayCount.setText(String.valueOf(track.getPlayCount()));
            holder.tvDuration.setText(TimeUtill.formatMusicTime(track.getDuration()));
            holder.imStatus.setTag(position);

            if (mAlbumConfig.curPosition == position && music.musicFromConfig.id == album.getId()) {
                // 音乐正在控制中...
                if (isShowLoading) {
                    holder.imStatus.setVisibility(View.GONE);
                    holder.ivMusicLoading.setVisibility(View.VISIBLE);
                    holder.ivMusicLoading.startAnimation(loadingMusicAnim);
                } else {
                    holder.imStatus.setVisibility(View.VISIBLE);
                    holder.ivMusicLoading.clearAnimation();
                    holder.ivMusicLoading.setVisibility(View.GONE);
                    // The selected state follows whether CentralManager reports music playing.
                    holder.imStatus.setSelected(mCentralManamger.musicIsPlaying(null));
                }
            } else {
                holder.imStatus.setVisibility(View.VISIBLE);
                holder.imStatus.setSelected(false);
                holder.ivMusicLoading.clearAnimation();
                holder.ivMusicLoading.setVisibility(View.GONE);
            }

            holder.imStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the current, playing track only pauses. Any other tap follows the
                    // row-click checks, plus a power check and a one-time dialog for EW201W.
                    if (mAlbumConfig.id == album.getId() && mAlbumConfig.curPosition == position && mCentralManamger.musicIsPlaying(null)) {
                        // 正在播放同一专辑音乐的同一首歌曲
                        mCentralManamger.musicPause(music);
                    } else {
                        // 重新设置音乐参数
                        if (!Nox2WManager.checkNoxWSsid(mContext, SceneUtils.getSleepHelpDeviceType(100))) {
                            // Short-circuit evaluation calls powerFailureToast only when none of
                            // the three device checks is true. In that case the tap continues only
                            // if it returns false.
                            if (SceneUtils.hasNox2B() || SceneUtils.hasNoxSab() || SceneUtils.hasEW201W() || !MusicUtils.powerFailureToast(mContext)) {
                                if (SceneUtils.getSleepHelpDeviceType(100) == 2 && GlobalInfo.getSceneStatus()) {
                                    DialogUtil.showWarningTips(mContext, getString(R.string.Nox1_no_xmla_detail2), getString(R.string.confirm));
                                } else if (!NetUtils.isNetworkConnected(mContext)) {
                                    Toast.makeText(AlbumDetailActivity.this, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
                                    mAlbumConfig.curPosition = -1;
                                    mAdapter.notifyDataSetChanged();
                                } else if (MusicUtils.isShowEW201WMusicDialog() && SceneUtils.hasEW201W()) {
                                    DialogUtil.showSaveAndNetDialog(mContext, getString(R.string.ble_music_phone_music), getString(R.string.confirm), getString(R.string.not_show_again), new DialogUtil.AlertDialogListener() {
                                        @Override
                                        public void leftButton(CommonDialog dialog) {
                                            dialog.dismiss();
                                            // The left button continues to the data-usage prompt.
                                            // The right button saves "don't show again" and proceeds
                                            // no further.
                                            showLiuliangDialog((short) position);
                                        }

                                        @Override
                                        public void rightButton(CommonDialog dialog) {
                                            SPUtils.saveWithUserId("key_is_show_music_dialog", false);
                                        }

                                        @Override
                                        public void onConfirm() {

                                        }
                                    });
                                } else {
                                    showLiuliangDialog((short) position);
                                }
                            }
                        }
                    }
                }
            });

            return convertView;
        }

        class ViewHolder{
            ImageView ivMusicLoading;
            ImageView imStatus;
            TextView tvName;
            TextView tvPlayCount;
            TextView tvDuration;
        }

    }

}
