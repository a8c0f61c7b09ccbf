/*
 * Turns the phone itself into a sleep device. It samples the accelerometer into a bounded queue
 * and feeds each sample to a native phone algorithm on a worker thread. The algorithm's flags
 * become sleep, wake and placement callbacks, and its final result becomes a report. It also plays
 * sleep-aid and alarm audio through either a local MusicPlayer or the Ximalaya player, logs play
 * statistics and times sleep-aid sessions against a minute budget. Alarm calls go to the server
 * and then to local storage on a shared executor. Every result leaves as typed CallbackData
 * through dataCallback, and the sensor parts work only after DeviceService has bound.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.interfs.SleepCallBack;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.ClientAnalyzeData;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.MusicPlayer;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.IAlarmManager;
import com.renledex.xiangshui.devicemanager.interfs.IMonitorManager;
import com.renledex.xiangshui.devicemanager.interfs.ISleepAidManager;
import com.renledex.xiangshui.devicemanager.utils.AlarmUtils;
import com.renledex.xiangshui.jni.AlgorithmUtils;
import com.renledex.xiangshui.jni.phone.PhoneAlgorithmIn;
import com.renledex.xiangshui.jni.phone.PhoneAlgorithmOut;
import com.renledex.xiangshui.scenes.activitys.AlarmActivity;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.AppSleepTestFile;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.TraceLog;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * One shared instance is created through getInstance. It reports itself as always connected, and
 * the dataCallback override stamps device type -1 on every callback it emits.
 */
public class AppManager extends DeviceManager implements IMonitorManager, ISleepAidManager, IAlarmManager {

    /**
     * These are the two values written to mMonitorType. The sampling loop passes them to the
     * algorithm as flag_control: 2 runs sleep monitoring with report flags, and 5 runs the
     * placement test, whose result goes to mTestCallback.
     */
    public static final byte TYPE_MONITOR_SLEEP = 2;        //手机睡眠监测
    public static final byte TYPE_MONITOR_TEST = 5;        //手机放置检测
    protected XmPlayerManager mXmPlayerManager;//喜马拉雅
    private static AppManager instance;
    AudioManager mAudioManager;
    private MusicPlayer mMusicPlayer;
    //监测类型
    private byte mMonitorType = 2;
    //手机计数
    private boolean mIsSleep;
    private boolean mIsWakeup;
    /**
     * These count the sleep and wake notices sent in this session. checkToReport stops sending
     * once they pass 10 and 1 respectively, and startSleep zeroes them.
     */
    private int mSleepNoticeCount, mWakeupNoticeCount;
    private Sensor accelerometerSensor;
    private SensorManager sensorManager;
    /**
     * Wall-clock milliseconds when the current album began playing; statisticsMusicLog subtracts
     * it from the current time to get the logged duration.
     */
    private long currentTimeMillis;
    private int musicdAlbumId;
    private String musicStartPlayTime;
    private int type;
    private AppSleepTestFile testFile;
    //传感器采样间隔（微秒）
    private final int frequency = 31250;
    /**
     * Carries samples from the sensor callback to the worker thread. It is created with a
     * 10240-sample capacity only when the service connects, so it is null before that.
     */
    private BlockingQueue<float[]> dataQueue;

    //打开手机监测时间
    private static int mMonitorStartTime = 0;
    //监测闹钟
    private SceneAlarmClock mAlarm;
    //手机放置检测回调
    private SleepCallBack mTestCallback;

    // ---------- 助眠
    //助眠配置
    private SleepSceneConfig mSleepConfig;
    //统计用的变量：保存时间
    int mSleepAidTime;
    //统计用的变量：已助眠时间【单位秒】
    int mTotalSleepAidTimeSecond;
    //统计用的变量：总的助眠时间【单位分钟】
    private int mSleepAidStarTime;
    /**
     * Minute budget for the current sleep-aid session: the configured count time, or 45 in smart
     * mode. timeTick stops the aid once the elapsed whole minutes reach it, and sleepAidStop
     * zeroes it.
     */
    private int mSleepAidCountTimeMinute;
    //助眠是否运行
    private boolean mIsSleepAidRun;
    // 最长助眠时间（分钟）
    private static final int MAX_SLEEP_AID_TIME = 45;
    //睡眠中最短显示时间
    private static final byte MIN_REALTIME = 10;
    //正在播放的音乐
    private Music mPlayingMusic;
    //手机监测 音乐播放响应标识
    private boolean playMusicOperResponse = true;
    //手机监测唤醒锁
    private PowerManager.WakeLock mWakeLock;
    //手机生成报告最大睡眠时间：16小时
    private static final int MAX_SLEEP_TIME = 16;

    private boolean isRealDataView;

    public PhoneAlgorithmOut getmAlgorithOut() {
        return mAlgorithOut;
    }

    public void setmAlgorithOut(PhoneAlgorithmOut mAlgorithOut) {
        this.mAlgorithOut = mAlgorithOut;
    }

    /**
     * Holds the result that stopSleep fetched, until upLoadHistory turns it into a report and
     * clears it.
     */
    private PhoneAlgorithmOut mAlgorithOut;

    /**
     * Session start in TimeUtill's integer seconds, kept static. The 16-hour limit in the sampling
     * loop, the duration in stopSleep and the report in upLoadHistory all measure from it.
     */
    public static int getmMonitorStartTime() {
        return mMonitorStartTime;
    }

    public static void setmMonitorStartTime(int mMonitorStartTime) {
        AppManager.mMonitorStartTime = mMonitorStartTime;
    }

    /**
     * Stamps device type -1 on every outgoing callback before the base class dispatches it. Being
     * synchronized, callbacks coming from the worker thread, the executor and the player listeners
     * pass through it one at a time.
     */
    @Override
    protected synchronized void dataCallback(CallbackData callbackData) {
        callbackData.setDeviceType((short) -1);
        super.dataCallback(callbackData);
    }

