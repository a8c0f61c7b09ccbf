/*
 * Checks for app and device firmware updates and prompts the user to upgrade. The callback variant
 * of checkUpdate starts a background task that posts request parameters to the update URL. It
 * stores the newest app version and the upgrade type in GlobalInfo.appVerInfo, hands
 * deviceVersions to JsonParser, and reports 0 or 256 to the callback. The per-device variant reads
 * the cached version for a device type and compares it with a per-user ignored version kept in the
 * activity's shared preferences. It then shows an UpgradeDialog whose listener either opens an
 * upgrade activity or saves the new version code as ignored. Each path that shows a dialog sets
 * GlobalInfo.mClickedCloseUpdate, and the per-device check returns early once that flag is set.
 */
package com.renledex.xiangshui.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.Nox2WUpgradeActivity;
import com.renledex.xiangshui.common.activitys.NoxUpgradeActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.common.interfs.SleepCallBack;
import com.renledex.xiangshui.common.views.UpgradeDialog;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devicemanager.manager.NoxManager;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Check App update and device update
 *
 */
public class CheckUpdateUtil {
	private static final String TAG = CheckUpdateUtil.class.getSimpleName();

    /**
     * The task is built with the application instance, so it does not hold the caller's context.
     */
    public static void checkUpdate(SleepCallBack cb, Context context){
        SleepaceApplication app = SleepaceApplication.getInstance();
        new CheckUpdateTask(cb, app).execute();
    }

	/**
	 * Background request for the app update; it yields true only when the server answers with
	 * status 0 and the data block was read.
	 */
	private static final class CheckUpdateTask extends BaseTask<Void, Void, Boolean> {
		private SleepCallBack cb;

		CheckUpdateTask(SleepCallBack cb,Context context) {
			super(context);
			this.cb = cb;
		}

        @Override
        protected void onPreExe() {

        }

		/**
		 * Returns false without any request when offline; any exception, including a response that
		 * is not JSON, also ends in false.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			if(!NetUtils.isNetworkConnected(SleepaceApplication.getInstance())) {
				return false;
			}
			SleepUtil.reSaveDescURL();			
			HashMap<String, Object> args = new HashMap<String, Object>();
			if( TextUtils.isEmpty("zh-cn"))
            {
                LanguageUtil.restartAppWhenLanguageChange(SleepaceApplication.getInstance());
            }
            args.put("lang", "zh-cn");
			args.put("platform", "1");
			// Casting to int drops any fractional part before the value is turned into text.
			args.put("appVer", String.valueOf((int) GlobalInfo.appVerInfo.curVerCode));
            args.put("status", String.valueOf(3));
            args.put("channelId", "10000");
			try {
				long t1 = System.currentTimeMillis();
				String res = NetUtils.post(WebUrlConfig.URL_CHECK_UPDATE, args,false);
				long t2 = System.currentTimeMillis();
				LogUtil.log(TAG +" check update cost:"+(t2-t1)+",res:"+res);
				// A null response skips parsing and falls through to false.
				if (res != null) {
					JSONObject jsonObj = new JSONObject(res);
					int status = jsonObj.optInt("status");
					// Any status other than 0 yields false. If "data" is absent, optJSONObject
					// returns null and the next call throws, which the catch also turns into
					// false.
					if (status == 0) {
						jsonObj = jsonObj.optJSONObject("data");
						JSONObject objNewest = jsonObj.optJSONObject("newestApp");
						// newestApp is optional; when it is absent, the earlier app version fields
						// are left as they were.
						if(objNewest != null) {
							GlobalInfo.appVerInfo.newVerCode = objNewest.optInt("appVerCode");
							GlobalInfo.appVerInfo.newVerName = objNewest.optString("appVerName");
							GlobalInfo.appVerInfo.updateInfo = objNewest.optString("descr");
							GlobalInfo.appVerInfo.fileUrl = objNewest.optString("url");
							GlobalInfo.appVerInfo.fileLen = objNewest.optInt("fileLen");
						}
						
						// upgradeType is read even without newestApp; a missing key gives 0.
						GlobalInfo.appVerInfo.updateType = jsonObj.optInt("upgradeType");					
						JSONArray aryDeviceVer = jsonObj.optJSONArray("deviceVersions");
						int num = 0;
						if(aryDeviceVer != null) {
							num = aryDeviceVer.length();
						}
						JsonParser.parseVersionInfoArray(aryDeviceVer);
						return true;
					}
				}
			} catch (Exception e) {					
			}
			return false;
		}

		/**
		 * Maps the result to callback codes: true gives 0 and false gives 256; the message is
		 * always empty.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
            if(cb != null) {
                cb.sleepCallBack(result?0:256, "");
            }
		}
		
		/**
		 * Cancellation reports the same failure code 256 as a failed check.
		 */
		@Override
        public void onCancel() {
            super.onCancel();
            if(cb != null) {
                cb.sleepCallBack(256, "");
            }
        }
	}
	
