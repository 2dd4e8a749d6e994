/*
 * Declares a generic callback that receives one value of type T.
 */
package com.galdanix.main.utils;

public interface DataCallBack<T> {
    void onCallBack(T data);
}
