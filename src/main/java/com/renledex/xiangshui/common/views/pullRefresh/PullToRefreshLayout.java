/*
 * Wraps one scrolling child so a vertical pull past its top or bottom edge slides it and reveals a
 * status text, and letting go far enough asks a listener to refresh or load more.
 * onInterceptTouchEvent decides when a drag belongs to the pull, onTouchEvent turns it into mPullY
 * and a state, and release moves to REFRESHING or LOADING. applyPull is the one place that moves
 * content, header and footer. Interception happens only in INIT, and moves count only in INIT and
 * the two release states.
 */
package com.renledex.xiangshui.common.views.pullRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;

/**
 * 下拉刷新、上拉加载的容器。
 * The first child from the layout is the content; a header and a footer text are added here.
 * Pulling the content past 60dp and letting go starts onRefresh (down) or onLoadMore (up); the
 * state is set before the listener runs, so it may call refreshFinish/loadmoreFinish at once.
 * A finish shows its result for a second, then the content goes back and the state is INIT.
 */
public class PullToRefreshLayout extends FrameLayout {

    public static final int INIT = 0;
    public static final int RELEASE_TO_REFRESH = 1;
    public static final int REFRESHING = 2;
    public static final int RELEASE_TO_LOAD = 3;
    public static final int LOADING = 4;
    public static final int DONE = 5;

    public static final int SUCCEED = 0;
    public static final int FAIL = 1;

    private static final long SHOW_RESULT_TIME = 1000;

