// Stand-in for com.baoyz.swipemenulistview.SwipeMenuLayout (the SwipeMenuListView library is not
// served by any registry): one row of a SwipeMenuListView, the adapter's view with the menu
// buttons lying to its right, outside the row. Swiping left slides both, so the menu shows.
package com.baoyz.swipemenulistview;

import android.animation.ValueAnimator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeMenuLayout extends FrameLayout {
    private final View mContentView;
    private final View mMenuView;
    /** How far the row is swiped open, in px: 0 (closed) up to the menu's width (open). */
    private int mOffset;
    private ValueAnimator mAnimator;
    int position;

    public SwipeMenuLayout(View contentView, View menuView) {
        super(contentView.getContext());
        mContentView = contentView;
        mMenuView = menuView;
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        int height = lp != null && lp.height > 0 ? lp.height : LayoutParams.WRAP_CONTENT;
        addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    public void closeMenu() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        setOffset(0);
    }

    public void smoothCloseMenu() {
        smoothTo(0);
    }

    View getContentView() {
        return mContentView;
    }

    boolean isOpen() {
        return mOffset > 0;
    }

    int getOffset() {
        return mOffset;
    }

    void swipe(int offset) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        setOffset(offset);
    }

    /** At the end of a swipe: opens fully past half the menu's width, otherwise closes. */
    void settle() {
        smoothTo(mOffset > mMenuView.getWidth() / 2 ? mMenuView.getWidth() : 0);
    }

    private void smoothTo(int offset) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofInt(mOffset, offset);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void setOffset(int offset) {
        mOffset = Math.max(0, Math.min(offset, mMenuView.getWidth()));
        mContentView.setTranslationX(-mOffset);
        mMenuView.setTranslationX(mMenuView.getWidth() - mOffset);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setOffset(mOffset);
    }
}
