/*
 * Downloads and decodes an image on the calling thread, so it blocks. The stream is closed and the
 * connection disconnected on every path, and any exception is logged and turned into null.
 */
package com.renledex.xiangshui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class BitmapDrawableIdTranslateUitls {

    /**
     * 从网络获取图片(阻塞调用, 不可在主线程调用). Returns null on failure.
     */
    public static Bitmap getBitmap(String url) {
        try {
            HttpURLConnection conn = NetUtils.getConnection(url, false);
            try {
                InputStream is = conn.getInputStream();
                try {
                    // decodeStream also returns null when the bytes are not a decodable image, so
                    // null covers that case too.
                    return BitmapFactory.decodeStream(is);
                } finally {
                    // The return value is already computed when the stream closes; the outer
                    // finally then disconnects.
                    is.close();
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            LogUtil.e("BitmapDrawableIdTranslateUitls", "getBitmap fail:" + url + "," + e);
            return null;
        }
    }
}
