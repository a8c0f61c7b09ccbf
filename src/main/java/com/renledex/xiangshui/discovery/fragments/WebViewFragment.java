/*
 * Builds a WebView with JavaScript on when the fragment's view is created, loads a URL taken from
 * the arguments, and destroys the WebView when the view goes away. The WebView therefore lives
 * only as long as the fragment's view.
 */
package com.renledex.xiangshui.discovery.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

/**
 * 以H5页面代替发现页。参数 extra_url，extra_need_host 为 true 时是 H5 服务器上的相对路径
 */
public class WebViewFragment extends BaseFragment {
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        mWebView = (WebView) view.findViewById(R.id.webview_wv);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient set, links that are followed load inside this WebView rather
        // than being handed to an outside browser.
        mWebView.setWebViewClient(new WebViewClient());
        String url = getArguments().getString("extra_url");
        if (getArguments().getBoolean("extra_need_host", false)) {
            // Plain string concatenation with no separator added, e.g. path "a/b.html" becomes
            // HTML5_WEB followed directly by "a/b.html".
            url = WebUrlConfig.HTML5_WEB + url;
        }
        mWebView.loadUrl(url);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the WebView's resources after the base teardown. A new WebView is inflated if
        // the view is created again.
        mWebView.destroy();
    }
}
