/*
 * Converts dp and sp to pixels, rounding to the nearest pixel by adding 0.5 before truncating. For
 * example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28. dp2px uses the system resources, so it
 * needs no Context.
 */
package com.renledex.xiangshui.utils;

import android.content.Context;
import android.content.res.Resources;

public class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    public static int dp2px(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
