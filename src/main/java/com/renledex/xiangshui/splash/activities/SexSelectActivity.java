/*
 * Asks for the user's sex and saves it to the server, then to memory, the application object and
 * the stored user info. Choosing a radio button sets mGender and enables the next button, which
 * posts the value. The callback moves on only after an answer with status 0, and picks the main
 * page or the guide page from mFrom.
 */
package com.renledex.xiangshui.splash.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

/**
 * 性别选择（完善资料）。登录时性别为 0（extra_from=login）或初次注册后（extra_from=RegisterActivity）进入，
 * 保存后登录用户进主页，新注册用户进引导页
 */
public class SexSelectActivity extends BaseNetActivity {
    /**
     * 1 男，2 女；0 表示尚未选择
     */
    private int mGender;
    private RadioGroup mRgSex;
    private Button mBtnNext;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sex_select);
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(R.string.sex_select_title);
        mRgSex = (RadioGroup) findViewById(R.id.sex_select_rg);
        mBtnNext = (Button) findViewById(R.id.sex_select_btn_next);
        mBtnNext.setOnClickListener(this);
        // Disabled until a choice is made, so the button cannot post the initial 0.
        mBtnNext.setEnabled(false);
        mRgSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the male button counts as 2.
                mGender = checkedId == R.id.sex_select_rb_male ? 1 : 2;
                mBtnNext.setEnabled(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("gender", mGender);
        // This screen sends only one kind of request, so the callback does not look at the id.
        NetUtils.executPost(mContext, 1, WebUrlConfig.URL_EDIT_USERINFO, params, ResultCommon.class);
        showLoading();
    }

    @Override
    public void onHttpCallback(int id, BaseBean model) {
        // Closed on both outcomes; after a failure the user stays here and can try again.
        hideLoading();
        ResultCommon result = (ResultCommon) model;
        if (result == null || result.getStatus() != 0) {
            Toast.makeText(this, result == null ? getString(R.string.save_data_fail) : result.getMsg(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        GlobalInfo.user.gender = mGender;
        mApp.setCurrentUserSex(mGender);
        // Keeps the saved "userInfo" in step with the new gender, since loginOffLine rebuilds the
        // user from that entry.
        mSp.edit().putString("userInfo", GlobalInfo.user.getJsonString()).commit();
        // Only "login" leads to the main page; "RegisterActivity" or any other value leads to the
        // guide.
        if ("login".equals(mFrom)) {
            startActivity(MainActivity.class);
        } else {
            startActivity(GuideActivity.class);
        }
        finish();
    }
}
