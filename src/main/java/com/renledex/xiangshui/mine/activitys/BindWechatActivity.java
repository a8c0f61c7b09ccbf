/*
 * Shows one linked third-party login account and lets the user unlink it. The launching intent's
 * flag picks the platform (100 WeChat, 105 Google, 103 Facebook). initData pulls the matching
 * entries from the global user's platform list, and initView fills the label, icon and nickname
 * and decides whether unlinking is allowed. Pressing unbind opens a confirm dialog: Google and
 * Facebook post the unlink request at once, while WeChat first goes through AuthActivity and posts
 * only after onActivityResult reports success. onHttpCallback matches the request code, drops the
 * platform from the global user and clears its stored login preferences before closing the screen.
 */
package com.renledex.xiangshui.mine.activitys;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.AuthActivity;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

/**
 * @brief 绑定微信页面
 */
public class BindWechatActivity extends BaseNetActivity {
    /**
     * Intent extra key holding the platform code; a missing extra reads as -1, which matches no
     * branch in initView or onClick, so the screen keeps its layout defaults and pressing unbind
     * does nothing.
     */
    public static final String KEY_FROM_FLAG = "key_from_flag";
    private int platForm;
    @InjectView(R.id.bind_wechat_tv_account)
    TextView tv_account;
    @InjectView(R.id.bind_wechat_tv_cannot_unbind)
    TextView tv_cannotUnbind;
    @InjectView(R.id.bind_wechat_tv_unbind)
    TextView tv_unbind;
    @InjectView(R.id.bind_wechat_lb_binded_account)
    TextView tv_bindType;
    @InjectView(R.id.bind_wechat_im_icon)
    ImageView iv_bind_icon;
    /**
     * Entries found in GlobalInfo.user.platforms for each platform code; each stays null when the
     * user has no entry with that code, and initView and the Google and Facebook unlink paths
     * check for that before use.
     */
    private User.ThirdPlatform mWechatPlatform;
    private User.ThirdPlatform mGooglePlatfor;
    private User.ThirdPlatform mFaceBookePlatform;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mine_bind_wechat);
        ButterKnife.inject(this);
        // ButterKnife.inject runs first so the views are non-null, and initIntent and initData run
        // before initView because it reads the flag and the platform entries they set.
        initIntent();
        initData();
        initView();
    }

    private void initIntent() {
        platForm = getIntent().getIntExtra(KEY_FROM_FLAG, -1);
        LogUtil.log(TAG + "====登录平台platForm===:" + platForm);
    }

    /**
     * Scans the platform list once; if two entries share a code the later one wins, and codes
     * other than the three listed are ignored.
     */
    private void initData() {
        if (GlobalInfo.user.platforms != null && GlobalInfo.user.platforms.size() > 0) {
            //判断平台显示微信、谷歌还是Facebook (100: 微信, 105: 谷歌, 103: Facebook)
            for (User.ThirdPlatform platform : GlobalInfo.user.platforms) {
                if (platform.platform == 100) {
                    mWechatPlatform = platform;
                } else if (platform.platform == 105) {
                    mGooglePlatfor = platform;
                } else if (platform.platform == 103) {
                    mFaceBookePlatform = platform;
                }
            }
        }
    }

    /**
     * Only the branch matching the flag updates the views, and only when that platform's entry was
     * found; otherwise the layout's default text and button state remain.
     */
    private void initView() {
        //先判断解绑的平台是否为空
        if (mWechatPlatform != null || mGooglePlatfor != null || mFaceBookePlatform != null ) {
            if (platForm == 100) {
                //显示微信解绑界面
                if (mWechatPlatform != null) {
                    tv_bindType.setText(getString(R.string.bond,getString(R.string.weixin_login)));
                    iv_bind_icon.setImageResource(R.drawable.me_pic_binding_weixin);
                    tv_account.setText(mWechatPlatform.nickname);
                    // 如果没有绑定手机或者邮箱，只绑定一个微信，则显示不能解绑
                    if (TextUtils.isEmpty(GlobalInfo.user.getEmail()) && TextUtils
                            .isEmpty(GlobalInfo.user.getMobile()) && GlobalInfo.user
                            .platforms.size() <= 1) {
                        // Reached when the account has no email, no mobile and at most one linked
                        // platform, e.g. empty email and mobile with WeChat as the only entry
                        // (size 1): the warning shows and unbind is disabled, while a second
                        // platform or a mobile number takes the else branch.
                        tv_cannotUnbind.setVisibility(View.VISIBLE);
                        tv_unbind.setEnabled(false);
                    } else {
                        tv_cannotUnbind.setVisibility(View.GONE);
                        tv_unbind.setEnabled(true);
                    }
                }
            } else if (platForm == 105) {
                //显示谷歌解绑界面
                if (mGooglePlatfor != null ) {
                    iv_bind_icon.setImageResource(R.drawable.me_pic_binding_google);
                    tv_bindType.setText(getString(R.string.bond, getString(R.string.google)));
                    tv_account.setText(mGooglePlatfor.nickname);
                    // 如果没有绑定手机或者邮箱，只绑定一个谷歌，则显示不能解绑
                    if (TextUtils.isEmpty(GlobalInfo.user.getEmail()) && TextUtils.isEmpty(GlobalInfo.user.getMobile()) && GlobalInfo.user
                            .platforms.size() <= 1) {
                        // Same rule as the WeChat branch; the size check counts every platform, so
                        // a linked WeChat account also allows unlinking Google.
                        tv_cannotUnbind.setVisibility(View.VISIBLE);
                        tv_unbind.setEnabled(false);
                    } else {
                        tv_cannotUnbind.setVisibility(View.GONE);
                        tv_unbind.setEnabled(true);
                    }
                }
            }else if (platForm == 103) {
                //显示Facebook解绑界面
                if (mFaceBookePlatform != null ) {
                    iv_bind_icon.setImageResource(R.drawable.me_pic_binding_facebook);
                    tv_bindType.setText(getString(R.string.bond, getString(R.string.Facebook)));
                    tv_account.setText(mFaceBookePlatform.nickname);
                    // 如果没有绑定手机或者邮箱，只绑定一个Facebook，则显示不能解绑
                    if (TextUtils.isEmpty(GlobalInfo.user.getEmail()) && TextUtils.isEmpty(GlobalInfo.user.getMobile()) && GlobalInfo.user
                            .platforms.size() <= 1) {
                        tv_cannotUnbind.setVisibility(View.VISIBLE);
                        tv_unbind.setEnabled(false);
                    } else {
                        tv_cannotUnbind.setVisibility(View.GONE);
                        tv_unbind.setEnabled(true);
                    }
                }
            }
        }

    }

    /**
     * Runs for the unbind label. The flag, not the found entry, picks the dialog, and a flag with
     * no matching branch shows nothing. The left button, labelled unbind, confirms; the
     * right-button callback does nothing.
     */
    @OnClick(R.id.bind_wechat_tv_unbind)
    @Override
    public void onClick(View v) {
        DialogBean bean = new DialogBean();
        if (platForm == 100) {
            bean.setTitle(getString(R.string.confirm_to_unbind));
            bean.setBtnLeftName(getString(R.string.unbind));
            String tempTips = getString(R.string.unbind_wechat_hint);
            String placeHolderName = SleepUtil.appNamePlaceHolder(mContext, tempTips);
            bean.setContent(placeHolderName);
            DialogUtil.showUnifiedDialog(mContext, bean, new UnifiedButtonListender() {
                @Override
                public void leftButton(CommonDialog dialog) {
                    //授权判断，以解绑
                    Intent intent = new Intent(mContext, AuthActivity.class);
                    // WeChat unlinking needs authorization first: AuthActivity is started with
                    // operation 1 under request code 100, and onActivityResult posts the unlink
                    // only when both values come back with a positive result.
                    intent.putExtra("extra_operation", 1);
                    startActivityForResult(intent, 100);
                }

                @Override
                public void rightButton(CommonDialog dialog) {
                    //返回
                }
            });

        } else if (platForm == 105) {
            bean.setTitle(getString(R.string.confirm_to_unbind));
            bean.setBtnLeftName(getString(R.string.unbind));
            String tempTips = getString(R.string.phone_email_unbind_hint);
            String placeHolderName = SleepUtil.appNamePlaceHolder(mContext, tempTips);
            // The hint is passed through SleepUtil.appNamePlaceHolder, and the result is then used
            // as a format string with the platform's display name as its argument.
            String formatStr = String.format(placeHolderName, getString(R.string.google));
            bean.setContent(formatStr);
            DialogUtil.showUnifiedDialog(mContext, bean, new UnifiedButtonListender() {
                @Override
                public void leftButton(CommonDialog dialog) {
                    // Posts the uid and platform code 105 to the unlink URL under request code
                    // 1040, which onHttpCallback uses to route the reply; nothing is sent when no
                    // Google entry was found.
                    if (mGooglePlatfor != null) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("uid", mGooglePlatfor.uid);
                        params.put("thirdPlatform", 105);
                        NetUtils.executPost(mContext, 1040, WebUrlConfig.URL_ACCOUNT_THIRD_UNBIND, params, ResultCommon.class);
                    }
                }
                @Override
                public void rightButton(CommonDialog dialog) {
                    //返回
                }
            });


        }else if (platForm == 103) {
            bean.setTitle(getString(R.string.confirm_to_unbind));
            bean.setBtnLeftName(getString(R.string.unbind));
            String tempTips = getString(R.string.phone_email_unbind_hint);
            String placeHolderName = SleepUtil.appNamePlaceHolder(mContext, tempTips);
            String formatStr = String.format(placeHolderName, getString(R.string.Facebook));
            bean.setContent(formatStr);
            DialogUtil.showUnifiedDialog(mContext, bean, new UnifiedButtonListender() {
                @Override
                public void leftButton(CommonDialog dialog) {
                    // Same as the Google path, but with platform code 103 and request code 1041.
                    if (mFaceBookePlatform != null) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("uid", mFaceBookePlatform.uid);
                        params.put("thirdPlatform", 103);
                        NetUtils.executPost(mContext, 1041, WebUrlConfig.URL_ACCOUNT_THIRD_UNBIND, params, ResultCommon.class);
                    }
                }
                @Override
                public void rightButton(CommonDialog dialog) {
                    //返回
                }
            });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 授权解绑结果
        super.onActivityResult(requestCode, resultCode, data);
        // Only the authorization started from the WeChat dialog is handled; a cancelled or non-OK
        // result does nothing, and an operation value other than 1 is ignored.
        if(requestCode == 100 && resultCode == RESULT_OK) {
            int action = data.getIntExtra("extra_operation", -1);
            boolean result = data.getBooleanExtra("extra_result", false);
            if(action == 1){
                // A positive extra_result posts the WeChat unlink under request code 1010; a
                // negative one shows the failure tip without contacting the server.
                if(result) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("uid", mWechatPlatform.uid);
                    params.put("thirdPlatform", 100);
                    NetUtils.executPost(mContext, 1010, WebUrlConfig.URL_ACCOUNT_THIRD_UNBIND, params, ResultCommon.class);
                }else {
                    DialogUtil.showTips(mContext, R.string.unbind_fail);
                }
            }
        }
    }

    @Override
    public void onHttpCallback(int code, BaseBean model) {
        // Each request code maps to one platform: 1010 WeChat, 1040 Google, 1041 Facebook. A
        // status of 0 counts as success; any other status shows the server's message and keeps the
        // screen open.
        if (code == 1010) {
            hideLoading();
            ResultCommon result = (ResultCommon) model;
            if (result.getStatus() == 0) {
                DialogUtil.showTips(mContext, getString(R.string.unbind_success));
                //解绑后修改SharedPreferences中的唯一标识
                if (GlobalInfo.user.platforms != null && mWechatPlatform != null) {
                    // Removing the entry from the shared global user keeps the in-memory list in
                    // step with the server, and must happen before initThirdLoginSp, which checks
                    // whether the list is now empty.
                    GlobalInfo.user.platforms.remove(mWechatPlatform);
                }
                initThirdLoginSp();
                finish();
            } else {
                DialogUtil.showTips(mContext,result.getMsg());
            }
        } else if (code == 1040) {
            hideLoading();
            ResultCommon result = (ResultCommon) model;
            if (result.getStatus() == 0) {
                DialogUtil.showTips(mContext, getString(R.string.unbind_success));
                //解绑后修改SharedPreferences中的唯一标识
                if (GlobalInfo.user.platforms != null && mGooglePlatfor != null) {
                    GlobalInfo.user.platforms.remove(mGooglePlatfor);
                }
                // Unlike the WeChat path, this clears the stored Google login values without
                // looking at how many platforms remain.
                initGoogle();
                finish();
            } else {
                DialogUtil.showTips(mContext,result.getMsg());
            }
        } else if (code == 1041) {
            hideLoading();
            ResultCommon result = (ResultCommon) model;
            if (result.getStatus() == 0) {
                DialogUtil.showTips(mContext, getString(R.string.unbind_success));
                //解绑后修改SharedPreferences中的唯一标识
                if (GlobalInfo.user.platforms != null && mFaceBookePlatform != null) {
                    GlobalInfo.user.platforms.remove(mFaceBookePlatform);
                }
                initFaceBook();
                finish();
            } else {
                DialogUtil.showTips(mContext,result.getMsg());
            }
        }
    }

    /**
     * Resets the stored third-party login state only when no platforms remain; with one other
     * platform still linked the size is 1 and the preferences are left as they are.
     */
    private void initThirdLoginSp() {
        SharedPreferences.Editor edit = mSp.edit();
        if(GlobalInfo.user.platforms.size()==0){
            edit.putInt("THIRD_PART_LOGIN_KEY", 0);
            edit.remove("platforms");
            // commit writes the changes synchronously, so they are saved before the screen
            // finishes.
            edit.commit();
        }
    }

    /**
     * Overwrites the saved Google uid and name with empty strings in the application-level
     * preferences rather than removing the keys; initFaceBook does the same for the Facebook keys.
     */
    private void initGoogle() {
        SharedPreferences msp = SleepaceApplication.getInstance().mSp;
        SharedPreferences.Editor edit = msp.edit();
        edit.putString("google_login_uid", "");
        edit.putString("google_login_name", "");
        edit.commit();
    }
    private void initFaceBook() {
        SharedPreferences msp = SleepaceApplication.getInstance().mSp;
        SharedPreferences.Editor edit = msp.edit();
        edit.putString("facebook_login_uid", "");
        edit.putString("facebook_login_name", "");
        edit.commit();
    }
}
