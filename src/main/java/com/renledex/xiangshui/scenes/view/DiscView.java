/*
 * Shows a centre-cropped image clipped to a circle and loads it from a URL through Picasso, with
 * the view itself as the load target. setPicUrl starts the load, and the result arrives in
 * onBitmapLoaded or onBitmapFailed, which put the bitmap or the error drawable into the ImageView.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * 唱片：圆形的封面图，由播放页转动。图片由 Picasso 载入，失败时显示给定的图。
 */
public class DiscView extends ImageView implements Target {

    private Path mPath = new Path();

    public DiscView(Context context) {
        this(context, null);
    }

    public DiscView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setPicUrl(String url) {
        // The cast selects Picasso's Target overload, so the image comes back through the
        // callbacks below.
        Picasso.with(getContext()).load(url).into((Target) this);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        setImageDrawable(errorDrawable);
    }

    /**
     * The placeholder is ignored, so the previous image stays on screen while loading.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPath.reset();
        // The radius is half the shorter side, so a non-square view still gets a whole circle
        // centred in it.
        mPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        // Clipping before super.onDraw hides the corners of the cropped image; restore removes the
        // clip afterwards.
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
