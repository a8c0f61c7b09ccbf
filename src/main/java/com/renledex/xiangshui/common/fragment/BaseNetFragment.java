package com.renledex.xiangshui.common.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.renledex.xiangshui.common.activitys.ShareActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseBean;

/**
 * Base for fragments that call the cloud. A request may pass the activity as its context:
 * NetUtils then hands the reply to the onHttpCallback of the activity's fragments.
 */
public abstract class BaseNetFragment extends BaseFragment {

    /**
     * Runs on the UI thread; model is null when the request failed.
     */
    public abstract void onHttpCallback(int what, BaseBean model);

    protected void startWebviewActivity(String url, Bundle extras) {
        startWebviewActivity(url, extras, null);
    }

    /**
     * Opens url (absolute) in WebViewActivity with the given extras; a url off the app's own
     * domain is marked as outside, and articleId, when given, goes along for sharing.
     */
    protected void startWebviewActivity(String url, Bundle extras, String articleId) {
        Intent in = new Intent(mActivity, WebViewActivity.class);
        if (extras != null) {
            in.putExtras(extras);
        }
        if (!url.contains(".sleepace.net")) {
            in.putExtra("extra_outside_url", 1);
        }
        in.putExtra("extra_need_host", false);
        in.putExtra("extra_url", url);
        if (articleId != null) {
            in.putExtra(ShareActivity.EXTRA_ARTICLE_ID, articleId);
        }
        startActivity4I(in);
    }
}