    /**
     * Creates the instance lazily. The context matters only on the first call; later calls return
     * the existing object whatever context they pass.
     */
    public static synchronized AppManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppManager(context);
        }
        return instance;
    }

    /**
     * Set by AppServiceConnection when the bind completes and cleared on disconnect. The Bluetooth
     * play-mode calls and the 16-hour auto-stop pass it along or check it for null.
     */
    private DeviceService mService;

    /**
     * Binds DeviceService first, starts the one-second progress ticker, then wires both players'
     * listeners. The sensor fields are filled in only later, when the bind completes.
     */
    private AppManager(Context context) {
        mContext = SleepaceApplication.getInstance();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        connAppService();
        //开始进度刷新
        mHandler.post(updateThread);
        // Local player states become 9001 callbacks: PLAYING sends status 0, INVALID sends status
        // 3, and any other state sends nothing.
        mMusicPlayer = MusicPlayer.getsInstance(context, new MusicPlayer.OnStateChangeListener() {
            @Override
            public void onStateChange(MusicPlayer.MusicPlayState state) {
                //回调音乐播放的状态
                if (MusicPlayer.MusicPlayState.PLAYING == state) {
                    CallbackData data = new CallbackData();
                    data.setSender(sender);
                    data.setStatus(0);
                    data.setType(9001);
                    dataCallback(data);
                } else if (MusicPlayer.MusicPlayState.INVALID == state) {
                    CallbackData data = new CallbackData();
                    data.setSender(sender);
                    data.setStatus(3);
                    data.setType(9001);
                    dataCallback(data);
                }
            }
        });
        // The Ximalaya listener below keeps the two players exclusive and keeps the interface in
        // step through the ximalaya update broadcast.
        mXmPlayerManager =  XmPlayerManager.getInstance(mContext);
        LogUtil.logE(TAG + "   初始化");
        //添加播放器状态监听器
        mXmPlayerManager.addPlayerStatusListener(new IXmPlayerStatusListener() {
            @Override
            public void onPlayStart() {
                LogUtil.logE(TAG + "   喜马拉雅音乐开始");
                String msg = TAG + " xmly music onPlayStart----------" + "localPlayerStatus:" + mMusicPlayer.getPlayState();
                // Runs the sleep-aid timer check first, then stops the local player so only the
                // Ximalaya stream is heard.
                timeTick();
                mMusicPlayer.stop();
                CallbackData callbackData = new CallbackData();
                callbackData.setSender(sender);
                callbackData.setStatus(0);
                callbackData.setType(9001);
                dataCallback(callbackData);

                // The player has answered, so the ten-second request gate closed by playXmlyMusic
                // is opened now rather than by its timer.
                resetXmlayCanPlayFlag();
                LogUtil.log(msg);
                //通知界面更新播放状态
                mContext.sendBroadcast(new Intent("brocast_ximalaya_music_update"));
                // Restarts the one-second progress ticker that onPlayPause, onPlayStop and onError
                // remove.
                mHandler.post(updateThread);
            }

            @Override
            public void onPlayPause() {
                String msg = TAG + " xmly music onPlayPause----------";
                LogUtil.log(msg);
                //通知界面更新播放状态
                mContext.sendBroadcast(new Intent("brocast_ximalaya_music_update"));
                //停止界面进度更新
                resetProgressRunnable();
            }

            @Override
            public void onPlayStop() {
                LogUtil.logE(TAG + "   喜马拉雅音乐结束");
                //通知界面更新播放状态
                mContext.sendBroadcast(new Intent("brocast_ximalaya_music_update"));
                //停止界面进度更新
                resetProgressRunnable();
                String msg = TAG + " xmly music onPlayStop----------";
                LogUtil.log(msg);
            }

            @Override
            public void onSoundPlayComplete() {
                String msg = TAG + " xmly music onSoundPlayComplete---------- ";
                LogUtil.log(msg);
            }

            @Override
            public void onSoundPrepared() {
                String msg = TAG + " xmly music onSoundPrepared----------";
                LogUtil.log(msg);
            }

            @Override
            public void onSoundSwitch(PlayableModel model, PlayableModel model1) {
                // Only a Ximalaya sleep-helper album tracks its position. The new track is found
                // by comparing data ids with the loaded xmlyTracks, and its index becomes
                // curPosition.
                if (null != model1 &&
                        null != mPlayingMusic &&
                        mPlayingMusic.isXMLYMusic()&&
                        mPlayingMusic.musicType == Music.MusicType.SLEEP_HELPER &&
                        mPlayingMusic.musicFromConfig instanceof Music.MusicFromConfigAlbum) {

                    Music.MusicFromConfigAlbum musicFromConfigAlbum = (Music.MusicFromConfigAlbum) mPlayingMusic.musicFromConfig;
                    for (int i = 0; i < mPlayingMusic.xmlyTracks.size(); i++) {
                        Track m = mPlayingMusic.xmlyTracks.get(i);
                        //找到切换后的音乐，更新播放位置
                        if (m.getDataId() == model1.getDataId()) {
                            musicFromConfigAlbum.curPosition = (short) i;
                            // The same index and music id are copied into the scene's current
                            // album music, so the stored selection follows the player. If that
                            // music is not a Ximalaya album, the loop simply ends without copying.
                            CentralManager centralManager = SceneUtils.getCenteralManager(mContext, 100);
                            Music sleepAidAlbumMusic = centralManager.getCurSleepAidAlbumMusic();
                            if (null == sleepAidAlbumMusic || !sleepAidAlbumMusic.isXMLYMusic() ||
                                    !(sleepAidAlbumMusic.musicFromConfig instanceof Music.MusicFromConfigAlbum)) {
                                break;
                            } else {
                                //设置当前的音乐
                                Music.MusicFromConfigAlbum albumConfig = (Music.MusicFromConfigAlbum) sleepAidAlbumMusic.musicFromConfig;
                                albumConfig.curPosition = (short) i;
                                albumConfig.setCurMusicId((int) model1.getDataId());
                                //通知音乐信息
                                MusicUtils.notifyMusicInfo(AppManager.this.mContext, mPlayingMusic, albumConfig);
                                break;
                            }
                        }
                    }
                    //如果服务端还有更多的xm音乐，就去服务端拉取
                    if (musicFromConfigAlbum.curPosition == mPlayingMusic.xmlyTracks.size() - 1 &&
                            null != GlobalInfo.sCurPlayingAlbum &&
                            GlobalInfo.sCurPlayingAlbum.getIncludeTrackCount() > mPlayingMusic.xmlyTracks.size()) {
                        // Runs when the switch lands on the last loaded track and the album
                        // reports more tracks than are loaded. For example, with 20 loaded, an
                        // album count of 50 and index 19, the next batch is fetched from the
                        // server.
                        MusicUtils.getDataFromServer(AppManager.this.mContext, mPlayingMusic);
                    }
                }

                // Every switch emits a 9012 callback, whether or not a position was matched.
                CallbackData callbackData = new CallbackData();
                callbackData.setSender(sender);
                callbackData.setStatus(0);
                callbackData.setType(9012);
                dataCallback(callbackData);
                String msg = TAG + " xmly music onSoundSwitch----------" + "m1:" + model + ",m2:" + model1;
                LogUtil.w(TAG, msg);
            }

            @Override
            public void onBufferingStart() {
            }

            @Override
            public void onBufferingStop() {
            }

            @Override
            public void onBufferProgress(int i) {
            }

            @Override
            public void onPlayProgress(int currentPosition, int i1) {
                //播放进度
            }

            @Override
            public boolean onError(XmPlayerException e) {
                // On any player error the gate is reopened and playback goes through musicStop,
                // which logs statistics and sends 9002. Progress updates are then removed.
                mContext.sendBroadcast(new Intent("brocast_ximalaya_music_update"));
                //重置标记
                resetXmlayCanPlayFlag();
                e.printStackTrace();
                String msg = TAG + " xmly music onError----------" + "e:" + e.getMessage();
                LogUtil.log(msg);
                //停止播放
                musicStop(null);
                //停止进度同步
                resetProgressRunnable();
                return false;
            }
        });
    }

    /**
     * 重置喜马成功播放的标识
     */
    private void resetXmlayCanPlayFlag() {
        // Cancels the pending ten-second timeout, because the gate is being opened right now.
        mHandler.removeCallbacks(mResetPlayMusicOperResponeRunnable);
        playMusicOperResponse = true;
    }

    /**
     * 停止进度刷新
     */
    private void resetProgressRunnable() {
        // Only removes the pending tick; posting updateThread again restarts the one-second cycle.
        mHandler.removeCallbacks(updateThread);
    }

    /**
     * Fallback that reopens the Ximalaya gate ten seconds after a play request when neither
     * onPlayStart nor onError has done so.
     */
    Runnable mResetPlayMusicOperResponeRunnable = new Runnable() {
        @Override
        public void run() {
            playMusicOperResponse = true;
        }
    };

    /**
     * UPDATE messages go to mHandler. It is a Handler built with no Looper argument, so it runs on
     * the thread that constructs the singleton, and each message broadcasts a progress update.
     */
    private final static int UPDATE = 1;
    //定时任务
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE:
                    mContext.sendBroadcast(new Intent("broadcast_music_progress_update"));
                    break;
            }
        }
    };

    //每秒通知一次进度刷新
    Runnable updateThread = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself before signalling, so it keeps firing every second until
            // resetProgressRunnable removes it.
            mHandler.postDelayed(updateThread, 1000);
            mHandler.sendEmptyMessage(UPDATE);
        }
    };

    /**
     * Phone mode has no light hardware, so both control bytes are ignored.
     */
    @Override
    public void sleepAidControl(byte lightControl, byte musicContrl) {
        // 手机模式下，不需要提供助眠灯
    }

    /**
     * 提供Id 查找可以播放的Track
     */
    public Track getXmTrackById(long id) {
        // Reads mPlayingMusic without a null check, so it may only be called while a music is set.
        // It returns null when no loaded track has the given id.
        if (null != mPlayingMusic.xmlyTracks) {
            for (Track m : mPlayingMusic.xmlyTracks) {
                if (m.getDataId() == id) {
                    return m;
                }
            }
        }
        return null;
    }

    //获取闹钟
    @Override
    public void alarmGet() {
        // Runs on the shared executor and always reports status 0 as type 5000. The list comes
        // from the server when a network is available, and from local storage otherwise.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData data = new CallbackData();
                data.setSender(sender);
                data.setType(5000);
                if (NetUtils.isNetWork(mContext)) {
                    data.setResult(alarmGetHttp());
                } else {
                    data.setResult(AlarmUtils.alarmGetLocal());
                }
                data.setStatus(0);
                dataCallback(data);
            }
        });
    }

    //添加闹钟
    @Override
    public void alarmAdd(final SceneAlarmClock alarm) {
        // The alarm returned by the server call counts as success only when it differs from the
        // one sent. Only then is that returned copy stored locally. Status 0 or 3 and the boolean
        // result go out as type 5001.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData data = new CallbackData();
                data.setSender(sender);
                data.setType(5001);
                //添加闹钟
                boolean res = false;
                //添加到服务端
                SceneAlarmClock resultAlarm = alarmAddHttp(alarm);
                //如果添加到服务端成功，就添加到本地
                if (!resultAlarm.equals(alarm)) {
                    res = true;
                }
                // Local storage is written only after the server step succeeds, so a failed server
                // call leaves local alarms as they were.
                if (res) {
                    res = alarmAddLocal(resultAlarm);
                } else {
                    LogUtil.logE(TAG + "Http设置闹钟出错");
                }
                if (res) {
                    data.setStatus(0);
                } else {
                    data.setStatus(3);
                }
                data.setResult(res);
                dataCallback(data);
            }
        });
    }

    //更新闹钟
    @Override
    public void alarmUpdate(final SceneAlarmClock alarm) {
        // Server first, then local. On success it also broadcasts the start-time-tick action. The
        // result goes out as type 5002 with a status but no result value.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData data = new CallbackData();
                data.setSender(sender);
                data.setType(5002);
                boolean res = false;
                // 同步闹钟到服务端
                res = alarmUpdateHttp(alarm);
                //更新到本地
                if (res) {
                    res = AlarmUtils.alarmUpdateLocal(alarm);
                } else {
                    LogUtil.logE(TAG + "Http更新闹钟出错");
                }
                if (res) {
                    data.setStatus(0);
                    mContext.sendBroadcast(new Intent("action_brocast_start_time_tick"));
                } else {
                    data.setStatus(3);
                }
                dataCallback(data);
            }
        });
    }

    //重设闹钟
    @Override
    public void alarmReset(List<SceneAlarmClock> alarms) {
        // Ignores the given list and rebuilds mAlarm from the stored scene alarms.
        alarmSet();
    }

    @Override
    public void alarmUpdate(List<SceneAlarmClock> alarms) {
        // Writes the list to local storage on the calling thread and always reports success,
        // without any server call.
        AlarmUtils.alarmInitLocal(alarms);
        CallbackData data = new CallbackData();
        data.setSender(sender);
        data.setType(5002);
        data.setStatus(0);
        data.setResult(true);
        dataCallback(data);
    }

    // 删除闹钟
    @Override
    public void alarmDelete(final SceneAlarmClock alarm) {
        // Follows the same server-then-local order as the update, reported as type 5003.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData data = new CallbackData();
                data.setSender(sender);
                data.setType(5003);
                boolean res = false;
                // 删除闹钟
                res = alarmDeleteHttp(alarm);
                if (res) {
                    res = alarmDeleteLocal(alarm);
                } else {
                    LogUtil.logE(TAG + "Http删除闹钟出错");
                }
                if (res) {
                    data.setStatus(0);
                } else {
                    data.setStatus(3);
                }
                dataCallback(data);
            }
        });
    }

    //清空闹钟
    @Override
    public void alarmClear() {
    }

    //获取环境数据
    @Override
    public void environmentDataGet() {
        // 无传感数据
    }

    //开始闹铃
    @Override
    public void alarmStart(SceneAlarmClock alarm) {
        LogUtil.logTemp(TAG + "  手机闹钟响起标志：" + GlobalInfo.isPhoneAlarmValid());
        // The alarm screen opens only when GlobalInfo reports the phone alarm as valid; ringDate
        // is stamped in either case.
        if (GlobalInfo.isPhoneAlarmValid()) {
            StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),-1,
                    StatisticsLog.getCurrentPlayTime(),9, StatisticsLog.getSleepHelpDeviceType(),mContext.getString(R.string.timer_clock_start));
            Intent intent = new Intent(mContext, AlarmActivity.class);
            intent.putExtra("extra_alarm", alarm);
            // NEW_TASK is required because mContext is the application context, which is not an
            // activity. CLEAR_TOP removes activities above an existing alarm screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(intent);
        }
        alarm.ringDate = new Date();

    }

    @Override
    public void alarmStop(SceneAlarmClock alarm) {
    }

    @Override
    public void alarmPreview(SceneAlarmClock alarm) {
        // A preview rings through alarmStart, so it is subject to the same validity check.
        alarmStart(alarm);
    }

    @Override
    public void alarmStopPreview() {
        alarmStop(null);
    }

    @Override
    public void alarmEnable(SceneAlarmClock alarm) {
        // Enable and disable only flip isOpen and then run the asynchronous update, so the change
        // goes to the server and then to local storage.
        alarm.isOpen = 1;
        alarmUpdate(alarm);
    }

    @Override
    public void alarmDiable(SceneAlarmClock alarm) {
        alarm.isOpen = 0;
        alarmUpdate(alarm);
    }

    /**
     * In test mode, the placement flag goes straight to mTestCallback and nothing else is
     * reported. Otherwise a sleep flag of 0 sends a sleep notice and an alarm flag of 1 sends a
     * wake notice, each as a 10001 real-time callback.
     */
    private void checkToReport(PhoneAlgorithmOut outAct) {
        if (outAct == null) {
            return;
        }
        if (mTestCallback != null) {
            mTestCallback.sleepCallBack(0, outAct.getFlag_placetest());
        } else {
            if (outAct.getFlag_sleepmusic() == 0 && !mIsSleep) {
                LogUtil.logTemp(TAG + "   发送入睡标志 mIsSleep:" + mIsSleep + ",mSleepNoticeCount:" + mSleepNoticeCount);
                //手机入睡标志
                RealTimeBean realTimeBean = new RealTimeBean();
                realTimeBean.setDeviceState((short) -1);
                realTimeBean.setSleepFlag(1);
                putRealTime(realTimeBean);
                //计数
                mSleepNoticeCount++;
                // Sleep notices repeat until the count exceeds 10, so the 11th send sets mIsSleep
                // and ends them. Because sleep mode calls this on every other sample, that spans
                // at least 22 samples.
                if (mSleepNoticeCount > 10) {
                    mIsSleep = true;
                }
            }
            if (outAct.getFlag_alarmclock() == 1 && !mIsWakeup) {
                LogUtil.logTemp(TAG + "   发送唤醒标志 mIsWakeup:" + mIsWakeup + ",mWakeupNoticeCount:" + mWakeupNoticeCount);
                //手机唤醒标志
                RealTimeBean realTimeBean = new RealTimeBean();
                realTimeBean.setDeviceState((short) -1);
                realTimeBean.setWakeFlag(1);
                putRealTime(realTimeBean);
                //计数
                mWakeupNoticeCount++;
                // Wake notices stop after the second send. The sampling loop clears mIsWakeup at
                // each new round, and since the count is already past 1, each later alarm flag
                // then sends exactly one more notice.
                if (mWakeupNoticeCount > 1) {
                    mIsWakeup = true;
                }
            }
        }
    }

    /**
     * Wraps a real-time bean as type 10001 with status 0, taking the sender from getSender().
     */
    private void putRealTime(RealTimeBean realTimeBean) {
        CallbackData callbackData = new CallbackData();
        callbackData.setType(10001);
        callbackData.setSender(getSender());
        callbackData.setStatus(0);
        callbackData.setResult(realTimeBean);
        dataCallback(callbackData);
    }

    // --------------开始监测---------------------------------------------------------------

    /**
     * 开始手机监测
     *
     * @param isTest 是否手机放置检测
     * @return 始终为true
     */
    public boolean startSleep(boolean isTest) {
        // Does nothing when collection is already running but still returns true, so callers see
        // the same result for a fresh start and a running session.
        LogUtil.logTemp(TAG + "  App开始监测");
        String msg = TAG + " startMonitor test:" + isTest + ",collS:" + collectState;
        LogUtil.log(msg);
        if (!collectState) {
            //设置闹钟数据给监测模块
            alarmSet();
            mMonitorType = isTest ? TYPE_MONITOR_TEST : TYPE_MONITOR_SLEEP;
            collectState = true;
            // The algorithm's buffers are released and then allocated again, so each session
            // starts from freshly initialised algorithm state.
            phoneFreeMemory();
            phoneInitMemory();
            mMonitorStartTime = TimeUtill.getCurrentTimeInt();
            //监测期间保持CPU运行
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, so sensor samples
            // keep arriving. stopSleep releases it.
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mWakeLock.acquire();

            // Needs the service bind to have completed, because sensorManager and
            // accelerometerSensor are assigned only in onServiceConnected.
            registerLis();
            //重置采集线程状态
            failCount = 0;
            writeOver = false;
            // A worker still alive from an earlier session keeps running and picks up the new
            // samples; otherwise a new thread starts the sampling loop.
            if (writeThread != null && writeThread.isAlive()) {
                LogUtil.log(TAG + " run alive----------");
            } else {
                writeThread = new Thread(run);
                writeThread.start();
            }
            //清空唤醒信息
            mIsSleep = false;
            mIsWakeup = false;
            mWakeupNoticeCount = 0;
            mSleepNoticeCount = 0;
            TraceLog.LogAction((short) 1014, mSleepAidStarTime);
        }
        return true;
    }

    //设置闹钟
    private void alarmSet() {
        // Merges the stored scene alarms into one alarm. Its smart flag and offset later decide
        // the alarm range sent with each sample.
        ArrayList<SceneAlarmClock> list = SceneUtils.getAlarmClocks(100, SceneUtils.getSleepHelpDeviceType(100));
        mAlarm = AlarmUtils.mergeAlarms(list);
    }

    //申请手机空间
    public void phoneInitMemory() {
        // Sends control code 1 with zero axes and num_SDT set to the current mMonitorStartTime;
        // phoneFreeMemory is the matching call with code 0.
        PhoneAlgorithmIn phoneInAct = new PhoneAlgorithmIn();
        phoneInAct.flag_control = 1;
        phoneInAct.xdata = 0.0F;
        phoneInAct.ydata = 0.0F;
        phoneInAct.zdata = 0.0F;
        phoneInAct.num_SDT = mMonitorStartTime;
        AlgorithmUtils.phone(phoneInAct);
    }

    //释放手机空间
    public void phoneFreeMemory() {
        PhoneAlgorithmIn phoneInAct = new PhoneAlgorithmIn();
        phoneInAct.flag_control = 0;
        phoneInAct.xdata = 0.0F;
        phoneInAct.ydata = 0.0F;
        phoneInAct.zdata = 0.0F;
        AlgorithmUtils.phone(phoneInAct);
    }

    //手机监测结束---获取结果
    public PhoneAlgorithmOut phoneSleepOver(int phoneStartTime, int monitorSeconds) {
        // Control code 3 asks the algorithm for the session result, passing the monitored seconds
        // as calibsecs and the start time as num_SDT.
        PhoneAlgorithmIn phoneInAct = new PhoneAlgorithmIn();
        phoneInAct.flag_control = 3;
        phoneInAct.xdata = 0.0F;
        phoneInAct.ydata = 0.0F;
        phoneInAct.zdata = 0.0F;
        TraceLog.LogAction((short) 1024, TimeUtill.getCurrentTimeInt());

        phoneInAct.calibsecs = monitorSeconds;
        phoneInAct.num_SDT = phoneStartTime;
        PhoneAlgorithmOut phoneOut = AlgorithmUtils.phone(phoneInAct);
        TraceLog.LogAction((short) 1025, phoneOut.monitormins);

        // A null stage array, or a first stage above zero, marks the result invalid with
        // monitormins -1, which upLoadHistory rejects because it needs 10 to 960. The && binds
        // first, so an empty non-null array passes.
        if (phoneOut.sleep_stage == null || phoneOut.sleep_stage.length > 0 && phoneOut.sleep_stage[0] > 0) {//结果异常
            phoneOut.monitormins = -1;
            TraceLog.LogAction((short) 1025, -1);
        }
        // The buffers are freed only after the result has been read out.
        phoneFreeMemory();
        System.gc();
        return phoneOut;
    }

    public void registerLis() {
        // The third argument is the sampling period in microseconds: 31250 asks for about 32
        // samples per second.
        sensorManager.registerListener(sensorEventListener, accelerometerSensor, frequency);
    }

    /**
     * The callback is set before starting, so checkToReport sends placement results to it instead
     * of sleep and wake notices.
     */
    public void beginTest(SleepCallBack sleepCallBack) {
        mTestCallback = sleepCallBack;
        startSleep(true);
    }

    public void endTest() {
        // Stops in test mode and then drops the callback, so a later normal session reports sleep
        // and wake notices again.
        stopSleep(true);
        if (mTestCallback != null) {
            mTestCallback = null;
        }
    }

    public boolean getCollectStatus() {
        return collectState;
    }

    private SensorEventListener sensorEventListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            // Samples are kept only while collectState is set. They are scaled from m/s² to g
            // (0.10197162 is 1/9.80665) and offered to the queue, which drops them when full
            // rather than blocking the sensor thread.
            if (event.sensor == accelerometerSensor) {
                if (collectState) {
                    float x = event.values[0];
                    float y = event.values[1];
                    float z = event.values[2];
                    float v = 0.10197162f;//换算为以重力加速度g为单位
                    float[] data = new float[]{x * v, y * v, z * v};
                    dataQueue.offer(data);   // 当队列已满时，插入直接返回FALSE
                }
            }
        }
    };

    /**
     * Counts consecutive empty rounds in sleep mode; once it reaches 5, the loop sets writeOver
     * and collection ends.
     */
    private int failCount = 0;
    /**
     * Ends the outer sampling loop. It is checked only after the inner loop breaks on an empty
     * poll.
     */
    private boolean writeOver = false;
    private Thread writeThread;
    //收集数据并交给算法处理
    private Runnable run = new Runnable() {
        // The outer loop runs until writeOver is set. Each round clears the wake flag and the
        // sample count, then the inner loop feeds queued samples to the algorithm until a 20 ms
        // poll comes back empty.
        public void run() {
            try {
                if (mMonitorType == TYPE_MONITOR_SLEEP) {
                }
                for (; !writeOver; ) {
                    mIsWakeup = false;
                    int secondsCount = 0;
                    while (true) {
                        PhoneAlgorithmOut out = null;
                        in.flag_control = (short) mMonitorType;
                        float[] xyzData = dataQueue.poll(20, TimeUnit.MILLISECONDS);
                        if (xyzData == null) {
                            // In sleep mode an empty poll waits 5 s. If that round processed no
                            // sample, failCount grows; otherwise it resets. For example, five
                            // rounds in a row with no data, about 25 s, end collection. Test mode
                            // retries at once.
                            if (in.flag_control == TYPE_MONITOR_SLEEP) {
                                SystemClock.sleep(5000);
                                if (secondsCount == 0) {
                                    failCount++;
                                    //多次取不到数据时结束采集
                                    if (failCount != 2 && failCount >= 5) {
                                        writeOver = true;
                                        writeThread = null;
                                    }
                                } else {
                                    failCount = 0;
                                }
                            }
                            break;
                        } else {
                            in.xdata = xyzData[0];
                            in.ydata = xyzData[1];
                            in.zdata = xyzData[2];
                            // The alarm range, in seconds, is sent only while a smart alarm is
                            // inside its running window; a 30-minute offset gives 1800. Otherwise
                            // 0 is sent.
                            if (mAlarm != null && mAlarm.smartFlag == 1 && mAlarm.isAlarmRunningNow()) {
                                in.alarmrange = mAlarm.smartOffset * 60;
                            } else {
                                in.alarmrange = 0;
                            }
                            in.num_SDT = mMonitorStartTime;
                            out = AlgorithmUtils.phone(in);
                            // secondsCount grows only in sleep mode, so sleep mode reports on
                            // every other sample and test mode on every sample.
                            if ((secondsCount % 2) == 0) {
                                checkToReport(out);
                            }
                            if (in.flag_control == TYPE_MONITOR_SLEEP) {
                                secondsCount++;
                            }

                            //超过最长监测时间则结束并生成报告
                            if ((TimeUtill.getCurrentTimeInt() - mMonitorStartTime) > MAX_SLEEP_TIME * 60 * 60) {
                                // Past 57600 seconds (16 hours) since the start, the scene is
                                // stopped, the report path runs and the service is told the scene
                                // stopped.
                                LogUtil.logTemp(TAG + "  超过16小时自动结束，生成报告");
                                //关闭场景
                                CentralManager centralManager = SceneUtils.getCenteralManager(mContext, 100);
                                centralManager.sceneStop(100);
                                downHistory(0, 0, null);
                                if (mService != null) {
                                    mService.sceneStopped();
                                }
                            }
                        }
                    }
                }
                String msg = TAG + " collect data over------fail:" + failCount;
                LogUtil.log(msg);
            } catch (Exception e) {
                // Any exception, including an interrupted poll, ends the worker and is only
                // logged.
                e.printStackTrace();
                LogUtil.logTemp("手机监测启动异常：" + e.toString());
            }
        }
    };
    /**
     * True between startSleep and stopSleep. It gates sensor enqueueing and makes a second start
     * or stop a no-op.
     */
    private boolean collectState = false;
    /**
     * One input object, filled in place by the worker thread for every sample.
     */
    private PhoneAlgorithmIn in = new PhoneAlgorithmIn();

    /**
     * Returns false when not collecting. Otherwise it clears collectState first so the sensor
     * callback stops enqueueing, then releases the wake lock and listener, signals the worker and
     * drops queued samples. It finally fetches the result into mAlgorithOut; true means a result
     * object came back.
     */
    public boolean stopSleep(boolean isTest) {
        LogUtil.logTemp(TAG + "  App结束监测,监测状态：" + collectState + "  开始监测时间："+mMonitorStartTime+"   监测持续时间："+
                (TimeUtill.getCurrentTimeInt() - mMonitorStartTime));
        String msg = TAG + " stopMonitor test:" + isTest + ",collS:" + collectState;
        LogUtil.log(msg);
        boolean res = false;
        if (!collectState) {
            return res;
        }
        collectState = false;
        try {
            if (mWakeLock != null) {
                //释放唤醒锁
                mWakeLock.release();
                mWakeLock = null;
            }
            sensorManager.unregisterListener(sensorEventListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The worker notices writeOver only when its inner loop next hits an empty poll, which
        // clearing the queue brings about.
        writeOver = true;
        dataQueue.clear();
        System.gc();
        // Duration in seconds; for example, a start of 1000 and a stop at 28000 give 27000, passed
        // to the algorithm as calibsecs.
        int use_t = TimeUtill.getCurrentTimeInt() - mMonitorStartTime;
        mAlgorithOut = this.phoneSleepOver(mMonitorStartTime, use_t);
        if (mAlgorithOut != null) {
            res = true;
        }
        return res;
    }

    /**
     * Runs on its own thread after a 2 s pause. With a scene running, the report count is synced
     * from the server. Otherwise the stored result becomes a report when monitormins is between 10
     * and 960, and the handler gets message 0 carrying code 1 (report) or 0 (none) in both args.
     */
    public void upLoadHistory(final String deviceId, final int[] romTemp, final int[] romWet, final int[] noise,
                              final int[] light, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //场景在运行的单独处理，直接同步云端
                if (GlobalInfo.getSceneStatus()) {
                    LogUtil.logTemp(TAG + " 手机监测,场景在监测，同步云端报告");
                    HistoryDataServer historyDataServer = new HistoryDataServer();
                    historyDataServer.downHistoryCount(handler);
                } else {
                    //接收算法返回的结果
                    int code = 0;   // 0 未生成报告，1 生成了报告
                    LogUtil.logTemp(TAG + " 手机监测睡眠结果：" + String.valueOf(mAlgorithOut));
                    if (mAlgorithOut != null && mAlgorithOut.monitormins >= 10 && mAlgorithOut.monitormins <= 960) {
                        // 监测时长不能小于10分钟，也不能大于16小时
                        // 先解析数据
                        ClientAnalyzeData clientAnalyze = new ClientAnalyzeData();
                        clientAnalyze.analyzeAppRealData(mMonitorStartTime, SleepaceApplication.getInstance()
                                .getCurrentUserMemberID(), deviceId, mAlgorithOut, romTemp, romWet, noise, light);
                        code = 1;
                        StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),-1,
                                StatisticsLog.getCurrentPlayTime(),10, -1,mContext.getString(R.string.synchronize_report_success));
                    } else {
                        StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),-1,
                                StatisticsLog.getCurrentPlayTime(),10, -1,mContext.getString(R.string.no_report1));
                    }
                    LogUtil.logTemp(TAG + "手机生成报告是否成功:" + (code == 1));
                    if (handler != null) {
                        handler.obtainMessage(0, code, code).sendToTarget();
                    }
                    // Cleared so that the same result is never turned into a second report.
                    mAlgorithOut = null;
                }
            }
        }).start();
    }

    @Override
    public void downHistory(int number, int provider, Handler handler) {
        // Phone mode has no environment arrays, so they are passed as null; number and provider
        // are not used.
        upLoadHistory(getDevice().deviceId, null, null, null, null, handler);
    }

    @Override
    public void setAutoStartAsy(AutoStartClock clock) {
    }

    @Override
    public void collectStatusGet() {
        // Reports type 10002 with 1 while collecting and 0 otherwise.
        CallbackData data = new CallbackData();
        data.setType(10002);
        data.setStatus(0);
        data.setSender(sender);
        data.setResult(collectState ? 1 : 0);
        dataCallback(data);
    }

    @Override
    public void collectStart() {
        // startSleep returns true in every path, so this always reports success as type 10003.
        CallbackData data = new CallbackData();
        data.setType(10003);
        if (startSleep(false)) {
            data.setStatus(0);
            data.setResult(true);
        } else {
            data.setStatus(3);
            data.setResult(false);
        }
        dataCallback(data);
    }

    @Override
    public boolean collectStartSyn() {
        CallbackData data = new CallbackData();
        data.setType(10003);
        boolean res = startSleep(false);
        if (res) {
            // Only the synchronous variant broadcasts the start-time-tick action on success.
            mContext.sendBroadcast(new Intent("action_brocast_start_time_tick"));
            data.setStatus(0);
            data.setResult(true);
        } else {
            data.setStatus(3);
            data.setResult(false);
        }
        dataCallback(data);
        return res;
    }

    @Override
    public void collectStop() {
        CallbackData data = new CallbackData();
        data.setType(10004);
        // collectStopSyn already emits its own 10004 callback, so listeners receive that one and
        // then this one.
        if (collectStopSyn()) {
            data.setStatus(0);
            data.setResult(true);
        } else {
            data.setStatus(3);
            data.setResult(false);
        }
        dataCallback(data);
    }

    @Override
    public boolean collectStopSyn() {
        LogUtil.logTemp(TAG + "   当前采集状态："+collectState);
        CallbackData data = new CallbackData();
        data.setType(10004);
        LogUtil.log(TAG + " collectStopSyn collS:" + collectState);
        // Not collecting counts as a successful stop.
        if (!collectState) {
            data.setStatus(0);
            data.setResult(true);
        } else {
            if (stopSleep(false)) {
                data.setStatus(0);
                data.setResult(true);
            } else {
                data.setStatus(3);
                data.setResult(false);
            }
        }
        dataCallback(data);
        LogUtil.logTemp(TAG + "   停止采集："+data.isSuccess());
        LogUtil.log(TAG + " collectStopSyn res:" + data);
        return data.isSuccess();
    }

    @Override
    public void realDataView() {
        // Phone mode needs no device request for real-time data, so only the flag is recorded.
        isRealDataView = true;
    }

    @Override
    public boolean realDataViewSyn() {
        // Reports 10005 success without changing isRealDataView.
        CallbackData data = new CallbackData();
        data.setType(10005);
        data.setStatus(0);
        data.setResult(true);
        dataCallback(data);
        return true;
    }

    @Override
    public void realDataStopView() {
        isRealDataView = false;
    }

    @Override
    public boolean realDataStopViewSyn() {
        CallbackData data = new CallbackData();
        data.setType(10006);
        data.setStatus(0);
        data.setResult(true);
        dataCallback(data);
        return true;
    }

    @Override
    public void startSeeRawData() {
        // App模式不需要设备提供原始数据
    }

    @Override
    public void stopSeeRawData() {
        // App模式不需要设备提供原始数据
    }

    @Override
    public void powerGet() {
        // 无传感数据
    }

    @Override
    public void workModeGet() {
        // 无模式设置
    }

    @Override
    public void connectDevice() {
        // The phone is its own device, so connecting just reports CONNECTED, and the state queries
        // below return fixed values.
        onStateChangeCallBack(CONNECTION_STATE.CONNECTED);
    }

    @Override
    public CONNECTION_STATE getConnectionState() {
        return CONNECTION_STATE.CONNECTED;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void disconnect() {
        onStateChangeCallBack(CONNECTION_STATE.DISCONNECT);
    }

    @Override
    public void release() {
        // Ends the sampling loop at its next empty poll and drops the thread reference, without
        // touching the sensor listener or the wake lock.
        writeOver = true;
        writeThread = null;
    }

    public void clearPlayingMusic() {
        // Stops before clearing, because musicStop uses mPlayingMusic to pick the player and to
        // log statistics.
        musicStop(null);
        mPlayingMusic = null;
    }

    public Music getPlayedMusic() {
        return mPlayingMusic;
    }

    /**
     * 这里是全部的音乐都在这里播放，本地、喜马拉雅的都在这里播放
     *
     * @param music 要播放的音乐
     */
    @Override
    public synchronized void musicStart(Music music) {
        // Entry point for every kind of playback. A music different from the current one switches
        // player and source. An equal one is only resumed if it is not playing. Being synchronized
        // keeps concurrent calls from interleaving the update of mPlayingMusic.
        String msg = TAG + " musicStart music:" + music;
        LogUtil.log(msg);
        if (music == null || music.musicFrom == null) {
            LogUtil.logTemp(TAG + "   musicStart  不播放，播放参数异常：" + music);
        } else {

            if (null == music.musicFromConfig) {
                LogUtil.logE(TAG + "  音乐播放的时候，专辑类型为空，自动根据musicFrom赋值，musicFrom:" + music.musicFrom);
                // A missing config is derived from musicFrom before anything reads its id.
                music.musicFromConfig = music.getMusicFromConfig(1);
            }

            if (music.musicType == Music.MusicType.SLEEP_HELPER) {
                // A sleep-helper start resets the aid timer when nothing of that type is playing
                // or the album id has changed, so switching albums restarts the countdown.
                if (!musicIsPlaying(music.musicType) || (mPlayingMusic != null &&
                        mPlayingMusic.musicFromConfig != null && mPlayingMusic.musicFromConfig.id != music.musicFromConfig.id)) {
                    LogUtil.logTemp("  重新打开助眠音乐或者切换专辑，重置助眠参数");
                    sleepAidStart(mSleepConfig);
                }
            }
            //设置播放音乐的状态
            GlobalInfo.mIsMuiscRunnging = false;
            //通知nox2B蓝牙播放模式
            MusicUtils.nox2BluetoothPlayModeCtl(mService, true, music);
            // The single-argument volume call saves the current system volume for alarm music, and
            // musicStop restores it later.
            if (music.musicType == Music.MusicType.ALARM) {
                //闹钟音乐设置音量
                musicVolumeSet(music);
            }
            //记录切换专辑的统计数据
            switchAlbumStatistics(music);
            // Statistics run before mPlayingMusic is replaced, because they compare the new music
            // with the previous one.
            boolean eqs = music.equals(mPlayingMusic);
            LogUtil.log(TAG + " musicStart eqs:" + eqs + ",mPlayingMusic:" + mPlayingMusic);
            if (!eqs) {
                // A new Music built from the argument becomes the current one before any player
                // starts.
                mPlayingMusic = new Music(music);
                LogUtil.log(TAG + " musicStart mPlayingMusic:" + mPlayingMusic);
                if (music.isXMLYMusic()) {
                    playXmlyMusic(music);
                } else {
                    // Stopping Ximalaya first keeps only one player audible.
                    if (mXmPlayerManager.isPlaying()) {
                        mXmPlayerManager.stop();
                    }
                    try {
                        if (music.musicFromConfig instanceof Music.MusicFromConfigAlbum
                                || music.musicFromConfig instanceof Music.MusicFromConfigLocalOther) {
                            Music.MusicFromConfig musicFromConfig = music.musicFromConfig;
                            // Config ids 1 and 2 select the built-in sleep-aid and alarm tracks,
                            // whatever the config type.
                            if (musicFromConfig.id == 1) {
                                mMusicPlayer.playDefaultSleepAidMusic();
                            } else if (musicFromConfig.id == 2) {
                                mMusicPlayer.playDefaultAlarmMusic();
                            } else if (musicFromConfig instanceof Music.MusicFromConfigAlbum) {
                                Music.MusicFromConfigAlbum musicFromConfigAlbum = (Music.MusicFromConfigAlbum)musicFromConfig;
                                // curPosition indexes sleepMusicList, so it must be within that
                                // list's range; a course audition's list holds only the tapped
                                // track, whose place in the course curPosition keeps. An unloaded
                                // track is skipped with playNext rather than played from disk.
                                SleepMusic sMusic = music.sleepMusicList.get(music.sleepMusicList.size() == 1 ? 0 : musicFromConfigAlbum.curPosition);
                                //第一首为内置音乐时，播放默认助眠音乐
                                if (musicFromConfigAlbum.curPosition == 0 && sMusic.isInit == 1) {
                                    mMusicPlayer.playDefaultSleepAidMusic();
                                } else {
                                    if (!sMusic.isLoaded()) {
                                        mMusicPlayer.playNext();
                                    } else {
                                        // A loaded track plays from Constants.MUSIC_DIR plus its
                                        // id; the second argument is true only in SINGLE play
                                        // mode.
                                        mMusicPlayer.play(Constants.MUSIC_DIR + sMusic.id, musicFromConfigAlbum.playMode == Music.
                                                MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SINGLE);
                                    }
                                }
                            } else {
                                // Other local configs play one file named by the config id, with
                                // the flag set to true. When that file is not downloaded, the
                                // default track for the music type plays instead.
                                if (SleepMusic.isLoaded(music.musicFromConfig.id)) {
                                    mMusicPlayer.play(Constants.MUSIC_DIR + music.musicFromConfig.id, true);
                                } else {
                                    if (music.musicType == Music.MusicType.ALARM) {
                                        mMusicPlayer.playDefaultAlarmMusic();
                                    } else {
                                        mMusicPlayer.playDefaultSleepAidMusic();
                                    }
                                }
                            }
                        }
                        // Set after any branch of the local path, including config types that
                        // start no playback.
                        mPlayingMusic.musicOpenFlag = 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Failures report 9001 with status 3 and the music type as the result.
                        CallbackData data = new CallbackData();
                        data.setType(9001);
                        data.setSender(sender);
                        data.setResult(music.musicType);
                        data.setStatus(3);
                        dataCallback(data);
                    }
                }
            } else {
                // For the same music, playback resumes only if its type is not playing: replay on
                // the local player, play on Ximalaya.
                if (!musicIsPlaying(music.musicType)) {
                    //同一首音乐未在播放时，继续播放
                    if (music.isXMLYMusic()) {
                        mXmPlayerManager.play();
                    } else {
                        mMusicPlayer.replay();
                    }
                }
                LogUtil.logE(TAG + "  播放的是同一首音乐");
            }
        }
    }

    private void switchAlbumStatistics(Music playingMusic) {
        // Closes the previous album's statistics and restarts the clock only when the album id
        // changes. A first play only starts the clock, and the same album leaves it running.
        if (mPlayingMusic != null && playingMusic.musicFromConfig != null && mPlayingMusic.musicFromConfig!= null){
            //两首歌播放的不是同一首歌，是同一首歌不需要统计
            if (playingMusic.musicFromConfig.id != mPlayingMusic.musicFromConfig.id){
                //记录上一首歌曲的播放时长
                statisticsMusicLog(mPlayingMusic);
                //记录当前歌曲的播放时间
                musicStartPlayTime = StatisticsLog.getCurrentPlayTime();
                currentTimeMillis = System.currentTimeMillis();
                LogUtil.e(TAG,"===记录切换专辑播放音乐开始的时间===："+musicStartPlayTime+"=====时间戳====："+currentTimeMillis);
            }
        } else if (mPlayingMusic == null){
            //第一次播放音乐的时候会走到这里
            musicStartPlayTime = StatisticsLog.getCurrentPlayTime();
            currentTimeMillis = System.currentTimeMillis();
            LogUtil.e(TAG,"===记录第一次播放音乐开始的时间===："+musicStartPlayTime+"=====时间戳====："+currentTimeMillis);
        }
    }

    /**
     * 喜马拉雅
     *
     * @param music 要播放的音乐
     */
    private void playXmlyMusic(Music music) {

        LogUtil.log(TAG + " playXmlyMusic response:" + playMusicOperResponse);
        // playMusicOperResponse gates requests. A call that finds it open closes it and schedules
        // a reopen in 10 s; onPlayStart or onError reopen it sooner. Calls made while it is closed
        // are ignored, so rapid repeats do not restart the list.
        if (playMusicOperResponse) {
            mHandler.removeCallbacks(mResetPlayMusicOperResponeRunnable);
            mHandler.postDelayed(mResetPlayMusicOperResponeRunnable, 10000);
            playMusicOperResponse = false;
            int trackCount = 0;
            if (null != music.xmlyTracks) {
                trackCount = music.xmlyTracks.size();
            }
            String msg = TAG + " playXmlyMusic musicType:" + music.musicType + ",trackCount:" + trackCount;
            LogUtil.log(msg);

            // The play mode is read only from a MusicFromConfigAlbum. SEQUENCE maps to list loop;
            // every other mode, or any other config type, maps to single-track loop.
            int playPosition = 0;
            if (music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
                playPosition = ((Music.MusicFromConfigAlbum) music.musicFromConfig).curPosition;
            }
            //设置播放模式\播放位置
            if (music.musicFromConfig instanceof Music.MusicFromConfigAlbum
                    && ((Music.MusicFromConfigAlbum)music.musicFromConfig).playMode == Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SEQUENCE) {
                mXmPlayerManager.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_LIST_LOOP);
            } else {
                mXmPlayerManager.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_SINGLE_LOOP);
            }

            // With no tracks nothing is played, and the gate stays closed until the ten-second
            // reset.
            if (trackCount > 0) {
                mXmPlayerManager.playList(music.xmlyTracks, playPosition);
            }
        }

    }

    /**
     * Logs an album play event and does nothing for null: type 3 for course Ximalaya music,
     * otherwise 1. Album id and album type come from mPlayingMusic. Duration is whole seconds
     * since currentTimeMillis, so 90500 ms gives 90.
     */
    private void statisticsMusicLog(Music playingMusic) {

        if(playingMusic != null){
            if(playingMusic.isCourseXimalaYaMusic){//喜马拉雅数据统计
                type = 3;
            } else{
                type = 1;
            }
            int userId = StatisticsLog.getUserId();
            //记录最后一次播放的专辑Id
            if (mPlayingMusic.musicFromConfig != null){
                musicdAlbumId= mPlayingMusic.musicFromConfig.id;
            }
            //获取音乐类型
            int albumType = StatisticsLog.getStatisticsAlbumType(mPlayingMusic);
            //获取播放时长
            long mCurrentTimeMillis = System.currentTimeMillis();
            LogUtil.e(TAG,"====当前时间戳===："+mCurrentTimeMillis+"====上一次时间戳===:"+currentTimeMillis);
            long playDurationTime = (mCurrentTimeMillis - currentTimeMillis)/1000;
            //获取助眠设备
            short sleepAidDevice = StatisticsLog.getSleepAidDevice();
            //获取细分人群
            int supportDeviceType = StatisticsLog.getSupportDeviceType();
            LogUtil.e(TAG,"===类型===："+type+"===用户id===:"+userId
                    +"====音乐开始播放的时间====:"+musicStartPlayTime);
            LogUtil.e(TAG,"===专辑id===:"+musicdAlbumId+"===音乐类型===:"+albumType
                    +"===播放时间===："+ playDurationTime+"====助眠设备===："+sleepAidDevice
                    +"====细分人群==="+":"+supportDeviceType);
            StatisticsLog.statisticsAlbumAction(type,userId,-1,1, musicStartPlayTime,musicdAlbumId
                    ,albumType, playDurationTime,sleepAidDevice,supportDeviceType);
        }
    }

    @Override
    public synchronized void musicStop(Music music) {
        LogUtil.logTemp(TAG + "----关闭音乐");
        // The interface stop always sends the 9002 callback.
        musicStop(music, true);
    }

    @Override
    public void musicStop(Music music, boolean needCallback) {
        // Statistics are logged first, even when nothing plays. The local player is then stopped,
        // while Ximalaya is only paused and the Bluetooth play mode is switched off. With nothing
        // playing, only the optional 9002 callback is sent.
        LogUtil.e(TAG,"=====musicStop===");
        //记录音乐播放统计数据结束
        statisticsMusicLog(mPlayingMusic);
        boolean res = false;
        if (!musicIsPlaying(null)) {
            if (needCallback) {
                CallbackData data = new CallbackData();
                data.setSender(sender);
                data.setType(9002);
                data.setStatus(0);
                dataCallback(data);
            }
        } else {
            // A null mPlayingMusic takes the Ximalaya branch.
            if (mPlayingMusic != null && !mPlayingMusic.isXMLYMusic()) {
                resetProgressRunnable();
                res = mMusicPlayer.stop();
            } else {
                mXmPlayerManager.pause();
                res = true;
                MusicUtils.nox2BluetoothPlayModeCtl(mService, false, null);
            }
            String msg = TAG + " musicStop:" + res + ",mIsSleepAidRun:" + mIsSleepAidRun + ",mPlayingMusic:" + mPlayingMusic;
            LogUtil.log(msg);
            // Restores the volume saved when the alarm started, with a floor of 1. The default of
            // 6 applies when nothing was saved.
            if (music != null && music.musicType == Music.MusicType.ALARM) {
                //还原系统音量
                int v = SPUtils.get("sp_key_system_volume", 6);
                if (v < 1) {
                    v = 1;
                }
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
            }


            if (needCallback) {
                CallbackData data = new CallbackData();
                data.setSender(sender);
                data.setType(9002);
                data.setStatus(0);
                dataCallback(data);
            }
            // Clears the gesture flag and marks the sleep aid as stopped, which lets
            // sleepAidResume restart it later.
            GlobalInfo.isCloseMusicFromGesture = false;
            mIsSleepAidRun = false;
        }
    }

    @Override
    public synchronized void musicPause(Music music) {
        // Acts only while something plays: it logs statistics, pauses the right player and sends
        // 9005. mIsSleepAidRun is cleared just as a stop clears it.
        if (musicIsPlaying(null)) {
            //记录音乐播放统计数据结束
            statisticsMusicLog(mPlayingMusic);
            boolean res = false;
            LogUtil.logTemp(TAG + "----暂停音乐");
            if (mPlayingMusic != null && !mPlayingMusic.isXMLYMusic()) {
                resetProgressRunnable();
                res = mMusicPlayer.pause();
            } else {
                mXmPlayerManager.pause();
                res = true;
                MusicUtils.nox2BluetoothPlayModeCtl(mService, false, null);
            }
            String msg = TAG + " musicPause:" + res + ",mIsSleepAidRun:" + mIsSleepAidRun;
            LogUtil.log(msg);
            CallbackData data = new CallbackData();
            data.setSender(sender);
            data.setType(9005);
            data.setStatus(0);
            dataCallback(data);
            GlobalInfo.isCloseMusicFromGesture = false;
            mIsSleepAidRun = false;
        }
    }

    @Override
    public void musicDownload(final SleepMusic music) {
        LogUtil.logE(TAG + "  下载音乐：" + music);
        // Without a connection, a tip is shown and nothing starts; a music already in the wait
        // list is skipped.
        if (!NetUtils.isNetworkConnected(mContext)) {
            DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
            return;
        }
        if (SleepMusic.waitDownList.contains(music)) {
            return;
        }
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Each progress update stores the value, marks the music loaded at 100 and sends a
                // 9004 callback with that music.
                music.download(mContext, new SleepMusic.ProgressListener() {
                    @Override
                    public void onProgress(SleepMusic downloadingMusic, int progress) {
                        LogUtil.logE(TAG + "  下载音乐回调：" + progress);
                        downloadingMusic.loadProgress = progress;
                        if (progress == 100) {
                            downloadingMusic.saveLoaded();
                        }
                        CallbackData data = new CallbackData();
                        data.setType(9004);
                        data.setStatus(0);
                        data.setSender(sender);
                        data.setResult(downloadingMusic);
                        dataCallback(data);
                        //下载结束后继续下载等待列表中的音乐
                        if (progress == 100 || progress == -2) {
                            // Progress 100 or -2 ends this download's turn. The next waiting music
                            // is removed under the SleepMusic class lock and downloaded with this
                            // same listener, so the wait list drains one at a time.
                            SleepMusic nextMusic = null;
                            synchronized (SleepMusic.class) {
                                if (SleepMusic.waitDownList.size() > 0) {//等待下载列表不为空
                                    nextMusic = SleepMusic.waitDownList.remove(0);
                                }
                            }
                            if (nextMusic != null) {
                                nextMusic.download(mContext, this);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void musicDelete(Music music) {
    }

    /**
     * 播放列表的歌曲设置，喜马拉雅音乐不设置本地播放列表
     *
     * @param music 音乐
     */
    @Override
    public void musicListSet(Music music) {
        // Ximalaya keeps its own playlist, so only local music sets the local list; a 9007 success
        // is sent either way.
        if (!music.isXMLYMusic()) {
            mMusicPlayer.musicListSet(music);
        }
        CallbackData data = new CallbackData();
        data.setSender(sender);
        data.setType(9007);
        data.setStatus(0);
        dataCallback(data);
    }

    @Override
    public void musicPlayModeSet(Music music) {
        //喜马拉雅播放和循环播放本地音乐有一定的区别
        boolean xmlyIsSingleLoop = false;
        // xmlyIsSingleLoop is true only for an album in SEQUENCE mode. Ximalaya then loops the
        // list and otherwise loops a single track; the local player receives the inverse value.
        if (music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            xmlyIsSingleLoop = ((Music.MusicFromConfigAlbum)music.musicFromConfig).playMode == Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SEQUENCE;
        }
        if (music.isXMLYMusic()) {
            mXmPlayerManager.setPlayMode(xmlyIsSingleLoop ? XmPlayListControl.PlayMode.PLAY_MODEL_LIST_LOOP : XmPlayListControl.PlayMode.PLAY_MODEL_SINGLE_LOOP);
        } else {
            mMusicPlayer.setPlayMode(xmlyIsSingleLoop ? false : true);
        }
        LogUtil.logE(TAG +" 保存参数   是否喜马拉雅音乐：" + music.isXMLYMusic() + "   是否循环："+xmlyIsSingleLoop);
    }

    /**
     * 设置音乐音量
     *
     * @param music 音乐
     * @param needCallback 是否回调
     * @param needSaveSystemVolume 是否保存当前系统音量
     */
    public synchronized void musicVolumeSet(Music music, boolean needCallback, boolean needSaveSystemVolume) {
        // Ignores null. Otherwise it copies the volume onto the current music and, when asked,
        // saves the current system volume first so musicStop can restore it.
        if (music == null) {
            LogUtil.logE(TAG + "  musicVolumeSet 传入空的对象");
            return;
        }
        if (mPlayingMusic != null) {
            mPlayingMusic.voloume = music.voloume;
        }


        // The stream volume is voloume times max/16, truncated: a voloume of 8 with a maximum of
        // 15 gives 7.5, set as 7.
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        //系统音量
        float v = (float) music.voloume / 16.0F * max;
        //设置音量
        int currentSystemVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        //把原始系统音量保存
        if (needSaveSystemVolume){
            SPUtils.save("sp_key_system_volume", currentSystemVolume);
        }
        LogUtil.eThrowable(TAG, "设置音量======== " + "当前系统音量:" + currentSystemVolume + "v:" + v);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) v, 0);
        String msg = TAG + " musicVolumeSet maxVolume:" + max + ",v:" + v + ",wiredHeadsetOn:" + mAudioManager.isWiredHeadsetOn();
        LogUtil.log(msg);

        if (needCallback) {
            CallbackData data = new CallbackData();
            data.setSender(sender);
            data.setType(9003);
            data.setStatus(0);
            dataCallback(data);
        }
    }

    /**
     * Uses the same scaling, but saves the system volume only for alarm music and reads it through
     * MusicUtils instead of the AudioManager.
     */
    public synchronized void musicVolumeSet(Music music, boolean needCallback) {
        if (music == null) {
            LogUtil.logE(TAG + "  musicVolumeSet 传入空的对象");
            return;
        }
        if (mPlayingMusic != null) {
            mPlayingMusic.voloume = music.voloume;
        }

        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        //系统音量
        float v = (float) music.voloume / 16.0F * max;
        //设置音量
        int currentSystemVolume = MusicUtils.getSystemVolume(mContext);
        if (music.musicType == Music.MusicType.ALARM) {
                SPUtils.save("sp_key_system_volume", currentSystemVolume);
                LogUtil.eThrowable(TAG, "保存当前音量= 用于还原==============" + currentSystemVolume);
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) v, 0);
        String msg = TAG + " musicVolumeSet maxVolume:" + max + ",v:" + v + ",wiredHeadsetOn:" + mAudioManager.isWiredHeadsetOn();
        LogUtil.log(msg);

        if (needCallback) {
            CallbackData data = new CallbackData();
            data.setSender(sender);
            data.setType(9003);
            data.setStatus(0);
            dataCallback(data);
        }
    }

    @Override
    public synchronized void musicVolumeSet(Music music) {
        // The interface variant always sends the 9003 callback.
        musicVolumeSet(music, true);
    }

    @Override
    public boolean sleepAidIsSmartStop() {
        // Smart stop is on only when a config exists and its sleepAidSmartFlag is 1.
        return mSleepConfig != null && mSleepConfig.sleepAidSmartFlag == 1;
    }

    @Override
    public synchronized boolean musicIsPlaying(Music.MusicType musicType) {
        boolean res = false;
        // With a null type, the result is true when Ximalaya plays or the local player is playing
        // or preparing. With a type, it is false unless mPlayingMusic exists with that type.
        // Ximalaya music then follows the Ximalaya player alone, and local music follows the local
        // player state.
        if (musicType == null || mPlayingMusic == null || musicType == mPlayingMusic.musicType) {
            if (musicType == null) {
                LogUtil.logE(TAG + "musicIsPlaying  喜马拉雅是否在播：" + mXmPlayerManager.isPlaying() + "   本地音乐播放状态："
                        + mMusicPlayer.getPlayState());
                if (mXmPlayerManager.isPlaying() || mMusicPlayer.getPlayState() == MusicPlayer.MusicPlayState.PLAYING
                        || mMusicPlayer.getPlayState() == MusicPlayer.MusicPlayState.PREPARE) {
                    res = true;
                }
            } else {
                if (mPlayingMusic != null && mPlayingMusic.isXMLYMusic()) {
                    //喜马拉雅音乐以喜马拉雅播放器的状态为准
                    res = mXmPlayerManager.isPlaying();
                } else if (mPlayingMusic != null && mPlayingMusic.musicType == musicType
                        && (mMusicPlayer.getPlayState() == MusicPlayer.MusicPlayState.PLAYING
                        || mMusicPlayer.getPlayState() == MusicPlayer.MusicPlayState.PREPARE)) {
                    res = true;
                }
            }
        }
        return res;
    }

    public synchronized boolean musicIsPlayingByFrom(Music.MusicFrom musicFrom) {
        boolean res = false;
        // Ximalaya sources are judged by the Ximalaya player alone. Local sources must match
        // mPlayingMusic's musicFrom and be playing or preparing.
        if (Music.isXMLYMusic(musicFrom)) {
            LogUtil.logE(TAG + "   喜马拉雅播放状态：" + mXmPlayerManager.isPlaying());
            res = mXmPlayerManager.isPlaying();
        } else {
            if (mPlayingMusic != null && mPlayingMusic.musicFrom == musicFrom
                    && (mMusicPlayer.getPlayState() == MusicPlayer.MusicPlayState.PLAYING
                    || mMusicPlayer.getPlayState() == MusicPlayer.MusicPlayState.PREPARE)) {
                res = true;
            }
        }
        return res;
    }

    /**
     * 喜马拉雅获取当前播放进度
     */
    public int getPlayCurPostion() {
        // Returns 0 when no Ximalaya manager exists.
        int curPosition = 0;
        if (null != mXmPlayerManager) {
            curPosition = mXmPlayerManager.getPlayCurrPositon();
        }
        return curPosition;
    }


    public Track getCurrSound(){
        if (null != mXmPlayerManager) {
            return (Track)mXmPlayerManager.getCurrSound();

        }
        return null;
    }

    public void clearPlayList(){
        if (mXmPlayerManager != null){
            mXmPlayerManager.resetPlayList();
        }
    }

    /**
     * Returns -1 without a manager, while getCurrentPlayingMusicIndex returns 0 in the same case.
     */
    public int getCurrentMusicIndex(){
        if (mXmPlayerManager != null){
            return mXmPlayerManager.getCurrentIndex();
        }
        return -1;
    }

    /**
     * 定时任务，检查助眠时间
     */
    public  void timeTick() {
        // While the aid runs and a scene is active, it adds the seconds since the last tick to the
        // total and compares whole minutes with the budget. For example, with a budget of 20, a
        // total of 1195 s gives 19 and continues, while 1200 s gives 20 and stops.
        if (mAlarm != null) {
            LogUtil.logTemp(TAG + "   智能闹钟:" + mAlarm + "---是否到了智能时间："+mAlarm.isAlarmRunningNow()+"---场景状态："+GlobalInfo.getSceneStatus());
        }
        //助眠时间监测
        if (mIsSleepAidRun && GlobalInfo.getSceneStatus()) {
            mTotalSleepAidTimeSecond += TimeUtill.getCurrentTimeInt() - mSleepAidTime;
            int delay = mTotalSleepAidTimeSecond / 60;
            LogUtil.logTemp(TAG + "助眠剩余时间----" + "mSleepAidCountTimeMinute:" + mSleepAidCountTimeMinute +
                                    "----" +"delay:"+delay+"----"+"助眠了多长："+mTotalSleepAidTimeSecond);
            if (mSleepAidCountTimeMinute <= delay) {
                //助眠定时结束
                sleepAidStop(true);
                StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),-1,
                        StatisticsLog.getCurrentPlayTime(),8, StatisticsLog.getSleepAidDevice()
                        ,mContext.getString(R.string.adi_sleeping_timer_stop));
                // The stop-tick broadcast is sent only when the scene's alarm device type is not
                // -1.
                if ((SceneUtils.getAlarmDeviceType(100) != -1)) {
                    mContext.sendBroadcast(new Intent("action_brocast_stop_time_tick"));
                }
            }
            // Restamped on every tick, so each interval is counted exactly once.
            mSleepAidTime = TimeUtill.getCurrentTimeInt();
        }

    }

    //手机监测助眠开始，播放音乐配置
    @Override
    public void sleepAidStart(SleepSceneConfig sleepConfig) {
        // A null config falls back to the stored scene config. After the reset, the aid is marked
        // running and the start-time-tick broadcast is sent.
        LogUtil.logTemp(TAG +"------sleepAidStart---0----"+"config:  "+sleepConfig+"   mIsSleepAidRun:  "+mIsSleepAidRun);
        if (sleepConfig == null) {
            sleepConfig = SceneUtils.getSleepSceneConfig();
        }
        String msg = TAG + " sleepAidStart config:" + sleepConfig;
        LogUtil.log(msg);
        resetSleepAidConfig(sleepConfig,false);
        mIsSleepAidRun = true;
        mContext.sendBroadcast(new Intent("action_brocast_start_time_tick"));
    }

    public void resetSleepAidConfig(SleepSceneConfig sleepConfig,boolean needCheck){

        // A null config changes nothing. A config without music only shows a tip and leaves the
        // previous config and counters in place.
        if (null == sleepConfig) {
            return;
        }
        if (sleepConfig.music == null) {
            DialogUtil.showTips(mContext, "助眠音乐未设置");
            return;
        }
        LogUtil.logTemp(TAG + "   重置手机助眠参数:" + sleepConfig);
        mSleepConfig = sleepConfig;
        //有nox2B时更新喜马拉雅播放列表
        if (mSleepConfig.music.musicFromConfig != null && mSleepConfig.music.musicFromConfig instanceof Music.MusicFromConfigAlbum
                && SceneUtils.hasNox2B()) {
            // When SceneUtils.hasNox2B() is true, an album's Ximalaya tracks are loaded into the
            // player at the album's current position.
            int playPosition = ((Music.MusicFromConfigAlbum) mSleepConfig.music.musicFromConfig).curPosition;
            if (mSleepConfig.music.xmlyTracks != null && mSleepConfig.music.xmlyTracks.size() > 0) {
                mXmPlayerManager.playList(mSleepConfig.music.xmlyTracks, playPosition);
            }
        }
        // Smart mode ignores the configured count time and uses the 45-minute maximum.
        if (mSleepConfig.sleepAidSmartFlag == 1) {
            //智能模式使用最长助眠时间
            mSleepAidCountTimeMinute = MAX_SLEEP_AID_TIME;
        } else {
            mSleepAidCountTimeMinute = mSleepConfig.sleepAidCountTime;
        }

        // The counters restart so that timeTick measures from now.
        mTotalSleepAidTimeSecond = 0;
        mSleepAidStarTime = TimeUtill.getCurrentTimeInt();
        mSleepAidTime = mSleepAidStarTime;
    }

    @Override
    public void sleepAidStop(boolean isSlowlyStop) {
        String msg = TAG + " sleepAidStop isSlowlyStop:" + isSlowlyStop + ",mIsSleepAidRun:" + mIsSleepAidRun;
        LogUtil.log(msg);
        // musicStop already sends 9002, and this then reports 8002. Zeroing the budget means
        // sleepAidResume cannot restart the aid, since no minutes remain.
        musicStop(null);
        mIsSleepAidRun = false;
        mSleepAidCountTimeMinute = 0;
        CallbackData data = new CallbackData();
        data.setSender(sender);
        data.setType(8002);
        data.setStatus(0);
        data.setResult(true);
        dataCallback(data);
    }

    @Override
    public void sleepAidPause() {
        String msg = TAG + " sleepAidPause-----------";
        LogUtil.log(msg);
        // Acts only while the aid runs: it stops the music and sets musicOpenFlag on the config
        // music. musicStop clears mIsSleepAidRun only when something was playing.
        if (sleepAidIsRunningSync()) {
            musicStop((Music) null);
            if (mSleepConfig != null && mSleepConfig.music != null) {
                mSleepConfig.music.musicOpenFlag = 1;
            }
        }
    }

    @Override
    public void sleepAidResume() {
        String msg = TAG + " sleepAidResume sceneStatus:" + GlobalInfo.getSceneStatus() + ",mIsSleepAidRun:" + mIsSleepAidRun
                + ",totalTmie:" + mTotalSleepAidTimeSecond + ",aidTime" + mSleepAidCountTimeMinute + ",mSleepConfig:" + mSleepConfig;
        LogUtil.log(msg);
        // Resumes only with a scene running, the aid stopped and minutes left. For example, a
        // total of 1500 s against a 30-minute budget gives 25, so it resumes.
        if (GlobalInfo.getSceneStatus() && !mIsSleepAidRun) {
            // mSleepAidTime is reset here, so the next timeTick does not count the paused time.
            if (mTotalSleepAidTimeSecond / 60 < mSleepAidCountTimeMinute) {
                mSleepAidTime = TimeUtill.getCurrentTimeInt();
                mIsSleepAidRun = true;
            }
        }
    }

    @Override
    public boolean sleepAidIsRunningSync() {
        return mIsSleepAidRun;
    }

    public void setSleepAidRun(boolean status) {
        mIsSleepAidRun = status;
    }

    @Override
    public void sleepAidIsRunning() {
        // Reports type 8000 with the running flag as the result.
        CallbackData data = new CallbackData();
        data.setType(8000);
        data.setStatus(0);
        data.setResult(mIsSleepAidRun);
        data.setSender(sender);
        dataCallback(data);
    }

    /**
     * 喜马拉雅获取播放列表数目
     */
    public long getPlayListSize() {
        return null != mXmPlayerManager ? mXmPlayerManager.getPlayListSize() : 0;

    }

    public List<Track> getPlayList() {
        return null != mXmPlayerManager ? mXmPlayerManager.getPlayList() : new ArrayList<Track>();
    }

    public int getCurrentPlayingMusicIndex() {
        return null != mXmPlayerManager ? mXmPlayerManager.getCurrentIndex() : 0;

    }

    public boolean hasNextMusic() {
        return null != mXmPlayerManager ? mXmPlayerManager.hasNextSound() : false;
    }

    public boolean hasPreMusic() {
        return null != mXmPlayerManager ? mXmPlayerManager.hasPreSound() : false;

    }

    @Override
    public void musicPlayPre() {
        // With no current music, the scene's current album music is adopted. Only album configs
        // move to the previous track, after which the Bluetooth play mode is switched on.
        if (null == mPlayingMusic) {
            CentralManager centralManager = SceneUtils.getCenteralManager(mContext, 100);
            mPlayingMusic = centralManager.getCurSleepAidAlbumMusic();
        }
        if (mPlayingMusic != null && mPlayingMusic.musicFromConfig instanceof Music.MusicFromConfigAlbum) {

            if (mPlayingMusic.isXMLYMusic()) {
                mXmPlayerManager.playPre();
            } else {
                mMusicPlayer.playPre();
            }
            MusicUtils.nox2BluetoothPlayModeCtl(mService, true, null);
        }

    }

    @Override
    public void musicPlayStateGet() {

    }

    @Override
    public void musicSeekTo(Music music) {
        // Skipped when nothing is current, because seekToMusicProgress reads mPlayingMusic.
        if (mPlayingMusic != null) {
            seekToMusicProgress(music);
        }
    }

    @Override
    public void musicPlayNext() {
        if (null == mPlayingMusic) {
            CentralManager centralManager = SceneUtils.getCenteralManager(mContext, 100);
            mPlayingMusic = centralManager.getCurSleepAidAlbumMusic();
        }
        if (mPlayingMusic != null && mPlayingMusic.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            if (mPlayingMusic.isXMLYMusic()) {
                Music.MusicFromConfigAlbum musicFromConfigAlbum = (Music.MusicFromConfigAlbum) mPlayingMusic.musicFromConfig;
                // The position wraps over sleepMusicList, so size 5 at index 4 goes to 0. The same
                // index is used in xmlyTracks, so both lists must share order and length.
                musicFromConfigAlbum.curPosition ++;
                musicFromConfigAlbum.curPosition %= mPlayingMusic.sleepMusicList.size();
                musicFromConfigAlbum.setCurMusicId(mPlayingMusic.sleepMusicList.get(musicFromConfigAlbum.curPosition).id);
                mXmPlayerManager.playList(mPlayingMusic.xmlyTracks, musicFromConfigAlbum.curPosition);
            } else {
                mMusicPlayer.playNext();
            }
            MusicUtils.nox2BluetoothPlayModeCtl(mService, true, null);
        } else {
            LogUtil.logE(TAG + "  播放类型不是专辑类型，不能播放下一曲");
        }

    }

    public void seekToMusicProgress(Music music){
        if (mXmPlayerManager != null) {

            if (mPlayingMusic.isXMLYMusic() ||mPlayingMusic.isCourseXimalaYaMusic) {
                LogUtil.e(TAG,"=====musicProgress====:"+ (int) music.seek);
                // Ximalaya seeks in milliseconds, so seek is multiplied by 1000. Local music
                // receives seek unchanged, and other sources are not seeked.
                mXmPlayerManager.seekTo(music.seek * 1000);
            } else if (mPlayingMusic.musicFrom == Music.MusicFrom.LOCAL) {
                LogUtil.e(TAG,"设置本地进度");
                mMusicPlayer.seekToMusic(music.seek);
            }
        }
    }

    public void musicStart() {
        // Restarts the current music through the full musicStart path; it does nothing when none
        // is set.
        if (null != mPlayingMusic) {
            musicStart(mPlayingMusic);
        }

    }

    /**
     * 获得手机服务
     * 所有APP相关操作，统一从DeviceService服务获取
     */
    private class AppServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped; the sensor fields and the queue keep their
            // values.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registers this manager with the service, takes the accelerometer from the service's
            // SensorManager and creates a new 10240-sample queue, so each reconnect replaces any
            // queued samples.
            mService = ((DeviceService.LocalBinder) service).getService();
            mService.setmAppManager(AppManager.this);
            sensorManager = (SensorManager) mService.getSystemService(Context.SENSOR_SERVICE);
            accelerometerSensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // 存储少量数据,防止OOM发生，设定容量为10K
            dataQueue = new LinkedBlockingDeque<float[]>(10240);
        }
    }

    public void connAppService() {
        LogUtil.log(TAG + " connAppService================mService:" + (mService == null));
        // Binds only when no service is held, using the application context with BIND_AUTO_CREATE
        // so the service is created if needed. Each call uses a new connection object.
        if (mService == null) {
            //先连接上手机的service，因为目前App模式不需要连接设备
            Intent serviceIntent = new Intent(mContext, DeviceService.class);
            serviceIntent.setAction(TAG);
            mContext.getApplicationContext().bindService(serviceIntent, new AppServiceConnection(), Context.BIND_AUTO_CREATE);
        }
    }
}
