/*
 * Shows a tutorial course as a web page and lets the user play the course's background music
 * through the shared central music manager. On creation a background task fetches the course
 * detail, and for channels 1000 and 1001 the listed tracks are then loaded in one batch request;
 * meanwhile the WebView loads the URL passed in the intent. Each of the two loads keeps a done
 * flag and a failure flag, and hideLoadingIfNeed combines them so the loading dialog and the
 * empty-data view are settled only after both loads finish. Tapping the play icon builds a Music
 * object from the course data and hands it to the central manager, whose callbacks (registered
 * from onResume to onPause) drive the icon animations. A wake lock keeps the screen on when the
 * course asks for it, and onPause reports the time spent on the page to the statistics log.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.scenes.bean.TotarialDetailBean;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Expects the intent to carry the page URL, a channel id and a tutorial id under the keys below;
 * the tutorial id is a string that later code parses with Integer.valueOf.
 */
public class PictureVideoCourseActivity extends BaseActivity {
    /**
     * Intent extra keys read in initIntent; the channel id defaults to -1 when its extra is
     * absent.
     */
    public static final String URL_CONTENT = "url_content";
    public static final String CHANNEL_ID = "channelId";
    public static final String TUTORIA_ID = "tutoriaId";

    /**
     * Delay in milliseconds before hideDialogRunnable hides the loading dialog, even if neither
     * load has finished.
     */
    private static final int LOADING_TIME_OUT = 15000;
    @InjectView(R.id.iv_back)
    ImageView mImageViewBack;
    @InjectView(R.id.tv_title)
    TextView mTvTitle;
    @InjectView(R.id.iv_play_music)
    ImageView mImageViewPlayIcon;
    @InjectView(R.id.web_picture_video)
    WebView mWebView;
    @InjectView(R.id.rl_empty_data)
    RelativeLayout relativeLayoutEmptyData;
    @InjectView(R.id.bt_retry)
    Button mBtnRetry;
    @InjectView(R.id.iv_music_loading)
    ImageView mIvMusicLoading;
    private String mWebViewContent;
    private String tutoriaId;
    /**
     * Comma-joined track ids sent to the batch track request; ids 5, 8 and 13 give "5,8,13".
     */
    private String musicId;
    private int channelId;
    private Js2Android js;
    /**
     * Music ids from the course detail, in server order; playMusic indexes it with
     * mAlbumConfig.curPosition, and setXiMaLaYaMusicInfor pairs entry i with entry i of mTracks to
     * get the track name.
     */
    private List<TotarialDetailBean.DataBean.MusicIdsBean> mMusicIdsBeanList = new ArrayList<>();
    /**
     * Tracks returned by the batch request; cleared when each course task starts, so a retry does
     * not append the same tracks twice.
     */
    private List<Track> mTracks = new ArrayList<>();
    /**
     * Course detail from the last successful task; it stays null until then, so onResume skips the
     * wake lock check before data arrives.
     */
    private TotarialDetailBean.DataBean dataBean;
    private Handler mHandler = new Handler();
    private CentralManager mCentralManager;
    private Music.MusicFromConfigAlbum mAlbumConfig;     //播放的配置信息
    /**
     * Album music handed to the central manager: either the one the manager already holds or a
     * fresh one whose album config starts at position 0.
     */
    private Music music;
    private long tempCurrentMillis;   //每次界面启动是的时间
    private String tempStartTime;     //每次界面启动的时间戳
    private int courseId;
    /**
     * Done and failure flags for the two loads. Each load sets its done flag on success and on
     * failure, and hideLoadingIfNeed acts only when both done flags are true.
     */
    private boolean courseLoadOver;
    private boolean webLoadOver;
    private boolean courseLoadHasError;
    private boolean webLoadHasError;
    private PowerManager.WakeLock wakeLock;
    /**
     * Hides the loading dialog 15000 ms after the course task starts, whether or not both loads
     * have reported done.
     */
    private Runnable hideDialogRunnable = new Runnable() {
        @Override
        public void run() {
            hideLoading();
        }
    };

