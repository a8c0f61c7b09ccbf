/*
 * Hosts the four-tab home screen and drives starting a sleep scene from its central sleep button.
 * Lifecycle methods set up the tabs, push handling, the device service and a broadcast receiver.
 * On each resume they reload the scene's manager and device types, register mBaseCallBack and
 * connect. doStartSleep runs the pre-start checks, startSceneIfNeed chooses the music or scene
 * item, and startSleepScene builds the config and either starts it or connects first. The
 * connection and result callbacks then finish the start and open the sleep screen through
 * go2SleepFragment, with sceneItem, isCourseMusic and isXiMaLayMusic carrying the choice between
 * these steps.
 */
package com.renledex.xiangshui;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.SceneItem;
import com.renledex.xiangshui.common.bean.UserAdBean;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.common.interfs.IProgressListener;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.ClientAnalyzeData;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.devices.activitys.DeviceActivity;
import com.renledex.xiangshui.devices.activitys.SelectDeviceActivity2;
import com.renledex.xiangshui.discovery.DiscoveryFragment;
import com.renledex.xiangshui.discovery.fragments.WebViewFragment;
import com.renledex.xiangshui.mine.MineFragment;
import com.renledex.xiangshui.mine.activitys.MessageCenterActivity;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.reports.fragments.ReportFragment;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.activitys.SleepActivity;
import com.renledex.xiangshui.scenes.utils.CourseUtils;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.UpdateDefaultAlbumTask;
import com.renledex.xiangshui.splash.activities.GuideActivity;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.AutoStartHelper;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener{

    public static final String VALUE_SCENE_BANNER = "value_banner";
    public static final String VALUE_USER_AD = "user_ad";
    /**
     * Per-ad preference keys are built by appending the ad id, so each ad keeps its own last
     * downloaded URL and has-ad flag.
     */
    public static final String KEY_AD_BITMAP_URL = "ad_bitmap_url";
    public static final String KEY_HAS_AD = "boolean_ad";

    /**
     * Static so other classes can read it; set true in onResume and false in onPause.
     */
    public static boolean isForeground = false;
    /**
     * Cleared in init when the activity is opened from the guide screen with go_to_device, just
     * before the device selection screen is launched.
     */
    public  static boolean STATUS_SHOW_GUIDE_DIALOG = true;

    public static final String ACTION_HOME_FRAGMENT_ALBUM_LIST_CHANGED = "action_home_fragment_album_list_changed";
    public static final String ACTION_SCENEITEM_CHANGED = "action_sceneitem_changed";
    public static final String NETURL_2_NATIVE = "netURL_2_native";

    /**
     * Tab indexes used by the EXTRA_TAP extra and changeTab; TAB_DEVICE has no case in changeTab,
     * so passing it records the index without checking any button.
     */
    public static final int TAB_SCENE = 1;
    public static final int TAB_REPORT = 2;
    public static final int TAB_FOUND = 3;
    public static final int TAB_MINE = 4;
    public static final int TAB_DEVICE=5;
    public static final String EXTRA_TAP = "tab";

    public static final int NotFriend = -1;


    public int getFriendReportIndex() {
        return friendReportIndex;
    }
    protected int friendReportIndex = -1;


    @InjectView(R.id.main_rg_menus)
    RadioGroup rg_menus;
    @InjectView(R.id.main_menu_dt_scene)
    RadioButton rbScene;
    @InjectView(R.id.main_menu_dt_reports)
    RadioButton rbReport;
    @InjectView(R.id.main_menu_dt_found)
    RadioButton rbFound;
    @InjectView(R.id.main_menu_dt_mine)
    RadioButton rbMine;
    @InjectView(R.id.iv_sleep)
    ImageView ivSleep;
    @InjectView(R.id.tv_sleep)
    TextView tvSleep;

    private boolean mConnectedStartScene;   // 标记连接成功后是否启动场景


    /**
     * Replaced on every resume by initData, and mBaseCallBack is registered on whichever instance
     * is current; noxManager is assigned only for sleep helper type 24 and is used for the log
     * request in onResume.
     */
    private CentralManager mSleepManager;
    private INoxManager noxManager;

    /**
     * Read from SceneUtils for scene 100; -1 is compared against in many checks as the no-device
     * case, as in doStartSleep's first-use tip.
     */
    private short monitorDeviceType;
    private short sleepHelperDeviceType;
    private HomeFragment mHomeFragment;
    private BaseFragment mDiscoveryFragment;
    private BaseFragment mMineFragment;
    /**
     * mHomeFragment and mMineFragment are created once and reused, while the report and discovery
     * tabs build a new fragment each time they are checked.
     */
    private BaseFragment mReportsFragment;


    /**
     * Starts at 0, which matches no tab constant, so the first changeTab call always goes through.
     */
    private int tabIdex;
    /**
     * Static flag for the double back press, cleared by a timer three seconds after the first
     * press.
     */
    private static Boolean isExit = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);

        // 广告图片有变化时重新下载
        ArrayList<UserAdBean> userAdBeens = parseUserAd(this);
        // parseUserAd gives each ad status 0, so every parsed ad passes the status check; a
        // download starts only when the URL saved after that ad's last successful download differs
        // from its current imageUrl, and each task runs on the shared thread pool so several ads
        // can download in parallel.
        for (UserAdBean userAdBean : userAdBeens) {
            if (userAdBean != null && userAdBean.status == 0) {
                String lastBitmapUrl = mSp.getString(KEY_AD_BITMAP_URL + userAdBean.id, "");
                if (lastBitmapUrl != null && !lastBitmapUrl.equals(userAdBean.imageUrl)) {
                    new DownloadUserAd(userAdBean).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }


    @Override
    public void init(Bundle savedInstanceState) {
        // When launched from the guide screen with go_to_device, the device selection screen is
        // started on top, but the method still goes on to build the main screen beneath it.
        boolean goToDevice = getIntent().getBooleanExtra("go_to_device", false);
        if (GuideActivity.class.getSimpleName().equals(mFrom) && goToDevice) {
            STATUS_SHOW_GUIDE_DIALOG = false;
            Intent intent = new Intent(this, SelectDeviceActivity2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            String from = getIntent().getStringExtra("extra_from");
            intent.putExtra("extra_from", from);
            startActivity(intent);
        }

        setContentView(R.layout.activity_main);
        // The views exist only after setContentView, so injection and initListener must follow it.
        ButterKnife.inject(this);

        initListener();

        // The server description URL is re-saved only while NETURL_2_NATIVE is false; the banner
        // is fetched in both cases.
        boolean isNetGet = mSp.getBoolean(NETURL_2_NATIVE, false);
        getNetServerDescURL(!isNetGet);
        //主页面切换
        rg_menus.setOnCheckedChangeListener(this);

        // The tab defaults to the scene tab; for the report tab a non-zero starttime is passed on,
        // and it reaches the report fragment because changeTab has just created it through the
        // checked-change listener.
        int tabIndex = getIntent().getIntExtra(EXTRA_TAP, TAB_SCENE);
        changeTab(tabIndex);
        if (tabIndex == TAB_REPORT) {
            int startTime = getIntent().getIntExtra("starttime", 0);
            if (startTime != 0) {
                setDayReport(1, startTime);
            }
        }


        // [1] 设置Jpush的Tag
        setJpushTag();
        // [2] 处理推送过来的intent，页面跳转等
        initPushIntent( getIntent());


        // 启动设备服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later startForegroundService is used, which obliges the service
            // to call startForeground shortly after it starts; older versions use startService.
            startForegroundService(new Intent(mContext, DeviceService.class));
        } else {
            startService(new Intent(new Intent(mContext, DeviceService.class)));
        }

        // [3] 上传客户端错误记录
        ClientAnalyzeData.uploadErrHistory(GlobalInfo.user.getUserId());

        // [4] 添加广播监听
        IntentFilter filter = new IntentFilter(ACTION_HOME_FRAGMENT_ALBUM_LIST_CHANGED);
        filter.addAction("action_brocast_sevice_scene_stop");
        filter.addAction(ACTION_SCENEITEM_CHANGED);
        // ACTION_TIME_TICK arrives once a minute and drives the auto-start check; the receiver
        // registered here stays registered until onDestroy.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(receiver, filter);

    }


    private void initListener() {
        // The activity is the click listener, and onClick reacts only to ivSleep.
        ivSleep.setOnClickListener(this);
    }


    /**
     * 后台重新保存服务器描述URL(descURL 为 true 时), 并保存首页 banner 和提示(VALUE_SCENE_BANNER)
     */
    private void getNetServerDescURL(final boolean descURL) {
        // onPostExecute adds nothing to the superclass, so the only visible effect is the saved
        // preference.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (descURL) {
                    SleepUtil.reSaveDescURL();
                }
                // An empty response leaves the previously saved banner in place.
                String banner = NetUtils.post(WebUrlConfig.SCENE_BANNER, null);
                if (!TextUtils.isEmpty(banner)) {
                    mSp.edit().putString(VALUE_SCENE_BANNER, banner).commit();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.execute();
    }


    /** 初始化数据 */
    private void initData() {
        // Scene id 100 is the same value passed to the other scene lookups and to sceneStart in
        // this class.
        mSleepManager = SceneUtils.getCenteralManager(this, 100);
        this.monitorDeviceType = SceneUtils.getMonitorDeviceType(100);
        sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);

        if(sleepHelperDeviceType ==24){
            noxManager= (INoxManager) DeviceManager.getManager(mContext,SceneUtils.getDevice(sleepHelperDeviceType));
        }
    }


    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();

        //====initData必须在initSceneStatusView前初始化
        initData();
        //注册回调
        registerCallback();

        //更新睡点的场景状态
        SceneUtils.initSleepDotSceneStatus();
        initSceneStatusView();

        String log = TAG + " onResume mSleepManager:" + mSleepManager;
        LogUtil.log(log);


        // registerCallback runs first so the state change from connectDevice reaches
        // mBaseCallBack; when already connected, the CONNECTED branch is invoked directly so the
        // delayed collect-status query and any pending scene start still happen.
        if (!mSleepManager.isConnected()) {
            mSleepManager.connectDevice();
        } else {
            mBaseCallBack.onStateChange(mSleepManager, TAG, CONNECTION_STATE.CONNECTED);
        }

        // 获取香薰灯运行日志
        if (SceneUtils.hasNoxSab() && noxManager != null) {
            noxManager.logGet();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same tab and report handling as init, for an intent delivered to the running instance;
        // if the report tab is already shown, changeTab does nothing and the start time goes to
        // the existing report fragment.
        int tabIndex = intent.getIntExtra(EXTRA_TAP, TAB_SCENE);
        changeTab(tabIndex);

        // [2] 处理推送过来的intent，页面跳转等
        initPushIntent(intent);


        if (tabIndex == TAB_REPORT) {
            int startTime = intent.getIntExtra("starttime", 0);
            if (startTime != 0) {
                setDayReport(1, startTime);
            }
        }
    }


    @Override
    public void onPause() {
        isForeground = false;
        super.onPause();
        LogUtil.log(TAG + " onPause------------");
        // Pairs with registerCallback in onResume, so device callbacks reach this activity only
        // between resume and pause.
        unRegisterCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in init and clears the injected views.
        unregisterReceiver(receiver);
        ButterKnife.reset(this);
        LogUtil.log(TAG + " onDestroy------------");
    }


    /**
     * 广播接收：专辑列表变化、场景停止、场景项变化、时间变化、网络变化
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_HOME_FRAGMENT_ALBUM_LIST_CHANGED.equals(action)) {
                // The extra defaults to true, so a broadcast without it counts as a device change:
                // the started album id is reset to -1, and the pending scene item is cleared
                // before the home list refreshes.
                boolean sleepAidDeviceChanged = intent.getBooleanExtra("sleepAidDeviceChanged", true);
                if (sleepAidDeviceChanged) {
                    HomeFragment.startedAlbumId = -1L;
                }
                clearSceneItem();
                if (mHomeFragment != null) {
                    mHomeFragment.refreshAlbumList(sleepAidDeviceChanged);
                }
                String log = TAG + " onReceive sleepAidDeviceChanged:" + sleepAidDeviceChanged
                        + ",sceneStatus:" + GlobalInfo.getSceneStatus() + ",playing:"
                        + mSleepManager.musicIsPlaying(null);
                LogUtil.log(log);
                // 助眠设备变化且场景未开始时，清除当前助眠音乐
                if (sleepAidDeviceChanged && !GlobalInfo.getSceneStatus()
                        && (!mSleepManager.musicIsPlaying(null)
                        || (mSleepManager.getCurSleepAidAlbumMusic() != null
                        && SceneUtils.isSleepaceAlbum(mSleepManager.getCurSleepAidAlbumMusic().musicFromConfig.id)))) {
                    // The current music is dropped only when nothing is playing, or when the
                    // playing music's album passes SceneUtils.isSleepaceAlbum.
                    mSleepManager.setCurSleepAidAlbumMusic(null);
                }
            } else if ("action_brocast_sevice_scene_stop".equals(action)) {
                // Sent when the scene stops, so only the sleep button's text and icon need
                // refreshing.
                initSceneStatusView();
            } else if (ACTION_SCENEITEM_CHANGED.equals(action)) {
                LogUtil.log(TAG + " clear sceneitem-----------");
                clearSceneItem();
            } else if (Intent.ACTION_TIME_TICK.equals(action)) {
                // The clock check runs only with a heart-breath device and no sleep helper (type
                // -1). Example: with startHour 22 and startMinute 30, the tick that arrives at
                // 22:30 starts sleep; matching to the minute is enough because ticks come once a
                // minute.
                if (SceneUtils.hasHeartBreathDevice() && sleepHelperDeviceType == -1) {
                    // 到达自动开启时间时自动开始睡眠
                    AutoStartClock autoStart = AutoStartHelper.getLocalConfig(GlobalInfo.user.getDevice(monitorDeviceType));
                    LogUtil.log(TAG + " timetick autoStart:" + autoStart);
                    if (autoStart != null && autoStart.flag == 1) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        if (autoStart.startHour == hour && autoStart.startMinute == minute) {
                            // Marking auto start makes doStartSleep skip the first-use tip, and
                            // makes startSleepScene and startSceneResult skip the loading view and
                            // the sleep screen.
                            GlobalInfo.setSceneAutoStart(true);
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1,
                                    StatisticsLog.getCurrentPlayTime(), 9, StatisticsLog.getSleepHelpDeviceType(),
                                    mContext.getString(R.string.clock_invalid));
                            doStartSleep();
                        }
                    }
                } else {
                    // Otherwise the sleep dot status is refreshed, and a true result marks the
                    // scene as auto-started and updates the sleep button.
                    boolean res = SceneUtils.initSleepDotSceneStatus();
                    if (res) {
                        GlobalInfo.setSceneAutoStart(true);
                        initSceneStatusView();
                    }
                }
            } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                LogUtil.log(TAG + " receiver connectivity:" + NetUtils.isNetworkConnected(context)
                        + ",networkInfo:" + networkInfo);
                // WiFi连上后，夜神未连接则重新连接
                if (NetUtils.isWifiConnected(context)
                        && (SceneUtils.hasNox1() || SceneUtils.hasNox2W() || SceneUtils.hasNoxSaw())) {
                    INoxManager noxDeviceManager = (INoxManager) DeviceManager.getManager(mContext,
                            SceneUtils.getDevice(SceneUtils.getSleepHelpDeviceType(100)));
                    // The manager is looked up fresh here rather than taken from noxManager, which
                    // is set only for type 24.
                    if (!noxDeviceManager.isConnected()) {
                        LogUtil.log(TAG + " reconnect nox---------------");
                        noxDeviceManager.connectDevice();
                    }
                }
            }
        }
    };


    /**
     * 注册回调监听
     */
    private void registerCallback() {
        if (mSleepManager != null) {
            mSleepManager.registCallBack(mBaseCallBack, TAG);
        }
    }

    /**
     * 取消回调监听
     */
    private void unRegisterCallback() {
        if (mSleepManager != null) {
            mSleepManager.unRegistCallBack(mBaseCallBack);
        }
    }


    /**
     * 设备管理器回调
     */
    private BaseCallback mBaseCallBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager deviceManager, String sender, final CONNECTION_STATE state) {
            String log = TAG + " onStateChange state:" + state + ",connect4start:"
                    + mConnectedStartScene + ",deviceManager:"
                    + deviceManager.getClass().getSimpleName();
            LogUtil.log(log);

            // Handled through runOnUiThread because this branch updates views and posts to
            // mHandler.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (state == CONNECTION_STATE.CONNECTED) {
                        //延迟查询设备采集状态
                        mHandler.sendEmptyMessageDelayed(MSG_GET_COLLECT_STATUS, 500);

                        //== 查询夜神在线状态
                        if (SceneUtils.hasNox1()) {
                            // Online status is queried only for monitor types 1, 9, 10 and 16.
                            switch (monitorDeviceType) {
                                case 1:
                                case 9:
                                case 10:
                                case 16:
                                    mSleepManager.queryDeviceLine(SceneUtils.getMonitorDeviceId(100),
                                            monitorDeviceType);
                                    break;
                            }
                        }

                        //== 连接上开始睡眠场景
                        if (mConnectedStartScene) {
                            // startSleepScene sets the flag when it had to connect first; clearing
                            // it before startSceneIfNeed keeps a later reconnect from starting the
                            // scene twice, and startSceneIfNeed runs the music selection again
                            // instead of reusing an earlier config.
                            mConnectedStartScene = false;
                            hideLoading();
                            startSceneIfNeed();
                        }

                    } else if (state == CONNECTION_STATE.DISCONNECT) {
                        //== 检测到夜神掉线，就更新界面
                        if (deviceManager instanceof INoxManager && (SceneUtils.hasNox1() || SceneUtils.hasNox2W())
                                && monitorDeviceType != -1) {
                            initSceneStatusView();
                        }

                        //== 意外掉线
                        if (mConnectedStartScene) {
                            mConnectedStartScene = false;
                            hideLoading();
                            //弹出连接失败提示框
                            DialogUtil.showConnectFailDialg(SceneUtils.hasNox() ? sleepHelperDeviceType : monitorDeviceType, MainActivity.this);
                        }
                    }
                }
            });
        }

        @Override
        public void onDataCallback(final CallbackData callbackData) {
            switch (callbackData.getType()) {
                // 以下类型不打印日志
                case 7:
                case 65:
                case 10001:
                case 10008:
                    break;
                default:
                    String log = TAG +  " onDataCallback cd:" + callbackData;
                    LogUtil.log(log);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (callbackData.getType()) {
                        // 启动场景结果返回
                        case 6000:
                            if (SceneUtils.hasNoxSab()) {
                                if (callbackData.isSuccess()) {
                                    // For hasNoxSab, a successful start is recorded as started
                                    // from the phone before the shared result handling.
                                    GlobalInfo.isStartSleepAidFromPhone = true;
                                }
                            }
                            startSceneResult(callbackData);
                            break;

                        // 设备在线状态返回
                        case 1025:
                            if (callbackData.isSuccess()) {
                                // For type 1025 the result is a Byte status; status 0 for the
                                // sleep helper device, while a monitor device is present,
                                // refreshes the sleep button.
                                byte status = (Byte) callbackData.getResult();
                                short deviceType = callbackData.getDeviceType();
                                if (status == 0 && deviceType == sleepHelperDeviceType && (SceneUtils.hasNox1() || SceneUtils.hasNox2W())
                                        && monitorDeviceType != -1) {
                                    initSceneStatusView();
                                }
                            }
                            break;

                        case 10002:
                            // Type 10002 refreshes the button only while
                            // GlobalInfo.isMonitorDeviceWorking is set.
                            if (callbackData.isSuccess() && GlobalInfo.isMonitorDeviceWorking) {
                                initSceneStatusView();
                            }
                            break;

                        // 香薰灯日志返回
                        case 7018:
                            String strLog = (String) callbackData.getResult();
                            // 上传香薰灯日志
                            if (!TextUtils.isEmpty(strLog)) {
                                StatisticsLog.statisticSabLog(strLog);
                                LogUtil.e(TAG, "=====香薰灯日志strLog===:" + strLog);
                            }
                            break;

                        // 工作模式返回
                        case 65:
                        case 10008:
                            // Types 65 and 10008 are also the ones excluded from logging above; a
                            // NoxWorkMode result with music refreshes the button, and the home
                            // fragment's album status too when the music config id is positive.
                            if (callbackData.isSuccess() && callbackData.getResult() != null
                                    && callbackData.getResult() instanceof NoxWorkMode) {

                                NoxWorkMode workMode = (NoxWorkMode) callbackData.getResult();
                                if (SceneUtils.hasNox()) {
                                    //更新专辑列表中某个专辑音乐播放状态
                                    if (workMode.music != null) {
                                        if (workMode.music.musicFromConfig != null
                                                && workMode.music.musicFromConfig.id > 0) {
                                            if (mHomeFragment != null) {
                                                mHomeFragment.getSelectScenePosition();
                                                mHomeFragment.refreshAlbumStatus();
                                            }
                                        }

                                        //更新场景播放状态
                                        initSceneStatusView();
                                    }

                                }
                            }
                            break;
                    }
                }
            });
        }

    };

    /**
     * 查询设备采集状态
     */
    private void queryDeviceCollectStatusIfNeed() {
        // 无夜神且有心率呼吸设备时才查询
        if (!SceneUtils.hasNox() && SceneUtils.hasHeartBreathDevice()){
            mSleepManager.collectStatusGet();
        }
    }


    public static final int MSG_GET_COLLECT_STATUS = 1;
    public static final int MSG_GET_SLEEP_AID_STATUS = 2;
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Posted with a 500 ms delay by the CONNECTED branch of mBaseCallBack.
                case MSG_GET_COLLECT_STATUS:
                    queryDeviceCollectStatusIfNeed();
                    break;
            }
        }
    };



    /**
     * 启动场景结果
     */
    private void startSceneResult(CallbackData callbackData) {
        // The result is the Integer scene id; only scene 100 is handled, including hiding the
        // loading view.
        int sceneType = (Integer) callbackData.getResult();

        if (sceneType == 100) {
            hideLoading();
            // && binds tighter than ||, so the status is forced to 0 when (no monitor device and
            // hasNox) or (no hasRestOn and no sleep helper); the checks below read this value.
            if (monitorDeviceType == -1 && SceneUtils.hasNox() || !SceneUtils.hasRestOn() && sleepHelperDeviceType == -1) {
                callbackData.setStatus(0);
            }

            // 夜神返回特定状态码时检查夜神状态
            if ((SceneUtils.hasNox1() || SceneUtils.hasNox2W()) && (callbackData.getStatus() == 15
                    || callbackData.getStatus() == 13
                    || callbackData.getStatus() == 12)) {
                // Statuses 15, 13 and 12 go to SleepUtil.checkNoxStatus instead of the success or
                // failure handling below.
                SleepUtil.checkNoxStatus(MainActivity.this, callbackData.getStatus());
            } else {

                boolean isSuccess = callbackData.isSuccess();
                if (isSuccess) {
                    GlobalInfo.setSceneStatus(isSuccess);
                    // 更新首页场景状态的UI
                    initSceneStatusView();

                    // On an automatic start only the scene status and button are updated;
                    // updateSceneStatus and the sleep screen happen only on a manual start.
                    if(GlobalInfo.isSceneAutoStart()){
                    }else{

                        SceneUtils.updateSceneStatus();
                        // 进入睡眠页面
                        go2SleepFragment(true);
                    }

                } else {
                    //弹出连接失败提示框
                    DialogUtil.showConnectFailDialg(SceneUtils.hasNox() ? sleepHelperDeviceType : monitorDeviceType, MainActivity.this);
                }

            }
        }
    }


    /**
     * 更改首页的场景状态页面显示
     */
    public void initSceneStatusView() {
        // Guarded by ActivityUtil.isActivityAlive because it is called from the receiver and
        // device callbacks as well as from UI events.
        if (ActivityUtil.isActivityAlive(this)) {
            if (GlobalInfo.getSceneStatus()) {
                tvSleep.setText(R.string.sleeping);
                ivSleep.setImageResource(R.drawable.common_tab_btn_sleep_pre);
            } else {
                tvSleep.setText(R.string.start_sleep);
                ivSleep.setImageResource(R.drawable.common_tab_btn_sleep_nor);
            }
        }
    }


    @Override
    public void onClick(View v) {
        if (v == ivSleep) {
            // 场景未开始时手动点击，标记为非自动启动
            if (!GlobalInfo.getSceneStatus()) {
                GlobalInfo.setSceneAutoStart(false);
            }

            doStartSleep();
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The switch reads the group's checked id rather than checkedId, and each case records
        // tabIdex so that a later changeTab to the same tab is skipped.
        switch (group.getCheckedRadioButtonId()) {
            case R.id.main_menu_dt_scene:
                tabIdex = TAB_SCENE;
                fillHomeFragmen();

                break;
            case R.id.main_menu_dt_reports:
                tabIdex = TAB_REPORT;
                fillReportsFragment();

                break;
            case R.id.main_menu_dt_found:
                tabIdex = TAB_FOUND;
                fillDiscoveryFragment();

                break;
            case R.id.main_menu_dt_mine:
                tabIdex = TAB_MINE;
                fillMineFragment();

                break;
            default:
                break;
        }

        group.setBackgroundColor(getResources().getColor(R.color.COLOR_11));//切换tab背景


        //更新首页场景状态的UI
        //使得切换到其他界面还依然显示首页场景状态的UI
        initSceneStatusView();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exitBy2Click(); //调用双击退出函数
                flag = true;
                break;

            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }


    /**
     * 双击退出函数
     */
    private void exitBy2Click() {
        // The first back press shows a toast and sets isExit; a second press within 3000 ms closes
        // all activities through mApp.popAllActivity. The reset runs on the Timer's own thread,
        // and because isExit is static it is shared by every instance.
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, getString(R.string.once_more_exit_app), Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 3000);
        } else {
            mApp.popAllActivity();
            overridePendingTransition(R.anim.mydialog_anim_in, R.anim.mydialog_anim_out); //设置页面切换效果
        }
    }


    /**
     * jpush, 设置别名和Tag (语言)
     */
    private void setJpushTag() {
        // 将语言中的"-"替换为"_"
        String lagn = "zh-cn";
        if (lagn != null) {
            lagn = lagn.replace("-", "_");
        } else {
            String log = TAG + "   设置Jpush的Tag失败";
            LogUtil.logTemp(log);
        }

        // The tag set holds the language with "-" replaced by "_", and the alias is the user id as
        // a string; the callback only logs.
        Set<String> set = new HashSet<String>();
        set.add(lagn);

        JPushInterface.setAliasAndTags(this, String.valueOf(GlobalInfo.user.getUserId()), set, new TagAliasCallback() {
            @Override
            public void gotResult(int i, String s, Set<String> set) {
                LogUtil.e(TAG, "jpush setTag回调");
            }
        });

        String log = TAG + " 用户ID: " + GlobalInfo.user.getUserId();
        LogUtil.logE(log);
    }


    /**
     * 处理推送过来的intent
     *
     * @param intent
     */
    private void initPushIntent( Intent intent) {
        // Only intents that carry extra_type are treated as pushes. Type "0" maps extra_page 2 to
        // 6 to the message center, the scene tab, the device screen, the report tab and the
        // discovery tab, while page 1 and unknown pages do nothing. Any other type passes
        // extra_page to startWebviewActivity.
        if (intent != null && intent.getStringExtra("extra_type") != null) {
            String page = intent.getStringExtra("extra_page");
            String type = intent.getStringExtra("extra_type");

            LogUtil.logE(TAG + "推送过来的，type:" + type + "----page:" + page);
            if ("0".equals(type)) {                //app内原生的页面跳转
                if ("1".equals(page)) {             //不处理
                } else if ("2".equals(page)) {   //跳转消息中心
                    startActivity(MessageCenterActivity.class);
                } else if ("3".equals(page)) { //跳转 场景页面
                    changeTab(TAB_SCENE);
                } else if ("4".equals(page)) { //跳转 我的设备页面
                    startActivity(DeviceActivity.class);
                } else if ("5".equals(page)) { //跳转 报告页面
                    changeTab(TAB_REPORT);
                }else if ("6".equals(page)) { //跳转 发现页面
                    changeTab(TAB_FOUND);
                }

            } else {                                                        //需要webView的   url的跳转
                startWebviewActivity(page, false);
            }
        }
    }


    /**
     * 设置日报起点
     *
     * @param type
     * @param starttime
     */
    public void setDayReport(int type, int starttime) {
        // The start time reaches the report fragment only if fillReportsFragment has already
        // created it.
        if (mReportsFragment != null) {
            ((ReportFragment) mReportsFragment).setStarttime(starttime);
        }
    }

    public void changeTab(int tabIdex) {
        // Only a change of index does anything; setChecked then fires onCheckedChanged, which
        // shows the matching fragment.
        if (this.tabIdex != tabIdex) {
            this.tabIdex = tabIdex;
            switch (tabIdex) {
                case TAB_SCENE:
                    rbScene.setChecked(true);
                    break;

                case TAB_REPORT:
                    rbReport.setChecked(true);
                    break;

                case TAB_FOUND:
                    rbFound.setChecked(true);
                    break;

                case TAB_MINE:
                    rbMine.setChecked(true);
                    break;
            }
        }
    }


    private void fillMineFragment() {
        if (mMineFragment == null) {
            mMineFragment = new MineFragment();
        }
        fillFragment(mMineFragment);
    }


    private void fillDiscoveryFragment() {
        String language = "zh-cn";
        String CN = "zh-cn";

        if(!CN.equals(language)){
            mDiscoveryFragment =new WebViewFragment();
            Bundle bundle=new Bundle();
            bundle.putString("extra_url", "http://www.vendor.example");
            bundle.putBoolean("extra_need_host", false);
            bundle.putBoolean("extra_describe_url", true);
            mDiscoveryFragment.setArguments(bundle);
        }else {
            mDiscoveryFragment = new DiscoveryFragment();
        }
        fillFragment(mDiscoveryFragment);
    }




    private void fillReportsFragment() {
        // A new ReportFragment replaces the old one on every switch to this tab, so setDayReport
        // always addresses the newest instance.
        mReportsFragment = new ReportFragment();
        fillFragment(mReportsFragment);
    }


    private void fillHomeFragmen() {
        if (mHomeFragment == null) {
            mHomeFragment = new HomeFragment();
        }
        fillFragment(mHomeFragment);

    }
    public void fillFragment(BaseFragment fragment) {
        // A fragment that is already added is left alone; commitAllowingStateLoss lets the replace
        // go through even after the activity state is saved, although that change is then missing
        // from the saved state.
        if (!fragment.isAdded()) {
            FragmentManager manager = getFragmentManager();
            manager.beginTransaction()
                    .replace(R.id.main_fl_content, fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * 开始睡眠
     */
    public void doStartSleep() {
        // The first-use tip is checked only for manual starts; when it shows, the flag is saved
        // and the start is abandoned, so the next tap proceeds.
        if(!GlobalInfo.isSceneAutoStart()) {
            // ====== 无监测设备时第一次使用，提示手机放置方式，再次使用不提示
            boolean isFirstClick = mSp.getBoolean("is_first_time", true);
            if (isFirstClick && monitorDeviceType == -1) {
                mSp.edit().putBoolean("is_first_time", false).commit();
                DialogUtil.showSucceDialog(mContext, R.drawable.scene_pic_phone_placephone,
                        getString(R.string.phone_put_way), getString(R.string.phone_put_way_tips));
                return;
            }
        }


        // While a scene is running these checks are skipped and startSceneIfNeed just reopens the
        // sleep screen.
        if (!GlobalInfo.getSceneStatus()) {
            // ====== 提示用户开启蓝牙
            if (sleepHelperDeviceType == 11 || sleepHelperDeviceType == 24 || sleepHelperDeviceType == 30
                    || (sleepHelperDeviceType != 2 && SceneUtils.hasHeartBreathDevice())) {
                // With Bluetooth off, the enable request is launched with request code 0x999 and
                // this call returns without starting.
                if (!BluetoothUtil.isBluetoothEnabled()) {
                    Intent enabler = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                    startActivityForResult(enabler, 0x999);
                    return;
                }
            }

            // With sleep helper type 2 and a heart-breath device or sleep dot, having no network
            // shows a tip and stops the start.
            if (!NetUtils.isNetworkConnected(mContext) && sleepHelperDeviceType == 2 && (SceneUtils.hasHeartBreathDevice() || SceneUtils.hasSleepDot())) {
                DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
                return;
            }


            if (SceneUtils.hasNox1() && GlobalInfo.getsSleepHelperDeviceLineState() == 0 &&
                    (SceneUtils.hasHeartBreathDevice() || SceneUtils.hasSleepDot())) {  //夜神离线
                DialogUtil.showConnectFailDialg(sleepHelperDeviceType, mContext);     //弹出连接失败提示框
                return;
            }
        }
        startSceneIfNeed();
    }

    /**
     * Set by startSceneIfNeed and reset by go2SleepFragment when it consumes them.
     */
    public boolean isCourseMusic;                   //用于判断点击“进入课程”标志位
    public boolean isXiMaLayMusic;                  //用于判断点击“进入喜马拉雅”标志位
    /**
     * The scene item chosen for the next start; clearSceneItem empties it when the receiver
     * reports an album list or scene item change, and go2SleepFragment feeds it to
     * initMusicParams.
     */
    public SceneItem sceneItem;


    private void startSceneIfNeed() {
        // With a scene already running nothing is started: the item and the current music are
        // marked not to play, and the sleep screen is opened.
        if (GlobalInfo.getSceneStatus()) {
            if (sceneItem != null) {
                sceneItem.needPlay = false;
            }

            if (null != mSleepManager.getCurSleepAidAlbumMusic()) {
                mSleepManager.getCurSleepAidAlbumMusic().musicOpenFlag = 0;
            }

            go2SleepFragment(true);
        } else {
            // The update check uses the sleep helper type unless it is -1 or 20000, otherwise the
            // monitor type; when checkUpdate returns true the start goes no further.
            short dType = (sleepHelperDeviceType == -1 || sleepHelperDeviceType == 20000) ? monitorDeviceType
                    : sleepHelperDeviceType;
            if (!CheckUpdateUtil.checkUpdate(this, dType)) {
                LogUtil.log(TAG + " startSceneIfNeed sceneItem:" + sceneItem + ",curMusic:" + mSleepManager.getCurSleepAidAlbumMusic());
                if (sceneItem != null) { // 设置场景的播放状态为不播放
                    sceneItem.needPlay = false;
                } else if (mSleepManager.getCurSleepAidAlbumMusic() == null || mSleepManager.getCurSleepAidAlbumMusic().musicType== Music.MusicType.ALARM) {

                    //比较课程、场景、喜马拉雅音乐最近使用的时间
                    long courseMusicTimeStamp = mSp.getLong("course_music_time", 1);
                    long sceneMusicTimeStamp = mSp.getLong("scene_music_time", 1);
                    long xiMaLaYaTimeStamp = mSp.getLong("ximalay_music_time_stamp", 1);

                    LogUtil.e(TAG, "courseMusicTime:" + courseMusicTimeStamp + "==============sceneMusicTime:" + sceneMusicTimeStamp + "======xiMaLaYaTime：" + xiMaLaYaTimeStamp);
                    if (SceneUtils.hasDevice(100, (short) 2)) {
                        sceneItem = SceneUtils.getDefaultSceneItem();
                    } else {
                        if (courseMusicTimeStamp > sceneMusicTimeStamp && courseMusicTimeStamp > xiMaLaYaTimeStamp) {
                            isCourseMusic = true;
                        } else if (xiMaLaYaTimeStamp > courseMusicTimeStamp && xiMaLaYaTimeStamp > sceneMusicTimeStamp) {
                            isXiMaLayMusic = true;
                        } else {
                            sceneItem = SceneUtils.getDefaultSceneItem();
                        }
                    }
                }

                // For sleep helper type 2, the user is asked first when phone playback is running
                // through AppManager or the current music reports isXMLYMusic; the left button
                // does nothing, so the scene is not started.
                if(sleepHelperDeviceType == 2&&
                        (AppManager.getInstance(MainActivity.this).musicIsPlaying(null)||
                                (mSleepManager.getCurSleepAidAlbumMusic()==null?false:(mSleepManager.getCurSleepAidAlbumMusic().isXMLYMusic())))){
                    LogUtil.e(TAG, "====mSleepManager.musicIsPlaying(null)===:" + mSleepManager.musicIsPlaying(null));
                    // Captured before the dialog opens, so the right button acts on whether music
                    // was playing at that moment.
                    final boolean musicIsPlay = mSleepManager.musicIsPlaying(null);
                    DialogBean dialogBean = new DialogBean();
                    dialogBean.setBtnLeftName(getString(R.string.no));
                    dialogBean.setBtnRightName(getString(R.string.yes));

                    dialogBean.setTitle(getString(R.string.title_sleepaid_nox_music));
                    String tempTips = getString(R.string.Nox1_no_xmla_detail1);
                    String placeHolderName = SleepUtil.appNamePlaceHolder(mContext,tempTips);
                    dialogBean.setContent(placeHolderName);

                    UnifiedButtonListender listener = new UnifiedButtonListender() {
                        @Override
                        public void leftButton(CommonDialog dialog) {
                        }

                        @Override
                        public void rightButton(CommonDialog dialog) {
                            // 停止手机播放，改用设备播放默认场景
                            AppManager.getInstance(mContext).musicStop(null);

                            // The default scene item replaces any earlier choice and is set to
                            // play through the device; needPlay is true only if music was playing
                            // before.
                            sceneItem = SceneUtils.getDefaultSceneItem();
                            if (sceneItem != null) {
                                if (musicIsPlay) {
                                    sceneItem.needPlay = true;
                                } else {
                                    sceneItem.needPlay = false;
                                }


                                LogUtil.e(TAG, "====nox1 sceneItem.needPlay===:" + sceneItem.needPlay);

                                sceneItem.playWay = Music.PlayWay.DEVICE;
                            }
                            startSleepScene();
                        }
                    };
                    DialogUtil.showUnifiedDialog(MainActivity.this, dialogBean, listener, true);
                }else{
                    startSleepScene();
                }
            }
        }
    }


    /**
     * A field, so when there is no current music it keeps the flag from the previous start.
     */
    private byte soundLight;
    private void startSleepScene() {

        Music music = mSleepManager.getCurSleepAidAlbumMusic();
        if (music != null) {
            soundLight = music.getSoundLightFlag();
        }
        //启动场景时重置手势关闭音乐的标志位
        GlobalInfo.isCloseMusicFromGesture = false;


        SleepSceneConfig config = SceneUtils.getSleepSceneConfig();
        if (mSleepManager.getSleepAidManager() instanceof INoxManager) {
            // 当前播放的专辑是夜神的声光专辑，设置配置中的灯的flag-1,其他flag从偏好设置取得最近一次设置的值
            NoxWorkMode noxWorkMode = GlobalInfo.noxWorkMode;
            // && binds tighter than ||, so the test is (sound-light work mode or soundLight 1) and
            // hasNox2W; in that case the light flag becomes -1, otherwise the last saved flag
            // (default 1) is used. Light flags change only when the sleep aid manager is an
            // INoxManager.
            if ((noxWorkMode != null && noxWorkMode.isShengguangAlbum == 1 || soundLight == 1) && SceneUtils.hasNox2W()) {
                if (config.light != null) {
                    config.light.lightFlag = -1;
                }
            } else {
                int lightFlag = SPUtils.getWithUserId("key_light_flag", 1);
                LogUtil.log(TAG + " startSleepScene lightFlag:" + lightFlag);
                if (config.light != null) {
                    config.light.lightFlag = (byte) lightFlag;
                }
            }
        }
        if (music != null) {
            // 专辑播放标志默认为停止
            music.musicOpenFlag = 0;
            LogUtil.e(TAG, "MainActivity==========music.isCourseXimalaYaMusic = false============");
            if (music.playWay == Music.PlayWay.DEVICE) {
                music.isLoading = false;
            }
            // The current music goes into the config only when there is one.
            config.music = music;
        }

        LogUtil.log(TAG + " startscene connS:" + mSleepManager.getConnectionState() + ",sleepHelperDeviceType:"
                + sleepHelperDeviceType+ ",sleepHelperDeviceLineState:" + GlobalInfo.getsSleepHelperDeviceLineState() );
        CONNECTION_STATE connectionState = mSleepManager.getConnectionState();
        // When connected, the scene starts now. Otherwise, with (no monitor and hasNox) or (no
        // heart-breath device and no sleep helper), the start is sent first and a nox device is
        // connected afterwards. In the remaining case mConnectedStartScene is set and the start
        // waits for the CONNECTED callback, which goes back through startSceneIfNeed.
        if (connectionState == CONNECTION_STATE.CONNECTED) {
            if (!GlobalInfo.isSceneAutoStart()) {
                showLoading();
            }
            mSleepManager.sceneStart(100, false, config);
        } else {
            if (monitorDeviceType == -1 && SceneUtils.hasNox() || !SceneUtils.hasHeartBreathDevice() && sleepHelperDeviceType == -1) {
                if (!GlobalInfo.isSceneAutoStart()) {
                    showLoading();
                }
                mSleepManager.sceneStart(100, false, config);
                if (SceneUtils.hasNox()) {
                    mSleepManager.connectDevice();
                }
            } else {
                mConnectedStartScene = true;
                if (!GlobalInfo.isSceneAutoStart() ) {
                    showLoading();
                }
                mSleepManager.connectDevice();
            }
        }
    }

    /**
     * 进入睡眠页面
     *
     * @param isStartSleep 是否开始睡眠
     */
    public void go2SleepFragment(boolean isStartSleep) {

        //语言发生切换时，睡眠音乐也跟着切换成当前语言的默认专辑
        String language = LanguageUtil.getLanguage(mContext);

        // The stored language defaults to the current one, so the first call never counts as a
        // change; it is overwritten on every call, so a change is seen only once.
        String preLanguage = mSp.getString("sleep_scene_language_key", language);

        mSp.edit().putString("sleep_scene_language_key", language).commit();



        //获取当前场景设备的的类型
        short sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);
        //获取当前设备的默认专辑
        String key = "default_album_id_" + sleepHelperDeviceType;
        // The local sleepHelperDeviceType shadows the field and is read fresh from SceneUtils; the
        // default album id is stored per user under that type's key and defaults to 0.
        HomeFragment.startedAlbumId = SPUtils.getWithUserId(key, 0L);
        LogUtil.e(TAG, "====startedAlbumId===:" + HomeFragment.startedAlbumId);


        Music cacheMusic = mSleepManager.getCurSleepAidAlbumMusic();

        // The course and isXiMaLayMusic paths reset their flag, hand the cached music to their
        // helper for storage, and open the sleep screen with neither the keyStartSleep extra nor a
        // channel id.
        if (isCourseMusic) {
            isCourseMusic = false;
            CourseUtils.setSharedPreferenceCourseMusic(cacheMusic, mSleepManager, mSp);
            Intent intent = new Intent(this, SleepActivity.class);
            intent.putExtra("extra_from", TAG);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 1029);
        } else if (isXiMaLayMusic) {
            isXiMaLayMusic = false;
            MusicUtils.setPreferenceXiMaLaYaMusic(cacheMusic, mSleepManager, mSp);
            Intent intent = new Intent(this, SleepActivity.class);
            intent.putExtra("extra_from", TAG);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 1029);
        } else {
            boolean hasException = false;
            //更新睡眠音乐的专辑信息
            if (!language.equals(preLanguage)) {
                LogUtil.e(TAG, "======当前应用language===：" + language + "=========之前的语言=====:" + preLanguage);
                // After a language change the default scene item replaces any chosen one, and a
                // fresh Music is built from it in place of the cached music.
                sceneItem = SceneUtils.getDefaultSceneItem();
                if (sceneItem != null) {
                    Music music = initMusicParams(null, sceneItem);
                    mSleepManager.setCurSleepAidAlbumMusic(music);
                } else {
                    hasException = true;
                }
            } else {

                //如果保存的默认专辑id和当前场景的专辑id不相符时，需要进行替换。
                if (sceneItem != null && HomeFragment.startedAlbumId != sceneItem.albumId) {
                    HomeFragment.startedAlbumId = sceneItem.albumId;
                    SPUtils.saveWithUserId(key, HomeFragment.startedAlbumId);
                    new UpdateDefaultAlbumTask(HomeFragment.startedAlbumId).execute();
                }

                // A chosen item with a cached music updates that cache; neither falls back to the
                // default item; an item without a cache gets a new Music; a cache without an item
                // is kept unchanged.
                if (sceneItem != null && cacheMusic != null) {
                    Music music = initMusicParams(cacheMusic, sceneItem);
                    mSleepManager.setCurSleepAidAlbumMusic(music);
                } else if (sceneItem == null && cacheMusic == null) {
                    sceneItem = SceneUtils.getDefaultSceneItem();
                    LogUtil.log(TAG + " go2SleepFragment cacheMusic null default sceneItem:" + sceneItem);

                    if (sceneItem != null) {
                        Music music = initMusicParams(null, sceneItem);
                        mSleepManager.setCurSleepAidAlbumMusic(music);
                    } else {
                        hasException = true;
                    }
                } else if (cacheMusic == null) {
                    Music music = initMusicParams(null, sceneItem);
                    mSleepManager.setCurSleepAidAlbumMusic(music);
                }

            }

            // hasException is set only when no default scene item could be found, and then no
            // sleep screen is opened.
            if (!hasException) {
                Intent intent = new Intent(this, SleepActivity.class);

                if (sceneItem != null) {
                    intent.putExtra("channelId", sceneItem.channelId);
                }

                intent.putExtra("extra_from", TAG);
                intent.putExtra("keyStartSleep", isStartSleep);
                 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1029);
            }

        }


    }
    /**
     * 清理MainActivity缓存变量
     */
    private void clearSceneItem() {
        sceneItem = null;
    }

    /**
     * 初始化Music参数
     */
    private Music initMusicParams(Music music, final SceneItem sceneItem) {
        // A new Music starts with the saved volume, default 6; a Music passed in keeps its volume
        // and is modified in place, so the cached instance itself changes.
        if (music == null) {
            music = new Music();
            music.voloume = (byte) SPUtils.get("sp_key_sleephelper_volume", 6).intValue();
        }
        if (sceneItem != null) {
            music.isCourseXimalaYaMusic = false;
            music.setSoundLightFlag((byte) -1);
            music.isSleepaceMusic = true;
            LogUtil.e(TAG, "=======sceneItem.needPlay======:" + sceneItem.needPlay);
            // needPlay becomes musicOpenFlag 1, otherwise 0.
            music.musicOpenFlag = (byte) (sceneItem.needPlay ? 1 : 0);
            music.albumName = sceneItem.albumName;
            music.albumImgUrl = sceneItem.playerPageBgUrl;//用于音乐播放的场景界面
            music.trackImgUrl = sceneItem.indexPageImgUrl;//用于场景设置页面 专辑列表的显示
            LogUtil.e(TAG, "sceneItem.channelId:" + sceneItem.channelId);
            music.musicFrom = Music.MusicFrom.getFromByChannelId(sceneItem.channelId);
            music.description = sceneItem.description;
            music.playWay = sceneItem.playWay;

            // The lists are cleared and the config rebuilt only when the album changes, so the
            // same album keeps its track lists and config.
            if (music.musicFromConfig == null || music.musicFromConfig.id != sceneItem.albumId) {
                //清空音乐列表数据
                music.sleepMusicList.clear();
                music.xmlyTracks.clear();
                int xmPlayStatus = mSp.getInt("sleep_music_duration", 0);
                // Phone playback of a CUSTOMIZED_XMLY_ALBUM or XMLY_ALBUM with a positive
                // sleep_music_duration restores the saved track id and position; other albums take
                // their config from getMusicFromConfig.
                if ((music.musicFrom == Music.MusicFrom.CUSTOMIZED_XMLY_ALBUM || music.musicFrom == Music.MusicFrom.XMLY_ALBUM) && (music.playWay == Music.PlayWay.PHONE && xmPlayStatus > 0)) {

                    // 手机播放喜马拉雅专辑时恢复上次播放的曲目和位置
                    Music.MusicFromConfigAlbum mAlbumConfig = new Music.MusicFromConfigAlbum();
                    mAlbumConfig.id = (int) sceneItem.albumId;
                    mAlbumConfig.setCurMusicId(mSp.getInt("ximalaya_music_id", -1));
                    mAlbumConfig.curPosition = (short) mSp.getInt("ximalaya_music_position", 0);
                    mAlbumConfig.playMode = Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SEQUENCE;
                    music.musicFromConfig = mAlbumConfig;

                } else {
                    music.musicFromConfig = music.getMusicFromConfig((int) sceneItem.albumId);
                }

                LogUtil.e(TAG, "====music.musicFromConfig===:" + music.musicFromConfig);

            }

        }
        return music;
    }


    /**
     * Downloads one ad image into Constants.AD_BITMAP_DIR, named "ad.jpg" followed by the ad id,
     * and records its URL only after success.
     */
    private class DownloadUserAd extends AsyncTask<Void, Void, Boolean> {
        private UserAdBean userAdBean;
        private boolean result = false;

        public DownloadUserAd( UserAdBean userAdBean) {
            this.userAdBean = userAdBean;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // result turns true only when the progress listener reports 100; an exception leaves
            // it false.
            result = false;
            try {
                NetUtils.downloadFile(userAdBean.imageUrl , "ad.jpg" + userAdBean.id, Constants.AD_BITMAP_DIR, new IProgressListener() {
                    @Override
                    public void onProgressChanged(int progress) {
                        if (progress == 100) {
                            result = true;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();

            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Saving the URL keeps onCreate from downloading this ad again until its imageUrl
            // changes.
            if (aBoolean) {
                mSp.edit().putString(KEY_AD_BITMAP_URL +userAdBean.id, userAdBean.imageUrl).commit();
                mSp.edit().putBoolean(KEY_HAS_AD + userAdBean.id,true).commit();
            }
        }
    }

    /**
     * Reads the ad JSON saved under VALUE_USER_AD; a missing or empty value gives an empty list.
     */
    public static ArrayList<UserAdBean> parseUserAd(BaseActivity context) {
        ArrayList<UserAdBean> userAdBeans = new ArrayList<>();

        String adInfo = context.mSp.getString(MainActivity.VALUE_USER_AD, "");
        if (!TextUtils.isEmpty(adInfo)) {
            try {
                JSONObject object = new JSONObject(adInfo);
                // optInt returns 0 when status is absent, so a payload without a status is parsed
                // too.
                if (object.optInt("status") == 0) {
                    JSONObject data = object.optJSONObject("data");
                    if (data != null) {
                        JSONArray channelAds = data.optJSONArray("channelAds");
                        if (channelAds != null) {
                            for (int i = 0; i < channelAds.length(); i++) {
                                JSONObject ad = (JSONObject) channelAds.get(i);
                                if (ad != null) {
                                    UserAdBean userAdBean = new UserAdBean();

                                    // Every parsed ad gets status 0, which is what onCreate's
                                    // download check requires.
                                    userAdBean.status = 0;
                                    userAdBean.channelId = ad.optString("channelId");
                                    userAdBean.content = ad.optString("content");
                                    userAdBean.contentStatus = ad.optInt("contentStatus");
                                    userAdBean.id = ad.optLong("id");
                                    userAdBean.imageHref = ad.optString("imageHref");
                                    userAdBean.imageUrl = ad.optString("imageUrl");
                                    userAdBean.sortNum = ad.optInt("sortNum");

                                    userAdBeans.add(userAdBean);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // After a parse error, the ads added before it are still returned, which may be
                // none.
                e.printStackTrace();
            }
        }

        return userAdBeans;
    }

}
