/*
 * Describes one key mapping: a display name, a type taken from the three KEY_TYPE constants, an
 * int relKey and source, and a list of KeyEntity rows, each giving a key code plus keyboard and
 * mouse flags. Both classes can travel through Java serialization or an Android Parcel. The parcel
 * path writes and reads fields in a fixed order. The outer writeTypedList hands each row to
 * KeyEntity.writeToParcel, and rows are rebuilt through KeyEntity.CREATOR. shortName is derived
 * only in the two value constructors and is not carried by the parcel.
 */
package com.galdanix.main.entitys;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 按键映射对象
 */
public class KeyMapperEntity implements Serializable, Parcelable {
    /**
     * 基础键
     */
    public static final int KEY_TYPE_BASE = 1;
    /**
     * 自定义键
     */
    public static final int KEY_TYPE_CUSTOM = 2;
    /**
     * 输出型按键
     */
    public static final int KEY_TYPE_OPERATION = 3;
    /**
     * 显示名称
     */
    private String displayName;

    /**
     * 短名字
     */
    private String shortName;
    /**
     * 按键类型
     */
    private int keyType = KEY_TYPE_BASE;
    private int relKey;
    /**
     * 键盘映射列表
     */
    private List<KeyEntity> mappingKey;

    private int source;

    public KeyMapperEntity() {
    }

    /**
     * Varargs rows are copied into a fresh ArrayList, so a null or empty argument still leaves an
     * empty, non-null list. shortName is the text before the first "(": for "Start(S)" indexOf
     * returns 5 and shortName is "Start". With no "(", or a "(" at index 0, it stays null.
     * displayName must not be null, since indexOf is called on it.
     */
    public KeyMapperEntity(int source, int keyType, String displayName, int relKey, KeyEntity... mappingKey) {
        this.mappingKey = new ArrayList<>();
        this.displayName = displayName;
        this.relKey = relKey;
        if (mappingKey != null && mappingKey.length > 0)
            this.mappingKey.addAll(Arrays.asList(mappingKey));
        this.source = source;
        this.keyType = keyType;
        int idx = displayName.indexOf("(");
        if (idx > 0)
            shortName = displayName.substring(0, idx);
    }

    /**
     * Same as the constructor above, except that keyType is fixed to KEY_TYPE_BASE.
     */
    public KeyMapperEntity(int source, String displayName, int relKey, KeyEntity... mappingKey) {
        this.mappingKey = new ArrayList<>();
        this.displayName = displayName;
        this.relKey = relKey;
        if (mappingKey != null && mappingKey.length > 0)
            this.mappingKey.addAll(Arrays.asList(mappingKey));
        this.source = source;
        this.keyType = KEY_TYPE_BASE;
        int idx = displayName.indexOf("(");
        if (idx > 0)
            shortName = displayName.substring(0, idx);
    }

    /**
     * Reads displayName, relKey, the row list, source and keyType in exactly the order
     * writeToParcel writes them, so a change to one side must be made to the other. shortName is
     * not read, so it is null on objects built here.
     */
    protected KeyMapperEntity(Parcel in) {
        this.displayName = in.readString();
        this.relKey = in.readInt();
        this.mappingKey = in.createTypedArrayList(KeyEntity.CREATOR);
        this.source = in.readInt();
        this.keyType = in.readInt();
    }

    public String getShortName() {
        return shortName;
    }

    public int getKeyType() {
        return keyType;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getRelKey() {
        return relKey;
    }

    public void setRelKey(int relKey) {
        this.relKey = relKey;
    }

    /**
     * Returns the stored list itself, so callers that add or remove rows change this mapping
     * directly.
     */
    public List<KeyEntity> getMappingKey() {
        return mappingKey;
    }

    public void setMappingKey(List<KeyEntity> mappingKey) {
        this.mappingKey = mappingKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.displayName);
        dest.writeInt(this.relKey);
        // Each row is written by KeyEntity.writeToParcel. A null list is written as a null marker
        // and comes back null from createTypedArrayList.
        dest.writeTypedList(this.mappingKey);
        dest.writeInt(this.source);
        dest.writeInt(this.keyType);
    }

    /**
     * Refills an existing instance in the same field order as the Parcel constructor; shortName is
     * left as it was.
     */
    public void readFromParcel(Parcel source) {
        this.displayName = source.readString();
        this.relKey = source.readInt();
        this.mappingKey = source.createTypedArrayList(KeyEntity.CREATOR);
        this.source = source.readInt();
        this.keyType = source.readInt();
    }

    public static final Creator<KeyMapperEntity> CREATOR = new Creator<KeyMapperEntity>() {
        @Override
        public KeyMapperEntity createFromParcel(Parcel source) {
            return new KeyMapperEntity(source);
        }

        @Override
        public KeyMapperEntity[] newArray(int size) {
            return new KeyMapperEntity[size];
        }
    };

    /**
     * 键盘映射明细对象
     */
    public static class KeyEntity implements Serializable, Parcelable {
        /**
         * 映射ID
         */
        int mappingKey;
        /**
         * 是否键盘按键
         */
        boolean isKey;
        /**
         * 是否是鼠标按键
         */
        boolean isMouse = false;
        /**
         * 按键键码
         */
        int value;

        public KeyEntity() {
        }

        /**
         * Reads mappingKey, isKey as one byte, value, then isMouse as one byte, matching writeToParcel below.
         */
        public KeyEntity(Parcel in) {
            this.mappingKey = in.readInt();
            this.isKey = in.readByte() != 0;
            this.value = in.readInt();
            this.isMouse = in.readByte() != 0;
        }

        /**
         * Builds a row that is never a mouse button; use the four-argument form to set isMouse.
         */
        public KeyEntity(int mappingKey, boolean isKey, int value) {
            this.mappingKey = mappingKey;
            this.isKey = isKey;
            this.value = value;
            this.isMouse = false;
        }

        public KeyEntity(int mappingKey, boolean isKey, int value, boolean isMouse) {
            this.mappingKey = mappingKey;
            this.isKey = isKey;
            this.value = value;
            this.isMouse = isMouse;
        }

        public int getMappingKey() {
            return mappingKey;
        }

        public void setMappingKey(int mappingKey) {
            this.mappingKey = mappingKey;
        }

        public boolean isKey() {
            return isKey;
        }

        public boolean isMouse() {
            return isMouse;
        }

        public void setMouse(boolean mouse) {
            isMouse = mouse;
        }

        public void setKey(boolean key) {
            isKey = key;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.mappingKey);
            // Each boolean travels as one byte, 1 for true and 0 for false; the readers treat any
            // non-zero byte as true.
            dest.writeByte(this.isKey ? (byte) 1 : (byte) 0);
            dest.writeInt(this.value);
            dest.writeByte(this.isMouse ? (byte) 1 : (byte) 0);
        }

        /**
         * Mirrors the Parcel constructor, reading in writeToParcel's order so an existing row can
         * be refilled.
         */
        public void readFromParcel(Parcel source) {
            this.mappingKey = source.readInt();
            this.isKey = source.readByte() != 0;
            this.value = source.readInt();
            this.isMouse = source.readByte() != 0;
        }

        /**
         * The outer class's createTypedArrayList uses this to rebuild each row.
         */
        public static final Creator<KeyEntity> CREATOR = new Creator<KeyEntity>() {
            @Override
            public KeyEntity createFromParcel(Parcel source) {
                return new KeyEntity(source);
            }

            @Override
            public KeyEntity[] newArray(int size) {
                return new KeyEntity[size];
            }
        };
    }
}
