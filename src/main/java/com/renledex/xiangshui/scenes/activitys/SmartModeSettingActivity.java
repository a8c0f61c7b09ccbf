/*
 * Lets the user choose the monitor device and the sleep-helper device for scene 100, then saves
 * that choice to the device and the server. It builds one row of image radio buttons per group,
 * only for devices the user owns. Selections replace monitorDevice and sleepHelperDevice and write
 * into sceneBase, while the init* snapshots support change detection and undo. Saving runs
 * checkBeforeExit, then saveConfig. A Nox helper is configured first, and if it must connect,
 * baseCallback re-enters saveConfig. ConfigTask then uploads the scene; a failure offers a retry
 * through saveFailBecauseNetwork.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneBase;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.SelectDeviceTool;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.BeanUtil;
import com.renledex.xiangshui.utils.BluetoothUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SmartModeSettingActivity extends BaseActivity {
	private RadioGroup rgMonitorDevice, rgSleepHelperDevice;
	/**
	 * The init* fields are snapshots taken before any selection. isModified compares against them,
	 * recoverInit puts them back, and ConfigTask uses the old helper to decide what to clean up.
	 */
	private Device monitorDevice, sleepHelperDevice, initMonitorDevice, initSleepHelperDevice;
	private SceneBase sceneBase, initSceneBase;
	/**
	 * Computed once in initData and shared by both button rows as each button's width and left
	 * margin.
	 */
	private int iconWidth, space;
	/**
	 * Set only when saveConfig has to start a connection. baseCallback clears it on CONNECTED,
	 * then re-runs saveConfig, or on DISCONNECT, then shows the failure dialog.
	 */
	private boolean connectedConfigScene;//Nox连接后配置场景
	/**
	 * Manager of the Nox used by the latest save. baseCallback acts on state changes only when the
	 * sending manager is this one.
	 */
	private INoxManager noxManager;
	private boolean connectedDeleteScene;//Nox删除场景连接标记
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_smartmodesetting);
		ButterKnife.inject(this);
		initData();
		findView();
		initListener();
		initUI();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
		if (noxManager != null) {
			noxManager.unRegistCallBack(baseCallback);
		}
	}
	/**
	 * 初始化数据
	 */
	private void initData() {
		// getDevice must return a device here, since deviceType is read from both results in the
		// log below and throughout the screen.
		monitorDevice = GlobalInfo.user.getDevice(SceneUtils.getMonitorDeviceType(100));
		sleepHelperDevice = GlobalInfo.user.getDevice(SceneUtils.getSleepHelpDeviceType(100));
		// Snapshots are made through BeanUtil.cloneTo before the user can change anything.
		initMonitorDevice = BeanUtil.cloneTo(monitorDevice);
		initSleepHelperDevice = BeanUtil.cloneTo(sleepHelperDevice);

		sceneBase = SceneUtils.getScene(100);
		// recoverInit copies this snapshot's monitor, sleep-aid and alarm devices back into
		// sceneBase.
		initSceneBase = BeanUtil.cloneTo(sceneBase);
		LogUtil.log(TAG+" initData monitorDeviceType:"+monitorDevice.deviceType+",sleepHelperDeviceType:"+sleepHelperDevice.deviceType);

		float scale = SleepaceApplication.getScale();
		int[] wh = SleepaceApplication.getWindowsWandH(this);
		// Example for a 1080-pixel-wide window at scale 3: iconWidth = 216 and space =
		// 1080*0.056/3 = 20.16, truncated to 20.
		iconWidth = (int)(wh[0]*0.2);
		space = (int)((double)wh[0]*0.056/(double)scale);
	}
	public void findView() {
		rgMonitorDevice = (RadioGroup)findViewById(R.id.rg_sleep_monitor_device);
		rgSleepHelperDevice = (RadioGroup)findViewById(R.id.rg_sleep_helper_device);
	}
	public void initListener() {
		rgMonitorDevice.setOnCheckedChangeListener(onCheckedChangeListener);
		rgSleepHelperDevice.setOnCheckedChangeListener(onCheckedChangeListener);
		mHeaderView.setRightListener(rightListener);
		mHeaderView.setLeftListener(leftListener);
	}
	public void initUI() {
		mHeaderView.setTitle(getString(R.string.device_change));
		initMonitorDevice();
		initSleepHelperDevice();
	}
	/**
	 * 初始化监测设备列表
	 */
	private void initMonitorDevice() {
		// Buttons are appended in a fixed order: none, reston, pillow, sleepdot, sleepdot2, z400,
		// phone. The none and phone buttons are added every time; the others only when the user
		// owns a matching type.
		int textColor = getResources().getColor(R.color.COLOR_4);
		int textSize = getResources().getDimensionPixelSize(R.dimen.Title_5);
		int drawablePadding = getResources().getDimensionPixelSize(R.dimen.dp8);
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
		params.width = iconWidth;
		params.leftMargin = space;
		Drawable dNone = getResources().getDrawable(R.drawable.rb_monitordevice_none);
		RadioButton rbNone = createRadioButton(R.id.rb_monitor_none,dNone, drawablePadding, textColor, textSize, getString(R.string.none));
		rgMonitorDevice.addView(rbNone, params);

		// Owning either type 1 or type 9 adds the same single button, labelled with type 9's name.
		// getDeviceTypeByCheckedId maps it back to 1 when the user owns 1, otherwise to 9.
		if (GlobalInfo.user.hasDevice((short) 1) || GlobalInfo.user.hasDevice((short) 9)) {
			Drawable dReston = getResources().getDrawable(R.drawable.rb_monitordevice_reston);
			RadioButton rbReston = createRadioButton(R.id.rb_monitor_reston, dReston, drawablePadding, textColor, textSize, SleepUtil.getDeviceTypeName(9));
			rgMonitorDevice.addView(rbReston, params);
		}
		if (GlobalInfo.user.hasDevice((short) 3)) {
			Drawable dPillow = getResources().getDrawable(R.drawable.rb_monitordevice_pillow);
			RadioButton rbPillow = createRadioButton(R.id.rb_monitor_pillow, dPillow, drawablePadding, textColor, textSize, SleepUtil.getDeviceTypeName(3));
			rgMonitorDevice.addView(rbPillow, params);
		}
		if (GlobalInfo.user.hasDevice((short) 10)) {
			Drawable dSleepDot = getResources().getDrawable(R.drawable.rb_monitordevice_sleepdot);
			RadioButton rbSleepDot = createRadioButton(R.id.rb_monitor_sleepdot, dSleepDot, drawablePadding, textColor, textSize, SleepUtil.getDeviceTypeName(10));
			rgMonitorDevice.addView(rbSleepDot, params);
		}
		// Types 16 and 17 share one button in the same way; it resolves to 16 when the user owns
		// 16.
		if (GlobalInfo.user.hasDevice((short) 16) || GlobalInfo.user.hasDevice((short) 17)) {
			Drawable dSleepDot = getResources().getDrawable(R.drawable.rb_monitordevice_sleepdot2);
			RadioButton rbSleepDot = createRadioButton(R.id.rb_monitor_sleepdot2, dSleepDot, drawablePadding, textColor, textSize, SleepUtil.getDeviceTypeName(17));
			rgMonitorDevice.addView(rbSleepDot, params);
		}
		if (GlobalInfo.user.hasDevice((short) 22)) {
			Drawable dReston = getResources().getDrawable(R.drawable.rb_monitordevice_z400);
			RadioButton rbReston = createRadioButton(R.id.rb_monitor_z400, dReston, drawablePadding, textColor, textSize, SleepUtil.getDeviceTypeName(22));
			rgMonitorDevice.addView(rbReston, params);
		}
		Drawable dPhone = getResources().getDrawable(R.drawable.rb_monitordevice_phone);
		RadioButton rbPhone = createRadioButton(R.id.rb_monitor_phone, dPhone, drawablePadding, textColor, textSize, getString(R.string.phone_name));
		rgMonitorDevice.addView(rbPhone, params);

		int monitorDeviceCount = rgMonitorDevice.getChildCount();
		// Pads the row to at least four children with invisible buttons. Example: a user with only
		// none and phone gets two fillers, and a row of four or more gets none. The fillers have
		// id 0, which is none of the ids looked up.
		for (int i = monitorDeviceCount; i < 4; i++) {
			Drawable drawable = getResources().getDrawable(R.drawable.rb_monitordevice_phone);
			RadioButton rbTemp = createRadioButton(0,drawable, drawablePadding, textColor, textSize, "");
			rbTemp.setVisibility(View.INVISIBLE);
			rgMonitorDevice.addView(rbTemp, params);
		}

		// initListener has already attached the listener, so checking the button here also runs
		// onCheckedChanged for the current monitor.
		updateMonitorButtonStatus(monitorDevice.deviceType);
	}
	/**
	 * 初始化睡眠设备列表
	 */
	private void initSleepHelperDevice() {
		// The helper list is used only to pick the icon padding. Example: two helpers plus the
		// phone make 3, which is below 4, so fragment_margin is used instead of dp8.
		ArrayList<Device> allSleepHelperDevices =  SceneUtils.getAllSleepHelperDevices();
		int sleepHelperDeviceCount = allSleepHelperDevices.size();
		sleepHelperDeviceCount++;//加上手机
		int textColor = getResources().getColor(R.color.COLOR_4);
		int textSize = getResources().getDimensionPixelSize(R.dimen.Title_5);
		int drawablePadding = getResources().getDimensionPixelSize(R.dimen.dp8);
		if (sleepHelperDeviceCount < 4) {
			drawablePadding = getResources().getDimensionPixelSize(R.dimen.fragment_margin);
		} else {
			drawablePadding = getResources().getDimensionPixelSize(R.dimen.dp8);
		}
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
		params.width = iconWidth;
		params.leftMargin = space;
		// Helper buttons are appended in the order nox2w, ew201w, nox1, nox2, saw, sab, phone.
		// Only the phone button is added unconditionally.
		if (GlobalInfo.user.hasNox2W()) {
			Drawable dNox2W = getResources().getDrawable(R.drawable.rb_sleephelperdevice_nox2w);
			RadioButton rbNox2W = createRadioButton(R.id.rb_sleephelper_nox2w, dNox2W, drawablePadding, textColor, textSize, getString(R.string.nox2w_pname));
			rgSleepHelperDevice.addView(rbNox2W, params);
		}
		if (GlobalInfo.user.hasEW201W()) {
			Drawable dNox2W = getResources().getDrawable(R.drawable.rb_sleephelperdevice_ew201w);
			RadioButton rbNox2W = createRadioButton(R.id.rb_sleephelper_ew201w, dNox2W, drawablePadding, textColor, textSize, getString(R.string.device_name_ew201w));
			rgSleepHelperDevice.addView(rbNox2W, params);
		}
		LogUtil.log(TAG+" initSleepHelperDevice hasNox1:"+GlobalInfo.user.hasNox1());
		if (GlobalInfo.user.hasNox1()) {
			Drawable dNox1 = getResources().getDrawable(R.drawable.rb_sleephelperdevice_nox1);
			RadioButton rbNox1 = createRadioButton(R.id.rb_sleephelper_nox1, dNox1, drawablePadding, textColor, textSize, getString(R.string.nox));
			rgSleepHelperDevice.addView(rbNox1, params);
		}
		if (GlobalInfo.user.hasNox2()) {
			Drawable dNox2 = getResources().getDrawable(R.drawable.rb_sleephelperdevice_nox2);
			RadioButton rbNox2 = createRadioButton(R.id.rb_sleephelper_nox2, dNox2, drawablePadding, textColor, textSize, getString(R.string.nox2));
			rgSleepHelperDevice.addView(rbNox2, params);
		}
		if (GlobalInfo.user.hasNOXSAW()) {
			Drawable dNoxSaw = getResources().getDrawable(R.drawable.rb_sleephelperdevice_noxsaw);
			RadioButton rbNoxSaw = createRadioButton(R.id.rb_sleephelper_nox_saw, dNoxSaw, drawablePadding, textColor, textSize, SleepUtil.getDeviceTypeName(23));
			rgSleepHelperDevice.addView(rbNoxSaw, params);
		}
		if(GlobalInfo.user.hasNOXSAB()){
			Drawable dNoxSaw = getResources().getDrawable(R.drawable.rb_sleephelperdevice_noxsab);
			RadioButton rbNoxSaw = createRadioButton(R.id.rb_sleephelper_nox_sab, dNoxSaw, drawablePadding, textColor, textSize, SleepUtil.getDeviceTypeName(24));
			rgSleepHelperDevice.addView(rbNoxSaw, params);
		}
		Drawable dPhone = getResources().getDrawable(R.drawable.rb_monitordevice_phone);
		RadioButton rbPhone = createRadioButton(R.id.rb_sleephelper_phone, dPhone, drawablePadding, textColor, textSize, getString(R.string.phone_name));
		rgSleepHelperDevice.addView(rbPhone, params);

		// Pads the helper row to four slots with invisible id-0 buttons, the same way as the
		// monitor row.
		int monitorDeviceCount = rgSleepHelperDevice.getChildCount();
		for (int i = monitorDeviceCount; i < 4; i++) {
			Drawable drawable = getResources().getDrawable(R.drawable.rb_monitordevice_phone);
			RadioButton rbTemp = createRadioButton(0,drawable, drawablePadding, textColor, textSize, "");
			rbTemp.setVisibility(View.INVISIBLE);
			rgSleepHelperDevice.addView(rbTemp, params);
		}

		// Enables or disables each helper button according to the current monitor, and checks the
		// current helper.
		updateSleepHelpButtonStatus(monitorDevice.deviceType,sleepHelperDevice.deviceType);
	}
	/**
	 * An empty BitmapDrawable replaces the default radio indicator, so only the icon above the
	 * text shows. An id of 0 is passed for the invisible fillers.
	 */
	private RadioButton createRadioButton(int radioButtonId, Drawable drawable, int drawablePadding, int textColor, int textSize, String text) {
		Bitmap bitmapNULL = null;
		BitmapDrawable drawableNull = new BitmapDrawable(bitmapNULL);
		RadioButton radioButton = new RadioButton(this);
		radioButton.setButtonDrawable(drawableNull);
		radioButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		radioButton.setCompoundDrawablePadding(drawablePadding);
		radioButton.setId(radioButtonId);
		radioButton.setText(text);
		radioButton.setTextColor(textColor);
		radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		radioButton.setGravity(Gravity.CENTER_HORIZONTAL);
		return radioButton;
	}
	@Override
	public void onClick(View view) {
	}
	/**
	 * 根据radioGroup checkId号得到设备类型
	 * @param checkedId
	 * @return
	 */
	private short getDeviceTypeByCheckedId(int checkedId) {
		// An id with no case returns -1, the same value both phone buttons map to. The none button
		// maps to 20000.
		short deviceType = -1;
		switch (checkedId) {
		// Resolves the shared reston button back to whichever of types 1 and 9 the user owns,
		// preferring 1.
		case R.id.rb_monitor_reston:
			if(GlobalInfo.user.hasDevice((short) 1)) {
				deviceType = 1;
			}else{
				deviceType = 9;
			}
			break;
		case R.id.rb_monitor_pillow:
			deviceType = 3;
			break;
		case R.id.rb_monitor_sleepdot:
			deviceType = 10;
			break;
		case R.id.rb_monitor_sleepdot2:
			if (GlobalInfo.user.hasDevice((short) 16)) {
				deviceType = 16;
			}else{
				deviceType = 17;
			}
			break;
		case R.id.rb_monitor_phone:
			deviceType = -1;
			break;
		case R.id.rb_monitor_none:
			deviceType = 20000;
			break;
		case R.id.rb_monitor_z400:
			deviceType = 22;
			break;
		case R.id.rb_sleephelper_nox1:
			deviceType = 2;
			break;
		case R.id.rb_sleephelper_nox2:
			deviceType = 11;
			break;
		case R.id.rb_sleephelper_phone:
			deviceType = -1;
			break;
		case R.id.rb_sleephelper_nox2w:
			deviceType = 12;
			break;
		case R.id.rb_sleephelper_ew201w:
			deviceType = 30;
			break;

		case R.id.rb_sleephelper_nox_saw:
			deviceType = 23;
			break;

		case R.id.rb_sleephelper_nox_sab:
			deviceType = 24;
			break;

		default:
			break;
		}
		return deviceType;
	}
	/**
	 * 根据用户信息更新带监测设备按钮状态
	 * @param monitorDeviceType 监测设备类型
	 */
	private void updateMonitorButtonStatus(short monitorDeviceType) {
		// Returns after checking the first button whose mapped type equals monitorDeviceType. Ids
		// not present in the group give null and are skipped. Example: type 3 checks
		// rb_monitor_pillow if the user owns a pillow.
		int[] radioButtonIds = { R.id.rb_monitor_none, R.id.rb_monitor_reston, R.id.rb_monitor_pillow, R.id.rb_monitor_sleepdot, R.id.rb_monitor_sleepdot2, R.id.rb_monitor_phone,R.id.rb_monitor_z400};
		for (int i = 0; i < radioButtonIds.length; i++) {
			RadioButton radioButton = getMonitorItemView(radioButtonIds[i]);
			if (radioButton != null) {
				short tempMonitorDeviceType = getDeviceTypeByCheckedId(radioButtonIds[i]);
				if (tempMonitorDeviceType == monitorDeviceType){
					radioButton.setChecked(true);
					return;
				}
			}
		}
	}
	/**
	 * 根据用户信息更新帮助设备状态
	 */
	private void updateSleepHelpButtonStatus(short monitorDeviceType,short sleepHelperDeviceType) {
		// These two arrays are parallel: the type at index i belongs to the button id at index i.
		// They must keep the same length and order, and match the switch in
		// getDeviceTypeByCheckedId.
		int[] radioButtonIds = { R.id.rb_sleephelper_nox1, R.id.rb_sleephelper_nox2, R.id.rb_sleephelper_nox2w,R.id.rb_sleephelper_ew201w,R.id.rb_sleephelper_nox_saw,R.id.rb_sleephelper_nox_sab, R.id.rb_sleephelper_phone};
		short[] sleepHelperDeviceTypes = { 2, 11, 12, 30, 23, 24, -1};
		for (int i = 0; i < radioButtonIds.length; i++) {//与监测设备冲突的睡眠帮助设备不可选
			RadioButton radioButton = getSleepHelperItemView(radioButtonIds[i]);
			short tempSleepHelperDeviceType = sleepHelperDeviceTypes[i];
			if (radioButton != null) {
				// A true result from judeMotionAndSleepHelperConfig disables the button. The loop
				// never stops early, so every present helper button gets its enabled state set.
				if(SelectDeviceTool.judeMotionAndSleepHelperConfig(monitorDeviceType, tempSleepHelperDeviceType)){
					radioButton.setEnabled(false);
				} else {
					radioButton.setEnabled(true);
				}
				// The current helper is checked here even if it was just disabled.
				if (getDeviceTypeByCheckedId(radioButtonIds[i]) == sleepHelperDeviceType) {
					radioButton.setChecked(true);
				}
			}
		}
	}
	/**
	 * Only device types are compared, so a selection that ends on the original types counts as
	 * unmodified and exits without saving.
	 */
	private boolean isModified() {
		boolean result = false;
		if (monitorDevice.deviceType != initMonitorDevice.deviceType) {
			result = true;
		}
		if (sleepHelperDevice.deviceType != initSleepHelperDevice.deviceType) {
			result = true;
		}
		return result;
	}
	/**
	 * The back key and the left header button pass true and get a save prompt. The right header
	 * button passes false and saves directly.
	 */
	private void checkBeforeExit(final boolean showChangeDialog) {
		if (!isModified()) {
			finish();
		} else {
			if (showChangeDialog) {
				// Left ("no save") restores the snapshots and closes the screen; right saves.
				DialogUtil.showSaveAndNetDialog(SmartModeSettingActivity.this, getString(R.string.content_modify_save), getString(R.string.no_save), getString(R.string.save), new DialogUtil.AlertDialogListener() {
					@Override
					public void onConfirm() {
					}
					@Override
					public void leftButton(CommonDialog dialog) {
						super.leftButton(dialog);
						dialog.dismiss();
						recoverInit();
						finish();
					}
					@Override
					public void rightButton(CommonDialog dialog) {
						super.rightButton(dialog);
						dialog.dismiss();
						saveConfig();
					}
				});
			} else {
				saveConfig();
			}
		}
	}
	/**
	 * 因为网络不好保存不成功处理提示
	 */
	private void saveFailBecauseNetwork() {
		// Left gives up, restoring the snapshots and closing. Right calls saveConfig again, which
		// can lead back to this dialog if it fails again.
		DialogUtil.showSaveAndNetDialog(mContext, getString(R.string.net_failed_try_layter), getString(R.string.try_next_time), getString(R.string.retry), new DialogUtil.AlertDialogListener() {
			@Override
			public void onConfirm() {
			}
			@Override
			public void leftButton(CommonDialog dialog) {
				super.leftButton(dialog);
				dialog.dismiss();
				recoverInit();
				finish();
			}
			@Override
			public void rightButton(CommonDialog dialog) {
				super.rightButton(dialog);
				dialog.dismiss();
				saveConfig();
			}
		});
	}
	private void saveConfig(){
		// The checks run in order: scene status, then network, then Bluetooth for helper types 11
		// and 24, then the Wi-Fi check for types 12 and 23. The first one that matches decides
		// what this call does.
		if (GlobalInfo.getSceneStatus()) {//播放住进入场景配置界面时，配置监测帮助设备不执行
			DialogBean bean = new DialogBean();
			bean.setContent(getString(R.string.device_change_remind2));
			DialogUtil.showAlertDialog(this, bean, null);
		} else if (!NetUtils.isNetworkConnected(mContext)) {
			saveFailBecauseNetwork();
			StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
					6, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.smart_mode_build_fail2));
		} else if ((sleepHelperDevice.deviceType == 11 || sleepHelperDevice.deviceType == 24) && !BluetoothUtil.isBluetoothEnabled()) {
			// Only requests that Bluetooth be enabled; the save does not go on in this call.
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enabler, 2457);
		} else if ((sleepHelperDevice.deviceType != 12 && sleepHelperDevice.deviceType != 23) || !Nox2WManager.checkNoxWSsid(mContext,sleepHelperDevice.deviceType)) {
			showLoading(R.string.waiting);
			// A Nox helper is configured on the device before the upload. Any other helper, such
			// as the phone (-1), is configured through AppManager.
			if (DeviceType.isNox(sleepHelperDevice.deviceType)) {
				// The callback is registered on each save that reaches a Nox, after being
				// removed from the manager of any earlier save; onDestroy unregisters the last.
				if (noxManager != null) {
					noxManager.unRegistCallBack(baseCallback);
				}
				noxManager = (INoxManager)DeviceManager.getManager(mContext, sleepHelperDevice);
				noxManager.registCallBack(baseCallback,TAG);
				LogUtil.log(TAG + " saveConfig connS:" + noxManager.getConnectionState());
				// If the Nox is not connected, the code connects and sets the flag, and saveConfig
				// runs again from baseCallback after CONNECTED. That repeats all the checks above.
				if (noxManager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
					//Nox配置
					if (sleepHelperDevice.deviceType == 12 || sleepHelperDevice.deviceType == 30) {
						new Nox2WConfigTask().execute();
					} else {
						SleepSceneConfig config = SceneUtils.getSleepSceneConfig(sleepHelperDevice.deviceType, monitorDevice.deviceType);
						noxManager.sceneConfigSet(config);
					}
				} else {
					noxManager.connectDevice();
					connectedConfigScene = true;
				}
			} else {
				// The local sleep-aid config is applied before the upload starts.
				SleepSceneConfig config = SceneUtils.getSleepSceneConfig(sleepHelperDevice.deviceType, monitorDevice.deviceType);
				AppManager appManager = AppManager.getInstance(mContext);
				appManager.resetSleepAidConfig(config, true);
				new ConfigTask().execute();
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed (returns true) and goes through the save prompt.
		boolean back = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkBeforeExit(true);
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}
	/** 还原操作 */
	private void recoverInit() {
		// Puts the snapshot objects back as the current devices. It also restores sceneBase's
		// alarm device, which the helper listener changes together with the sleep-aid device.
		monitorDevice = initMonitorDevice;
		sleepHelperDevice = initSleepHelperDevice;

		sceneBase.changeMonitorDevice(initSceneBase.getMonitorDeviceId(), initSceneBase.getMonitorDeviceType());
		sceneBase.changeSleepAidDevice(initSceneBase.getSleepAidDeviceId(),initSceneBase.getSleepAidDeviceType());
		sceneBase.changeAlarmDevice(initSceneBase.getAlarmDeviceId(), initSceneBase.getAlarmDeviceType());
	}
	/** 上传服务器操作 */
	private class ConfigTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HashMap<String, Object> args = new HashMap<String, Object>();
				args.put("scene", SceneUtils.toJson(sceneBase));
				String sceneRes = NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, args);
				// 重新获取一次场景数据
				String getSceneInfo = NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null);
				LogUtil.log(TAG+" after save sceneInfo:"+getSceneInfo);
				if (!TextUtils.isEmpty(sceneRes)) {
					JSONObject json = new JSONObject(sceneRes);
					int status = json.optInt("status");
					if (0 == status) {
						// The refetched scene info is parsed into User.scenes and then applied
						// locally.
						SceneUtils.parseSceneInfos(getSceneInfo);
						SceneUtils.sceneInitLocal(User.scenes);
						StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
								6, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.smart_mode_build_success));
						return true;
					}
					StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
							6, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.smart_mode_build_fail3));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean res) {
			super.onPostExecute(res);
			LogUtil.log(TAG + " onPostExecute res:" + res);
			// On success the code sets RESULT_OK, then cleans up for the old helper if its type
			// changed. It clears downedIdList, hides loading and closes the screen.
			if (res) {
				SmartModeSettingActivity.this.setResult(RESULT_OK);
				 //修改监测设备连接蓝牙配置
                 if(monitorDevice != null && monitorDevice instanceof BleDevice && sleepHelperDevice.deviceType == 2){
                     DeviceManager manager = DeviceManager.getManager(mContext,monitorDevice);
                     manager.disconnect();
                 }
				if (initSleepHelperDevice.deviceType != sleepHelperDevice.deviceType) {
					//修改帮助设备
					if (DeviceType.isNox(initSleepHelperDevice.deviceType)) {
						INoxManager noxMgr = (INoxManager) DeviceManager.getManager(mContext, initSleepHelperDevice);
						LogUtil.log(TAG+" delete scene connS:"+noxMgr.getConnectionState());
						// The old Nox's scene 100 is deleted only if that Nox is already connected
						// and is not type 30. No connection is attempted for this.
						if (noxMgr.getConnectionState() == CONNECTION_STATE.CONNECTED && initSleepHelperDevice.deviceType != 30) {
							noxMgr.sceneDelete(100);
						}
					}
					Intent i = new Intent("action_home_fragment_album_list_changed");
					sendBroadcast(i);
					// -1 is the phone helper type, so app music is stopped when the phone stops
					// being the helper.
					if (initSleepHelperDevice.deviceType == -1) {
						AppManager appManager = AppManager.getInstance(mContext);
						if (appManager.musicIsPlaying(null)) {
							appManager.musicStop(null, false);
						}
					}
				}
				SleepMusic.downedIdList.clear();
				hideLoading();
				finish();
			} else {
				// Any false result, including a non-zero status or an exception, shows the retry
				// dialog.
				configFail();
			}
		}
	}
	private void configFail() {
		hideLoading();
		saveFailBecauseNetwork();
	}
	/**
	 * 根据CheckedId获取对应的RadioButton
	 * @param radioButtonId
	 * @return
	 */
	private RadioButton getMonitorItemView(int radioButtonId) {
		// Linear scan over the group. It returns null for a button that was never added because
		// the user lacks that device. Every child is cast to RadioButton, which holds because only
		// createRadioButton adds children.
		int monitorDeviceCount = rgMonitorDevice.getChildCount();
		for (int i = 0; i < monitorDeviceCount; i++) {
			RadioButton childAt = (RadioButton)rgMonitorDevice.getChildAt(i);
			if (childAt.getId() == radioButtonId) {
				return childAt;
			}
		}
		return null;
	}
	/**
	 * 根据CheckedId获取对应的RadioButton
	 * @param radioButtonId
	 * @return
	 */
	private RadioButton getSleepHelperItemView(int radioButtonId) {
		int sleepHelperDeviceCount = rgSleepHelperDevice.getChildCount();
		for (int i = 0; i < sleepHelperDeviceCount; i++) {
			RadioButton childAt = (RadioButton)rgSleepHelperDevice.getChildAt(i);
			if (childAt.getId() == radioButtonId) {
				return childAt;
			}
		}
		return null;
	}
	
	/**
	 * Both handlers first check that the screen is still alive, then move their work onto the UI
	 * thread.
	 */
	private BaseCallback baseCallback = new BaseCallback() {
		@Override
		public void onStateChange(final IDeviceManager manager,final String sender, final CONNECTION_STATE state) {
			if (ActivityUtil.isActivityAlive(mContext)) {
				LogUtil.log(TAG + " onStateChange=============== manager:" + manager + "state:" + state + "sender:" + sender);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Comparing with noxManager ignores managers from earlier saves. The flag
						// is cleared before saveConfig, so a repeated CONNECTED does not start a
						// second save.
						if (state == CONNECTION_STATE.CONNECTED && manager == noxManager && connectedConfigScene) {
							connectedConfigScene = false;
							saveConfig();
						}
						// The failure statistic is logged on every DISCONNECT. The dialog is shown
						// only while a save is waiting for this connection.
						if (state == CONNECTION_STATE.DISCONNECT){
							StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
									6, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.smart_mode_build_fail4));
							if (connectedConfigScene && manager == noxManager) {//配置场景 断开连接失败
								connectedConfigScene = false;
								hideLoading();
								DialogUtil.showConnectFailDialg(sleepHelperDevice.deviceType, mContext);
							}
						}
					}
				});
			}
		}

		@Override
		public void onDataCallback(final CallbackData callbackData) {
			if (ActivityUtil.isActivityAlive(mContext)) {
				LogUtil.log(TAG + " cd:" + callbackData);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						switch (callbackData.getType()) {
						// Type 6012 starts the upload on success or shows the connect-fail dialog
						// otherwise. Helper 12 is skipped because its path uploads from
						// Nox2WConfigTask.
						case 6012:
							if (sleepHelperDevice.deviceType == 12) {
								break;
							}
							if (callbackData.isSuccess()) {
								new ConfigTask().execute();
							} else {
								hideLoading();
								DialogUtil.showConnectFailDialg(sleepHelperDevice.deviceType, mContext);
							}
							break;
						default:
							break;
						}
					}
				});
			}
		}
	};
	private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// One listener serves both groups. The isChecked test skips events for buttons that
			// are no longer checked.
			if (group == rgMonitorDevice) {
				RadioButton monitorRadioButton = getMonitorItemView(checkedId);
				if (monitorRadioButton != null && monitorRadioButton.isChecked()) {
					short tempMonitorDeviceType = getDeviceTypeByCheckedId(checkedId);
					final Device tempMonitorDevice = GlobalInfo.user.getDevice(tempMonitorDeviceType);
					// On a conflict the user is asked first. "Yes" applies the new monitor and
					// falls back to the phone as helper. "No" re-checks the buttons for the
					// devices still stored.
					final boolean conflict = SelectDeviceTool.judeMotionAndSleepHelperConfig(tempMonitorDeviceType, sleepHelperDevice.deviceType);
					if(conflict){// 提示冲突 
						DialogBean bean = new DialogBean();
						bean.setTitle(getString(R.string.choose_sure));
						bean.setContent(getString(R.string.monitor_confilic_with_sleep_help_tips_content));
						bean.setBtnLeftName(getString(R.string.yes));
						bean.setBtnRightName(getString(R.string.no));
						DialogUtil.showUnifiedDialog(mContext, bean, new UnifiedButtonListender() {
							@Override
							public void leftButton(CommonDialog dialog) {
								// 确定变更
								if (sceneBase != null && tempMonitorDevice != null) {
									monitorDevice = tempMonitorDevice;
									sleepHelperDevice = GlobalInfo.user.phoneDevice;
									// 20000 is what the none button maps to, so the monitor is
									// removed from the scene instead of changed.
									if (monitorDevice.deviceType != 20000) {
										sceneBase.changeMonitorDevice(monitorDevice.deviceId, monitorDevice.deviceType);
									} else {
										sceneBase.removeMonitorDevice();
									}
									sceneBase.changeSleepAidDevice(sleepHelperDevice.deviceId, sleepHelperDevice.deviceType);
									updateMonitorButtonStatus(monitorDevice.deviceType);
									updateSleepHelpButtonStatus(monitorDevice.deviceType,sleepHelperDevice.deviceType);
								}
							}
							@Override
							public void rightButton(CommonDialog dialog) {
								// 界面恢复
								updateMonitorButtonStatus(monitorDevice.deviceType);
								updateSleepHelpButtonStatus(monitorDevice.deviceType,sleepHelperDevice.deviceType);
							}
						});
					} else {// 不冲突 直接变更
						// Without a conflict, the new monitor is applied at once and the helper
						// buttons' enabled states are recomputed for it.
						monitorDevice = tempMonitorDevice;
						if (monitorDevice.deviceType != 20000){
							sceneBase.changeMonitorDevice(monitorDevice.deviceId, monitorDevice.deviceType);
						} else {
							sceneBase.removeMonitorDevice();
						}
						updateMonitorButtonStatus(monitorDevice.deviceType);
						updateSleepHelpButtonStatus(monitorDevice.deviceType,sleepHelperDevice.deviceType);
					}
				}
			} else if (group == rgSleepHelperDevice) {
				RadioButton sleepHelperRadioButton = getSleepHelperItemView(checkedId);
				if (sleepHelperRadioButton != null && sleepHelperRadioButton.isChecked()) {
					short tempSleepHelperDeviceType = getDeviceTypeByCheckedId(checkedId);
					// The helper selection sets both the sleep-aid and the alarm device.
					// Conflicting helpers are disabled, so no conflict check is needed here.
					sleepHelperDevice = GlobalInfo.user.getDevice(tempSleepHelperDeviceType);
					sceneBase.changeSleepAidDevice(sleepHelperDevice.deviceId, sleepHelperDevice.deviceType);
					sceneBase.changeAlarmDevice(sleepHelperDevice.deviceId, sleepHelperDevice.deviceType);//同步修改智能闹铃帮助设备
					updateSleepHelpButtonStatus(monitorDevice.deviceType,sleepHelperDevice.deviceType);
				}
			}
		}
	};
	private HeaderView.onClickLeftListener leftListener = new HeaderView.onClickLeftListener() {
		@Override
		public void onLeftClick(View view) {
			checkBeforeExit(true);
		}
	};
	private HeaderView.onClickRightListener rightListener = new HeaderView.onClickRightListener() {
		@Override
		public void onRightClick(View view) {
			// The right header button skips the prompt and saves whenever something changed.
			checkBeforeExit(false);
		}
	};

	/** nox2w上传数据*/
	private class Nox2WConfigTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			noxManager.configDeviceAfterBindSync();
			return true;
		}
		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			new ConfigTask().execute();
		}
	}
}
