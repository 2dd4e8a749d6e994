package com.galdanix.common.widgets.swiperecyclerview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons on one side of a row, laid out left to right in the order they are added.
 */
public class SwipeMenu {

    private final int direction;
    private final List<SwipeMenuItem> mSwipeMenuItems = new ArrayList<>(2);

    SwipeMenu(int direction) {
        this.direction = direction;
    }

    /**
     * SwipeRecyclerView.LEFT_DIRECTION or SwipeRecyclerView.RIGHT_DIRECTION.
     */
    public int getDirection() {
        return direction;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mSwipeMenuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return mSwipeMenuItems;
    }

    public boolean hasMenuItems() {
        return !mSwipeMenuItems.isEmpty();
    }

    /**
     * The sum of the button widths, in pixels.
     */
    int getWidth() {
        int width = 0;
        for (SwipeMenuItem item : mSwipeMenuItems) {
            width += item.getWidth();
        }
        return width;
    }
}
