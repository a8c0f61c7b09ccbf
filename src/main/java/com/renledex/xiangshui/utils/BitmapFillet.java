/*
 * Rounds a bitmap's corners by drawing a mask into a new ARGB_8888 bitmap of the same size and
 * then painting the source through it with SRC_IN. The mask is a rounded rectangle over the whole
 * image. For the one-sided types, a square strip roundPx wide is added on the opposite edge, which
 * fills back in the two corners that should stay square. The source bitmap is not changed.
 */
package com.renledex.xiangshui.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 图片圆角处理
 */
public class BitmapFillet {

    /**
     * ALL adds no strip, so all four corners stay round.
     */
    public enum ImageCutType {
        ALL, TOP, BOTTOM, LEFT, RIGHT
    }

    /**
     * Rounds the corners on the given side with the radius in pixels; the other corners stay square.
     */
    public static Bitmap fillet(ImageCutType type, Bitmap bitmap, int roundPx) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, width, height);
        // The output starts fully transparent, so everything outside the mask stays transparent
        // after SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
        // 不需要圆角的一侧用直角矩形补齐
        switch (type) {
            case TOP:
                // On a 100x80 bitmap with roundPx 10, this strip is Rect(0, 70, 100, 80). It
                // squares the two bottom corners and leaves only the top corners round.
                canvas.drawRect(new Rect(0, height - roundPx, width, height), paint);
                break;
            case BOTTOM:
                canvas.drawRect(new Rect(0, 0, width, roundPx), paint);
                break;
            case LEFT:
                canvas.drawRect(new Rect(width - roundPx, 0, width, height), paint);
                break;
            case RIGHT:
                canvas.drawRect(new Rect(0, 0, roundPx, height), paint);
                break;
            default:
                break;
        }
        // The mode is set only after the mask is drawn. SRC_IN keeps source pixels only where the
        // destination already has alpha, so drawing the mask with it onto the empty canvas would
        // leave nothing.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source and destination rects have the same size as the bitmap, so it is copied 1:1
        // with no scaling.
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
