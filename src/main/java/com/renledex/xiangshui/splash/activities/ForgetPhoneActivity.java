/*
 * Resets a password by phone in two requests that send the same prefixed account. The code button
 * checks the number, posts step one and starts a countdown on that button. The submit button
 * checks the code and the password and posts step two. Both answers return to onHttpCallback, told
 * apart by request id: the code result goes to the countdown helper, while the reset result closes
 * the loading dialog and, on success, updates the saved password before leaving.
 */
package com.renledex.xiangshui.splash.activities;

import android.os.Bundle;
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
import com.renledex.xiangshui.splash.utils.RegisterUtils;
import com.renledex.xiangshui.splash.utils.TimeCountUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

/**
 * 手机号找回密码：第一步向手机发送验证码，第二步凭验证码设置新密码
 */
public class ForgetPhoneActivity extends BaseNetActivity {
    private static final int REQ_CODE = 1;
    private static final int REQ_RESET = 2;

    private EditText mEtPhone;
    private EditText mEtCode;
    private EditText mEtPassword;
    private Button mBtnCode;
    private TimeCountUtil mTimeCount;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_forget_phone);
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(R.string.forget_psw_phone);
        mEtPhone = (EditText) findViewById(R.id.forget_phone_et_phone);
        mEtCode = (EditText) findViewById(R.id.forget_phone_et_code);
        mEtPassword = (EditText) findViewById(R.id.forget_phone_et_psw);
        mBtnCode = (Button) findViewById(R.id.forget_phone_btn_code);
        mBtnCode.setOnClickListener(this);
        findViewById(R.id.forget_phone_btn_submit).setOnClickListener(this);
        // Sets up a countdown of 60000 ms in 1000 ms ticks, bound to the code button.
        mTimeCount = new TimeCountUtil(this, 60000, 1000, mBtnCode);
    }

    /**
     * 与注册时校验验证码的账号格式一致
     */
    private String getAccount() {
        // For example, " 12345 " becomes "+86 12345".
        return "+86 " + mEtPhone.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        // The offline check comes before any validation, so without a network no field is checked
        // and no request is sent.
        if (NetUtils.getNetworkType(this) == NetUtils.NetworkType.NETTYPE_NONET) {
            Toast.makeText(this, R.string.net_failed_try_layter, Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("account", getAccount());
        switch (v.getId()) {
            case R.id.forget_phone_btn_code:
                // Validation gets the bare number, while the request carries the prefixed account.
                if (RegisterUtils.checkGetVerificationCodeArgs(this, mEtPhone.getText().toString().trim())) {
                    NetUtils.executPost(mContext, REQ_CODE, WebUrlConfig.URL_FORGET_PASSWORD_STEP_ONE, params,
                            ResultCommon.class);
                    // The countdown starts as soon as the request goes out, without waiting for
                    // the answer; onHttpCallback hands the answer over later.
                    mTimeCount.start();
                }
                break;
            case R.id.forget_phone_btn_submit:
                String code = mEtCode.getText().toString().trim();
                String password = mEtPassword.getText().toString().trim();
                // Emptiness is checked first, so an empty password shows the fill-in message
                // rather than the length message.
                if (TextUtils.isEmpty(code) || TextUtils.isEmpty(password)) {
                    Toast.makeText(this, R.string.no_insert_over, Toast.LENGTH_SHORT).show();
                } else if (password.length() < 6) {
                    Toast.makeText(this, R.string.psw_cannot_less_six_letter, Toast.LENGTH_SHORT).show();
                } else {
                    params.put("code", code);
                    params.put("password", password);
                    NetUtils.executPost(mContext, REQ_RESET, WebUrlConfig.URL_FORGET_PASSWORD_STEP_SECOND, params,
                            ResultCommon.class);
                    // onHttpCallback hides this again when REQ_RESET answers.
                    showLoading(R.string.waiting);
                }
                break;
        }
    }

    @Override
    public void onHttpCallback(int id, BaseBean model) {
        ResultCommon result = (ResultCommon) model;
        // Status 0 means success. A null model counts as failure and gets the network-error text.
        boolean ok = result != null && result.getStatus() == 0;
        String failTips = result == null ? getString(R.string.net_failed_try_layter) : result.getMsg();
        if (id == REQ_CODE) {
            mTimeCount.onCodeResult(ok, failTips);
        } else if (id == REQ_RESET) {
            hideLoading();
            if (ok) {
                // 登录页会读取保存的账号和密码，重置的是当前账号时一并更新
                if (getAccount().equals(mSp.getString("account", ""))) {
                    mSp.edit().putString("password", mEtPassword.getText().toString().trim()).commit();
                }
                Toast.makeText(this, R.string.edit_success, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(this, failTips, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so it no longer ticks on this screen's button.
        mTimeCount.cancel();
    }
}
