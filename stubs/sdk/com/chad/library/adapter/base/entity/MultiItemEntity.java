// Stand-in for com.chad.library BaseRecyclerViewAdapterHelper v2 (not served): MultiItemEntity, an item that tells a BaseMultiItemQuickAdapter which row layout it uses.
package com.chad.library.adapter.base.entity;

/**
 * An item of a {@link com.chad.library.adapter.base.BaseMultiItemQuickAdapter}. The returned value
 * is used as the row view type and picks the layout registered with addItemType.
 */
public interface MultiItemEntity {

    int getItemType();
}
