/*
 * Opens WebViewActivity, AuthActivity and WebViewFragment with the extras their callers pass, then
 * checks what the web view loads or what result the activity returns. The web tests read the last
 * loaded URL from Robolectric's WebView shadow. The auth tests set system properties naming a
 * WEIXIN profile, then read the result code and result intent from the activity's shadow. The
 * properties are cleared in a finally block, so a later test such as authReportsAFailedSignIn
 * finds no profile.
 */
package com.renledex.xiangshui.common.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.discovery.fragments.WebViewFragment;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest {

    @Test
    public void webViewLoadsAbsoluteOrHostedPages() {
        // MineFragment's help row: an absolute URL with a title
        Intent help = new Intent().putExtra("extra_url", "https://apph5.vendor-b.example/faqs/index.html")
                .putExtra("extra_need_host", false).putExtra("extra_show", false).putExtra("extra_title", "Help");
        // With extra_need_host false, the URL is loaded exactly as given.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview_wv);
        assertEquals("https://apph5.vendor-b.example/faqs/index.html", shadowOf(webView).getLastLoadedUrl());

        // BaseActivity.startWebviewActivity(url): a path on the H5 host
        Intent hosted = new Intent().putExtra("extra_url", "/faqs/index.html").putExtra("extra_need_host", true);
        activity = Robolectric.buildActivity(WebViewActivity.class, hosted).setup().get();
        webView = (WebView) activity.findViewById(R.id.webview_wv);
        // With extra_need_host true, the path is appended to WebUrlConfig.HTML5_WEB; for example,
        // "/faqs/index.html" becomes HTML5_WEB + "/faqs/index.html".
        assertEquals(WebUrlConfig.HTML5_WEB + "/faqs/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void authReturnsTheProfileForOperation0() {
        // the stand-in sign-in SDK authorises the WEIXIN user named by these properties
        System.setProperty("umeng.profile.uid", "u1");
        System.setProperty("umeng.profile.openid", "o1");
        System.setProperty("umeng.profile.screen_name", "Lin");
        // The try/finally clears the properties even when an assertion fails, so they cannot leak
        // into the failed-sign-in test.
        try {
            // SplashActivity.login: extra_operation 0, request 100
            AuthActivity activity = Robolectric.buildActivity(AuthActivity.class,
                    new Intent().putExtra("extra_operation", 0)).setup().get();
            // The result that AuthActivity set is read from its shadow once setup() has run it.
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The operation is echoed back in the result, so a caller can tell which request
            // finished.
            assertEquals(0, result.getIntExtra("extra_operation", -1));
            assertTrue(result.getBooleanExtra("extra_result", false));
            assertEquals("u1", result.getStringExtra("extra_uid"));
            assertEquals("o1", result.getStringExtra("extra_openid"));
            assertEquals("Lin", result.getStringExtra("extra_nickname"));
            // The activity finishes itself right after setting its result.
            assertTrue(activity.isFinishing());

            // AccountManagerActivity.logout / BindWechatActivity: extra_operation 1 revokes it
            activity = Robolectric.buildActivity(AuthActivity.class,
                    new Intent().putExtra("extra_operation", 1)).setup().get();
            result = shadowOf(activity).getResultIntent();
            assertEquals(1, result.getIntExtra("extra_operation", -1));
            assertTrue(result.getBooleanExtra("extra_result", false));
            // After operation 1, WEIXIN no longer reports as authorised for this activity.
            assertFalse(UMShareAPI.get(activity).isAuthorize(activity, SHARE_MEDIA.WEIXIN));
        } finally {
            System.clearProperty("umeng.profile.uid");
            System.clearProperty("umeng.profile.openid");
            System.clearProperty("umeng.profile.screen_name");
        }
    }

    @Test
    public void authReportsAFailedSignIn() {
        // no WEIXIN user: the caller gets extra_result false and no profile
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class,
                new Intent().putExtra("extra_operation", 0)).setup().get();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default of true means the test passes only if the activity explicitly sets
        // extra_result to false.
        assertFalse(result.getBooleanExtra("extra_result", true));
        // A failed sign-in carries no uid extra at all.
        assertNull(result.getStringExtra("extra_uid"));
    }

    @Test
    public void webViewFragmentLoadsItsArgument() {
        // MainActivity.fillDiscoveryFragment (non-zh branch)
        WebViewActivity host = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("extra_url", "about:blank")).setup().get();
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_url", "http://www.vendor.example");
        bundle.putBoolean("extra_need_host", false);
        bundle.putBoolean("extra_describe_url", true);
        fragment.setArguments(bundle);
        // commitNow() attaches the fragment synchronously, and idling the looper runs any loading
        // it posted.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        // The fragment's root view is the WebView itself, so getView() is cast directly.
        WebView webView = (WebView) fragment.getView();
        assertEquals("http://www.vendor.example", shadowOf(webView).getLastLoadedUrl());
    }
}
