/*
 * Checks that WheelView reports item values rather than indexes, both through getCurrentItem and
 * through the listener at the end of a drag, while setCurrentItem takes an index. Each test gets a
 * new WheelView from the field, sets a NumericWheelAdapter and an index, and then reads the value.
 * The drag test puts the wheel in a parent, measures it and lays it out before sending touches
 * straight to onTouchEvent.
 */
package com.renledex.xiangshui.common.views.replaceWheelView;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * getCurrentItem and the listener give the item's value; setCurrentItem takes an index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WheelViewTest {

    /**
     * JUnit makes a new instance for every test, so each test starts with its own wheel.
     */
    private final WheelView mWheel = new WheelView(RuntimeEnvironment.getApplication());

    @Test
    public void currentItemIsTheValueAtTheIndex() {
        // With the range 1..12, index 2 maps to the value 3.
        mWheel.setAdapter(new NumericWheelAdapter(1, 12));
        mWheel.setCurrentItem(2);
        assertEquals(3, mWheel.getCurrentItem());

        // With the array {5, 10, 15}, index 1 maps to the value 10.
        mWheel.setAdapter(new NumericWheelAdapter(new int[]{5, 10, 15}, 0));
        mWheel.setCurrentItem(1);
        assertEquals(10, mWheel.getCurrentItem());
    }

    @Test
    public void indexSetBeforeTheAdapterIsKept() {
        // The index is set while there is no adapter and applies once one arrives: index 1 of
        // {10000, 10001} gives 10001.
        mWheel.setCurrentItem(1);
        mWheel.setAdapter(new NumericWheelAdapter(new int[]{10000, 10001}, 0));
        assertEquals(10001, mWheel.getCurrentItem());
    }

    @Test
    public void listenerGetsTheValueWhenADragEnds() {
        final int[] selected = {-1};
        mWheel.setAdapter(new NumericWheelAdapter(15, 30));
        mWheel.setCurrentItem(0);
        mWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int value) {
                selected[0] = value;
            }
        });
        // Measured with an unspecified spec and laid out 200 px wide, so the wheel has a size
        // before it handles touches.
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(mWheel);
        mWheel.measure(0, 0);
        mWheel.layout(0, 0, 200, mWheel.getMeasuredHeight());
        // One item is twice the text size (20sp); dragging up by a little more than one item
        // moves one item on.
        float item = 40 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().scaledDensity;
        // At a scaled density of 1 an item is 40 px, so the finger goes from 300 to 252, and the
        // value moves from 15 to 16.
        touch(MotionEvent.ACTION_DOWN, 300);
        touch(MotionEvent.ACTION_MOVE, 300 - item * 1.2f);
        touch(MotionEvent.ACTION_UP, 300 - item * 1.2f);
        assertEquals(16, selected[0]);
        assertEquals(16, mWheel.getCurrentItem());
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 50, y, 0);
        // Sent straight to onTouchEvent, which skips the parent's dispatch.
        mWheel.onTouchEvent(event);
        event.recycle();
    }
}
