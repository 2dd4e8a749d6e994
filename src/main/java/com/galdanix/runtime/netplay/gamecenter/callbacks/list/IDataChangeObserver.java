/*
 * Receives position-based notices after DataSetProcessProxy inserts, changes, removes or clears
 * list items.
 */
package com.galdanix.runtime.netplay.gamecenter.callbacks.list;

public interface IDataChangeObserver {
    void onItemRemoved(int position);
    void onItemRangeRemoved(int positionStart, int itemCount);
    void onItemChanged(int position);
    void onItemInserted(int position);
}
