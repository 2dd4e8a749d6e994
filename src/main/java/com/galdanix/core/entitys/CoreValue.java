/*
 * Represents one value or option of a setting. key holds the stored value, desc the text to
 * display and hint an extra note; both display getters fall back to key when desc is null or
 * empty.
 */
package com.galdanix.core.entitys;

import android.text.TextUtils;

import java.io.Serializable;

public class CoreValue implements Serializable {

    public CoreValue() {
    }

    public CoreValue(String key) {
        this.key = key;
    }

    public CoreValue(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public CoreValue(String key, String desc, String hint) {
        this.key = key;
        this.desc = desc;
        this.hint = hint;
    }


    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    private String hint;

    private String key;
    //决定显示的地方显示什么，为空则显示key
    private String desc;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * For example, key "1" with desc "" returns "1". Any non-empty desc is returned as is.
     */
    public String getDesc() {
        if (TextUtils.isEmpty(desc)) {
            return key;
        }
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Applies the same fallback as getDesc to produce the picker's display text.
     */
    public String getPickerViewText() {
        if (TextUtils.isEmpty(desc)) {
            return key;
        }
        return desc;
    }
}
