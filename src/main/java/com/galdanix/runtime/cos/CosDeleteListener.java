/*
 * Callback contract for a delete: a boolean result or a failure.
 */
package com.galdanix.runtime.cos;

public interface CosDeleteListener {
    void onSuccess(boolean result);

    void onFail();
}
