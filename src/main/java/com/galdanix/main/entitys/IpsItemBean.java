package com.galdanix.main.entitys;

/**
 * One FBNeo IPS patch of a ROM: the display name read from its .dat file, the .dat path, and
 * whether it is applied. Stored per ROM as JSON by IpsConfigUtils.
 */
public class IpsItemBean {
    private String name;
    private String path;
    private boolean enable;

    public IpsItemBean(String name, String path, boolean enable) {
        this.name = name;
        this.path = path;
        this.enable = enable;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
