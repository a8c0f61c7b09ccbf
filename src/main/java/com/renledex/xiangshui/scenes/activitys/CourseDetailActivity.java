/*
 * Shows a course detail screen: a WebView page, a header and a playable list of the course's
 * music. The tutorial id, channel id and page address come from the intent. AlbumTask posts those
 * ids to the discovery server and fills the header and rows; for channel 1001 it then fetches
 * Ximalaya tracks for the joined music ids. Tapping a row's status icon auditions the track in
 * place, while tapping the row opens SleepActivity; both paths fill the shared Music object, hand
 * it to the CentralManager and save the course choice to preferences. Playback results come back
 * through mCallback, the update broadcast and a 10-second TIMEOUT message, which clear
 * isShowLoading and redraw the rows; the callback and receiver are registered in onResume and
 * removed in onPause.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.devices.views.ListViewInScrollview;
import com.renledex.xiangshui.scenes.bean.TotarialDetailBean;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.view.MyScrollView;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.squareup.picasso.Picasso;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseDetailActivity extends BaseNetActivity {


    /**
     * Log tag, also used as the callback registration key and as the "extra_from" value sent to
     * SleepActivity.
     */
    private static final String TAG = CourseDetailActivity.class.getSimpleName();
    @InjectView(R.id.iv_back)
    ImageView mIvBack;
    @InjectView(R.id.tv_list_title)
    TextView mListTitle;
    @InjectView(R.id.bt_retry)
    Button mEmptyDataButton;
    @InjectView(R.id.listView)
    ListViewInScrollview mMusicLv;
    @InjectView(R.id.rl_empty_data)
    RelativeLayout relativeLayoutEmptyData;
    @InjectView(R.id.web_course)
    WebView mWebView;
    @InjectView(R.id.course_scrollView)
    MyScrollView mCourseScrollView;
    @InjectView(R.id.rl_course_detail)
    RelativeLayout layoutTitle;

    /**
     * Intent extra keys read by initIntent; callers must supply them when starting this activity.
     */
    public static final String CHANNEL_ID = "channelId";
    public static final String TUTORIA_ID = "tutoriaId";
    public static final String URL_CONTENT = "url_content";
    private ImageView mIvAlbumImgeView;
    private TextView mTvCourseTitle;
    private TextView mTvCourseSubject;
    /**
     * Filled from tutoriaId only in onPause, just before the stay statistics are reported.
     */
    private Integer courseId;
    /**
     * Set in onResume and subtracted in onPause to get how long the screen was visible.
     */
    private long tempCurrentMillis;
    private String tempStartTime;
    /**
     * -1 when the extra is absent; the value 1001 selects the Ximalaya track path in loading, row
     * clicks and auditions.
     */
    private int channelId;
    private String tutoriaId;//一般功能的id，专辑的id
    private TotarialDetailBean.DataBean dataBean;
    /**
     * Rows of the adapter; replaced as a whole in AlbumTask.onPostExecute, and the adapter reads
     * it directly.
     */
    private List<TotarialDetailBean.DataBean.MusicIdsBean> mMusicIdsBeanList = new ArrayList<>();
    /**
     * Tracks from the batch request, appended in the response order; index i is paired with row i
     * when the play list is built, and a row is only playable once its index is below this size.
     */
    private List<Track> mTracks = new ArrayList<>();
    private ALumAdapter mALumAdapter;
    private Animation loadingMusicAnim;
    /**
     * Album part of the shared Music; curPosition and the current music id together mark which row
     * is the active one.
     */
    private Music.MusicFromConfigAlbum mAlbumConfig;
    /**
     * Shared play descriptor: reused from the manager when it already holds an album, otherwise
     * created fresh in initData.
     */
    private Music music;
    private String mWebViewContent;
    /**
     * Message code for the load timeout posted by startAuditionMusic and handled by mHandler.
     */
    private static final int TIMEOUT = 1;
    /**
     * Receives the update broadcast registered in onResume, closes the dialog loading and redraws
     * the rows with the new state.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("brocast_ximalaya_music_update")) {
                hideLoading();
                if (mALumAdapter != null) {
                    mALumAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, so
     * handleMessage runs on the UI thread and may touch the adapter.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIMEOUT:
                    // Ten seconds passed with no play result, so the row spinner is dropped and
                    // the rows redrawn to show the normal icon again.
                    LogUtil.e(TAG, "===loading超时，恢复默认状态===");
                    isShowLoading = false;
                    if (mALumAdapter != null) {
                        mALumAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    CentralManager mCentralManamger;
    /**
     * Device manager callback. It may arrive off the UI thread, which is why adapter refreshes are
     * wrapped in runOnUiThread, while isShowLoading is written directly.
     */
    private BaseCallback mCallback = new BaseCallback() {
        @Override
        public void onDataCallback(CallbackData callbackData) {
            // Type 9007: starts the current music again, but only when its open flag is 1 and its
            // list has at least one entry.
            if (callbackData.getType() == 9007) {
                if (music.musicOpenFlag == 1 && music.sleepMusicList.size() > 0) {
                    mCentralManamger.musicStart(music);
                }
            } else if (callbackData.getType() == 10008) {
                // Type 10008 carries a NoxWorkMode; for Nox2W or NoxSaw an open flag of 0x0f keeps
                // the row spinner and a flag of 1 ends it. Other flags leave isShowLoading
                // unchanged.
                if (callbackData.isSuccess() && callbackData.getResult() != null
                        && callbackData.getResult() instanceof NoxWorkMode) {
                    NoxWorkMode workMode = (NoxWorkMode) callbackData.getResult();
                    Music mic = workMode.music;
                    if (mic != null) {
                        LogUtil.e(TAG, "workMode.music.musicOpenFlag :" + (int) mic.musicOpenFlag);
                        if (SceneUtils.hasNox2W() || SceneUtils.hasNoxSaw()) {
                            if (workMode.music.musicOpenFlag == 0x0f) {
                                isShowLoading = true;
                            } else if (workMode.music.musicOpenFlag == 1) {
                                isShowLoading = false;
                            }
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ActivityUtil.isActivityAlive(mContext) && mALumAdapter != null) {
                            mALumAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else if (callbackData.getType() == 9001) {
                if (SceneUtils.hasNox2W() || SceneUtils.hasNoxSaw()) {
                    if (!callbackData.isSuccess()) {
                        if (callbackData.getStatus() != 2) {
                            isShowLoading = false;
                            LogUtil.e(TAG, "nox2 播放音乐失败回调");
                        }
                    }
                } else {
                    mHandler.removeMessages(TIMEOUT);
                    LogUtil.e(TAG, "手机播放音乐回调");
                    isShowLoading = false;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ActivityUtil.isActivityAlive(mContext) && mALumAdapter != null) {
                            mALumAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else if (callbackData.getType() == 9002) {
                if (callbackData.isSuccess()) {
                    isShowLoading = false;
                }
            }
        }

        @Override
        public void onStateChange(IDeviceManager deviceManager, String deviceNumber, CONNECTION_STATE connectionState) {
            LogUtil.log(TAG + " onStateChange sender:" + deviceNumber + ",state:" + connectionState + ",deviceManager:" + deviceManager);
        }
    };

    /**
     * Row view cache stored with setTag, so recycled rows skip the findViewById calls.
     */
    public class ViewHolder {
        TextView mTvAlbumName;
        TextView mTvAlbumTime;
        ImageView mIvStatus;
        ImageView mPlayView;
        RelativeLayout mRlItem;
        ImageView imageViewDivider;
        ImageView imageViewMusicLoading;
    }

    private View headView;

    /**
     * While true, bindView leaves the spinner and status icon as startAuditionMusic set them and
     * never shows the status icon as selected.
     */
    public boolean isShowLoading;//点击音频按钮时，若成功，暂显loading，并记录isShowLoading

    @Override
    public void init(Bundle savedInstanceState) {
        // Order matters: views must be injected before initHeadView, and the header must be added
        // before initData sets the adapter.
        setContentView(R.layout.activity_course_detail);
        ButterKnife.inject(this);
        initIntent();
        initHeadView();
        initData();
        initWebView();
        initEvent();
        LogUtil.log(TAG + " init-----------------");
    }

    private void initIntent() {
        // Defaults to -1, which matches none of the channel checks.
        channelId = getIntent().getIntExtra(CHANNEL_ID, -1);
        tutoriaId = getIntent().getStringExtra(TUTORIA_ID);
        mWebViewContent = getIntent().getStringExtra(URL_CONTENT);
        LogUtil.e(TAG, "channelId:" + channelId + "----tutoriaId:" + tutoriaId + "----mWebViewContent:" + mWebViewContent);
    }

    private void initEvent() {
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Once the page scrolls 400 px or more the title bar turns opaque and shows the list
        // title; for example scrollY 399 stays transparent and 400 switches.
        mCourseScrollView.setOnScrollListener(new MyScrollView.OnScrollListener() {
            @Override
            public void onScroll(int scrollY) {
                if (null != mCourseScrollView) {
                    int l_maxHeight = 400;
                    if (scrollY >= l_maxHeight) {
                        layoutTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.COLOR_11));
                        mListTitle.setVisibility(View.VISIBLE);
                    } else {
                        layoutTitle.setBackgroundColor(Color.TRANSPARENT);
                        mListTitle.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Retry acts only when the network is up; it hides the empty view and runs the data load
        // and the page load again. Offline, the tap does nothing.
        mEmptyDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetUtils.isNetworkConnected(mContext)) {
                    relativeLayoutEmptyData.setVisibility(View.GONE);
                    initData();
                    initWebView();
                }
            }
        });
    }

    private void initHeadView() {
        // Header added with isSelectable false, so taps on it give no list item click and it is
        // not counted among the adapter rows.
        headView = getLayoutInflater().inflate(R.layout.activity_course_detail_head, null);
        mTvCourseTitle = (TextView) headView.findViewById(R.id.tv_course_title);
        mTvCourseSubject = (TextView) headView.findViewById(R.id.tv_course_subject);
        mIvAlbumImgeView = (ImageView) headView.findViewById(R.id.iv_album_img);
        mMusicLv.addHeaderView(headView, null, false);
    }


    /**
     * Can run again on retry; the loading animation is loaded only once and reused.
     */
    private void initData() {
        if (loadingMusicAnim == null) {
            loadingMusicAnim = AnimationUtils.loadAnimation(this, R.anim.course_music_audition_loading);
        }
        mMusicLv.setDividerHeight(0);
        // If the manager already holds an album music, the screen reuses it so the playing row
        // stays marked; otherwise a fresh Music with curPosition -1 is built, so that no row
        // position can match it.
        mCentralManamger = SceneUtils.getCenteralManager(mContext, 100);
        music = mCentralManamger.getCurSleepAidAlbumMusic();
        if (music != null && music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            mAlbumConfig = (Music.MusicFromConfigAlbum) music.musicFromConfig;
            LogUtil.e(TAG, "mAlbumConfig:" + mAlbumConfig + "---music:" + music);
        } else {
            music = new Music();
            mAlbumConfig = new Music.MusicFromConfigAlbum();
            mAlbumConfig.curPosition = -1;
            music.musicFromConfig = mAlbumConfig;
        }
        // Loads when connected, or when the empty view was not injected; otherwise only the empty
        // view is shown.
        if (NetUtils.isNetworkConnected(mContext) || relativeLayoutEmptyData == null) {
            new AlbumTask().execute();
            // A new adapter is set on each call; it reads the shared lists, so the rows appear
            // when AlbumTask fills them.
            mALumAdapter = new ALumAdapter();
            mMusicLv.setAdapter(mALumAdapter);
            mMusicLv.setSelection(mAlbumConfig.curPosition);
        } else {
            relativeLayoutEmptyData.setVisibility(View.VISIBLE);
        }

    }


    @Override
    protected void onHttpCallback(int requestId, BaseBean baseBean) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start time and start millis of this visit, read back in onPause for the statistics
        // record.
        tempStartTime = StringUtil.DATE_FORMAT.format(new Date());
        tempCurrentMillis = System.currentTimeMillis();
        if (mCentralManamger != null) {
            // Registration under TAG; onPause removes the same callback object.
            mCentralManamger.registCallBack(mCallback, TAG);
        }
        //注册广播
        registerReceiver(mReceiver, new IntentFilter("brocast_ximalaya_music_update"));
        // Playback may have changed while away, so the rows are redrawn on return.
        if (mALumAdapter != null) {
            mALumAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!TextUtils.isEmpty(tutoriaId)) {
            courseId = Integer.valueOf(tutoriaId);
        }
        // Elapsed milliseconds; the report divides by 1000 with integer division, so 95,400 ms is
        // sent as 95 seconds.
        long time = System.currentTimeMillis() - tempCurrentMillis;
        short sleepType = StatisticsLog.getSleepAidDevice();
        int supportDeviceType = StatisticsLog.getSupportDeviceType();
        StatisticsLog.statisticsCourseAction(2, StatisticsLog.getUserId(), -1, 1, tempStartTime, courseId, 1,
                time / 1000, sleepType, supportDeviceType);
        unregisterReceiver(mReceiver);
        mCentralManamger.unRegistCallBack(mCallback);
        // Closes any dialog loading left open when leaving the screen.
        hideLoading();

    }

    /**
     * Requests tracks for a comma-separated id string through the Ximalaya SDK; on success they
     * are appended to mTracks, on error the dialog closes and a network toast is shown.
     */
    private void initXmlyMusicData(String ids) {
        //获取音频的默认地址
        Map<String, String> map = new HashMap<>();
        map.put("ids", ids);
        CommonRequest.getBatchTracks(map, new IDataCallBack<BatchTrackList>() {
            @Override
            public void onSuccess(BatchTrackList batchTrackList) {
                List<Track> tracks = batchTrackList.getTracks();
                if (tracks != null) {
                    mTracks.addAll(tracks);
                }
                // The dialog closes on success only when there is at least one row.
                if (mTracks != null && mMusicIdsBeanList != null && mMusicIdsBeanList.size() > 0) {
                    hideLoading();
                }
            }

            @Override
            public void onError(int i, String s) {
                LogUtil.log(TAG + " initXmlyMusicData onError");
                hideLoading();
                Toast.makeText(mContext, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 加载albumData
     */
    private class AlbumTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Parsed server reply; stays null when the body is empty or the JSON cannot be parsed.
         */
        private TotarialDetailBean totarialDetailBean;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(R.string.waiting);
            mTracks.clear();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Request body: device type, channel id and tutorial id, posted to the tutorial detail
            // endpoint.
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("deviceType", SceneUtils.getSleepHelpDeviceType(100));
            args.put("channelId", channelId);
            args.put("tutorialId", tutoriaId);
            // Blocking network call, allowed here because doInBackground runs off the UI thread.
            String result = NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_TUTORIAL_DETAIL2, args, true);
            LogUtil.e(TAG, "result:" + result);
            if (!TextUtils.isEmpty(result)) {
                Gson gson = new Gson();
                // Parse errors are swallowed; the bean stays null and onPostExecute then shows the
                // empty view.
                try {
                    totarialDetailBean = gson.fromJson(result, TotarialDetailBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return totarialDetailBean == null ? true : false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Skips all view work when the activity is no longer alive by the time the reply
            // arrives.
            if (ActivityUtil.isActivityAlive(mContext)) {
                if (totarialDetailBean == null) {
                    hideLoading();
                    if (null != relativeLayoutEmptyData) {
                        relativeLayoutEmptyData.setVisibility(View.VISIBLE);
                    }
                } else {
                    dataBean = totarialDetailBean.getData();
                    if (dataBean != null) {
                        List<TotarialDetailBean.DataBean.MusicIdsBean> musicIds = dataBean.getMusicIds();
                        // Only a non-empty music list fills the header and rows; an empty one
                        // shows the empty view.
                        if (musicIds != null && musicIds.size() != 0) {
                            setHeadData();
                            mMusicIdsBeanList.clear();
                            mMusicIdsBeanList.addAll(musicIds);
                            mALumAdapter.notifyDataSetChanged();
                            if (channelId == 1001) {
                                //喜马拉雅专辑：拼接音乐id后批量获取音轨
                                StringBuilder stringBuilder = new StringBuilder();
                                for (int i = 0; i < musicIds.size(); i++) {
                                    if (i == mMusicIdsBeanList.size() - 1) {
                                        stringBuilder.append(mMusicIdsBeanList.get(i).getMusicId());
                                        break;
                                    }
                                    stringBuilder.append(musicIds.get(i).getMusicId()).append(",");
                                }
                                musicId = stringBuilder.toString();
                                LogUtil.log(TAG + " initXmlyMusicData musicId:" + musicId);
                                initXmlyMusicData(musicId);
                            } else {
                                hideLoading();
                            }
                        } else {
                            hideLoading();
                            relativeLayoutEmptyData.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A reply with no data only closes the dialog; the empty view is not shown
                        // in this case.
                        hideLoading();
                    }
                }
            }
        }
    }

    /**
     * Last joined id string sent to the track request.
     */
    private String musicId;
    /**
     * Copied from dataBean in setXiMaLaYaMusicInfor and used for the sound light flag.
     */
    private int musicType;
    private String tutorialTitle;

    /**
     * Fills the header from dataBean; an empty description, title or image address leaves that
     * view as it was. Picasso loads the top image asynchronously.
     */
    private void setHeadData() {
        if (dataBean != null) {
            if (!TextUtils.isEmpty(dataBean.getDescription())) {
                mTvCourseTitle.setText(dataBean.getDescription());
            }
            if (!TextUtils.isEmpty(dataBean.getTutorialTitle())) {
                mListTitle.setText(dataBean.getTutorialTitle());
                mTvCourseSubject.setText(dataBean.getTutorialTitle());
            }
            Picasso picasso = Picasso.with(mContext);
            String picUrl = dataBean.getTopBGImg();
            if (!TextUtils.isEmpty(picUrl)) {
                picasso.load(picUrl).into(mIvAlbumImgeView);
            }
        }
    }

    /**
     * Adapter over mMusicIdsBeanList; the item id is the position, and row state is read from
     * mAlbumConfig and the manager's playing flag.
     */
    class ALumAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMusicIdsBeanList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMusicIdsBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView, parent);
        }

        /**
         * Binds one row, reusing the cached ViewHolder when the list hands back a recycled view.
         */
        private View bindView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_course_album_itme, null);
                viewHolder = new ViewHolder();
                viewHolder.mIvStatus = (ImageView) convertView.findViewById(R.id.iv_status);
                viewHolder.mTvAlbumTime = (TextView) convertView.findViewById(R.id.tv_album_time);
                viewHolder.mTvAlbumName = (TextView) convertView.findViewById(R.id.tv_album_name);
                viewHolder.mPlayView = (ImageView) convertView.findViewById(R.id.music_item_play);
                viewHolder.mRlItem = (RelativeLayout) convertView.findViewById(R.id.rl_item);
                viewHolder.imageViewDivider = (ImageView) convertView.findViewById(R.id.image_divider);
                viewHolder.imageViewMusicLoading = (ImageView) convertView.findViewById(R.id.iv_music_loading);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final TotarialDetailBean.DataBean.MusicIdsBean items = mMusicIdsBeanList.get(position);
            viewHolder.mTvAlbumName.setText(items.getMusicName());
            viewHolder.mTvAlbumTime.setText(TimeUtill.formatMusicTime(items.getDuration()));
            viewHolder.mIvStatus.setTag(position);
            // A row counts as active only when both the music id and the position match the
            // config, so a music id listed twice marks one row only. It is shown selected only
            // while no load is pending and the manager reports playing.
            viewHolder.mIvStatus.setSelected(
                    !isShowLoading &&
                    mAlbumConfig.getCurMusicId() == items.getMusicId() &&
                            mAlbumConfig.curPosition == position &&
                            mCentralManamger.musicIsPlaying(null));
            // Recycled rows may still show a spinner, so when nothing is loading the spinner is
            // cleared and the status icon restored. While loading, these views are left as set.
            if (!isShowLoading) {
                viewHolder.mIvStatus.setVisibility(View.VISIBLE);
                viewHolder.imageViewMusicLoading.clearAnimation();
                viewHolder.imageViewMusicLoading.setVisibility(View.GONE);
            }
            int res = R.drawable.anim_music_white;
            // The active, playing row with no spinner shows the animated drawable in place of the
            // duration; the cast needs the drawable to be an AnimationDrawable.
            if (mAlbumConfig.getCurMusicId() == items.getMusicId() && mAlbumConfig.curPosition == position && mCentralManamger.musicIsPlaying(null) && viewHolder.imageViewMusicLoading.getVisibility() == View.GONE) {
                viewHolder.mTvAlbumTime.setVisibility(View.INVISIBLE);
                viewHolder.mPlayView.setVisibility(View.VISIBLE);
                viewHolder.mPlayView.setImageResource(res);
                AnimationDrawable anim = (AnimationDrawable) viewHolder.mPlayView.getDrawable();
                anim.start();
            } else {
                // Every other row stops the animation, hides it and shows the duration again.
                viewHolder.mPlayView.setImageResource(res);
                AnimationDrawable anim = (AnimationDrawable) viewHolder.mPlayView.getDrawable();
                anim.stop();
                viewHolder.mPlayView.setVisibility(View.INVISIBLE);
                viewHolder.mTvAlbumTime.setVisibility(View.VISIBLE);
            }
            // One row gets the single background; otherwise the first row gets the top one and the
            // last row the bottom one. Rows in between get no background call here.
            if (getCount() == 1) {
                viewHolder.mRlItem.setBackgroundResource(R.drawable.course_item_bg_select_single);
            } else if (position == 0) {
                viewHolder.mRlItem.setBackgroundResource(R.drawable.course_item_bg_select_top);
            } else if (position == getCount() - 1) {
                viewHolder.mRlItem.setBackgroundResource(R.drawable.course_item_bg_select_bottom);
            }
            // The last row hides its divider; all other rows show it.
            if (position == mMusicIdsBeanList.size() - 1) {
                viewHolder.imageViewDivider.setVisibility(View.GONE);
            } else {
                viewHolder.imageViewDivider.setVisibility(View.VISIBLE);
            }
            final ViewHolder holder = viewHolder;
            //播放图标点击
            viewHolder.mIvStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAuditionMusic(items, position, holder);
                }
            });
            // Row tap opens the player. It clears loading, then stops early on the SSID check, on
            // no network, or on device type 2 with the scene status on, showing a warning in that
            // last case.
            viewHolder.mRlItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isShowLoading = false;
                    if (Nox2WManager.checkNoxWSsid(mContext, SceneUtils.getSleepHelpDeviceType(100))) {
                        return;
                    }
                    if (!NetUtils.isNetworkConnected(mContext)) {
                        Toast.makeText(CourseDetailActivity.this, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
                        mALumAdapter.notifyDataSetChanged();
                        return;
                    } else if (SceneUtils.getSleepHelpDeviceType(100) == 2 && GlobalInfo.getSceneStatus()) {
                        DialogUtil.showWarningTips(mContext, getString(R.string.Nox1_no_xmla_detail2), getString(R.string.confirm));
                        return;
                    }
                    // Read again at click time, so the row matches the current list contents.
                    final TotarialDetailBean.DataBean.MusicIdsBean items = mMusicIdsBeanList.get(position);
                    boolean isPlaying = mCentralManamger.musicIsPlaying(null);
                    LogUtil.log(TAG + " onItemClick position:" + position + ",mAlbumConfig:" + mAlbumConfig + ",item:" + items + ",isPlaying:" + isPlaying);
                    // The row already playing goes straight to SleepActivity after refreshing the
                    // music info, with no confirm dialog.
                    if (mAlbumConfig.getCurMusicId() == items.getMusicId() && mAlbumConfig.curPosition == position && isPlaying) {
                        setXiMaLaYaMusicInfor(items, position);
                        Intent intent = new Intent(mContext, SleepActivity.class);
                        intent.putExtra("extra_from", TAG);
                        intent.putExtra("channelId", channelId);
                        // With FLAG_ACTIVITY_CLEAR_TOP an existing SleepActivity in the task is
                        // brought forward and the activities above it are closed.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        DialogUtil.showTipsPlayOnlineMusic(mContext, new DialogUtil.LiuliangOperation() {
                            @Override
                            public void onConfirm() {
                                // After the confirm dialog the choice is saved before the music is
                                // built.
                                saveCourseMusicInfo(mAlbumConfig, items, position);
                                if (channelId == 1001) {
                                    // For channel 1001 the row position becomes the album index.
                                    mAlbumConfig.curPosition = (short) (position);
                                    setXiMaLaYaMusicInfor(items, position);
                                } else {
                                    // Zero matches the one-entry list that setLocalMusic builds.
                                    mAlbumConfig.curPosition = 0;
                                    setLocalMusic(items, position);
                                }
                                // For channel 1001 the player opens only when this row has a
                                // loaded track, the same check that makes setXiMaLaYaMusicInfor
                                // show a warning and return.
                                if (channelId != 1001 || position < mTracks.size()) {
                                    Intent intent = new Intent(mContext, SleepActivity.class);
                                    intent.putExtra("extra_from", TAG);
                                    intent.putExtra("fromCourseActivity", true);
                                    intent.putExtra("channelId", channelId);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                    // Redraws right away, before the dialog is answered.
                    mALumAdapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }

    }

    //mSp保存音乐改变
    private void saveCourseMusicInfo(Music.MusicFromConfigAlbum mAlbumConfig, final TotarialDetailBean.DataBean.MusicIdsBean items, int position) {
        LogUtil.e(TAG, "System.currentTimeMillis():" + System.currentTimeMillis());
        mSp.edit().putLong("course_music_time", System.currentTimeMillis()).commit();

        mSp.edit().putInt("course_music_id", items.getMusicId()).commit();

        mSp.edit().putInt("course_tutoria_id", Integer.valueOf(tutoriaId)).commit();

        mSp.edit().putInt("course_music_position", position).commit();

        mSp.edit().putString("course_album_name", dataBean.getTutorialTitle()).commit();
        //save Tutorial
        SPUtils.save("key_course_channel_id_" + tutoriaId, channelId);
        SPUtils.save("key_xmly_album_name_" + tutoriaId, dataBean.getTutorialTitle());
        SPUtils.save("key_xmly_album_playerbg_" + tutoriaId, dataBean.getPlayPic());
        SPUtils.save("key_course_player_img_" + tutoriaId, dataBean.getIndexPic());
        SPUtils.save("key_xmly_album_desc_" + tutoriaId, dataBean.getDescription());
    }

    /**
     * Audition from the status icon: the active, playing row is paused; any other row passes the
     * checks and a confirm dialog before playback starts.
     */
    private void startAuditionMusic(final TotarialDetailBean.DataBean.MusicIdsBean items, final int position, final ViewHolder viewHolder) {
        //当前正在播放的则暂停
        if (mAlbumConfig.getCurMusicId() == items.getMusicId() && mAlbumConfig.curPosition == position && mCentralManamger.musicIsPlaying(null)) {
            mCentralManamger.musicPause(music);
        } else {
            // Returns when checkNoxWSsid reports true.
            if (Nox2WManager.checkNoxWSsid(mContext, SceneUtils.getSleepHelpDeviceType(100))) {
                return;
            }
            // The power failure check applies only when there is neither a Nox2B nor a NoxSab.
            if (!SceneUtils.hasNox2B() && !SceneUtils.hasNoxSab() && MusicUtils.powerFailureToast(mContext)) {
                return;
            }
            if (SceneUtils.getSleepHelpDeviceType(100) == 2 && GlobalInfo.getSceneStatus()) {
                DialogUtil.showWarningTips(mContext, getString(R.string.Nox1_no_xmla_detail2), getString(R.string.confirm));
                return;
            }
            if (!NetUtils.isNetworkConnected(mContext)) {
                Toast.makeText(mContext, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
                mALumAdapter.notifyDataSetChanged();
                return;
            }
            DialogUtil.showTipsPlayOnlineMusic(mContext, new DialogUtil.LiuliangOperation() {
                @Override
                public void onConfirm() {
                    saveCourseMusicInfo(mAlbumConfig, items, position);
                    //判断为同一首
                    if (mAlbumConfig.getCurMusicId() == items.getMusicId() && mAlbumConfig.curPosition == position) {
                        music.isSleepaceMusic = true;
                        //不显示加载loading
                        mCentralManamger.musicStart(music);
                    } else {
                        // A new row becomes active. The isShowLoading check stops a second start
                        // while one load is still pending.
                        mAlbumConfig.curPosition = (short) (position);
                        if (!isShowLoading) {
                            isShowLoading = true;
                            // Phone playback arms the 10-second timeout; device playback waits for
                            // the 10008 and 9001 callbacks to end loading.
                            if (music.playWay == Music.PlayWay.PHONE) {
                                mHandler.sendEmptyMessageDelayed(TIMEOUT, 1000 * 10);
                            }
                            // Redraw first and then set the spinner on this holder; since
                            // isShowLoading is already true, bindView will not undo the spinner on
                            // the rebind.
                            mALumAdapter.notifyDataSetChanged();
                            viewHolder.mIvStatus.setVisibility(View.GONE);
                            viewHolder.imageViewMusicLoading.setVisibility(View.VISIBLE);
                            LogUtil.e(TAG, "====startAnimation====");
                            viewHolder.imageViewMusicLoading.startAnimation(loadingMusicAnim);
                            if (channelId == 1001) {
                                setXiMaLaYaMusicInfor(items, position);
                            } else {
                                setLocalMusic(items, position);
                            }
                            LogUtil.e(TAG, "设置音乐列表：" + music.sleepMusicList.size() + "====mTracks.size()==:" + mTracks.size());
                            // The list is sent only when it has entries and, for channel 1001,
                            // tracks are loaded; otherwise the timeout clears the spinner after 10
                            // seconds.
                            if (music.sleepMusicList.size() > 0 && (channelId != 1001 || mTracks.size() > 0)) {
                                mCentralManamger.musicListSet(music);
                            } else {
                                mHandler.sendEmptyMessageDelayed(TIMEOUT, 1000 * 10);
                            }
                        }
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    //本地音乐
    private void setLocalMusic(TotarialDetailBean.DataBean.MusicIdsBean items, int position) {
        music.sleepMusicList.clear();
        music.xmlyTracks.clear();
        SleepMusic sm = new SleepMusic();
        sm.id = items.getMusicId();
        sm.imgUrl = dataBean.getIndexPic();
        music.sleepMusicList.add(sm);
        mAlbumConfig.list = new ArrayList<>();
        music.musicFrom = Music.MusicFrom.SLEEPACE_ALBUM;
        Music.MusicFromConfigSleepaceSingle single = new Music.MusicFromConfigSleepaceSingle(Music.MusicFromConfigSleepaceSingle.MusicFromConfigSleepaceSingleType.LOCAL, items.getMusicId());

        mAlbumConfig.list.add(single);
        // Volume comes from preferences, 6 when unset, and is narrowed to a byte.
        music.voloume = (byte) SPUtils.get("sp_key_sleephelper_volume", 6).intValue();
        music.albumImgUrl = dataBean.getPlayPic();
        music.trackImgUrl = dataBean.getIndexPic();
        music.description = dataBean.getDescription();
        music.albumName = dataBean.getTutorialTitle();
        music.isSleepaceMusic = true;
        music.isCourseXimalaYaMusic = false;
        music.setSoundLightFlag((byte) dataBean.getMusicType());
        music.musicOpenFlag = 1;
        music.musicFrom = Music.MusicFrom.getFromByChannelId(channelId);
        mAlbumConfig.setCurMusicId(items.getMusicId());
        // Device playback when the manager's sleep aid manager is a Nox2WManager, phone playback
        // otherwise.
        if (mCentralManamger.getSleepAidManager() instanceof Nox2WManager) {
            music.playWay = Music.PlayWay.DEVICE;
        } else {
            music.playWay = Music.PlayWay.PHONE;
        }
        mCentralManamger.setCurSleepAidAlbumMusic(music);
        Intent msgIntent = new Intent("action_sceneitem_changed");
        sendBroadcast(msgIntent);
    }

    /**
     * 设置喜马拉雅音乐
     */
    private void setXiMaLaYaMusicInfor(final TotarialDetailBean.DataBean.MusicIdsBean items, int position) {
        LogUtil.log(TAG + " playMusic position:" + position);
        if (position >= mTracks.size()) {
            DialogUtil.showWarningTips(mContext, mContext.getString(R.string.music_play_fail_detail), mContext.getString(R.string.confirm));
            LogUtil.logTemp(TAG + "playMusic   播放索引错误，不播放");
            return;
        }
        // The loop preference, true when unset, picks SEQUENCE; false picks SINGLE.
        boolean isLoop = SPUtils.getWithUserId("sp_key_sleepaid_music_is_loop", true).booleanValue();
        LogUtil.logE(TAG + "获取参数  是否喜马拉雅音乐：" + music.isXMLYMusic() + "   是否循环：" + isLoop);
        if (isLoop) {
            mAlbumConfig.playMode = Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SEQUENCE;
        } else {
            mAlbumConfig.playMode = Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SINGLE;
        }
        //播放
        LogUtil.log(TAG + " playMusic--------");
        // The album id is set only when the tutorial id is present and must parse as an int.
        if (!TextUtils.isEmpty(tutoriaId)) {
            mAlbumConfig.id = Integer.valueOf(tutoriaId);
        }
        mAlbumConfig.setCurMusicId(items.getMusicId());
        music.musicOpenFlag = 1;
        if (dataBean != null) {
            musicType = dataBean.getMusicType();
            tutorialTitle = dataBean.getTutorialTitle();
        }
        music.isSleepaceMusic = true;
        music.isCourseXimalaYaMusic = true;
        music.albumName = tutorialTitle;
        // Device playback only for channel 1001 with a Nox2W or NoxSaw present; all other cases
        // play on the phone.
        if (channelId == 1001 && (SceneUtils.hasNox2W() || SceneUtils.hasNoxSaw())) {
            music.playWay = Music.PlayWay.DEVICE;
        } else {
            music.playWay = Music.PlayWay.PHONE;
        }
        music.musicFrom = Music.MusicFrom.CUSTOMIZED_XMLY_ALBUM;
        music.voloume = (byte) SPUtils.get("sp_key_sleephelper_volume", 6).intValue();
        music.description = dataBean.getDescription();
        music.albumImgUrl = dataBean.getPlayPic();
        music.trackImgUrl = dataBean.getIndexPic();//music.trackImgUrl当前播放音乐的专辑图片
        music.setSoundLightFlag((byte) musicType);
        // The lists are rebuilt from scratch so entries from an earlier course do not remain.
        music.sleepMusicList.clear();
        music.xmlyTracks.clear();
        music.xmlyTracks.addAll(mTracks);
        //设置音乐列表
        for (int i = 0; i < mTracks.size(); i++) {
            SleepMusic sm = new SleepMusic();
            sm.id = (int) mTracks.get(i).getDataId();
            sm.track = mTracks.get(i);
            sm.name = mMusicIdsBeanList.get(i).getMusicName();
            if (dataBean != null) {
                sm.imgUrl = dataBean.getIndexPic();
            }
            music.sleepMusicList.add(sm);
        }
        // The customized single list mirrors sleepMusicList by id, in the same order.
        if (music.musicFrom == Music.MusicFrom.CUSTOMIZED_XMLY_ALBUM) {
            LogUtil.e(TAG, "设置single list");
            mAlbumConfig.customizedAlbumSingleTypeList = new ArrayList<>();
            for (SleepMusic sleepMusic : music.sleepMusicList) {
                Music.MusicFromConfigCustomizedAlbumSingle src = new Music.MusicFromConfigCustomizedAlbumSingle(sleepMusic.id);
                mAlbumConfig.customizedAlbumSingleTypeList.add(src);
            }
        } else {
            if (mAlbumConfig.customizedAlbumSingleTypeList != null) {
                mAlbumConfig.customizedAlbumSingleTypeList.clear();
            }
        }
        LogUtil.e(TAG, "=====music===:" + music);
        // Makes this the manager's current music and tells listeners the scene item changed.
        mCentralManamger.setCurSleepAidAlbumMusic(music);
        Intent msgIntent = new Intent("action_sceneitem_changed");
        sendBroadcast(msgIntent);
    }

    /**
     * Loads the course page only when connected; JavaScript and DOM storage are on, and the page
     * can call the "sleepace" bridge.
     */
    private void initWebView() {
        if (NetUtils.isNetworkConnected(mContext)) {
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true); //support js window.open
            webSettings.setBuiltInZoomControls(false);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setDomStorageEnabled(true);
            mWebView.requestFocus();
            js = new Js2Android();
            mWebView.addJavascriptInterface(js, "sleepace");
            // Page address plus query values: platform, language, channel id, channel name,
            // session id, user id, tutorial id and music channel.
            String contentUrl = mWebViewContent + "?plat=android" + "&lang=" + SleepUtil.getLanguage() + "&channelId=" + channelId + "&channelName=sleepace"
                    + "&sid=" + NetUtils.SID
                    + "&userId=" + GlobalInfo.user.getUserId() + "&tutorialId=" + tutoriaId + "&musicChannel=" + channelId;
            // Cleared before each load so that onPageFinished can reveal the view unless an error
            // marks this load.
            loadHasError = false;
            mWebView.loadUrl(contentUrl);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Shows the page only when no main-frame error was seen during this load.
                    if (null != mWebView && !loadHasError) {
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Errors for images, scripts and other sub-resources are ignored; only a
                    // main-frame failure hides the page.
                    if (!request.isForMainFrame()) {
                        return;
                    }
                    loadHasError = true;
                    hideLoading();
                    if (null != mWebView) {
                        mWebView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    if (!request.isForMainFrame()) {
                        return;
                    }
                    loadHasError = true;
                    hideLoading();
                    if (null != mWebView) {
                        mWebView.setVisibility(View.GONE);
                    }
                }

                // SSL errors go to the default WebViewClient handling.
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                }

                // Older error callback with no request object, so every error it reports hides the
                // page.
                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    loadHasError = true;
                    hideLoading();
                    if (null != mWebView) {
                        mWebView.setVisibility(View.GONE);
                    }
                }
            });
            // Back goes through the page history first; it returns false when there is none, so
            // the activity handles the key.
            mWebView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean flag = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                        mWebView.goBack();
                        flag = true;
                    }
                    return flag;
                }
            });
        }
    }

    /**
     * Bridge object kept in a field after being added to the WebView.
     */
    private Js2Android js;
    /**
     * Set by the error callbacks and read in onPageFinished.
     */
    boolean loadHasError = false;

    /**
     * Methods the web page calls through the "sleepace" name.
     */
    public class Js2Android {
        @JavascriptInterface
        public void h5Height(final int height) {
            LogUtil.e(TAG, "h5Height" + height);
            //这里做内容webview的高度进行替换   调用的异步线程没有效果 使用on UIThread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mWebView != null) {
                        mWebView.setLayoutParams(new LinearLayout.LayoutParams(
                                getResources().getDisplayMetrics().widthPixels,
                                DensityUtil.dip2px(mContext, height)));
                    }
                }
            });
        }

        @JavascriptInterface
        public void h5Link(final String url, int type) {
            LogUtil.e(TAG, "h5Link:" + url);
            LogUtil.e(TAG, "status:" + type);
            SleepUtil.checkContentStatus(mContext, url, type, 200, null);
        }
    }
}