    private int mState = INIT;
    private View mContent;
    private TextView mHeader;
    private TextView mFooter;
    /**
     * Pull distance needed to trigger, 60dp, which is also the height of the header and footer.
     */
    private float mTrigger;
    /**
     * Current content offset in pixels; positive pulls down toward refresh, negative pulls up
     * toward load.
     */
    private float mPullY;
    private float mDownY;
    private float mLastY;
    private int mTouchSlop;
    private boolean mCanPullDown = true;
    private boolean mCanPullUp = true;
    private boolean mNoTouchEvent;
    private boolean mNoMore;
    private OnRefreshListener mListener;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrigger = 60 * getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContent = getChildAt(0);
        mHeader = addText(Gravity.TOP);
        mFooter = addText(Gravity.BOTTOM);
        // Puts the header a full trigger height above the content's top and the footer one below
        // its bottom, so both start outside the layout's area.
        applyPull();
    }

    private TextView addText(int gravity) {
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(0xB3FFFFFF);
        addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, (int) mTrigger, gravity));
        return tv;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * true: the layout takes no pulls at all and leaves every touch to the content.
     */
    public void setNoTouchEvent(boolean noTouchEvent) {
        mNoTouchEvent = noTouchEvent;
    }

    /**
     * Whether pulling down to refresh is allowed.
     */
    public void setRefreshStatus(boolean canPullDown) {
        mCanPullDown = canPullDown;
    }

    /**
     * Whether pulling up to load more is allowed.
     */
    public void setRefreshUpStatus(boolean canPullUp) {
        mCanPullUp = canPullUp;
    }

    /**
     * The next load-more result reads "no more".
     */
    public void setNomoreMessage() {
        mNoMore = true;
        if (mFooter != null) {
            mFooter.setText(R.string.uikit_no_more);
        }
    }

    public int getState() {
        return mState;
    }

    public void refreshFinish(int refreshResult) {
        mHeader.setText(refreshResult == SUCCEED ? R.string.uikit_refresh_succeed : R.string.uikit_refresh_fail);
        finish();
    }

    public void loadmoreFinish(int loadResult) {
        if (mNoMore) {
            mFooter.setText(R.string.uikit_no_more);
            // The "no more" text shows once, then the flag clears so the next load reports
            // normally.
            mNoMore = false;
        } else {
            mFooter.setText(loadResult == SUCCEED ? R.string.uikit_load_succeed : R.string.uikit_load_fail);
        }
        finish();
    }

    private void finish() {
        // DONE blocks new pulls and moves until the delayed reset.
        mState = DONE;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Resets only if still DONE, so a state change in the meantime is kept.
                if (mState == DONE) {
                    mState = INIT;
                    mPullY = 0;
                    applyPull();
                }
            }
        }, SHOW_RESULT_TIME);
    }

    private boolean contentAtTop() {
        if (mContent instanceof PullableScrollView) {
            return ((PullableScrollView) mContent).canPullDown();
        }
        // Any other child counts as at the top when it cannot scroll further up.
        return !mContent.canScrollVertically(-1);
    }

    private boolean contentAtBottom() {
        if (mContent instanceof PullableScrollView) {
            return ((PullableScrollView) mContent).canPullUp();
        }
        return !mContent.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // No new pull starts while refreshing, loading or showing a result.
        if (mNoTouchEvent || mContent == null || mState != INIT) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (Math.abs(dy) > mTouchSlop
                        && ((dy > 0 && mCanPullDown && contentAtTop()) || (dy < 0 && mCanPullUp && contentAtBottom()))) {
                    // mLastY restarts here, so the pull grows from zero instead of jumping by the
                    // slop: with a 16px slop, a down at 100 and this move at 120, a next move to
                    // 140 adds 10.
                    mLastY = ev.getY();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mNoTouchEvent || mContent == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // During REFRESHING, LOADING or DONE the finger is ignored, and its release does
                // nothing either.
                if (mState != INIT && mState != RELEASE_TO_REFRESH && mState != RELEASE_TO_LOAD) {
                    break;
                }
                // Half of the finger's way, so the pull feels heavy.
                float old = mPullY;
                mPullY += (ev.getY() - mLastY) / 2;
                mLastY = ev.getY();
                // Crossing zero or pulling in a disabled direction resets the offset, so one pull
                // cannot turn from refresh into load: at 30, an 80px move up gives 30 - 40 = -10,
                // reset to 0.
                if (old > 0 && mPullY < 0 || old < 0 && mPullY > 0
                        || mPullY > 0 && !mCanPullDown || mPullY < 0 && !mCanPullUp) {
                    mPullY = 0;
                }
                if (mPullY > 0) {
                    // At density 2 the trigger is 120px, reached after a further 240px drag.
                    mState = mPullY >= mTrigger ? RELEASE_TO_REFRESH : INIT;
                    mHeader.setText(mState == RELEASE_TO_REFRESH ? R.string.uikit_release_to_refresh : R.string.uikit_pull_to_refresh);
                } else if (mPullY < 0) {
                    mState = -mPullY >= mTrigger ? RELEASE_TO_LOAD : INIT;
                    // Footer text is left alone after setNomoreMessage so the "no more" text
                    // stays.
                    if (!mNoMore) {
                        mFooter.setText(mState == RELEASE_TO_LOAD ? R.string.uikit_release_to_load : R.string.uikit_pullup_to_load);
                    }
                } else {
                    mState = INIT;
                }
                applyPull();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
        }
        // Consumes all events so the rest of the gesture keeps arriving here.
        return true;
    }

    private void release() {
        if (mState == RELEASE_TO_REFRESH) {
            mState = REFRESHING;
            // Content is held one trigger height down, keeping the header in view while
            // refreshing.
            mPullY = mTrigger;
            mHeader.setText(R.string.uikit_refreshing);
            applyPull();
            if (mListener != null) {
                mListener.onRefresh(this);
            }
        } else if (mState == RELEASE_TO_LOAD) {
            mState = LOADING;
            mPullY = -mTrigger;
            if (!mNoMore) {
                mFooter.setText(R.string.uikit_loading);
            }
            applyPull();
            if (mListener != null) {
                mListener.onLoadMore(this);
            }
        } else if (mState == INIT) {
            // A short pull snaps straight back with no animation.
            mPullY = 0;
            applyPull();
        }
    }

    private void applyPull() {
        // Guard for calls before inflation ends, when there is no content yet.
        if (mContent == null) {
            return;
        }
        // Header and footer stay one trigger height beyond the content's edges.
        mContent.setTranslationY(mPullY);
        mHeader.setTranslationY(mPullY - mTrigger);
        mFooter.setTranslationY(mPullY + mTrigger);
    }

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }
}
