/*
 * Full-screen alarm that rings the SceneAlarmClock passed in the intent, shows the current time,
 * and offers snooze and swipe-to-close. init sets lock-screen window flags and binds views; initUI
 * then takes a wake lock, reads the clock and starts the music through CentralManager, and a
 * missing clock finishes the activity at once. One Handler drives a per-minute clock refresh, an
 * auto-snooze timer that runs after MUSIC_CONTINUE_TIME, and a one-second countdown that rings
 * again when a snooze ends. Dragging the close view more than 100 px right runs closeClockTask,
 * which stops the music, releases the wake lock, broadcasts the stop and returns to MainActivity.
 * onDestroy does the same cleanup if it has not happened yet.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.Calendar;

public class AlarmActivity extends BaseActivity {

	/**
	 * Main-thread handler that owns every timer below; closeClock and onDestroy remove their
	 * callbacks.
	 */
	private Handler handler = new Handler();
	private TextView tvHour, tvMinute, tvApm, tvTips;
	private View closeAlarmView;
	private SceneAlarmClock clock;
	/**
	 * Set once the alarm has been cleaned up, or never started, so that onDestroy skips a second
	 * closeClock.
	 */
	private boolean clockOver = false;
	private Music music = new Music();
	private Runnable mUpdateCurTimeRunnable = new Runnable() {

		@Override
		public void run() {
			setCurTime();
		}
	};
	/**
	 * Snooze seconds remaining; reset to lazy minutes × 60 before each countdown, e.g. lazy 5
	 * gives 300.
	 */
	private int greedyTime;
	private ActivityManager activityManger;
	/**
	 * True while a snooze countdown runs, so a repeated tap or the auto-snooze timer cannot start
	 * a second one.
	 */
	private boolean isGreedySleep = false;
	/**
	 * Auto-snooze: if the alarm rings for MUSIC_CONTINUE_TIME without a tap, it snoozes as if the
	 * background had been tapped.
	 */
	private Runnable mMusicStopRunnable = new Runnable() {

		@Override
		public void run() {
			greedyTime = clock.getLazy() * 60;
			onSleepClick();
		}

	};
	private CentralManager centralManager;
	public static final String EXTRA_ALARM = "extra_alarm";
	/**
	 * Resting left and top of closeAlarmView, recorded on the first touch, and the last finger x
	 * used to compute drag steps.
	 */
	private int originalX, startX, originalY;
	/**
	 * Swipe-to-close action: cleans up, then reopens MainActivity with tab extra 2 and CLEAR_TOP
	 * before finishing this screen.
	 */
	private Runnable closeClockTask = new Runnable() {

		@Override
		public void run() {
			closeClock("closeClockTask");
			Intent intent = new Intent(AlarmActivity.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("tab", 2);
			startActivity4I(intent);
			finish();
		}
	};
	private Runnable updateTimeTask = new Runnable() {

		@Override
		public void run() {
			updateGreedyTime();

		}
	};

    /**
     * Ring length before auto-snooze: 300000 + 60000 = 360000 ms, six minutes.
     */
    private static final int MUSIC_CONTINUE_TIME = 1000 * 60 * 5 + 1000 *60;
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = (int) event.getX();
                    // Only the first touch records the resting position, so later drags still snap
                    // back to the same place.
                    if (originalX == 0) {
                        originalX = (int) closeAlarmView.getX();
                        originalY = (int) closeAlarmView.getY();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    int curX = (int) event.getX();
                    int length = curX - startX;
                    // Only rightward motion moves the view. Each step adds the delta to the
                    // current x and keeps the top at originalY.
                    if (length > 0) {
                        int l, t, r, b;
                        t = originalY;
                        b = originalY + closeAlarmView.getHeight();

                        l = (int) (closeAlarmView.getX() + length);
                        r = l + closeAlarmView.getWidth();
                        closeAlarmView.layout(l, t, r, b);
                        startX = curX;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A release more than 100 px right of the start closes the alarm. Either way,
                    // the view is laid out back at its original position.
                    if (closeAlarmView.getX() - originalX > 100) {
                        // Removing first keeps two quick releases from leaving two closeClockTask
                        // posts queued.
                        handler.removeCallbacks(closeClockTask);
                        handler.post(closeClockTask);
                    }
                    int l = originalX;
                    int r = l + closeAlarmView.getWidth();
                    int t = originalY;
                    int b = originalY + closeAlarmView.getHeight();
                    closeAlarmView.layout(l, t, r, b);
                    break;
            }
            return true;
        }
    };
	private View parent;
	private PowerManager.WakeLock wakeLock;


	@Override
	public void init(Bundle savedInstanceState) {
		SPUtils.saveFlagTimestap("CLOCK_RING_TIMESTEP");

		// These window flags let the alarm appear over the lock screen, turn the display on and
		// keep it on.
		int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		getWindow().addFlags(flag);
		setContentView(R.layout.activity_alarm);
		findView();
		initListener();
		initUI();

		LogUtil.logTemp(TAG + "      闹钟初始化");
		Intent intent = new Intent("action_brocast_stop_time_tick");
		sendBroadcast(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the background snoozes; initUI attaches this listener only when the clock has a
		// snooze length.
		case R.id.parent:
			onSleepClick();
			break;
		}
	}

	public void findView() {
		parent = findViewById(R.id.parent);
		tvHour = (TextView) findViewById(R.id.tv_hour);
		tvMinute = (TextView) findViewById(R.id.tv_minute);
		tvApm = (TextView) findViewById(R.id.time_unit);
		tvTips = (TextView) findViewById(R.id.tv_tips);
		closeAlarmView = findViewById(R.id.close_alarm);
		ImageView mPic = (ImageView) findViewById(R.id.iv_alarm_pic);
		SleepUtil.MeasureIv(this, mPic, R.drawable.scene_pic_phonealarm_bg);
	}

	public void initListener() {
		closeAlarmView.setOnTouchListener(onTouchListener);
	}

	public void initUI() {

        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(//
                // 保持屏幕高亮
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK//
                        // 保持键盘可见
                        | PowerManager.FULL_WAKE_LOCK//
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        // Not reference-counted, so one release frees the lock however often updateGreedyTime
        // re-acquires it.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();


		activityManger = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		clock = (SceneAlarmClock) getIntent().getSerializableExtra(EXTRA_ALARM);
		LogUtil.log(TAG + " initUI " + String.format("clock:%s", clock));
		// No clock in the intent: the alarm is marked over so onDestroy skips closeClock for music
		// that never started, then the activity finishes.
		if (clock == null) {
			clockOver = true;
			wakeLock.release();
			finish();
		} else {
			if (clock.getLazy() > 0) {
				parent.setOnClickListener(this);
			}
			clockOver = false;
			// 显示当前时间
			setCurTime();
			// With snooze enabled the cycle is reset to 6, and startMusic decrements it before
			// each ring. Rings therefore run with cycle 5 down to 0, and only those above 0 can be
			// snoozed, which allows at most five snoozes.
			if (clock.getLazy() > 0) {
				clock.setCycle(6);
			} else {
				tvTips.setVisibility(View.GONE);
			}
			// Manager for scene 100; sleepAidStop is called on it before the alarm music starts.
			centralManager = SceneUtils.getCenteralManager(mContext, 100);
			centralManager.setSender(TAG);
			centralManager.sleepAidStop(false);

			music.musicType = Music.MusicType.ALARM;
			music.musicFrom = Music.MusicFrom.LOCAL;
			// Local alarm sound chosen by the clock's music id and volume, narrowed to short and
			// byte.
			music.musicFromConfig = new Music.MusicFromConfigLocalOther((short) clock.getMusicSeqid());
			music.voloume = (byte) clock.getVolum();
			LogUtil.log(TAG + " initUI music:" + music);
			startMusic();

			if (SceneUtils.getAlarmDeviceType(100) == -1 && GlobalInfo.getSceneStatus()) {
				GlobalInfo.mNoStartAlarmShow = false;
			}
		}
	}

    /**
     * Plays the alarm and uses up one cycle. With snooze enabled, any ring whose cycle is still ≥
     * 0 schedules the auto-snooze. On the last ring (cycle 0) the timer still fires, but
     * onSleepClick refuses, so this class does not stop the music until the alarm is closed.
     */
    private void startMusic() {
        LogUtil.logTemp(TAG + "   打开音乐");
        centralManager.musicStart(music);
        clock.setCycle(clock.getCycle() - 1);

        if (clock.getLazy() > 0 && clock.getCycle() >= 0) {
            greedyTime = clock.getLazy() * 60;
            handler.postDelayed(mMusicStopRunnable, MUSIC_CONTINUE_TIME);
        }

    }


    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only replaces the stored intent; the running alarm keeps the clock already read in
		// initUI.
		setIntent(intent);

	}

	/**
	 * Reschedules itself for the next minute. Seconds are zeroed but milliseconds are kept, so at
	 * 07:30:42.250 the next run is at 07:31:00.250, a delay of 17750 ms.
	 */
	private void setCurTime() {
		Calendar calendar = Calendar.getInstance();
		int sysHour = calendar.get(Calendar.HOUR_OF_DAY);
		int sysMinute = calendar.get(Calendar.MINUTE);

		if (DateFormat.is24HourFormat(mContext)) {
			tvApm.setVisibility(View.GONE);
			tvHour.setText(StringUtil.DF_2.format(sysHour));
		} else {
			tvApm.setVisibility(View.VISIBLE);
			if (TimeUtill.isAM(sysHour, sysMinute)) {
				tvApm.setText(R.string.am);
			} else {
				tvApm.setText(R.string.pm);
			}
			tvHour.setText(String.valueOf(TimeUtill.getHour12(sysHour)));
		}
		tvMinute.setText(StringUtil.DF_2.format(sysMinute));

		calendar.set(Calendar.SECOND, 0);
		calendar.add(Calendar.MINUTE, 1);
		long delay = calendar.getTimeInMillis() - System.currentTimeMillis();
		handler.postDelayed(mUpdateCurTimeRunnable, delay);
	}

	/**
	 * Starts a snooze only while rings remain (cycle > 0) and no countdown is running; the music
	 * stops and the countdown starts at once.
	 */
	protected void onSleepClick() {
		LogUtil.log(TAG + " sleep again-----------clock:" + clock);

        if ((clock.getCycle() > 0) && !isGreedySleep) {
            isGreedySleep = true;
            handler.removeCallbacks(mMusicStopRunnable);
            centralManager.musicStop(music);
            updateGreedyTime();
        }
	}

	/**
	 * updateTimeTask calls this once per second while greedyTime > 0; it shows -m:ss, then
	 * decrements, so 300 shows -5:00 and 299 shows -4:59. At 0 it wakes the screen, brings this
	 * task to the front and rings again.
	 */
	private void updateGreedyTime() {
		if (clock.getLazy() == 0) {
			return;
		}
		LogUtil.log(TAG + " updateGreedyTime" + String.format(" greedyTime:%d,cycle:%d", greedyTime, clock.getCycle()));
		if (greedyTime > 0) {
			int minute = greedyTime / 60;
			int second = greedyTime % 60;
			String time = getString(R.string.greedy_slee_time, "-" + minute + ":" + StringUtil.DF_2.format(second));
			tvTips.setText(time);
			greedyTime--;
			handler.postDelayed(updateTimeTask, 1000);
			return;
		}

		isGreedySleep = false;
		if (wakeLock != null) {
			wakeLock.acquire();
		}
		// Brings the alarm back over whatever the user opened during the snooze.
		activityManger.moveTaskToFront(getTaskId(), 0);
		startMusic();
		// The tip offers another snooze only if one remains.
		if (clock.getCycle() > 0) {
			tvTips.setText(R.string.click_sleep);
		} else {
			tvTips.setText(null);
		}

	}

	/**
	 * Stops both timers, broadcasts action_brocast_alarm_stop, stops the music and releases the
	 * wake lock. The wake lock reference is cleared only when the lock was held.
	 */
	private void closeClock(String from) {
		LogUtil.log(TAG + " closeClock" + String.format("---------------from:%s", from));
		handler.removeCallbacks(updateTimeTask);
		Intent intentStatus = new Intent("action_brocast_alarm_stop");
		sendBroadcast(intentStatus);
		handler.removeCallbacks(mMusicStopRunnable);
		centralManager.musicStop(music);
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
		}
		clockOver = true;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(mUpdateCurTimeRunnable);
		LogUtil.log(TAG + " onDestroy" + String.format("----------------clockOver:%b", clockOver));
		// If the activity is destroyed without a swipe, it still stops the music and releases the
		// wake lock.
		if (!clockOver) {
			closeClock("onDestroy");
		}


	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key presses are consumed on key down, so back cannot dismiss the alarm.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
