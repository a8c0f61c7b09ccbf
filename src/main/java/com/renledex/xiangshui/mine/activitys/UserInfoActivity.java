/*
 * Shows the cached user's avatar, nickname and gender. The user can save nickname and gender, or
 * open account management. Saving posts both values; only on success are they written into
 * GlobalInfo.user, passed to the application object and committed as JSON under "userInfo" before
 * the screen closes. The values written back are read from the views again at reply time, through
 * the same getGender mapping the request used.
 */
package com.renledex.xiangshui.mine.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.control.view.RoundTransform;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * 个人资料：头像、昵称、性别，以及进入帐号管理
 */
public class UserInfoActivity extends BaseNetActivity {
    private EditText mEtNickname;
    private RadioGroup mRgSex;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_info);
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(R.string.user_info_title);
        ImageView avatar = (ImageView) findViewById(R.id.user_info_iv_avatar);
        mEtNickname = (EditText) findViewById(R.id.user_info_et_nickname);
        mRgSex = (RadioGroup) findViewById(R.id.user_info_rg_sex);
        SettingItem account = (SettingItem) findViewById(R.id.user_info_item_account);
        account.setTitle(getString(R.string.setting_account));
        account.setOnClickListener(this);
        findViewById(R.id.user_info_btn_save).setOnClickListener(this);

        if (!TextUtils.isEmpty(GlobalInfo.user.getAvatar())) {
            // Picasso loads the avatar URL, rounds it with RoundTransform and falls back to the
            // default avatar on error. An empty URL shows the default avatar directly.
            Picasso.with(this).load(GlobalInfo.user.getAvatar()).error(GlobalInfo.user.getDefaultAvatarResId())
                    .transform(new RoundTransform()).into(avatar);
        } else {
            avatar.setImageResource(GlobalInfo.user.getDefaultAvatarResId());
        }
        mEtNickname.setText(GlobalInfo.user.nickname);
        // Gender 1 checks male and 2 checks female. Any other value leaves no button checked,
        // which getGender turns back into 0.
        if (GlobalInfo.user.gender == 1) {
            mRgSex.check(R.id.user_info_rb_male);
        } else if (GlobalInfo.user.gender == 2) {
            mRgSex.check(R.id.user_info_rb_female);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_info_item_account:
                startActivity(AccountManagerActivity.class);
                break;
            case R.id.user_info_btn_save:
                HashMap<String, Object> params = new HashMap<String, Object>();
                // The nickname is sent trimmed and may be empty; its length is not checked here.
                params.put("nickname", mEtNickname.getText().toString().trim());
                params.put("gender", getGender());
                NetUtils.executPost(mContext, 1, WebUrlConfig.URL_EDIT_USERINFO, params, ResultCommon.class);
                showLoading();
                break;
        }
    }

    /**
     * 1 男，2 女，0 未选
     */
    private int getGender() {
        int id = mRgSex.getCheckedRadioButtonId();
        // E.g. with the female button checked this returns 2. With none checked the id is -1 and
        // the result is 0.
        return id == R.id.user_info_rb_male ? 1 : id == R.id.user_info_rb_female ? 2 : 0;
    }

    @Override
    public void onHttpCallback(int id, BaseBean model) {
        hideLoading();
        ResultCommon result = (ResultCommon) model;
        if (result != null && result.getStatus() == 0) {
            // The fields are read again instead of reusing the sent values, so edits made while
            // waiting are what get stored.
            GlobalInfo.user.nickname = mEtNickname.getText().toString().trim();
            GlobalInfo.user.gender = getGender();
            mApp.setCurrentUserSex(GlobalInfo.user.gender);
            // commit writes the updated user JSON synchronously, before finish runs.
            mSp.edit().putString("userInfo", GlobalInfo.user.getJsonString()).commit();
            Toast.makeText(this, R.string.save_data_success, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, result == null ? getString(R.string.save_data_fail) : result.getMsg(),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
