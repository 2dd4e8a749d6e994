/*
 * Reports the current selection together with the previously selected position.
 */
package com.galdanix.main.fragments;

import java.util.List;

public interface IAdapterSelectedChangeListener<T> {

    void onSelected(List<T> selectData, int oldPosition);
}
