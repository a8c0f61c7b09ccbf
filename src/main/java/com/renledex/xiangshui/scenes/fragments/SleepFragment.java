/*
 * Drives the sleep-aid screen. It shows the music disc, play and volume controls, heart and breath
 * readings, an alarm countdown and the monitor device status, and it starts or stops the sleep
 * scene through CentralManager. onCreateView binds views, listeners and the broadcast receiver
 * once. Each onResume registers a volume receiver, loads animations and runs initUI, which picks
 * the pre-sleep layout or the in-scene layout from GlobalInfo.getSceneStatus() and ends in
 * notifyViewChange. The music, albumConfig and device-type fields, plus flags in GlobalInfo, are
 * shared by all the refresh methods. A worker thread computes minutes to the next alarm each
 * second and hands them to the main-thread handler for display.
 */
package com.renledex.xiangshui.scenes.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.SceneItem;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.common.receiver.SystemVolumeChangeReceiver;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.devices.activitys.SleepTimeActivity;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.activitys.ClockListActivity;
import com.renledex.xiangshui.scenes.activitys.NoxSaSleepAidSettingActivity;
import com.renledex.xiangshui.scenes.activitys.RawDataActivity;
import com.renledex.xiangshui.scenes.activitys.SleepActivity;
import com.renledex.xiangshui.scenes.activitys.SleepAidSettingActivity;
import com.renledex.xiangshui.scenes.activitys.WakeUpLightSleepAidSettingActivity;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.UpdateDefaultAlbumTask;
import com.renledex.xiangshui.scenes.view.CircleSeekBarView;
import com.renledex.xiangshui.scenes.view.DiscView;
import com.renledex.xiangshui.scenes.view.MyImageSpan;
import com.renledex.xiangshui.scenes.view.MyViewPager;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.GuideDialogUtils;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.ThreadUtils;
import com.renledex.xiangshui.utils.TimeUtill;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 描述:睡眠助手页面
 */
public class SleepFragment extends BaseFragment implements ValueAnimator.AnimatorUpdateListener {

	/**
	 * Action handled by the receiver below. Progress is redrawn from it only while music plays on
	 * the phone, because device playback progress comes from setDeviceMusicProgressInfo instead.
	 */
	public static final String BROADCAST_MUSIC_PROGRESS_UPDATE = "broadcast_music_progress_update";

	/**
	 * Tags stored on tvMonitorDevice by initMonitorDeviceView and read back in onClick to choose
	 * what a tap does. They are boxed Integers compared with equals, so the values only need to
	 * differ from each other.
	 */
	private static final Object MONITOR_TAG_NONE = 0;
	private static final Object MONITOR_TAG_NOT_CONNECTED = 1;
	private static final Object MONITOR_TAG_NOT_WORKING = 2;
	private static final Object MONITOR_TAG_WORKING = 3;

	/**
	 * Remembers the callback this instance put into the static SleepUtil slot, so onDestroyView
	 * clears the slot only while it still holds this instance's callback and not one set by
	 * another instance.
	 */
	private SleepUtil.ConfirmNoxGuideCallBack guideCallBack;
	private int timeTickCount = 0;  //时钟tick刷新闹钟提示的次数

