package com.renledex.xiangshui.utils;

import android.app.Activity;
import android.content.Context;

public class ActivityUtil {

    /**
     * An activity is alive until it is finishing or destroyed. Any other context counts as alive.
     */
    public static boolean isActivityAlive(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }
}
