/*
 * A ListView that is its own scroll listener and keeps a text footer whose message follows a load
 * cycle. Stopping idle at the last row calls the registered task, and setNomoreMessage ends the
 * cycle. mLoading and mNoMore gate new loads, so the caller must call setNomoreMessage after each
 * onUpdateStart, or no further load starts.
 */
package com.renledex.xiangshui.mine.views.pull2refressview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.xiangshui.R;

/**
 * 可上拉加载的列表：滚到底部停下时开始加载，直到 setNomoreMessage 告知结果。
 * While "no more" is shown, reaching the bottom starts nothing.
 */
public class RefreshableListView extends ListView implements AbsListView.OnScrollListener {

    private TextView mFooter;
    private boolean mLoading;
    private boolean mNoMore;
    private OnPullUpUpdateTask mTask;

    public RefreshableListView(Context context) {
        this(context, null);
    }

    public RefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 15 dp to pixels; at density 2.0 this gives 30 px of padding above and below the
        // text.
        int pad = (int) (15 * getResources().getDisplayMetrics().density);
        mFooter = new TextView(context);
        mFooter.setGravity(Gravity.CENTER);
        mFooter.setPadding(0, pad, 0, pad);
        mFooter.setTextColor(0xB3FFFFFF);
        mFooter.setText(R.string.uikit_pullup_to_load);
        // Passing false makes the footer non-selectable. The footer counts in getCount, so the
        // last visible position equals getCount() - 1 only once the footer itself is on screen.
        addFooterView(mFooter, null, false);
        setOnScrollListener(this);
    }

    public void setOnPullUpUpdateTask(OnPullUpUpdateTask task) {
        mTask = task;
    }

    /**
     * Ends a running load; true shows "no more" and stops further loads.
     */
    public void setNomoreMessage(boolean noMore) {
        mLoading = false;
        mNoMore = noMore;
        mFooter.setText(noMore ? R.string.uikit_no_more : R.string.uikit_pullup_to_load);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
                && !mLoading && !mNoMore && mTask != null) {
            // Set before calling the task, so another idle event during the load does not start a
            // second one.
            mLoading = true;
            mFooter.setText(R.string.uikit_loading);
            mTask.onUpdateStart();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface OnPullUpUpdateTask {
        void onUpdateStart();
    }
}
