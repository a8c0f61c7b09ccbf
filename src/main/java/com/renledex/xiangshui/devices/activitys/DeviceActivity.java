/*
 * Shows the signed-in user's supported devices in a list, with an empty-state view when none are
 * listed and a smart-mode setting row. Each onResume rebuilds the list from GlobalInfo.user, keeps
 * only supported device types, sorts it through SceneUtils and hands it to DeviceAdapter. If the
 * user has a sleep dot, GetSleepTimeSettingTask posts a request for its monitoring period, stores
 * the answer and refreshes the list again. Tapping a row opens a screen chosen by device type, and
 * back navigation returns to MainActivity on a tab picked from a stored preference.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.devices.views.ListViewInScrollview;
import com.renledex.xiangshui.scenes.activitys.SmartModeSettingActivity;
import com.renledex.xiangshui.scenes.bean.SceneConfigMilky;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DeviceActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	@InjectView(R.id.header)
	HeaderView headerView;
	@InjectView(R.id.listView)
	ListViewInScrollview listView;
	@InjectView(R.id.tips_clock)
	TextView tvTips;
	@InjectView(R.id.iv_empty)
	ImageView ivPic;
	@InjectView(R.id.empty_view)
	RelativeLayout emptyView;
	@InjectView(R.id.smart_mode_container)
	LinearLayout mSmartModeContainer;
	@InjectView(R.id.smart_mode_setting)
	SettingItem mSmartSet;

	private DeviceAdapter adapter;
	/**
	 * Set from the application in init; being static, it is shared by every instance of this
	 * activity.
	 */
	private static float scale;
	/**
	 * Rebuilt on every onResume and holding only supported device types; onItemClick reads it by
	 * row position and the background task re-sorts it when it finishes.
	 */
	private ArrayList<Device> devicesList;

	private HeaderView.onClickRightListener clickRightListener = new HeaderView.onClickRightListener() {

		@Override
		public void onRightClick(View v) {
			// 跳转至添加设备界面
			startActivity(SelectDeviceActivity2.class);
		}
	};

	private HeaderView.onClickLeftListener clickLeftListener = new HeaderView.onClickLeftListener() {

		@Override
		public void onLeftClick(View v) {
			// 判断是从添加设备页面跳转过来的还是从主页面的tab跳转过来的；
			if (mSp
					.getString("add_device_from_key",
							"add_device_from_add_device_list")
					.equals("add_device_from_add_device_list")) {
				Intent intent = new Intent(DeviceActivity.this,
						MainActivity.class);
				// The preference defaults to add_device_from_add_device_list, so when nothing was
				// stored the header's back button lands on tab 4; any other stored value lands on
				// tab 1. CLEAR_TOP removes activities above an existing MainActivity in the task.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tab", 4);
				startActivity(intent);
			} else {
				Intent intent = new Intent(DeviceActivity.this,
						MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tab", 1);
				startActivity(intent);
			}
		}

	};

	@Override
	public void init(Bundle savedInstanceState) {
		// ButterKnife.inject must follow setContentView, because it binds the annotated fields
		// from the inflated layout; every call after it relies on those fields being set.
		setContentView(R.layout.activity_device_list);
		ButterKnife.inject(this);
		headerView.setRightListener(clickRightListener);
		headerView.setLeftListener(clickLeftListener);
		ivPic.setImageResource(R.drawable.device_pic_notadddevice);
		tvTips.setText(getString(R.string.devices_empty));
		scale = SleepaceApplication.getScale();
		adapter = new DeviceAdapter();
		listView.setAdapter(adapter);
		// An empty ViewStub footer takes no space while not inflated, and adapter.getCount does
		// not include it, so ShowView's counts are unaffected.
		View stub = new ViewStub(this);
		listView.addFooterView(stub);
		listView.setOnItemClickListener(this);
		// The smart-mode row is handled by this activity's onClick.
		mSmartSet.setOnClickListener(this);
	}

	/**
	 * 先获取设备列表的信息，再去从网络读取精灵的监测时间段
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// A non-zero device type extra shows the bind result dialog; onPause resets the extra to
		// 0, so the dialog appears only on the first resume after the intent arrives, not when
		// coming back from another screen.
		short type = getIntent().getShortExtra("device_type_key", (short) 0);
		if (type != 0) {
			String extraFrom = getIntent().getStringExtra("extra_from");
			BindResultDialog.isChangeDevice(this, null, type, extraFrom);
		}
		// A fresh list each time, so devices removed elsewhere no longer appear.
		devicesList = new ArrayList<Device>();
		// 获取当前用户设备列表
		ArrayList<Device> list = GlobalInfo.user.getDevices();
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Device device = list.get(i);
				// 只保留支持的设备类型
				if (DeviceType.isSleepaceSupportDeviceType(device.deviceType)) {
					devicesList.add(device);
				}
			}
		}
		// Fills the list at once from local data; if the sleep-time task runs, it refreshes the
		// list again when its result arrives.
		adapter.refreshData(SceneUtils.sort(devicesList));
		if (GlobalInfo.user.hasSleepDot()) {
			// Started only when the user has a sleep dot, because the task's onPreExecute looks
			// that device up.
			new GetSleepTimeSettingTask().execute();
		}
		// Must run after refreshData, since it reads the adapter's count.
		ShowView(adapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getIntent().putExtra("device_type_key", (short) 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ButterKnife.reset clears the injected view fields; ShowView checks those fields for null
		// before use.
		ButterKnife.reset(this);
	}

	/**
	 * With the stored or default add-device-list value, back opens MainActivity on tab 4 instead
	 * of finishing; any other value falls back to normal back behaviour. onKeyDown also reacts to
	 * the back key.
	 */
	@Override
	public void onBackPressed() {
		// 判断是从添加设备页面跳转过来的还是从主页面的tab跳转过来的；
		if (mSp.getString("add_device_from_key",
				"add_device_from_add_device_list").equals(
				"add_device_from_add_device_list")) {
			Intent intent = new Intent(DeviceActivity.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("tab", 4);
			startActivity(intent);
		} else
			super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	private void ShowView(DeviceAdapter adapter) {
		int count = adapter.getCount();
		if (emptyView != null && listView != null) {
			if (count == 0) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}
		if (mSmartModeContainer != null) {
			// Hidden only when exactly one device is listed and the user owns a type 18 device
			// anywhere in their account; for example one listed device plus an owned type 18 hides
			// it, while two listed devices always show it.
			if (count == 1 && GlobalInfo.user.hasDevice((short) 18)) {
				mSmartModeContainer.setVisibility(View.GONE);
			} else {
				mSmartModeContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mSmartSet) {
			// Checks the central manager for scene 100; if a scene is running or music is playing,
			// a reminder dialog with an empty confirm handler is shown and the settings screen is
			// not opened.
			boolean isRuning = SceneUtils.getCenteralManager(DeviceActivity.this, 100).musicIsPlaying(null);
			LogUtil.log(TAG + " onClick sceneStatus:" + GlobalInfo.getSceneStatus() + ",playing:" + isRuning);
			if (GlobalInfo.getSceneStatus() || isRuning) {
				DialogBean dialogBean = new DialogBean();
				dialogBean.setContent(getString(R.string.device_change_remind2));
				DialogUtil.showAlertDialog(DeviceActivity.this, dialogBean, new DialogUtil.AlertDialogListener() {

					@Override
					public void onConfirm() {

					}

				});
			} else {
				startActivity(SmartModeSettingActivity.class);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked position is used directly as an index into devicesList.
		Device device = devicesList.get(position);
		LogUtil.e(TAG, "=======device=======:" + device);
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_device", device);
		// The first matching branch wins: type 3 joins the RestOn types, types 11, 24, 12, 23 and
		// 30 all open NoxBleDetalActivity with the same extras, type 2 opens the WiFi screen for a
		// result with request code 1020 and light type 1, and type 18 opens the introduction with
		// from set to 1. A type matching no branch does nothing.
		if (DeviceType.isReston(device.deviceType) || device.deviceType == 3) { // 跳转至RestOn详情界面
			startActivityWithBundle(RestOnDetailActivity.class, bundle);
		} else if (DeviceType.isSleepDot(device.deviceType))
		{ // 跳转至精灵详情页面
			startActivityWithBundle(SleepDotDetailActivity.class, bundle);
		}
		else if(device.deviceType == 11 || device.deviceType == 24){
			Intent intent = new Intent(this, NoxBleDetalActivity.class);
			intent.putExtra("extra_device_type", device.deviceType);
			intent.putExtra("extra_device", device);
			startActivity4I(intent);
		}
		else if (device.deviceType == 2) { // 跳转至Nox WiFi详情界面
			Intent intent = new Intent(this, NoxWifiDetailActivity.class);
			intent.putExtra("extra_device_type", device.deviceType);
			intent.putExtra("extra_light_type", 1);
			intent.putExtra("extra_device", device);
			startActivity4Result(intent, 1020);
		} else if (device.deviceType == 12
				|| device.deviceType == 23
				|| device.deviceType == 30) { // 跳转至蓝牙设备详情界面
			Intent intent = new Intent(this, NoxBleDetalActivity.class);
			intent.putExtra("extra_device_type", device.deviceType);
			intent.putExtra("extra_device", device);
			startActivity4I(intent);
		}else if (device.deviceType == 18) { //跳转至Nox2介绍界面
			Intent intent = new Intent(this, Nox2IntroduceActivity.class);
			intent.putExtra("from", 1);
			intent.putExtra("deviceType", device.deviceType);
			startActivity(intent);
		}		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Opens MainActivity on tab 4 or tab 1 by the same preference rule as the header's back
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 判断是从添加设备页面跳转过来的还是从主页面的tab跳转过来的；
			if (mSp.getString("add_device_from_key",
					"add_device_from_add_device_list").equals(
					"add_device_from_add_device_list")) {
				Intent intent = new Intent(DeviceActivity.this,
						MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tab", 4);
				startActivity(intent);
			} else {
				Intent intent = new Intent(DeviceActivity.this,
						MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tab", 1);
				startActivity(intent);
			}
		}
		// The key event is always passed on to the superclass, whichever tab was opened.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Caches one row's views in the row's tag so a recycled row skips findViewById.
	 */
	final class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		TextView tvVersion;
	}

	private class DeviceAdapter extends BaseAdapter {
		/**
		 * Null until refreshData is first called; getCount reports 0 in that case.
		 */
		private ArrayList<Device> list = null;
		private LayoutInflater inflater = DeviceActivity.this
				.getLayoutInflater();

		@Override
		public int getCount() {
			if (list == null) {
				return 0;
			} else {
				return list.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Every row reports id 0; onItemClick relies on the position, not the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_device_item, null);
				vh = new ViewHolder();
				vh.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				vh.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				vh.tvVersion = (TextView) convertView
						.findViewById(R.id.tv_version);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Each branch below sets the icon, name, version text and version colour, so a
			// recycled row keeps nothing from its previous device.
			Device device = (Device) getItem(position);
			VersionInfo ver = GlobalInfo.getDeviceVersion(device.deviceType);
			LogUtil.e(TAG, "-------getView--------position:  " + position);
			LogUtil.e(TAG, "-------getView--------ver:  " + ver);
			// 判断是否是精灵；
			if (DeviceType.isSleepDot(device.deviceType)) {
				vh.ivIcon.setImageResource(device.iconRes[0]);
				vh.tvName.setText(SleepUtil.getProductName(device.deviceType));

				// 判断是否有新版本；
				if (CheckUpdateUtil.showUpdateTips(device.deviceType)) {
					vh.tvVersion.setTextColor(getResources().getColor(
							R.color.COLOR_2));
					vh.tvVersion.setText(getString(R.string.dev_has_new_version));
				} else {
					vh.tvVersion.setTextColor(getResources().getColor(
							R.color.COLOR_4));
					// 判断是否在精灵监测时间内；
					if (SceneUtils.isInSleepdotRange(device)) {
						vh.tvVersion.setText(getString(R.string.monitoring));
					} else {
						vh.tvVersion.setText(getString(
								R.string.set_sleep_time_time,
								SceneUtils.getSleepdotRange()));
					}
				}
			} else if (device.deviceType == 18) { // 显示设备型号
				vh.ivIcon.setImageResource(device.iconRes[0]);
				vh.tvVersion
						.setTextColor(getResources().getColor(R.color.COLOR_4));
				vh.tvName.setText(SleepUtil.getProductName(device.deviceType));
				vh.tvVersion.setText(getString(R.string.device_model));
			} else {
				// 其他设备根据版本状态显示图片和文字
				vh.ivIcon.setImageResource(device.iconRes[0]);
				// Type 12 shows its device type name; other types show the product name.
				if (device.deviceType == 12) {
					vh.tvName.setText(SleepUtil.getDeviceTypeName(device.deviceType));
				} else {
					vh.tvName.setText(SleepUtil.getProductName(device.deviceType));
				}
				
				if (CheckUpdateUtil.showUpdateTips(device.deviceType)) {
					vh.tvVersion.setTextColor(getResources().getColor(
							R.color.COLOR_2));
					vh.tvVersion.setText(getString(R.string.dev_has_new_version));
				} else {
					vh.tvVersion.setTextColor(getResources().getColor(
							R.color.COLOR_4));
					// Shows the firmware version from the VersionInfo fetched above for this
					// device type.
					vh.tvVersion.setText(getString(R.string.firmware_version_,
							"" + ver.curVerCode));
				}
			}
			return convertView;
		}

		public void refreshData(ArrayList<Device> list) {
			// Keeps the given list reference and asks the list view to redraw from it.
			this.list = list;
			LogUtil.e(TAG, "=====refreshData=======");
			notifyDataSetChanged();
		}

	}

	/**
	 * Fetches the sleep dot's automatic monitoring period from the server, saves it as the scene
	 * 100 configuration and refreshes the device list.
	 */
	class GetSleepTimeSettingTask extends
			AsyncTask<Void, Void, AutoStartClock> {
		private String deviceId;
		private short deviceType;

		@Override
		protected void onPreExecute() {
			// Picks the device type 16 if owned, else 17, else 10; for a user owning types 17 and
			// 10, type 17 is used. The id and type are read here on the UI thread for the
			// background request.
			short milkyType = 10;
			if (GlobalInfo.user.hasDevice((short) 16)) {
				milkyType = 16;
			} else if (GlobalInfo.user.hasDevice((short) 17)) {
				milkyType = 17;
			}

			Device device = GlobalInfo.user.getDevice(milkyType);
			deviceId = device.deviceId;
			deviceType = device.deviceType;
		}

		@Override
		protected AutoStartClock doInBackground(Void... params) {
			try {
				// The posted request carries scene id 100 and the chosen device's id and type.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("sceneId", 100);
				map.put("deviceId", deviceId);
				map.put("deviceType", deviceType);
				String webString = NetUtils.post(
						WebUrlConfig.URL_GET_DEVICE_CONFIG_INFO, map);
				LogUtil.eThrowable(TAG, "从云端获取的自动监测信息:" + webString);
				// An empty response yields a null result.
				if (TextUtils.isEmpty(webString))
					return null;
				JSONObject jobj = new JSONObject(webString);
				int status = jobj.optInt("status");
				// Only status 0 is read further; a missing data object makes the next lookup
				// throw, which the catch turns into a null result, and a missing config also ends
				// in null.
				if (status == 0) {
					jobj = jobj.optJSONObject("data");
					jobj = jobj.optJSONObject("config");
					if (jobj != null) {
						AutoStartClock clock = JsonParser.parseAutoStart(jobj);
						// Copies the parsed clock into a configuration for scene 100, sub-scene 0,
						// tied to this device and user, and hands it to
						// SceneUtils.initMonitorMilky on the background thread.
						SceneConfigMilky item = new SceneConfigMilky();
						item.setSceneId(100);
						item.setSceneSubId(0);
						item.setDeviceId(deviceId);
						item.setDeviceType(deviceType);
						item.setUserId(GlobalInfo.user.getUserId());
						item.startHour = clock.startHour;
						item.startMinute = clock.startMinute;
						item.endHour = clock.endHour;
						item.endMinute = clock.endMinute;
						item.flag = clock.flag;
						item.weekday = clock.weekday;
						SceneUtils.initMonitorMilky(item);
						return clock;
					}

				}
			} catch (Exception e) {

			}
			// Reached on any exception, non-zero status or missing config.
			return null;
		}

		@Override
		protected void onPostExecute(AutoStartClock result) {
			super.onPostExecute(result);
			LogUtil.e(TAG, "------ActivityUtil.isActivityAlive-----");
			// Stops before touching views or the adapter if the activity is no longer alive.
			if (!ActivityUtil.isActivityAlive(DeviceActivity.this)) {
				return;
			}
			// Stores the result, possibly null, on the user's device of the same type, then
			// refreshes the list so the sleep dot row shows the new range.
			Device device = GlobalInfo.user.getDevice(deviceType);
			device.autoStart = result;
			// 刷新列表
			hideLoading();
			adapter.refreshData(SceneUtils.sort(devicesList));

		}

	}

}
