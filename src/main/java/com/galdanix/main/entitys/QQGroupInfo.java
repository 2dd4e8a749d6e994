/*
 * Carries a group's name, number and key as plain strings, with getters and setters and no checks
 * or derived values.
 */
package com.galdanix.main.entitys;

public class QQGroupInfo {
    private String Name;
    private String QQNo;
    private String Key;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getQQNo() {
        return QQNo;
    }

    public void setQQNo(String QQNo) {
        this.QQNo = QQNo;
    }

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }
}