	/**
	 * Handles the scene-stop broadcast, phone music progress updates and minute ticks. It is
	 * registered once in initListener and unregistered in onDestroyView.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The scene-stop broadcast closes the hosting SleepActivity through goBack with result
			// code 0.
			if (intent.getAction().equals("action_brocast_sevice_scene_stop")) {
				sleepActivity.goBack(0);
			} else if (intent.getAction().equals(BROADCAST_MUSIC_PROGRESS_UPDATE)){
				if (centralManager.isMusicPhonePlay()) {
                    setPhoneMusicProgressInfo();
                }
			} else if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				// Counts 0, 1 and 2 pass and are incremented, so only three minute ticks refresh
				// the alarm tips, and then the count sticks at 3. MSG_SLEEP_TIME_OVER resets it to
				// 0, which allows three more refreshes.
				if (timeTickCount <= 2) {
					timeTickCount++;
					initClockTipsView();
				}
			}

		}
	};
	private SleepActivity sleepActivity;
	private LinearLayout mLinearLayoutSleepFragment;
	private CentralManager centralManager;
	private View heartBreathLayout;
	private TextView tvHeartRate;
	private TextView tvBreathRate;
	private TextView tvClockTips;
	private Button btnStartStop;
	private ToggleButton tbPlay;
	private TextView tvMusicName;
	private TextView tvAlbumName;
	/**
	 * Read by setMusicSeekTo: once the user has paused through the toggle, the saved position is
	 * no longer pushed back to the player.
	 */
	private boolean isClickPause;//是否点击暂停
	private XmPlayerManager mXmPlayerManager;
	private ImageView ivPreMusic;
	private ImageView ivNextMusic;
	private Music music;
	private ImageView ivArom;
	private ImageView ivLight;
	private View sleepTimeLayout;
	private TextView tvSleepHour;
	private TextView tvSleepMinute;
	/**
	 * Set in initUI from music.musicFromConfig. Its curPosition is the index into
	 * music.sleepMusicList, and the uses in this class check it against the list bounds before
	 * indexing.
	 */
	private Music.MusicFromConfigAlbum albumConfig;
	private View sleepingLayout;
	private ImageView ivSleepAidSetting;
	/**
	 * Filled from SceneUtils in initUI. Raw codes such as 2, 11, 12, 23, 24, 30 and -1 select the
	 * volume scale, the settings screen, the Bluetooth and network checks and the progress
	 * display.
	 */
	private short sleepHelperDeviceType;
	private TextView tvMonitorDevice;
	/**
	 * Filled in initUI. It is compared with -1, 3, 22 and 20000 to choose alarm text, help pages,
	 * the first-start tip and the scene start path.
	 */
	private short monitorDeviceType;
	/**
	 * Loop flag for clockTask. The thread sets it true when it starts, and stopClock clears it.
	 * The handler drops countdown messages while it is false.
	 */
	private boolean isClockTaskRun;
	private DiscView mMainDv;
	private ImageView ivMusicLoading;
	private Animation loadingMusicAnim;
	private CircleSeekBarView circleSeekBarView;
	/**
	 * Non-null only while the disc rotation runs. startDiscAnim checks it so that a second
	 * animator is never created on top of a running one.
	 */
	private ValueAnimator mRotaAnim;
	/**
	 * Set by stopSleepScene when the device must connect before the stop command can be sent, and
	 * exposed through the public getter and setter below.
	 */
	private boolean mConnectedStopScene;
	private TextView mTvMusicTimeDuration;
	private ImageView mIvMusicVoiceSetting;
	private SeekBar mSeekBarMusicVoiceSelect;
	private TextView noClockLayout;
	private MyViewPager viewPager;
	private LinearLayout mLinearLayoutPreNextLight;
	/**
	 * When set, the next in-scene initUI skips resetting the heart and breath readings to "--" and
	 * then clears the flag, so readings already on screen survive one refresh.
	 */
	private boolean mUpdateUIFromWorkMode;
	/**
	 * Set in doStartSleep when the scene cannot start until the device connects. It is exposed
	 * through isConnectedStartScene and setConnectedStartScene.
	 */
	private boolean mConnectedStartScene;
	private Animation musicAlphaAnimation;
	private Animation musicAlphaPreNextLightLinearLayout;
	private Drawable monitorDeviceTipsIcon;
	/**
	 * Pixel size from R.dimen.monitor_device_icon_margin. It is used as the gap before the warning
	 * icon that initMusicNameView adds in its error state.
	 */
	private int monitroDeviceIconPadding;
	private AudioManager mAudioManager;
	private SystemVolumeChangeReceiver mVolumeReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only references and listeners are set up here. Every state-dependent text and visibility
		// is filled later by initUI from onResume, so a view created while the fragment is hidden
		// still shows current state on its next resume.
		View view = inflater.inflate(R.layout.fragment_sleep, null);
		findView(view);
		initListener();
		return view;

	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is created and registered on each resume and unregistered in onPause, so
		// each registration pairs with exactly one unregister.
		mVolumeReceiver = new SystemVolumeChangeReceiver(mActivity,mSeekBarMusicVoiceSelect);
		mVolumeReceiver.regist();
		// Must run before initUI: initUI ends in notifyViewChange, and initMusicStatusView starts
		// loadingMusicAnim, which is still null until initAnimation loads it.
		initAnimation();
		initUI();
		// initUI assigns centralManager only while the fragment is added, so it can still be null
		// here. Phone playback reads its position from the Ximalaya player, and every other case
		// reads the seek stored in the device's music.
		if (centralManager != null && centralManager.isMusicPhonePlay()) {
            setPhoneMusicProgressInfo();
        } else {
            setDeviceMusicProgressInfo();
        }
        // The RestOn guide is shown only while a scene runs. The Nox guide is shown only before a
        // scene starts, and only for users without a Nox.
        if (GlobalInfo.getSceneStatus()&&SceneUtils.hasRestOn()) {
            showRestOnGuideDialog();
        }
        LogUtil.e(TAG,"GlobalInfo.getSceneStatus():"+GlobalInfo.getSceneStatus()+"---GlobalInfo.user.hasNox():"+GlobalInfo.user.hasNox());
		if (!GlobalInfo.getSceneStatus()&&!GlobalInfo.user.hasNox()) {
			showGuideDialog();
		}

	}

	private void showRestOnGuideDialog() {
		// The flag defaults to true and is written false before the dialog shows. The guide
		// therefore appears at most once per preference store, even if the dialog is dismissed at
		// once.
		boolean isFirstInRestOn = mSp.getBoolean(SceneUtils.KEY_SP_IS_FIRSR_IN_RESTON_WAVE, true);
        if (isFirstInRestOn) {
            GuideDialogUtils guideDialog = new GuideDialogUtils(mActivity);
            mSp.edit().putBoolean(SceneUtils.KEY_SP_IS_FIRSR_IN_RESTON_WAVE, false).commit();
            // The dialog is moved up by a quarter of the display height. For example, a display
            // 1920 pixels high gives an offset of -480.
            int height = mActivity.getWindowManager().getDefaultDisplay().getHeight() / 4;
            guideDialog.showDialog(this, 0, -height, mActivity.getResources().getString(R.string.guide_app_3), R.drawable.device_pic_guideline, 1);
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the loop flag ends the countdown thread within about one second, since the
		// thread sleeps 1000 ms between checks.
		stopClock();
		// Pairs with realDataView in initUI. The real-time data view is stopped only when it could
		// have been started, that is, while a scene runs.
		if (GlobalInfo.getSceneStatus()) {
            centralManager.realDataStopView();
        }
		if (mVolumeReceiver != null) {
			mVolumeReceiver.unRegist();
		}
		if (handler != null) {
            handler.removeCallbacks(clockTask);
        }
	}

	private void findView(View root) {
		mMainDv = (DiscView) root.findViewById(R.id.music_player_main_dv);
		sleepingLayout = root.findViewById(R.id.layout_sleeping);
		heartBreathLayout = root.findViewById(R.id.layout_heart_breath);
		sleepTimeLayout = root.findViewById(R.id.layout_sleep_time);
		noClockLayout = (TextView) root.findViewById(R.id.tv_no_clock);
		tvHeartRate = (TextView) root.findViewById(R.id.tv_heart_rate);
		tvBreathRate = (TextView) root.findViewById(R.id.tv_breath_rate);
		tvSleepHour = (TextView) root.findViewById(R.id.tv_sleep_hour);
		tvSleepMinute = (TextView) root.findViewById(R.id.tv_sleep_minute);
		tvClockTips = (TextView) root.findViewById(R.id.tv_clock_tips);
		tvMonitorDevice = (TextView) root.findViewById(R.id.tv_monitor_device);
		tvMusicName = (TextView) root.findViewById(R.id.tv_music_name);
		tvAlbumName = (TextView) root.findViewById(R.id.tv_album_name);
		ivPreMusic = (ImageView) root.findViewById(R.id.iv_pre);
		ivNextMusic = (ImageView) root.findViewById(R.id.iv_next);
		ivArom = (ImageView) root.findViewById(R.id.iv_arom);
		ivLight = (ImageView) root.findViewById(R.id.iv_light);
		ivSleepAidSetting = (ImageView) root.findViewById(R.id.iv_sleep_aid_setting);
		tbPlay = (ToggleButton) root.findViewById(R.id.tb_play);
		ivMusicLoading = (ImageView) root.findViewById(R.id.iv_music_loading_anim);
		btnStartStop = (Button) root.findViewById(R.id.btn_start_stop);
		circleSeekBarView = (CircleSeekBarView) root.findViewById(R.id.music_player_circle_seekar);
		mTvMusicTimeDuration = (TextView) root.findViewById(R.id.music_time_duration);
		mIvMusicVoiceSetting = (ImageView) root.findViewById(R.id.iv_music_voice_setting);
		mLinearLayoutPreNextLight = (LinearLayout) root.findViewById(R.id.ll_pre_next_light);
		mSeekBarMusicVoiceSelect = (SeekBar) root.findViewById(R.id.select_music_sb_volume);
		mLinearLayoutSleepFragment = (LinearLayout) root.findViewById(R.id.ll_sleep_fragment);
	}

	private void initListener() {
		heartBreathLayout.setOnClickListener(this);
		noClockLayout.setOnClickListener(this);
		tvClockTips.setOnClickListener(this);
		tvMonitorDevice.setOnClickListener(this);
		tvMusicName.setOnClickListener(this);
		ivPreMusic.setOnClickListener(this);
		ivNextMusic.setOnClickListener(this);
		tbPlay.setOnCheckedChangeListener(onCheckedChangeListener);
		ivArom.setOnClickListener(this);
		ivLight.setOnClickListener(this);
		ivSleepAidSetting.setOnClickListener(this);
		btnStartStop.setOnClickListener(this);
		circleSeekBarView.setOnSeekBarChangeListener(onMusicProgressSeekBarChangeListener);
		mSeekBarMusicVoiceSelect.setOnSeekBarChangeListener(seekBarChangeListener);
		mIvMusicVoiceSetting.setOnClickListener(this);
		mLinearLayoutSleepFragment.setOnClickListener(this);
		// The guide callback is installed only when the static slot is empty. If two instances
		// exist, the first one keeps the slot until its own onDestroyView clears it.
		if (SleepUtil.confirmNoxGuideCallBack == null) {
            SleepUtil.ConfirmNoxGuideCallBack calllback = new SleepUtil.ConfirmNoxGuideCallBack() {
                @Override
                public void onConfirmCall() {
                    showGuideDialog();
                }
            };
            SleepUtil.confirmNoxGuideCallBack = calllback;
            guideCallBack = calllback;
        }
		IntentFilter filter = new IntentFilter("action_brocast_sevice_scene_stop");
		filter.addAction(BROADCAST_MUSIC_PROGRESS_UPDATE);
		// ACTION_TIME_TICK is delivered only to receivers registered in code, so registering here
		// is what drives the minute refresh of the alarm tips.
		filter.addAction(Intent.ACTION_TIME_TICK);
		mActivity.registerReceiver(receiver, filter);
	}

	/**
	 * 初始化界面
	 */
	public void initUI() {
		if (isAdded()) {
			// The cast requires the host to be SleepActivity. Any other host throws
			// ClassCastException on the first resume.
			sleepActivity = (SleepActivity) getActivity();
			centralManager = SceneUtils.getCenteralManager(mActivity, 100);
			mXmPlayerManager = XmPlayerManager.getInstance(mActivity);
			music = centralManager.getCurSleepAidAlbumMusic();// 只能是助眠的音乐
			// Falls back to an empty Music so that the rest of the fragment can dereference music
			// without null checks.
			if (music == null) {
                music = new Music();
            }
			// Makes music.musicFromConfig an album config. If it was another kind, it is replaced
			// with a new empty one, so albumConfig and music.musicFromConfig are the same object
			// after this step.
			if (music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
                albumConfig = (Music.MusicFromConfigAlbum) music.musicFromConfig;
            } else {
                albumConfig = new Music.MusicFromConfigAlbum();
                music.musicFromConfig = albumConfig;
            }
			monitorDeviceType = SceneUtils.getMonitorDeviceType(100);
			sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);
			LogUtil.log(TAG + " initUI monitorDeviceType:" + monitorDeviceType + ",sleepHelperDeviceType:" + sleepHelperDeviceType + ",connS:" + centralManager.getConnectionState());
			monitorDeviceTipsIcon = ContextCompat.getDrawable(mActivity, R.drawable.index_icon_problem);
			monitroDeviceIconPadding = getResources().getDimensionPixelSize(R.dimen.monitor_device_icon_margin);
			tvAlbumName.setText("-" + music.albumName + "-");// 专辑名字
			if (!(music.isXMLYMusic()) && !(music.isCourseXimalaYaMusic)) { // 非喜马拉雅的音乐先不显示进度条
                circleSeekBarView.setVisibility(View.INVISIBLE);
                mMainDv.setBackgroundResource(R.drawable.discovery_pic_playerbody_bg2);
                mTvMusicTimeDuration.setVisibility(View.INVISIBLE);
            }
			setMusicVoiceInfo();
			// In a running scene the disc is hidden and the readings layout is shown. Otherwise
			// the disc and the start button are shown, and the light and aroma buttons stay
			// invisible.
			if (GlobalInfo.getSceneStatus()) {// 助眠中
                mMainDv.setVisibility(View.GONE);
                sleepingLayout.setVisibility(View.VISIBLE);
                ivSleepAidSetting.setVisibility(View.VISIBLE);
                btnStartStop.setText(R.string.finish);
                if (SceneUtils.hasHeartBreathDevice()) { //有心率呼吸监测设备
                    // Starts the real-time data view. It is stopped again by realDataStopView in
                    // onPause while the scene is still running.
                    centralManager.realDataView();
                    sleepTimeLayout.setVisibility(View.GONE);
                    if (!mUpdateUIFromWorkMode) {
                        initHeartBreathView(null);
                    } else {
                        mUpdateUIFromWorkMode = false;
                    }

                    initClockTipsView();
                    initMonitorDeviceView();
                } else {
                    heartBreathLayout.setVisibility(View.GONE);
                    initClockTipsView();
                    initMonitorDeviceView();
                }
                // The light button appears with any Nox during a scene. The aroma button appears
                // only when a NoxSaw or NoxSab is present.
                if (SceneUtils.hasNox()) {
                    ivLight.setVisibility(View.VISIBLE);
                    if (SceneUtils.hasNoxSaw() || SceneUtils.hasNoxSab()) {// noxsaw noxsab有香薰
                        ivArom.setVisibility(View.VISIBLE);
                    } else {
                        ivArom.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ivLight.setVisibility(View.INVISIBLE);
                    ivArom.setVisibility(View.INVISIBLE);
                }
            } else {// 助眠开启前
                mMainDv.setVisibility(View.VISIBLE);
                sleepingLayout.setVisibility(View.GONE);
                ivSleepAidSetting.setVisibility(View.INVISIBLE);
                btnStartStop.setText(R.string.start_sleep);
                ivArom.setVisibility(View.INVISIBLE);
                ivLight.setVisibility(View.INVISIBLE);
            }
			// Runs last so that the music name, play toggle, light and aroma icons reflect the
			// music that was just loaded.
			notifyViewChange();
		}
	}

	private void setMusicVoiceInfo() {
		// With a NoxSaw the volume icon is hidden. The seek bar can still appear through its own
		// listener paths.
		if (SceneUtils.hasNoxSaw()) {
            mIvMusicVoiceSetting.setVisibility(View.INVISIBLE);
        } else {
            mIvMusicVoiceSetting.setVisibility(View.VISIBLE);
        }
		if (mSeekBarMusicVoiceSelect != null) {
			// Type 30 uses a volume scale of 0 to 21, and all other types use 0 to 16. The stored
			// or system volume is then loaded into music.voloume and onto the bar.
			if (sleepHelperDeviceType == 30) {
                mSeekBarMusicVoiceSelect.setMax(21);
            } else {
                mSeekBarMusicVoiceSelect.setMax(16);
            }
			music.voloume = getVoloume();
			LogUtil.log(TAG + " initUI voloume:" + music.voloume);
			mSeekBarMusicVoiceSelect.setProgress(music.voloume);
		}
	}

	private void showGuideDialog() {
		boolean isFirstInStartSleep = mSp.getBoolean(SceneUtils.KEY_SP_IS_FIRST_IN_START_SLEEP, true);
		if (isFirstInStartSleep) {
			GuideDialogUtils guideDialog = new GuideDialogUtils(mActivity);
			int temp;
			// guide_app_1 is chosen only when the user has a sleep helper device and SceneUtils
			// reports a real type (not -1). Both other cases use guide_app_2.
			if (GlobalInfo.user.hasSleepHelperDevice()) {
				if (SceneUtils.getSleepHelpDeviceType(100) == -1) {
					temp = R.string.guide_app_2;
				} else {
					temp = R.string.guide_app_1;
				}
			} else {
				temp = R.string.guide_app_2;
			}
			mSp.edit().putBoolean(SceneUtils.KEY_SP_IS_FIRST_IN_START_SLEEP, false).commit();
			// The dialog is shown at an offset of one third of the display height. For example, a
			// display 1920 pixels high gives 640.
			guideDialog.showDialog(this, 0, mActivity.getWindowManager().getDefaultDisplay().getHeight() / 3, mActivity.getResources().getString(temp), R.drawable.device_pic_guideline, 1);
		}
	}

	private void initClockTipsView() {
		if (isAdded()) {
			// Only the first alarm returned by SceneUtils.getShowAlarm is shown. An empty list
			// leads to the "click to set" text.
			ArrayList<SceneAlarmClock> clocks = SceneUtils.getShowAlarm(100, sleepHelperDeviceType);
			if (SceneUtils.hasHeartBreathDevice()) {
				if (clocks.size() > 0) {
					SceneAlarmClock clock = clocks.get(0);
					// An alarm with deviceType -1 while GlobalInfo.mStart is false gets the
					// restart text and the tag "restartclock". onClick ignores that tag, so
					// tapping it opens nothing.
					if (clock.deviceType == -1 && !GlobalInfo.mStart) {// 开启失败出现的闹钟，要重新开启
						tvClockTips.setText(R.string.alarm_restart);
						tvClockTips.setTag("restartclock");
					} else {
						// Monitor type 20000 shows only the alarm end time. Every other type shows
						// the full alarm range from SleepUtil.getAlarmRange.
						if (monitorDeviceType != 20000) {
							tvClockTips.setText(SleepUtil.getAlarmRange(clock));
							tvClockTips.setTag("nor");
						} else {
							tvClockTips.setText(SleepUtil.getAlarmEndTime(clock));
							tvClockTips.setTag("nor");
						}
					}
				} else {
					tvClockTips.setText(R.string.alarm_click_set);
					tvClockTips.setTag("setting");
				}
			} else {
				// Without a heart and breath device, the countdown layout takes the place of the
				// readings. That layout is swapped with noClockLayout depending on whether a
				// usable alarm exists.
				if (clocks.size() > 0) {
					SceneAlarmClock clock = clocks.get(0);
					if (clock.deviceType == -1 && !GlobalInfo.mStart) {// 开启失败出现的闹钟
						sleepTimeLayout.setVisibility(View.GONE);
						noClockLayout.setVisibility(View.VISIBLE);
						noClockLayout.setText(R.string.nox_no_alarm);
						tvClockTips.setText(R.string.alarm_restart);
						tvClockTips.setTag("restartclock");
					} else {
						sleepTimeLayout.setVisibility(View.VISIBLE);
						noClockLayout.setVisibility(View.GONE);
						// The countdown runs on a ThreadUtils worker. It loops until stopClock
						// clears isClockTaskRun and posts its text to the handler each second.
						ThreadUtils.executeNormalTask(clockTask); // 启动倒计时
						if (monitorDeviceType != 20000) {
							tvClockTips.setText(SleepUtil.getAlarmRange(clock));
							tvClockTips.setTag("nor");
						} else {
							tvClockTips.setText(SleepUtil.getAlarmEndTime(clock));
							tvClockTips.setTag("nor");
						}
					}
				} else {
					sleepTimeLayout.setVisibility(View.GONE);
					noClockLayout.setVisibility(View.VISIBLE);
					noClockLayout.setText(R.string.nox_no_alarm);
					tvClockTips.setText(R.string.alarm_click_set);
					tvClockTips.setTag("setting");
				}
			}
		}
	}

	/**
	 * 初始化检测设备显示
	 */
	public void initMonitorDeviceView() {
		if (isAdded()) {
			// A single span instance is built per call and used by whichever branch below needs
			// the warning icon.
			MyImageSpan is = new MyImageSpan(mActivity, R.drawable.index_icon_problem);
			String space = "   ";
			LogUtil.log(TAG + " initMonitorDeviceView monitorDeviceType:" + monitorDeviceType + ",connS:" + centralManager.getConnectionState());
			// The status checks run in order: no monitor device, phone monitoring, RestOn, pillow,
			// then sleep dot. The first match sets both the text and the tag, and if none match
			// the view keeps its previous text.
			if (SceneUtils.isMonitorDeviceNull()) {
				tvMonitorDevice.setText(R.string.monitor_no_start);
				tvMonitorDevice.setTag(MONITOR_TAG_NONE);
			} else if (SceneUtils.isMonitorDevicePhone()) {
				AppManager appManager = AppManager.getInstance(sleepActivity);
				if (appManager.getCollectStatus()) {
					String str = mActivity.getString(R.string.is_monitoring, getString(R.string.phone_name));
					tvMonitorDevice.setTag(MONITOR_TAG_WORKING);
					tvMonitorDevice.setText(str);
				} else {
					String str = mActivity.getString(R.string.phone_not_monitoring);
					// Three spaces are appended and the icon span covers only the last character.
					// For example, "abc" becomes "abc   " with length 6 and the span over 5..6, so
					// the icon replaces the final space and two spaces separate it from the text.
					str += space;
					int strLength = str.length();
					SpannableString ss = new SpannableString(str);
					ss.setSpan(is, strLength - 1, strLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					tvMonitorDevice.setText(ss.subSequence(0, strLength));
					tvMonitorDevice.setTag(MONITOR_TAG_NOT_WORKING);
				}
			} else if (SceneUtils.hasRestOn() ) { //reston和restonz4设备
				String pName = SleepUtil.getDeviceTypeName(monitorDeviceType);
                // With a Nox1, whether the device is reachable comes from the NoxManager's BLE
                // state. Otherwise it comes from the central connection state. The cast assumes
                // the sleep-aid manager is a NoxManager whenever hasNox1 is true.
                if (SceneUtils.hasNox1()) {
                    NoxManager noxManager = (NoxManager) centralManager.getSleepAidManager();
                    if (noxManager.isBleOnline()) {
                        if (GlobalInfo.isMonitorDeviceWorking) {
                            String str = mActivity.getString(R.string.is_monitoring, pName);
                            tvMonitorDevice.setText(str);
                            tvMonitorDevice.setTag(MONITOR_TAG_WORKING);
                        } else {
                            String str = mActivity.getString(R.string.not_monitoring, pName);
                            str += space;
                            int strLength = str.length();
                            SpannableString ss = new SpannableString(str);
                            ss.setSpan(is, strLength - 1, strLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            tvMonitorDevice.setText(ss.subSequence(0, strLength));
                            tvMonitorDevice.setTag(MONITOR_TAG_NOT_WORKING);
                        }
                    } else {
                        String str = mActivity.getString(R.string.not_connect, pName);
                        str += space;
                        int strLength = str.length();
                        SpannableString ss = new SpannableString(str);
                        ss.setSpan(is, strLength - 1, strLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        tvMonitorDevice.setText(ss.subSequence(0, strLength));
                        tvMonitorDevice.setTag(MONITOR_TAG_NOT_CONNECTED);
                        // When the monitor device is not connected, the readings are reset to "--"
                        // so values from an earlier connection do not remain on screen.
                        initHeartBreathView(null);
                    }
                } else {
                    if (centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        if (GlobalInfo.isMonitorDeviceWorking) {
                            String str = mActivity.getString(R.string.is_monitoring, pName);
                            tvMonitorDevice.setText(str);
                            tvMonitorDevice.setTag(MONITOR_TAG_WORKING);
                        } else {
                            String str = mActivity.getString(R.string.not_monitoring, pName);
                            str += space;
                            int strLength = str.length();
                            SpannableString ss = new SpannableString(str);
                            ss.setSpan(is, strLength - 1, strLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            tvMonitorDevice.setText(ss.subSequence(0, strLength));
                            tvMonitorDevice.setTag(MONITOR_TAG_NOT_WORKING);
                        }
                    } else {
                        String str = mActivity.getString(R.string.not_connect, pName);
                        str += space;
                        int strLength = str.length();
                        SpannableString ss = new SpannableString(str);
                        ss.setSpan(is, strLength - 1, strLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        tvMonitorDevice.setText(ss.subSequence(0, strLength));
                        tvMonitorDevice.setTag(MONITOR_TAG_NOT_CONNECTED);
                        initHeartBreathView(null);
                    }
                }
			} else if(SceneUtils.hasPillow()){//智能枕
                String pName = SleepUtil.getDeviceTypeName(monitorDeviceType);
                if (SceneUtils.hasNox1()) {
                    NoxManager noxManager = (NoxManager) centralManager.getSleepAidManager();
                    if (noxManager.isBleOnline()) {
                        if (GlobalInfo.isMonitorDeviceWorking) {
                            String str = mActivity.getString(R.string.is_monitoring, pName);
                            tvMonitorDevice.setText(str);
                            tvMonitorDevice.setTag(MONITOR_TAG_WORKING);
                        } else {
                            String str = mActivity.getString(R.string.not_monitoring, pName);
                            str += space;
                            int strLength = str.length();
                            SpannableString ss = new SpannableString(str);
                            ss.setSpan(is, strLength - 1, strLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            tvMonitorDevice.setText(ss.subSequence(0, strLength));
                            tvMonitorDevice.setTag(MONITOR_TAG_NOT_WORKING);
                        }
                    } else {
                        String str = mActivity.getString(R.string.not_connect, pName);
                        str += space;
                        int strLength = str.length();
                        SpannableString ss = new SpannableString(str);
                        ss.setSpan(is, strLength - 1, strLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        tvMonitorDevice.setText(ss.subSequence(0, strLength));
                        tvMonitorDevice.setTag(MONITOR_TAG_NOT_CONNECTED);
                        initHeartBreathView(null);
                    }
                } else {
                    if (centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        if (GlobalInfo.isMonitorDeviceWorking) {
                            String str = mActivity.getString(R.string.is_monitoring, pName);
                            tvMonitorDevice.setText(str);
                            tvMonitorDevice.setTag(MONITOR_TAG_WORKING);
                        } else {
                            String str = mActivity.getString(R.string.not_monitoring, pName);
                            str += space;
                            int strLength = str.length();
                            SpannableString ss = new SpannableString(str);
                            ss.setSpan(is, strLength - 1, strLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            tvMonitorDevice.setText(ss.subSequence(0, strLength));
                            tvMonitorDevice.setTag(MONITOR_TAG_NOT_WORKING);
                        }
                    } else {
                        String str = mActivity.getString(R.string.not_connect, pName);
                        str += space;
                        int strLength = str.length();
                        SpannableString ss = new SpannableString(str);
                        ss.setSpan(is, strLength - 1, strLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        tvMonitorDevice.setText(ss.subSequence(0, strLength));
                        tvMonitorDevice.setTag(MONITOR_TAG_NOT_CONNECTED);
                        initHeartBreathView(null);
                    }
                }
            }else if (SceneUtils.hasSleepDot()) {
				Device sleepDot = GlobalInfo.user.getDevice(monitorDeviceType);
				if (SceneUtils.isInSleepdotRange(sleepDot)) {
					String str = mActivity.getString(R.string.is_monitoring, SleepUtil.getDeviceTypeName(monitorDeviceType));
					tvMonitorDevice.setText(str);
					tvMonitorDevice.setTag(MONITOR_TAG_WORKING);
				} else {
					String str = mActivity.getString(R.string.not_monitoring, SleepUtil.getDeviceTypeName(monitorDeviceType));
					str += space;
					int strLength = str.length();
					SpannableString ss = new SpannableString(str);
					ss.setSpan(is, strLength - 1, strLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					tvMonitorDevice.setText(ss.subSequence(0, strLength));
					tvMonitorDevice.setTag(MONITOR_TAG_NOT_WORKING);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Views are matched by identity after the base class has handled the click, so each branch
		// covers exactly one of the listeners set in initListener.
		if (v == heartBreathLayout) {
			Intent seeRawData = new Intent(mActivity, RawDataActivity.class);
			startActivity4I(seeRawData);
		} else if (v == noClockLayout) {
			String label = noClockLayout.getText().toString();
			// The raw data screen opens only when the label shows the getting-up or pillow-leave
			// text, which initHeartBreathView sets for status 5.
			if (label.equals(getString(R.string.Getting_Up)) || label.equals(getString(R.string.pillow_leave))) {// 起床或离枕时查看原始数据
				Intent seeRawData = new Intent(mActivity, RawDataActivity.class);
				startActivity4I(seeRawData);
			}
		} else if (v == tvClockTips) {
			Object tag = v.getTag();
			// Only "setting" and "nor" open the alarm list, with request code 1034.
			// onActivityResult then refreshes the tips whatever the result.
			if ("setting".equals(tag) || "nor".equals(tag)) {
				startActivity4Result(ClockListActivity.class, 1034);
			}
		} else if (v == tvMonitorDevice) {
			Object tag = v.getTag();
			if (MONITOR_TAG_NOT_WORKING.equals(tag)) {
				// A sleep dot that is not working opens SleepTimeActivity with request 1032. An OK
				// result re-runs initMonitorDeviceView. Other device types only get a warning
				// dialog.
				if (DeviceType.isSleepDot(monitorDeviceType)) {
					Intent intent = new Intent(mActivity, SleepTimeActivity.class);
					intent.putExtra("device", GlobalInfo.user.getDevice(monitorDeviceType));
					startActivity4Result(intent, 1032);
				} else {
					DialogUtil.showWarningTips(sleepActivity, getString(R.string.monitor_restart), getString(R.string.confirm));
				}
			} else if (MONITOR_TAG_NOT_CONNECTED.equals(tag)) {
				// The help page key defaults to the RestOn page. Monitor type 22 and type 3
				// replace it with their own keys before SleepUtil.getDescUrl builds the address.
				String descUrl = "reston_connect_fail";
				if(monitorDeviceType == 22){
					descUrl = "restonz4_connect_fail";
				}else if(monitorDeviceType == 3){
					descUrl = "pillow_connect_fail";
				}
				Intent intent = new Intent(mActivity, WebViewActivity.class);
				intent.putExtra("extra_url", SleepUtil.getDescUrl(descUrl));
				intent.putExtra("extra_need_host", false);
				intent.putExtra("extra_describe_url", true);
				startActivity(intent);
			} else if (MONITOR_TAG_NONE.equals(tag)) {
				DialogUtil.showWarningTips(sleepActivity, getString(R.string.no_monitor_remind), getString(R.string.confirm));
			}
		} else if (v == tvMusicName) {
			// The tag is non-null only in the error state that initMusicNameView(false) sets with
			// "err". A normal track name is therefore not clickable.
			if (v.getTag() != null) {
				String url = DialogUtil.getConnectFialUrl(sleepHelperDeviceType);
				Intent intent = new Intent(sleepActivity, WebViewActivity.class);
				intent.putExtra("extra_describe_url", true);
				intent.putExtra("extra_url", url);
				intent.putExtra("extra_need_host", false);
				intent.putExtra("extra_show", false);
				sleepActivity.startActivity(intent);
			}
		} else if (v == ivPreMusic) {

			// The checks run in order: offline with online music gives a warning; offline with
			// local music, an empty list and phone playback asks to retry; an undownloaded phone
			// track gives a tip. Only then is the Nox status checked, and online music also needs
			// the data-usage dialog to be confirmed.
			if (!NetUtils.isNetworkConnected(mActivity) && music.isXMLYMusic()) {
                DialogUtil.showWarningTips(mActivity, getString(R.string.tips_play_online_music), getString(R.string.confirm), null);
            } else if (!NetUtils.isNetworkConnected(mActivity) && !music.isXMLYMusic() && music.sleepMusicList.size() == 0 && centralManager.isMusicPhonePlay()) {
				DialogUtil.showTips(mActivity, R.string.net_failed_try_layter);
			} else if (isShowUnloadToast()) {
				DialogUtil.showTips(mActivity, R.string.music_no_download);
			} else {
                if (SceneUtils.checkNoxStatus(mActivity, music, false)) {
                    if (music.isXMLYMusic()) {
                        DialogUtil.showTipsPlayOnlineMusic(mActivity, new DialogUtil.LiuliangOperation() {

                            @Override
                            public void onConfirm() {
                                playPreMusic();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    } else {
                        playPreMusic();
                    }
                }
			}
		} else if (v == ivNextMusic) {
			// Same gate sequence as the previous-track branch, ending in playNextMusic.
			if (!NetUtils.isNetworkConnected(mActivity) && music.isXMLYMusic()) {
                DialogUtil.showWarningTips(mActivity, getString(R.string.tips_play_online_music), getString(R.string.confirm), null);
            } else if (!NetUtils.isNetworkConnected(mActivity) && !music.isXMLYMusic() && music.sleepMusicList.size() == 0 && centralManager.isMusicPhonePlay()) {
				DialogUtil.showTips(mActivity, R.string.net_failed_try_layter);
			} else if (isShowUnloadToast()) {
				DialogUtil.showTips(mActivity, R.string.music_no_download);
			} else {
                if (SceneUtils.checkNoxStatus(mActivity, music, false)) {
                    if (music.isXMLYMusic()) {
                        DialogUtil.showTipsPlayOnlineMusic(mActivity, new DialogUtil.LiuliangOperation() {

                            @Override
                            public void onConfirm() {
                                playNextMusic();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    } else {
                        playNextMusic();
                    }
                }
			}
		} else if (v == ivArom) {
			// Aroma and light pass true to checkNoxStatus, while the music controls pass false.
			// The toggles run only when that check succeeds.
			if (SceneUtils.checkNoxStatus(mActivity, music, true)) {
                openOrCloseAroma();
                LogUtil.log(TAG + " onClick arom sleepHelperDeviceType:" + sleepHelperDeviceType);
            }
		} else if (v == ivLight) {
			if (SceneUtils.checkNoxStatus(mActivity, music, true)) {
                LogUtil.log(TAG + " onClick light sleepHelperDeviceType:" + sleepHelperDeviceType + ",mIsLightOpen:" + GlobalInfo.mIsLightOpen);
                openOrCloseLight();
            }
		} else if (v == ivSleepAidSetting) {
			// Types 24 and 23 open the NoxSa settings screen and type 30 opens the wake-up light
			// screen. Everything else opens the generic screen, and extra_light_type 1 is passed
			// to the NoxSa and generic screens only.
			if (sleepHelperDeviceType == 24 || sleepHelperDeviceType == 23) {
				Intent intent = new Intent(sleepActivity, NoxSaSleepAidSettingActivity.class);
				intent.putExtra("extra_light_type", 1);
				startActivity(intent);
			} else if (sleepHelperDeviceType == 30) {//智能床头灯
				Intent intent = new Intent(sleepActivity, WakeUpLightSleepAidSettingActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(sleepActivity, SleepAidSettingActivity.class);
				intent.putExtra("extra_light_type", 1);
				startActivity(intent);
			}
		} else if (v == btnStartStop) {
			if (GlobalInfo.getSceneStatus()) {// 助眠中,停止
                doStopSleep();
            } else {// 助眠前,开启
				// A press on the button always clears the auto-start flag. That lets doStartSleep
				// show the one-time phone placement tip, which it skips for automatic starts.
				GlobalInfo.setSceneAutoStart(false);
                doStartSleep();
            }
		}
		else if (v == mIvMusicVoiceSetting) {
			// Showing the bar schedules an automatic hide after 3 seconds. Hiding cancels that
			// message and starts the fade. The icon stays unclickable until the animation chain in
			// initAnimation makes it clickable again.
			if (mSeekBarMusicVoiceSelect.getVisibility() == View.INVISIBLE) {
				mSeekBarMusicVoiceSelect.setVisibility(View.VISIBLE );
				mLinearLayoutPreNextLight.setVisibility(View.INVISIBLE);
				sendHandlerHideMusicVoiceSelect(true);
			} else {
				sendHandlerHideMusicVoiceSelect(false);
				mIvMusicVoiceSetting.setClickable(false);
				mSeekBarMusicVoiceSelect.startAnimation(musicAlphaAnimation);
			}
		}
		else if (v == mLinearLayoutSleepFragment) {
			// A tap on the page background fades out the volume bar when it is visible. The fade's
			// end listener then restores the controls row.
			mLinearLayoutSleepFragment.setClickable(false);
			if (mSeekBarMusicVoiceSelect.getVisibility() == View.VISIBLE) {
				mSeekBarMusicVoiceSelect.startAnimation(musicAlphaAnimation);
			}
		}
	}

	/**
	 * 是否显示未下载音乐提示
	 */
	private boolean isShowUnloadToast() {
		// Returns true only for non-online album music whose current index is inside the list,
		// whose track is not loaded, and whose play way is PHONE. For example, index 2 in a list
		// of 5 with an unloaded track on the phone gives true.
		if (music != null && !music.isXMLYMusic() && music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
			Music.MusicFromConfigAlbum config = (Music.MusicFromConfigAlbum) music.musicFromConfig;
			if (music.sleepMusicList.size() > config.curPosition && config.curPosition >= 0) {
				SleepMusic sleepMusic = music.sleepMusicList.get(config.curPosition);
				if (!sleepMusic.isLoaded() && music.playWay == Music.PlayWay.PHONE)
					return true;
			}
		}
		return false;
	}

	private void sendHandlerHideMusicVoiceSelect(boolean isSendHandlerMessage) {
		if (isSendHandlerMessage) {
            // MSG_HIDE_VOICE_ICON arrives 3000 ms later unless a new touch removes it first. The
            // handler fades the bar only if it is still visible.
            handler.sendEmptyMessageDelayed(MSG_HIDE_VOICE_ICON, 3000);
        } else {
            handler.removeMessages(MSG_HIDE_VOICE_ICON);
        }
	}

	private byte getVoloume() {
		byte volume;
		// When the phone is the sleep-aid manager, the system music volume is read and mapped.
		// Otherwise the stored sleep-helper volume is used, with 6 as the default.
		if (centralManager.getSleepAidManager() instanceof AppManager) {//如果是手机就取手机音量
			volume = getSystemVoloume();
		} else {
			volume = SPUtils.get("sp_key_sleephelper_volume", 6).byteValue();
		}
		return volume;
	}

	private byte getSystemVoloume() {
		mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Maps the system music stream onto this app's volume scale. Example: 7 of 15 gives
		// 7*16/15+1 = 8, and a muted stream gives 1; full volume stays at 16. The result is also
		// saved as the stored sleep-helper volume.
		int volume = Math.min(16, (curVolume * 16) / maxVolume + 1);
		LogUtil.logE(TAG +"  当前系统音量：" + volume);
		SPUtils.save("sp_key_sleephelper_volume", volume);
		return (byte) volume;
	}

	public void doStopSleep() {
		if (isAdded()) {
			// Without a Nox, a heart and breath device or sleep dot with Bluetooth off first
			// triggers the system request to enable Bluetooth (request 2457). The stop does not
			// proceed in that case.
			if (!SceneUtils.hasNox() && (SceneUtils.hasHeartBreathDevice() || SceneUtils.hasSleepDot()) && !BluetoothUtil.isBluetoothEnabled()) {
				Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enabler, 2457);
			} else if (!SceneUtils.hasNox1() || (SceneUtils.getMonitorDeviceType(100) == -1) || SceneUtils.checkNoxStatus(mActivity, null, false)) {
				// If a Nox1 is offline and there is no monitor device, a confirm dialog must be
				// accepted before stopSleepScene runs. Cancelling leaves the scene running.
				if(SceneUtils.hasNox1()&&GlobalInfo.getsSleepHelperDeviceLineState() == 0 && monitorDeviceType == -1){
					DialogUtil.showWarningTips(sleepActivity, getString(R.string.nox_no_ambient), getString(R.string.confirm),getString(R.string.cancel),new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							stopSleepScene();
						}
					},null);
				}else{
					stopSleepScene();
				}
			}
		}
	}

	public void doStartSleep() {
		if (isAdded()) {
            // On the first manual start without a monitor device, the phone placement tip is shown
            // once and the start is abandoned. The next press continues normally because the flag
            // is now false.
            if (!GlobalInfo.isSceneAutoStart()) {
                boolean isFirstClick = mSp.getBoolean("is_first_time", true);
                if (isFirstClick && (monitorDeviceType == -1)) {
                    mSp.edit().putBoolean("is_first_time", false).commit();
                    DialogUtil.showSucceDialog(mActivity, R.drawable.scene_pic_phone_placephone, getString(R.string.phone_put_way), getString(R.string.phone_put_way_tips));
                    return;
                }
            }

            // Bluetooth is required for helper types 11 and 24, and for any helper except type 2
            // when a heart and breath device is present. If it is off, the system enable request
            // replaces the start.
            if ((sleepHelperDeviceType == 11 || sleepHelperDeviceType == 24 || (sleepHelperDeviceType != 2 && SceneUtils.hasHeartBreathDevice()))
                    && !BluetoothUtil.isBluetoothEnabled()) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enabler, 2457);
            } else if (!NetUtils.isNetworkConnected(mActivity) && sleepHelperDeviceType == 2 && (SceneUtils.hasHeartBreathDevice() || SceneUtils.hasSleepDot())) {
                DialogUtil.showTips(mActivity, R.string.net_failed_try_layter);
            } else if (SceneUtils.hasNox1() && GlobalInfo.getsSleepHelperDeviceLineState() == 0 && (SceneUtils.hasHeartBreathDevice() || SceneUtils.hasSleepDot())) {
                DialogUtil.showConnectFailDialg(sleepHelperDeviceType, mActivity);
            } else {
                // The update check uses the sleep helper type unless that is -1 or 20000, in which
                // case the monitor type is used. A pending update stops the start.
                short dType = sleepHelperDeviceType;
                if (dType == -1 || dType == 20000) {
                    dType = monitorDeviceType;
                }
                if (CheckUpdateUtil.checkUpdate(mActivity, dType)) {// 展示升级
                    return;
                }
                // For helper type 2 with online music or phone music playing, the user must agree
                // to switch. On yes, music is rewritten to the default scene album played on the
                // device, the name is refreshed, and doStartSleep runs again with the rewritten
                // music.
                if (sleepHelperDeviceType == 2 && (music.isXMLYMusic() || AppManager.getInstance(mActivity).musicIsPlaying(null))) {// 要开启的是Nox
                    DialogBean dialogBean = new DialogBean();
                    dialogBean.setBtnLeftName(getString(R.string.no));
                    dialogBean.setBtnRightName(getString(R.string.yes));
                    dialogBean.setTitle(getString(R.string.title_sleepaid_nox_music));
                    String tempTips = getString(R.string.Nox1_no_xmla_detail1);
                    String placeHolderName = SleepUtil.appNamePlaceHolder(mActivity, tempTips);
                    dialogBean.setContent(placeHolderName);
                    UnifiedButtonListender listener = new UnifiedButtonListender() {
                        @Override
                        public void leftButton(CommonDialog dialog) {

                        }

                        @Override
                        public void rightButton(CommonDialog dialog) {
                            // Records whether phone music was playing before clearPlayingMusic
                            // stops it. The value 1 or 0 is stored as musicOpenFlag.
                            final byte musicOpenFlag = (byte) (AppManager.getInstance(mActivity).musicIsPlaying(null) ? 1 : 0);
                            AppManager.getInstance(mActivity).clearPlayingMusic();
                            final SceneItem sceneItem = SceneUtils.getDefaultSceneItem();
                            music.musicOpenFlag = musicOpenFlag;
                            music.voloume = (byte) SPUtils.get("sp_key_sleephelper_volume", 6).intValue();
                            music.albumName = sceneItem.albumName;
                            music.musicFrom = Music.MusicFrom.SLEEPACE_ALBUM;
                            music.albumImgUrl = sceneItem.playerPageBgUrl;
                            music.trackImgUrl = sceneItem.indexPageImgUrl;
                            music.musicFromConfig = music.getMusicFromConfig((int) sceneItem.albumId);
                            music.description = sceneItem.description;
                            music.sleepMusicList.clear();
                            music.xmlyTracks.clear();
                            music.playWay = Music.PlayWay.DEVICE;
                            music.setSoundLightFlag((byte) -1);
                            music.isLoading = false;
                            music.isCourseXimalaYaMusic = false;
                            initMusicNameView(true);
                            sleepActivity.setNeedResetMusicList(true);
                            doStartSleep();
                        }
                    };
                    DialogUtil.showUnifiedDialog(mActivity, dialogBean, listener, true);// 展示是否要停止播放提示框
                } else {
                    GlobalInfo.isCloseMusicFromGesture = false;
                    SleepSceneConfig config = SceneUtils.getSleepSceneConfig();
                    LogUtil.e(TAG, "=====SleepFragment config===:" + config);
                    //灯光开关
                    if (centralManager.getSleepAidManager() instanceof INoxManager) {
                        LogUtil.e(TAG, "music.soundLightFlag:" + music.getSoundLightFlag());
                        NoxWorkMode noxWorkMode = GlobalInfo.noxWorkMode;
                        // On a Nox2W, a sound-and-light album (from the work mode or the music
                        // flag) sets the light flag to -1. Every other case uses the stored
                        // key_light_flag preference, which defaults to 1.
                        if (((noxWorkMode != null && noxWorkMode.isShengguangAlbum == 1) || music.getSoundLightFlag() == 1) && SceneUtils.hasNox2W()) {
                            LogUtil.e(TAG, "声光专辑开始睡觉");
                            if (config.light != null) {
                                config.light.lightFlag = -1; //声光专辑
                            }
                        } else {
                            LogUtil.e(TAG, "非声光专辑开始睡觉");
                            int lightFlag = SPUtils.getWithUserId("key_light_flag", 1).intValue();
                            LogUtil.log(TAG + " doStartSleep lightFlag:" + lightFlag);
                            if (config.light != null) {
                                config.light.lightFlag = (byte) lightFlag;
                            }
                        }
                    }
                    // The response flag is cleared here for the direct start paths. Only the
                    // connect-first path below sets it back to true.
                    SleepActivity.setStartSleepResponse(false);
                    config.music = music;

                    // The album is recorded only when it is a Sleepace album that differs from
                    // HomeFragment.startedAlbumId. The id is saved under a key built from the
                    // helper type, for example "default_album_id_2", and UpdateDefaultAlbumTask is
                    // started.
                    if (SceneUtils.isSleepaceAlbum(config.music.musicFromConfig.id) && HomeFragment.startedAlbumId != config.music.musicFromConfig.id) {
                        HomeFragment.startedAlbumId = config.music.musicFromConfig.id;
                        // This local shadows the field and is read fresh from SceneUtils, so the
                        // saved key follows the current helper type.
                        short sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);
                        String key = "default_album_id_" + sleepHelperDeviceType;
                        LogUtil.log(TAG + " doStartSleep key:" + key+",albumId:"+HomeFragment.startedAlbumId);
                        SPUtils.saveWithUserId(key, HomeFragment.startedAlbumId);
                        new UpdateDefaultAlbumTask(HomeFragment.startedAlbumId).execute();
                    }
                    LogUtil.log(TAG + " startscene connS:" + centralManager.getConnectionState() + ",sleepHelperDeviceLineState:" + GlobalInfo.getsSleepHelperDeviceLineState() + ",config:" + config);
                    CONNECTION_STATE connectionState = centralManager.getConnectionState();
                    // There are three paths. When connected, the scene starts now. When there is
                    // no monitor device but a Nox, or no heart and breath device and no helper,
                    // the scene starts now and a Nox is also connected. Otherwise the device is
                    // connected first and mConnectedStartScene marks the pending start.
                    if (connectionState == CONNECTION_STATE.CONNECTED) {
                        showLoading();
                        centralManager.sceneStart(100, false, config);
                    } else if ((monitorDeviceType == -1 && SceneUtils.hasNox()) || (!SceneUtils.hasHeartBreathDevice() && sleepHelperDeviceType == -1)) {
                        showLoading();
                        centralManager.sceneStart(100, false, config);
                        if (SceneUtils.hasNox()) {
                            centralManager.connectDevice();
                        }
                    } else {
                        mConnectedStartScene = true;
                        SleepActivity.setStartSleepResponse(true);
                        showLoading();
                        centralManager.connectDevice();
                    }
                }
            }
		}
	}

	private void stopSleepScene() {
		showLoading();
		// The stop waits for a connection when the device is disconnected and there is either no
		// Nox or a monitor device. A disconnected Nox-only setup gets sceneStop at once.
		if (centralManager.getConnectionState() != CONNECTION_STATE.CONNECTED && (!SceneUtils.hasNox() || (SceneUtils.getMonitorDeviceType(100) != -1))) {
            centralManager.connectDevice();
            setConnectedStopScene(true);
        } else {
            centralManager.sceneStop(100);
        }
	}
	/**
	 * Exposes the flag that stopSleepScene sets when the stop is waiting for a connection. The
	 * setter below is the only way to clear it.
	 */
	public boolean isConnectedStopScene() {
		return mConnectedStopScene;
	}

	public void setConnectedStopScene(boolean connectedStopScene) {
		mConnectedStopScene = connectedStopScene;
	}

	public boolean isConnectedStartScene() {
		return mConnectedStartScene;
	}

	public void setConnectedStartScene(boolean mConnectedStartScene) {
		this.mConnectedStartScene = mConnectedStartScene;
	}

	private void playNextMusic() {
		// Delegates the track change to CentralManager. The gating in onClick has already run by
		// this point.
		centralManager.musicPlayNext();
	}

	private void playPreMusic() {
		centralManager.musicPlayPre();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.log(TAG + " onActivityResult req:" + requestCode + ",res:" + resultCode);
		// Request 1032 comes from the sleep dot time screen and refreshes the monitor status only
		// on RESULT_OK. Request 1034 comes from the alarm list and always refreshes the tips.
		if (requestCode == 1032) {
			if (resultCode == Activity.RESULT_OK) {
                initMonitorDeviceView();
            }
		} else if (requestCode == 1034) {
			initClockTipsView();
		}
	}

	private boolean isAromaOpen() {
		// True only when a work mode is known and its aromatherapy speed is set to something other
		// than CLOSE. A missing work mode counts as closed.
		return GlobalInfo.noxWorkMode != null && GlobalInfo.noxWorkMode.aromatherapySpeed != null && GlobalInfo.noxWorkMode.aromatherapySpeed != INoxManager.AromatherapySpeed.CLOSE;
	}

	private void openOrCloseAroma() {
		if (centralManager.getSleepAidManager() instanceof INoxManager) {
			INoxManager noxManager = (INoxManager) centralManager.getSleepAidManager();
			SleepSceneConfig config = centralManager.getCurSleepConfig();
			// A toggle needs the current sleep config with a speed, because reopening reuses
			// config.aromatherapySpeed. The icon and tip change right away, without waiting for a
			// device reply.
			if (config != null && config.aromatherapySpeed != null) {
				boolean isAromaOpen = isAromaOpen();
				LogUtil.log(TAG + " openOrCloseAroma isOpen:" + isAromaOpen + ",speed:" + config.aromatherapySpeed);
				if (isAromaOpen) {
					noxManager.aromatherapyStop(INoxManager.SleepAidCtrlMode.SLEEPAID);
					setAromaViewStatus(false);
					DialogUtil.showTips(mActivity, R.string.aroma_off);
				} else {
					noxManager.aromatherapyStart(INoxManager.SleepAidCtrlMode.SLEEPAID, config.aromatherapySpeed);
					setAromaViewStatus(true);
					DialogUtil.showTips(mActivity, R.string.aroma_on);
				}
			}
		}
	}

	private void openOrCloseLight() {
		if (centralManager.getSleepAidManager() instanceof INoxManager) {
			INoxManager noxManager = (INoxManager) centralManager.getSleepAidManager();
			SleepSceneConfig config = centralManager.getCurSleepConfig();
			if (config != null && config.light != null) {
				// Commands from this screen always use SLEEPAID control mode. Opening forces
				// lightFlag to 1 in the shared config object. The icon is not changed here:
				// notifyViewChange later draws it from GlobalInfo.mIsLightOpen.
				config.light.ctrlMode = INoxManager.SleepAidCtrlMode.SLEEPAID;
				if (GlobalInfo.mIsLightOpen) {
                    noxManager.lightClose(config.light);
                } else {
					config.light.lightFlag = 1;
                    noxManager.lightOpen(config.light);
                }
			}
		}
	}

	public void initHeartBreathView(RealTimeBean realTimeBean) {
		if (isAdded()) {
            // A reading with device state 2 leaves the view unchanged. A null reading or status 1
            // shows "--". Status 5 shows the leave text. Any other status shows the numbers; for
            // example, status 3 with heart rate 62 and breath rate 14 shows "62" and "14".
            if (realTimeBean == null || realTimeBean.getDeviceState() != 2) {
                if (realTimeBean != null && realTimeBean.getStatus() != 1) {
                    if (realTimeBean.getStatus() == 5) {
                        noClockLayout.setVisibility(View.VISIBLE);
                        heartBreathLayout.setVisibility(View.GONE);
                        // Monitor type 3 uses the pillow-leave wording. All other types use the
                        // getting-up wording, and onClick looks for both texts.
                        if (monitorDeviceType == 3) {
                            noClockLayout.setText(R.string.pillow_leave);
                        } else {
                            noClockLayout.setText(R.string.Getting_Up);
                        }
                    } else {
                        heartBreathLayout.setVisibility(View.VISIBLE);
                        noClockLayout.setVisibility(View.GONE);
                        tvHeartRate.setText(realTimeBean.getHeartRate() + "");
                        tvBreathRate.setText(realTimeBean.getBreathRate() + "");
                    }
                } else {
                    heartBreathLayout.setVisibility(View.VISIBLE);
                    noClockLayout.setVisibility(View.GONE);
                    tvHeartRate.setText("--");
                    tvBreathRate.setText("--");
                }
            }
		}
	}

	private static final int MSG_UPDATE_LEFT_SLEEP_TIME = 4;
	private static final int MSG_SLEEP_TIME_OVER = 5;
	private static final int MSG_HIDE_VOICE_ICON = 6;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
	 * clockTask runs on a worker and only posts here, so the TextViews are touched on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_UPDATE_LEFT_SLEEP_TIME:
					if (isClockTaskRun) {
						// The text from TimeUtill.formatMinute is split on ':' into hour and
						// minute parts, so that format must contain a colon.
						String[] ss = msg.obj.toString().split(":");
						tvSleepHour.setText(ss[0]);
						tvSleepMinute.setText(ss[1]);
					}
					break;
				case MSG_SLEEP_TIME_OVER:
					if (isClockTaskRun) {
						// Reaching zero stops the loop, shows 0 and 0, and resets timeTickCount so
						// the next minute ticks refresh the alarm tips again.
						stopClock();
						tvSleepHour.setText("0");
						tvSleepMinute.setText("0");
						timeTickCount = 0;
					}
					break;
				case MSG_HIDE_VOICE_ICON:
					if (mSeekBarMusicVoiceSelect != null && mSeekBarMusicVoiceSelect.getVisibility() == View.VISIBLE) {
						mSeekBarMusicVoiceSelect.startAnimation(musicAlphaAnimation);
					}
					break;

			}
		}
	};

	protected void stopClock() {
		isClockTaskRun = false;
	}

	private Runnable clockTask = new Runnable() {// 显示闹钟倒计时线程
		@Override
		public void run() {
			// The flag is set inside the thread. A stopClock call that arrives before the thread
			// starts is therefore overwritten, and the loop runs anyway.
			isClockTaskRun = true;
			while (isClockTaskRun) {
				int leaveMinute = getClockLeaveTime();
				// With a running scene, helper type 2 and a work mode whose sleepAidStatus and
				// sleepAidLeave are 0 and alarmStatus is 2, the countdown is forced to zero.
				if (GlobalInfo.getSceneStatus() && (sleepHelperDeviceType == 2 && GlobalInfo.noxWorkMode != null && GlobalInfo.noxWorkMode.sleepAidStatus == 0)
						&& GlobalInfo.noxWorkMode.sleepAidLeave == 0 && GlobalInfo.noxWorkMode.alarmStatus == 2) {
                    leaveMinute = 0;//关闭闹钟
                }
				// A result of -1 (no alarm) is clamped to 0, so it ends the countdown the same way
				// as an alarm that is due.
				if (leaveMinute < 0) {
                    leaveMinute = 0;
                }
				if (leaveMinute == 0) {
					handler.sendEmptyMessage(MSG_SLEEP_TIME_OVER);// 发送结束
				} else {
					// Minutes are split into hours and remainder. For example, 125 gives h = 2 and
					// m = 5 for formatMinute.
					int h = leaveMinute / 60;
					int m = leaveMinute % 60;
					Message message = handler.obtainMessage(MSG_UPDATE_LEFT_SLEEP_TIME, TimeUtill.formatMinute(h, m));
					handler.sendMessage(message);
				}
				// One computation per second. This interval also bounds how long the thread keeps
				// running after stopClock.
				SystemClock.sleep(1000);
			}
		}
	};

	protected int getClockLeaveTime() {
		ArrayList<SceneAlarmClock> clocks = SceneUtils.getShowAlarm(100, sleepHelperDeviceType);
		SceneAlarmClock smartClock = null;
		if (clocks.size() > 0) {
            smartClock = clocks.get(0);
        }
		long time;
		if (smartClock == null) {
            return -1;
        } else {
			// Both calendars are truncated to the minute. cal1 is now, and cal2 is today at the
			// alarm's hour and minute, so their difference is whole minutes until the alarm time,
			// which may be negative.
			Calendar cal1 = TimeUtill.getCalendar(-100);
			Calendar cal2 = TimeUtill.getCalendar(-100);
			cal1.set(Calendar.SECOND, 0);
			cal1.set(Calendar.MILLISECOND, 0);

			cal2.set(Calendar.SECOND, 0);
			cal2.set(Calendar.MILLISECOND, 0);
			cal2.set(Calendar.HOUR_OF_DAY, smartClock.getHour());
			cal2.set(Calendar.MINUTE, smartClock.getMinute());
			time = cal2.getTimeInMillis() - cal1.getTimeInMillis();
			if (!smartClock.isOnceAlarm()) {
				int week = TimeUtill.getWeekIndex(cal2);
				// On a day the repeat mask does not include, the search moves forward through the
				// later weekday indexes of this week and then wraps to the earlier ones. For
				// example, on index 5 with only index 1 set, the forward pass finds nothing and
				// the wrap adds 1 - 5 + 7 = 3 days.
				if (smartClock.getWeekRepeat()[week] != 1) {// 当天没闹钟
					time = 0;
					int w = week + 1;
					if (w >= 7) {
                        w = 0;
                    }
					int day = 0;
					// The day counts the steps ahead of today. When week is 6, w starts at 0 and
					// the first step is still one day ahead.
					for (; w < 7; w++) {
						day++;
						if (smartClock.getWeekRepeat()[w] == 1) {
							cal2.add(Calendar.DATE, day);
							time = cal2.getTimeInMillis() - cal1.getTimeInMillis();
							break;

						}
					}
					if (time == 0) {// 前面没有就到下周去找
						for (w = 0; w < week; w++) {
							day--;
							if (smartClock.getWeekRepeat()[w] == 1) {
								cal2.add(Calendar.DATE, w - week + 7);
								time = cal2.getTimeInMillis() - cal1.getTimeInMillis();
								break;
							}
						}
					}
				} else {// 当天有闹钟
					// Today's alarm time has already passed, so the next repeat day is searched.
					// The wrap loop here includes today's own index, which means next week's same
					// day can match with +7 days.
					if (time < 0) {
						time = 0;
						int w = week + 1;
						if (w >= 7) {
                            w = 0;
                        }
						int day = 0;
						for (; w < 7; w++) {
							day++;
							if (smartClock.getWeekRepeat()[w] == 1) {
								cal2.add(Calendar.DATE, day);
								time = cal2.getTimeInMillis() - cal1.getTimeInMillis();
								break;
							}
						}
						if (time == 0) {// 前面没有就到第二周找
							// For example, with an alarm at 07:00, now 23:00 and only today's
							// index set, the forward pass finds nothing. Here w equals week, so 7
							// days are added, giving 168 - 16 = 152 hours, that is 9120 minutes.
							for (w = 0; w <= week; w++) {
								day--;
								if (smartClock.getWeekRepeat()[w] == 1) {
									cal2.add(Calendar.DATE, w - week + 7);
									time = cal2.getTimeInMillis() - cal1.getTimeInMillis();
									break;
								}
							}

						}
					}
				}
			} else {
				// A valid one-time alarm uses its stored trigger time, read under its seqid key,
				// minus now. Otherwise the same-day difference is kept, and either result is
				// clamped at zero.
				if (smartClock.isValidForOnceAlarm(mSp)) {
					long nowMillions = cal1.getTimeInMillis();
					long alarmMillions = mSp.getLong(smartClock.seqid + "", 0);
					time = alarmMillions - nowMillions;
				}
				if (time < 0) {
                    time = 0;
                }
			}
		}
		// Integer division truncates to whole minutes. For example, 5,400,000 ms gives 90.
		return (int) (time / 1000 / 60);
	}

	public void sceneStopResult(CallbackData callbackData) {
		if (isAdded()) {
			boolean stopSceneRestult = callbackData.isSuccess();// 停止成功
			// The report flag and scene status are updated before the branch, so they reflect the
			// outcome whether the stop succeeded or failed.
			GlobalInfo.setShowReportResult(stopSceneRestult);
			SceneUtils.updateSceneStatus();
			String log = TAG + " sceneStopResult:" + stopSceneRestult;
			LogUtil.log(log);
			if (!stopSceneRestult) {// 关闭失败
				if (SceneUtils.hasNox()) {
                    // Nox failures with status 15, 13 or 12 are handed to
                    // SleepUtil.checkNoxStatus. Any other Nox failure hides the loading view and
                    // shows the connect-fail dialog for the helper type.
                    if (callbackData.getStatus() == 15 || callbackData.getStatus() == 13 || callbackData.getStatus() == 12) {
                        SleepUtil.checkNoxStatus(sleepActivity, callbackData.getStatus());
                    } else {
                        hideLoading();
                        DialogUtil.showConnectFailDialg(sleepHelperDeviceType, sleepActivity);
                    }
                } else {
                    Toast.makeText(sleepActivity, getString(R.string.stop_scene_fail), Toast.LENGTH_SHORT).show();
                }
			} else {
				sleepActivity.goBack(Activity.RESULT_OK);
			}
		}
	}

	public void notifyViewChange() {
		// music is replaced only when CentralManager has current music, so the fallback Music from
		// initUI survives a null result.
		Music curMusic = centralManager == null ? null : centralManager.getCurSleepAidAlbumMusic();
		if (curMusic != null) {
			music = curMusic;
		}
		if (isAdded() && curMusic != null) {
			boolean isAromaOpen = isAromaOpen();
			LogUtil.log(TAG + " notifyViewChange sceneStatus:" + GlobalInfo.getSceneStatus() + ",noxOnline:" + GlobalInfo.getsSleepHelperDeviceLineState() + ",light:" + GlobalInfo.mIsLightOpen + ",isAromaOpen:" + isAromaOpen);
			if (GlobalInfo.getSceneStatus()) {
				// A Nox that is disconnected, or a Nox1 with line state 0, shows the error name.
				// In a running scene it also forces the light flag and the local aroma state off,
				// so both icons draw as closed.
				if (SceneUtils.hasNox()) {
					if (centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        if (!SceneUtils.hasNox1() || GlobalInfo.getsSleepHelperDeviceLineState() != 0) {
                            initMusicNameView(true);
                        } else {
                            GlobalInfo.mIsLightOpen = false;
                            isAromaOpen = false;
                            initMusicNameView(false);
                        }
                    } else {
                        GlobalInfo.mIsLightOpen = false;
                        isAromaOpen = false;
                        initMusicNameView(false);
                    }
                } else {
                    initMusicNameView(true);
                }

			} else {
				if (SceneUtils.hasNox()) {
					if (centralManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
                        if (!SceneUtils.hasNox1() || GlobalInfo.getsSleepHelperDeviceLineState() != 0) {
                            initMusicNameView(true);
                        } else {
                        	initMusicNameView(false);
                        }
                    } else {
                        initMusicNameView(false);
                    }
				}else{
					initMusicNameView(true);
				}

				// The disc image is loaded only before the scene, since the disc view is hidden in
				// the in-scene layout.
				loadMusicImg();
			}
			initMusicStatusView();
			// 初始化灯视图
			setLightViewStatus(GlobalInfo.mIsLightOpen);
			setAromaViewStatus(isAromaOpen);
		}
	}

	private void loadMusicImg() {// 加载歌曲图片
		SleepMusic sleepMusic = null;
		// The current track's image is preferred, then the album's trackImgUrl. An empty URL falls
		// back to the bundled placeholder picture.
		if (music.sleepMusicList.size() > 0 && albumConfig.curPosition >= 0 && albumConfig.curPosition < music.sleepMusicList.size()) {
            sleepMusic = music.sleepMusicList.get(albumConfig.curPosition);
        }
		String playerImgUrl;
		if (sleepMusic != null) {
			 playerImgUrl = sleepMusic.imgUrl;
			if (!TextUtils.isEmpty(playerImgUrl)) {
                mMainDv.setPicUrl(playerImgUrl);
            } else {
                mMainDv.onBitmapFailed(getResources().getDrawable(R.drawable.index_pic_pagemiddle));
            }
		} else {
			playerImgUrl = music.trackImgUrl;
			if (!TextUtils.isEmpty(playerImgUrl)) {
                mMainDv.setPicUrl(playerImgUrl);
            } else {
                mMainDv.onBitmapFailed(getResources().getDrawable(R.drawable.index_pic_pagemiddle));
            }
		}
		boolean isPlaying = centralManager.musicIsPlaying(null);
		// Disc rotation follows the playing state on every API level except KitKat, where it is
		// neither started nor stopped here.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
			if (isPlaying) {
                startDiscAnim();
            } else {
                stopDiscAnim();
            }
		}

	}

	private void startDiscAnim() {
		if (mRotaAnim == null && mMainDv != null) {
			// The animation runs from the current angle through one full turn every 5000 ms and
			// repeats without end. For example, starting at 90 degrees it runs 90 to 450, which is
			// 72 degrees per second.
			mRotaAnim = ValueAnimator.ofFloat(mMainDv.getRotation(), mMainDv.getRotation() + 360);
			mRotaAnim.setDuration(5000);
			mRotaAnim.setInterpolator(new LinearInterpolator());
			mRotaAnim.setRepeatCount(ValueAnimator.INFINITE);
			mRotaAnim.addUpdateListener(this);
			mRotaAnim.start();
		}
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		if (mMainDv != null) {
			mMainDv.setRotation((Float) (animation.getAnimatedValue()));
		}
	}

	public void stopDiscAnim() {
		if (mRotaAnim != null) {
			// The update listener is removed first, so neither cancel nor end writes a new angle
			// into the disc view, and the disc stays where it stopped.
			mRotaAnim.removeUpdateListener(this);
			mRotaAnim.cancel();
			mRotaAnim.end();
			mRotaAnim = null;
		}
	}

	private void initMusicNameView(boolean normal) {// 初始化显示音乐名字，错误或正常
		if (isAdded()) {
			if (normal) {// 正常
				// Clearing the tag keeps onClick from opening the help page. The text is set only
				// when it differs from the current track name, which avoids needless relayouts on
				// frequent refreshes.
				tvMusicName.setTag(null);
				if (music.sleepMusicList.size() > 0 && albumConfig.curPosition >= 0 && albumConfig.curPosition < music.sleepMusicList.size())
					if (!tvMusicName.getText().equals(music.sleepMusicList.get(albumConfig.curPosition).name))
						tvMusicName.setText(music.sleepMusicList.get(albumConfig.curPosition).name);
				tvMusicName.setCompoundDrawables(null, null, null, null);
			} else {// 错误时
				// The "err" tag makes the name clickable in onClick. The text names the sleep
				// helper device, and the warning icon is drawn at its end.
				tvMusicName.setTag("err");
				String dName = SleepUtil.getDeviceTypeName(sleepHelperDeviceType);
				tvMusicName.setText(getString(R.string.not_connect, dName));
				Drawable drawable = getResources().getDrawable(R.drawable.index_icon_problem);
				tvMusicName.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				tvMusicName.setCompoundDrawablePadding(monitroDeviceIconPadding);
			}
		}
	}

	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isAdded() && music != null) {
				Object tag = buttonView.getTag();
				LogUtil.log(TAG + " onCheckedChanged tag:" + tag + ",isChecked:" + isChecked + " sleepHelperDeviceType:" + sleepHelperDeviceType);
				// A tag of false marks a programmatic change made in initMusicStatusView, and it
				// is ignored. A null tag or "true" lets the user's change through.
				if (tag != null && !Boolean.valueOf(tag.toString())) {
					return;
				} else {
					if (!SceneUtils.checkNoxStatus(mActivity, music, false)) {
						initMusicStatusView();
					} else if (music.isXMLYMusic() && !NetUtils.isNetworkConnected(mActivity) && !centralManager.musicIsPlaying(null)) {
						DialogUtil.showWarningTips(mActivity, getString(R.string.tips_play_online_music), getString(R.string.confirm), null);
						initMusicStatusView();
					} else if (!music.isXMLYMusic() && !NetUtils.isNetworkConnected(mActivity) && centralManager.isMusicPhonePlay() && music.sleepMusicList.size() == 0) {
						DialogUtil.showTips(mActivity, R.string.net_failed_try_layter);
						tbPlay.setChecked(false);
					} else if (isShowUnloadToast()) {
						DialogUtil.showTips(mActivity, R.string.music_no_download);
						tbPlay.setChecked(false);
					} else if (GlobalInfo.getSceneStatus() && SceneUtils.hasNox1() && music.isXMLYMusic()) {
						DialogUtil.showWarningTips(mActivity, getString(R.string.Nox1_no_xmla_detail2), getString(R.string.confirm));
						initMusicStatusView();
					}
					else {
						if (isChecked) {
							if (music.isXMLYMusic()) {
								DialogUtil.showTipsPlayOnlineMusic(mActivity, new DialogUtil.LiuliangOperation() {
									@Override
									public void onConfirm() {
										// Play always starts at the stored sleep-helper volume.
										// During a scene, for helper -1, type 11 with online
										// music, or phone playback, the app-side sleep aid is
										// started if it is not already running.
										music.voloume = (byte) SPUtils.get("sp_key_sleephelper_volume", 6).intValue();
										centralManager.musicStart(music);
										if (GlobalInfo.getSceneStatus()) {
                                            if (!(sleepHelperDeviceType == -1 || (sleepHelperDeviceType == 11 && music.isXMLYMusic()) || centralManager.isMusicPhonePlay())) {
                                                return;
                                            }
                                            final AppManager appManager = AppManager.getInstance(mActivity);
                                            if (!appManager.sleepAidIsRunningSync()) {
                                                //当前并没有开启助眠,需要重新开启
                                                final SleepSceneConfig sleepSceneConfig = SceneUtils.getSleepSceneConfig();
                                                appManager.sleepAidStart(sleepSceneConfig);
                                            }

                                        }
									}

									@Override
									public void onCancel() {
										initMusicStatusView();
									}
								});
							} else {
								music.voloume = (byte) SPUtils.get("sp_key_sleephelper_volume", 6).intValue();
								centralManager.musicStart(music);
								if (GlobalInfo.getSceneStatus()) {
                                    if (!(sleepHelperDeviceType == -1 || (sleepHelperDeviceType == 11 && music.isXMLYMusic()) || centralManager.isMusicPhonePlay())) {
                                        return;
                                    }
                                    final AppManager appManager = AppManager.getInstance(mActivity);
                                    if (!appManager.sleepAidIsRunningSync()) {
                                        //当前并没有开启助眠,需要重新开启
                                        final SleepSceneConfig sleepSceneConfig = SceneUtils.getSleepSceneConfig();
                                        appManager.sleepAidStart(sleepSceneConfig);
                                    }

                                }
							}

						} else {
							// Pausing sets isClickPause. For online tracks it also stores the
							// player position, track id and total length, so
							// setPhoneMusicProgressInfo and setMusicSeekTo can restore them later.
							centralManager.musicPause(music);
							isClickPause = true;
							if ((music.isXMLYMusic() || music.isCourseXimalaYaMusic) && music.sleepMusicList != null && music.sleepMusicList.size() > 0
									&& albumConfig.curPosition >= 0 && albumConfig.curPosition < music.sleepMusicList.size()) {
								SleepMusic sleepMusic = music.sleepMusicList.get(albumConfig.curPosition);
								if (sleepMusic.track != null) {
                                    saveDuration2Local(mXmPlayerManager.getPlayCurrPositon(), sleepMusic.track.getDataId(), mXmPlayerManager.getDuration());
                                }
							}
						}
					}
				}
			}
		}
	};

	private void initMusicStatusView() {// 初始化音乐暂停播放或则是loading状态

		// A disconnected Nox2W or NoxSaw clears the loading flag, so the toggle shows instead of a
		// spinner that would never finish.
		if ((SceneUtils.hasNox2W() || SceneUtils.hasNoxSaw())  && centralManager.getConnectionState() == CONNECTION_STATE.DISCONNECT) {
			LogUtil.e(TAG, "music.isLoading");
			music.isLoading = false;
		}
		LogUtil.e(TAG, "music.isCourseXimalaYaMusic:" + music.isCourseXimalaYaMusic + "------music.isLoading:" + music.isLoading);
		if (music.isLoading) {
			tbPlay.setVisibility(View.GONE);
			ivMusicLoading.setVisibility(View.VISIBLE);
			Object tag = ivMusicLoading.getTag();
			// The "anim-run" tag keeps repeated refreshes from restarting the spinner animation
			// while loading continues.
			if (!"anim-run".equals(tag)) {
				ivMusicLoading.setTag("anim-run");
				ivMusicLoading.startAnimation(loadingMusicAnim);
			}
		} else {
			ivMusicLoading.clearAnimation();
			ivMusicLoading.setVisibility(View.GONE);
			ivMusicLoading.setTag("");
			tbPlay.setVisibility(View.VISIBLE);
			// The tag is false during setChecked so the listener returns early instead of sending
			// play or pause, and then true again for user taps.
			tbPlay.setTag(false);
			boolean isPlaying = centralManager.musicIsPlaying(null);
			LogUtil.logTemp(TAG+"当前音乐是否在播放：" + isPlaying);
			tbPlay.setChecked(isPlaying);
			LogUtil.logE(TAG+"   更新状态方法，当前助眠音乐是否在播："+isPlaying);
			tbPlay.setTag(true);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in initListener, which happens once per created view.
		mActivity.unregisterReceiver(receiver);
		if (SleepUtil.confirmNoxGuideCallBack == guideCallBack) {
			SleepUtil.confirmNoxGuideCallBack = null;
		}
		stopDiscAnim();
		if (handler != null)
			handler.removeCallbacks(clockTask);
		stopClock();
	}

	/**
	 * 获取并设置设备音乐真实播放时间，并更新UI进度条
	 */
	public void setDeviceMusicProgressInfo() {
		Music curMusic = centralManager.getCurSleepAidAlbumMusic();
		if (curMusic != null) {
			music = curMusic;
		}
		// Without current album music, the placeholder time text is shown and the seek bar is left
		// unchanged.
		if (curMusic == null || !(music.musicFromConfig instanceof Music.MusicFromConfigAlbum)) {
		    mTvMusicTimeDuration.setText("--:--/--:--");
		    return;
        }

		// Only helper types 12 and 23 playing online music with a valid index get device progress.
		// For example, seek 75 with a 300-second track shows 75/300 as formatted times and sets
		// progress 75000 of 300000.
		if ((sleepHelperDeviceType == 12 || sleepHelperDeviceType == 23)
				&& (music.isXMLYMusic() || music.isCourseXimalaYaMusic)
				&& (music.sleepMusicList != null && music.sleepMusicList.size() > 0 && albumConfig.curPosition >= 0 && albumConfig.curPosition < music.sleepMusicList.size())) {
			if (centralManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
				mTvMusicTimeDuration.setText("--:--/--:--");
			} else {
				SleepMusic sleepMusic = music.sleepMusicList.get(albumConfig.curPosition);
				if (sleepMusic != null && sleepMusic.track != null) {
					mTvMusicTimeDuration.setText(TimeUtill.formatMusicTime(music.seek) + "/" + TimeUtill.formatMusicTime(sleepMusic.track.getDuration()));
					circleSeekBarView.setmIsShowThumbDrawable(true);
					circleSeekBarView.setProgressMax(music.sleepMusicList.get(albumConfig.curPosition).track.getDuration() * 1000);
					circleSeekBarView.setProgress(music.seek * 1000);
				} else {
					mTvMusicTimeDuration.setText("--:--/--:--");
				}
			}
		}
	}

	/**
	 * 设置手机播放音乐进度时间轴
	 */
	private void setPhoneMusicProgressInfo() {
		if (music != null && music.musicFromConfig instanceof Music.MusicFromConfigAlbum && (music.isXMLYMusic() || music.isCourseXimalaYaMusic)) {
			// The player position is in milliseconds. It is divided by 1000 for the text and used
			// directly as seek bar progress.
			int playCurrPosition = mXmPlayerManager.getPlayCurrPositon();
			if (music.sleepMusicList != null && music.sleepMusicList.size() > 0 && albumConfig.curPosition >= 0 && albumConfig.curPosition < music.sleepMusicList.size()) {
				SleepMusic sleepMusic = music.sleepMusicList.get(albumConfig.curPosition);
				if (sleepMusic != null && sleepMusic.track != null) {

					long musicId = mSp.getLong("sleep_music_id", 0);
					int duration = mSp.getInt("sleep_music_duration", 0);
					int totalDuration = mSp.getInt("sleep_music_total_duration", 0);
					// A position of 0 on the same track as the saved id means playback has not
					// started yet, so the saved position and total length are shown instead.
					if (playCurrPosition == 0 && musicId == sleepMusic.track.getDataId()) {// 初次打开
						mTvMusicTimeDuration.setText(TimeUtill.formatMusicTime(duration / 1000) + "/" + TimeUtill.formatMusicTime(sleepMusic.track.getDuration()));
						if (circleSeekBarView != null) {
							circleSeekBarView.setmIsShowThumbDrawable(true);
							circleSeekBarView.setProgressMax(totalDuration);
							circleSeekBarView.setProgress(duration);
						}
					} else {
						mTvMusicTimeDuration.setText(TimeUtill.formatMusicTime(playCurrPosition / 1000) + "/" + TimeUtill.formatMusicTime(sleepMusic.track.getDuration()));
						if (circleSeekBarView != null) {
							circleSeekBarView.setmIsShowThumbDrawable(true);
							circleSeekBarView.setProgressMax(sleepMusic.track.getDuration() * 1000);
							circleSeekBarView.setProgress(playCurrPosition);
							// On a different track, the saved position is reset to 0. A later
							// setMusicSeekTo on that track then does not jump to the old song's
							// position.
							if (musicId != sleepMusic.track.getDataId()) {// 不是同一首歌曲
								mSp.edit().putInt("sleep_music_duration", 0).commit();
							}
						}
					}
				} else {
					circleSeekBarView.setmIsShowThumbDrawable(true);
					mTvMusicTimeDuration.setText("--:--/--:--");
				}
			}
		}
	}

	public void setMusicSeekTo() {
		if (music != null && music.musicFromConfig instanceof Music.MusicFromConfigAlbum && (music.isXMLYMusic() || music.isCourseXimalaYaMusic) && music.sleepMusicList != null
				&& music.sleepMusicList.size() > 0 && albumConfig.curPosition >= 0 && albumConfig.curPosition < music.sleepMusicList.size()) {
			SleepMusic sleepMusic = music.sleepMusicList.get(albumConfig.curPosition);
			if (sleepMusic != null && sleepMusic.track != null) {
				long musicId = mSp.getLong("sleep_music_id", 0);
				int duration = mSp.getInt("sleep_music_duration", 0);
				LogUtil.e(TAG, "===进度duration==:" + duration + "===音乐idxmusicId==:" + musicId);
				// The position is restored only for the saved track and only if the user has not
				// paused. A drag position from tempDuration takes priority over the stored one,
				// and milliseconds become seconds; for example, 125,400 becomes 125.
				if (musicId == sleepMusic.track.getDataId() && !isClickPause) {// 音乐相同
					if (tempDuration > 0) {
						LogUtil.e(TAG, "===设置临时进度===：" + tempDuration);
						music.seek = (short) (tempDuration / 1000);
					} else {
						LogUtil.e(TAG, "===设置进度===：" + duration);
						music.seek = (short) (duration / 1000);
					}
					centralManager.musicSeekTo(music);
				}
			}

		}

	}

	private void saveDuration2Local(int playCurrPosition, long musicId, int totalDuration) {
		// Three separate commits. Readers such as setPhoneMusicProgressInfo read the three keys
		// together.
		mSp.edit().putInt("sleep_music_duration", playCurrPosition).commit();
		mSp.edit().putLong("sleep_music_id", musicId).commit();
		mSp.edit().putInt("sleep_music_total_duration", totalDuration).commit();

	}

	public void setAromaViewStatus(boolean aromaStatus) {
		if (isAdded()) {
            // Swaps only the icon. The device state is changed by openOrCloseAroma.
            if (aromaStatus) {
                ivArom.setImageResource(R.drawable.index_btn_aroma_open_nor);
            } else {
                ivArom.setImageResource(R.drawable.index_btn_aroma_close_nor);
            }
        }
	}

	// 设置灯的状态
	public void setLightViewStatus(boolean lightStatus) {
		if (isAdded() && ivLight != null) {
			// Swaps only the icon. Callers pass the light state, as notifyViewChange does with
			// GlobalInfo.mIsLightOpen.
			if (lightStatus) {
				ivLight.setImageResource(R.drawable.index_btn_light_open_nor);
			} else {
				ivLight.setImageResource(R.drawable.index_btn_light_close_nor);
			}
		}
	}

	private void initAnimation() {
		// Animations are loaded once. The listeners are set on each call and replace the earlier
		// ones.
		if (musicAlphaAnimation == null) {
			musicAlphaAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.anim_alpha_music_select);
		}
		if (musicAlphaPreNextLightLinearLayout == null) {
			musicAlphaPreNextLightLinearLayout = AnimationUtils.loadAnimation(mActivity, R.anim.anim_alpha_music_select2);
		}
		if (loadingMusicAnim == null) {
			loadingMusicAnim = AnimationUtils.loadAnimation(mActivity, R.anim.music_loading);
		}

		// The chain works like this: the volume bar fades, the bar is hidden, the controls row
		// fades in, and then the row is shown and both click targets work again. Clicks stay
		// disabled for the whole chain so a second tap cannot restart it halfway.
		musicAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mLinearLayoutSleepFragment.setClickable(false);
				mIvMusicVoiceSetting.setClickable(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mSeekBarMusicVoiceSelect.setVisibility(View.INVISIBLE);
				mLinearLayoutPreNextLight.startAnimation(musicAlphaPreNextLightLinearLayout);
			}
		});
		musicAlphaPreNextLightLinearLayout.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mLinearLayoutSleepFragment.setClickable(false);
				mIvMusicVoiceSetting.setClickable(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mLinearLayoutPreNextLight.setVisibility(View.VISIBLE);
				mLinearLayoutSleepFragment.setClickable(true);
				mIvMusicVoiceSetting.setClickable(true);
			}
		});
	}

	public void setmUpdateUIFromWorkMode(boolean mUpdateUIFromWorkMode) {
		// Consumed once by initUI in a running scene to keep the readings currently on screen.
		this.mUpdateUIFromWorkMode = mUpdateUIFromWorkMode;
	}

	/**
	 * Last positive drag position in milliseconds. setMusicSeekTo prefers it over the stored
	 * position.
	 */
	private int tempDuration = 0;

	/**
	 * 拖动进度条跳转播放位置
	 */
	private CircleSeekBarView.OnSeekBarChangeListener onMusicProgressSeekBarChangeListener = new CircleSeekBarView.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(int progressmsec) {
			// Offline, or for helper types 12 and 23 without a connection, the drag arc is not
			// drawn and the position is ignored.
			if (!NetUtils.isNetworkConnected(mActivity)) {
				circleSeekBarView.setIsdrawArc(false);
				return;
			} else {
				if ((sleepHelperDeviceType == 12 || sleepHelperDeviceType == 23) && centralManager.getConnectionState() != CONNECTION_STATE.CONNECTED) {
					circleSeekBarView.setIsdrawArc(false);
					return;
				} else {
					circleSeekBarView.setIsdrawArc(true);
				}
			}

			// Paging of the host's ViewPager is turned off while dragging, so the circular drag is
			// not taken as a page swipe. Touch-up turns it back on.
			viewPager = (MyViewPager) sleepActivity.findViewById(R.id.viewpage);
			if (viewPager != null) {
                viewPager.setPagingEnabled(false);
            }

			LogUtil.e(TAG, "=====onProgressChanged====:" + progressmsec);
			// Only positive positions are kept, converted to seconds for music.seek. For example,
			// 93,500 ms gives 93.
			if (progressmsec > 0) {
				tempDuration = progressmsec;
				music.seek = (short) (progressmsec / 1000);
			}
			LogUtil.e(TAG, "=====music=====:" + music);

		}

		@Override
		public void onTouchEventActionUp() {
			if (viewPager != null) {
                viewPager.setPagingEnabled(true);
            }
			// The seek is sent after the data-usage dialog is confirmed, whenever the network is
			// up or playback is not on the phone. Phone playback offline only gets a retry tip.
			if (NetUtils.isNetworkConnected(mActivity) || music.playWay != Music.PlayWay.PHONE) {
				DialogUtil.showTipsPlayOnlineMusic(mActivity, new DialogUtil.LiuliangOperation() {
					@Override
					public void onConfirm() {
						// The 50 ms pause runs on whatever thread calls onConfirm, before
						// musicSeekTo is sent.
						SystemClock.sleep(50);//确定后适当延迟
						centralManager.musicSeekTo(music);
					}

					@Override
					public void onCancel() {}
				});
			} else {
				DialogUtil.showTips(mActivity, R.string.net_failed_try_layter);
			}
		}
	};


	/**
	 * Throttles volume sends while the bar is dragged. After 100 ms the worker wakes every 50 ms
	 * and, for each queued value, sends music's current volume, so the queue only signals that a
	 * change happened.
	 */
	class SendVolumeTask extends Thread {
		LinkedBlockingQueue<Integer> values = new LinkedBlockingQueue<>();
		boolean sendOver = false;
		/**
		 * A zero-length array used only as a monitor. It keeps a worker send and the final
		 * stopTask send from overlapping.
		 */
		byte[] mLock = new byte[0];
		@Override
		public void run() {
			SystemClock.sleep(100);
			while (!sendOver) {
				SystemClock.sleep(50);
				// Checked again after sleeping, so a stopTask during the sleep stops the worker
				// before it can send an older value after the final one.
				if (sendOver) {
                    return;
                }
				Integer v = values.poll();
				if (v != null) {
					synchronized (mLock) {
						centralManager.musicVolumeSet(music);
					}
				}
			}
		}

		public void stopTask(int volume) {
			sendOver = true;
			synchronized (mLock) {
				// The final volume is never 0; for example, dragging to 0 sends and saves 1. The
				// value is also saved as the sleep-helper volume.
				if (volume == 0) {//当拖动滑动条到0时，将音量设置为1
					volume = 1;
				}
				music.voloume = (byte) volume;
				centralManager.musicVolumeSet(music);
				LogUtil.logE(TAG + "   onProgressChanged   保存音量：" + volume);
				LogUtil.log(TAG + " stopTask volume:" + volume);
				SPUtils.save("sp_key_sleephelper_volume", volume);
			}
		}

		public void addValue(int volume) {
			values.offer(volume);
		}
	}

	private SendVolumeTask sendVolumeTask;
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Releasing the bar schedules the auto-hide, sends the final volume and drops the
			// task. Progress 0 switches the icon to the reduced-volume picture.
			sendHandlerHideMusicVoiceSelect(true);
			int volume = seekBar.getProgress();
			sendVolumeTask.stopTask(volume);
			sendVolumeTask = null;
			if (seekBar.getProgress() == 0) {
                mIvMusicVoiceSetting.setImageResource(R.drawable.index_play_icon_voice_reduce);
            } else {
                mIvMusicVoiceSetting.setImageResource(R.drawable.index_play_icon_voice);
            }

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			sendHandlerHideMusicVoiceSelect(false);
			// A new worker is started for each drag and ended by stopTask on release.
			sendVolumeTask = new SendVolumeTask();
			sendVolumeTask.start();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(music!=null){
				// Progress 0 is skipped here, so music.voloume keeps the last non-zero value until
				// stopTask raises 0 to 1.
				if(progress == 0){// 如果原生进度为0，不作处理
					return;
				}else if(fromUser && !SceneUtils.checkNoxStatus(mActivity, music, false)){//如果是人为拖动，就要检测Nox特征值
					return;
				}
				byte volume = (byte) progress;
				music.voloume = volume;
				// Only user drags are queued for sending. Programmatic progress changes still
				// update music.voloume and the stored volume.
				if(fromUser){
					if (sendVolumeTask != null) {
						sendVolumeTask.addValue(progress);
					}
				}
				SPUtils.save("sp_key_sleephelper_volume", (int) volume);
			}
		}
	};
}
