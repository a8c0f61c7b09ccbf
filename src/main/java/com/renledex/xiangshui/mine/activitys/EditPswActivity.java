/*
 * Lets the user change their password. A TextWatcher on both inputs enables the submit button only
 * while neither is empty, and two eye icons toggle each field between masked and plain text.
 * Submitting trims both entries, checks length, difference and network in turn, then posts the
 * change under request code 1005. onHttpCallback saves the new password to preferences and closes
 * the screen on success.
 */
package com.renledex.xiangshui.mine.activitys;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

/**
 * @brief 修改密码页面
 */
public class EditPswActivity extends BaseNetActivity {
    @InjectView(R.id.edit_psw_et_old_psw)
    EditText et_oldPsw;
    @InjectView(R.id.et_psw_et_new_psw)
    EditText et_newPsw;
    @InjectView(R.id.edit_psw_btn_submit)
    Button btn_submit;
    @InjectView(R.id.edit_psw_im_old_visible)
    ImageView im_oldPswVisable;
    @InjectView(R.id.et_psw_im_new_psw_visible)
    ImageView im_newPswVisable;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mine_edit_psw);
        ButterKnife.inject(this);
        // One watcher serves both inputs because its rule reads both fields; it runs only on a
        // text change, so the button's state before any typing comes from the layout.
        et_newPsw.addTextChangedListener(mTextEmptyWatcher);
        et_oldPsw.addTextChangedListener(mTextEmptyWatcher);
        //输入框默认隐藏密码
        et_newPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
        et_oldPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());

    }

    @OnClick({R.id.edit_psw_btn_submit, R.id.edit_psw_im_old_visible, R.id.et_psw_im_new_psw_visible})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_psw_im_old_visible:
                // 更新旧密码可见状态
                if (!v.isSelected()) {
                    // The icon's selected state records whether the text is shown: unselected
                    // means masked, so the first tap reveals the text and the next tap masks it
                    // again.
                    et_oldPsw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    et_oldPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Puts the cursor back at the end of the text after the display change.
                et_oldPsw.setSelection(et_oldPsw.length());
                // 切换状态位
                v.setSelected(!v.isSelected());
                break;
            case R.id.et_psw_im_new_psw_visible:
                if (!v.isSelected()) {
                    et_newPsw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    et_newPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                et_newPsw.setSelection(et_newPsw.length());
                // 切换状态位
                v.setSelected(!v.isSelected());
                break;
            case R.id.edit_psw_btn_submit:
                submitChange();
                break;
        }
    }

    /** 提交新密码到服务器 */
    private void submitChange() {
        // Leading and trailing spaces are dropped, so a password made only of spaces counts as
        // empty.
        final String old_password = et_oldPsw.getText().toString().trim();
        final String new_password = et_newPsw.getText().toString().trim();
        if(!TextUtils.isEmpty(old_password) && !TextUtils.isEmpty(new_password)){
            // Checks run in order and stop at the first failure: e.g. a new password "abc12" (5
            // characters) gives the too-short tip before the equality or network checks are
            // reached.
            if(new_password.length()<6){
                DialogUtil.showTips(mContext,getString(R.string.psw_cannot_less_six_letter));
            }else if(old_password.equals(new_password)) {
                DialogUtil.showTips(mContext,getString(R.string.mine_edit_psw_input_new_psw));
            }else if(NetUtils.getNetworkType(mContext) == NetUtils.NetworkType.NETTYPE_NONET){
                DialogUtil.showTips(mContext,R.string.net_failed_try_layter);
            }else {
                HashMap<String, Object> params = new HashMap<>();
                params.put("password", old_password);
                params.put("newPassword", new_password);
                params.put("newPassword2", new_password);
                NetUtils.executPost(mContext,1005,WebUrlConfig.URL_RESET_PWD,params,ResultCommon.class);
                // The loading indicator is hidden again in onHttpCallback when the 1005 reply
                // arrives.
                showLoading();
            }
        }else{
            DialogUtil.showTips(mContext,getString(R.string.no_insert_over));
        }
    }

    @Override
    public void onHttpCallback(int code, BaseBean model) {
        // A null result shows the generic failure tip; a non-zero status shows the server's
        // message and keeps the screen open.
        if(code == 1005){
            hideLoading();
            ResultCommon result = (ResultCommon) model;
            if(result != null && result.getStatus() == 0){
                DialogUtil.showTips(mContext, getString(R.string.edit_success));
                // Saves the trimmed text still in the new-password field, which matches what was
                // sent unless the field was edited while the request was pending.
                mSp.edit().putString("password",et_newPsw.getText().toString().trim()).commit();
                finish();
            }else if(result != null){
                DialogUtil.showTips(mContext,result.getMsg());
            }else{
                DialogUtil.showTips(mContext,getString(R.string.edit_fail));
            }
        }
    }
    //增加判断输入框是否为空
    TextWatcher mTextEmptyWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
        @Override
        public void afterTextChanged(Editable s) {
            // Either field empty disables the button and switches it to the inactive colour and
            // background; both filled restores the active style.
            if(TextUtils.isEmpty(et_newPsw.getText()) || TextUtils.isEmpty(et_oldPsw.getText())) {
                btn_submit.setEnabled(false);
                btn_submit.setTextColor(getResources().getColor(R.color.COLOR_9_20));
                btn_submit.setBackgroundResource(R.drawable.bt_unable_type);
            }else {
                btn_submit.setEnabled(true);
                btn_submit.setTextColor(getResources().getColor(R.color.COLOR_9));
                btn_submit.setBackgroundResource(R.drawable.bt_bg);
            }
        }
    };
}
