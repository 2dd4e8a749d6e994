package com.galdanix.common.widgets.swiperecyclerview;

/**
 * Fills the menus of a row. Called with empty menus each time a row of viewType starts to swipe;
 * a direction whose menu stays empty cannot be swiped.
 */
public interface SwipeMenuCreator {
    /**
     * leftMenu is revealed by swiping right, rightMenu by swiping left.
     */
    void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType);
}
