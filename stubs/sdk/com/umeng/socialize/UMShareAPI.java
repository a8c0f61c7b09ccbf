// Stand-in for Umeng share 6.x com.umeng.socialize.UMShareAPI (no registry serves the Umeng SDKs).
// No platform client or network is used. Authorisation and the profile come from system
// properties, read at each call:
//   umeng.profile.uid          the user's uid (also given as "unionid")
//   umeng.profile.openid       "openid"
//   umeng.profile.screen_name  "screen_name"
// With umeng.profile.uid set, doOauthVerify and getPlatformInfo complete at once with that
// profile; without it they report onError. deleteOauth revokes and completes with ACTION_DELETE.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UMShareAPI {
    private static UMShareAPI sInstance;

    private final Set<SHARE_MEDIA> mAuthorized = new HashSet<SHARE_MEDIA>();

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    public boolean isAuthorize(Activity activity, SHARE_MEDIA platform) {
        return mAuthorized.contains(platform);
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (System.getProperty("umeng.profile.uid") != null) {
            mAuthorized.add(platform);
        }
        complete(platform, UMAuthListener.ACTION_AUTHORIZE, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        complete(platform, UMAuthListener.ACTION_GET_PROFILE, listener);
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        mAuthorized.remove(platform);
        listener.onStart(platform);
        listener.onComplete(platform, UMAuthListener.ACTION_DELETE, new HashMap<String, String>());
    }

    /** Results are reported to the listeners at once, so there is nothing left to hand on. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static void complete(SHARE_MEDIA platform, int action, UMAuthListener listener) {
        listener.onStart(platform);
        String uid = System.getProperty("umeng.profile.uid");
        if (uid == null) {
            listener.onError(platform, action, new Throwable("no profile set (umeng.profile.uid)"));
            return;
        }
        Map<String, String> data = new HashMap<String, String>();
        data.put("uid", uid);
        data.put("unionid", uid);
        data.put("openid", System.getProperty("umeng.profile.openid"));
        data.put("screen_name", System.getProperty("umeng.profile.screen_name"));
        listener.onComplete(platform, action, data);
    }
}
