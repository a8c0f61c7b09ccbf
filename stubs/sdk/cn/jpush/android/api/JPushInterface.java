// Stand-in for JPush 3.x cn.jpush.android.api.JPushInterface (no registry serves the JPush SDK).
// No push service is reached: init and the lifecycle calls do nothing, and setting alias and tags
// reports success to the callback at once.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        if (callback != null) {
            callback.gotResult(0, alias, tags);
        }
    }
}
