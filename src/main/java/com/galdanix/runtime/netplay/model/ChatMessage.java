/*
 * Holds one chat message with its sender's id, name and avatar version plus a time value, and
 * moves it across Android Parcels. writeToParcel and readFromParcel must keep the same field
 * order, because a Parcel is read back strictly in the sequence it was written. Two messages count
 * as equal when their message ids match, whatever their text or sender.
 */
package com.galdanix.runtime.netplay.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatMessage implements Parcelable {
    private int messageId;
    private int playerId;
    private String playerName;
    private String message;
    private long time;
    private int headImgVersion;

    public ChatMessage(int messageId, int playerId, String playerName, String message, long time, int headImgVersion){
        this.messageId = messageId;
        this.playerId = playerId;
        this.playerName = playerName;
        this.message = message;
        this.time = time;
        this.headImgVersion = headImgVersion;
    }

    public int getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getMessage() {
        return message;
    }

    public int getHeadImgVersion() {
        return headImgVersion;
    }

    public int getMessageId() {
        return messageId;
    }

    public long getTime() {
        return time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(messageId);
        dest.writeInt(playerId);
        dest.writeString(playerName);
        dest.writeString(message);
        dest.writeLong(time);
        dest.writeInt(headImgVersion);
    }
    @Override
    public boolean equals(Object obj) {
        if(obj==null)
            return false;
        if(obj instanceof ChatMessage){
            ChatMessage msg = (ChatMessage)obj;
            if(messageId==msg.messageId)
                return true;
        }
        return false;
    }
    @Override
    public int hashCode() {
        return messageId;
    }
    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel source) {
            return new ChatMessage(source);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
    public ChatMessage(Parcel p) {
        readFromParcel(p);
    }
    /**
     * Overwrites every field of this instance from the parcel's current read position.
     */
    public void readFromParcel(Parcel p) {
        this.messageId=p.readInt();
        this.playerId =p.readInt();
        this.playerName =p.readString();
        this.message =p.readString();
        this.time=p.readLong();
        this.headImgVersion=p.readInt();
    }
}
