/*
 * Builds the Intent that a notification or another receiver uses to open the app, choosing the
 * screen from login data saved in the application's shared preferences. A complete third-party
 * login or a complete automatic login leads straight to MainActivity when the app is already
 * running. Every other case goes through SplashActivity. Subclasses call getStartAppIntent from
 * their own broadcast handling.
 */
package com.renledex.xiangshui.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.splash.activities.SplashActivity;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

public abstract class BaseReceiver extends BroadcastReceiver {
	/**
	 * 描述：最终返回的是一个，启动app的Intent
	 * @param context
	 */
	public Intent getStartAppIntent(Context context) {
		Intent intent;
		
		final SharedPreferences mSp = SleepaceApplication.getInstance().mSp;
		//******************************************第三方账号登陆***************************************************
		boolean isThirdLogin = mSp.getInt("THIRD_PART_LOGIN_KEY", 0) == 3 ? true : false;
		
		// A missing type reads as 100 and uses the third_login_* keys; 103 and 105 read their own
		// uid and name keys, and any other value leaves uid and nickName empty, so thirdLoginOK is
		// false.
		int loginType = mSp.getInt("third_login_type", 100);
		String uid = "";
		String nickName = "";
		if (loginType == 100) {
			uid = mSp.getString("third_login_uid", "");
			nickName = mSp.getString("third_login_nickname", "");
		} else if (loginType == 103) {
			uid = mSp.getString("facebook_login_uid", "");
			nickName = mSp.getString("facebook_login_name", "");
		} else if (loginType == 105) {
			uid = mSp.getString("google_login_uid", "");
			nickName = mSp.getString("google_login_name", "");
		}
		
		//******************************************自动登陆***************************************************
		boolean mIsAutoLogin = mSp.getBoolean("autoLogin", true);//是否自动登录
		
		String emailOrPhone = mSp.getString("account", "");
		String pswd = mSp.getString("password", "");
		LogUtil.eThrowable("Sleepace3.0", "getStartAppIntent============ autoLogin:"+mIsAutoLogin 
				+"account:"+emailOrPhone);
		/*******第三方账号登陆 或 自动登陆 ****************/
		boolean autoLoginOK = mIsAutoLogin && !TextUtils.isEmpty(emailOrPhone) && !TextUtils.isEmpty(pswd);
		boolean thirdLoginOK = isThirdLogin && !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(nickName);
		// True when either login path has all its data, e.g. autoLogin unset (default true) with
		// both account and password present.
		boolean needJumpMainAct = !autoLoginOK && !thirdLoginOK ? false : true;
		if (needJumpMainAct) {
			if (SleepUtil.isAppRunning(context)) {
				intent = new Intent(context, MainActivity.class);
			} else {
				intent = new Intent(context, SplashActivity.class);
			}
		} else {
			intent = new Intent(context, SplashActivity.class);
		}
		// NEW_TASK is needed to start an activity from a non-Activity context such as a receiver;
		// CLEAR_TOP drops activities above the target if it is already in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		return intent;
	}
}
