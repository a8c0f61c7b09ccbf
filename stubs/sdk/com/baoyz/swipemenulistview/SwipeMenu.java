// Stand-in for com.baoyz.swipemenulistview.SwipeMenu (the SwipeMenuListView library is not served
// by any registry): the buttons shown when a row of a SwipeMenuListView is swiped open.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
