/*
 * Blurs a bitmap with RenderScript's intrinsic blur. The input is copied into an allocation and
 * the blur runs into a second allocation backed by a new ARGB_8888 bitmap of the same size, which
 * is returned. The input bitmap is left unchanged. A RenderScript context is created and destroyed
 * on each call, so each call pays that setup cost.
 */
package com.renledex.xiangshui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class ImageUtil {

    /**
     * 高斯模糊, radius 取值 (0, 25]
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, float radius) {
        Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation allIn = Allocation.createFromBitmap(rs, bitmap);
        Allocation allOut = Allocation.createFromBitmap(rs, outBitmap);
        // setRadius throws when the radius is outside (0, 25].
        blurScript.setRadius(radius);
        blurScript.setInput(allIn);
        blurScript.forEach(allOut);
        allOut.copyTo(outBitmap);
        rs.destroy();
        return outBitmap;
    }
}
