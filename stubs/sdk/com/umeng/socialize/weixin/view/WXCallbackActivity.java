// Stand-in for Umeng share 6.x com.umeng.socialize.weixin.view.WXCallbackActivity (no registry
// serves the Umeng SDKs): the base of the app's wxapi.WXEntryActivity, which WEIXIN opens with a
// sign-in or share result. The stand-in UMShareAPI reports its results directly, so there is
// nothing to hand on and the screen closes.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
