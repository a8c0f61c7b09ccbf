/*
 * Plays a list of drawable resources on one ImageView, one frame per tick, by posting a Runnable
 * to that view. reStart resets the index, reports onAnimationStart and shows the first frame at
 * once. Each later frame is posted mDuration milliseconds later, and after the last frame the
 * listener gets onAnimationStop.
 */
package com.renledex.xiangshui.utils;

import android.widget.ImageView;

/**
 * 逐帧动画：按给定的间隔（毫秒）把图片依次显示一遍，放完告诉监听者。
 * status true starts it at once. setSopt stops it without telling the listener.
 */
public class MyAnimation {

    private ImageView mImageView;
    private int[] mFrames;
    private int mDuration;
    private AnimationLister mListener;
    private int mIndex;
    private boolean mRunning;

    private Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            // With three frames, runs 1–3 show frames 0, 1 and 2, and run 4 comes one delay later,
            // sees index 3 and reports the stop, so the last frame stays up for a full duration.
            if (mIndex >= mFrames.length) {
                mRunning = false;
                if (mListener != null) {
                    mListener.onAnimationStop();
                }
                return;
            }
            mImageView.setImageResource(mFrames[mIndex++]);
            mImageView.postDelayed(this, mDuration);
        }
    };

    public MyAnimation(ImageView imageView, int[] frames, int duration, boolean status, AnimationLister listener) {
        mImageView = imageView;
        mFrames = frames;
        mDuration = duration;
        mListener = listener;
        if (status) {
            reStart();
        }
    }

    public void reStart() {
        // Dropping a pending tick first keeps a restart from running two frame chains on the same
        // view.
        mImageView.removeCallbacks(mNextFrame);
        mIndex = 0;
        mRunning = true;
        if (mListener != null) {
            mListener.onAnimationStart();
        }
        mNextFrame.run();
    }

    public void setSopt() {
        mRunning = false;
        mImageView.removeCallbacks(mNextFrame);
    }

    public interface AnimationLister {
        void onAnimationStart();

        void onAnimationStop();
    }
}
