/*
 * Adds macro-key data to the base key properties: a value string plus consecutive, system-inner
 * and turbo switches. Equality and hash use only name and value, replacing the base rule of name,
 * source and key codes. Two macros with the same name and value are therefore equal even when
 * their key codes differ.
 */
package com.galdanix.virtualpad.db;

import java.util.Objects;

public class GameMacrosKeyProperties extends EmuKeyProperties {

    private boolean isConsecutiveKey;
    private boolean isSystemInnerKey;
    private boolean isTurboKey;
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isConsecutiveKey() {
        return isConsecutiveKey;
    }

    public void setConsecutiveKey(boolean consecutiveKey) {
        isConsecutiveKey = consecutiveKey;
    }

    public boolean isSystemInnerKey() {
        return isSystemInnerKey;
    }

    public void setSystemInnerKey(boolean systemInnerKey) {
        isSystemInnerKey = systemInnerKey;
    }

    public boolean isTurboKey() {
        return isTurboKey;
    }

    public void setTurboKey(boolean turboKey) {
        isTurboKey = turboKey;
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof GameMacrosKeyProperties)) {
            return false;
        }

        var other = (GameMacrosKeyProperties) obj;

        return other.value.equals(value) && getName().equals(other.getName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), value);
    }
}
