/*
 * Holds one entry of a settings list, with its key, current value, candidate values, title and
 * description. As a MultiItemEntity it reports type as its item type, so a multi-item list adapter
 * can pick a row layout per entry, while valueType separately marks the value as string or float.
 * The unzip and isShow flags are UI state that default to true. Equality and hashing use only key,
 * so entries collapse by key in sets and maps.
 */
package com.galdanix.core.entitys;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.Objects;

public class CoreSettingBean implements MultiItemEntity, Serializable {
    /**
     * These are the only two valueType values defined here. A bean built without a valueType
     * argument keeps VALUE_TYPE_STRING.
     */
    public static final int VALUE_TYPE_STRING = 31;
    public static final int VALUE_TYPE_FLOAT = 47;
    /**
     * Row kinds returned by getItemType. Values run from 1 to 7, so a bean with type 0 matches
     * none of these constants.
     */
    public static final int TYPE_BOOLEAN = 1;
    public static final int TYPE_LIST = 2;
    public static final int TYPE_RANGE = 3;
    public static final int TYPE_INSTALL = 4;
    public static final int TYPE_LIST_INI = 5;
    public static final int TYPE_RANGE_FLOAT = 6;
    public static final int TYPE_LIST_FLOAT = 7;
    //设置是否已经被展开的过，默认为已经展开
    private boolean unzip = true;
    //设置是否显示title
    private boolean isShow = true;
    private int valueType = VALUE_TYPE_STRING;
    private String title;
    /**
     * 字段类型
     */
    private int type;
    /**
     * 字段名
     */
    private String key;
    /**
     * 字段当前显示的值
     */
    private CoreValue value;
    /**
     * 备注，说明
     */
    private String desc;
    /**
     * 可选值
     */
    private CoreValue[] values;

    /**
     * Leaves valueType as string and isShow as true.
     */
    public CoreSettingBean(int type, String key, CoreValue value, String title, String desc, CoreValue[] values) {
        this.type = type;
        this.key = key;
        this.value = value;
        this.desc = desc;
        this.title = title;
        this.values = values;
    }


    /**
     * Same as the first constructor, but sets isShow.
     */
    public CoreSettingBean(int type, String key, CoreValue value, String title, String desc, boolean isShow, CoreValue[] values) {
        this.type = type;
        this.key = key;
        this.value = value;
        this.desc = desc;
        this.title = title;
        this.values = values;
        this.isShow = isShow;
    }

    /**
     * valueType comes before type, and both are int, so swapping the two arguments still compiles
     * and yields a wrong row kind.
     */
    public CoreSettingBean(int valueType, int type, String key, CoreValue value, String title, String desc, CoreValue[] values) {
        this.type = type;
        this.key = key;
        this.value = value;
        this.desc = desc;
        this.title = title;
        this.values = values;
        this.valueType = valueType;
    }

    /**
     * Sets every field except unzip. isShow comes last here, unlike the seven-argument constructor
     * above.
     */
    public CoreSettingBean(int valueType, int type, String key, CoreValue value, String title, String desc, CoreValue[] values, boolean isShow) {
        this.type = type;
        this.key = key;
        this.value = value;
        this.desc = desc;
        this.title = title;
        this.values = values;
        this.isShow = isShow;
        this.valueType = valueType;
    }

    public boolean isUnzip() {
        return unzip;
    }

    public void setUnzip(boolean unzip) {
        this.unzip = unzip;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public CoreValue getValue() {
        return value;
    }

    public void setValue(CoreValue value) {
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public CoreValue[] getValues() {
        return values;
    }

    public void setValues(CoreValue[] values) {
        this.values = values;
    }

    /**
     * Compares only key, so two beans with different values but the same key are equal. The
     * receiver's key must be non-null because key.equals is called on it.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CoreSettingBean that = (CoreSettingBean) obj;
        return key.equals(that.key);
    }

    /**
     * Hashes key alone, matching equals. Objects.hash tolerates a null key.
     */
    @Override
    public int hashCode() {
        return Objects.hash(key);
    }

    /**
     * The adapter's item type is the row kind in type, not valueType.
     */
    @Override
    public int getItemType() {
        return type;
    }
}
