/*
 * Turns a ListView into a list whose rows slide left to show a row of buttons. setAdapter wraps
 * the caller's adapter in MenuAdapter, which puts each row view inside a MenuLayout holding that
 * row's menu. dispatchTouchEvent decides for each gesture whether it is a horizontal swipe and, if
 * so, drives the touched MenuLayout itself and cancels the gesture for the list. mOpenView names
 * the single row whose menu is open, and open, close and reset keep it and the static status flag
 * in step.
 */
package com.renledex.xiangshui.common.views.medicaSwipeMenuListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * 可左滑出菜单的列表。
 * Each row is wrapped in a MenuLayout that holds the adapter's view and the menu built by the
 * SwipeMenuCreator. Only one row is open at a time. setTouchState(0) during onSwipeStart or
 * onSwipeMoving stops the current swipe.
 */
public class MedicaSwipMenuListView extends ListView {

    /**
     * True while a row's menu is open. Shared by every list, so screens reset it when they leave.
     */
    public static boolean status;

    /**
     * Gesture direction, unknown until the finger passes the touch slop; Y leaves the gesture to
     * the list as a scroll, X makes it a row swipe.
     */
    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_X = 1;
    private static final int TOUCH_STATE_Y = 2;

    private int mTouchState = TOUCH_STATE_NONE;
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mTouchPosition = -1;
    /**
     * Set once a gesture is taken over, by a swipe or by a down that closed another row, so the
     * list gets none of its remaining events.
     */
    private boolean mSkipGesture;
    /**
     * True from the move that starts a swipe until ACTION_UP or ACTION_CANCEL.
     */
    private boolean mSwiping;
    private MenuLayout mTouchView;
    private MenuLayout mOpenView;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mMenuItemClickListener;
    private OnSwipeListener mSwipeListener;

    public MedicaSwipMenuListView(Context context) {
        this(context, null);
    }

