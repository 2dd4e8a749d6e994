/*
 * Menu navigation contract: open fragment with callback, go back, close.
 */
package com.galdanix.main.fragments.game;

public interface IMenuListener<T> {
    void startWithCallBack(T fragment);

    void doBack();

    void closeMenu();
}
