/*
 * Shows every sleep-helper alarm as a swipeable list where each row can be switched on or off,
 * deleted or opened for editing, and new alarms can be added per device. SceneUtils fills mAlarms,
 * which removePhoneAlarmIfNeed, addEW01WDefaultAlarmifNeed and filterAlarm prune before it is
 * copied into a ClockAdapter, so a change to mAlarms shows only once a new adapter is set. A
 * switch or delete goes to the device's IAlarmManager, whose reply reaches mCallback and then
 * starts EditAlarmHttp or DeleteAlarmHttp. The fields mCurrentAlarmClock, mIsOpen, deleteData and
 * mConnectedUpdateAlarm carry one pending operation from its start to that reply.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.medicaSwipeMenuListView.MedicaSwipMenuListView;
import com.renledex.xiangshui.common.views.medicaSwipeMenuListView.SwipeMenu;
import com.renledex.xiangshui.common.views.medicaSwipeMenuListView.SwipeMenuCreator;
import com.renledex.xiangshui.common.views.medicaSwipeMenuListView.SwipeMenuItem;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.IAlarmManager;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.utils.AlarmUtils;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.MusicUtils;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 闹钟列表
 */
public class ClockListActivity extends BaseNetActivity implements MedicaSwipMenuListView.OnMenuItemClickListener {
	/**
	 * Intent extra key holding the device type for the add, edit and wake-light screens started
	 * here.
	 */
	public static final String DEVICE_TYPE = "device_type";
	/**
	 * Extra key whose value is VALUE_ADD_WAY when AddClockActivity opens from the add button or
	 * the device menu, and VALUE_EDIT_WAY when it opens from a tapped row.
	 */
	public static final String KEY_JUMPWAY = "GO_2_OTHER_ACTIVITY";
	public static final int VALUE_ADD_WAY = 0;
	public static final int VALUE_EDIT_WAY = 1;
	@InjectView(R.id.clock_list_head_view)
	HeaderView mHeadView;
	@InjectView(R.id.clock_list_lv)
	MedicaSwipMenuListView mList;
	@InjectView(R.id.iv_add)
	ImageView ivAdd;
	/**
	 * Flipped by the header's right button and cleared by AlarmSizeZero; while true each bound row
	 * shows its delete icon and hides its switch.
	 */
	private boolean deleteEditStatus = false;// 编辑删除状态
	private ClockAdapter mAlarmAdapter;
	/**
	 * Working list shared by the click, swipe and toggle handlers; initData and GetClockTask
	 * replace it with a fresh list from SceneUtils.
	 */
	private List<SceneAlarmClock> mAlarms;
	private boolean noticeTips; // 闹钟可用提示只显示一次
	@InjectView(R.id.no_alarm)
	RelativeLayout rlNoAlarm;
	private Device device;
	/**
	 * The clock whose switch was last flipped; mCallback's update branch, editAlarmFail and
	 * EditAlarmHttp all read it, so a second toggle before the first reply retargets them.
	 */
	private SceneAlarmClock mCurrentAlarmClock;

	/**
	 * Manager for the device most recently touched; each initAlarmManager call overwrites it, so
	 * the list below keeps every registered manager for onDestroy to unregister.
	 */
	private IAlarmManager mIAlarmManager;
	private List<IAlarmManager> mRegisteredAlarmManagers = new ArrayList<IAlarmManager>();
	/**
	 * Set when a toggle finds its device disconnected; mCallback sends the pending update on
	 * CONNECTED or reports failure on DISCONNECT, clearing the flag either way.
	 */
	private boolean mConnectedUpdateAlarm;
	/**
	 * isOpen of the toggled clock before the change, written back by editAlarmFail and the
	 * error-code-12 branch so the switch returns to its old position.
	 */
	private int mIsOpen;
	private List<Short> mSleepHelperDevicesType;
	private short mSleepSceneHelperType;
	private ConnectivityManager mConnectivityManager;
	private NetworkInfo netInfo;