	/**
	 * Returns true only when a dialog was shown. It does nothing when offline or when
	 * mClickedCloseUpdate is already set, so at most one prompt appears until that flag is
	 * cleared.
	 */
	public static boolean checkUpdate(final BaseActivity context, final short deviceType) {
		if(!NetUtils.isNetworkConnected(context) || GlobalInfo.mClickedCloseUpdate) {
			return false;
		}
		final Device device = GlobalInfo.user.getDevice(deviceType);
		VersionInfo versionInfo = GlobalInfo.getDeviceVersion(deviceType);
		// The ignore key is the user id followed by the device type as text; for example, user 42
		// and type 2 give "422". The stored float is the ignored version code, default 0.
		String key = ""+GlobalInfo.user.getUserId()+deviceType;
		float ignorVer = context.mSp.getFloat(key, 0);
		LogUtil.log(TAG + " checkUpdate dType:"+deviceType+",versionInfo:"+versionInfo+",ignorVer:"+ignorVer);
		boolean result = false;
		// Type 2 goes to updateNoxPro, types 12 and 23 go to updateNoxPro2, and type 30 never
		// prompts. Other types prompt only if they are BLE devices.
		if(deviceType == 2) {
			result = updateNoxPro(versionInfo, ignorVer, context, device);
		}else if(deviceType == 12 || deviceType == 23){
            result = updateNoxPro2(versionInfo, ignorVer, context, device);
        } else if(deviceType == 30) {
			// no upgrade prompt for this device type
		} else if(DeviceType.isBleDevice(deviceType)){
			// Needs Bluetooth on, a newer version, and a new version code different from the
			// ignored one; the int code is compared with the stored float.
			if(BluetoothUtil.isBluetoothEnabled() && versionInfo.hasNewVersion() && versionInfo.newVerCode != ignorVer) {
				// No dialog when a Nox exists and this device is scene 100's monitor device.
				// Compare updateNoxPro, which can pass the monitor device to NoxUpgradeActivity.
				if (!SceneUtils.hasNox() || SceneUtils.getMonitorDeviceType(100) != deviceType) {
					UpgradeDialog.OperationListener ol = new UpgradeDialog.OperationListener(){
						
						@Override
						public void onUpgrade() { 
							Intent intent = new Intent(context, UpgradeActivity.class);
							intent.putExtra("device", device);
							// Every upgrade launch in this class uses request code 1015, so the
							// calling activity gets the result in one place.
							context.startActivityForResult(intent,1015); 
						}
						@Override
						public void onIgnor() { 
							String key = ""+GlobalInfo.user.getUserId()+deviceType;
							// Saving the current new version code makes the version check fail for
							// this user and device until a different version is offered.
							context.mSp.edit().putFloat(key, GlobalInfo.getDeviceVersion(deviceType).newVerCode).commit();
						}
						@Override
						public void onClose() {  }
						
					};
					UpgradeDialog dialog = new UpgradeDialog(context, deviceType);
					dialog.setOperationListener(ol);
					dialog.show();
					result = true;
					// Setting the flag stops later per-device checks from stacking more dialogs.
					GlobalInfo.mClickedCloseUpdate = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Unlike updateNoxPro, a connection is not required here; its state is only logged. The
	 * manager is cast to Nox2WManager, so device must map to that manager type.
	 */
	public static boolean updateNoxPro2(VersionInfo versionInfo,final float ignorVer,final BaseActivity context,final Device device) {
		boolean result = false;
		if(versionInfo.hasNewVersion() && versionInfo.newVerCode != ignorVer) {
			Nox2WManager noxManager = (Nox2WManager) DeviceManager.getManager(context, device);
			LogUtil.log(TAG + " checkUpdateNox nox isConnect:"+noxManager.isConnected());
			if (SceneUtils.hasDevice(100, device.deviceType)) {
				short monitorType = SceneUtils.getMonitorDeviceType(100);
				Device bleDevice = null;
				// Only monitor types 1, 9, 10 and 16 can block the prompt. Types 1 and 9 block
				// when they have a newer version and getSceneStatus is false. Types 10 and 16
				// block when they have a newer version and are not in sleepdot range.
				if (monitorType == 1 || monitorType == 9 || monitorType == 10 || monitorType == 16) {
					VersionInfo bleVer = GlobalInfo.getDeviceVersion(monitorType);
					if (monitorType == 1 || monitorType == 9) {
						if (bleVer.hasNewVersion() && !GlobalInfo.getSceneStatus()) {
							bleDevice = GlobalInfo.user.getDevice(monitorType);
						}
					} else if (bleVer.hasNewVersion() && !SceneUtils.isInSleepdotRange(GlobalInfo.user.getDevice(monitorType))) {
						bleDevice = GlobalInfo.user.getDevice(monitorType);
					}
				}
				// no prompt while the scene's monitor device has its own pending update
				if (bleDevice == null) {
						UpgradeDialog.OperationListener ol = new UpgradeDialog.OperationListener() {
							@Override
							public void onUpgrade() {
								Intent intent = new Intent(context, Nox2WUpgradeActivity.class);
								// The upgrade screen gets the device and this class's simple name
								// as its origin.
								intent.putExtra("extra_device", device);
								intent.putExtra("extra_from", CheckUpdateUtil.class.getSimpleName());
								context.startActivityForResult(intent, 1015);
							}

							@Override
							public void onIgnor() {
								String key = "" + GlobalInfo.user.getUserId() + device.deviceType;
								context.mSp.edit().putFloat(key, GlobalInfo.getDeviceVersion(device.deviceType).newVerCode).commit();
							}

							@Override
							public void onClose() {
							}

						};
						UpgradeDialog dialog = new UpgradeDialog(context, device.deviceType);
						dialog.setOperationListener(ol);
						dialog.show();
						result = true;
						GlobalInfo.mClickedCloseUpdate = true;
				}

			} else {
				// When the device is not part of scene 100, the prompt is shown without looking at
				// any monitor device.
				UpgradeDialog.OperationListener ol = new UpgradeDialog.OperationListener() {
					@Override
					public void onUpgrade() {
						Intent intent = new Intent(context, Nox2WUpgradeActivity.class);
						intent.putExtra("extra_from", CheckUpdateUtil.class.getSimpleName());
						intent.putExtra("extra_device", device);
						context.startActivityForResult(intent, 1015);
					}

					@Override
					public void onIgnor() {
						String key = "" + GlobalInfo.user.getUserId() + device.deviceType;
						context.mSp.edit().putFloat(key, GlobalInfo.getDeviceVersion(device.deviceType).newVerCode).commit();
					}

					@Override
					public void onClose() {
					}

				};
				UpgradeDialog dialog = new UpgradeDialog(context, device.deviceType);
				dialog.setOperationListener(ol);
				dialog.show();
				result = true;
				GlobalInfo.mClickedCloseUpdate = true;

			}
		}
		return result;
	}

	/**
	 * Returns false without a dialog unless the Nox manager is both connected and reports the Nox
	 * online.
	 */
	public static boolean updateNoxPro(VersionInfo versionInfo,final float ignorVer,final BaseActivity context,final Device device) {
		boolean result = false;
		if(versionInfo.hasNewVersion() && versionInfo.newVerCode != ignorVer) {
			NoxManager noxManager = (NoxManager)DeviceManager.getManager(context, device);
			LogUtil.log(TAG + " checkUpdateNox nox isConnect:"+noxManager.isConnected()+",noxOnlie:"+noxManager.isNoxOnline()+",bleOnline:"+noxManager.isBleOnline());
			if(!noxManager.isConnected() || !noxManager.isNoxOnline()) {
				return result;
			}
			// In scene 100 the dialog is always shown. A monitor device with its own newer version
			// is only attached as bleDevice when the BLE side is online. For Reston or pillow
			// types, getSceneStatus must also be false; for a SleepDot, it must be out of range.
			if(SceneUtils.hasDevice(100, device.deviceType)) {
				short monitorType = SceneUtils.getMonitorDeviceType(100);
				Device bleDevice = null;
				VersionInfo bleVer = GlobalInfo.getDeviceVersion(monitorType);
				LogUtil.log(TAG + " updateNoxPro bleVer:"+bleVer+",inRange:"+SceneUtils.isInSleepdotRange(bleDevice) + ",bleOnline:" + noxManager.isBleOnline());
                if(DeviceType.isReston(monitorType)){
                    if(bleVer.hasNewVersion() && !GlobalInfo.getSceneStatus() && noxManager.isBleOnline()) {
                        bleDevice = GlobalInfo.user.getDevice(monitorType);
                    }
                }else if (DeviceType.isSleepDot(monitorType)) {
					if(bleVer.hasNewVersion() && !SceneUtils.isInSleepdotRange(GlobalInfo.user.getDevice(monitorType)) && noxManager.isBleOnline()) {
						bleDevice = GlobalInfo.user.getDevice(monitorType);
					}
				}else if(DeviceType.isPillow(monitorType)){
                    if(bleVer.hasNewVersion() && !GlobalInfo.getSceneStatus() && noxManager.isBleOnline()) {
                        bleDevice = GlobalInfo.user.getDevice(monitorType);
                    }
                }

						// A final copy is needed because the anonymous listener captures it; it
						// stays null when no monitor device qualified.
						final Device tempDevice = bleDevice;
						UpgradeDialog.OperationListener ol = new UpgradeDialog.OperationListener(){
							@Override
							public void onUpgrade() {
								Intent intent = new Intent(context, NoxUpgradeActivity.class);
								// bleDevice is added only when set, so the upgrade screen can tell
								// a Nox-only upgrade from one that includes the monitor device.
								if (tempDevice != null) {
									intent.putExtra("bleDevice", tempDevice);
								}
								intent.putExtra("extra_from", CheckUpdateUtil.class.getSimpleName());
								intent.putExtra("noxDevice", device);
                                context.startActivityForResult(intent,1015); 
                            }
							@Override
							public void onIgnor() {
								String key = ""+GlobalInfo.user.getUserId()+device.deviceType;
								context.mSp.edit().putFloat(key, GlobalInfo.getDeviceVersion(device.deviceType).newVerCode).commit();
							}
							@Override
							public void onClose() {
							}
	
						};
						UpgradeDialog dialog = new UpgradeDialog(context, device.deviceType);
						dialog.setOperationListener(ol);
						dialog.show();
						result = true;
						GlobalInfo.mClickedCloseUpdate = true;
			} else { 
				// Outside the scene only the Nox device is passed, without the extra_from origin.
				UpgradeDialog.OperationListener ol = new UpgradeDialog.OperationListener(){
					@Override
					public void onUpgrade() { 
						Intent intent = new Intent(context, NoxUpgradeActivity.class);
						intent.putExtra("noxDevice", device);
                        context.startActivityForResult(intent,1015); 
                    }
					@Override
					public void onIgnor() { 
						String key = ""+GlobalInfo.user.getUserId()+device.deviceType;
						context.mSp.edit().putFloat(key, GlobalInfo.getDeviceVersion(device.deviceType).newVerCode).commit();
					}
					@Override
					public void onClose() {  
                    }
					
				};
				UpgradeDialog dialog = new UpgradeDialog(context, device.deviceType);
				dialog.setOperationListener(ol);
				dialog.show();
				result = true;
				GlobalInfo.mClickedCloseUpdate = true;
			}		
		}
		return result;
	}

	/**
	 * True when a newer version exists and either the device is not scene 100's monitor device or
	 * the scene's sleep-help device is neither type 2 nor 12. Since && binds tighter than ||, a
	 * device that matches the monitor type with sleep-help type 12 gives false.
	 */
	public static boolean showUpdateTips(short deviceType) {
		VersionInfo ver = GlobalInfo.getDeviceVersion(deviceType);
		return (ver.hasNewVersion() && (SceneUtils.getMonitorDeviceType(100) != deviceType
				|| SceneUtils.getSleepHelpDeviceType(100) != 2
						&& SceneUtils.getSleepHelpDeviceType(100) != 12));
	}

	/**
	 * Same shape as showUpdateTips, but a device that is the monitor still counts only when both
	 * the sleep-help type and the alarm device type differ from 2. For example, a monitor match
	 * with sleep-help 5 and alarm 2 gives false.
	 */
	public static boolean hasNewVersion(short deviceType) {
		VersionInfo ver = GlobalInfo.getDeviceVersion(deviceType);
		return (ver.hasNewVersion() &&
				(SceneUtils.getMonitorDeviceType(100) != deviceType
						|| (SceneUtils.getSleepHelpDeviceType(100) != 2)
						&& SceneUtils.getAlarmDeviceType(100) != 2));
	}
}
