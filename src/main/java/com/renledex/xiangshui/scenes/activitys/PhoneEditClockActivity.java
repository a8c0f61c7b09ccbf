/*
 * Edits the hour and minute of the first alarm SceneUtils returns for scene 100, using two cyclic
 * wheels, and saves it through AppManager.alarmUpdate when the header's right button is tapped. It
 * works on a copy, so the shared list changes only after a successful save. mCallback is
 * registered between onResume and onPause and waits for callback type 5002. On success it stores
 * the time in mSp, copies the edit into each in-memory alarm with the same seqid, and closes; on
 * failure it shows a tip.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机闹钟(每天)的时间设置，保存走AppManager.alarmUpdate(服务器和本地)
 */
public class PhoneEditClockActivity extends BaseActivity {
	/**
	 * Preference key written when the tips dialog's left button is tapped.
	 */
	private static final String SP_KEY_NO_NOTICE = "alarm_tips_no_notice_again";

	private WheelView wvHour;
	private WheelView wvMinute;

	private AppManager appManager;
	private SceneAlarmClock alarm;

	/**
	 * 第一次打开手机闹钟时的提示：手机闹钟要App在运行才会响；"不再提示"后不再显示
	 */
	public static void showTips(final Activity activity) {
		// Shows the dialog every time it is called and does not read SP_KEY_NO_NOTICE itself. Only
		// the left button writes the flag; onConfirm does nothing.
		DialogUtil.showSaveAndNetDialog(activity, activity.getString(R.string.phone_alarm_tips),
				activity.getString(R.string.not_show_again), activity.getString(R.string.Ok_i_know),
				new DialogUtil.AlertDialogListener() {
					@Override
					public void leftButton(CommonDialog dialog) {
						((SleepaceApplication) activity.getApplication()).mSp.edit()
								.putBoolean(SP_KEY_NO_NOTICE, true).commit();
					}

					@Override
					public void onConfirm() {
					}
				});
	}

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_phone_edit_clock);
		ButterKnife.inject(this);
		wvHour = (WheelView) findViewById(R.id.wv_phone_clock_hour);
		wvMinute = (WheelView) findViewById(R.id.wv_phone_clock_minute);

		List<SceneAlarmClock> alarms = SceneUtils.getAlarmClocks(100, (short) -1);
		// With no alarm there is nothing to edit, so the screen closes. appManager stays null, and
		// the checks in onResume and onPause skip registration.
		if (alarms.isEmpty()) {
			finish();
			return;
		}
		// Edits go to a copy and reach the shared list only in the success branch.
		alarm = new SceneAlarmClock(alarms.get(0));
		LogUtil.log(TAG + " init alarm:" + alarm);
		// Both ranges start at 0, so the wheel index equals the value: startHour 7 selects item 7,
		// and getCurrentItem reads back directly.
		wvHour.setAdapter(new NumericWheelAdapter(0, 23));
		wvHour.setCyclic(true);
		wvHour.setCurrentItem(alarm.startHour);
		wvMinute.setAdapter(new NumericWheelAdapter(0, 59));
		wvMinute.setCyclic(true);
		wvMinute.setCurrentItem(alarm.startMinute);

		appManager = AppManager.getInstance(this);
		mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
			@Override
			public void onRightClick(View v) {
				saveAlarm();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (appManager != null) {
			appManager.registCallBack(mCallback, TAG);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (appManager != null) {
			appManager.unRegistCallBack(mCallback);
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
	}

	private void saveAlarm() {
		alarm.startHour = wvHour.getCurrentItem();
		alarm.startMinute = wvMinute.getCurrentItem();
		// 编辑后闹钟打开
		alarm.isOpen = 1;
		showLoading();
		// Only the loading view is shown here. The outcome arrives later through mCallback.
		appManager.alarmUpdate(alarm);
	}

	private BaseCallback mCallback = new BaseCallback() {
		@Override
		public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {
		}

		@Override
		public void onDataCallback(final CallbackData cd) {
			// Other callback types from the shared manager are ignored, and the loading view stays
			// up for them.
			if (cd.getType() != 5002) {
				return;
			}
			// The UI work is posted with runOnUiThread, so it runs on the main thread whichever
			// thread delivers the callback.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideLoading();
					if (cd.isSuccess()) {
						alarm.saveOnceAlarmTime(mSp);
						// 内存中的闹钟列表同步修改
						for (SceneAlarmClock clock : new ArrayList<SceneAlarmClock>(SceneUtils.getAllAlarms())) {
							if (clock.getSeqid() == alarm.getSeqid()) {
								clock.copy(alarm);
							}
						}
						// The phone alarm is marked valid only while GlobalInfo's scene status is
						// on.
						if (GlobalInfo.getSceneStatus()) {
							GlobalInfo.setPhoneAlarmValid(true);
						}
						DialogUtil.showTips(mContext, R.string.edit_success);
						finish();
					} else {
						DialogUtil.showTips(mContext, R.string.edit_fail);
					}
				}
			});
		}
	};
}
