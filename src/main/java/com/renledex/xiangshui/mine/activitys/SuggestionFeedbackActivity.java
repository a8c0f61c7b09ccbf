/*
 * Requires non-empty feedback text, then posts it with the optional contact field and shows a
 * loading indicator until the reply. Success shows a thanks toast and closes the screen. Any
 * failure shows the server's message, or a generic network text when no reply object came back,
 * and leaves the input in place for another try.
 */
package com.renledex.xiangshui.mine.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

/**
 * 意见反馈：内容和联系方式提交到服务器
 */
public class SuggestionFeedbackActivity extends BaseNetActivity {
    private EditText mEtContent;
    private EditText mEtContact;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_suggestion_feedback);
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(R.string.feedback_title);
        mEtContent = (EditText) findViewById(R.id.feedback_et_content);
        mEtContact = (EditText) findViewById(R.id.feedback_et_contact);
        findViewById(R.id.feedback_btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String content = mEtContent.getText().toString().trim();
        // Whitespace-only content counts as empty because it is trimmed first. The contact field
        // may be empty and is still sent.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.no_insert_over, Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("content", content);
        params.put("contact", mEtContact.getText().toString().trim());
        // Only one request is made here, so id 1 is not checked in the callback.
        NetUtils.executPost(mContext, 1, WebUrlConfig.URL_FEEDBACK, params, ResultCommon.class);
        showLoading();
    }

    @Override
    public void onHttpCallback(int id, BaseBean model) {
        // Hidden before the result is examined, so the indicator clears on both success and
        // failure.
        hideLoading();
        ResultCommon result = (ResultCommon) model;
        if (result != null && result.getStatus() == 0) {
            Toast.makeText(this, R.string.feedback_success, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, result == null ? getString(R.string.net_failed_try_layter) : result.getMsg(),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
