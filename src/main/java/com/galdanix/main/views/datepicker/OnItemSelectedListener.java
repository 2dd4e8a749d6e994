/*
 * Single-method callback, so the dialog passes one lambda to two wheels.
 */
package com.galdanix.main.views.datepicker;

/**
 * 滚轮选择监听。
 */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
