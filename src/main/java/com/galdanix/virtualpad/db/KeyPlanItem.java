package com.galdanix.virtualpad.db;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity(tableName = "key_plan")
public class KeyPlanItem  implements Parcelable ,Comparable<KeyPlanItem>, Serializable {
    /**
     * With autoGenerate, Room treats an id of 0 as unset and assigns a new id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @NonNull
        private  int id ;
    private String gameId;
    private String name ;
    // 0 custom plan ,1 default plan
    private boolean isDefault = false ;
    private String emuType;
    private  boolean isCurrent=false;
    private int groupType = 1;
    public KeyPlanItem() {
    }
    /**
     * Used by CREATOR; it fills the fields through readFromParcel in the same order that
     * writeToParcel wrote them.
     */
    protected KeyPlanItem(Parcel in) {
        readFromParcel(in);
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public String getEmuType() {
        return emuType;
    }

    public void setEmuType(String emuType) {
        this.emuType = emuType;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setCurrent(boolean current) {
        isCurrent = current;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The order here must match readFromParcel exactly, because Parcel values carry no names;
        // each boolean travels as one byte, 1 or 0.
        dest.writeInt(this.id);
        dest.writeString(this.gameId);
        dest.writeString(this.name);
        dest.writeByte(this.isDefault ? (byte) 1 : (byte) 0);
        dest.writeString(this.emuType);
        dest.writeByte(this.isCurrent ? (byte) 1 : (byte) 0);
        dest.writeInt(this.groupType);
    }
    public void readFromParcel(Parcel source) {
        this.id = source.readInt();
        this.gameId = source.readString();
        this.name = source.readString();
        this.isDefault = source.readByte() != 0;
        this.emuType = source.readString();
        this.isCurrent = source.readByte() != 0;
        this.groupType = source.readInt();
    }

    public static final Creator<KeyPlanItem> CREATOR = new Creator<KeyPlanItem>() {
        @Override
        public KeyPlanItem createFromParcel(Parcel source) {
            return new KeyPlanItem(source);
        }

        @Override
        public KeyPlanItem[] newArray(int size) {
            return new KeyPlanItem[size];
        }
    };

    @Override
    public int compareTo(KeyPlanItem o) {
        // gameId and name must be non-null on both plans, since equals is called on them directly.
        boolean thisIsDefaultGame =this.getGameId().equals("-1") ;
        boolean otherIsDefaultGame = o.getGameId().equals("-1");

        boolean thisIsDefaultName =this.getName().equals("default") ;
        boolean otherIsDefaultName = o.getName().equals("default");

        int thisId=this.getId() ;
        int otherId=o.getId() ;

        // A plan with gameId "-1" and name "default" sorts before every other plan. Next come the
        // other plans with gameId "-1", then everything else. For example, A (gameId "-1", name
        // "default", id 9), B (gameId "-1", name "x", id 2) and C (gameId "5", id 1) sort as A, B,
        // C.
        if(thisIsDefaultGame && thisIsDefaultName && !(otherIsDefaultGame && otherIsDefaultName)) {
            return  -1 ;
        }

        if(otherIsDefaultGame && otherIsDefaultName && !(thisIsDefaultGame && thisIsDefaultName)) {
            return 1 ;
        }
        if(thisIsDefaultGame && !otherIsDefaultGame) {
            return -1;
        }
        if(otherIsDefaultGame && !thisIsDefaultGame) {
            return 1;
        }
        // Plans in the same tier, for example two with gameId "5" and ids 7 and 3, come out by
        // ascending id: 3, then 7.
        return Integer.compare(thisId,otherId);

    }
}
