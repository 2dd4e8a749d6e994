/*
 * Describes a netplay room: numeric ids and types, a player capacity, the owner's player id, a
 * NetplayMode, a start time, game and ROM identifiers, names, a password, a service-assigned room
 * id, the host's IP address and the players inside. It is carried between Android components as a
 * Parcelable whose field order is fixed by writeToParcel and mirrored by readFromParcel, with the
 * mode stored as its ordinal and the player list written through writeList so each NPPlayer goes
 * out via its own Parcelable code. Rooms are equal by roomId alone. The player list is a single
 * final ArrayList that the full constructor and readFromParcel refill in place and getPlayers
 * hands out directly.
 */
package com.galdanix.runtime.netplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galdanix.runtime.model.NetplayMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NPRoom implements Parcelable {
    private int roomId;                 // 房间ID
    private int gameType;               // 游戏类型
    private int gameCategoryType;       // 游戏分类ID
    private int emuType;                // 使用的模拟器
    private int maxPlayerCount;         // 支持的最大玩家数量
    private int roomOwnerPlayerId;      // 房主的玩家ID
    private NetplayMode gameMode;// 房间的游戏模式
    private boolean allowJoinOnRunning; // 是否允许在游戏运行后加入房间
    private long startTime;             // 开始游戏的时间
    private int gameId;                 // 游戏ID
    private String romHash;             // 游戏HASH
    private String coreName;            // 核名字符串
    private String roomName;            // 房间名字符串
    private String gameName;            // 游戏名字符串
    private String password;            // 密码字符串
    private String onlineRoomId;        // 网络服务设定的房间ID
    /**
     * Final so the list object never changes; readFromParcel and the full constructor clear and
     * refill it instead of replacing it.
     */
    private final List<NPPlayer> players = new ArrayList<>(); // 房间内的玩家列表
    private String roomHostIp;          // 房主IP地址

    public NPRoom() {
        super();
    }
    /**
     * gameModeIndex must be a valid NetplayMode ordinal or values()[gameModeIndex] throws. The
     * array's elements are copied into the room's own list, so later changes to the array do not
     * reach the room.
     */
    public NPRoom(int roomId, int gameType, int gameCategoryType, int emuType, int maxPlayerCount, int gameModeIndex, int roomOwnerPlayerId, boolean allowJoinOnRunning, long startTime, int gameId, String romHash, String coreName, String roomName, String gameName, String password, String onlineRoomId, NPPlayer[] players, String roomHostIp) {
        this.roomId = roomId;
        this.gameType = gameType;
        this.gameCategoryType = gameCategoryType;
        this.emuType = emuType;
        this.maxPlayerCount = maxPlayerCount;
        this.gameMode=NetplayMode.values()[gameModeIndex];
        this.roomOwnerPlayerId = roomOwnerPlayerId;
        this.allowJoinOnRunning = allowJoinOnRunning;
        this.startTime = startTime;
        this.gameId = gameId;
        this.romHash = romHash;
        this.coreName = coreName;
        this.roomName = roomName;
        this.gameName = gameName;
        this.password = password;
        this.onlineRoomId = onlineRoomId;
        this.players.clear();
        this.players.addAll(Arrays.asList(players));
        this.roomHostIp = roomHostIp;
    }

    public int getRoomId() {
        return roomId;
    }

    public int getGameType() {
        return gameType;
    }

    public int getGameCategoryType() {
        return gameCategoryType;
    }

    public int getEmuType() {
        return emuType;
    }

    public int getMaxPlayerCount() {
        return maxPlayerCount;
    }

    public NetplayMode getGameMode() {
        return gameMode;
    }

    public int getRoomOwnerPlayerId() {
        return roomOwnerPlayerId;
    }

    public void setRoomOwnerPlayerId(int roomOwnerPlayerId) {
        this.roomOwnerPlayerId = roomOwnerPlayerId;
    }

    public boolean getAllowJoinOnRunning() {
        return allowJoinOnRunning;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getGameId() {
        return gameId;
    }

    public String getRomHash() {
        return romHash;
    }

    public String getCoreName() {
        return coreName;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getGameName() {
        return gameName;
    }

    public String getPassword() {
        return password;
    }

    public String getOnlineRoomId() {
        return onlineRoomId;
    }

    /**
     * Returns the live list, not a copy: adding or removing through it changes this room and what
     * writeToParcel will send.
     */
    public List<NPPlayer> getPlayers() {
        return players;
    }

    public String getRoomHostIp() {
        return roomHostIp;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof NPRoom){
            if(((NPRoom) obj).getRoomId()==roomId)
                return true;
        }
        return false;

    }

    @Override
    public int hashCode() {
        return roomId;
    }
    private NPRoom(Parcel p) {
        readFromParcel(p);
    }
    /**
     * Must read in the same order writeToParcel writes. Clearing players before readList stops a
     * reused instance from keeping its old players, since readList adds to the given list;
     * NPPlayer's class loader lets the parcel find NPPlayer.CREATOR.
     */
    public void readFromParcel(Parcel p) {
        this.roomId=p.readInt();
        this.gameType=p.readInt();
        this.gameCategoryType=p.readInt();
        this.emuType=p.readInt();
        this.maxPlayerCount=p.readInt();
        this.gameMode=NetplayMode.values()[p.readInt()];
        this.roomOwnerPlayerId=p.readInt();
        this.allowJoinOnRunning=p.readByte()!=0;
        this.startTime=p.readLong();
        this.gameId=p.readInt();
        this.romHash=p.readString();
        this.coreName=p.readString();
        this.roomName=p.readString();
        this.gameName=p.readString();
        this.password=p.readString();
        this.onlineRoomId=p.readString();
        this.players.clear();
        p.readList(this.players, NPPlayer.class.getClassLoader());
        this.roomHostIp=p.readString();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(roomId);
        dest.writeInt(gameType);
        dest.writeInt(gameCategoryType);
        dest.writeInt(emuType);
        dest.writeInt(maxPlayerCount);
        dest.writeInt(gameMode.ordinal());
        dest.writeInt(roomOwnerPlayerId);
        dest.writeByte((byte) (allowJoinOnRunning ? 1 : 0));
        dest.writeLong(startTime);
        dest.writeInt(gameId);
        dest.writeString(romHash);
        dest.writeString(coreName);
        dest.writeString(roomName);
        dest.writeString(gameName);
        dest.writeString(password);
        dest.writeString(onlineRoomId);
        dest.writeList(players);
        dest.writeString(roomHostIp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<NPRoom> CREATOR = new Parcelable.Creator<NPRoom>() {
        @Override
        public NPRoom createFromParcel(Parcel parcel) {
            return new NPRoom(parcel);
        }

        @Override
        public NPRoom[] newArray(int size) {
            return new NPRoom[size];
        }
    };
}
