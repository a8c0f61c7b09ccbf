/*
 * Both buttons share one click handler. It first requires an account, then builds the shared
 * account and type params. The code button posts step 1 and starts a countdown on that button; the
 * bind button checks the password length and posts step 2. Replies come back by request id to
 * onHttpCallback. There the code reply goes to the countdown, and a successful bind writes the
 * account into the cached user and its stored JSON before the screen closes.
 */
package com.renledex.xiangshui.mine.activitys;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.splash.utils.TimeCountUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

/**
 * 绑定邮箱（extra_type 1）或手机号（extra_type 2）：第一步向该地址发送验证码，第二步凭验证码和密码绑定。
 * 成功后更新 GlobalInfo.user，帐号管理页在 onResume 中重新读取
 */
public class BindAccountActivity extends BaseNetActivity {
    /**
     * Request ids passed to NetUtils and echoed back to onHttpCallback to tell the two calls
     * apart.
     */
    private static final int REQ_CODE = 1;
    private static final int REQ_BIND = 2;

    /**
     * 1 for email, 2 for phone, defaulting to 1 when the extra is absent. It is also sent as the
     * "type" parameter.
     */
    private int mType;
    private EditText mEtAccount;
    private EditText mEtCode;
    private EditText mEtPassword;
    private Button mBtnCode;
    private TimeCountUtil mTimeCount;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bind_account);
        mType = getIntent().getIntExtra("extra_type", 1);
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(mType == 1 ? R.string.bind_account_email : R.string.bind_account_phone);
        mEtAccount = (EditText) findViewById(R.id.bind_account_et_account);
        mEtCode = (EditText) findViewById(R.id.bind_account_et_code);
        mEtPassword = (EditText) findViewById(R.id.bind_account_et_psw);
        mBtnCode = (Button) findViewById(R.id.bind_account_btn_code);
        mBtnCode.setOnClickListener(this);
        findViewById(R.id.bind_account_btn_bind).setOnClickListener(this);
        if (mType == 2) {
            mEtAccount.setInputType(InputType.TYPE_CLASS_PHONE);
            mEtAccount.setHint(R.string.bind_account_phone);
        }
        // Countdown of 60000 ms in 1000 ms steps bound to the code button. It starts on each code
        // request and is cancelled in onDestroy.
        mTimeCount = new TimeCountUtil(this, 60000, 1000, mBtnCode);
    }

    /**
     * 手机号与注册时的账号格式一致，带 "+86 " 前缀
     */
    private String getAccount() {
        String account = mEtAccount.getText().toString().trim();
        // E.g. input " 12345 " gives "+86 12345" for a phone and "12345" for an email.
        return mType == 2 ? "+86 " + account : account;
    }

    @Override
    public void onClick(View v) {
        // Both buttons need an account, so this check runs before the switch; whitespace-only
        // input counts as empty.
        if (TextUtils.isEmpty(mEtAccount.getText().toString().trim())) {
            Toast.makeText(this, R.string.no_insert_over, Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("account", getAccount());
        params.put("type", mType);
        switch (v.getId()) {
            case R.id.bind_account_btn_code:
                NetUtils.executPost(mContext, REQ_CODE, WebUrlConfig.URL_ACCOUNT_BIND_STEP1, params, ResultCommon.class);
                // The countdown starts as soon as the request is queued, without waiting for the
                // reply. onCodeResult later receives whether the send succeeded.
                mTimeCount.start();
                break;
            case R.id.bind_account_btn_bind:
                String password = mEtPassword.getText().toString().trim();
                // Only the trimmed length is checked: "12345" is rejected and "123456" passes. The
                // code field is not checked and may be sent empty.
                if (password.length() < 6) {
                    Toast.makeText(this, R.string.psw_cannot_less_six_letter, Toast.LENGTH_SHORT).show();
                    return;
                }
                params.put("code", mEtCode.getText().toString().trim());
                params.put("password", password);
                NetUtils.executPost(mContext, REQ_BIND, WebUrlConfig.URL_ACCOUNT_BIND_STEP2, params, ResultCommon.class);
                // The loading indicator is shown only for the bind step and is hidden in the
                // REQ_BIND branch of the callback.
                showLoading();
                break;
        }
    }

    @Override
    public void onHttpCallback(int id, BaseBean model) {
        ResultCommon result = (ResultCommon) model;
        // Status 0 means success. A null model counts as failure and shows the local bind_fail
        // text; otherwise the server's message is used.
        boolean ok = result != null && result.getStatus() == 0;
        String failTips = result == null ? getString(R.string.bind_fail) : result.getMsg();
        if (id == REQ_CODE) {
            mTimeCount.onCodeResult(ok, failTips);
        } else if (id == REQ_BIND) {
            hideLoading();
            if (ok) {
                if (mType == 1) {
                    // getAccount reads the field again at reply time, so the stored value is what
                    // the field holds then, with the +86 prefix for phones.
                    GlobalInfo.user.email = getAccount();
                } else {
                    GlobalInfo.user.mobile = getAccount();
                }
                // commit writes the updated user JSON under "userInfo" synchronously, before
                // finish runs.
                mSp.edit().putString("userInfo", GlobalInfo.user.getJsonString()).commit();
                Toast.makeText(this, R.string.bind_account_success, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(this, failTips, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so it no longer updates the button after the screen is destroyed.
        mTimeCount.cancel();
    }
}
