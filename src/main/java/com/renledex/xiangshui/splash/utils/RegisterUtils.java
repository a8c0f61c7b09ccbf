/*
 * Validates registration input on the device and sends the register-flow requests. Each check
 * shows a toast for the first problem it finds and returns false. Each request goes through
 * NetUtils.executPost on a BaseNetActivity with its own request code and reply bean. The codes are
 * 2 for getting a code, 7 for the exists check, 8 for checking a code and 1 for registering, so
 * the activity's callback must tell replies apart by that number. Phone accounts pass through
 * phoneAccount before sending. parseUserInfos stores the register reply as the current user in
 * GlobalInfo.
 */
package com.renledex.xiangshui.splash.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.splash.bean.CheckUserExistResultBean;
import com.renledex.xiangshui.splash.bean.LoginResultBean;
import com.renledex.xiangshui.splash.bean.RegisterResultBean;
import com.renledex.xiangshui.splash.bean.VerificationCodeResultBean;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 注册相关的工具方法。way: "1"邮箱注册, "2"手机注册；手机号账号统一带"+86 "前缀发给服务器
 */
public class RegisterUtils {
	// 邮箱账号最大长度
	private static final int MAX_EMAIL_LENGTH = 50;

	/**
	 * 是否安装了某个应用
	 */
	public static boolean isAvilible(Context context, String packageName) {
		// getPackageInfo throws NameNotFoundException for a package that is not installed, so
		// reaching the next line means it is present.
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 检查注册参数，不合格时提示并返回false。手机注册时密码为空表示还未到设置密码这一步
	 */
	public static boolean checkRegisterArgs(Context context, String account, String password,
			String way, String password2, String code, boolean isEmail) {
		// tip holds a string resource id, and 0 means no problem found. Only the first failed
		// check sets it, because each later check runs only while tip is still 0.
		int tip = 0;
		if (TextUtils.isEmpty(account)) {
			tip = R.string.no_insert_over;
		} else if (isEmail) {
			if (TextUtils.isEmpty(password)) {
				tip = R.string.no_insert_over;
			} else if (account.length() > MAX_EMAIL_LENGTH) {
				tip = R.string.max_email_account_lenght;
			}
		} else if (TextUtils.isEmpty(code)) {
			tip = R.string.no_insert_over;
		}
		// Password rules apply on both paths once a password is given. For example, "abc12" (5
		// characters) gets the too-short message, and "abc123" with a repeat of "abc124" gets the
		// generic message.
		if (tip == 0 && !TextUtils.isEmpty(password)) {
			if (password.length() < 6) {
				tip = R.string.psw_cannot_less_six_letter;
			} else if (!password.equals(password2)) {
				tip = R.string.no_insert_over;
			}
		}
		if (tip != 0) {
			Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * 检查获取验证码的手机号
	 */
	public static boolean checkGetVerificationCodeArgs(Context context, String phone) {
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(context, R.string.no_insert_over, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Returns the telephony device id when it is non-empty. Otherwise, including when the call
	 * throws for any reason, it returns Settings.Secure.ANDROID_ID.
	 */
	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			if (!TextUtils.isEmpty(imei)) {
				return imei;
			}
		} catch (Exception e) {
			// 没有READ_PHONE_STATE权限或系统不再提供IMEI
		}
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * 获取验证码，结果在onHttpCallback(2, VerificationCodeResultBean)
	 */
	public static void getVerficationCode(BaseNetActivity activity, String phone, String way, String imei) {
		HashMap<String, Object> args = new HashMap<String, Object>();
		// The prefix is added here whatever way says; checkVerificationValid does the same.
		args.put("account", phoneAccount(phone));
		args.put("way", way);
		args.put("imei", imei);
		NetUtils.executPost(activity, 2, WebUrlConfig.GET_VERIFICATION_CODE_URL, args, VerificationCodeResultBean.class);
	}

	/**
	 * 账号是否已注册，结果在onHttpCallback(7, CheckUserExistResultBean)
	 */
	public static void checkUserExist(BaseNetActivity activity, String account, String way) {
		HashMap<String, Object> args = new HashMap<String, Object>();
		// Only way "2" (phone) gets the prefix; an email account is sent exactly as typed.
		// doRegister uses the same rule.
		args.put("account", "2".equals(way) ? phoneAccount(account) : account);
		args.put("way", way);
		NetUtils.executPost(activity, 7, WebUrlConfig.URL_CHECK_USER_EXIST, args, CheckUserExistResultBean.class);
	}

	/**
	 * 校验验证码，结果在onHttpCallback(8, RegisterResultBean)
	 */
	public static void checkVerificationValid(BaseNetActivity activity, String phone, String way, String code) {
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("account", phoneAccount(phone));
		args.put("way", way);
		args.put("code", code);
		NetUtils.executPost(activity, 8, WebUrlConfig.URL_CHECK_VERFICATION, args, RegisterResultBean.class);
	}

	/**
	 * 注册，结果在onHttpCallback(1, LoginResultBean)
	 */
	public static void doRegister(BaseNetActivity activity, String account, String password, String way,
			String password2, String code) {
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("account", "2".equals(way) ? phoneAccount(account) : account);
		args.put("password", password);
		args.put("way", way);
		args.put("code", code);
		NetUtils.executPost(activity, 1, WebUrlConfig.URL_REGIST, args, LoginResultBean.class);
	}

	/**
	 * 用注册返回的用户信息建立当前用户
	 */
	public static void parseUserInfos(LoginResultBean.UserInfo userInfo) {
		try {
			// The bean goes through Gson to a JSON string and then into a JSONObject, so the
			// JSON-based JsonParser.parseUserInfo can read it. If anything fails, the stack trace
			// is printed and GlobalInfo keeps its previous user.
			GlobalInfo.setCurrentUser(JsonParser.parseUserInfo(new JSONObject(new Gson().toJson(userInfo))));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String phoneAccount(String phone) {
		// The prefix is never doubled: "+86 12345" stays as it is and "12345" becomes "+86 12345".
		return phone.startsWith("+86 ") ? phone : "+86 " + phone;
	}
}
