package com.galdanix.main;

/**
 * Hands one result back to the caller. A null value usually means "nothing", for example no core
 * was picked or no bitmap could be taken.
 */
public interface CommonCallback<T> {
    void onCall(T t);
}
