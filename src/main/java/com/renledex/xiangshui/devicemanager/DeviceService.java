/*
 * Foreground service that keeps the app running under a low-importance notification and runs a
 * once-a-minute tick on the main looper between start and stop broadcasts. Each tick calls
 * AppManager.timeTick, checks phone-side scene alarms, and reconnects a disconnected sleep dot
 * while a scene is active. setmAppManager links an AppManager and registers a callback; a wake
 * report from that callback triggers an early smart-wake alarm check on the same looper. Clients
 * reach the instance through LocalBinder.
 */
package com.renledex.xiangshui.devicemanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.Calendar;

/**
 * 后台设备服务(前台服务): AppManager 绑定它并用它取传感器; 收到 start/stop_time_tick 后每分钟执行
 * AppManager.timeTick()，到点时由 AppManager.alarmStart 响手机闹钟，并在后台重连睡眠点。
 */
public class DeviceService extends Service {

    private static final String TAG = DeviceService.class.getSimpleName();
    private static final int NOTIFICATION_ID = 0x100;
    private static final String CHANNEL_ID = "device_service";
    /**
     * One minute, used both for the tick spacing and for aligning ticks to minute boundaries.
     */
    static final long TICK_PERIOD = 60 * 1000L;

    /**
     * Nox 通过 BLE 连接时为 false，此时不在后台连接睡眠点
     */
    private static boolean sConnectSleepDotEnable = true;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Because the handler is on the main looper, ticks and smart-wake checks all run on the UI
     * thread and never overlap.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AppManager mAppManager;
    /**
     * Stops repeated start broadcasts from posting a second copy of the runnable.
     */
    private boolean mTickRunning;

    public class LocalBinder extends Binder {
        public DeviceService getService() {
            return DeviceService.this;
        }
    }

    public static void setConnectSleepDotEnable(boolean enable) {
        sConnectSleepDotEnable = enable;
    }

    public void setmAppManager(AppManager appManager) {
        // The old manager is unregistered first, so replacing or clearing the manager leaves no
        // callback behind.
        if (mAppManager != null) {
            mAppManager.unRegistCallBack(mPhoneCallback);
        }
        mAppManager = appManager;
        if (appManager != null) {
            // tag 为 null，不改 AppManager 的 sender
            appManager.registCallBack(mPhoneCallback, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate so the service is foreground for its whole lifetime.
        startForeground(NOTIFICATION_ID, buildNotification());
        IntentFilter filter = new IntentFilter("action_brocast_start_time_tick");
        filter.addAction("action_brocast_stop_time_tick");
        filter.addAction("action_brocast_alarm_stop");
        registerReceiver(mTickReceiver, filter);
        LogUtil.log(TAG + " onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Removes the pending tick and the receiver before releasing the manager, undoing what
        // onCreate set up.
        stopTick();
        unregisterReceiver(mTickReceiver);
        setmAppManager(null);
        stopForeground(true);
        super.onDestroy();
    }

    private Notification buildNotification() {
        // API 26 and above needs a channel. Creating a channel that already exists has no effect.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
            return new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build();
        }
        return new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_launcher)
                .build();
    }

    /**
     * 闹钟响起时(AlarmActivity)停止计时，闹钟关闭后(action_brocast_alarm_stop)继续
     */
    private final BroadcastReceiver mTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.log(TAG + " onReceive:" + action);
            // Any action other than stop, including alarm_stop, starts the tick.
            if ("action_brocast_stop_time_tick".equals(action)) {
                stopTick();
            } else {
                startTick();
            }
        }
    };

    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            timeTick();
            // The delay is recomputed after each run, so ticks stay aligned to the minute and do
            // not drift.
            mHandler.postDelayed(this, nextTickDelay());
        }
    };

    private void startTick() {
        if (!mTickRunning) {
            mTickRunning = true;
            // The first tick waits for the next minute boundary instead of running at once.
            mHandler.postDelayed(mTickRunnable, nextTickDelay());
        }
    }

    /**
     * 下一分钟的第1秒，闹钟响铃的那一分钟不会错过
     */
    private static long nextTickDelay() {
        // If now % 60000 is 45,300, the delay is 60,000 - 45,300 + 1,000 = 15,700 ms, landing on
        // second 1 of the next minute. Exactly on a boundary it gives 61,000 ms.
        return TICK_PERIOD - System.currentTimeMillis() % TICK_PERIOD + 1000;
    }

    private void stopTick() {
        mTickRunning = false;
        mHandler.removeCallbacks(mTickRunnable);
    }

    /**
     * 每分钟: 助眠计时、手机闹钟、睡眠点重连
     */
    void timeTick() {
        if (mAppManager != null) {
            mAppManager.timeTick();
            // The alarm check needs the manager because a ringing alarm goes through alarmStart.
            checkPhoneAlarm(false);
        }
        if (sConnectSleepDotEnable && SceneUtils.hasSleepDot() && GlobalInfo.getSceneStatus()) {
            DeviceManager manager = DeviceManager.getManager(this, SceneUtils.getDevice(SceneUtils.getMonitorDeviceType(100)));
            // A reconnect happens only from DISCONNECT, so a connection attempt already under way
            // or an open connection is left alone.
            if (manager != null && manager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {
                manager.connectDevice();
            }
        }
    }

    /**
     * 场景闹钟在手机上时，今天要响且到了响铃时间(smartWake 时为智能唤醒窗口内)的闹钟交给 AppManager.alarmStart
     */
    private void checkPhoneAlarm(boolean smartWake) {
        // A value other than -1 means the alarm is held by a non-phone device, so the phone does
        // not ring it.
        if (SceneUtils.getAlarmDeviceType(100) != -1) {
            return;
        }
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (SceneAlarmClock alarm : SceneUtils.getShowAlarm(100, (short) -1)) {
            // One-time alarms skip the weekday test; repeating alarms need today enabled.
            if (!alarm.isOnceAlarm() && !alarm.isCurWeekDayEnable(today)) {
                continue;
            }
            // In smart-wake mode, only alarms with smartFlag 1 that are in their running window
            // qualify; otherwise the alarm's ring-time test decides.
            boolean ring = smartWake ? alarm.smartFlag == 1 && alarm.isAlarmRunningNow() : alarm.isAlarmCanRingNow();
            if (ring) {
                LogUtil.logTemp(TAG + " alarmStart smartWake:" + smartWake + ",alarm:" + alarm);
                mAppManager.alarmStart(alarm);
                // At most one alarm starts per check, and the first match wins.
                return;
            }
        }
    }

    /**
     * 手机监测报告醒来(10001 wakeFlag)时，智能闹钟提前响
     */
    private final BaseCallback mPhoneCallback = new BaseCallback() {
        @Override
        public void onDataCallback(CallbackData data) {
            if (data.getType() == 10001 && data.getResult() instanceof RealTimeBean
                    && ((RealTimeBean) data.getResult()).getWakeFlag() == 1) {
                // The callback may arrive off the UI thread, so the check is posted to the main
                // handler. mAppManager is checked again there because it may have been cleared in
                // the meantime.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAppManager != null) {
                            checkPhoneAlarm(true);
                        }
                    }
                });
            }
        }
    };

    /**
     * 场景不是从界面停止时(如手机监测超过16小时)，通知界面场景已结束
     */
    public void sceneStopped() {
        // The global flags are cleared before the broadcast so receivers read the stopped state.
        GlobalInfo.setSceneStatus(false);
        GlobalInfo.mStart = false;
        sendBroadcast(new Intent("action_brocast_sevice_scene_stop"));
    }
}
