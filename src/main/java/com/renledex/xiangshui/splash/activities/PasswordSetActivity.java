/*
 * Runs in one of two modes, picked from mFrom at start: finishing a phone registration with a
 * password, or asking the server to send a reset email. Register mode hides the email field,
 * builds the prefixed account from the intent and leaves validation and the request to
 * RegisterUtils. Forget mode hides both password fields and posts the email itself. On a
 * successful registration the callback stores the user in memory and in preferences, starts
 * several background syncs, fetches scenes on a worker thread, and only then moves on to sex
 * selection.
 */
package com.renledex.xiangshui.splash.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.bean.LoginResultBean;
import com.renledex.xiangshui.splash.utils.RegisterUtils;
import com.renledex.xiangshui.splash.utils.TimeFormatTask;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.UpLoadTimeZoneUtls;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

/**
 * 设置密码。注册页（手机号注册，已校验验证码）进入时设置密码完成注册；
 * 登录页“邮箱找回密码”进入时输入邮箱，由服务器发送重置密码邮件
 */
public class PasswordSetActivity extends BaseNetActivity {
    private static final int REQ_REGISTER = 1;
    private static final int REQ_FORGET = 2;

    private EditText mEtEmail;
    private EditText mEtPassword;
    private EditText mEtPassword2;
    /**
     * 手机注册时的账号，带 "+86 " 前缀，与校验验证码时一致
     */
    private String mAccount;
    private String mPassword;
    private boolean mIsRegister;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_password_set);
        mEtEmail = (EditText) findViewById(R.id.password_set_et_email);
        mEtPassword = (EditText) findViewById(R.id.password_set_et_psw);
        mEtPassword2 = (EditText) findViewById(R.id.password_set_et_psw2);
        findViewById(R.id.password_set_btn_submit).setOnClickListener(this);
        // mFrom comes from the base class; any caller other than "RegisterActivity" gets the email
        // mode.
        mIsRegister = "RegisterActivity".equals(mFrom);
        mHeaderView = (HeaderView) findViewById(R.id.header);
        if (mIsRegister) {
            mHeaderView.setTitle(R.string.password_set_title);
            mEtEmail.setVisibility(View.GONE);
            // A missing extra gives "+86 null", because string concatenation prints null as text.
            mAccount = "+86 " + getIntent().getStringExtra(RegisterActivity.EXTRA_PHONE_NUMBER);
        } else {
            mHeaderView.setTitle(R.string.email_find_password);
            mEtPassword.setVisibility(View.GONE);
            mEtPassword2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
            Toast.makeText(this, R.string.net_failed_try_layter, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mIsRegister) {
            // Kept in a field because the register callback saves it to memory and to preferences.
            mPassword = mEtPassword.getText().toString().trim();
            String password2 = mEtPassword2.getText().toString().trim();
            String code = getIntent().getStringExtra(RegisterActivity.EXTRA_VERFICATIONCODE);
            // The register way defaults to 2 when the intent carries none.
            String way = String.valueOf(getIntent().getIntExtra(RegisterActivity.EXTRA_REGISTER_WAY, 2));
            // Loading appears only after the arguments pass. onHttpCallback reads the registration
            // answer under REQ_REGISTER as a LoginResultBean.
            if (RegisterUtils.checkRegisterArgs(this, mAccount, mPassword, way, password2, code, false)) {
                showLoading(R.string.waiting);
                NetUtils.clearCookie();
                RegisterUtils.doRegister(this, mAccount, mPassword, way, password2, code);
            }
        } else {
            String email = mEtEmail.getText().toString().trim();
            // Only emptiness is checked here.
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(this, R.string.no_insert_over, Toast.LENGTH_SHORT).show();
                return;
            }
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("email", email);
            NetUtils.executPost(mContext, REQ_FORGET, WebUrlConfig.URL_FORGET_PWD, params, ResultCommon.class);
            showLoading(R.string.waiting);
        }
    }

    @Override
    public void onHttpCallback(int id, BaseBean model) {
        if (id == REQ_FORGET) {
            hideLoading();
            ResultCommon result = (ResultCommon) model;
            if (result != null && result.getStatus() == 0) {
                Toast.makeText(this, R.string.password_set_email_sent, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(this, result == null ? getString(R.string.net_failed_try_layter) : result.getMsg(),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (id == REQ_REGISTER) {
            LoginResultBean bean = (LoginResultBean) model;
            // A missing user counts as failure, just like a bad status. This path closes the
            // loading dialog at once, while the success path closes it only after the scene fetch.
            if (bean == null || bean.getStatus() != 0 || bean.getData().getUser() == null) {
                hideLoading();
                Toast.makeText(this, R.string.create_account_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            // 与邮箱注册成功后相同：记下用户和账号，同步演示数据、时区、时间格式和场景，然后完善资料
            LoginResultBean.UserInfo userInfo = bean.getData().getUser();
            RegisterUtils.parseUserInfos(userInfo);
            GlobalInfo.user.setUserId(userInfo.getUserId());
            // The password is kept on the global user and also saved below under "password",
            // together with the prefixed account.
            GlobalInfo.user.password = mPassword;
            LoginResultBean.SystemInfo system = bean.getData().getSystem();
            SleepUtil.SetGlobalInfos(system.getSleepSystem(), system.getChunyu(), system.getSmplan(), system.getXmly());
            // commit writes synchronously, so these values are stored before the screen moves on.
            mSp.edit().putString("account", mAccount)
                    .putString("password", mPassword)
                    .putString("system", new Gson().toJson(system))
                    .putString("userInfo", GlobalInfo.user.getJsonString())
                    .commit();
            mApp.setCurrentUserMemberID(GlobalInfo.user.getUserId());
            mApp.setCurrentUserSex(GlobalInfo.user.gender);
            // Navigation does not wait for these three calls; it waits only for the scene fetch
            // below.
            new HistoryDataServer().downloadDemoDataAsync(GlobalInfo.user.getUserId());
            new UpLoadTimeZoneUtls().uploadTimeZone(this);
            new TimeFormatTask(TimeUtill.HourIs24() ? 24 : 12).start();
            // NetUtils.post returns the response directly, so the scene fetch runs on its own
            // thread.
            new Thread() {
                @Override
                public void run() {
                    if (SceneUtils.parseSceneInfos(NetUtils.post(WebUrlConfig.URL_SCENE_INFO, null))) {
                        // Clock info is fetched only when the scene list parsed, but the screen
                        // moves on either way.
                        SceneUtils.getClockInfos();
                    }
                    // Views and activity starts have to run on the UI thread, so the code switches
                    // back to it here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            Toast.makeText(mContext, R.string.register_success, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(mContext, SexSelectActivity.class);
                            // With this extra, SexSelectActivity sends the user on to the guide
                            // page after saving.
                            intent.putExtra("extra_from", "RegisterActivity");
                            startActivity4I(intent);
                            finish();
                        }
                    });
                }
            }.start();
        }
    }
}
