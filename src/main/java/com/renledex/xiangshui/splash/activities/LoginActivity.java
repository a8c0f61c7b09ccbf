/*
 * Runs the login screen: account and password login, auto-login from saved credentials, WEIXIN
 * login, and a hidden switch for the test environment. init binds the views and restores the saved
 * account and password from mSp. It also adds text watchers that enable the login button only
 * while both fields are non-empty, and starts a LoginTask right away when auto-login applies.
 * LoginTask calls SleepUtil.CommonLoginMethod off the main thread. On success goWhere picks the
 * next screen from go2Where and the user's gender; some failures fall back to loginOffLine. The
 * WEIXIN path goes from UMShareAPI authorization through the umAuthListener callbacks into
 * ThirdLogin, and MyHandler stores the values sent to it.
 */
package com.renledex.xiangshui.splash.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.SynDataActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.comparator.MusicComparator;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.splash.utils.LoginUtils;
import com.renledex.xiangshui.splash.utils.RegisterUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.ThirdLogin;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 登陆界面
 */
public class LoginActivity extends BaseNetActivity {

    /**
     * Delay in milliseconds (30000 ms = 30 s) after which hideDialogRunnable closes the WEIXIN
     * loading dialog if nothing else has closed it.
     */
    private static final int DIALOG_TIME_OUT = 30000;
    /**
     * Message codes handled by MyHandler: 6001 resets clickNum, and 6002 copies msg.arg1 into
     * count.
     */
    private static final int MSG_WATH_CLEAR_CLICK_NUMBER = 6001;
    private static final int MSG_WAHT_CURRENT_CLICK_COUNT = 6002;
    @InjectView(R.id.head_iv_back)
    ImageView headIvBack;
    @InjectView(R.id.head_tv_title)
    TextView headTvTitle;
    @InjectView(R.id.head_right)
    TextView headRight;
    @InjectView(R.id.login_tv_id)
    TextView loginTvId;
    @InjectView(R.id.login_account)
    EditText loginAccount;
    @InjectView(R.id.login_tv_psw)
    TextView loginTvPsw;
    @InjectView(R.id.login_password)
    EditText loginPassword;
    @InjectView(R.id.login_password_visible)
    ImageView loginPasswordVisible;
    @InjectView(R.id.login_password_container)
    FrameLayout loginPasswordContainer;
    @InjectView(R.id.login)
    Button login;
    @InjectView(R.id.register_weixin_iv)
    ImageView register_weixin_iv;
    @InjectView(R.id.register_weixin_tv)
    TextView register_weixin_tv;
    @InjectView(R.id.login_forget_password)//忘记密码
    TextView loginForgetPassword;
    @InjectView(R.id.test_id_lv_change_environment)
    ListView lv_test_environment;
    @InjectView(R.id.third_login_container)
    LinearLayout thirdLoginContainer;
    @InjectView(R.id.facebook_login)
    RelativeLayout facebookLogin;
    @InjectView(R.id.google_login)
    RelativeLayout googleLogin;
    @InjectView(R.id.wexin_login)
    RelativeLayout weixinLogin;
    /**
     * 用户编号是否为空
     */
    private boolean mIsAccountEmpty = true;
    /**
     * 密码是否为空
     */
    private boolean mIsPasswordEmpty = true;
    private TextView login_tv_goto_regist;
    //程序是否自动登录
    private boolean autoLogin;
    /**
     * This same list is handed to both SleepUtil.CommonLoginMethod and ThirdLogin.
     */
    private ArrayList<User> members = new ArrayList<>();
    private MusicComparator musicComparator = new MusicComparator();
    private String mPushType;
    private String mPushPage;
    private boolean _mPasswordShow = false;//当前密码显示状态，false为隐藏(默认)，true为显示
    /**
     * The environment switch counts its taps in the view tag, not here. Only MyHandler writes this
     * field.
     */
    private int clickNum = 0;//点击次数
    /**
     * Dialog for LoginTask, replaced by a new one in each onPreExe and passed on to ThirdLogin.
     * mLoadingDialog below is the separate WEIXIN dialog that showLoadingDialog reuses.
     */
    private LoadingDialog loadingDialog;
    LoadingDialog mLoadingDialog;

