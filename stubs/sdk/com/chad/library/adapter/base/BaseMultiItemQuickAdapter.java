// Stand-in for com.chad.library BaseRecyclerViewAdapterHelper v2 (not served): BaseMultiItemQuickAdapter, a BaseQuickAdapter whose rows use a layout chosen by each item's type.
package com.chad.library.adapter.base;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

/**
 * Adapter for items of several kinds. Each item's {@link MultiItemEntity#getItemType()} is the
 * view type of its row, and the row is inflated from the layout registered for that type with
 * {@link #addItemType}. {@code helper.getItemViewType()} in convert gives the item type back.
 */
public abstract class BaseMultiItemQuickAdapter<T extends MultiItemEntity, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

    /** View type of a data position that has no item (not expected in practice). */
    private static final int NO_ITEM_TYPE = -0xff;

    private final SparseIntArray layouts = new SparseIntArray();

    public BaseMultiItemQuickAdapter(@Nullable List<T> data) {
        super(0, data);
    }

    /**
     * Registers the row layout for items whose getItemType() returns the given type.
     */
    protected void addItemType(int type, @LayoutRes int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    protected int getDefItemViewType(int position) {
        T item = getItem(position);
        return item != null ? item.getItemType() : NO_ITEM_TYPE;
    }

    @Override
    protected K onCreateDefViewHolder(ViewGroup parent, int viewType) {
        int layoutResId = layouts.get(viewType, 0);
        if (layoutResId == 0) {
            throw new IllegalStateException(getClass().getName() + ": no layout added with addItemType for item type " + viewType);
        }
        return createBaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }
}
