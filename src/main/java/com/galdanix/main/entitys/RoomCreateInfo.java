/*
 * Carries the settings for creating a room: its name, its password and whether players may join
 * while a game is running. These form an immutable value that can pass between Android components
 * as a Parcel or through Java serialization.
 */
package com.galdanix.main.entitys;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class RoomCreateInfo implements Serializable, Parcelable {

    private final String roomName;
    private final String password;
    private final boolean allowJoinOnRunning;

    public RoomCreateInfo(String roomName, String password, boolean allowJoinOnRunning) {
        this.roomName = roomName;
        this.password = password;
        this.allowJoinOnRunning = allowJoinOnRunning;
    }

    /**
     * Reads roomName, then password, then the flag as one byte, matching writeToParcel's order;
     * any non-zero byte means true.
     */
    protected RoomCreateInfo(Parcel in) {
        roomName = in.readString();
        password = in.readString();
        allowJoinOnRunning = in.readByte() != 0;
    }

    public static final Creator<RoomCreateInfo> CREATOR = new Creator<RoomCreateInfo>() {
        @Override
        public RoomCreateInfo createFromParcel(Parcel in) {
            return new RoomCreateInfo(in);
        }

        @Override
        public RoomCreateInfo[] newArray(int size) {
            return new RoomCreateInfo[size];
        }
    };

    public String getRoomName() {
        return roomName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isAllowJoinOnRunning() {
        return allowJoinOnRunning;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(roomName);
        parcel.writeString(password);
        // The flag goes last as a single byte, 1 for true and 0 for false, which is what the
        // Parcel constructor reads.
        parcel.writeByte((byte) (allowJoinOnRunning ? 1 : 0));
    }
}
