/*
 * Serializable listener that is told when the key theme changes.
 */
package com.galdanix.main.fragments.game;

import java.io.Serializable;

public interface IKeyThemeSetListener extends Serializable {
    void onKeyThemeChange();
}
