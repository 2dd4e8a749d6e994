/*
 * Key entry for the macro editor, identified only by its key string. equals and hashCode depend on
 * key alone, and an entry with an empty or null key equals nothing, itself included. getItemType
 * returns 1 for such entries and 0 otherwise.
 */
package com.galdanix.main.dialogs;

import android.text.TextUtils;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class MacroKeyProperty implements MultiItemEntity {

    public String key;
    public String displayName;
    public int frameInterval = 2;

    public MacroKeyProperty() {
    }

    /**
     * frameInterval is not copied, so the copy starts at the default 2.
     */
    public MacroKeyProperty(MacroKeyProperty macroKeyProperty) {
        key = macroKeyProperty.key;
        displayName = macroKeyProperty.displayName;
    }

    public MacroKeyProperty(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof MacroKeyProperty) {
            MacroKeyProperty keyProperty = (MacroKeyProperty) obj;
            if (TextUtils.isEmpty(keyProperty.key) || TextUtils.isEmpty(key)) {
                return false;
            }
            return keyProperty.key.equals(key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public int getItemType() {
        return TextUtils.isEmpty(key) ? 1 : 0;
    }
}
