/*
 * Describes a player's card, made of a player id, a role and several name and path strings, and
 * carries it between Android components as a Parcelable. The Parcel layout is two ints followed by
 * four strings, written and read in the same order. Identity rests on the pair of instance name
 * and brief instance name; player id, role, base name and save path play no part in equals or
 * hashCode.
 */
package com.galdanix.runtime.netplay.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NPMameCard implements Parcelable{
    private int playerId;
    private int role;
    private String baseName;
    private String instanceName;
    private String briefInstanceName;
    private String savePath;

    public NPMameCard(int playerId, int role, String baseName, String instanceName, String briefInstanceName, String savePath) {
        this.playerId = playerId;
        this.role = role;
        this.baseName = baseName;
        this.instanceName = instanceName;
        this.briefInstanceName = briefInstanceName;
        this.savePath = savePath;
    }

    public int getPlayerId() {
        return playerId;
    }

    public int getRole() {
        return role;
    }

    public String getBaseName() {
        return baseName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getBriefInstanceName() {
        return briefInstanceName;
    }

    public String getSavePath() {
        return savePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with readFromParcel: two ints (playerId, role), then four strings
        // (baseName, instanceName, briefInstanceName, savePath).
        dest.writeInt(playerId);
        dest.writeInt(role);
        dest.writeString(baseName);
        dest.writeString(instanceName);
        dest.writeString(briefInstanceName);
        dest.writeString(savePath);
    }

    public static final Parcelable.Creator<NPMameCard> CREATOR = new Parcelable.Creator<NPMameCard>() {
        @Override
        public NPMameCard createFromParcel(Parcel source) {
            return new NPMameCard(source);
        }

        @Override
        public NPMameCard[] newArray(int size) {
            return new NPMameCard[size];
        }
    };

    /**
     * Reads back into this instance in the order writeToParcel wrote; changing one side without
     * the other shifts every later field.
     */
    public void readFromParcel(Parcel p) {
        playerId=p.readInt();
        role=p.readInt();
        baseName=p.readString();
        instanceName=p.readString();
        briefInstanceName=p.readString();
        savePath=p.readString();
    }

    public NPMameCard(Parcel p) {
        readFromParcel(p);
    }

    @Override
    public String toString() {
        return "NPMameCard(playerId=" + playerId +
                ", role=" + role +
                ", baseName='" + baseName + '\'' +
                ", instanceName='" + instanceName + '\'' +
                ", briefInstanceName='" + briefInstanceName + '\'' +
                ", savePath='" + savePath + '\'' +
                ')';
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof NPMameCard){
            return briefInstanceName.equals(((NPMameCard)obj).briefInstanceName) && instanceName.equals(((NPMameCard)obj).instanceName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals with the usual 31-multiplier formula, using 0 for
        // a null name, so equal cards share a hash.
        int result = briefInstanceName != null ? briefInstanceName.hashCode() : 0;
        return 31 * result + (instanceName != null ? instanceName.hashCode() : 0);
    }
}
