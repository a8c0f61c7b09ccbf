/*
 * Drives a PullToRefreshLayout with synthetic touch events and checks its state and its callback
 * counts. setUp builds the layout in code with a PullableScrollView as content, runs
 * onFinishInflate by hand, sets counting listeners and attaches it to an activity. Each test
 * pulls, finishes where needed, and then advances the main looper one second to run the delayed
 * return to INIT.
 */
package com.renledex.xiangshui.common.views.pullRefresh;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.renledex.xiangshui.R;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * A pull past the trigger starts onRefresh / onLoadMore; a finish shows its result (DONE) and goes
 * back to INIT a moment later.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshLayoutTest {

    private PullToRefreshLayout mLayout;
    /**
     * JUnit makes a new instance for every test, so both counters start at zero each time.
     */
    private int mRefreshes;
    private int mLoads;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        mLayout = new PullToRefreshLayout(app);
        mLayout.addView(new PullableScrollView(app));
        // A layout built in code gets no onFinishInflate from an inflater, and the tests depend on
        // what it sets up, such as the footer read at child index 2.
        mLayout.onFinishInflate();
        mLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                mRefreshes++;
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                mLoads++;
            }
        });
        // Attached to a window, so its delayed posts run.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(mLayout);
    }

    @Test
    public void refreshFinishShowsTheResultThenReturnsToInit() {
        // A positive dy drags down by 600 px, which reaches the refresh side and calls onRefresh
        // once.
        pull(600);
        assertEquals(PullToRefreshLayout.REFRESHING, mLayout.getState());
        assertEquals(1, mRefreshes);

        mLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
        assertEquals(PullToRefreshLayout.DONE, mLayout.getState());
        // Runs the posted return to INIT; one second of main-looper time is enough for it here.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(PullToRefreshLayout.INIT, mLayout.getState());
    }

    @Test
    public void loadmoreFinishAfterNoMoreSaysNoMore() {
        // A negative dy drags upward, which starts loading more instead of refreshing.
        pull(-600);
        assertEquals(PullToRefreshLayout.LOADING, mLayout.getState());
        assertEquals(1, mLoads);

        // The no-more flag is set before the finish, so the footer shows uikit_no_more when the
        // result appears.
        mLayout.setNomoreMessage();
        mLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
        assertEquals(PullToRefreshLayout.DONE, mLayout.getState());
        // Child 2 is cast to the footer TextView, so this depends on the layout's child order.
        TextView footer = (TextView) mLayout.getChildAt(2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.uikit_no_more), footer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(PullToRefreshLayout.INIT, mLayout.getState());
    }

    @Test
    public void noPullWhenRefreshIsOff() {
        // With refresh turned off, the whole drag is ignored: the state stays INIT and onRefresh
        // is never called.
        mLayout.setRefreshStatus(false);
        pull(600);
        assertEquals(PullToRefreshLayout.INIT, mLayout.getState());
        assertEquals(0, mRefreshes);
    }

    /**
     * A finger drag by dy (positive: down) through dispatchTouchEvent.
     */
    private void pull(float dy) {
        // The drag is DOWN at y 400, ten MOVE steps of dy/10, and UP at 400 + dy; for dy 600 the
        // moves are 460, 520 and so on up to 1000.
        send(MotionEvent.ACTION_DOWN, 400);
        for (int i = 1; i <= 10; i++) {
            send(MotionEvent.ACTION_MOVE, 400 + dy * i / 10);
        }
        send(MotionEvent.ACTION_UP, 400 + dy);
    }

    private void send(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x is fixed at 200 and the meta state at 0; the event is recycled once dispatch returns.
        MotionEvent event = MotionEvent.obtain(now, now, action, 200, y, 0);
        mLayout.dispatchTouchEvent(event);
        event.recycle();
    }
}
