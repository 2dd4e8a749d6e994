/*
 * Describes a custom on-screen key: its label, the command it sends, and whether it repeats as a
 * rapid-fire key. It can travel both as a Serializable and as a Parcelable. writeToParcel,
 * readFromParcel and the Parcel constructor must keep the same field order.
 */
package com.galdanix.main.entitys;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CustomKeyEntity implements Serializable, Parcelable{
    /**
     * 是否是连点键
     */
    public boolean isConsecutiveKey;
    /**
     * 按键文字说明
     */
    public String name;
    /**
     * 按键命令
     */
    public String cmd;

    public CustomKeyEntity(boolean isConsecutiveKey, String name, String cmd) {
        this.isConsecutiveKey = isConsecutiveKey;
        this.name = name;
        this.cmd = cmd;
    }

    public CustomKeyEntity(){

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is stored as one byte, 1 or 0, because it comes before the two strings in
        // the parcel.
        dest.writeByte(isConsecutiveKey?(byte) 1:(byte) 0);
        dest.writeString(name);
        dest.writeString(cmd);
    }

    public void readFromParcel(Parcel source) {
        // Any nonzero byte reads back as true, so only 0 gives false.
        isConsecutiveKey = source.readByte() != 0;
        name = source.readString();
        cmd = source.readString();
    }

    protected CustomKeyEntity(Parcel in) {
        isConsecutiveKey = in.readByte() != 0;
        name = in.readString();
        cmd = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild instances, and arrays of them, from a Parcel through the
     * protected constructor.
     */
    public static final Parcelable.Creator<CustomKeyEntity> CREATOR = new Parcelable.Creator<CustomKeyEntity>() {
        @Override
        public CustomKeyEntity createFromParcel(Parcel source) {
            return new CustomKeyEntity(source);
        }

        @Override
        public CustomKeyEntity[] newArray(int size) {
            return new CustomKeyEntity[size];
        }
    };
}
