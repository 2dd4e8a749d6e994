package com.galdanix.main.entitys;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * One row of a core's running settings. itemType picks the row layout (1 switch, 2 choice list,
 * 3 slider); settingType groups the rows, and index is the position of the value in the core's
 * native settings array.
 */
public class RunningSettingBean implements MultiItemEntity {
    private final int itemType;
    private final int settingType;
    private final String name;
    private final String desc;
    private final int index;
    /**
     * Switch: 0 or 1. Choice list: index into display. Slider: the percent value.
     */
    private int value;
    /**
     * Labels of a choice list, null for other row types.
     */
    private final String[] display;

    public RunningSettingBean(int itemType, int settingType, String name, String desc, int index, int value) {
        this(itemType, settingType, name, desc, index, value, null);
    }

    public RunningSettingBean(int itemType, int settingType, String name, String desc, int index, int value, String[] display) {
        this.itemType = itemType;
        this.settingType = settingType;
        this.name = name;
        this.desc = desc;
        this.index = index;
        this.value = value;
        this.display = display;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    public int getSettingType() {
        return settingType;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getIndex() {
        return index;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String[] getDisplay() {
        return display;
    }
}
