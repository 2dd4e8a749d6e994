package com.galdanix.main.views.datepicker;

import java.util.List;

/**
 * Wheel adapter over a list. It implements the raw WheelAdapter so that indexOf takes any object
 * and subclasses can override it with their own matching.
 */
@SuppressWarnings("rawtypes")
public class ArrayWheelAdapter<T> implements WheelAdapter {
    private final List<T> items;

    public ArrayWheelAdapter(List<T> items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Returns null for an index outside the list.
     */
    @Override
    public T getItem(int index) {
        if (items != null && index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    @Override
    public int indexOf(Object o) {
        return items == null ? -1 : items.indexOf(o);
    }
}
