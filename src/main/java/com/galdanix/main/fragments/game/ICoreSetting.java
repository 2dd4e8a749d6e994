/*
 * One-method callback for signalling that some work has completed.
 */
package com.galdanix.main.fragments.game;

public interface ICoreSetting {
     void onComplete();
}
