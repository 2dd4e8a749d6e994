package com.galdanix.main.entitys;

import android.text.TextUtils;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One save state of a game, a row of game_state. It is also sent as JSON between processes
 * (GameInfoDatabaseHelper), so the field names are that JSON's keys.
 */
@Entity(tableName = "game_state")
public class StateEntity {
    /**
     * is_local values. Rows written before the column existed carry IS_LOCAL_UNKNOWN.
     */
    public static final int IS_LOCAL_UNKNOWN = -1;
    public static final int IS_LOCAL_NO = 0;
    public static final int IS_LOCAL_YES = 1;

    /**
     * 0 for a state not yet stored; -1 marks the quick-save slot, which has no row.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    @ColumnInfo(name = "rom_path")
    private String romPath;
    @ColumnInfo(name = "game_id")
    private String gameId;
    /**
     * Thumbnail path, or its cloud URL for a state not downloaded yet.
     */
    private String img;
    /**
     * State file path, or its cloud URL for a state not downloaded yet.
     */
    private String data;
    /**
     * Save time in milliseconds since the epoch. It also identifies the state on the server.
     */
    private long date;
    @ColumnInfo(name = "game_name")
    private String gameName;
    /**
     * EmuSystemId name of the system.
     */
    @ColumnInfo(name = "game_type")
    private String gameType;
    /**
     * Id of the cloud copy; null while the state exists only on this device.
     */
    @ColumnInfo(name = "web_id")
    private String webId;
    @ColumnInfo(name = "state_name")
    private String stateName;
    @ColumnInfo(name = "core_name")
    private String coreName;
    /**
     * Version of the core that wrote the state, 0 if unknown.
     */
    @ColumnInfo(name = "state_version")
    private int stateVersion;
    @ColumnInfo(name = "is_local")
    private int isLocal = IS_LOCAL_UNKNOWN;
    @ColumnInfo(name = "data_id")
    private String dataId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRomPath() {
        return romPath;
    }

    public void setRomPath(String romPath) {
        this.romPath = romPath;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGameType() {
        return gameType;
    }

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    public String getWebId() {
        return webId;
    }

    public void setWebId(String webId) {
        this.webId = webId;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getCoreName() {
        return coreName;
    }

    public void setCoreName(String coreName) {
        this.coreName = coreName;
    }

    public int getStateVersion() {
        return stateVersion;
    }

    public void setStateVersion(int stateVersion) {
        this.stateVersion = stateVersion;
    }

    public int getIsLocal() {
        return isLocal;
    }

    public void setIsLocal(int isLocal) {
        this.isLocal = isLocal;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    /**
     * True for a state of an imported ROM. Rows from before is_local existed are judged by their
     * game id, which for imports starts with "local_".
     */
    public boolean isLocalGame() {
        if (isLocal == IS_LOCAL_UNKNOWN) {
            return !TextUtils.isEmpty(gameId) && gameId.startsWith(LocalGameImportEntity.GAME_ID_PREFIX);
        }
        return isLocal == IS_LOCAL_YES;
    }

    public void setLocalGame(boolean localGame) {
        this.isLocal = localGame ? IS_LOCAL_YES : IS_LOCAL_NO;
    }
}
