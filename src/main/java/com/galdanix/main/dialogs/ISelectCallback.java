/*
 * A single-method callback that delivers one selected value of type T.
 */
package com.galdanix.main.dialogs;

public interface ISelectCallback<T> {
    void onSelected(T data);
}
