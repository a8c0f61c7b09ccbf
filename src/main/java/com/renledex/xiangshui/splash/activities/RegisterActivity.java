/*
 * Runs the sign-up screen, offering phone registration (REGISTERWAY 2, the default), email
 * registration (REGISTERWAY 1) and a WeChat sign-in through the Umeng share API. Text watchers
 * keep four emptiness flags current and re-evaluate whether the register button is enabled. Clicks
 * send requests through RegisterUtils, and the replies are handled in onHttpCallback by id. The
 * phone path checks that the user exists, validates the code and opens PasswordSetActivity; the
 * email path registers directly and, on success, saves the user, starts background syncs and loads
 * scene data before opening SexSelectActivity. A counter of codes taken onward, mirrored in
 * SharedPreferences, blocks phone registration once it reaches 4.
 */
package com.renledex.xiangshui.splash.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.comparator.MusicComparator;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.bean.CheckUserExistResultBean;
import com.renledex.xiangshui.splash.bean.LoginResultBean;
import com.renledex.xiangshui.splash.bean.RegisterResultBean;
import com.renledex.xiangshui.splash.bean.VerificationCodeResultBean;
import com.renledex.xiangshui.splash.utils.MaxLengthWatcher;
import com.renledex.xiangshui.splash.utils.RegisterUtils;
import com.renledex.xiangshui.splash.utils.TimeCountUtil;
import com.renledex.xiangshui.splash.utils.TimeFormatTask;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.ThirdLogin;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.UpLoadTimeZoneUtls;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Builds on BaseNetActivity, from which mSp, mContext, mApp, showLoading/hideLoading and the
 * onHttpCallback hook overridden below are inherited.
 */
public class RegisterActivity extends BaseNetActivity {
	private static final String TAG = "RegisterActivity";

	/**
	 * Terms checkbox; both the phone path and the email path require it to be checked before the
	 * register button turns on.
	 */
	@InjectView(R.id.regist_clause)
	CheckBox registClause;

	@InjectView(R.id.register_tv_clause)
	TextView registerTvClause;

	/**
	 * The register button; its enabled state, text colour and background are set only by
	 * enableOrUnableRegisterButton.
	 */
	@InjectView(R.id.regist_eintragung)
	Button registEintragung;
	
	/**
	 * Tapping this opens LoginActivity.
	 */
	@InjectView(R.id.regist_method)
	TextView registMethod;

	// 获取验证码按钮
	@InjectView(R.id.register_get_code)
	Button mGetVerificationCodeButton;
	// 手机注册ID
	@InjectView(R.id.register_phone_num)
	EditText mPhoneNumberEditText;
	// 手机验证码
	@InjectView(R.id.register_phone_code)
	EditText mPhoneVerficationCodeEditText;
	// 邮箱注册密码显示与隐藏
	@InjectView(R.id.login_password_visible)
	ImageView mShowOrHidePassword;
	// 输入内容是否可见
	private boolean mPasswordShow = false;
	// 邮箱注册
	@InjectView(R.id.register_email_psw)
	EditText mEmailRegisterPasswordEditText;
	/**
	 * Capped at MAX_EMAIL_ACCOUNT_LENGHT characters by a watcher installed in initUI.
	 */
	@InjectView(R.id.register_email_num)
	EditText mEmailRegisterAccountEditText;

	// 微信登录
	@InjectView(R.id.register_weixin_iv)
	ImageView icon_weixin;
	/**
	 * Shares the WeChat click branch in onClick with icon_weixin.
	 */
	@InjectView(R.id.regist_weixin_way)
	TextView regist_weixin_way;
	// 第三方登录layout
	@InjectView(R.id.register_third_login_container)
	LinearLayout thirdLoginContainer;

	// 用于标识手机号码是否为空
	private boolean mIsPhoneNumberEmpty = true;
	// 用于标识验证码是否为空
	private boolean mIsPhoneVerificationCodeEmpty = true;

	/**
	 * Email-path counterparts of the phone flags above. All four start true, so the register
	 * button starts disabled.
	 */
	private boolean mIsEmailNumberEmpty = true;
	private boolean mIsEmailPasswordEmpty = true;

	// 注册方式布局
	@InjectView(R.id.phone_way_regist)
	LinearLayout phoneRegisterContainer;
	/**
	 * Only one of view_phone and view_email is visible at a time; the tab clicks switch them
	 * together with REGISTERWAY.
	 */
	@InjectView(R.id.regist_phone_way)
	LinearLayout view_phone;
	@InjectView(R.id.regist_email_way)
	LinearLayout view_email;
	/**
	 * Hidden and made unclickable in init, so of the three sign-in entries only the WeChat one
	 * stays active.
	 */
	@InjectView(R.id.google_login)
	RelativeLayout googleLogin;
	@InjectView(R.id.facebook_login)
	RelativeLayout facebookLogin;
	@InjectView(R.id.wexin_login)
	RelativeLayout weixinLogin;

	/**
	 * Tab underline and label views, looked up by id in initUI rather than injected.
	 */
	private View phone_line;
	private View email_line;
	private TextView phone_way_regist_tv;
	private TextView emial_way_regist_tv;
	private List<View> views = new ArrayList<View>();
	/**
	 * Current mode: REGISTER_PHONE (2) or REGISTER_EMAIL (1). Other code compares it with the
	 * literal 2 and the string "2" instead of these constants.
	 */
	private int REGISTERWAY = 2;
	private static final int REGISTER_EMAIL = 1;
	private static final int REGISTER_PHONE = 2;

