package com.galdanix.main.views.datepicker;

/**
 * 滚轮适配器。
 */
public interface WheelAdapter<T> {
    /**
     * 获取总共几项。
     *
     * @return 返回总项数。
     */
    int getItemsCount();

    /**
     * 获取某项。
     *
     * @param index 项指示器。
     * @return 返回某项。
     */
    T getItem(int index);

    /**
     * 获取某项的索引。
     *
     * @param o 某项。
     * @return 返回某项的索引。-1表示没有。
     */
    int indexOf(T o);
}
