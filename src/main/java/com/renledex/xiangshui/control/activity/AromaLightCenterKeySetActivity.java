/*
 * Lets the user choose which of three functions (light, music, aroma) the device's center key
 * controls, shows each choice as a check image, and saves it to the device and then to the server.
 * The selection lives in functionOpenList, indexed 0 light, 1 music, 2 aroma, and rawList holds
 * the loaded copy that isModify compares against. Saving runs as a chain: saveConfig sends
 * buttonFuctionSet to a connected device, the 7013 device callback triggers saveData2Net, and
 * onHttpCallback for request 1024 stores the new state locally and closes the screen. Server
 * record data comes from per-device-type preferences and is fetched once when it is absent or
 * already used.
 */
package com.renledex.xiangshui.control.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.activitys.NoxSaSleepAidSettingActivity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;

import java.util.ArrayList;
import java.util.HashMap;

public class AromaLightCenterKeySetActivity extends BaseNetActivity {
	private int mCurrentFunctionType = FUNCTION_TYPE_MUSIC;
	private Device mDevice;
	private INoxManager mNoxmanager;
	/**
	 * True only while a save has sent buttonFuctionSet to a connected device; the 7013 callback
	 * ignores results while it is false.
	 */
	boolean isUserOperation;
	/**
	 * Type codes are one-based, and a type's array index is its code minus 1, e.g.
	 * FUNCTION_TYPE_AROMA 3 maps to index 2.
	 */
	private static final int FUNCTION_TYPE_LIGHT = 0X01;
	private static final int FUNCTION_TYPE_MUSIC = 0X02;
	private static final int FUNCTION_TYPE_AROMA = 0X03;
	private boolean[] functionOpenList = new boolean[]{false,false,false};
	/**
	 * Snapshot of the loaded selection; isModify reports a change as soon as any index differs
	 * from it.
	 */
	private boolean[] rawList = new boolean[3];
	/**
	 * Check images in the same index order as functionOpenList, filled in initData.
	 */
	private ArrayList<ImageView> mCheckPicList;

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_aroma_center_key_set);
		// Views must be injected before initData, which puts the injected check images into
		// mCheckPicList, and initUI needs the mDevice that initData reads.
		ButterKnife.inject(this);
		initData();
		initUI();
		initListener();
	}


	private void initListener() {
		mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
			@Override
			public void onLeftClick(View v) {
				// The back arrow asks before discarding changes; the right header button saves
				// without asking.
				checkAndExit(false);
			}
		});

		mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
			@Override
			public void onRightClick(View v) {
				checkAndExit(true);
			}
		});
	}

	/**
	 * 判断有无修改并退出; 若有修改,则提示用户是否保存
	 * @param forceSave 是否强制保存
	 */
	private void checkAndExit(boolean forceSave) {
		// With nothing changed, both the asking and the forced path simply finish.
		if(isModify()) {
			if(!forceSave) { //保存之前先提示用户
				// The left button discards and finishes; the right button saves, and the screen
				// then closes only when the server save succeeds.
				DialogUtil.showSaveAndNetDialog(this, getString(R.string.content_modify_save), getString(R.string.no_save),
						getString(R.string.save), new DialogUtil.AlertDialogListener() {
							@Override
							public void onConfirm() {
							}

							@Override
							public void leftButton(CommonDialog dialog) {
								super.leftButton(dialog);
								dialog.dismiss();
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
		} else {
			finish();
		}
	}

	//保存功能设置项
	private void saveConfig() {
		// When judgetBeforeSave returns true the save stops here; noNetListner then lets the user
		// leave or retry saveConfig.
		if(mNoxmanager == null ||DialogUtil.judgetBeforeSave(mDevice.deviceType,this,mNoxmanager,noNetListner)){
			return ;
		}
		showLoading();
		if(mNoxmanager.getConnectionState() == CONNECTION_STATE.CONNECTED){
			isUserOperation = true;
			mNoxmanager.buttonFuctionSet(functionOpenList[0],functionOpenList[1],functionOpenList[2]);
		}else{
			isUserOperation = false;
			// Not connected: the save is retried after 10 seconds (10 * 1000 ms), when TimeOutRun
			// either saves or shows the reconnect dialog, and the loading indicator stays up until
			// then.
			myHandler.postDelayed(TimeOutRun, 10 * 1000);
		}
	}



	//功能按键是否有过改变?
	private boolean isModify() {
		for (int i=0; i<functionOpenList.length; i++) {
			if(functionOpenList[i] != rawList[i]) {
				return true;
			}
		}
		return false;
	}

	private void initUI() {

		// Device types 23 and 24 get different pictures and animation frames; any other type gets
		// neither.
		if (mDevice.deviceType == 23) {
			SleepUtil.MeasureIv(this,mIvPic,R.drawable.device_pic_aroma_sa1001_zhongxinjian);
		} else if (mDevice.deviceType == 24) {
			SleepUtil.MeasureIv(this,mIvPic,R.drawable.aroma_sa1001_2_sleep1);
		}
		// 获取数据
		initConfigInfos();
		// The settings link becomes visible only when this call returns 23 or 24; otherwise it
		// keeps its visibility from the layout.
		short deviceType = SceneUtils.getSleepHelpDeviceType(100);

		if (deviceType == 24 || deviceType == 23) {
			mTvGowhere.setVisibility(View.VISIBLE);
		}
		// 动画
		if(mDevice.deviceType == 23){
			DialogUtil.functionShowAnimation(mDevice.deviceType,this, mIvPic, rlContainer, ivReplay,sawCenter,handler);
		}else if(mDevice.deviceType == 24){
			DialogUtil.functionShowAnimation(mDevice.deviceType,this, mIvPic, rlContainer, ivReplay,sabCenter,handler);
		}
	}

	private void initData() {
		mDevice = (Device) getIntent().getSerializableExtra("extra_device");
		mCheckPicList = new ArrayList<ImageView>();
		// Insertion order must match functionOpenList: light, music, aroma.
		mCheckPicList.add(mAromaCenterKeyLightControl);
		mCheckPicList.add(mAromaCenterKeyMusicControl);
		mCheckPicList.add(mAromaCenterKeyOpenAromaLightControl);
		//网络数据
		initNetData();
	}

	private void initNetData() {
		// Every key carries the device type as a suffix, so each device type keeps its own server
		// record.
		deviceId       = SPUtils.getWithUserId("key_center_key_deviceid" +mDevice.deviceType,"");
		deviceType         = (int) mDevice.deviceType;
		seqid          = SPUtils.getWithUserId("key_center_key_seqid" +mDevice.deviceType,0*1L);
		settingItem     = SPUtils.getWithUserId("key_center_key_setting_item" +mDevice.deviceType,"");
		userId = SPUtils.getWithUserId("key_center_key_user_id" +mDevice.deviceType,0);
		long seqidLast      = SPUtils.getWithUserId("key_center_key_seqid_last" +mDevice.deviceType,1*1L);

		// Fetches when the record is incomplete or when its seqid equals the last saved one;
		// onHttpCallback stores seqid as seqid_last after a successful save, so a used seqid
		// triggers a refresh. The defaults 0 and 1 differ, so a missing seqid is caught by the
		// seqid == 0 test instead. count limits this to one request per activity instance.
		if((TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(settingItem) ||seqid == 0 || seqidLast == seqid) && count == 0){
			CenterKeyDataTask task = new CenterKeyDataTask();
			task.execute();
			count++;
		}
	}


	private class CenterKeyDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}
		@Override
		protected Void  doInBackground(Void... voids) {
			HashMap<String, Object> lightParamas = new HashMap<String, Object>();
			lightParamas.put("deviceId", mDevice.deviceId);
			lightParamas.put("deviceType", mDevice.deviceType);
			// Runs off the main thread, and the response is handed to parseSetInfos for this
			// device type.
			String sawSetInfos = NetUtils.post("/pro/config/device/setting/info/v2", lightParamas);
			SleepUtil.parseSetInfos(sawSetInfos, mDevice.deviceType);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Rereads the same preference keys; count is already 1, so this never starts a second
			// task.
			initNetData();
			hideLoading();
		}
	}



	@Override
	protected void onResume() {
		super.onResume();
		// Callbacks are registered on every resume and removed in onPause, so device results are
		// only received while the screen is resumed.
		initMamager();
	}

	private void initConfigInfos() {
		//-----------------获取本地数据------------------------
		getLocalData();
	}

	private void getLocalData(){
		// The stored form is comma-separated booleans in light, music, aroma order; the default
		// turns all three on.
		String localResult = SPUtils.getWithUserId("key_center_key_value" + mDevice.deviceType,"true,true,true");
		boolean[]  tempSet = new boolean[3];
		if(!TextUtils.isEmpty(localResult)){
			// String.split drops trailing empty strings, so the saved form "true,false,true,"
			// yields exactly three items.
			String[] split = localResult.split(",");
			for(int i =0; i<split.length;i++){
				String item = split[i];
				if(TextUtils.isEmpty(item)){
					// An empty item aborts without touching functionOpenList, rawList or the check
					// images.
					return;
				}
				// Any text other than "true" counts as false.
				if(item.equals("true")){
					tempSet[i] = true;
				}else{
					tempSet[i] = false;
				}
			}
			if(tempSet != null && tempSet.length == 3){
				for(int i =0;i<tempSet.length;i++){
					functionOpenList[i] = tempSet[i];
				}
			}
			// 备份一份
			for(int i =0; i<functionOpenList.length;i++){
				// This copy is the baseline that isModify compares against.
				rawList[i] = functionOpenList[i];
			}
			for(int i = 0;i < functionOpenList.length;i++){
				boolean functionStatus = functionOpenList[i];
				ImageView ivPick = mCheckPicList.get(i);
				ivPick.setVisibility(functionStatus ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	//---------------------------------------------------------------
	//-------------------------- 设备控制-----------------------------
	//---------------------------------------------------------------
	private CentralManager centralManager;
	private String deviceId;
	private int deviceType;
	private long seqid;
	private String settingItem;
	private String settingValue;
	private int userId;

	private void initMamager(){
		if (centralManager == null) {
			// Both managers are created once and reused across resumes.
			centralManager = SceneUtils.getCenteralManager(AromaLightCenterKeySetActivity.this, 100);
		}
		// Registered under TAG; the device callback drops any data whose sender is not TAG.
		centralManager.registCallBack(centerCallBack, TAG);

		if (mNoxmanager == null) {
			mNoxmanager = (INoxManager) DeviceManager.getManager(this, mDevice);
		}
		mNoxmanager.registCallBack(callBack, TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mNoxmanager != null){
			mNoxmanager.unRegistCallBack(callBack);
		}
		if(centralManager !=null) {
			centralManager.unRegistCallBack(centerCallBack);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
		if(mNoxmanager != null) {
			mNoxmanager.unRegistCallBack(callBack);
		}
		if(centralManager !=null) {
			centralManager.unRegistCallBack(centerCallBack);
		}
	}

	//---------------------------View Event-------------------------------
	@OnClick({R.id.aroma_center_key_light, R.id.aroma_center_key_music,R.id.aroma_center_key_open_aroma_light,R.id.tv_go2set_light_aroma})
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.aroma_center_key_music:
				OpenOrCloseFunction(FUNCTION_TYPE_MUSIC); //开关控制
				break;
			case R.id.aroma_center_key_light:
				OpenOrCloseFunction(FUNCTION_TYPE_LIGHT);
				break;
			case R.id.aroma_center_key_open_aroma_light:
				OpenOrCloseFunction(FUNCTION_TYPE_AROMA); //控制被选标志
				break;
			// Opens the sleep-aid settings screen with extra_light_type 1; nothing on this screen
			// is saved by it.
			case R.id.tv_go2set_light_aroma:  //控制去设置
				Intent intent = new Intent(AromaLightCenterKeySetActivity.this, NoxSaSleepAidSettingActivity.class);
				intent.putExtra("extra_light_type", 1);
				startActivity(intent);
				break;
		}
	}

	/**
	 * Toggles one function but never lets the user switch off the only function still enabled.
	 */
	private void OpenOrCloseFunction(int currentFuctionType) {
		int selectSize=0;
		int lastPositon =-1;
		for(int i =0; i< functionOpenList.length; i++){
			boolean functionStatus = functionOpenList[i];
			if(functionStatus){
				lastPositon = i;
				selectSize++;
			}
		}


		// Example: with {false,true,false} and music (type 2) tapped, selectSize is 1 and
		// lastPositon 1 equals 2-1, so nothing changes; tapping light instead sets index 0 to
		// true.
		if(selectSize ==1 && lastPositon ==  currentFuctionType -1){
			return;
		}
		mCurrentFunctionType = currentFuctionType;
		boolean status = functionOpenList[currentFuctionType-1];
		functionOpenList[currentFuctionType-1]=!status;

		for(int i=0;i<functionOpenList.length;i++){
			boolean functionStatus = functionOpenList[i];
			ImageView ivPick = mCheckPicList.get(i);
			ivPick.setVisibility(functionStatus ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void saveData2Net() {
		LogUtil.logTemp("香薰灯中心键   saveData2Net===数据处理开始");
		// Names follow the same index order as functionOpenList.
		String[] items = {"light","music","aroma"};
		StringBuilder sb = new StringBuilder();
		for(int i = 0;i < functionOpenList.length;i++){
			if(functionOpenList[i]){
				sb.append(items[i]+",");
			}
		}
		// Example: {true,false,true} builds "light,aroma," and the trailing comma is cut, giving
		// "light,aroma". With nothing selected, values keeps its previous content.
		if(sb.length()>0){
			String result =sb.toString();
			values =result.toString().substring(0,result.length()-1);
		}


		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("seqid", seqid);
		params.put("deviceId", deviceId);
		params.put("deviceType", deviceType);
		params.put("settingItem", settingItem);
		params.put("settingValue", values);
		LogUtil.d("--------------------------------------");
		LogUtil.d("seqid            " + seqid);
		LogUtil.d("deviceId         " + deviceId);
		LogUtil.d("deviceType        " + deviceType);
		LogUtil.d("settingItem              " + settingItem);
		LogUtil.d("settingValue     " + values);
		LogUtil.d("--------------------------------------");
		LogUtil.logTemp("香薰灯中心键   saveData2Net===NetUtils开始");
		// Request code 1024 is what onHttpCallback matches in order to handle this response.
		NetUtils.executPost(mContext, 1024,
				"/pro/config/device/setting/update", params, ResultCommon.class);

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The hardware back key goes through the same unsaved-change check as the header's
			// back arrow.
			checkAndExit(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onHttpCallback(int code, BaseBean model) {
		LogUtil.logTemp("香薰灯中心键   onHttpCallback===" + code);
		if (code == 1024) {
			ResultCommon result = (ResultCommon) model;
			LogUtil.logTemp(TAG + "香薰灯中心键保存到云端结果: result:" + result);
			if (result != null) {
				// Status 0 counts as success; any other status shows the server's message and
				// keeps the screen open.
				if (result.getStatus() == 0) {
					DialogUtil.showTips(mContext, getString(R.string.save_data_success));
					StringBuilder sb = new StringBuilder();
					for(int i =0;i<functionOpenList.length;i++){
						// Builds e.g. "true,false,true,", the form getLocalData parses on the next
						// visit.
						sb.append(functionOpenList[i]+",");
					}

					StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),-1,StatisticsLog.getCurrentPlayTime(),	11,StatisticsLog.getSleepHelpDeviceType(),
							this.getString(R.string.central_key)+values);

					SPUtils.saveWithUserId("key_center_key_value" + mDevice.deviceType, sb.toString());
					// Marks this seqid as used, so the next visit's initNetData fetches a fresh
					// record.
					SPUtils.saveWithUserId("key_center_key_seqid_last" +mDevice.deviceType,seqid);
					hideLoading();
					finish();
				} else {
					DialogUtil.showTips(mContext, result.getMsg());
					hideLoading();
				}
			} else {
				DialogUtil.showTips(this, R.string.save_data_fail);
				hideLoading();
			}
		}
	}


	@InjectView(R.id.aroma_center_key_light)
	RelativeLayout mAromaCenterKeyLight;
	@InjectView(R.id.aroma_center_key_light_control)
	ImageView mAromaCenterKeyLightControl;
	@InjectView(R.id.aroma_center_key_music)
	RelativeLayout mAromaCenterKeyMusic;
	@InjectView(R.id.aroma_center_key_music_control)
	ImageView mAromaCenterKeyMusicControl;
	@InjectView(R.id.aroma_center_key_open_aroma_light)
	RelativeLayout mAromaCenterKeyOpenAromaLight;
	@InjectView(R.id.aroma_center_key_open_aroma_light_control)
	ImageView mAromaCenterKeyOpenAromaLightControl;
	@InjectView(R.id.iv_pic)
	ImageView mIvPic;
	@InjectView(R.id.tv_go2set_light_aroma)
	TextView mTvGowhere;
	@InjectView(R.id.iv_replay)
	ImageView ivReplay;
	@InjectView(R.id.rl_black_container)
	RelativeLayout rlContainer;

	private int count = 0;

	/**
	 * Animation frames for device type 23; sabCenter below holds the frames for type 24.
	 */
	int[] sawCenter = {
			R.drawable.aroma_sa1001_guide_sleep_pic1,
			R.drawable.aroma_sa1001_guide_sleep_pic2,
			R.drawable.aroma_sa1001_guide_sleep_pic3,
			R.drawable.aroma_sa1001_guide_sleep_pic4,
			R.drawable.aroma_sa1001_guide_sleep_pic5,
			R.drawable.aroma_sa1001_guide_sleep_pic6,
			R.drawable.aroma_sa1001_guide_sleep_pic7,
			R.drawable.aroma_sa1001_guide_sleep_pic8
	};
	int[] sabCenter = {
			R.drawable.aroma_sa1001_2_sleep1,
			R.drawable.aroma_sa1001_2_sleep2,
			R.drawable.aroma_sa1001_2_sleep3,
			R.drawable.aroma_sa1001_2_sleep4,
			R.drawable.aroma_sa1001_2_sleep5,
			R.drawable.aroma_sa1001_2_sleep6,
			R.drawable.aroma_sa1001_2_sleep7,
			R.drawable.aroma_sa1001_2_sleep8
	};

	/**
	 * handler is passed to the animation helper, while myHandler only schedules TimeOutRun.
	 */
	private Handler handler = new Handler();
	private Handler myHandler = new Handler();
	private Runnable TimeOutRun = new Runnable() {
		@Override
		public void run() {
			// Does nothing once the activity is no longer alive.
			if (ActivityUtil.isActivityAlive(AromaLightCenterKeySetActivity.this)) {
				if (mNoxmanager.getConnectionState() == CONNECTION_STATE.CONNECTED) {
					saveConfig();
				} else {
					// 设备未连接，显示重连框
					DialogUtil.showConnectFailDialg(mDevice.deviceType, AromaLightCenterKeySetActivity.this);
					hideLoading();
					// After the dialog a reconnect is started, but the save itself is not retried
					// here.
					mNoxmanager.connectDevice();
				}
			}
		}
	};
	/**
	 * Registered with the central manager but reacts to no state or data.
	 */
	private BaseCallback centerCallBack = new BaseCallback() {
		@Override
		public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {
		}

		@Override
		public void onDataCallback(CallbackData cd) {
		}
	};
	private BaseCallback callBack = new BaseCallback() {

		@Override
		public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {
		}

		@Override
		public void onDataCallback(CallbackData cd) {
			if(!cd.getSender().equals(TAG))
				return;
			switch (cd.getType()) {
				// 7013 carries the result of buttonFuctionSet; on success the save chain continues
				// to the server.
				case 7013: //中心键功能设置
					if(isUserOperation){
						if(cd.isSuccess()){  //设置成功后保存数据到云端
							saveData2Net();
						}else{
							// The failure path touches views, so it is posted to the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// 设备未连接，显示重连框
									DialogUtil.showConnectFailDialg(mDevice.deviceType, AromaLightCenterKeySetActivity.this);
									hideLoading();
								}
							});
						}
					}
					break;

			}
		}
	};
	/**
	 * Last settingValue sent to the server; it is also appended to the statistics log entry on
	 * success.
	 */
	private String values="";
	/**
	 * Same send-to-device step as saveConfig, but when disconnected it starts a reconnect and
	 * shows the dialog at once instead of waiting 10 seconds.
	 */
	private DialogUtil.DialogUtilSuccessListener successListener = new DialogUtil.DialogUtilSuccessListener() {
		@Override
		public void optSuccess() {
			showLoading();
			if(mNoxmanager != null){
				if(mNoxmanager.getConnectionState() == CONNECTION_STATE.CONNECTED){
					isUserOperation = true;
					mNoxmanager.buttonFuctionSet(functionOpenList[0],functionOpenList[1],functionOpenList[2]);
				}else{
					isUserOperation = false;
					mNoxmanager.connectDevice();
					// 设备未连接，显示重连框
					DialogUtil.showConnectFailDialg(mDevice.deviceType, AromaLightCenterKeySetActivity.this);
					hideLoading();
				}
			}
		}
	};
	private DialogUtil.AlertDialogListener noNetListner = new  DialogUtil.AlertDialogListener(){
		@Override
		public void onConfirm() {

		}

		@Override
		public void leftButton(CommonDialog dialog) {
			super.leftButton(dialog);
			// The left button leaves without saving; the right button retries the save from the
			// start.
			AromaLightCenterKeySetActivity.this.finish();

		}

		@Override
		public void rightButton(CommonDialog dialog) {
			super.rightButton(dialog);
			dialog.dismiss();
			saveConfig();
		}
	};



}
