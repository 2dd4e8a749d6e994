/*
 * Models a netplay player: id, status, role, mute flag, avatar version, name, current game and
 * room, a pipe-separated region string, and a ping. It crosses Android component boundaries as a
 * Parcelable, with the status stored as its enum ordinal and the mute flag as a byte. Ping is
 * never parceled, so a player rebuilt from a Parcel starts with ping -1 until setPing is called.
 * Players are equal by id alone, and getRegionInfo parses the region string into a RegionInfo on
 * each call.
 */
package com.galdanix.runtime.netplay.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class NPPlayer implements Parcelable {
    /**
     * Constants travel as ordinals through writeToParcel and the index constructor, so reordering
     * or inserting constants changes what stored indices mean.
     */
    public enum PlayerStatus {
        PLAYER_STATUS_GAMING,           // 游戏中
        PLAYER_STATUS_READY,            // 准备中
        PLAYER_STATUS_NOT_READY,        // 未准备
        PLAYER_STATUS_ACTIVE,           // 在线
        PLAYER_STATUS_UN_ACTIVE         // 离线
    }
    private int playerId;                       // 玩家ID
    private PlayerStatus playerStatus = PlayerStatus.PLAYER_STATUS_UN_ACTIVE;
    private int playerRole = 0;                 // 玩家的角色
    private boolean isSilence = false;          // 是否被禁言
    private int headImgVersion = 0;             // 玩家头像的版本号
    private String playerName = "";             // 玩家名字
    private String gameName = "";               // 玩家所在的游戏名
    private String roomName = "";               // 玩家所在房间名
    private int roomId = 0;                     // 玩家所在房间ID
    private String region = "";                 // 玩家所在国家区域
    /**
     * -1 is the value held before any ping is set; it is not written to the Parcel.
     */
    private int ping = -1;                      // 房间内的ping
    public NPPlayer(int playerId) {
        this.playerId=playerId;
    }
    /**
     * statusIndex is an ordinal of PlayerStatus and must lie in 0..4, otherwise
     * values()[statusIndex] throws ArrayIndexOutOfBoundsException; ping keeps its default of -1.
     */
    public NPPlayer(int playerId, int statusIndex, int playerRole, String playerName, boolean isSilence, String gameName, String roomName, int roomId, int headImgVersion, String region) {
        this.playerId = playerId;
        this.playerStatus = PlayerStatus.values()[statusIndex];
        this.playerRole = playerRole;
        this.playerName = playerName;
        this.isSilence = isSilence;
        this.gameName = gameName;
        this.roomName = roomName;
        this.roomId = roomId;
        this.headImgVersion = headImgVersion;
        this.region = region;
    }

    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public void setPlayerRole(int playerRole) {
        this.playerRole = playerRole;
    }

    public void setPlayerStatus(PlayerStatus playerStatus) {
        this.playerStatus = playerStatus;
    }

    public int getPlayerId() {
        return playerId;
    }

    public PlayerStatus getPlayerStatus() {
        return playerStatus;
    }

    public int getHeadImgVersion() {
        return headImgVersion;
    }

    public int getPlayerRole() {
        return playerRole;
    }

    public String getPlayerName() {
        return playerName;
    }

    public boolean isSilence() {
        return isSilence;
    }

    public String getGameName() {
        return gameName;
    }

    public String getRoomName() {
        return roomName;
    }

    public int getRoomId() {
        return roomId;
    }

    public String getRegion() {
        return region;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: int id, int status ordinal, int role, string name, byte mute flag (1 or 0),
        // string game, string room, int roomId, int avatar version, string region; ping is left
        // out.
        dest.writeInt(playerId);
        dest.writeInt(playerStatus.ordinal());
        dest.writeInt(playerRole);
        dest.writeString(playerName);
        dest.writeByte((byte) (isSilence ? 1 : 0));
        dest.writeString(gameName);
        dest.writeString(roomName);
        dest.writeInt(roomId);
        dest.writeInt(headImgVersion);
        dest.writeString(region);
    }

    public static final Parcelable.Creator<NPPlayer> CREATOR = new Parcelable.Creator<NPPlayer>() {
        @Override
        public NPPlayer createFromParcel(Parcel source) {
            return new NPPlayer(source);
        }

        @Override
        public NPPlayer[] newArray(int size) {
            return new NPPlayer[size];
        }
    };

    /**
     * Field initializers run before readFromParcel, so ping ends up -1 for a player created here.
     */
    private NPPlayer(Parcel p) {
        readFromParcel(p);
    }

    /**
     * When called on an existing instance, every parceled field is replaced but ping keeps its
     * current value. Any nonzero byte reads back as muted.
     */
    public void readFromParcel(Parcel p) {
        this.playerId=p.readInt();
        this.playerStatus=PlayerStatus.values()[p.readInt()];
        this.playerRole=p.readInt();
        this.playerName=p.readString();
        this.isSilence=p.readByte()!=0;
        this.gameName=p.readString();
        this.roomName=p.readString();
        this.roomId=p.readInt();
        this.headImgVersion=p.readInt();
        this.region=p.readString();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof NPPlayer){
            if(((NPPlayer) obj).getPlayerId()==playerId)
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return playerId;
    }

    @Override
    public String toString() {
        return "NPPlayer" +
                "(PlayerId=" + playerId +
                ", PlayerStatus=" + playerStatus +
                ", PlayerRole=" + playerRole +
                ", IsSilence=" + isSilence +
                ", HeadImgVersion=" + headImgVersion +
                ", PlayerName='" + playerName + '\'' +
                ')';
    }
    /**
     * Builds a fresh RegionInfo from the stored string each time; an empty region yields all-empty
     * fields.
     */
    public RegionInfo getRegionInfo(){
        return new RegionInfo(region);
    }
}