    /**
     * 音乐播放动画
     */
    private Animation loadingMusicAnim;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_picture_video_course);
        ButterKnife.inject(this);

        initIntent();
        initData();
        initWebView();
        initListener();
        initUi();
    }


    private void initIntent() {
        // -1 matches neither 1000 nor 1001, so with no channel extra no tracks are fetched and no
        // player is configured.
        channelId = getIntent().getIntExtra(CHANNEL_ID, -1);
        tutoriaId = getIntent().getStringExtra(TUTORIA_ID);
        mWebViewContent = getIntent().getStringExtra(URL_CONTENT);
        LogUtil.e(TAG, "channelId:" + channelId + "----tutoriaId:" + tutoriaId + "----mWebViewContent:" + mWebViewContent);
    }

    private void initData() {
        mCentralManager = SceneUtils.getCenteralManager(mContext, 100);
        // Reuses the manager's current album music when its config is an album config, so the play
        // state of a course that is already playing carries over. Otherwise it starts a new Music
        // whose empty album config is at position 0.
        music = mCentralManager.getCurSleepAidAlbumMusic();
        if (music != null && (music.musicFromConfig instanceof Music.MusicFromConfigAlbum)) {
            mAlbumConfig = (Music.MusicFromConfigAlbum) music.musicFromConfig;
            LogUtil.e(TAG, "mAlbumConfig:" + mAlbumConfig + "---music:" + music);
        } else {
            music = new Music();
            mAlbumConfig = new Music.MusicFromConfigAlbum();
            mAlbumConfig.curPosition = 0;
            music.musicFromConfig = mAlbumConfig;
        }
        //初始化数据
        if (!NetUtils.isNetworkConnected(mContext) && relativeLayoutEmptyData != null) {
            relativeLayoutEmptyData.setVisibility(View.VISIBLE);
        } else {
            new PictureVideoCourseTask().execute();
        }

    }

    private void initUi() {
        // Loads the animation once; the same Animation instance is used for both the play icon and
        // the loading spinner.
        if (loadingMusicAnim == null) {
            loadingMusicAnim = AnimationUtils.loadAnimation(this, R.anim.course_music_audition_loading);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Callbacks are registered only while the screen is visible; onPause removes them again.
        if (mCentralManager != null) {
            mCentralManager.registCallBack(mCallback, TAG);
        }
        initMusicIconStatus();
        // Reacquires the wake lock that onPause released, but only once course data has arrived
        // and asks for a bright screen.
        if (dataBean != null && dataBean.getScreenBright() == 1) {
            acquireWakeLock();
        }
        // Marks the start of this visible period; onPause measures the time on the page from these
        // two values.
        tempStartTime = StringUtil.DATE_FORMAT.format(new Date());
        tempCurrentMillis = System.currentTimeMillis();
    }

    private void initMusicIconStatus() {
        if (!TextUtils.isEmpty(tutoriaId)) {
            // Shows and animates the play icon only when the manager's album id equals this
            // tutorial id and music is playing; otherwise the icon keeps the visibility setData
            // gave it. tutoriaId must parse as an int here.
            if (mAlbumConfig != null && mAlbumConfig.id == Integer.valueOf(tutoriaId) && mCentralManager.musicIsPlaying(null)) {//正在播放
                mImageViewPlayIcon.setVisibility(View.VISIBLE);
                mImageViewPlayIcon.startAnimation(loadingMusicAnim);
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // When no tutorial id was passed, courseId keeps its previous value, which is 0 at first.
        if (!TextUtils.isEmpty(tutoriaId)) {
            courseId = Integer.valueOf(tutoriaId);
        }
        // Elapsed milliseconds since onResume, sent in whole seconds: a 95400 ms visit is reported
        // as 95.
        long timeLag = System.currentTimeMillis() - tempCurrentMillis;
        short sleepmachineBrand = StatisticsLog.getSleepAidDevice();
        int u_id = StatisticsLog.getUserId();
        StatisticsLog.statisticsCourseAction(2, u_id, -1, 1, tempStartTime,
                courseId, 3, timeLag / 1000L, sleepmachineBrand, StatisticsLog.getSupportDeviceType());
        if (mCentralManager != null) {
            mCentralManager.unRegistCallBack(mCallback);
        }
        releaseWakeLock();
    }

    private void startAnimation() {
        // Posted to the UI thread because device callbacks call it. It first swaps the loading
        // spinner back to the play icon, then animates the icon if that icon is visible.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideMusicLoadingIcon();
                if (mImageViewPlayIcon != null && mImageViewPlayIcon.getVisibility() == View.VISIBLE) {
                    mImageViewPlayIcon.startAnimation(loadingMusicAnim);
                }
            }
        });
    }

    private void hideMusicLoadingIcon() {
        // Acts only while the spinner is showing, so a second call after the swap changes nothing.
        if (mIvMusicLoading != null && mIvMusicLoading.getVisibility() == View.VISIBLE) {
            mIvMusicLoading.clearAnimation();
            mIvMusicLoading.setVisibility(View.INVISIBLE);
            mImageViewPlayIcon.setVisibility(View.VISIBLE);
        }
    }

    private void stopAnimation() {
        // Stops the play icon animation but leaves the spinner alone; callers that also need the
        // spinner hidden call hideMusicLoadingIcon first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mImageViewPlayIcon != null && mImageViewPlayIcon.getVisibility() == View.VISIBLE) {
                    mImageViewPlayIcon.clearAnimation();
                }
            }
        });
    }

    private void setData(TotarialDetailBean.DataBean data) {
        // The play icon is visible only when the background music status is 1. A screen-bright
        // value of 1 takes the wake lock here, because onResume ran before the data arrived.
        mTvTitle.setText(data.getTutorialTitle());
        LogUtil.e(TAG, "=====data.getBgMusicStatus()===:" + data.getBgMusicStatus());
        //配置音乐
        if (data.getBgMusicStatus() == 1) { //是否配置音乐
            mImageViewPlayIcon.setVisibility(View.VISIBLE);
        } else {
            mImageViewPlayIcon.setVisibility(View.GONE);
        }
        //亮度
        if (data.getScreenBright() == 1) {
            acquireWakeLock();
        }

    }

    /**
     * 批量获取track
     *
     * @param id 以逗号分隔的音乐id
     */
    private void initXmlyMusicData(String id) {
        // The SDK batch request takes all ids as one comma-separated "ids" parameter.
        Map<String, String> map = new HashMap<>();
        map.put("ids", id);

        // Both callbacks mark the course load as done, so the dialog can close whatever the
        // outcome.
        CommonRequest.getBatchTracks(map, new IDataCallBack<BatchTrackList>() {

            @Override
            public void onSuccess(BatchTrackList batchTrackList) {

                // A null track list counts as finished with an error.
                List<Track> tracks = batchTrackList.getTracks();
                courseLoadOver = true;
                courseLoadHasError = tracks == null;
                if (tracks != null) {
                    LogUtil.e(TAG, "======tracks.size=====:" + tracks.size());
                    // Appends to mTracks, which the course task cleared before this request, so
                    // each load starts from an empty list.
                    mTracks.addAll(tracks);
                }
                hideLoadingIfNeed();

            }

            @Override
            public void onError(int i, String s) {
                LogUtil.log(TAG + " initXmlyMusicData onError");
                courseLoadOver = true;
                courseLoadHasError = true;
                hideLoadingIfNeed();
            }
        });

    }

    private void hideLoadingIfNeed() {
        // Both loads call this, so whichever load finishes second makes the decision. For example,
        // the page finishes with no error first, then the track request fails: the dialog hides
        // and the empty-data view becomes visible.
        if (webLoadOver && courseLoadOver) {
            hideLoading();
            if (webLoadHasError || courseLoadHasError) {
                if (relativeLayoutEmptyData != null) {
                    relativeLayoutEmptyData.setVisibility(View.VISIBLE);
                }
            } else {
                if (relativeLayoutEmptyData != null) {
                    relativeLayoutEmptyData.setVisibility(View.GONE);
                }
                if (mWebView != null) {
                    mWebView.setVisibility(View.VISIBLE);
                }

            }

        }
    }

    @Override
    public void onClick(View v) {

    }

    private void initWebView() {
        // Returns early with no network and leaves webLoadOver false; Retry calls this again once
        // a connection is present.
        if (!NetUtils.isNetworkConnected(mContext)) {
            return;
        }
        WebSettings webSettings = mWebView.getSettings();

        mWebView.getSettings().setJavaScriptEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(false);//不显示缩放按钮
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webSettings.setDomStorageEnabled(true);
        mWebView.requestFocus();

        js = new Js2Android();
        // Exposes Js2Android to page scripts under the name "sleepace", so the page can call
        // cardPicLink.
        mWebView.addJavascriptInterface(js, "sleepace");

        // Clears any failure left by an earlier attempt before the new load starts.
        webLoadHasError = false;
        LogUtil.eThrowable(TAG, "网页地址：" + mWebViewContent);
        mWebView.loadUrl(mWebViewContent);
        // 覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
        mWebView.setWebViewClient(new WebViewClient() {

            // 设置不用系统浏览器打开,直接显示在当前Webview
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }

            // 设置网页加载开始的事件
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webLoadOver = false;
                webLoadHasError = false;

            }

            // 设置网页加载结束的事件
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webLoadOver = true;
                if (mWebView != null && !webLoadHasError) {
                    mWebView.setVisibility(View.VISIBLE);
                }
                if (relativeLayoutEmptyData != null && !webLoadHasError) {
                    relativeLayoutEmptyData.setVisibility(View.GONE);
                }
                if (mWebView != null && !webLoadHasError) {
                    mWebView.setVisibility(View.VISIBLE);
                }
                hideLoadingIfNeed();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError err) {
                super.onReceivedError(view, request, err);
                // Errors from images, scripts and other sub-resources are ignored; only a failure
                // of the page itself counts as a web load error.
                if (!request.isForMainFrame()) {
                    return;
                }
                LogUtil.eThrowable(TAG, "onReceivedError");
                webLoadHasError = true;
                if (mWebView != null) {
                    mWebView.setVisibility(View.GONE);
                }
            }


            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse err) {
                super.onReceivedHttpError(view, request, err);
                // HTTP error statuses are handled the same way: only those for the main page
                // count.
                if (!request.isForMainFrame()) {
                    return;
                }
                LogUtil.eThrowable(TAG, "onReceivedHttpError");
                webLoadHasError = true;
                if (mWebView != null) {
                    mWebView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
                LogUtil.eThrowable(TAG, "onReceivedSslError");
                handler.cancel(); // 证书无效时拒绝加载

            }


            // Older callback form, which cannot tell the main frame from sub-resources. The newer
            // callback's super call forwards main-frame errors here, so both callbacks set the
            // same flag.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                webLoadHasError = true;
                LogUtil.eThrowable(TAG, "onReceivedError");
                if (mWebView != null) {
                    mWebView.setVisibility(View.GONE);
                }
            }
        });

        /**
         * 设置回退
         */
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key steps back through the page history first; returning false once
                // there is no earlier page lets the activity handle the key.
                if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                    mWebView.goBack(); // goBack()表示返回WebView的上一页面
                    return true;
                }
                return false;
            }
        });

    }

    private void initListener() {
        mImageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mImageViewPlayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playMusic();

            }
        });

        // Retry reruns both loads only when connected; otherwise the empty view stays.
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetUtils.isNetworkConnected(mContext)) {
                    relativeLayoutEmptyData.setVisibility(View.GONE);
                    // initData re-reads the manager's music and restarts the course task, which
                    // resets the course flags; initWebView reloads the URL and resets the web
                    // flag.
                    initData();
                    initWebView();

                }
            }
        });

    }

    //点击播放音乐的逻辑
    private void playMusic() {
        // Does nothing until the course detail has supplied at least one music id.
        if (mMusicIdsBeanList == null) {
            return;
        }
        if (mMusicIdsBeanList != null && mMusicIdsBeanList.size() == 0) {
            return;
        }
        LogUtil.e(TAG, "====mAlbumConfig.getCurMusicId()===:" + mAlbumConfig.getCurMusicId() + "=======mMusicIdsBeanList.get(0).getMusicId() ====：" + mMusicIdsBeanList.get(0).getMusicId());
        if (mAlbumConfig.id == Integer.valueOf(tutoriaId) && mCentralManager.musicIsPlaying(null)) {
            LogUtil.e(TAG, "====音乐停止====");
            mCentralManager.musicPause(music);
        } else {
            LogUtil.e(TAG, "====音乐播放====");
            // Each check below stops playback from starting when the helper reports true.
            if (Nox2WManager.checkNoxWSsid(mContext, SceneUtils.getSleepHelpDeviceType(100))) {
                return;
            }
            if (MusicUtils.powerFailureToast(mContext)) {
                return;
            }
            // For device type 2 with a scene running, a warning dialog is shown instead of
            // starting playback.
            if (SceneUtils.getSleepHelpDeviceType(100) == 2) {
                if (GlobalInfo.getSceneStatus()) {
                    DialogUtil.showWarningTips(mContext, getString(R.string.Nox1_no_xmla_detail2), getString(R.string.confirm));
                    return;
                }
            }
            if (NetUtils.isNetworkConnected(mContext)) {
                DialogUtil.showTipsPlayOnlineMusic(mContext, new DialogUtil.LiuliangOperation() {
                    @Override
                    public void onConfirm() {
                        // Wraps a saved position past the end of this course's list back to 0; a
                        // position of 3 with 2 ids becomes 0.
                        if (mMusicIdsBeanList.size() <= mAlbumConfig.curPosition) {
                            mAlbumConfig.curPosition = 0;
                        }
                        // Only channels 1000 and 1001 have a player here, so only they swap the
                        // play icon for the loading spinner.
                        if (mImageViewPlayIcon.getVisibility() == View.VISIBLE && (channelId == 1000 || channelId == 1001)) {
                            mImageViewPlayIcon.setVisibility(View.INVISIBLE);
                            mIvMusicLoading.setVisibility(View.VISIBLE);
                            mIvMusicLoading.startAnimation(loadingMusicAnim);
                        }
                        TotarialDetailBean.DataBean.MusicIdsBean items = mMusicIdsBeanList.get(mAlbumConfig.curPosition);
                        // The chosen item is saved before playback, so it is recorded even if the
                        // player never starts.
                        saveCourseMusicInfo(items, mAlbumConfig.curPosition);
                        //当前曲目为正在播放，则重新播放
                        if (mAlbumConfig.id == Integer.valueOf(tutoriaId) && mCentralManager.musicIsPlaying(null)) {
                            mCentralManager.musicStart(music);
                        } else { //否则播放选中的歌曲
                            // For other channels nothing is handed to the manager, so confirming
                            // only saves the item.
                            if (channelId == 1000 || channelId == 1001) {
                                setXiMaLaYaMusicInfor(items);
                                mCentralManager.musicListSet(music);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                Toast.makeText(mContext, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Writes the last-played item to the activity's preferences, plus per-tutorial values through
     * SPUtils keyed by tutorial id, such as "key_course_channel_id_42" for tutorial 42. It needs
     * dataBean for the title, pictures and description.
     */
    private void saveCourseMusicInfo(TotarialDetailBean.DataBean.MusicIdsBean items, int position) {
        LogUtil.e(TAG, "System.currentTimeMillis():" + System.currentTimeMillis());
        mSp.edit().putLong("course_music_time", System.currentTimeMillis()).commit();
        mSp.edit().putInt("course_music_id", items.getMusicId()).commit();
        mSp.edit().putInt("course_tutoria_id", Integer.valueOf(tutoriaId)).commit(); // 专辑Id
        mSp.edit().putInt("course_music_position", position).commit();//当前播放项
        mSp.edit().putString("course_album_name", dataBean.getTutorialTitle()).commit();
        SPUtils.save("key_course_channel_id_" + tutoriaId, channelId);
        SPUtils.save("key_xmly_album_name_" + tutoriaId, dataBean.getTutorialTitle());
        SPUtils.save("key_xmly_album_playerbg_" + tutoriaId, dataBean.getPlayPic());
        SPUtils.save("key_course_player_img_" + tutoriaId, dataBean.getIndexPic());
        SPUtils.save("key_xmly_album_desc_" + tutoriaId, dataBean.getDescription());

    }

    //自定义喜马拉雅参数配置
    private void setXiMaLaYaMusicInfor(TotarialDetailBean.DataBean.MusicIdsBean items) {

        if (dataBean != null) {
            mAlbumConfig.playMode = Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SINGLE;
            if (!TextUtils.isEmpty(tutoriaId))
                mAlbumConfig.id = Integer.valueOf(tutoriaId);
            mAlbumConfig.setCurMusicId(items.getMusicId());
            music.musicOpenFlag = 1;
            int musicType = dataBean.getMusicType();
            music.isSleepaceMusic = true;
            music.isCourseXimalaYaMusic = true;
            music.albumName = dataBean.getTutorialTitle();
            //设置播放源
            if ((channelId == 1000 || channelId == 1001) && (SceneUtils.hasNox2W() || SceneUtils.hasNoxSaw())) {
                music.playWay = Music.PlayWay.DEVICE;
                music.musicFrom = Music.MusicFrom.CUSTOMIZED_XMLY_ALBUM;
            } else {
                music.playWay = Music.PlayWay.PHONE;
                music.musicFrom = Music.MusicFrom.XMLY_ALBUM;
            }

            // Volume comes from the saved sleep-helper volume, 6 when unset, narrowed to a byte.
            music.voloume = (byte) SPUtils.get("sp_key_sleephelper_volume", 6).intValue();
            music.description = dataBean.getDescription();
            music.albumImgUrl = dataBean.getPlayPic();
            music.trackImgUrl = dataBean.getIndexPic();
            music.setSoundLightFlag((byte) musicType);


            // Both lists are rebuilt from scratch, so no tracks from an earlier course remain.
            music.sleepMusicList.clear();
            music.xmlyTracks.clear();
            music.xmlyTracks.addAll(mTracks);
            // Track i takes its display name from music id entry i, so both lists must be in the
            // same order.
            for (int i = 0; i < mTracks.size(); i++) {
                SleepMusic sm = new SleepMusic();
                sm.id = (int) mTracks.get(i).getDataId();
                sm.track = mTracks.get(i);
                sm.name = mMusicIdsBeanList.get(i).getMusicName();
                if (dataBean != null)
                    sm.imgUrl = dataBean.getIndexPic();
                music.sleepMusicList.add(sm);
            }

            // Device playback also needs a per-track config list built from the track ids; phone
            // playback clears any list left from an earlier device setup.
            if (music.musicFrom == Music.MusicFrom.CUSTOMIZED_XMLY_ALBUM) {
                LogUtil.e(TAG, "设置single list");
                mAlbumConfig.customizedAlbumSingleTypeList = new ArrayList<>();
                for (SleepMusic sleepMusic : music.sleepMusicList) {
                    Music.MusicFromConfigCustomizedAlbumSingle single = new Music.MusicFromConfigCustomizedAlbumSingle(sleepMusic.id);
                    mAlbumConfig.customizedAlbumSingleTypeList.add(single);
                }
            } else {
                if (mAlbumConfig.customizedAlbumSingleTypeList != null)
                    mAlbumConfig.customizedAlbumSingleTypeList.clear();
            }
            mCentralManager.setCurSleepAidAlbumMusic(music);
            // Tells other screens that the current scene item changed.
            Intent intent = new Intent("action_sceneitem_changed");//通知场景项已更改
            sendBroadcast(intent);
        }
    }

    /**
     * Receives device manager events while the screen is visible; event types are matched as the
     * numeric values shown.
     */
    private BaseCallback mCallback = new BaseCallback() {

        @Override
        public void onStateChange(IDeviceManager manager, String devId, CONNECTION_STATE state) {
            if (state == CONNECTION_STATE.DISCONNECT) {
                hideMusicLoadingIcon();
            }

        }

        @Override
        public void onDataCallback(CallbackData cd) {
            LogUtil.e(TAG, "------onDataCallback------ cd:" + cd);
            // On a 9007 event, music is started again if it was opened for this course and has
            // tracks.
            if (cd.getType() == 9007) {
                LogUtil.e(TAG, "music.musicOpenFlag :" + music.musicOpenFlag + "====music.sleepMusicList.size():" + music.sleepMusicList.size());
                if (music.musicOpenFlag == 1 && music.sleepMusicList.size() > 0) {
                    mCentralManager.musicStart(music);
                }
            } else if (cd.getType() == 10008) {

                // A successful 10008 result carries the work mode. With a Nox2W or NoxSaw device,
                // a music open flag of 1 starts the icon animation and any other value stops it.
                if (cd.isSuccess() && cd.getResult() != null && cd.getResult() instanceof NoxWorkMode) {
                    NoxWorkMode workMode = (NoxWorkMode) cd.getResult();
                    Music tempMusic = workMode.music;
                    if (tempMusic != null) {
                        LogUtil.e(TAG, "workMode.music.musicOpenFlag :" + tempMusic.musicOpenFlag);
                        if (SceneUtils.hasNox2W() || SceneUtils.hasNoxSaw()) {
                            if (workMode.music.musicOpenFlag == 1) {
                                startAnimation();
                            } else {
                                stopAnimation();
                            }
                        }
                    }
                }
            } else if (cd.getType() == 9001) {
                // With those devices, a failed 9001 event whose status is not 2 clears the spinner
                // and stops the animation. Without them, any 9001 event starts the animation.
                if (SceneUtils.hasNox2W() || SceneUtils.hasNoxSaw()) {
                    // 播放成功以后，开始loading动画，等到回调之后再关闭
                    if (!cd.isSuccess() && cd.getStatus() != 2) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideMusicLoadingIcon();
                            }
                        });

                        stopAnimation();
                    }
                } else {
                    startAnimation();
                }
            } else if (cd.getType() == 9005) {
                // A 9005 event stops the play icon animation.
                LogUtil.e(TAG, "===音乐关闭=====");
                stopAnimation();
            }
        }
    };

    private void acquireWakeLock() {
        // Creates the lock once and makes it non-reference-counted, so acquiring it from both
        // setData and onResume still needs only one release.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            //保持屏幕常亮
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Sleepace");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        // Dropping the reference after release means the next acquire builds a new lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the injected view references before the activity is torn down.
        ButterKnife.reset(this);
        super.onDestroy();
    }

    /**
     * Page script calls these methods through the name "sleepace"; the WebView runs them on a
     * background thread, not the UI thread.
     */
    public class Js2Android {

        @JavascriptInterface
        public void cardPicLink(String cardPicLink) {
            LogUtil.e(TAG, "=====cardPicLink===:" + cardPicLink);
            SleepUtil.checkContentStatus(mContext, cardPicLink, 4, 200, null);

        }
    }

    /**
     * Fetches the course detail off the UI thread, then on the UI thread either starts the track
     * request or reports the course load straight to hideLoadingIfNeed.
     */
    private class PictureVideoCourseTask extends AsyncTask<Void, Void, Boolean> {

        private TotarialDetailBean totarialDetailBean;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets the course flags and tracks so a retry starts clean, then restarts the
            // 15-second dialog timeout.
            courseLoadHasError = false;
            courseLoadOver = false;
            mTracks.clear();
            showLoading(R.string.waiting);
            mHandler.removeCallbacks(hideDialogRunnable);
            mHandler.postDelayed(hideDialogRunnable, LOADING_TIME_OUT);

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, Object> args = new HashMap<>();
            args.put("deviceType", SceneUtils.getSleepHelpDeviceType(100));
            args.put("channelId", channelId);
            args.put("tutorialId", tutoriaId);
            String result = NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_TUTORIAL_DETAIL2, args, true);
            LogUtil.e(TAG, "======PictureVideoCourse result========:" + result);
            // An empty response or JSON that Gson cannot parse leaves totarialDetailBean null,
            // which onPostExecute treats as a failed course load.
            if (!TextUtils.isEmpty(result)) {
                Gson gson = new Gson();
                try {
                    totarialDetailBean = gson.fromJson(result, TotarialDetailBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return totarialDetailBean == null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Skips all view work once the activity is no longer alive.
            if (!ActivityUtil.isActivityAlive(mContext)) {
                return;
            }
            if (totarialDetailBean == null) {
                courseLoadOver = true;
                courseLoadHasError = true;
                hideLoadingIfNeed();
            } else {
                dataBean = totarialDetailBean.getData();
                if (dataBean != null) {

                    setData(dataBean);
                    // Outcomes: music flagged but no ids means failure; no music, or music on
                    // other channels, means done with no error. On channels 1000 and 1001 the load
                    // is done only when the track request returns.
                    if (dataBean.getBgMusicStatus() == 1) {      //是否有音乐
                        List<TotarialDetailBean.DataBean.MusicIdsBean> musicIdsBeanList = dataBean.getMusicIds();

                        if (musicIdsBeanList != null && musicIdsBeanList.size() != 0) {
                            mMusicIdsBeanList.clear();
                            mMusicIdsBeanList.addAll(musicIdsBeanList);

                            if (channelId == 1000 || channelId == 1001) {
                                StringBuilder sb = new StringBuilder();
                                // Joins the ids with commas and no trailing comma; ids 5, 8 and 13
                                // become "5,8,13".
                                for (int i = 0; i < musicIdsBeanList.size(); i++) {
                                    if (i == (mMusicIdsBeanList.size() - 1)) {
                                        sb.append(mMusicIdsBeanList.get(i).getMusicId());
                                        break;
                                    }
                                    sb.append(musicIdsBeanList.get(i).getMusicId()).append(",");
                                }
                                musicId = sb.toString();
                                LogUtil.log(TAG + " initXmlyMusicData musicId:" + musicId);

                                initXmlyMusicData(musicId);
                            } else {
                                courseLoadOver = true;
                                hideLoadingIfNeed();
                            }
                        } else {
                            courseLoadOver = true;
                            courseLoadHasError = true;
                            hideLoadingIfNeed();
                        }
                    } else {
                        courseLoadOver = true;
                        hideLoadingIfNeed();
                    }

                } else {
                    courseLoadOver = true;
                    courseLoadHasError = true;
                    hideLoadingIfNeed();
                }
            }

        }
    }

}
