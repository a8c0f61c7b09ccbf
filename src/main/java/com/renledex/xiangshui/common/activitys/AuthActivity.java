/*
 * Signs in to or out of WeChat through the UMShareAPI SDK and returns the outcome to the activity
 * that started it. init reads the operation and makes one SDK call. Every SDK callback lands in
 * the single mAuthListener, which either chains a profile fetch after authorization or ends the
 * screen through finishWithResult. onActivityResult relays results to the SDK so it sees what the
 * authorization screen returned.
 */
package com.renledex.xiangshui.common.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.utils.LogUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * 微信授权。extra_operation 为 0 时授权并取用户信息，为 1 时取消授权；
 * 以 RESULT_OK 返回 extra_operation、extra_result，操作 0 成功时另带 extra_uid、extra_openid、extra_nickname
 */
public class AuthActivity extends BaseActivity {
    public static final String EXTRA_OPERATION = "extra_operation";
    public static final String EXTRA_RESULT = "extra_result";

    private UMShareAPI mShareAPI;
    private int mOperation;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_auth);
        // A missing extra reads as 0. Any value other than 1 takes the sign-in path, but
        // finishWithResult adds user fields only when the value is exactly 0.
        mOperation = getIntent().getIntExtra(EXTRA_OPERATION, 0);
        mShareAPI = UMShareAPI.get(this);
        if (mOperation == 1) {
            mShareAPI.deleteOauth(this, SHARE_MEDIA.WEIXIN, mAuthListener);
        } else if (mShareAPI.isAuthorize(this, SHARE_MEDIA.WEIXIN)) {
            // Already authorized, so OAuth is skipped and the profile is fetched at once.
            mShareAPI.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, mAuthListener);
        } else {
            // Not yet authorized, so OAuth runs first and onComplete then chains into
            // getPlatformInfo.
            mShareAPI.doOauthVerify(this, SHARE_MEDIA.WEIXIN, mAuthListener);
        }
    }

    /**
     * 授权完成后再取用户信息；取消授权或取到用户信息后返回
     */
    private UMAuthListener mAuthListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            LogUtil.log(TAG + " onComplete action:" + action + ",data:" + data);
            // The OAuth step, the profile fetch and the deauthorization all report here. Only the
            // OAuth step is followed by another call; any other completion ends the screen.
            if (action == UMAuthListener.ACTION_AUTHORIZE) {
                mShareAPI.getPlatformInfo(AuthActivity.this, platform, mAuthListener);
            } else {
                finishWithResult(true, data);
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            LogUtil.log(TAG + " onError action:" + action + ",err:" + (t == null ? "--" : t.getMessage()));
            // Error and cancel both finish with extra_result false and no user data. The result
            // code is RESULT_OK either way, so callers must read extra_result.
            finishWithResult(false, null);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            finishWithResult(false, null);
        }
    };

    private void finishWithResult(boolean result, Map<String, String> data) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_OPERATION, mOperation);
        intent.putExtra(EXTRA_RESULT, result);
        if (mOperation == 0 && data != null) {
            // A key absent from data gives a null extra. extra_uid carries unionid, not openid.
            intent.putExtra("extra_uid", data.get("unionid"));
            intent.putExtra("extra_openid", data.get("openid"));
            intent.putExtra("extra_nickname", data.get("screen_name"));
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this relay the SDK does not see the result of the authorization screen.
        mShareAPI.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
    }
}
