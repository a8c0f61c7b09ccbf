/*
 * Shows an H5 page in a WebView under the header bar. init resolves the URL and title from the
 * intent, wires the share and back handlers, configures the WebView and then loads the page. The
 * back key and the header's left button both go through goBack. share passes the title, URL and
 * article id on to ShareActivity, and onDestroy destroys the WebView.
 */
package com.renledex.xiangshui.common.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

/**
 * H5页面。extra_url 为页面地址，extra_need_host 为 true 时是 H5 服务器上的相对路径；
 * extra_title 为字符串时作标题（发现页传的是 Boolean），否则标题跟随网页；extra_show 为 true 时可分享
 */
public class WebViewActivity extends BaseActivity {
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_NEED_HOST = "extra_need_host";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_SHOW = "extra_show";

    private WebView mWebView;
    private String mUrl;
    private String mTitle;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_webview);
        // mHeaderView is used without a null check below, so the layout must contain R.id.header.
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mWebView = (WebView) findViewById(R.id.webview_wv);

        Intent intent = getIntent();
        mUrl = intent.getStringExtra(EXTRA_URL);
        // The relative path is appended as is with no separator added, so "a.html" becomes
        // WebUrlConfig.HTML5_WEB followed directly by "a.html".
        if (intent.getBooleanExtra(EXTRA_NEED_HOST, false)) {
            mUrl = WebUrlConfig.HTML5_WEB + mUrl;
        }
        // The extra is read as Serializable because its type varies. Anything but a String leaves
        // mTitle null, and the page's own title is shown instead.
        Object title = intent.getSerializableExtra(EXTRA_TITLE);
        if (title instanceof String) {
            mTitle = (String) title;
            mHeaderView.setTitle(mTitle);
        }
        boolean canShare = intent.getBooleanExtra(EXTRA_SHOW, false);
        // When sharing is off the right icon is hidden and no listener is set.
        mHeaderView.setRightImgVisible(canShare);
        if (canShare) {
            mHeaderView.setRightIcon(R.drawable.screens1_share);
            mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
                @Override
                public void onRightClick(View v) {
                    share();
                }
            });
        }
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                goBack();
            }
        });

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded inside this WebView; returning true tells the WebView that
                // the navigation is handled here.
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // 没有指定标题时显示网页标题
                if (mTitle == null) {
                    mHeaderView.setTitle(title);
                }
            }
        });
        mWebView.loadUrl(mUrl);
    }

    private void share() {
        Intent intent = new Intent(this, ShareActivity.class);
        // Without a fixed title, share sends the page's current title.
        intent.putExtra(ShareActivity.EXTRA_TITLE, mTitle != null ? mTitle : mWebView.getTitle());
        intent.putExtra(ShareActivity.EXTRA_URL, mUrl);
        // The article id passes straight through from the launching intent and is null if it was
        // never given.
        intent.putExtra(ShareActivity.EXTRA_ARTICLE_ID, getIntent().getStringExtra(ShareActivity.EXTRA_ARTICLE_ID));
        startActivity(intent);
    }

    /**
     * 网页能后退时先后退，否则关闭页面
     */
    private void goBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            // The back key is always consumed here, so the default handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, e);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy.
        mWebView.destroy();
        super.onDestroy();
    }
}
