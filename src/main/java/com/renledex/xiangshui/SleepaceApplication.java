/*
 * Application object that does process-wide setup in onCreate and keeps a static stack of open
 * activities. onCreate stores the singleton, creates RenderScript, preferences, version info,
 * crash handler, database helper, image loader and third-party SDKs. It also registers a receiver
 * for screen and locale broadcasts. Screen-off schedules mKillSelfRunnable on mHandler after
 * BACKGOUND_TIME_OUT, and screen-on cancels it. When the runnable fires with the screen still off
 * and shouldKillAPP agrees, every stacked activity is finished and the process exits. A locale
 * change does this at once. The stack helpers push, find, finish and unwind activities, and user
 * sex and id overrides fall back to GlobalInfo.user.
 */
package com.renledex.xiangshui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.renderscript.RenderScript;
import android.support.multidex.MultiDexApplication;
import android.view.Display;
import android.view.WindowManager;

import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.db.SleepDBHelper;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.CrashHandler;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TestModelUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.ScheduledExecutorService;

/**
 * SleepaceApplication 应用上下文
 *
 */
public class SleepaceApplication extends MultiDexApplication {
	/**
	 * Created once in onCreate and shared through this static field.
	 */
	public static RenderScript rs;

	private static SleepaceApplication instance;
	
	public static SleepaceApplication getInstance() {
		return instance;
	}

	private static final String TAG = "SleepaceApplication";

	/**
	 * 3 * 60 * 1000 = 180000 ms, three minutes.
	 */
	public static final int BACKGOUND_TIME_OUT = 3 * 60 * 1000;// 锁屏后检查是否关闭App的延时
	public SharedPreferences mSp;

	/**
	 * Codes handed out by getAPM, which builds a new array on each call.
	 */
	public static final int AM = 10000;
	public static final int PM = 10001;

	public static int[] getAPM() {
		return new int[]{AM, PM};
	}
	private CrashHandler crashHandler;

	public StringBuilder DBName;

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before any other setup, so getInstance returns this object for code run later in
		// onCreate.
		instance = this;

		rs = RenderScript.create(this);

		mSp = getSharedPreferences("sleepace_sp", Context.MODE_PRIVATE);

		GlobalInfo.appVerInfo.curVerCode = SleepUtil.getVerCode(this);
		GlobalInfo.appVerInfo.curVerName = SleepUtil.getVerName(this);

		crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		// The dot is escaped because split takes a regex; a bare "." matches every character and
		// would give an empty array.
		String[] temp = getPackageName().split("\\.");
		DBName = new StringBuilder();
		// Joins the package name parts without dots, e.g. "com.renledex.xiangshui" becomes
		// "commedicaxiangshui".
		for (int i = 0; i < temp.length; i++) {
			DBName.append(temp[i]);
		}
		helper = new SleepDBHelper(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		// Screen on and off drive the delayed self-exit check, and a locale change exits at once.
		registerReceiver(mReceiver, filter);

		initImageLoader(instance);


		initUmengShare();
		initXimalaya();

		// Display density factor; for example 2.0 on a 320 dpi screen.
		SleepaceApplication.scale = this.getResources().getDisplayMetrics().density;
		// On API 24+ this installs a VM policy with no detections enabled, replacing any earlier
		// one, so no VM violations are reported.
		if (Build.VERSION.SDK_INT >= 24) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
		}
	}

	public void checkTimezone() {
		NetUtils.executGet(this, 0, WebUrlConfig.URL_UPDATE_TIMEZONE, null);
	}

	private void initXimalaya() {
		XmPlayerManager mXimalayaManager = XmPlayerManager.getInstance(this);
		mXimalayaManager.init();
		CommonRequest ximalaya = CommonRequest.getInstanse();
		ximalaya.init(this, "YOUR_XIMALAYA_APP_SECRET");
		XmPlayerConfig.getInstance(this).setBreakpointResume(false);

	}

	private void initUmengShare() {
		UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "Sleepace", UMConfigure.DEVICE_TYPE_PHONE, "");
		PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET", "http://sns.whalecloud.com");
		PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

	}

	public void setCrashHandlerEnable(boolean enable) {
		crashHandler.setEnable(enable);
	}

	// 存放所有的activity
	private static final Stack<Activity> activityStack = new Stack<>();

	// 出堆栈
	public Activity popActivity() {
		// Takes the most recently pushed activity, and returns null instead of throwing
		// EmptyStackException when the stack is empty.
		return activityStack.isEmpty() ? null : activityStack.pop();
	}


	public boolean shouldKillAPP(Context context) {
		XmPlayerManager mXimalayaManager = null;
		// If the player lookup throws, the manager stays null and playback counts as not playing.
		try {
			mXimalayaManager = XmPlayerManager.getInstance(context);
			LogUtil.log("SleepaceApplication  shouldKillAPP 获取XmPlayerManager 实例成功");
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.log("SleepaceApplication  shouldKillAPP 获取XmPlayerManager 实例出错：" + e.getMessage());
		}
		String packeName = getPackageName();
		int pid = android.os.Process.myPid();
		String processName = SleepUtil.getProcessName(this, pid);
		LogUtil.logTemp("SleepaceApplication  场景是否开启：" + GlobalInfo.getSceneStatus() + "" +
				" 喜马拉雅音乐是否在播：" + (mXimalayaManager != null && mXimalayaManager.isPlaying()) +
				" 监测设备：" + SceneUtils.getMonitorDeviceType(100) +
				" 助眠设备：" + SceneUtils.getSleepHelpDeviceType(100) +
				" 闹钟设备：" + SceneUtils.getAlarmDeviceType(100) +
				",包名：:" + packeName + ",进程名:" + processName);
		// Only the main process, whose name equals the package name, may be killed; any other
		// process of the app returns false.
		if (!packeName.equals(processName))
			return false;

		if (mXimalayaManager != null && mXimalayaManager.isPlaying()) {
			return false;
		}
		LogUtil.eThrowable(TAG, "===GlobalInfo.APP_IS_UPGRADE==:" + GlobalInfo.APP_IS_UPGRADE);
		if (GlobalInfo.APP_IS_UPGRADE)
			return false;
		// With scenes on, a device type of -1 for monitor or alarm, a manually running sleep aid,
		// or a device firmware upgrade each keeps the app alive.
		if (GlobalInfo.getSceneStatus()) {//自动场景开启，判断是否手动关闭Nox设备
			if(SceneUtils.getMonitorDeviceType(100)==-1)
				return false;
			if(SceneUtils.getAlarmDeviceType(100)==-1)
				return false;

			if (SceneUtils.getSleepHelpDeviceType(100)==-1 && AppManager.getInstance(context).sleepAidIsRunningSync()) {//手动打开了助眠仪，不处理-
				return false;
			}

			if (GlobalInfo.BLE_DEVICE_UPGRADING)
				return false;

			LogUtil.logTemp("SleepaceApplication  shouldKillAPP 场景是否有Nox：" + SceneUtils.hasNox());
			if (SceneUtils.hasNox()) {//自动场景开启，Nox设备在自动模式下，智能闹钟在运行，不处理
				// Only the first alarm returned is checked.
				ArrayList<SceneAlarmClock> showAlarm = SceneUtils.getShowAlarm(100, SceneUtils.getSleepHelpDeviceType(100));
				LogUtil.logTemp("SleepaceApplication  shouldKillAPP 当前Nox闹钟信息：" + showAlarm);
				if (showAlarm != null && showAlarm.size() > 0) {
					SceneAlarmClock alarm = showAlarm.get(0);
					// Example: alarm 7:30 with smart flag 1 and offset 30 gives smartTime 7:00, so
					// at 7:10 the app is kept alive. With the flag off, offset is 0 and both times
					// are equal, so this check never blocks.
					int offset = 0;
					if (alarm.getSmartFlag() == 1) {//智能闹钟开，获取智能偏移时间
						offset = alarm.getSmartOffset();
					}
					Calendar now = Calendar.getInstance();
					Calendar smartTime = SceneUtils.getCalendar(alarm.startHour, alarm.startMinute - offset);
					Calendar alarmTime = SceneUtils.getCalendar(alarm.startHour, alarm.startMinute);
					if (alarmTime.after(now) && smartTime.before(now)) {
						LogUtil.logTemp("SleepaceApplication  shouldKillAPP 智能闹钟唤醒阶段不Kill APP");
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * -1 means unset; the getter then reads GlobalInfo.user.gender.
	 */
	private int sex = -1;

	/**
	 * Applies the server choice saved in the preferences (TestModelUtils.initIp).
	 */
	public void readSharedPreferences() {

		TestModelUtils test=new TestModelUtils(null);
		test.initIp();
	}

	public int getCurrentUserSex(){
		return sex == -1 ? GlobalInfo.user.gender : sex;
	}

	public void setCurrentUserSex(int gender){
		this.sex = gender;
	}

	/**
	 * 0 means unset; the getter then reads GlobalInfo.user each time.
	 */
	private int userId;
	public int getCurrentUserMemberID() {
		return userId != 0 ? userId : GlobalInfo.user.getUserId();
	}

	public void setCurrentUserMemberID(int userId) {
		// Passing 0 copies the GlobalInfo id at call time, so later changes to GlobalInfo.user are
		// not followed while the stored id is non-zero.
		if (userId == 0) {
			this.userId = GlobalInfo.user.getUserId();
		} else {
			this.userId = userId;
		}
	}

	/**
	 * Removes this instance from the stack without finishing it.
	 */
	public void popActivity(Activity activity) {
		if (activity != null) {
			LogUtil.logE("容器移除Activity:" + activity.getClass().getSimpleName());
			activityStack.remove(activity);
		}
	}

	// 查找指定类型的Activity
	public Activity popActivity(Class<? extends Activity> activity) {
		// Leaves the stack unchanged and returns the oldest entry whose class matches exactly;
		// subclasses do not match.
		if (activity != null) {
			for (Activity a : activityStack) {
				if (a.getClass().equals(activity)) {
					return a;
				}

			}
		}

		return null;
	}

	// 获取栈顶
	public Activity currentActivity() {
		return activityStack.size() > 0 ? activityStack.lastElement() : null;
	}

	// 入堆栈
	public void pushActivity(Activity activity) {
		LogUtil.logE("容器添加Activity:" + activity.getClass().getSimpleName());
		activityStack.add(activity);
	}

	// 关闭指定类型的Activity
	public void popOneActivity(Class<?> activity) {
		for (int i = 0; i < activityStack.size(); i++) {
			if (activityStack.get(i) != null) {
				if (activityStack.get(i).getClass().equals(activity)) {
					// After a removal the next element shifts down to index i, so i-- makes the
					// loop look at it again. For [A, B, B] with B, both B entries are finished.
					activityStack.remove(i).finish();
					i--;
				}
			}
		}
	}

	//返回到指定Activity
	public boolean backToActivity(Class<? extends BaseActivity> activity) {
		// Pops from the top and finishes each activity until the newest instance of the target
		// class, which is popped but not finished. If no live instance exists, it unwinds to
		// MainActivity instead, or returns false when that is absent too.
		if (isExitOneActivity(activity)) {
			while (!activityStack.isEmpty()) {
				Activity a = popActivity();
				if (a.getClass().equals(activity)) {
					return true;
				} else {
					a.finish();
				}
			}

		} else {
			if (isExitOneActivity(MainActivity.class)) {
				return backToActivity(MainActivity.class);
			}
		}
		return false;
	}

	public boolean isExitOneActivity(Class<?> activity) {
		boolean result = false;
		// Looks only at the oldest instance of the class; it returns false if that one is
		// finishing, even when a newer one is live.
		for (int i = 0; i < activityStack.size(); i++) {
			if (activityStack.get(i) != null) {
				if (activityStack.get(i).getClass().equals(activity)) {
					result = true;
					result = (result && !activityStack.get(i).isFinishing());
					break;
				}
			}
		}

		return result;
	}

	public void popAllActivity() {
		while (true) {
			// Loops until the stack is empty, popping each activity before finishing it.
			Activity activity = popActivity();
			if (activity == null) {
				break;
			}
			activity.finish();
		}
	}

	public void popAllActivityExceptOne(Class<?> cls) {
		// Pops from the top until an instance of cls is on top or the stack is empty; popped
		// activities are not finished.
		while (true) {
			Activity activity = currentActivity();
			if (activity == null) {
				break;
			}
			if (activity.getClass().equals(cls))
				return;
			popActivity(activity);
		}
	}

	public  void finishAllExceptOne(Class<?> cls) {
		// Finishes every activity except instances of cls, but leaves all of them in the stack.
		for (Activity ac : activityStack) {
			if (ac.getClass().equals(cls)) {
				continue;
			}
			if (ac != null)
				ac.finish();
		}
	}

	private Runnable mKillSelfRunnable = new Runnable() {
		public void run() {
			boolean killAPP = shouldKillAPP(SleepaceApplication.this);
			// The app is killed only if the screen is still off when the delay ends.
			killAPP = killAPP && isLockScreen;
			LogUtil.logTemp("SleepaceApplication  进入后台三分钟后,清理数据：" + killAPP + "   isLockScreen:" + isLockScreen);
			if (killAPP) {
				SleepaceApplication.getInstance().popAllActivity();
				// Activities are finished before exit so none stay in the recents stack state.
				System.exit(0);
			}
		}
	};
	/**
	 * Built without a Looper argument while the Application is constructed on the main thread, so
	 * posted runnables run on the main thread.
	 */
	public Handler mHandler = new Handler();
	ScheduledExecutorService mScheduledExecutorService;

	/**
	 * True from a SCREEN_OFF until the next SCREEN_ON.
	 */
	boolean isLockScreen;
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				synchronized (TAG) {
					LogUtil.logTemp("SleepaceApplication  加入三分钟后检查关机App机制 isLockScreen:" + isLockScreen + ",this:" + this);
					// Only the first screen-off after a screen-on schedules the check. Removing
					// before posting keeps at most one check pending.
					if (!isLockScreen) {
						isLockScreen = true;
						mHandler.removeCallbacks(mKillSelfRunnable);
						mHandler.postDelayed(mKillSelfRunnable, BACKGOUND_TIME_OUT);
					}
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				synchronized (TAG) {
					LogUtil.logTemp("SleepaceApplication  移除三分钟后检查关机App机制 isLockScreen:" + isLockScreen + ",this:" + this);
					// Cancels the pending check so a screen that comes back on within three
					// minutes never kills the app.
					if (isLockScreen) {
						isLockScreen = false;
						mHandler.removeCallbacks(mKillSelfRunnable);
					}
				}
			} else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
				// A locale change exits without consulting shouldKillAPP.
				LogUtil.logTemp("SleepaceApplication  语言变化，清理APP");
				SleepaceApplication.getInstance().popAllActivity();
				System.exit(0);
			}
		}
	};

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		LogUtil.logTemp("SleepaceApplication  内存低，App有可能被回收");
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	private void shutdownScheduled() {
		if (mScheduledExecutorService != null && !mScheduledExecutorService.isShutdown()) {
			mScheduledExecutorService.shutdown();
			mScheduledExecutorService = null;
		}
	}

	private SleepDBHelper helper;

	public SleepDBHelper getDBHelper() {
		return helper;
	}

	public void uploadWifiName(String wifiName, short deviceType, String deviceId) {
		// Each call starts a new thread; failures are printed and swallowed inside it.
		new NoxWifiThread(wifiName, deviceType, deviceId).start();
	}

	public void setWindowManager(WindowManager wm) {
		windowManager = wm;
	}

	public static WindowManager getWindowManager() {
		return windowManager;
	}

	public static float scale;

	public static float getScale() {
		return scale;
	}

	public static WindowManager windowManager;

	/**
	 * Returns {width, height} of the default display in pixels. The WindowManager is cached in the
	 * static field on first use unless setWindowManager already set it.
	 */
	public static int[] getWindowsWandH(Context ctx) {
		int[] data = new int[2];
		int width,height;
		if (windowManager == null) {
			windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		}
		Display currentDisplay = windowManager.getDefaultDisplay();
		height = currentDisplay.getHeight();
		width = currentDisplay.getWidth();
		data[0] = width;
		data[1] = height;
		return data;
	}

	public static void initImageLoader(Context context) {
		// Disk cache of 50 * 1024 * 1024 = 52428800 bytes with MD5 file names. LIFO order loads
		// the most recently requested image first, and only one size per image is kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(3).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs().build();
		ImageLoader.getInstance().init(config);
	}

	class NoxWifiThread extends Thread {
		String wifiName;
		String deviceId;
		short deviceType;

		NoxWifiThread(String wifiName, short deviceType, String deviceId) {
			this.wifiName = wifiName;
			this.deviceId = deviceId;
			this.deviceType = deviceType;
		}

		public void run() {
			super.run();
			try {
				HashMap<String, Object> data = new HashMap<>();
				data.put("wifiName", wifiName);
				// The short type is sent as text, for example 9 becomes "9".
				data.put("deviceType", String.valueOf(deviceType));
				data.put("deviceId", deviceId);
				NetUtils.post(WebUrlConfig.URL_EDIT_DEVICE_WIFI_NAME, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
