// Stand-in for the Ximalaya open SDK's
// com.ximalaya.ting.android.opensdk.player.service.XmPlayerConfig (no registry serves the SDK).
// The stand-in player always starts a track from its beginning, which is what the app asks for
// with setBreakpointResume(false); so the setting is taken and has no further effect.
package com.ximalaya.ting.android.opensdk.player.service;

import android.content.Context;

public class XmPlayerConfig {
    private static XmPlayerConfig sInstance;

    public static synchronized XmPlayerConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new XmPlayerConfig();
        }
        return sInstance;
    }

    public void setBreakpointResume(boolean breakpointResume) {
    }
}
