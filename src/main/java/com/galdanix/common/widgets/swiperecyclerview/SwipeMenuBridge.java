package com.galdanix.common.widgets.swiperecyclerview;

/**
 * Handed to OnItemMenuClickListener for one click: which menu and button were clicked, and a way
 * to close the open menu.
 */
public class SwipeMenuBridge {

    private final SwipeRecyclerView mRecyclerView;
    private final int mDirection;
    private final int mPosition;

    SwipeMenuBridge(SwipeRecyclerView recyclerView, int direction, int position) {
        this.mRecyclerView = recyclerView;
        this.mDirection = direction;
        this.mPosition = position;
    }

    /**
     * SwipeRecyclerView.LEFT_DIRECTION or SwipeRecyclerView.RIGHT_DIRECTION.
     */
    public int getDirection() {
        return mDirection;
    }

    /**
     * The index of the clicked button in its menu, in the order the buttons were added.
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * Slides the row back over its menu.
     */
    public void closeMenu() {
        mRecyclerView.smoothCloseMenu();
    }
}
