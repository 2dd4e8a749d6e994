/*
 * Applies add, update, remove and clear requests to a list it shares with its creator, and reports
 * each applied change to an IDataChangeObserver by position. Each public method only posts a task
 * through ThreadManager.runOnMainThread. The null check, bounds check, list edit and notification
 * all run together inside that task, so indexes are checked against the list size when the task
 * runs, not when the method is called. Bad input is logged through PLogger and dropped, except
 * that an out-of-range insert index becomes an append.
 */
package com.galdanix.runtime.netplay.gamecenter.callbacks.list;

import com.galdanix.runtime.utils.PLogger;
import com.galdanix.runtime.utils.ThreadManager;

import java.util.List;

public class DataSetProcessProxy<T> {

    private static final String TAG = "DataSetProcessProxy";
    /**
     * The constructor stores this reference as given, so edits change the caller's own list that
     * the observer reads.
     */
    private final List<T> datas;
    private final IDataChangeObserver observer;

    public DataSetProcessProxy(List<T> datas, IDataChangeObserver observer) {
        this.datas = datas;
        this.observer = observer;
    }

    public void onAddData(final int position, final T data) {
        ThreadManager.getInstance().runOnMainThread(() -> {
            if (data == null) {
                PLogger.error(TAG, "onAddData received null data at index=" + position + " (skip add)");
                return;
            }
            int safeIndex = position;
            int size = datas.size();
            // The index may equal size, which inserts at the end. For example, size 3 with
            // position 7 or -1 becomes 3, and onItemInserted(3) is sent.
            if (safeIndex < 0 || safeIndex > size) {
                PLogger.warn(TAG, "onAddData index=" + safeIndex + " size=" + size + " -> append");
                safeIndex = size;
            }
            datas.add(safeIndex, data);
            observer.onItemInserted(safeIndex);
        });
    }

    public void onClearData() {
        ThreadManager.getInstance().runOnMainThread(() -> {
            int size = datas.size();
            // An empty list sends no range notice, so observers never receive a removal with a
            // count of zero.
            if (size == 0) {
                PLogger.debug(TAG, "onClearData size already 0, skip notify");
                return;
            }
            datas.clear();
            observer.onItemRangeRemoved(0, size);
        });
    }

    public void onUpdateData(final int position, final T data) {
        ThreadManager.getInstance().runOnMainThread(() -> {
            if (data == null) {
                PLogger.error(TAG, "onUpdateData received null data at index=" + position + " (skip update)");
                return;
            }
            int size = datas.size();
            // Unlike an insert, update and remove need an existing slot, so position must be below
            // size, and a bad index is dropped rather than clamped.
            if (position < 0 || position >= size) {
                PLogger.error(TAG, "onUpdateData invalid index=" + position + " size=" + size + " (skip)");
                return;
            }
            datas.set(position, data);
            observer.onItemChanged(position);
        });
    }

    public void onRemoveData(final int position) {
        ThreadManager.getInstance().runOnMainThread(() -> {
            int size = datas.size();
            if (position < 0 || position >= size) {
                PLogger.error(TAG, "onRemoveData invalid index=" + position + " size=" + size + " (skip)");
                return;
            }
            datas.remove(position);
            observer.onItemRemoved(position);
        });
    }
}