    /**
     * Posted by showLoadingDialog with the DIALOG_TIME_OUT delay, so the WEIXIN dialog closes even
     * if no auth callback arrives.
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
        // mLoadingDialog is created only on the first WEIXIN click, hence the null check.
        if (mLoadingDialog != null) mLoadingDialog.dismiss();
    }

    @Override
    public void init(Bundle savedInstanceState) {
        // The layout must be set before ButterKnife.inject, because inject looks up every bound id
        // in it.
        setContentView(R.layout.activity_login);
        ButterKnife.inject(this);
        // mShareAPI and mHandler must exist before any login path runs, since login(), LoginTask
        // and showLoadingDialog all use them.
        mShareAPI = UMShareAPI.get(this);
        mHandler = new MyHandler(this);
        String account = mSp.getString("account", "");//如果之前登录成功过，则获得之前登陆时保存的账号
        String password = mSp.getString("password", "");//如果之前登录成功过，则获得之前登陆时保存的密码
        // When the flag was never stored, the default true makes auto-login apply.
        autoLogin = mSp.getBoolean("autoLogin", true);//默认为可以自动登录

        initHead();
        //设置监听事件
        findViewById(R.id.register_weixin_iv).setOnClickListener(this);
        findViewById(R.id.register_weixin_tv).setOnClickListener(this);


        login_tv_goto_regist = (TextView) findViewById(R.id.login_tv_goto_regist);
        //注册按钮
        login_tv_goto_regist.setOnClickListener(this);
        //忘记密码
        findViewById(R.id.login_forget_password).setOnClickListener(this);
        findViewById(R.id.login_password_visible).setOnClickListener(this);
        loginForgetPassword.setText(getString(R.string.forget_password));
        // Each watcher keeps its field's empty flag and the login button state current; see
        // IsEmptyTextWather.
        loginAccount.addTextChangedListener(new IsEmptyTextWather(loginAccount));
        loginPassword.addTextChangedListener(new IsEmptyTextWather(loginPassword));
        //限制密码字符长度为16
        loginPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                // For example, pasting to reach 20 characters: the length 20 is over 16, so the
                // text becomes the first 16 characters and the cursor at 20 is clamped to 16. The
                // setText call fires this watcher again with length 16, which makes no further
                // change.
                Editable editable = loginPassword.getText();
                int len = editable.length();
                if (len > 16) {
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String str = editable.toString();
                    //截取新字符串
                    String newStr = str.substring(0, 16);
                    loginPassword.setText(newStr);
                    editable = loginPassword.getText();
                    //新字符串的长度
                    int newLen = editable.length();
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    //设置新光标所在的位置
                    Selection.setSelection(editable, selEndIndex);
                }
            }
        });
        // Restoring the saved values through setText fires the watchers above. The stored account
        // is passed through LoginUtils.removePrefix before it is shown.
        loginAccount.setText(LoginUtils.removePrefix(account));
        loginPassword.setText(password);
        // Puts the cursor at the end of the restored account text.
        Editable editable = loginAccount.getText();
        int newLen = editable.length();
        Selection.setSelection(editable, newLen);
        login.setOnClickListener(this);
        Intent intent = getIntent();
        mPushType = intent.getStringExtra("extra_type");
        mPushPage = intent.getStringExtra("extra_page");
        /**
         * 保证初始显示状态及按钮样式
         */
        if (_mPasswordShow) {
            loginPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            loginPasswordVisible.setImageResource(R.drawable.login_btn_eyesopen_nor);
        } else {
            loginPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            loginPasswordVisible.setImageResource(R.drawable.login_btn_eyesclose_nor);
        }
        LogUtil.e(TAG, "-----init------account:  " + account + "   autoLogin: " + autoLogin);
        //账户和密码都存在，且为自动登录
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password) && autoLogin) {
            new LoginTask(LoginActivity.this, autoLogin, account, password).execute();
        }

        //初始化测试环境选择的listview控件
        List<String> environmentStrs = new ArrayList<>();
        // The order matters: positions 0 to 3 map to environments 1 to 4, and the last entry
        // toggles logging.
        environmentStrs.add("内网100环境");
        environmentStrs.add("预生产环境");
        environmentStrs.add("正式环境");
        environmentStrs.add("展会环境");
        environmentStrs.add("切换log");
        lv_test_environment.setVisibility(View.GONE);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, environmentStrs);
        lv_test_environment.setAdapter(adapter);
        lv_test_environment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With 5 entries, positions 0 to 3 are below 4. Position 2, for example, selects
                // environment 3, and position 4 flips LogUtil.logEnable. The list hides again
                // after any choice.
                if (position < parent.getCount() - 1) {
                    int environment = position + 1;
                    WebUrlConfig.initEnvironment(environment);
                } else {
                    //打开和关闭log
                    LogUtil.logEnable = !LogUtil.logEnable;
                    String s = LogUtil.logEnable ? "打开log成功" : "关闭log成功";
                    Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
                }
                lv_test_environment.setVisibility(View.GONE);
            }
        });
        // Only the WEIXIN entry is visible and clickable. The Facebook and Google entries are
        // hidden and disabled.
        facebookLogin.setVisibility(View.GONE);
        googleLogin.setVisibility(View.GONE);
        weixinLogin.setVisibility(View.VISIBLE);

        facebookLogin.setClickable(false);
        googleLogin.setClickable(false);
        weixinLogin.setClickable(true);
    }

    private void initHead() {
        headIvBack.setVisibility(View.GONE);
        headTvTitle.setText(getString(R.string.login));
        headRight.setVisibility(View.INVISIBLE);
    }

    private void enableOrUnableLoginButton() {
        // The button is enabled only when both flags are false, and its text color and background
        // change with it.
        if (mIsAccountEmpty || mIsPasswordEmpty) {
            //不可点击
            login.setEnabled(false);
            login.setTextColor(getResources().getColor(R.color.COLOR_9_20));
            login.setBackgroundResource(R.drawable.bt_unable_type);
        } else {
            //可以点击
            login.setEnabled(true);
            login.setTextColor(getResources().getColor(R.color.COLOR_9));
            login.setBackgroundResource(R.drawable.bt_bg);
        }
    }

    /**
     * The annotation covers only the environment id. The other ids reach this method through the
     * setOnClickListener(this) calls in init.
     */
    @OnClick({R.id.test_id_tv_change_environment})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.test_id_tv_change_environment://测试环境专用
                // Taps while the list is visible are ignored. The first tap sets the tag to 0, and
                // each later tap adds 1 until it reaches 10, so the list first opens on the
                // twelfth tap. Opening resets the tag to 0, so later openings take eleven taps.
                if (lv_test_environment.getVisibility() != View.VISIBLE) {
                    //防止出现空指针
                    if (v.getTag() != null) {
                        int clikcCount = Integer.parseInt(v.getTag().toString());
                        if (clikcCount >= 10) {
                            lv_test_environment.setVisibility(View.VISIBLE);
                            v.setTag(0);
                        } else {
                            v.setTag(clikcCount + 1);
                        }
                    } else {
                        v.setTag(0);
                    }

                }

                break;

            case R.id.login_password_visible:
                if (_mPasswordShow) {
                    //切换为默认隐藏样式
                    _mPasswordShow = false;
                    // The cursor position is saved and restored around setTransformationMethod so
                    // that toggling visibility does not move the cursor.
                    int cursorIndex = loginPassword.getSelectionStart();
                    loginPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    loginPassword.setSelection(cursorIndex);
                    loginPasswordVisible.setImageResource(R.drawable.login_btn_eyesclose_nor);

                } else {
                    //切换为显示密码样式
                    _mPasswordShow = true;
                    int cursorIndex = loginPassword.getSelectionStart();
                    loginPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    loginPassword.setSelection(cursorIndex);
                    loginPasswordVisible.setImageResource(R.drawable.login_btn_eyesopen_nor);

                }

                break;
            case R.id.login_tv_goto_regist://注册
                startActivity(RegisterActivity.class);
                break;
            case R.id.login_forget_password:
                if ("zh-cn".equals("zh-cn")) {
                    // Shows a bottom dialog with two routes: an email reset through
                    // PasswordSetActivity and a phone reset through ForgetPhoneActivity. Each is
                    // started with extra_from set to LoginActivity, after the dialog is dismissed.
                    CommonDialog dialog = new CommonDialog(this, R.style.DateDialog, R.layout.dialog_view_account_exit, 1.0f);
                    Window window = dialog.getWindow();
                    window.setGravity(Gravity.BOTTOM);
                    window.setWindowAnimations(R.style.common_dialog_style);
                    dialog.setMethod(new CommonDialog.Method() {
                        @Override
                        public void setView(final CommonDialog dialog, View view) {
                            TextView text_title = (TextView) view.findViewById(R.id.dialog_exit_title);
                            text_title.setVisibility(View.GONE);
                            TextView text_01 = (TextView) view.findViewById(R.id.dialog_exit_confirm);
                            text_01.setTextColor(getResources().getColor(R.color.COLOR_2));
                            text_01.setText(getString(R.string.email_find_password));
                            view.findViewById(R.id.dialog_exit_confirm).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(LoginActivity.this, PasswordSetActivity.class);
                                    intent.putExtra("extra_from", "LoginActivity");
                                    dialog.dismiss();
                                    startActivity(intent);
                                }
                            });
                            TextView text_02 = (TextView) view.findViewById(R.id.dialog_exit_cancel);
                            if (!"zh-cn".equals("zh-cn")) {
                                text_02.setVisibility(View.GONE);
                            }
                            text_02.setText(getString(R.string.forget_psw_phone));
                            view.findViewById(R.id.dialog_exit_cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(LoginActivity.this, ForgetPhoneActivity.class);
                                    intent.putExtra("extra_from", "LoginActivity");
                                    dialog.dismiss();
                                    startActivity(intent);
                                }
                            });
                        }
                    });
                    dialog.show();

                } else {
                    Intent intent = new Intent(LoginActivity.this, PasswordSetActivity.class);
                    intent.putExtra("extra_from", "LoginActivity");
                    startActivity(intent);
                }

                break;
            case R.id.register_weixin_iv:
            case R.id.register_weixin_tv:
                // WEIXIN login needs the com.tencent.mm package installed and a network. Otherwise
                // a toast is shown and no dialog or auth starts.
                if (RegisterUtils.isAvilible(this, "com.tencent.mm")) {
                    if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
                        Toast.makeText(this, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showLoadingDialog(R.string.loading);


                    login(SHARE_MEDIA.WEIXIN);

                } else {
                    Toast.makeText(this, getString(R.string.weixin_not_installed), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.login:
                //获得用户名和密码	
                String account = loginAccount.getText().toString().trim();
                String password = loginPassword.getText().toString().trim();
                if (LoginUtils.checkLoginArgs(this, account, password)) {
                    if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
                        Toast.makeText(this, getString(R.string.net_failed_try_layter), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new LoginTask(mContext, false, account, password).execute();

                }
                break;
        }
    }

    private void showLoadingDialog(int resId) {
        // Created once and reused; it cannot be cancelled by the user.
        if (null == mLoadingDialog) {
            mLoadingDialog = new LoadingDialog(LoginActivity.this);
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }
        // Closes any dialog that is already showing, this one included, before it is shown again
        // with the new message.
        hideLoading();

        mLoadingDialog.setMessage(getString(resId));
        mLoadingDialog.show();

        // Removing the old callback first means only the most recent show controls the 30 s
        // timeout.
        mHandler.removeCallbacks(hideDialogRunnable);
        mHandler.postDelayed(hideDialogRunnable, DIALOG_TIME_OUT);

    }

    @Override
    public void onHttpCallback(int tag, BaseBean baseBean) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String account = mSp.getString("account", "");//如果之前登录成功过，则获得之前登陆时保存的账号
        String password = mSp.getString("password", "");
        loginAccount.setText(LoginUtils.removePrefix(account));
        loginPassword.setText(password);
        Editable editable = loginAccount.getText();
        int newLen = editable.length();
        Selection.setSelection(editable, newLen);
    }

    /**
     * One login attempt. onPreExe shows a dialog, doInBackground calls the shared login routine,
     * and onPostExecute sends the user onward or reports the failure.
     */
    class LoginTask extends BaseTask<Void, Void, Boolean> {

        boolean autoLogin;
        LoginArgs loginArgs;
        Integer status = -1;
        long startTime;

        public LoginTask(Context context, boolean autoLogin, String account, String password) {
            super(context, false);
            this.autoLogin = autoLogin;
            loginArgs = new LoginArgs();
            loginArgs.account = account;
            loginArgs.password = password;
        }

        @Override
        public void onCancel() {
            super.onCancel();
            //取消异步任务后进行离线登录
            if (autoLogin) {
                loginOffLine();
            }
        }

        @Override
        protected void onPreExe() {
            // Each run makes a new dialog and overwrites the shared loadingDialog field, which
            // ThirdLogin also receives.
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.show();
            startTime = System.currentTimeMillis();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread. loginArgs is the object whose status and errMsg
            // onPostExecute reads afterwards.
            return SleepUtil.CommonLoginMethod(loginArgs, status, mContext, members, go2Where, mHandler, count);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Skips all UI work if the activity has already finished while the task ran.
            if (ActivityUtil.isActivityAlive(LoginActivity.this)) {
                loadingDialog.dismiss();
                LogUtil.e(TAG, "----onPostExecute------loginArgs:  " + loginArgs);
                if (result) {
                    LogUtil.log(TAG + " login ok----------uid:" + GlobalInfo.user.getUserId());
                    // The typed password is copied onto the global user only when a non-zero user
                    // id came back.
                    if (GlobalInfo.user.getUserId() != 0) {
                        GlobalInfo.user.password = loginArgs.password;
                    }
                    //统计日志上传服务器
                    StatisticsLog statisticsLog = new StatisticsLog();
                    statisticsLog.upStatisticsLog2Server();
                    //登录成功
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1,
                            StatisticsLog.getCurrentPlayTime(), 3, StatisticsLog.getSleepHelpDeviceType(),
                            getString(R.string.login_success_log));
                    goWhere();
                } else {
                    String tmpAccount = mSp.getString("account", "");
                    String tmpPwd = mSp.getString("password", "");
                    /**
                     * 登录失败
                     */
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                            3, StatisticsLog.getSleepHelpDeviceType(), getString(R.string.login_fail_log));
                    // Offline fallback needs all of these: the attempt was an auto-login, both a
                    // saved account and a saved password exist, and the status is neither 2003 nor
                    // 2017.
                    if (autoLogin && !TextUtils.isEmpty(tmpAccount) && !TextUtils.isEmpty(tmpPwd) && loginArgs.getStatus() != 2003 && loginArgs.getStatus() != 2017) {
                        loginOffLine();//进行离线登录操作
                    } else {
                        // Status 2017 also clears the saved password, so the next start does not
                        // try auto-login with it.
                        if (loginArgs.getStatus() == 2017) {
                            SharedPreferences.Editor editor = mSp.edit();
                            editor.putString("password", "");
                            editor.commit();
                        }
                        // An empty error message is replaced with the generic login failure text,
                        // which is then shown as a tip for 1500 ms.
                        if (TextUtils.isEmpty(loginArgs.getErrMsg())) {
                            loginArgs.setErrMsg(getString(R.string.login_fail));
                            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1,
                                    StatisticsLog.getCurrentPlayTime(), 3, StatisticsLog.getSleepHelpDeviceType(), getString(R.string
                                            .login_fail_no_net));
                        }
                        DialogUtil.showTips(mContext, loginArgs.getErrMsg(), 1500);
                    }
                }
            }
        }
    }

    /**
     * Carries the account and password into the login routine and returns its error message and
     * status.
     */
    public static class LoginArgs {
        String errMsg;
        String account;
        String password;
        int status;

        public String getErrMsg() {
            return errMsg;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    /**
     * Logs the offline login, runs LoginUtils.loginOffLine, and then continues through goWhere
     * like a successful login.
     */
    private void loginOffLine() {
        StatisticsLog.statisticsOperationAction(7,
                StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                3, StatisticsLog.getSleepHelpDeviceType(),
                getString(R.string.off_line_login_log));


        long startTime = System.currentTimeMillis();
        LoginUtils.loginOffLine();
        long endTime = System.currentTimeMillis();
        if (anim_duration * 2 - (endTime - startTime) + anim_duration < 0) {
        }

        // Posted with zero delay, so goWhere runs on a later pass of the main loop rather than
        // inside the current call.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                goWhere();
            }
        }, 0);
    }

    private int anim_duration = 500;
    /**
     * Destination code read by goWhere: 1 goes to the main or sync screen, 3 to gender selection,
     * and 4 only finishes. It starts at 1.
     */
    private int go2Where = 1;

    private void goWhere() {
        // A user with gender 0 is sent to gender selection unless the code is 4. For example,
        // go2Where 1 with gender 0 becomes 3, which opens SexSelectActivity.
        if (go2Where != 4 && GlobalInfo.user.gender == 0) {
            go2Where = 3;
        }
        // The value is copied into a final local so the posted Runnable sees the code as it stood
        // at posting time.
        final int where = go2Where;
        LogUtil.log(TAG + " goWhere:" + where + ",count:" + count);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (where == 1) {
                    // Goes straight to MainActivity when offline or when count is 0 or less.
                    // Otherwise SynDataActivity opens first. The push extras are forwarded either
                    // way.
                    if (!NetUtils.isNetworkConnected(LoginActivity.this) || count <= 0) {
                        if (TextUtils.isEmpty(mPushType)) {
                            startActivity(MainActivity.class);
                        } else {//推送页面跳转
                            Intent intent2 = new Intent(mContext, MainActivity.class);
                            intent2.putExtra("extra_type", mPushType);
                            intent2.putExtra("extra_page", mPushPage);
                            startActivity(intent2);
                        }
                    } else {
                        Intent syn = new Intent(mContext, SynDataActivity.class);
                        syn.putExtra("extra_type", mPushType);
                        syn.putExtra("extra_page", mPushPage);
                        startActivity4I(syn);
                    }
                    finish();
                } else if (where == 3) {
                    Intent intent = new Intent(mContext, SexSelectActivity.class);
                    intent.putExtra("extra_from", "login");
                    startActivity4I(intent);
                    finish();
                } else if (where == 4) {
                    finish();
                }

            }
        }, 0);
    }


    /**
     * Holds the activity only weakly, so pending messages do not keep a finished activity in
     * memory. Messages that arrive after the activity is collected are dropped.
     */
    private static class MyHandler extends Handler {
        WeakReference<LoginActivity> mActivityReference;

        MyHandler(LoginActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final LoginActivity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    //清除开发测试环境切换点击次数
                    case MSG_WATH_CLEAR_CLICK_NUMBER:
                        activity.clickNum = 0;
                        break;
                    case MSG_WAHT_CURRENT_CLICK_COUNT:
                        activity.count = msg.arg1;
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 with RESULT_OK and operation 0 is handled. ThirdLogin is
        // constructed with 100 as its last argument.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            int operation = data.getIntExtra("extra_operation", -1);

            boolean result = data.getBooleanExtra("extra_result", false);
            if (operation == 0) {
                String nickname = "";
                String openid = data.getStringExtra("extra_openid");
                String uid = data.getStringExtra("extra_uid");
                nickname = data.getStringExtra("extra_nickname");
                // If any of uid, openid or nickname is empty, all three come from the saved
                // third_login values. If the openid matches the saved one, the saved uid and
                // nickname replace the returned ones.
                if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(openid) || TextUtils.isEmpty(nickname)) {
                    uid = mSp.getString("third_login_uid", "");
                    openid = mSp.getString("third_login_openId", "");
                    nickname = mSp.getString("third_login_nickname", "");
                } else {
                    if (openid.equals(mSp.getString("third_login_openId", ""))) {
                        uid = mSp.getString("third_login_uid", "");
                        openid = mSp.getString("third_login_openId", "");
                        nickname = mSp.getString("third_login_nickname", "");
                    }
                }

                enableOrUnableWeinXinClick(true);
                // A false extra_result only shows the authorization-failed toast; no login is
                // attempted.
                if (result) {
                    new ThirdLogin(LoginActivity.this, uid, openid, nickname, loadingDialog, mSp, members, go2Where, musicComparator, mHandler, true, 100).execute();
                } else {
                    Toast.makeText(this, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    SHARE_MEDIA mPlatform = SHARE_MEDIA.WEIXIN;
    private UMShareAPI mShareAPI = null;

    /**
     * The platform argument is only logged; the calls use mPlatform. Without prior authorization,
     * the loading dialog is hidden before doOauthVerify. With it, user info is requested directly.
     * Both paths continue in umAuthListener.
     */
    private void login(SHARE_MEDIA platform) {
        enableOrUnableWeinXinClick(false);
        //当前的platform就是WEIXIN
        boolean isAuthorize = mShareAPI.isAuthorize(mContext, mPlatform);
        LogUtil.log(TAG + " login platform:" + platform + ",isAuthorize:" + isAuthorize);
        if (!isAuthorize) {
            hideLoading();
            mShareAPI.doOauthVerify(this, mPlatform, umAuthListener);
        } else {
            mShareAPI.getPlatformInfo(this, mPlatform, umAuthListener);
        }
    }

    private void enableOrUnableWeinXinClick(boolean flag) {
    }

    private UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        /**
         * 授权及获取用户信息成功的回调
         */
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // Action 0 means authorization finished, and the same listener then requests user
            // info. Action 2 carries that info.
            if (ActivityUtil.isActivityAlive(mContext)) {
                if (action == 0) {//授权
                    LogUtil.log("微信授权成功 data:" + data);
                    mShareAPI.getPlatformInfo(mContext, platform, umAuthListener);
                } else if (action == 2) {//获取用户信息(昵称，openId等)
                    LogUtil.log("获取微信用户信息成功：" + data);
                    String uid = "";
                    String openid = "";
                    // The nickname, union id and open id are read from the screen_name, unionid
                    // and openid keys. The same fallback to saved third_login values as in
                    // onActivityResult applies before ThirdLogin runs.
                    String nickname = data.get("screen_name");
                    uid =  data.get("unionid");
                    openid = data.get("openid");
                    if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(openid) || TextUtils.isEmpty(nickname)) {
                        uid = mSp.getString("third_login_uid", "");
                        openid = mSp.getString("third_login_openId", "");
                        nickname = mSp.getString("third_login_nickname", "");
                    } else {
                        if (openid.equals(mSp.getString("third_login_openId", ""))) {
                            uid = mSp.getString("third_login_uid", "");
                            openid = mSp.getString("third_login_openId", "");
                            nickname = mSp.getString("third_login_nickname", "");
                        }
                    }
                    enableOrUnableWeinXinClick(true);
                    new ThirdLogin(LoginActivity.this, uid, openid, nickname, loadingDialog, mSp, members, go2Where, musicComparator, mHandler, true, 100).execute();
                }
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            hideLoading();
            // The throwable may be null, in which case "--" is logged instead of its message.
            String err = t == null ? "--" : t.getMessage();
            LogUtil.log(TAG + " onError platform:" + platform + ",action:" + action + ",err:" + err);
            Toast.makeText(LoginActivity.this, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            hideLoading();
            LogUtil.log(TAG + " onCancel platform:" + platform + ",action:" + action);
            Toast.makeText(LoginActivity.this, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The third-party login block is shown only when the assigned language is zh-cn.
        if ("zh-cn".equals(LanguageUtil.getLanguageFromAssign(this))){
            thirdLoginContainer.setVisibility(View.VISIBLE);
        }else {
            thirdLoginContainer.setVisibility(View.GONE);
        }
        // A WEIXIN dialog still showing when the screen returns is closed, and its pending timeout
        // is removed.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mHandler.removeCallbacks(hideDialogRunnable);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and still returns the result of super. A screen opened from
        // AccountManagerActivity leaves with the dialog-style animation.
        String extra_from = getIntent().getStringExtra("extra_from");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            if ("AccountManagerActivity".equals(extra_from)) {
                overridePendingTransition(R.anim.mydialog_anim_in, R.anim.mydialog_anim_out);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared by both input fields. It selects which empty flag to update by the id of the watched
     * EditText, and then refreshes the login button.
     */
    class IsEmptyTextWather implements TextWatcher {

        private EditText mEditText;

        public IsEmptyTextWather(EditText editText) {
            this.mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field's current text instead of s, then sets the flag from whether its
            // length is above zero.
            Editable editable = mEditText.getText();
            int length = editable.length();
            switch (this.mEditText.getId()) {
                case R.id.login_account:
                    //账号框不为空
                    if (length > 0) {
                        mIsAccountEmpty = false;
                    } else {
                        mIsAccountEmpty = true;
                    }
                    enableOrUnableLoginButton();
                    break;

                case R.id.login_password:
                    if (length > 0) {
                        mIsPasswordEmpty = false;
                    } else {
                        mIsPasswordEmpty = true;
                    }
                    enableOrUnableLoginButton();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

}
