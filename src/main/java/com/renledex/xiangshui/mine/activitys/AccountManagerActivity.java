/*
 * Account screen that shows the signed-in user's email, phone and third-party bindings, and
 * handles binding WeChat and logging out. onResume rebuilds the rows and bind flags from
 * GlobalInfo.user each time the screen returns. A WeChat bind can start from the social SDK
 * listener or from an AuthActivity result; both post request 1009 and keep a pending
 * ThirdPlatform. onHttpCallback adds that platform to the user once the server reports status 0.
 * Logout confirms in a bottom dialog, clears stored login data, stops devices and playback, and
 * returns to LoginActivity.
 */
package com.renledex.xiangshui.mine.activitys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.AuthActivity;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import java.util.HashMap;
import java.util.Map;

/**
 *帐号管理页面
 */
public class AccountManagerActivity extends BaseNetActivity {
	@InjectView(R.id.accout_manager_item_email)
	SettingItem item_email;
	@InjectView(R.id.accout_manager_item_phone)
	SettingItem item_phone;
	@InjectView(R.id.accout_manager_item_edit_psw)
	SettingItem item_editPsw;
	@InjectView(R.id.tv_third_party_login)
	TextView tv_third_party_login;
	@InjectView(R.id.accout_manager_item_wechat)
	SettingItem item_wechat;
	@InjectView(R.id.accout_manager_tv_login_tips)
	TextView tv_login_tips;
	@InjectView(R.id.accout_manager_item_facebook)
	SettingItem item_facebook;
	@InjectView(R.id.accout_manager_item_google)
	SettingItem item_google;

	/**
	 * Rebuilt on every initView and read by onClick to choose between binding and opening the
	 * bound-account screen.
	 */
	private boolean mIsWechatBind;
	private boolean mIsFaceBookBind;
	private boolean mIsGoogleBind;

	/**
	 * Pending WeChat binding built before the server answers; it joins GlobalInfo.user.platforms
	 * only when onHttpCallback sees success.
	 */
	private User.ThirdPlatform mWechatPlatform;
	
	private UMShareAPI mShareAPI = null;
	SHARE_MEDIA mPlatform = SHARE_MEDIA.WEIXIN;