	/**
	 * Views are injected before initData because addEW01WDefaultAlarmifNeed may already set an
	 * adapter on mList, and initView needs both views and data; the receiver is registered last
	 * and unregistered in onDestroy.
	 */
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_clock_list);
		ButterKnife.inject(this);
		initData();
		initView();
		initEvent();
		// 注册网络连接状态变化的广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(myNetReceiver, filter);
	}

	/**
	 * Reacts to every connectivity change, and to Bluetooth reaching fully
	 * on or off. The adapter is rebuilt so each row's switch is checked again.
	 */
	private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				netInfo = mConnectivityManager.getActiveNetworkInfo();
				// Phone rows are dropped first, so the rebuilt adapter below copies the already
				// pruned list.
				removePhoneAlarmIfNeed();
				mAlarmAdapter = new ClockAdapter(mAlarms);
				mList.setAdapter(mAlarmAdapter);
			}
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra defaults to 0, which matches neither case, so nothing is
				// rebuilt; the turning-on and turning-off states are ignored the same way.
				int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				switch (blueState) {
					case BluetoothAdapter.STATE_ON:
					case BluetoothAdapter.STATE_OFF:
						removePhoneAlarmIfNeed();
						mAlarmAdapter = new ClockAdapter(mAlarms);
						mList.setAdapter(mAlarmAdapter);
						break;
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// GetClockTask reloads in the background; updateAddAlarmButton and checkInvalidOnceAlarm
		// act on the list already held and run again once the reload finishes.
		new GetClockTask().execute();
		updateAddAlarmButton();
		checkInvalidOnceAlarm();
		if (GlobalInfo.isPlayClockMusic) {
			GlobalInfo.isPlayClockMusic = false;
			setMusic2BluetoothModel();
		}
	}

	/**
	 * Drops each alarm whose device type is no longer among the sleep-helper types, while phone
	 * rows (-1) always stay; with a null type list nothing is dropped. Example: types [11, 30] and
	 * an alarm of type 24 removes that alarm.
	 */
	private void filterAlarm(){
		ArrayList<SceneAlarmClock> tempList = new ArrayList<SceneAlarmClock>();
		for (SceneAlarmClock sceneAlarmClock : mAlarms) {
			if(sceneAlarmClock.deviceType != -1 && mSleepHelperDevicesType != null && !mSleepHelperDevicesType.contains(sceneAlarmClock.deviceType)){
				tempList.add(sceneAlarmClock);
			}
		}
		// Removal waits until after the loop because removing inside the for-each would throw
		// ConcurrentModificationException.
		mAlarms.removeAll(tempList);
	}

	// 助眠音乐正在通过手机播放时，切换播放模式
	private void setMusic2BluetoothModel() {
		// Looks up the CentralManager of scene 100, the scene id the HTTP requests below also
		// send; null means nothing to switch.
		CentralManager centralManager = SceneUtils.getCenteralManager(this, 100);
		if (centralManager != null) {
			Music music = centralManager.getCurSleepAidAlbumMusic();
			if (null != music && centralManager.musicIsPlaying(null)) {
				// Only album music that is playing and set to play on the phone is handed to
				// MusicUtils.nox2BluetoothPlayModeCtl.
				if (music.playWay == Music.PlayWay.PHONE) {
					MusicUtils.nox2BluetoothPlayModeCtl(mContext, true, music);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		mList.smoothCloseMenu();
		super.onPause();
	}

	/**
	 * 初始化闹钟控制器
	 *
	 * @param device
	 */
	private void initAlarmManager(Device device) {
		mIAlarmManager = (IAlarmManager) DeviceManager.getManager(this, device);
		if (mIAlarmManager != null) {
			// TAG goes with the registration; mCallback's update and delete branches accept only
			// data whose sender equals TAG.
			mIAlarmManager.registCallBack(mCallback, TAG);
			// registCallBack runs on every call, but the list holds each manager once, so
			// unInitAlarmManager unregisters each a single time.
			if (!mRegisteredAlarmManagers.contains(mIAlarmManager)) {
				mRegisteredAlarmManagers.add(mIAlarmManager);
			}
		}
	}

	/**
	 * 释放闹钟控制器
	 */
	private void unInitAlarmManager() {
		// Called only from onDestroy; clearing the list afterwards keeps a second call from
		// unregistering again.
		for (IAlarmManager manager : mRegisteredAlarmManagers) {
			manager.unRegistCallBack(mCallback);
		}
		mRegisteredAlarmManagers.clear();
	}

	/**
	 * Runs from init and again from mCallback when a wake-light device (type 30) reports type 23
	 * or 10008, reloading mAlarms from SceneUtils each time.
	 */
	private void initData() {
		noticeTips = mSp.getBoolean("alarm_tips_no_notice_again", false);
		mAlarms = SceneUtils.getAllAlarms();
		for (SceneAlarmClock sceneAlarmClock : mAlarms) {
			LogUtil.e(TAG,"initData============ sceneAlarmClock:" + sceneAlarmClock);
		}
		mSleepHelperDevicesType = SceneUtils.getAllSleepHelperDeviceType();
		mSleepSceneHelperType = SceneUtils.getSleepHelpDeviceType(100);

		removePhoneAlarmIfNeed();
		addEW01WDefaultAlarmifNeed();

	}

	// 助眠设备不是手机时，移除手机闹钟
	private void removePhoneAlarmIfNeed() {
		// Example: helper type 11 removes every phone row (-1); helper type -1 keeps them, and
		// tempList stays null because the block is skipped.
		List<SceneAlarmClock> tempList = null;
		if (mSleepSceneHelperType != -1) {
			tempList = new ArrayList<SceneAlarmClock>();
			Iterator<SceneAlarmClock> iterator = mAlarms.iterator();
			while (iterator.hasNext()) {
				SceneAlarmClock alarm = iterator.next();
				if (alarm.deviceType == -1) {
					tempList.add(alarm);
				}
			}
			mAlarms.removeAll(tempList);
			if (mAlarmAdapter != null) {
				mAlarmAdapter.notifyDataSetChanged();
			}
		}

	}

	//如果唤醒灯存在则添加默认闹钟UI
	private void addEW01WDefaultAlarmifNeed() {
		// Only the first type 30 found matters because of the break; with no type 30 the list and
		// adapter are left alone.
		for (short sleepHelpDeviceType : mSleepHelperDevicesType) {
			if (sleepHelpDeviceType == 30) {

				SceneAlarmClock ew201wAlarm = SceneUtils.getEW201WAlarm();
				device = SceneUtils.getDevice(ew201wAlarm.getDeviceType());
				// Registers mCallback on the wake-light device's manager and makes it
				// mIAlarmManager.
				initAlarmManager(device);

				// The loop keeps the last type-30 entry, and only that one is removed before the
				// EW201W alarm is appended at the end of the list.
				SceneAlarmClock temp = null;
				for (SceneAlarmClock sceneAlarmClock : mAlarms) {
					if (sceneAlarmClock.deviceType == 30) {
						temp = sceneAlarmClock;
					}
				}
				if (temp != null) {
					mAlarms.remove(temp);
				}
				mAlarms.add(ew201wAlarm);
				mAlarmAdapter = new ClockAdapter(mAlarms);
				mList.setAdapter(mAlarmAdapter);
				break;
			}
		}
	}

	// 闹钟编辑失败
	private void editAlarmFail() {
		// Wrapped in runOnUiThread so onStateChange can call it as well as UI-thread code;
		// restoring isOpen from mIsOpen and notifying rebinds the row with its switch in the old
		// state.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideLoading();
				if (mCurrentAlarmClock == null) {
					LogUtil.logTemp(TAG + "编辑闹钟，mCurrentAlarmClock为空异常");
				} else {
					DialogUtil.showConnectFailDialg(mCurrentAlarmClock.deviceType, ClockListActivity.this);
					mCurrentAlarmClock.isOpen = mIsOpen;
					if (mAlarmAdapter != null) {
						mAlarmAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		// The row view is closed directly when it is a SwipeMenuLayout, otherwise the list closes
		// whichever menu is open.
		View childAt = mList.getChildAt(position);
		if (childAt instanceof SwipeMenuLayout) {
			((SwipeMenuLayout) childAt).closeMenu();
		} else {
			mList.smoothCloseMenu();
		}
		// Kept in a field because the delete finishes in mCallback's 5003 branch and
		// DeleteAlarmHttp, which read it there; phone rows never reach delete.
		deleteData = mAlarmAdapter.getItem(position);
		//删除的不是手机假数据
		if(deleteData.deviceType != -1){
			delete(deleteData);
		}

		return true;
	}

	/**
	 * The manager is set up on the calling thread, then the checks and the device call run on the
	 * UI thread.
	 */
	private void delete(final SceneAlarmClock mSceneAlarmClock) {
		device = SceneUtils.getDevice(mSceneAlarmClock.getDeviceType());
		initAlarmManager(device);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (ActivityUtil.isActivityAlive(ClockListActivity.this)) {
					// 判断设备是否可以进行操作
					if (AddClockActivity.judgeBeforeAlarmOperation(ClockListActivity.this, device.deviceType, true)) {
						return;
					}
					showLoading(R.string.waiting);
					if (mIAlarmManager != null) {
						// Connected: alarmDelete is sent and the answer arrives as callback type
						// 5003. Otherwise a failure dialog shows and a connect starts; nothing
						// queues the delete, so the user swipes again once connected.
						if (mIAlarmManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
							mIAlarmManager.alarmDelete(mSceneAlarmClock);
						} else {
							hideLoading();
							DialogUtil.showConnectFailDialg(device.deviceType, ClockListActivity.this);
							mIAlarmManager.connectDevice();
						}
					}
				}
			}
		});
	}

	private void initEvent() {
		// Row taps open an editor, swipe-menu taps delete, and the add button reaches onClick
		// through this activity.
		mList.setOnItemClickListener(mClockItemClick);
		mList.setOnMenuItemClickListener(this);
		ivAdd.setOnClickListener(this);
		mList.setOnSwipeListener(new MedicaSwipMenuListView.OnSwipeListener() {
			@Override
			public void onSwipePre(int position) {

			}

			@Override
			public void onSwipeStart(int position) {
				if(position >= 0 && position < mAlarms.size()){
					SceneAlarmClock clock = mAlarms.get(position);
					if(clock.deviceType == -1 || clock.deviceType == 30){
						mList.setTouchState(0);//禁止手机和唤醒灯
					}
				}
			}

			@Override
			public void onSwipeMoving(int position) {
				if(position >= 0 && position < mAlarms.size()){
					SceneAlarmClock clock = mAlarms.get(position);
					if(clock.deviceType == -1 || clock.deviceType == 30 ){
						mList.setTouchState(0);//禁止手机和唤醒灯
					}
				}
			}

			@Override
			public void onSwipeEnd(int position) {
				// Reads the first entry whatever the position; a swipe ending at position 0 or
				// below closes the menu only when that entry is a phone row.
				SceneAlarmClock clock = mAlarms.get(0);
				if(position <= 0 ){
					if( clock.deviceType == -1){
						mList.smoothCloseMenu();//防止没有滑回去
					}
				}
			}
		});
	}


	/**
	 * Closes each once-only alarm that is still open but fails isValidForOnceAlarm, setting isOpen
	 * to 0 in memory and sending those clocks to the server. Example: an open, invalid once-alarm
	 * lands in results; a closed one is skipped.
	 */
	private void checkInvalidOnceAlarm() {
		ArrayList<SceneAlarmClock> results = new ArrayList<SceneAlarmClock>();
		for (SceneAlarmClock sceneAlarmClock : mAlarms) {
			if (sceneAlarmClock.isOnceAlarm()) {
				if (!sceneAlarmClock.isValidForOnceAlarm(mSp)) {
					if (sceneAlarmClock.isOpen == 1) {
						sceneAlarmClock.isOpen = 0;
						results.add(sceneAlarmClock);
					}
				}
			}
		}
		Log.e(TAG, "checkInvalidOnceAlarm========================= results = " + results);
		// The task starts even for an empty list; its loop then sends nothing.
		new UpdateClocksTask(results).execute();
	}

	/**
	 * Example: helper types [] or [30] hide the add button, [30, 11] shows it; the wake-light's
	 * row is added by addEW01WDefaultAlarmifNeed instead.
	 */
	private void updateAddAlarmButton() {
		if (mSleepHelperDevicesType.size() <= 0) {
			ivAdd.setVisibility(View.GONE);
		} else if (mSleepHelperDevicesType.size() == 1 && mSleepHelperDevicesType.get(0) == 30) {
			ivAdd.setVisibility(View.GONE);
		} else {
			ivAdd.setVisibility(View.VISIBLE);
		}
	}

	private void initView() {
		// Each row's swipe menu gets one delete item; tapping it calls onMenuItemClick with the
		// row position.
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
				// set item background
				deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.COLOR_7)));
				// set item width
				deleteItem.setWidth(getResources().getDimensionPixelSize(R.dimen.swiper_listview_menu_width));
				// set item title
				deleteItem.setTitle(getString(R.string.delete));
				// set item title fontsize
				deleteItem.setTitleSize(14);
				// set item title font color
				deleteItem.setTitleColor(getResources().getColor(R.color.COLOR_9));
				menu.addMenuItem(deleteItem); // add to menu
			}
		};
		mList.setMenuCreator(creator);

		// Filtering runs before the first adapter is built here, which replaces any adapter set
		// earlier by addEW01WDefaultAlarmifNeed.
		filterAlarm();
		LogUtil.eThrowable(TAG,"initVIEW========== mAlarms:" +mAlarms);
		mAlarmAdapter = new ClockAdapter(mAlarms);
		mList.setAdapter(mAlarmAdapter);

		mHeadView.setTitle(getString(R.string.alarm));
		mHeadView.setLeftListener(new HeaderView.onClickLeftListener() {
			@Override
			public void onLeftClick(View v) {
				finish();
			}
		});
		// 右按钮点击事件
		mHeadView.setRightListener(new HeaderView.onClickRightListener() {
			@Override
			public void onRightClick(View v) {
				deleteEditStatus = !deleteEditStatus;
				mHeadView.setRightIcon(deleteEditStatus ? R.drawable.device_btn_page_ok_nor : R.drawable.common_nav_btn_edit);
				mAlarmAdapter.notifyDataSetChanged();
			}

		});
		// The edit button and empty-state view follow the list size, then EditeIcon may hide the
		// button again.
		if (null != mAlarms && mAlarms.size() > 0) {
			mHeadView.setRightImgVisible(true);
			rlNoAlarm.setVisibility(View.GONE);
		} else {
			mHeadView.setRightImgVisible(false);
			LogUtil.eThrowable(TAG, "11111111111111111");
			rlNoAlarm.setVisibility(View.VISIBLE);
			AlarmSizeZero();
		}

		EditeIcon(mAlarms);
	}

	//控制编辑按钮是否显示
	private void EditeIcon(List<SceneAlarmClock> alarms){
		// Hides the edit button when the list holds only undeletable rows. One row: hidden if it
		// is phone (-1) or wake-light (30). Two rows: hidden only when both are of those types,
		// e.g. [-1, 30] hides it, [-1, 11] keeps it. Larger lists are left as they are.
		if(null != mAlarms){
			if (mAlarms.size() == 1) {
				SceneAlarmClock clock = mAlarms.get(0);
				if ((clock.deviceType == -1) || (clock.deviceType == 30)) {
					mHeadView.setRightImgVisible(false);
				}
			} else if(mAlarms.size() == 2) {
				boolean phoneOrEW201Alarm = true;
				for (SceneAlarmClock sceneAlarmClock : mAlarms) {
					if (sceneAlarmClock.deviceType != 30) {
						if(sceneAlarmClock.deviceType != -1){
							phoneOrEW201Alarm = false;
						}
					}
				}
				if (phoneOrEW201Alarm) {
					mHeadView.setRightImgVisible(false);
				}
			}
		}
	}

	// 闹钟列表大小为0时处理
	private void AlarmSizeZero(){
		// status is static on MedicaSwipMenuListView, so clearing it affects every instance; with
		// deleteEditStatus now false the icon is always the edit one.
		MedicaSwipMenuListView.status = false;
		deleteEditStatus = false;
		mHeadView.setRightIcon(deleteEditStatus ? R.drawable.device_btn_page_ok_nor : R.drawable.common_nav_btn_edit);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_add:
				addClock();
				break;

			default:
				break;
		}

	}

	/**
	 * With no helper device nothing happens beyond the log. With one, the wake-light (30) allows
	 * one alarm and other types five: type 11 with 5 alarms shows the max-count tip, with 4 it
	 * opens AddClockActivity. Several helpers open the device menu.
	 */
	private void addClock() {
		if (mSleepHelperDevicesType.isEmpty()) {
			//没有助眠设备
			LogUtil.e(TAG, "addAlarm=============== case 1, no sleephelper device");
		} else if (mSleepHelperDevicesType.size() == 1) {
			//只有一个助眠设备
			LogUtil.e(TAG, "addAlarm=============== case 2, one sleephelper device");
			short sleepHelperDeviceType = mSleepHelperDevicesType.get(0);
			if (sleepHelperDeviceType == 30) {
				if (SceneUtils.getAlarmCountByType(sleepHelperDeviceType) > 0) {
					DialogUtil.showTips(this, R.string.max_count_per_device);
					return;
				}
			} else if (SceneUtils.getAlarmCountByType(sleepHelperDeviceType) >= 5) {
				DialogUtil.showTips(this, R.string.max_count_per_device);
				return;
			}
			Intent intent2 = new Intent(this, AddClockActivity.class);
			intent2.putExtra(ClockListActivity.KEY_JUMPWAY, ClockListActivity.VALUE_ADD_WAY);// 添加后跳转
			intent2.putExtra(DEVICE_TYPE, mSleepHelperDevicesType.get(0));
			startActivity(intent2);
		} else {
			//有多个助眠设备
			LogUtil.e(TAG, "addAlarm=============== case 3, two or more sleephelper device");
			showMenu();
		}
	}

	/**
	 * Types 24, 11 and 30 need Bluetooth on, per shouldIntercept and the switch's touch handler.
	 */
	private boolean needBle(short deviceType) {
		boolean result = false;
		if (deviceType == 24
				|| deviceType == 11 
				|| deviceType == 30) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Types 23 and 12; shouldIntercept blocks them on mobile data.
	 */
	private boolean needWifi(short deviceType) {
		boolean result = false;
		if (deviceType == 23 || deviceType == 12) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Checked before a toggle to run Nox2WManager.checkNoxWSsid.
	 */
	private boolean needSameWifi(short deviceType) {
		boolean result = false;
		if (deviceType == 12 || deviceType == 23) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	private boolean needNetWork(short deviceType) {
		boolean result = false;
		if (deviceType == 2 || deviceType == 12 || deviceType == 23) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Decides whether a row's switch is blocked, in three steps. First, offline blocks every type
	 * but 30. Second, it stays unblocked only if Bluetooth is on or the type needs none. Third,
	 * blocked if already blocked, or on mobile data for a type needing Wi-Fi. Example: type 11
	 * online with Bluetooth off blocks at step two; type 23 on mobile data blocks at step three;
	 * type 30 offline with Bluetooth on passes.
	 */
	private boolean shouldIntercept(SceneAlarmClock sceneAlarmClock) {
		boolean result = false;
		// 无网络时拦截（唤醒灯除外）
		if (sceneAlarmClock.deviceType != 30) {
			if (NetUtils.isNetworkConnected(this)) {
				result = false;
			} else {
				result = true;
			}
		}
		if (!result && (BluetoothUtil.isBluetoothEnabled() == true || needBle(sceneAlarmClock.deviceType) == false)) {
			result = false;
		} else {
			result = true;
		}

		// && binds tighter than ||, so this reads result || (mobile && needWifi).
		if (result || NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_MOBILE && needWifi(sceneAlarmClock.deviceType)) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		// The static swipe status is reset and every registered manager released; the receiver
		// registered in init is unregistered last.
		super.onDestroy();
		MedicaSwipMenuListView.status = false;
		unInitAlarmManager();
		if (myNetReceiver != null) {
			unregisterReceiver(myNetReceiver);
		}
	}

	@Override
	protected void onHttpCallback(int type, BaseBean model) {
    }

	private BaseCallback mCallback = new BaseCallback() {
		@Override
		public void onStateChange(IDeviceManager deviceManager, String type, CONNECTION_STATE state) {
			// Finishes a deferred toggle: once connected, the pending clock is sent with
			// isOperationSwitch set, and the flag is cleared so a later reconnect does not resend.
			if (state == CONNECTION_STATE.CONNECTED) {
				if (mConnectedUpdateAlarm) {
					if (mIAlarmManager != null) {
						mCurrentAlarmClock.isOperationSwitch = true;
						mIAlarmManager.alarmUpdate(mCurrentAlarmClock);
					}
					mConnectedUpdateAlarm = false;
				}
			}
			if (state == CONNECTION_STATE.DISCONNECT) {
				if (mConnectedUpdateAlarm) {
					mConnectedUpdateAlarm = false;
					editAlarmFail();
				}
			}

		}

		// Types 30, 2 and -1 finish locally after the device confirms; every other type is also
		// saved to the server by EditAlarmHttp. Example: type 11 returns true.
		private boolean needHttp(int deviceType) {
			boolean result = true;
			switch (deviceType) {
				case 30:
				case 2:
				case -1:
					result = false;
					break;
				default:
					result = true;
					break;
			}
			return result;
		}

		@SuppressWarnings("static-access")
		@Override
		public void onDataCallback(final CallbackData callbackData) {
			Log.e(TAG, "onDataCallback=============== callbackData  = " + callbackData);

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					switch (callbackData.getType()) {
						case 23:
						case 10008:
							if(callbackData.getDeviceType() == 30){
								initData();
							}
						break;
						case 5002:
							// Only the update this list started: PhoneEditClock saves under its own sender.
							if (!TAG.equals(callbackData.getSender())) {
								break;
							}
							// On success an opened once-alarm records its time, and a phone row
							// marks the phone alarm valid while the scene is on.
							if (callbackData.isSuccess()) {
								if (mCurrentAlarmClock != null) {
									if (mCurrentAlarmClock.isOnceAlarm() && mCurrentAlarmClock.isOpen == 1) {
										mCurrentAlarmClock.saveOnceAlarmTime(mSp);
									}
									if (mCurrentAlarmClock.deviceType == -1) {
										// 手机闹钟更新成功，标记手机闹钟有效
										if (GlobalInfo.getSceneStatus()) {
											GlobalInfo.setPhoneAlarmValid(true);
											GlobalInfo.mStart = true;
										}
									}
									int deviceType = mCurrentAlarmClock.deviceType;
									if (needHttp(deviceType)) {
										if (mCurrentAlarmClock != null) {
											new EditAlarmHttp().execute();// 编辑闹钟
										}
									} else {
										hideLoading();
										DialogUtil.showTips(ClockListActivity.this, getString(R.string.save_data_success));
										AlarmUtils.alarmInitLocal(User.getSceneConfigAlarmArrayList());// 本地更新
									}
								}
							} else {

								// Error code 12 reverts the switch and shows a tip naming the
								// device type, in place of the general failure dialog.
								if (12 == callbackData.getErrorCode()) {
									mCurrentAlarmClock.isOpen = mIsOpen;
									if (mAlarmAdapter != null) {
										mAlarmAdapter.notifyDataSetChanged();
									}
									hideLoading();
									WakeUpLightClockActivity.showConfigModeTips(getString(R.string.alarm_invalid_reminder, SleepUtil.getDeviceTypeName(mCurrentAlarmClock.deviceType)), ClockListActivity.this);
								} else {
									editAlarmFail();
								}

							}

							break;
						case 5003:
							// Only the delete this list started: AddClock deletes under its own sender.
							if (!TAG.equals(callbackData.getSender())) {
								break;
							}
							// Already on the UI thread, so runOnUiThread runs this at once.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Success or error code 4 both go on to the server delete,
									// after the broadcast; onlyHttp false makes DeleteAlarmHttp
									// update the list too.
									if (callbackData.isSuccess() || callbackData.getErrorCode() == 4) {
										mContext.sendBroadcast(new Intent("action_brocast_start_time_tick"));
										new DeleteAlarmHttp(deleteData, false).execute();
									} else {
										hideLoading();
										DialogUtil.showConnectFailDialg(device.deviceType, ClockListActivity.this);
									}
								}
							});
							break;
					}
				}
			});
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 2457 is the request code of the Bluetooth enable prompt started from a blocked switch;
		// its branch does nothing, while every other request code hides the loading view.
		if (requestCode == 2457) {// 开启蓝牙
			if ((SleepUtil.isSamsungNote3() && resultCode == Activity.RESULT_CANCELED) || resultCode == Activity.RESULT_OK) {
	
			}
		} else {
			hideLoading();
		}
	}



	/* ===================================== 闹钟变量helper ================================================== */
	// 删除闹钟数据
	private SceneAlarmClock deleteData;

	/**
	 * @Description: 修改闹钟
	 */
	private class EditAlarmHttp extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Loading is already up from the toggle; it stays until onPostExecute.
			showLoading();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			hideLoading();
			// On success the local alarm config is reloaded and the list filtered and rebuilt; on
			// failure editAlarmFail reverts the switch.
			if (result) {
				DialogUtil.showTips(ClockListActivity.this, getString(R.string.save_data_success));
				AlarmUtils.alarmInitLocal(User.getSceneConfigAlarmArrayList());// 本地更新
				filterAlarm();
				mAlarmAdapter = new ClockAdapter(mAlarms);
				mList.setAdapter(mAlarmAdapter);
			} else {
				editAlarmFail();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread and reads mCurrentAlarmClock, so that field must not change
			// while the request runs. Status 0 stores data.updateTimestamp and returns true; an
			// empty reply, another status, a missing data object or bad JSON each give false.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("musicFrom", mCurrentAlarmClock.musicFrom.value);// 音乐来源

			map.put("seqid", mCurrentAlarmClock.getSeqid());// 闹钟ID
			map.put("sceneId", 100);
			map.put("deviceId", mCurrentAlarmClock.getDeviceId());// 设备ID
			map.put("deviceType", mCurrentAlarmClock.getDeviceType());// 设备类型
			map.put("hour", mCurrentAlarmClock.getHour());// 时
			map.put("minute", mCurrentAlarmClock.getMinute());// 分
			map.put("weekday", mCurrentAlarmClock.getWeekday());
			map.put("cycle", mCurrentAlarmClock.getCycle());
			map.put("lazy", mCurrentAlarmClock.getLazy());
			map.put("volum", mCurrentAlarmClock.getVolum());// 音量
			map.put("lightIntensity", mCurrentAlarmClock.getLightIntensity());// 灯光强度
			map.put("oscillatorFlag", mCurrentAlarmClock.getOscillatorFlag());
			map.put("musicSeqid", mCurrentAlarmClock.getMusicSeqid());// 闹钟铃声ID
			map.put("isOpen", mCurrentAlarmClock.getIsOpen());// 是否启用
			map.put("smartFlag", mCurrentAlarmClock.getSmartFlag());// 是否开启智能唤醒
			map.put("smartOffset", mCurrentAlarmClock.getSmartOffset());// 智能唤醒偏移量

			String json = NetUtils.post(WebUrlConfig.URL_SCENE_ALARM_UPDATE, map);
			if (!TextUtils.isEmpty(json)) {
				try {
					JSONObject jsonObject = new JSONObject(json);
					int errorcode = jsonObject.optInt("status");
					if (errorcode == 0) {
						JSONObject optJSONObject = jsonObject.getJSONObject("data");
						mCurrentAlarmClock.setUpdateTime(optJSONObject.optInt("updateTimestamp"));
						return true;
					} else {
						return false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * Sends one update request per clock, reusing one map whose keys are overwritten each pass;
	 * replies are only logged and the null result is not used.
	 */
	private class UpdateClocksTask extends AsyncTask<Void, Void, Boolean> {

		private ArrayList<SceneAlarmClock> alarmClocks;

		public UpdateClocksTask(ArrayList<SceneAlarmClock> alarmClocks) {
			this.alarmClocks = alarmClocks;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HashMap<String, Object> args = new HashMap<String, Object>();
			for (SceneAlarmClock sceneAlarmClock : alarmClocks) {
				args.put("seqid", sceneAlarmClock.getSeqid());
				args.put("sceneId", 100);
				args.put("deviceId", sceneAlarmClock.getDeviceId());
				args.put("deviceType", sceneAlarmClock.getDeviceType());
				args.put("hour", sceneAlarmClock.getHour());
				args.put("minute", sceneAlarmClock.getMinute());
				args.put("weekday", sceneAlarmClock.getWeekday());
				args.put("cycle", sceneAlarmClock.getCycle());
				args.put("lazy", sceneAlarmClock.getLazy());
				args.put("volum", sceneAlarmClock.getVolum());
				args.put("lightIntensity", sceneAlarmClock.getLightIntensity());
				args.put("oscillatorFlag", sceneAlarmClock.getOscillatorFlag());
				args.put("musicSeqid", sceneAlarmClock.getMusicSeqid());
				args.put("isOpen", sceneAlarmClock.getIsOpen());
				args.put("smartFlag", sceneAlarmClock.getSmartFlag());
				args.put("smartOffset", sceneAlarmClock.getSmartOffset());
				String json = NetUtils.post(WebUrlConfig.URL_SCENE_ALARM_UPDATE, args);
				Log.e(TAG, "UpdateClocksTask========= result = " + json);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * @Description: 获取闹钟数据
	 */
	private class GetClockTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The task can finish after the activity is gone, so views are touched only while it
			// is alive.
			if (ActivityUtil.isActivityAlive(ClockListActivity.this)) {
				hideLoading();
				if (result) {
					// Same pipeline as initData plus filterAlarm: reload, prune phone rows, append
					// the wake-light default, close stale once-alarms, filter by helper type, then
					// build a new adapter.
					mAlarms = SceneUtils.getAllAlarms();
					mSleepHelperDevicesType = SceneUtils.getAllSleepHelperDeviceType();
					removePhoneAlarmIfNeed();
					addEW01WDefaultAlarmifNeed();
					checkInvalidOnceAlarm();

					filterAlarm();
					mAlarmAdapter = new ClockAdapter(mAlarms);
					mList.setAdapter(mAlarmAdapter);
					updateAddAlarmButton();

					if (null != mAlarms && mAlarms.size() > 0) {
						mHeadView.setRightImgVisible(true);
						rlNoAlarm.setVisibility(View.GONE);
					} else {
						mHeadView.setRightImgVisible(false);
						rlNoAlarm.setVisibility(View.VISIBLE);
						AlarmSizeZero();
					}
					EditeIcon(mAlarms);
					CentralManager centralManager = SceneUtils.getCenteralManager(mContext, 100);
					// The final list goes to the scene 100 CentralManager through alarmReset.
					centralManager.alarmReset(mAlarms);
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return SceneUtils.getClockInfos();
		}

	}

	/**
	 * @Description: 删除闹钟数据
	 */
	private class DeleteAlarmHttp extends AsyncTask<Void, Void, Boolean> {

		private long seqid;
		private SceneAlarmClock mSceneAlarmClock;
		private boolean onlyHttp;

		public DeleteAlarmHttp(SceneAlarmClock sceneAlarmClock, boolean onlyHttp) {
			mSceneAlarmClock = sceneAlarmClock;
			this.seqid = sceneAlarmClock.seqid;
			this.onlyHttp = onlyHttp;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("seqid", seqid);

			String json = NetUtils.post(WebUrlConfig.URL_SCENE_ALARM_DEL, map);

			if (!TextUtils.isEmpty(json)) {
				try {
					JSONObject jsonObject = new JSONObject(json);
					int errorcode = jsonObject.optInt("status");
					if (errorcode == 0) {
						return true;
					} else {
						return false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				if (!onlyHttp) {
					hideLoading();
					mSceneAlarmClock.clearOnceAlarmTodayTag(mSp);
					if (deleteData != null) {
						mAlarms.remove(deleteData);
					}
					// Only an empty list gets a new adapter here; otherwise the GetClockTask
					// started below rebuilds it.
					if (mAlarms.size() == 0) {
						mHeadView.setRightImgVisible(false);
						mAlarmAdapter = new ClockAdapter(mAlarms);
						mList.setAdapter(mAlarmAdapter);
						rlNoAlarm.setVisibility(View.VISIBLE);
						AlarmSizeZero();
					} else {
						mHeadView.setRightImgVisible(true);
						rlNoAlarm.setVisibility(View.GONE);
					}
					EditeIcon(mAlarms);
					new GetClockTask().execute();
				}
			} else {
				hideLoading();
				DialogUtil.showTips(ClockListActivity.this, getString(R.string.net_failed_try_layter));
			}
		}
	}

	/**
	 * @Description: 点击闹钟进入编辑页面
	 */
	private AdapterView.OnItemClickListener mClockItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes mAlarms directly rather than the adapter. Phone rows open
			// PhoneEditClockActivity, wake-light rows WakeUpLightClockActivity, all others
			// AddClockActivity in edit mode with the alarm's seqid.
			SceneAlarmClock sceneAlarmClock = mAlarms.get(position);
			if (sceneAlarmClock.deviceType == -1) {
				startActivity(PhoneEditClockActivity.class);
			}else if(sceneAlarmClock.deviceType == 30){
				Intent intent = new Intent(ClockListActivity.this, WakeUpLightClockActivity.class);
				intent.putExtra(DEVICE_TYPE, sceneAlarmClock.deviceType);
				startActivity(intent);
			}else {
				Intent intent = new Intent(ClockListActivity.this, AddClockActivity.class);
				intent.putExtra("alarmid", sceneAlarmClock.getSeqid());// 闹钟id;
				intent.putExtra(KEY_JUMPWAY, VALUE_EDIT_WAY);// 编辑后跳转
				intent.putExtra(DEVICE_TYPE, sceneAlarmClock.deviceType);
				startActivity(intent);
			}
		}
	};

	/**
	 * 闹钟列表数据填充器
	 */
	class ClockAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(mContext);
		/**
		 * Holds its own copy of the list; the clock objects are shared, so isOpen changes show on
		 * notify but additions or removals need a new adapter.
		 */
		private List<SceneAlarmClock> list = new ArrayList<SceneAlarmClock>();

		ClockAdapter(List<SceneAlarmClock> list) {
			this.list.addAll(list);
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public SceneAlarmClock getItem(int position) {
			return getCount() > 0 ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_clock_item, null);
				holder = new ViewHolder();
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tvApm = (TextView) convertView.findViewById(R.id.time_unit);
				holder.tvSelected = (TextView) convertView.findViewById(R.id.tv_selected);
				holder.tvDeviceTypeName = (ImageView) convertView.findViewById(R.id.iv_device_type);
				holder.tvSmartMark = (TextView) convertView.findViewById(R.id.tv_smartclock_mark);
				holder.sbEnable = (SlipButton) convertView.findViewById(R.id.sb_switch);
				holder.ivDeleteView = (ImageView) convertView.findViewById(R.id.iv_delete);
				// The layout's own delete drawable is kept so a recycled row that showed the
				// disabled icon can get it back.
				holder.deleteIcon = holder.ivDeleteView.getDrawable();
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 编辑状态下显示删除按钮，隐藏开关
			holder.ivDeleteView.setVisibility(deleteEditStatus ? View.VISIBLE : View.GONE);
			holder.sbEnable.setVisibility(deleteEditStatus ? View.GONE : View.VISIBLE);
			final SceneAlarmClock clock = getItem(position);
			//手机闹钟假数据不允许删除，控制删除和展开的icon的状态
			if(clock.deviceType == -1 || clock.deviceType == 30){
				holder.ivDeleteView.setImageResource(R.drawable.device_btn_editalbum_subtract_dis);
				holder.ivDeleteView.setEnabled(false);
			} else {
				holder.ivDeleteView.setImageDrawable(holder.deleteIcon);
				holder.ivDeleteView.setEnabled(true);
			}
			// Clicking the delete icon opens this row's swipe menu; the delete itself runs from
			// onMenuItemClick.
			holder.ivDeleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//手机闹钟假数据不允许删除
					if(position == 0 && clock.deviceType == -1){

					}else{
						mList.smoothOpenMenu(position);
					}
				}
			});

			// 显示时间
			if (TimeUtill.HourIs24()) {
				holder.tvTime.setText(StringUtil.DF_2.format(clock.startHour) + ":" + StringUtil.DF_2.format(clock.startMinute));
				holder.tvApm.setVisibility(View.GONE);
			} else {
				int hour12 = TimeUtill.getHour12(clock.startHour);
				holder.tvTime.setText(hour12 + ":" + StringUtil.DF_2.format(clock.startMinute));
				holder.tvApm.setVisibility(View.VISIBLE);
				if (TimeUtill.isAM(clock.startHour, clock.startMinute)) {
					holder.tvApm.setText(R.string.am);
				} else {
					holder.tvApm.setText(R.string.pm);
				}
			}
			// 显示天数
			holder.tvSelected.setText(clock.getSelectDay(mContext));
			// Phone rows always show the everyday text, replacing getSelectDay's.
			if (clock.deviceType == -1) {
				holder.tvSelected.setText(getString(R.string.evertyday));
			}
			// 开关
			holder.sbEnable.setChecked(clock.isOpen == 1 ? true : false);

			// 显示智能闹钟
			if (clock.smartFlag == 1) {
				holder.tvSmartMark.setText(getString(R.string.smart_clock1));
				holder.tvSmartMark.setVisibility(View.VISIBLE);
			} else {
				holder.tvSmartMark.setVisibility(View.GONE);
			}

			// 设备类型图标
			holder.tvDeviceTypeName.setImageResource(SleepUtil.getClockDeviceIcon(clock.deviceType));

			// A blocked switch gets a touch listener that consumes every event, so it never flips;
			// on finger up it explains why: offline tip, Wi-Fi tips on mobile data, and a
			// Bluetooth enable request with code 2457.
			if (shouldIntercept(clock)) {
				holder.sbEnable.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (!NetUtils.isNetworkConnected(ClockListActivity.this) && clock.deviceType != 30) {
								DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
							}
							if (NetUtils.getNetworkType(ClockListActivity.this) == NetUtils.NetworkType.NETTYPE_MOBILE && needWifi(clock.deviceType)) {
								WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
								if (!wifiManager.isWifiEnabled()) {
									DialogUtil.showNoWifiTips(mContext);
								} else {
									DialogUtil.showConnectFailDialg(clock.deviceType, mContext);
								}
							}

							if (BluetoothUtil.isBluetoothEnabled() == false && needBle(clock.deviceType)) {
								Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								startActivityForResult(enabler, 2457);
							}
						}
						return true;
					}
				});
				mList.smoothCloseMenu();
			} else {
				// Rows are recycled, so a blocking listener from an earlier bind is cleared here;
				// otherwise the switch would stay blocked.
				holder.sbEnable.setOnTouchListener(null);
				holder.sbEnable.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {
					@Override
					public void onCheckChanged(SlipButton sb, boolean checkState) {
						LogUtil.e(TAG, "--------onCheckChanged----------checkState:  " + checkState);
						if (clock.deviceType == -1) {
							// 开启过之后将值付为 true, 仅提示一次
							if (!noticeTips) {
								noticeTips = true;
								PhoneEditClockActivity.showTips(ClockListActivity.this);
							}
						}
						if (needSameWifi(clock.deviceType)) {
							// When checkNoxWSsid returns true the toggle stops and the rebind puts
							// the switch back to the clock's value.
							if (Nox2WManager.checkNoxWSsid(ClockListActivity.this, clock.deviceType)) {
								notifyDataSetChanged();
								hideLoading();
								return;
							}
						}

						// Saves the old value for a revert and returns when nothing changed.
						// Example: clock open (1) and switch now on gives isOpen 1, so nothing is
						// sent.
						byte isOpen = (checkState == true ? (byte) 1 : (byte) 0);
						mIsOpen = clock.isOpen;
						if (clock.isOpen == isOpen) {
							return;
						}
						clock.isOpen = isOpen;
						mCurrentAlarmClock = clock;
						initAlarmManager(SceneUtils.getDevice(mCurrentAlarmClock.getDeviceType()));
						// Connected: the update is sent now and answered as callback 5002.
						// Otherwise connect first and let onStateChange send it.
						if (mIAlarmManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
							clock.isOperationSwitch = true;
							mIAlarmManager.alarmUpdate(clock);
						} else {
							mIAlarmManager.connectDevice();
							mConnectedUpdateAlarm = true;
						}
						// Loading stays until the 5002 branch, EditAlarmHttp or editAlarmFail
						// hides it.
						showLoading();
					}
				});
				mList.smoothCloseMenu();
			}

			return convertView;
		}

		class ViewHolder {
			TextView tvTime;
			TextView tvApm;
			TextView tvSelected;
			ImageView tvDeviceTypeName;
			TextView tvSmartMark;
			SlipButton sbEnable;
			ImageView ivDeleteView;
			Drawable deleteIcon;
		}

	}

	/*=================================== 设备list =====================================================*/
	HelperItemAdatper adatper = new HelperItemAdatper();
	/**
	 * Filled by showMenu in display order; HelperItemListener maps a tapped position back to a
	 * device type through it.
	 */
	private List<Short> mSortDevicesType;

	private void removePhoneAndNull(ArrayList<Device> allDevices) {
		Iterator<Device> iterator = allDevices.iterator();
		while (iterator.hasNext()) {
			Device sleepHelperDevice = iterator.next();
			if (sleepHelperDevice.deviceType == -1 || sleepHelperDevice.deviceType == 20000) {
				iterator.remove();
			}
		}
	}

	private void showMenu() {

		ArrayList<Device> devices = SceneUtils.getAllSleepHelperDevices();
		removePhoneAndNull(devices);
		// The sorted order is kept in mSortDevicesType, which the dialog adapter and its click
		// listener both index.
		ArrayList<Device> sortDevices = SceneUtils.sort2(devices);
		//通过排序算法处理展示的数据，获取展示类型
		mSortDevicesType = new ArrayList<Short>();
		for (int i = 0; i < sortDevices.size(); i++) {
			Device view = sortDevices.get(i);
			short deviceType = view.deviceType;
			mSortDevicesType.add(deviceType);
		}
		adatper.setData(mSortDevicesType);
		// 编辑菜单
		CommonDialog dialog1 = new CommonDialog(this, R.style.DateDialog, R.layout.view_show_clocklist_helper_list, 1.0f);
		Window window1 = dialog1.getWindow();
		window1.setGravity(Gravity.BOTTOM);
		window1.setWindowAnimations(R.style.common_dialog_style);
		dialog1.setMethod(new CommonDialog.Method() {
			@Override
			public void setView(final CommonDialog commonDialog, View view) {
				ListView lv = (ListView) view.findViewById(R.id.lv_clock_list_helper);
				lv.setAdapter(adatper);
				lv.setOnItemClickListener(new HelperItemListener(commonDialog));
				final Button bottombtn = (Button) view.findViewById(R.id.bt_bottom);
				bottombtn.setVisibility(View.GONE);
			}
		});
		dialog1.show();
	}

	private class HelperItemAdatper extends BaseAdapter {

		private List<Short> mSleepHelperDevicesType;

		public void setData(List<Short> mSleepHelperDevicesType) {
			this.mSleepHelperDevicesType = mSleepHelperDevicesType;
		}

		@Override
		public int getCount() {
			return mSleepHelperDevicesType != null && mSleepHelperDevicesType.size() > 0 ? mSleepHelperDevicesType.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mSleepHelperDevicesType.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.view_show_clocklist_helper_item, null);
				holder.tvDeviceName = (TextView) convertView.findViewById(R.id.tv_clocklist_helper_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			short deviceType = mSleepHelperDevicesType.get(position);
			holder.tvDeviceName.setText(SleepUtil.getProductName(deviceType));
			return convertView;
		}

		class ViewHolder {
			TextView tvDeviceName;
		}

	}

	private class HelperItemListener implements AdapterView.OnItemClickListener {
		private CommonDialog commonDialog;

		public HelperItemListener(CommonDialog commonDialog) {
			this.commonDialog = commonDialog;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Same caps as addClock, but the wake-light tip uses the ew201w string with "1"; the
			// dialog closes only when a device is accepted.
			short deviceType = mSortDevicesType.get(position);
			if (deviceType == 30) {
				if (SceneUtils.getAlarmCountByType(deviceType) > 0) {
					DialogUtil.showTips(ClockListActivity.this, getString(R.string.ew201w_add_1_clock, "1"));
					return;
				}
			} else if (SceneUtils.getAlarmCountByType(deviceType) >= 5) {
				DialogUtil.showTips(ClockListActivity.this, R.string.max_count_per_device);
				return;
			}
			if (commonDialog != null) {
				commonDialog.dismiss();
			}
			Intent intent = new Intent(ClockListActivity.this, AddClockActivity.class);
			intent.putExtra(ClockListActivity.KEY_JUMPWAY, ClockListActivity.VALUE_ADD_WAY);// 添加后跳转
			LogUtil.eThrowable(TAG, "选择闹钟设备类型============== deviceType:" + deviceType);
			intent.putExtra(DEVICE_TYPE, deviceType);
			startActivity(intent);
		}
	}

}
