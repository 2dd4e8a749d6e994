/*
 * Receives a new macro key's consecutive flag, label text and key value.
 */
package com.galdanix.main.fragments.game;

public interface IMacroKeySetCallback {
    // 添加自定义组合键回调
    void onAddMacroKey(boolean consecutiveKey, String keyText, String macroKey);
}