	// 常量
	private static final int MAX_EMAIL_ACCOUNT_LENGHT = 64;

	/**
	 * Filled in initUI from the launching intent's "user" extra and from saved preferences.
	 */
	private User mUserInfo;
	private String account;
	private String password;
	private boolean autoLogin;
	/**
	 * Countdown behind the get-code button. It is created in initEvent, and the phone watcher
	 * installed by initUI calls getIsOver on it, so it must exist before any typing happens.
	 */
	TimeCountUtil timeCountUtil;
	/**
	 * Reloaded from KEY_REGISTCODE_COUNT in onResume. Once it reaches 4, a phone register click
	 * only shows a toast.
	 */
	private int mRegistCodeCount;// 注册验证码使用次数，超过3次则不能注册;
	public static final String KEY_REGISTCODE_COUNT = "regist_code_count";
	
	/**
	 * Extra keys used when handing the phone number, code and mode to PasswordSetActivity.
	 */
	public static final String EXTRA_VERFICATIONCODE = "verficationCode";
	public static final String EXTRA_PHONE_NUMBER = "phoneNumber";
	public static final String EXTRA_REGISTER_WAY = "registerway";
	private LoadingDialog loadingDialog;
	/**
	 * Passed through unchanged to ThirdLogin, together with go2Where, musicComparator and
	 * mHandler.
	 */
	private ArrayList<User> members = new ArrayList<User>();
	private MusicComparator musicComparator = new MusicComparator();
	private int go2Where = 1;// 去哪儿
	/**
	 * Set back to 0 by MyHandler on MSG_WATH_CLEAR_CLICK_NUMBER.
	 */
	private int clickNum = 0;	
	private boolean isOver = true;	
	/**
	 * Order matters. ButterKnife.inject must run before any field is used; mHandler is created
	 * before initEvent, and initEvent (which builds timeCountUtil) runs before initUI installs the
	 * watchers that read it.
	 */
	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_register);
		ButterKnife.inject(this);
		// Phone mode is the starting state: REGISTERWAY 2 with the phone panel shown. onResume may
		// still hide the third-party container depending on the language.
		thirdLoginContainer.setVisibility(View.VISIBLE);
		phoneRegisterContainer.setVisibility(View.VISIBLE);
		view_phone.setVisibility(View.VISIBLE);
		view_email.setVisibility(View.GONE);
		REGISTERWAY = 2;
		// mShareAPI drives the WeChat authorization started in login().
		mShareAPI = UMShareAPI.get(this);
		mHandler = new MyHandler(this);
		initEvent();
		initUI();
		facebookLogin.setVisibility(View.GONE);
		googleLogin.setVisibility(View.GONE);
		weixinLogin.setVisibility(View.VISIBLE);
		facebookLogin.setClickable(false);
		googleLogin.setClickable(false);
		weixinLogin.setClickable(true);
	}

	private void initUI() {
		mUserInfo = (User) getIntent().getSerializableExtra("user");
		account = mSp.getString("account", "");
		password = mSp.getString("password", "");
		autoLogin = mSp.getBoolean("autoLogin", true);
		// mPasswordShow is false when the activity is first created, so the password starts masked
		// with the closed-eye icon. The click handler always changes the mask and the icon
		// together.
		if (mPasswordShow) {
			mEmailRegisterPasswordEditText
					.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
			mShowOrHidePassword
					.setImageResource(R.drawable.login_btn_eyesopen_nor);
		} else {
			mEmailRegisterPasswordEditText
					.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
			mShowOrHidePassword
					.setImageResource(R.drawable.login_btn_eyesclose_nor);
		}

		// 密码最大长度
		mEmailRegisterPasswordEditText.addTextChangedListener(new MaxLengthWatcher(
				16, mEmailRegisterPasswordEditText));

		// 手机注册号码
		mPhoneNumberEditText
				.addTextChangedListener(new IsEmptyTextWather(
						mPhoneNumberEditText));
		// Enables get-code only at exactly 11 characters and only while the countdown is not
		// running; below 11 it disables the button, and above 11 it leaves the state unchanged.
		// For example, typing the 11th digit while an earlier 60 s countdown is still active keeps
		// the button disabled.
		mPhoneNumberEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Editable editable = mPhoneNumberEditText.getText();
				int len = editable.length();
				if (len < 11) {
					mGetVerificationCodeButton.setEnabled(false);
					mGetVerificationCodeButton.setTextColor(getResources()
							.getColor(R.color.COLOR_9_20));
					mGetVerificationCodeButton
							.setBackgroundResource(R.drawable.bt_unable_type);
				} else if (len == 11&&timeCountUtil.getIsOver()) {
					mGetVerificationCodeButton.setEnabled(true);
					mGetVerificationCodeButton.setTextColor(getResources()
							.getColor(R.color.COLOR_9));
					mGetVerificationCodeButton
							.setBackgroundResource(R.drawable.bt_bg);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// 手机验证码
		mPhoneVerficationCodeEditText
				.addTextChangedListener(new IsEmptyTextWather(
						mPhoneVerficationCodeEditText));
		// Shows the phone keypad for the numeric code.
		mPhoneVerficationCodeEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		// Truncates the code to 4 characters. setText fires this watcher again with length 4,
		// which then does nothing. For example, pasting 123456 leaves 1234, with the cursor
		// clamped from 6 to 4.
		mPhoneVerficationCodeEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Editable editable = mPhoneVerficationCodeEditText.getText();
				int len = editable.length();
				if (len > 4) {
					int selEndIndex = Selection.getSelectionEnd(editable);
					String str = editable.toString();
					// 截取新字符串
					String newStr = str.substring(0, 4);
					mPhoneVerficationCodeEditText.setText(newStr);
					editable = mPhoneVerficationCodeEditText.getText();

					// 新字符串的长度
					int newLen = editable.length();
					// The cursor must be clamped because setSelection beyond the shortened text's
					// length would be out of range.
					if (selEndIndex > newLen) {
						selEndIndex = editable.length();
					}
					// 设置新光标所在的位置
					Selection.setSelection(editable, selEndIndex);

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// 邮箱注册密码
		mEmailRegisterPasswordEditText
		.addTextChangedListener(new IsEmptyTextWather(
				mEmailRegisterPasswordEditText));
		// 邮箱注册邮箱
		mEmailRegisterAccountEditText
				.addTextChangedListener(new IsEmptyTextWather(
						mEmailRegisterAccountEditText));
		// Same truncation as the code field, but at 64 characters and with a toast each time text
		// is cut.
		mEmailRegisterAccountEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Editable editable = mEmailRegisterAccountEditText.getText();
				int len = editable.length();
				if (len > MAX_EMAIL_ACCOUNT_LENGHT) {
					int selEndIndex = Selection.getSelectionEnd(editable);
					String str = editable.toString();
					// 截取新字符串
					String newStr = str.substring(0, MAX_EMAIL_ACCOUNT_LENGHT);
					mEmailRegisterAccountEditText.setText(newStr);
					editable = mEmailRegisterAccountEditText.getText();

					// 新字符串的长度
					int newLen = editable.length();
					if (selEndIndex > newLen) {
						selEndIndex = editable.length();
					}
					// 设置新光标所在的位置
					Selection.setSelection(editable, selEndIndex);
					Toast.makeText(RegisterActivity.this,
							getString(R.string.max_email_account_lenght),
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Re-evaluates the register button whenever the terms box changes, since the box is part
		// of both paths' conditions.
		registClause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				enableOrUnableRegisterButton();
			}
		});

		// Initial evaluation so both buttons reflect the current state before any typing. With all
		// flags true the register button starts disabled, and get-code is enabled only if the
		// phone field already holds 11 characters.
		enableOrUnableRegisterButton();
		enableOrUnableGetVerficationButton();

		phone_line = findViewById(R.id.phone_line);
		email_line = findViewById(R.id.email_line);
		emial_way_regist_tv = (TextView) findViewById(R.id.emial_way_regist_tv);
		phone_way_regist_tv = (TextView) findViewById(R.id.phone_way_regist_tv);
		// Only the email tab gets its listener here; the phone tab's listener is set in initEvent.
		findViewById(R.id.email_way_regist).setOnClickListener(this);
	}

	/***
	 * 邮箱注册 注册按钮
	 */
	private void enableOrUnableRegisterButton() {

		// Enabled when the terms box is checked and the active mode's two fields are non-empty:
		// mode 2 needs the number and the code, mode 1 needs the account and the password. For
		// example, in email mode with both email fields filled but the box unchecked, the button
		// is disabled.
		if (((!mIsPhoneNumberEmpty && !mIsPhoneVerificationCodeEmpty
				&& registClause.isChecked() && String.valueOf(REGISTERWAY)
				.equals("2")) || ((!mIsEmailNumberEmpty
				&& !mIsEmailPasswordEmpty && registClause.isChecked()) && String
				.valueOf(REGISTERWAY).equals("1")))) {
			registEintragung.setEnabled(true);
			registEintragung.setTextColor(getResources().getColor(
					R.color.COLOR_9));
			registEintragung.setBackgroundResource(R.drawable.bt_bg);
		} else {
			registEintragung.setEnabled(false);
			registEintragung.setTextColor(getResources().getColor(
					R.color.COLOR_9_20));
			registEintragung.setBackgroundResource(R.drawable.bt_unable_type);
		}
		if (!mIsEmailNumberEmpty && !mIsEmailPasswordEmpty
				&& registClause.isChecked()) {

		}
	}

	/***
	 * 获取验证码
	 */
	private void enableOrUnableGetVerficationButton() {
		// Counts the trimmed length, whereas the phone watcher counts raw characters.
		if (mPhoneNumberEditText.getText().toString().trim().length() == 11) {
			mGetVerificationCodeButton.setEnabled(true);
			mGetVerificationCodeButton.setTextColor(getResources().getColor(
					R.color.COLOR_9));
			mGetVerificationCodeButton
					.setBackgroundResource(R.drawable.bt_bg);
		} else {
			mGetVerificationCodeButton.setEnabled(false);
			mGetVerificationCodeButton.setTextColor(getResources().getColor(
					R.color.COLOR_9_20));
			mGetVerificationCodeButton
					.setBackgroundResource(R.drawable.bt_unable_type);
		}
	}

	private void initEvent() {
		// The phone tab, the WeChat icon and text, the register button and the login link all go
		// to onClick below.
		findViewById(R.id.phone_way_regist).setOnClickListener(this);
		icon_weixin.setOnClickListener(this);
		regist_weixin_way.setOnClickListener(this);
		registEintragung.setOnClickListener(this);
		registMethod.setOnClickListener(this);
		String agreeClause = getString(R.string.regist_clause);
		String tempAgreeClause = SleepUtil.appNamePlaceHolder(mContext,
				agreeClause);

		// For zh languages only the text from agree_clause_tag onward is styled; for example, a
		// tag found at index 7 styles characters 7 to the end. For other languages the whole
		// sentence is styled from index 0.
		int agreeClauseTagIndex = 0;
		if (LanguageUtil.getLanguageFromAssign(this).startsWith("zh")) {
			agreeClauseTagIndex = tempAgreeClause.indexOf(getString(R.string.agree_clause_tag));
		}
		// The same range gets an underline, the Clickable handler and the COLOR_4 colour.
		// LinkMovementMethod is needed for the span to receive taps.
		SpannableString span = new SpannableString(tempAgreeClause);
		span.setSpan(new UnderlineSpan(), agreeClauseTagIndex,
				tempAgreeClause.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new Clickable(), agreeClauseTagIndex,
				tempAgreeClause.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.COLOR_4)), agreeClauseTagIndex,
				tempAgreeClause.length(),
				SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		registerTvClause.setText(span);
		registerTvClause.setMovementMethod(LinkMovementMethod.getInstance());

		// 获取验证码事件
		mGetVerificationCodeButton.setOnClickListener(this);

		// 是否可见输入内容点击事件
		mShowOrHidePassword.setOnClickListener(this);
		// 倒计时器
		timeCountUtil = new TimeCountUtil(this, 60000, 1000,
				mGetVerificationCodeButton);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_weixin_iv:
		case R.id.regist_weixin_way:
			// 第三方注册功能
			if (RegisterUtils.isAvilible(this, "com.tencent.mm")) {
				if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
					Toast.makeText(this, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
					break;
				}
				showLoadingDialog(R.string.loading);
				login(SHARE_MEDIA.WEIXIN);
			} else {
				Toast.makeText(this, getString(R.string.weixin_not_installed),
						Toast.LENGTH_LONG).show();
				break;
			}
			break;
		case R.id.login_password_visible:
			// Changing the transformation method resets the cursor, so the selection start is
			// saved first and restored afterwards. For example, a cursor at 5 in an 8-character
			// password stays at 5 after revealing it.
			if (mPasswordShow) {
				mPasswordShow = false;
				//记忆光标位置  
				int cursorIndex = mEmailRegisterPasswordEditText.getSelectionStart();
				mEmailRegisterPasswordEditText
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				//把之前设置的光标位置重新设置
				mEmailRegisterPasswordEditText.setSelection(cursorIndex); 
				mShowOrHidePassword
						.setImageResource(R.drawable.login_btn_eyesclose_nor);
			} else {
				mPasswordShow = true;
				//记忆光标位置  
				int cursorIndex = mEmailRegisterPasswordEditText.getSelectionStart();
				mEmailRegisterPasswordEditText
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				//把之前设置的光标位置重新设置
				mEmailRegisterPasswordEditText.setSelection(cursorIndex); 
				mShowOrHidePassword
						.setImageResource(R.drawable.login_btn_eyesopen_nor);
			}
			break;
		case R.id.regist_eintragung:
			// 注册功能
			if (REGISTERWAY == Integer.parseInt("2")) {
				if (mRegistCodeCount < 4) {
					// 条件：手机注册
					String phoneNumber = mPhoneNumberEditText.getText()
							.toString().trim();
					String verficationCode = mPhoneVerficationCodeEditText
							.getText().toString().trim();
					if (RegisterUtils.checkRegisterArgs(this, phoneNumber, "",
							"2", "", verficationCode, false)) {
						RegisterUtils.checkUserExist(this, phoneNumber,
								String.valueOf(REGISTERWAY));
					}
				} else {
					Toast.makeText(mContext,
							getString(R.string.register_check_code),
							Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				// 判断ＥＭＡＩＬ注册条件
				String emailAccount = mEmailRegisterAccountEditText.getText().toString()
						.trim();
				String emailPassword = mEmailRegisterPasswordEditText.getText()
						.toString().trim();
				if (RegisterUtils.checkRegisterArgs(this, emailAccount,
						emailPassword, "1", emailPassword, "", true)) {
					showLoading(R.string.waiting);
					NetUtils.clearCookie();
					if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
						Toast.makeText(this, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
						hideLoading();
						break;
					}
					RegisterUtils.doRegister(this, emailAccount, emailPassword,
							"1", emailPassword, "");
				}
			}
			break;
		case R.id.regist_method:
			// 登陆事件
			startActivity(LoginActivity.class);
			break;
		// Phone tab: marks its label and underline as active and sets REGISTERWAY to 2.
		case R.id.phone_way_regist:
			phone_way_regist_tv
					.setTextColor(getResources().getColor(R.color.COLOR_3));
			emial_way_regist_tv
					.setTextColor(getResources().getColor(R.color.COLOR_4));
			REGISTERWAY = 2;
			view_phone.setVisibility(View.VISIBLE);
			view_email.setVisibility(View.GONE);
			phone_line.setVisibility(View.VISIBLE);
			email_line.setVisibility(View.INVISIBLE);
			break;
		// Email tab: the mirror of the phone tab, setting REGISTERWAY to 1.
		case R.id.email_way_regist:
			phone_way_regist_tv
					.setTextColor(getResources().getColor(R.color.COLOR_4));
			emial_way_regist_tv
					.setTextColor(getResources().getColor(R.color.COLOR_3));
			REGISTERWAY = 1;
			view_phone.setVisibility(View.GONE);
			view_email.setVisibility(View.VISIBLE);
			phone_line.setVisibility(View.INVISIBLE);
			email_line.setVisibility(View.VISIBLE);
			break;
		// Requesting a code resets the counter to 0. The request is sent before the connectivity
		// check. If there is no network, the countdown is cancelled and the button restored;
		// otherwise the 60 s countdown starts.
		case R.id.register_get_code:
			// 点击获取验证码
			isOver = false;
			mRegistCodeCount = 0;
			String userName = mPhoneNumberEditText.getText().toString().trim();
			if (RegisterUtils.checkGetVerificationCodeArgs(this, userName)) {
				String imei = RegisterUtils.getImei(this);
				RegisterUtils.getVerficationCode(this, userName, "2", imei);
				if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
					timeCountUtil.cancel();
					timeCountUtil.onFinish();
					mGetVerificationCodeButton.setEnabled(true);
					mGetVerificationCodeButton.setTextColor(getResources().getColor(
							R.color.COLOR_9));
					mGetVerificationCodeButton
							.setBackgroundResource(R.drawable.bt_bg);
					mGetVerificationCodeButton.setText(getString(R.string.register_get_code));
					break;
				}
				timeCountUtil.start();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Dispatches replies by id, casting model to the bean each id expects: 1 to LoginResultBean, 2
	 * to VerificationCodeResultBean, 7 to CheckUserExistResultBean and 8 to RegisterResultBean.
	 */
	@Override
	public void onHttpCallback(int id, final BaseBean model) {
		String tips = "";
		switch (id) {
		case 1:
			if (model != null) {
				LoginResultBean registerResultBean = (LoginResultBean) model;
				LogUtil.log("RegisterActivity regist----------------");
				// Status 0 with a non-null user copies the reply into GlobalInfo.user. The
				// password is taken from the email password field, not from the reply.
				if (registerResultBean.getStatus() == 0) {
					// 请求成功，获取返回的userId
					LoginResultBean.UserInfo userInfo = registerResultBean
							.getData().getUser();
					if (userInfo != null) {

						RegisterUtils.parseUserInfos(userInfo);
						GlobalInfo.user.setUserId(userInfo.getUserId());
						GlobalInfo.user.email = userInfo.getEmail();
						GlobalInfo.user.nickname = userInfo.getNickname();
						GlobalInfo.user.gender = userInfo.getGender();
						GlobalInfo.user.height = userInfo.getHeight();
						GlobalInfo.user.weight = userInfo.getWeight();
						GlobalInfo.user.birthday = userInfo.getBirthday();
						GlobalInfo.user.mobile = userInfo.getMobile();
						GlobalInfo.user.avatar = userInfo.getAvatar();
						GlobalInfo.user.password = mEmailRegisterPasswordEditText.getText()
								.toString().trim();
						String emailAccount = mEmailRegisterAccountEditText.getText().toString()
								.trim();
						String emailPassword = mEmailRegisterPasswordEditText.getText()
								.toString().trim();

						// The system section is stored whole as JSON under "system", and its four
						// fields are also handed to SleepUtil.SetGlobalInfos.
						LoginResultBean.SystemInfo system = registerResultBean
								.getData().getSystem();
						Gson gson = new Gson();
						String systemInfo = gson.toJson(system);

						String strXmly = system.getXmly();
						String strChunyu = system.getChunyu();
						String strSmplan = system.getSmplan();
						String strSleepSystem = system.getSleepSystem();

						SleepUtil.SetGlobalInfos(strSleepSystem, strChunyu,
								strSmplan, strXmly);

						// account, password and system are committed first. userInfo is written
						// through the same editor and committed a second time, after the current
						// member id has been set.
						SharedPreferences.Editor editor = mSp.edit();
						editor.putString("account", emailAccount);
						editor.putString("password", emailPassword);
						editor.putString("system", systemInfo);
						editor.commit();

						// 记住当前用户ID号码
						SleepaceApplication.getInstance()
								.setCurrentUserMemberID(
										GlobalInfo.user.getUserId());

						// 注册成功后将用户信息存入SharedPreferences
						editor.putString("userInfo",
								GlobalInfo.user.getJsonString());
						editor.commit();

						// 注册成功后，将性别信息更新至application
						SleepaceApplication.getInstance().setCurrentUserSex(
								GlobalInfo.user.gender);

						// 在用户注册管理界面初始化用户之后，开始同步用户的Demo数据
						HistoryDataServer historyDataServer = new HistoryDataServer();
						historyDataServer
								.downloadDemoDataAsync(GlobalInfo.user
										.getUserId());

						// 更新本地时区至服务器
						UpLoadTimeZoneUtls upLoadTimeZoneUtls = new UpLoadTimeZoneUtls();
						upLoadTimeZoneUtls.uploadTimeZone(RegisterActivity.this);

						// 是否使用24小时格式
						boolean is24Hour = TimeUtill.HourIs24();
						// A device on 24-hour time sends 24; any other device sends 12.
						int hourFormat = 0;
						if (is24Hour) {
							hourFormat = 24;

						} else {
							hourFormat = 12;
						}
						// 更新12/24小时格式
						TimeFormatTask timeFormatTask = new TimeFormatTask(
								hourFormat);
						timeFormatTask.start();

						// Started last. Its onPostExecute hides the loading dialog, toasts success
						// and opens SexSelectActivity, so the waiting dialog stays up until the
						// scene data returns.
						new GetSceneInfoTask().execute();
					}
				} else if (registerResultBean.getStatus() == 2009) {// 邮箱已经存在
					hideLoading();
					tips = getString(R.string.email_is_registed);
					Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
				} else {
					hideLoading();
					// 请求失败
					tips = getString(R.string.create_account_fail);
					Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
				}
			} else {
				hideLoading();
				// 请求失败
				tips = getString(R.string.create_account_fail);
				Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
			}
			break;
		// Status 0 only shows a success toast. Any other status, or a null model, cancels the
		// countdown and restores the button so the user can ask again at once; for a non-zero
		// status the toast shows the server's message.
		case 2:
			if (model != null) {
				VerificationCodeResultBean bean = (VerificationCodeResultBean) model;
				if (bean.getStatus() == 0) {
					tips = getString(R.string.get_verification_code_success);
				} else {
					tips = bean.getMsg();
					timeCountUtil.cancel();
					timeCountUtil.onFinish();
					mGetVerificationCodeButton.setEnabled(true);
					mGetVerificationCodeButton.setTextColor(getResources().getColor(
							R.color.COLOR_9));
					mGetVerificationCodeButton
							.setBackgroundResource(R.drawable.bt_bg);
					mGetVerificationCodeButton.setText(getString(R.string.register_get_code));
				}
			} else {
				tips = getString(R.string.get_verification_code_fail);
				timeCountUtil.cancel();
				timeCountUtil.onFinish();
				mGetVerificationCodeButton.setEnabled(true);
				mGetVerificationCodeButton.setTextColor(getResources().getColor(
						R.color.COLOR_9));
				mGetVerificationCodeButton
						.setBackgroundResource(R.drawable.bt_bg);
				mGetVerificationCodeButton.setText(getString(R.string.register_get_code));
			}
			Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
			break;

		// If the user exists, it shows a toast and stops. If not, it validates the code with "+86
		// " prefixed when missing, so 12345678901 becomes +86 12345678901. A non-zero status or a
		// null model goes straight to PasswordSetActivity.
		case 7:
			if (model != null) {
				CheckUserExistResultBean checkUserExistResultBean = (CheckUserExistResultBean) model;
				if (checkUserExistResultBean.getStatus() == 0) {
					if (checkUserExistResultBean.getData().isExist()) {
						tips = getString(R.string.phone_is_registed);
						Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
						break;
					} else {
						String phoneNumber = mPhoneNumberEditText.getText()
								.toString().trim();
						String verficationCode = mPhoneVerficationCodeEditText
								.getText().toString().trim();
						if (!phoneNumber.contains("+86 ")) {
							phoneNumber = "+86 " + phoneNumber;
						}
						RegisterUtils.checkVerificationValid(this, phoneNumber,
								"2", verficationCode);
					}
				} else {
					String phoneNumber = mPhoneNumberEditText.getText()
							.toString().trim();
					String verficationCode = mPhoneVerficationCodeEditText
							.getText().toString().trim();
					Intent intent = new Intent(this, PasswordSetActivity.class);
					intent.putExtra(EXTRA_REGISTER_WAY, REGISTERWAY);
					intent.putExtra("extra_from", "RegisterActivity");
					intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
					intent.putExtra(EXTRA_VERFICATIONCODE, verficationCode);

					// Here the field is incremented and then saved. The null branch and id 8 save
					// count+1 without changing the field, which is why onResume reloads the field
					// from preferences on return.
					mRegistCodeCount++;
					mSp.edit().putInt(KEY_REGISTCODE_COUNT, mRegistCodeCount)
							.commit();
					startActivity(intent);
				}
			} else {
				String phoneNumber = mPhoneNumberEditText.getText().toString()
						.trim();
				String verficationCode = mPhoneVerficationCodeEditText
						.getText().toString().trim();
				Intent intent = new Intent(this, PasswordSetActivity.class);
				intent.putExtra(EXTRA_REGISTER_WAY, REGISTERWAY);
				intent.putExtra("extra_from", "RegisterActivity");
				intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
				intent.putExtra(EXTRA_VERFICATIONCODE, verficationCode);
				mSp.edit().putInt(KEY_REGISTCODE_COUNT, mRegistCodeCount + 1)
						.commit();
				startActivity(intent);
			}
			break;
		// A valid code opens PasswordSetActivity with the unprefixed number and bumps the stored
		// count; an invalid code or a null model leaves a message for the toast below.
		case 8:
			if (model != null) {
				RegisterResultBean verficationCodeValidResult = (RegisterResultBean) model;
				if (verficationCodeValidResult.getStatus() == 0) {
					String phoneNumber = mPhoneNumberEditText.getText()
							.toString().trim();
					String verficationCode = mPhoneVerficationCodeEditText
							.getText().toString().trim();
					Intent intent = new Intent(this, PasswordSetActivity.class);
					intent.putExtra(EXTRA_REGISTER_WAY, REGISTERWAY);
					intent.putExtra("extra_from", "RegisterActivity");
					intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
					intent.putExtra(EXTRA_VERFICATIONCODE, verficationCode);
					mSp.edit()
							.putInt(KEY_REGISTCODE_COUNT, mRegistCodeCount + 1)
							.commit();
					startActivity(intent);
				} else {
					tips = verficationCodeValidResult.getMsg();
				}
			} else {
				tips = getString(R.string.check_verfication_fail);
			}
			// tips stays empty on success, so no toast is shown in that case.
			if (tips != null && !tips.equals("")) {
				Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Hides any dialog and zeroes the stored counter, so the next visit starts with a fresh
	 * allowance.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideLoading();
		mSp.edit().putInt(KEY_REGISTCODE_COUNT, 0).commit();
	}

	/**
	 * Acts only on request 100 with RESULT_OK. Action 0 carries uid, openid and nickname, and a
	 * true extra_result starts ThirdLogin with them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && resultCode == RESULT_OK) {
			int action = data.getIntExtra("extra_operation", -1);
			boolean result = data.getBooleanExtra("extra_result", false);

			if (action == 0) {
				String uid = data.getStringExtra("extra_uid");
				String openId = data.getStringExtra("extra_openid");
				String nickname = data.getStringExtra("extra_nickname");
				enableOrUnableWeinClick(true);
				if (result) {
					new ThirdLogin(this, uid, openId, nickname, loadingDialog,mSp, members,
							go2Where, musicComparator, mHandler, true, 100)
							.execute();
				} else {
					Toast.makeText(mContext, getString(R.string.get_author_failed),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Acts on the mPlatform field. If WeChat is not yet authorized, doOauthVerify runs first and
	 * its ACTION_AUTHORIZE completion then asks for the profile; if it is already authorized, the
	 * profile is requested directly.
	 */
	private void login(SHARE_MEDIA platform) {
		enableOrUnableWeinClick(false);
		if (!mShareAPI.isAuthorize(mContext, mPlatform)) {
			 mShareAPI.doOauthVerify(this, mPlatform, umAuthListener);
		}else{
			mShareAPI.getPlatformInfo(this, mPlatform, umAuthListener);
		}
	}


	/**
	 * Back goes to the double-press exit. The method returns false for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exitBy2Click();
			break;
		}
		return false;
	}

	/**
	 * Static, so the armed state is shared by every instance of the screen.
	 */
	private static Boolean isExit = false;

	/**
	 * The first back press arms isExit and shows a toast, and a Timer clears it after 3000 ms; a
	 * second press while it is armed calls popAllActivity. For example, presses at 0 s and 2 s
	 * exit, while presses at 0 s and 4 s only re-arm.
	 */
	private void exitBy2Click() {
		if (isExit == false) {
			isExit = true;
			Toast.makeText(this, getString(R.string.once_more_exit_app), Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 3000);
		} else {
			mApp.popAllActivity();
			overridePendingTransition(R.anim.mydialog_anim_in,
					R.anim.mydialog_anim_out);
		}
	}

	/**
	 * Restores the counter from preferences and shows the third-party row only when the language
	 * is exactly zh-cn. A still-visible WeChat dialog is dismissed together with its pending
	 * timeout.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mRegistCodeCount = (Integer) mSp.getInt(KEY_REGISTCODE_COUNT, 0);
		if ("zh-cn".equals(LanguageUtil.getLanguageFromAssign(this))) {
			thirdLoginContainer.setVisibility(View.VISIBLE);
		} else {
			thirdLoginContainer.setVisibility(View.GONE);
		}
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
			mHandler.removeCallbacks(hideDialogRunnable);

		}
	}

	/**
	 * Opens the terms page in WebViewActivity. The URL comes from SleepUtil.getDescUrl("terms")
	 * when the netURL_2_native preference is true, and from the fixed WebUrlConfig address
	 * otherwise; the title passes through appNamePlaceHolder like the clause text.
	 */
	class Clickable extends ClickableSpan implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(RegisterActivity.this,
					WebViewActivity.class);
			String url = null;
			if (mSp.getBoolean("netURL_2_native", false)) {
				url = SleepUtil.getDescUrl("terms");
				LogUtil.log("RegisterActivity isNetGet true url:" + url);
			} else {
				url = WebUrlConfig.URL_USER_LICENCE;
			}
			intent.putExtra("extra_url", url);
			intent.putExtra("extra_need_host", false);
			intent.putExtra("extra_show", false);
			intent.putExtra("extra_from", "RegisterActivity");

			String tempTips = getString(R.string.sleepace_terms_of_use);
			String placeHolderName = SleepUtil.appNamePlaceHolder(mContext,
					tempTips);
			intent.putExtra("extra_title", placeHolderName);

			startActivity4I(intent);
		}
	}

	/**
	 * One instance per field. The switch on the field's id picks which flag to update, then the
	 * register button is re-evaluated; a field whose id is not listed updates nothing.
	 */
	class IsEmptyTextWather implements TextWatcher {

		private EditText mEditText;

		/***
		 * mIsEmpty 用来检查文本输入框是否为空
		 * 
		 * @param editText
		 */
		public IsEmptyTextWather(EditText editText) {
			mEditText = editText;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// 判断字控制数量
			Editable editable = mEditText.getText();
			int len = editable.length();
			// 判断字符是否为空
			switch (mEditText.getId()) {
			case R.id.register_phone_num:
				if (len > 0) {
					mIsPhoneNumberEmpty = false;
				} else {
					mIsPhoneNumberEmpty = true;
				}
				enableOrUnableRegisterButton();
				break;
			case R.id.register_phone_code:
				if (len > 0) {
					mIsPhoneVerificationCodeEmpty = false;
				} else {
					mIsPhoneVerificationCodeEmpty = true;
				}
				enableOrUnableRegisterButton();
				break;
			case R.id.register_email_num:
				if (len > 0) {
					mIsEmailNumberEmpty = false;
				} else {
					mIsEmailNumberEmpty = true;
				}
				enableOrUnableRegisterButton();
				break;
			case R.id.register_email_psw:
				if (len > 0) {
					mIsEmailPasswordEmpty = false;
				} else {
					mIsEmailPasswordEmpty = true;
				}
				enableOrUnableRegisterButton();
				break;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}



	private static final int MSG_WATH_CLEAR_CLICK_NUMBER = 6001;
	/**
	 * Posted with DIALOG_TIME_OUT by showLoadingDialog so the WeChat dialog closes even when no
	 * callback arrives.
	 */
	private Runnable hideDialogRunnable = new Runnable() {

		@Override
		public void run() {
			hideLoading();
		}
	};
	/** Also closes the WeChat flow's own mLoadingDialog. */
	@Override
	public void hideLoading() {
		super.hideLoading();
		if (mLoadingDialog != null) mLoadingDialog.dismiss();
	}
	/**
	 * 30000 ms, the longest the WeChat loading dialog stays up.
	 */
	private static final int DIALOG_TIME_OUT = 30000;
	/**
	 * Holds the activity through a WeakReference so queued messages do not keep it alive; messages
	 * handled after the activity is collected are dropped. The same handler is also passed to
	 * ThirdLogin.
	 */
	private static class MyHandler extends Handler {
		WeakReference<RegisterActivity> mActivityReference;

		MyHandler(RegisterActivity activity) {
			mActivityReference = new WeakReference<RegisterActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final RegisterActivity activity = mActivityReference.get();
			if (activity != null) {
				switch (msg.what) {
				case 6002:
					activity.count = msg.arg1;
					break;
				case MSG_WATH_CLEAR_CLICK_NUMBER:
					activity.clickNum = 0;
					break;

				}
			}
		}
	}
	

	private UMShareAPI mShareAPI = null;
	SHARE_MEDIA mPlatform = SHARE_MEDIA.WEIXIN;
	/**
	 * onComplete returns early once the activity is no longer alive.
	 */
	private UMAuthListener umAuthListener = new UMAuthListener() {
		@Override
		public void onStart(SHARE_MEDIA share_media) {}
		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			if (ActivityUtil.isActivityAlive(mContext)) {
				if(action ==UMAuthListener.ACTION_AUTHORIZE){
					LogUtil.logE("微信授权成功");
					//授权成功
					 mShareAPI.getPlatformInfo(mContext, platform, umAuthListener);
				}else if (action == UMAuthListener.ACTION_GET_PROFILE) {
					LogUtil.logE("获取微信用户信息成功");
					String nickname = data.get("screen_name");
					String uid = data.get("unionid");
					String openId = data.get("openid"); //微信端创建帐号需要的openID		
					// If unionid, openid or screen_name is empty, all three fall back to the
					// values saved under third_login_*. If all are present and openid equals the
					// saved one, the saved trio replaces them.
					if (!TextUtils.isEmpty(uid)&&!TextUtils.isEmpty(openId)&&!TextUtils.isEmpty(nickname)) {
						if (openId.equals(mSp.getString("third_login_openId", ""))){
							uid = mSp.getString("third_login_uid", "");
							openId = mSp.getString("third_login_openId", "");
							nickname = mSp.getString("third_login_nickname", "");
						}
					}else {
						uid = mSp.getString("third_login_uid", "");
						openId = mSp.getString("third_login_openId", "");
						nickname = mSp.getString("third_login_nickname", "");
					}
					enableOrUnableWeinClick(true);
					new ThirdLogin(RegisterActivity.this, uid, openId, nickname,loadingDialog,
							mSp, members, go2Where, musicComparator, mHandler, true, 100)
							.execute();
				}}
		}

		// Errors and cancels both close the dialog and show the same authorization-failed toast.
		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			hideLoading();
			Toast.makeText(RegisterActivity.this, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			hideLoading();
			Toast.makeText(RegisterActivity.this , getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
		}
	};

	private void enableOrUnableWeinClick(boolean enable) {
	}

	LoadingDialog mLoadingDialog;
	/**
	 * Creates the dialog lazily as non-cancelable, hides any current one, then shows it. It
	 * removes the old timeout before posting a new one, so only one 30 s timeout is ever pending.
	 */
	private void showLoadingDialog(int id) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(this);
			mLoadingDialog.setCancelable(false);
			mLoadingDialog.setCanceledOnTouchOutside(false);
		}
		hideLoading();
		mLoadingDialog.setMessage(getString(id));
		mLoadingDialog.show();
		mHandler.removeCallbacks(hideDialogRunnable);
		mHandler.postDelayed(hideDialogRunnable, DIALOG_TIME_OUT);
	}
	
	/**
	 * doInBackground runs off the main thread: it posts to the scene URL, parses the reply and
	 * fetches clock infos only if parsing succeeded.
	 */
	class GetSceneInfoTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			String sceneRes = NetUtils.post(
					WebUrlConfig.URL_SCENE_INFO, null);
			LogUtil.log("RegisterActivity sceneRes:" + sceneRes);
			boolean bRes = SceneUtils.parseSceneInfos(sceneRes);
			if (bRes) {
				bRes = SceneUtils.getClockInfos();
			}

			return bRes;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Cancellation still closes the dialog opened for registration.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			hideLoading();
		}

		/**
		 * Goes on to SexSelectActivity whatever Boolean the background step returned.
		 */
		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			hideLoading();
			//注册成功
			String tips = getString(R.string.register_success);
			Toast.makeText(RegisterActivity.this, tips, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(mContext, SexSelectActivity.class);
			startActivity4I(intent);
			// Finishing removes the sign-up screen, so back from SexSelectActivity does not return
			// here.
			RegisterActivity.this.finish();
		}

	}
}