    public MedicaSwipMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mSwipeListener = listener;
    }

    public void setTouchState(int state) {
        mTouchState = state;
    }

    public void smoothCloseMenu() {
        if (mOpenView != null) {
            mOpenView.close();
        }
    }

    public void smoothOpenMenu(int position) {
        // Works only for a row on screen; for any other position getChildAt gives null and nothing
        // opens.
        View view = getChildAt(position - getFirstVisiblePosition());
        if (view instanceof MenuLayout) {
            ((MenuLayout) view).open();
        }
    }

    /**
     * Swipes are followed here, before the rows see the events. Once a swipe starts, the list and
     * its rows get a cancel and nothing more of that gesture. A touch that closes another row's
     * open menu does nothing else.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTouchState = TOUCH_STATE_NONE;
                mSkipGesture = false;
                // pointToPosition gives -1 when no row is hit; getChildAt then returns null, so
                // mTouchView is null and no swipe can start in this gesture.
                mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
                View view = getChildAt(mTouchPosition - getFirstVisiblePosition());
                mTouchView = view instanceof MenuLayout ? (MenuLayout) view : null;
                // A down on the open row itself is let through, so that row can be dragged shut.
                if (mOpenView != null && mOpenView != mTouchView) {
                    mOpenView.close();
                    mSkipGesture = true;
                    // Returning without calling super keeps this down from the list entirely.
                    return true;
                }
                if (mSwipeListener != null) {
                    mSwipeListener.onSwipePre(mTouchPosition);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (mSwiping) {
                    // dx is the total since the down, and swipe adds it to the row's rest
                    // position.
                    mTouchView.swipe(dx);
                    return true;
                }
                if (mSkipGesture) {
                    return true;
                }
                if (mTouchState == TOUCH_STATE_NONE && mTouchView != null) {
                    // Vertical movement is checked first, so when both axes pass the slop on the
                    // same event the gesture becomes a scroll.
                    if (Math.abs(dy) > mTouchSlop) {
                        mTouchState = TOUCH_STATE_Y;
                    } else if (Math.abs(dx) > mTouchSlop) {
                        mTouchState = TOUCH_STATE_X;
                        if (mSwipeListener != null) {
                            mSwipeListener.onSwipeStart(mTouchPosition);
                        }
                    }
                }
                // The state is read again after onSwipeStart, so a listener that set
                // TOUCH_STATE_NONE there skips onSwipeMoving and the swipe.
                if (mTouchState == TOUCH_STATE_X && mSwipeListener != null) {
                    mSwipeListener.onSwipeMoving(mTouchPosition);
                }
                if (mTouchState == TOUCH_STATE_X) {
                    mTouchView.swipe(dx);
                    // The list and its pressed row get a copy of this event turned into
                    // ACTION_CANCEL, so they drop the press, long press and scroll; the copy is
                    // recycled once dispatched.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    mSkipGesture = true;
                    mSwiping = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    // settle picks open or close from where the finger left the row.
                    mTouchView.settle();
                    if (mSwipeListener != null) {
                        mSwipeListener.onSwipeEnd(mTouchPosition);
                    }
                }
                mTouchState = TOUCH_STATE_NONE;
                // A taken-over gesture ends here, so no click reaches the row.
                if (mSkipGesture) {
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A row: the adapter's view on top and the menu to its right, both moved together.
     */
    class MenuLayout extends FrameLayout {

        /**
         * The adapter's row view, kept at child index 0 so the menu is drawn over it.
         */
        View mContent;
        LinearLayout mMenuView;
        SwipeMenu mMenu;
        int mPosition;
        /**
         * Sum of the item widths in pixels; every translation is clamped to this range.
         */
        private int mMenuWidth;
        private boolean mOpen;

        /**
         * Each row builds its own SwipeMenu through the creator, once, when the row is made; a
         * recycled row keeps the menu it was built with.
         */
        MenuLayout(Context context, View content) {
            super(context);
            mMenu = new SwipeMenu(context);
            if (mMenuCreator != null) {
                mMenuCreator.create(mMenu);
            }
            mMenuView = new LinearLayout(context);
            List<SwipeMenuItem> items = mMenu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                SwipeMenuItem item = items.get(i);
                TextView tv = new TextView(context);
                tv.setGravity(Gravity.CENTER);
                tv.setText(item.getTitle());
                tv.setTextColor(item.getTitleColor());
                if (item.getTitleSize() > 0) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                }
                tv.setBackground(item.getBackground());
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A listener returning true keeps the menu open; false, or no listener,
                        // closes it. mPosition is read at click time, so it matches the row's
                        // current item after recycling.
                        if (mMenuItemClickListener == null
                                || !mMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index)) {
                            close();
                        }
                    }
                });
                mMenuView.addView(tv, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
                mMenuWidth += item.getWidth();
            }
            addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
            setContent(content);
            moveTo(0);
        }

        void setContent(View content) {
            if (mContent == content) {
                return;
            }
            if (mContent != null) {
                removeView(mContent);
            }
            mContent = content;
            addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        private void moveTo(float x) {
            // Clamps x into [-mMenuWidth, 0]; with a 200px menu, x = -80 puts the content at -80
            // and the menu at 120, so the menu's left edge stays on the content's right edge.
            x = Math.max(-mMenuWidth, Math.min(0, x));
            mContent.setTranslationX(x);
            mMenuView.setTranslationX(mMenuWidth + x);
        }

        void swipe(float dx) {
            // An open row starts from -mMenuWidth, so with a 200px menu a drag of +50 moves it to
            // -150.
            moveTo((mOpen ? -mMenuWidth : 0) + dx);
        }

        void settle() {
            // More than half the menu showing opens it: with 200px, -120 opens and -90 closes.
            if (-mContent.getTranslationX() > mMenuWidth / 2f) {
                open();
            } else {
                close();
            }
        }

        void open() {
            // Closes any other open row first, keeping at most one open.
            if (mOpenView != null && mOpenView != this) {
                mOpenView.close();
            }
            mOpen = true;
            mOpenView = this;
            status = true;
            mContent.animate().translationX(-mMenuWidth);
            mMenuView.animate().translationX(0);
        }

        void close() {
            mOpen = false;
            // mOpenView and status are cleared only when this row was the registered one, so
            // closing some other row leaves them alone.
            if (mOpenView == this) {
                mOpenView = null;
                status = false;
            }
            mContent.animate().translationX(0);
            mMenuView.animate().translationX(mMenuWidth);
        }

        /**
         * Called on recycle: stops running animations and jumps to closed with no animation, so
         * the new item does not inherit the old item's open state.
         */
        void reset() {
            if (mOpenView == this) {
                mOpenView = null;
                status = false;
            }
            mOpen = false;
            mContent.animate().cancel();
            mMenuView.animate().cancel();
            moveTo(0);
        }
    }

    /**
     * Wraps the caller's adapter so each row comes inside a MenuLayout.
     */
    private class MenuAdapter extends BaseAdapter {

        private ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the wrapped adapter, so the caller's notifyDataSetChanged reaches
            // the list.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuLayout row;
            // A recycled row hands its old content view back to the wrapped adapter as
            // convertView.
            if (convertView instanceof MenuLayout) {
                row = (MenuLayout) convertView;
                row.reset();
                row.setContent(mAdapter.getView(position, row.mContent, parent));
            } else {
                row = new MenuLayout(getContext(), mAdapter.getView(position, null, parent));
            }
            row.mPosition = position;
            return row;
        }
    }

    public interface OnMenuItemClickListener {
        /**
         * Return true to keep the menu open after the click.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        /**
         * Called on each down the list handles, with -1 when no row is under the finger, before it
         * is known whether a swipe follows.
         */
        void onSwipePre(int position);

        void onSwipeStart(int position);

        /**
         * Called once per swipe, right after onSwipeStart; later moves of the same swipe go
         * straight to the row.
         */
        void onSwipeMoving(int position);

        /**
         * Called on ACTION_UP or ACTION_CANCEL after a swipe, once the row has begun to open or
         * close.
         */
        void onSwipeEnd(int position);
    }
}
