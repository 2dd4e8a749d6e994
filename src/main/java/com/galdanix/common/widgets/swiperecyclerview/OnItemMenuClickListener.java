package com.galdanix.common.widgets.swiperecyclerview;

/**
 * Reports a click on a swipe menu button.
 */
public interface OnItemMenuClickListener {
    /**
     * menuBridge tells which button (getPosition) of which menu (getDirection) was clicked and can
     * close the menu; adapterPosition is the row's index in the adapter's data (headers not
     * counted).
     */
    void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition);
}