	/**
	 * The tips text is shown only when the assigned language is exactly "zh-cn"; the placeholder
	 * helper fills the app name into the string first.
	 */
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mine_account_manager);
		ButterKnife.inject(this);

		mShareAPI = UMShareAPI.get(this);

		String tempTips = getString(R.string.can_use_third_party_login);
		String placeHolderName = SleepUtil.appNamePlaceHolder(mContext, tempTips);
		tv_login_tips.setText(placeHolderName);

		if (LanguageUtil.getLanguageFromAssign(mContext).equals("zh-cn")) {
			tv_login_tips.setVisibility(View.VISIBLE);
		} else {
			tv_login_tips.setVisibility(View.GONE);
		}
	}

	/**
	 * initView runs before super.onResume, so rows reflect changes made on screens opened from
	 * here, such as BindAccountActivity.
	 */
	@Override
	protected void onResume() {
		initView();
		super.onResume();
	}

	/**
	 * Empty email or mobile shows the "not bound" subtitle; otherwise the value itself is shown.
	 */
	private void initView() {
		User user = GlobalInfo.user;
		if (TextUtils.isEmpty(user.getEmail())) {
			item_email.setSubTitle(getString(R.string.no_bind));
		} else {
			item_email.setSubTitle(user.getEmail());
		}
		if (TextUtils.isEmpty(user.getMobile())) {
			item_phone.setSubTitle(getString(R.string.no_bind));
		} else {
			item_phone.setSubTitle(user.getMobile());
		}

		// Flags are cleared before scanning so a platform missing from the current list reads as
		// unbound, even if it was bound on an earlier resume.
		mIsWechatBind = false;
		mIsFaceBookBind = false;
		mIsGoogleBind = false;
		LogUtil.e(TAG, "用户绑定平台信息：" + user.platforms);
		if (user.platforms.size() > 0) {
			for (User.ThirdPlatform twp : user.platforms) {
				// Platform code 100 fills the WeChat row, 103 Facebook and 105 Google; other codes
				// are skipped. For a list holding only {platform 100, nickname "Li"}, only
				// mIsWechatBind becomes true and the WeChat subtitle is "Li".
				if (twp.platform == 100) {
					item_wechat.setSubTitle(twp.nickname);
					mIsWechatBind = true;
				} else if (twp.platform == 103) {
					item_facebook.setSubTitle(twp.nickname);
					mIsFaceBookBind = true;
				} else if (twp.platform == 105) {
					item_google.setSubTitle(twp.nickname);
					mIsGoogleBind = true;
				}

			}
		}
		LogUtil.logE(TAG + "   是否已经绑定谷歌:" + mIsGoogleBind);
		LogUtil.logE(TAG + "   是否已经绑定微信:" + mIsWechatBind);
		LogUtil.logE(TAG + "   是否已经绑定faceBook:" + mIsFaceBookBind);

		// Rows not matched in the loop get the "not bound" subtitle here, after the loop, so a
		// matched nickname is never overwritten.
		if (!mIsWechatBind) {
			item_wechat.setSubTitle(getString(R.string.no_bind));
		}
		if (!mIsFaceBookBind) {
			item_facebook.setSubTitle(getString(R.string.no_bind));
		}
		if (!mIsGoogleBind) {
			item_google.setSubTitle(getString(R.string.no_bind));
		}
		// Example: no email, no mobile, WeChat bound, so the edit-password row is hidden; with any
		// email or mobile it is shown.
		if (TextUtils.isEmpty(user.getEmail()) && TextUtils.isEmpty(user.getMobile())
				&& mIsWechatBind) { //无邮箱、手机号，仅绑定微信
			item_editPsw.setVisibility(View.GONE);
		} else {
			item_editPsw.setVisibility(View.VISIBLE);
		}

		// language is the literal "zh-cn", so the else branch is the one taken: phone, third-party
		// heading and WeChat rows are shown.
		String language = "zh-cn";
		if (!language.equals("zh-cn")) {
			// 默认隐藏手机号码
			item_phone.setVisibility(View.GONE);
			// 默认隐藏第三方登录
			{
				tv_third_party_login.setVisibility(View.GONE);
				item_wechat.setVisibility(View.GONE);
			}
		} else {
			item_phone.setVisibility(View.VISIBLE);
			// 中文显示第三方登录
			{
				tv_third_party_login.setVisibility(View.VISIBLE);
				item_wechat.setVisibility(View.VISIBLE);
			}
		}
		// 不显示facebook和谷歌登录
		item_facebook.setVisibility(View.GONE);
		item_google.setVisibility(View.GONE);
	}

	@Override
	@OnClick({ R.id.accout_manager_item_email, R.id.accout_manager_item_phone,
			R.id.accout_manager_item_edit_psw, R.id.accout_manager_item_wechat, R.id.accout_manager_tv_logout,
			R.id.accout_manager_item_facebook, R.id.accout_manager_item_google })
	public void onClick(View view) {
		// Facebook and Google clicks reach the default branch and do nothing.
		switch (view.getId()) {
		case R.id.accout_manager_item_email:
			Bundle email_extra = new Bundle();
			// extra_type tells BindAccountActivity what to bind: 1 from the email row, 2 from the
			// phone row.
			email_extra.putInt("extra_type", 1);
			startActivityWithBundle(BindAccountActivity.class, email_extra);
			break;
		case R.id.accout_manager_item_phone:
			Bundle phone_extra = new Bundle();
			phone_extra.putInt("extra_type", 2);
			startActivityWithBundle(BindAccountActivity.class, phone_extra);
			break;
		case R.id.accout_manager_item_edit_psw:
			startActivity(EditPswActivity.class);
			break;
		case R.id.accout_manager_item_wechat://第三方登录
			// When unbound, binding starts only if NetUtils reports a network; otherwise the click
			// does nothing.
			if (!mIsWechatBind) {
				if (NetUtils.isNetWork(mContext)) {
					bindWechat();
				}
			} else {
				// When already bound, opens BindWechatActivity with key_from_flag 100.
				Intent intent=new Intent(AccountManagerActivity.this,BindWechatActivity.class);
				intent.putExtra("key_from_flag", 100);
				 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			break;
		case R.id.accout_manager_tv_logout:
			logout();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 is the one used by logout(SHARE_MEDIA); only operation 0 with a true
		// extra_result posts a bind.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			int operation = data.getIntExtra("extra_operation", -1);
			boolean result = data.getBooleanExtra("extra_result", false);
			if (operation == 0) {
				String uid = data.getStringExtra("extra_uid");
				String openId = data.getStringExtra("extra_openid");
				String nickName = data.getStringExtra("extra_nickname");
				if (result) {
					LogUtil.logE(TAG + "--获取帐号信息成功");
					// The openId is wrapped in a one-key JSON string, e.g. openId "abc" gives
					// {"openId":"abc"}.
					String otherInfo = "{\"openId\":\"" + openId + "\"}";
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("uid", uid);
					params.put("thirdPlatform", 100);
					params.put("otherInfo", otherInfo);
					params.put("nickname", nickName);
					NetUtils.executPost(mContext, 1009, WebUrlConfig.URL_ACCOUNT_THIRD_BIND, params,
							ResultCommon.class);
					// Kept so onHttpCallback can add it to the user when the server accepts the
					// bind.
					mWechatPlatform = new User.ThirdPlatform();
					mWechatPlatform.platform = 100;
					mWechatPlatform.nickname = nickName;
					mWechatPlatform.uid = uid;
					mWechatPlatform.otherInfo = otherInfo;
				} else {
					Toast.makeText(mContext, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/** 微信绑定 */
	private void bindWechat() {
		// If not yet authorized, OAuth runs first and the listener's action 0 then fetches profile
		// info, so both branches end at action 2 in umAuthListener.
		boolean isAuthorize = mShareAPI.isAuthorize(mContext, mPlatform);
		LogUtil.log(TAG + " bindWechat isAuthorize:" + isAuthorize);
		if (!isAuthorize) {
			mShareAPI.doOauthVerify(this, mPlatform, umAuthListener);
		} else {
			mShareAPI.getPlatformInfo(this, mPlatform, umAuthListener);
		}
	}

	/** 退出 */
	private void logout() {
		// The same check runs again inside the confirm handler, because the monitor or scene state
		// can change while the dialog is open.
		if (SceneUtils.getMonitorDeviceType(100) == -1 && GlobalInfo.getSceneStatus()) {
			// 检测手机监测没有退出，情景也没有退出，弹框提示先退出手机监测
			DialogUtil.showWarningTips(AccountManagerActivity.this,
					getString(R.string.dialog_scene_phone_monitor_no_exit), getString(R.string.confirm));
		} else {
			final CommonDialog dialog = new CommonDialog(this, R.style.DateDialog, R.layout.dialog_view_account_exit, 1.0F);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			window.setWindowAnimations(R.style.common_dialog_style);
			dialog.setMethod(new CommonDialog.Method() {

				@Override
				public void setView(CommonDialog dialog, View view) {
					view.findViewById(R.id.dialog_exit_confirm).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();

							if (SceneUtils.getMonitorDeviceType(100) == -1 && GlobalInfo.getSceneStatus()) {
								// 检测手机监测没有退出，情景也没有退出，弹框提示先退出手机监测
								DialogUtil
										.showWarningTips(AccountManagerActivity.this,
												getString(R.string.dialog_scene_phone_monitor_no_exit),
												getString(R.string.confirm));
							} else {
								// Without a Nox device, sleep aid on the manager for 100 is
								// stopped and the phone alarm is marked invalid.
								if (!SceneUtils.hasNox()) {
									CentralManager centralManager = SceneUtils.getCenteralManager(
											AccountManagerActivity.this, 100);
									if (centralManager != null) {
										centralManager.sleepAidStop(false);
									}
									GlobalInfo.setPhoneAlarmValid(false);
								}

								String uid = mSp.getString("third_login_uid", "");
								String openId = mSp.getString("third_login_openId", "");
								String nickName = mSp.getString("third_login_nickname", "");
								// A saved third-party login is only signed out when all three
								// stored values are non-empty.
								if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(openId)
										&& !TextUtils.isEmpty(nickName)) {
									AccountManagerActivity.this.logout(SHARE_MEDIA.WEIXIN);
								}

								// Member id and sex are reset to -1 in the application object.
								SleepaceApplication.getInstance().setCurrentUserMemberID(-1);
								SleepaceApplication.getInstance().setCurrentUserSex(-1);
								SharedPreferences.Editor edit = mSp.edit();
								edit.putString("userInfo", "");
								edit.putString("password", "");
								SPUtils.saveWithUserId("wifi_name2", "");
								SPUtils.saveWithUserId("wifi_name12", "");
								SPUtils.saveWithUserId("wifi_name23", "");
								edit.putInt("THIRD_PART_LOGIN_KEY", 0);
								edit.putString("deviceInfo", "");

								edit.putString("third_login_uid", "");
								edit.putString("third_login_openId", "");
								edit.putString("third_login_nickname", "");
								// This commit writes the first batch; the Google, Facebook and
								// login-type entries below go into the same editor and are written
								// by the second commit.
								edit.commit();

								edit.putString("google_login_uid", "");
								edit.putString("google_login_name", "");
								edit.putString("facebook_login_name", "");
								edit.putString("facebook_login_uid", "");

								edit.putInt("third_login_type", 0);
								edit.commit();

								// All activities are popped before LoginActivity starts, so login
								// becomes the only screen left.
								mApp.popAllActivity();
								sendBroadcast(new Intent("action_brocast_stop_time_tick"));
								startActivity(LoginActivity.class);

								// The central manager is released after navigation; a null manager
								// is skipped.
								CentralManager centralManager = SceneUtils.getCenteralManager(
										AccountManagerActivity.this, 100);
								if (centralManager != null) {
									centralManager.release();
								}
								XmPlayerManager player = XmPlayerManager.getInstance(mContext);
								// The playlist is reset only when the player is playing at logout.
								if (player.isPlaying()) {
									player.stop();
									player.resetPlayList(); 
									LogUtil.logTemp(TAG+"  登录退出清空播放列表");
								}
								
								LogUtil.log(TAG + " logout-----------");
								// Global cached state is cleared last, after the steps above that
								// read GlobalInfo.
								GlobalInfo.clearCache();
							}

						}
					});
					view.findViewById(R.id.dialog_exit_cancel).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			});
			dialog.show();
		}
	}

	/**
	 * Starts AuthActivity with extra_operation 1 under request code 100; the share-media argument
	 * is not read, and onActivityResult posts nothing for operation 1.
	 */
	private void logout(SHARE_MEDIA mShareMedia) {
		Intent wxlogin = new Intent(mContext, AuthActivity.class);
		wxlogin.putExtra("extra_operation", 1);
		startActivityForResult(wxlogin, 100);
	}
	/**
	 * Action 0 chains a profile fetch, action 2 posts the bind using screen_name, unionid as uid
	 * and openid, and action 1 only logs.
	 */
	private UMAuthListener umAuthListener = new UMAuthListener() {

		@Override
		public void onStart(SHARE_MEDIA share_media) {
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			if (action == 0) {
				LogUtil.log("微信授权成功");
				mShareAPI.getPlatformInfo(mContext, platform, umAuthListener);
			} else if (action == 2) {
				LogUtil.log("获取微信用户信息成功");
				String nickName = data.get("screen_name");
				String uid = data.get("unionid");
				String openId = data.get("openid");
				
				String otherInfo = "{\"openId\":\"" + openId + "\"}";
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("uid", uid);
				params.put("thirdPlatform", 100);
				params.put("otherInfo", otherInfo);
				params.put("nickname", nickName);
				NetUtils.executPost(mContext, 1009, WebUrlConfig.URL_ACCOUNT_THIRD_BIND, params,
						ResultCommon.class);
				mWechatPlatform = new User.ThirdPlatform();
				mWechatPlatform.platform = 100;
				mWechatPlatform.nickname = nickName;
				mWechatPlatform.uid = uid;
				mWechatPlatform.otherInfo = otherInfo;
			} else if (action == 1) {
				LogUtil.log("微信取消授权成功");
			}
		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			// A null throwable is logged as "--" so the message build does not fail; the user
			// always gets the auth-failed toast.
			String err = t == null ? "--" : t.getMessage();
			LogUtil.log(TAG + " onError platform:" + platform + ",action:" + action + ",err:" + err);
			Toast.makeText(mContext, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			LogUtil.log(TAG + " onCancel platform:" + platform + ",action:" + action);
		}
	};

	/**
	 * Only request 1009 is handled. On status 0 with no pending platform, both the success tip and
	 * the bind-failed tip are shown; any other status shows the server message.
	 */
	@Override
	public void onHttpCallback(int reqId, BaseBean baseBean) {
		if (reqId == 1009) {
			hideLoading();
			ResultCommon result = (ResultCommon) baseBean;
			if (result.getStatus() == 0) {// 绑定成功
				DialogUtil.showTips(mContext, R.string.bind_account_success);
				if (mWechatPlatform != null) {
					// Adding to the global user makes the next initView find the platform and keep
					// the WeChat row marked bound.
					GlobalInfo.user.platforms.add(mWechatPlatform);
					item_wechat.setSubTitle(mWechatPlatform.nickname);
					mIsWechatBind = true;
				} else {
					DialogUtil.showTips(mContext, R.string.bind_fail);
				}
			} else {
				DialogUtil.showTips(mContext, result.getMsg());
			}
		}
	}
}
