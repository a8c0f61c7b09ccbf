/*
 * Static helpers for login: removing the phone prefix for display, checking login input, restoring
 * the last user from preferences without the network, and fetching gesture settings for each
 * device. loginOffLine fills GlobalInfo from saved JSON and then loads local scenes.
 * getGestureSetting walks GlobalInfo's device list, so it finds nothing to fetch until that list
 * has been filled.
 */
package com.renledex.xiangshui.splash.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devices.bean.ResultNox2Gesture;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 登录相关的工具方法
 */
public class LoginUtils {
	private static final String TAG = LoginUtils.class.getSimpleName();
	// 手机号账号保存时带的国家码前缀
	private static final String PHONE_PREFIX = "+86 ";

	/**
	 * 去掉手机号账号的"+86 "前缀，用于显示
	 */
	public static String removePrefix(String account) {
		// "+86 12345" gives "12345"; null, or any string without the prefix, comes back unchanged.
		if (account != null && account.startsWith(PHONE_PREFIX)) {
			return account.substring(PHONE_PREFIX.length());
		}
		return account;
	}

	/**
	 * 检查登录的账号和密码，不合格时提示并返回false
	 */
	public static boolean checkLoginArgs(Context context, String account, String password) {
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			Toast.makeText(context, R.string.no_insert_over, Toast.LENGTH_SHORT).show();
			return false;
		}
		// Checked only once both fields are known to be filled: 5 characters fail, 6 pass.
		if (password.length() < 6) {
			Toast.makeText(context, R.string.psw_cannot_less_six_letter, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * 离线登录：从本地读取上次登录的用户、成员、第三方平台、设备和场景
	 */
	public static void loginOffLine() {
		SharedPreferences sp = SleepaceApplication.getInstance().mSp;
		try {
			String userInfo = sp.getString("userInfo", "");
			// An empty or missing entry leaves the current global user as it is.
			if (!TextUtils.isEmpty(userInfo)) {
				GlobalInfo.setCurrentUser(JsonParser.parseUserInfo(new JSONObject(userInfo)));
			}
			// Missing lists default to "[]", which parses to nothing.
			JsonParser.parseMembers(new JSONArray(sp.getString("members", "[]")));
			JsonParser.parsePlatforms(new JSONArray(sp.getString("platforms", "[]")));
			JsonParser.parseDeviceInfo(SPUtils.getWithUserId("deviceInfo", ""), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sits outside the try, so local scenes load even when parsing failed.
		SceneUtils.loadLocal();
		// If nothing was restored, this logs the id of whatever user GlobalInfo already held.
		LogUtil.log(TAG + " loginOffLine user:" + GlobalInfo.user.getUserId());
	}

	/**
	 * 获取各Nox2W/香薰灯/唤醒灯的手势和按键设置并保存到本地(阻塞)
	 */
	public static void getGestureSetting() {
		// Iterates over a copy, so changes to the user's device list during the slow network loop
		// do not disturb the loop.
		ArrayList<Device> devices = new ArrayList<Device>(GlobalInfo.user.getDevices());
		for (Device device : devices) {
			short type = device.deviceType;
			// Only these four device types are requested; all others are skipped.
			if (!DeviceType.isNox2W(type) && !DeviceType.isNoxSaW(type) && !DeviceType.isNoxSaB(type) && !DeviceType.isEW201W(type)) {
				continue;
			}
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("deviceId", device.deviceId);
			args.put("deviceType", type);
			String res = NetUtils.post(WebUrlConfig.NOX2_GESTURE_INFO_GET_V2, args);
			LogUtil.log(TAG + " getGestureSetting type:" + type + ",res:" + res);
			// An empty response skips both parsing and saving for that device.
			if (TextUtils.isEmpty(res)) {
				continue;
			}
			// Runs before the Gson step, so a Gson failure below does not undo this call.
			SleepUtil.parseSetInfos(res, type);
			try {
				ResultNox2Gesture gesture = new Gson().fromJson(res, ResultNox2Gesture.class);
				if (gesture != null && gesture.getData() != null) {
					// Only the data part is saved, filed under the device type through SPUtils.
					SPUtils.saveWithUserIdAndDeviceType(type, "sp_key_gesture_info", new Gson().toJson(gesture.getData()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
