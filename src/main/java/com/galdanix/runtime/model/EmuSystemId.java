/*
 * Identifies emulated systems, each with a display name: PS gives "PS1" through the string
 * constructor, while FC, using the other constructor, gives its constant name "FC".
 */
package com.galdanix.runtime.model;

public enum EmuSystemId {
    ARCADE("街机"),
    FC,
    SFC,
    MD,
    GBC,
    GBA,
    N64,
    PSP,
    PS2,
    NDS,
    WSC,
    SS,
    DC,
    PS("PS1"),
    PCE,
    CITRA("3DS"),
    WII,
    NGC,
    JAVA,
    DOS;

    private String customName;

    public String getCustomName() {
        return customName;
    }

    EmuSystemId(String customName) {
        this.customName = customName;
    }

    EmuSystemId() {
        this.customName = name();
    }
}
