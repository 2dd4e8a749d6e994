/*
 * Callback that receives the chosen item position from a selection list.
 */
package com.galdanix.main.fragments.game;

public interface IGameCommonSelectFragment {
    //选择回调
    void onSelectCallback(int position);
}
