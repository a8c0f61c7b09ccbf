// Stand-in for the Umeng common SDK's com.umeng.commonsdk.UMConfigure (no registry serves the
// Umeng SDKs). Nothing is reported anywhere: init does nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
    }
}
