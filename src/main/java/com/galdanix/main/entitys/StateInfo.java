package com.galdanix.main.entitys;

/**
 * A save state as the backend lists it (API.getStates, API.saveState). Id is the cloud id that
 * becomes StateEntity.webId; FileName is the base name of the uploaded zip and thumbnail.
 */
public class StateInfo {
    private String Id;
    private String GameId;
    private String GameName;
    private String GameType;
    private String StateName;
    private String FileName;
    private String Url;
    /**
     * The save time the state was uploaded with, in milliseconds since the epoch.
     */
    private long CreateTime;
    /**
     * Kept out of the JSON mapping: StateShareInfo declares its own CoreName key, and Gson
     * refuses a class that maps the same key twice.
     */
    private transient String coreName;

    public String getId() {
        return Id;
    }

    public String getGameId() {
        return GameId;
    }

    public String getGameName() {
        return GameName;
    }

    public String getGameType() {
        return GameType;
    }

    public String getStateName() {
        return StateName;
    }

    public String getFileName() {
        return FileName;
    }

    public String getUrl() {
        return Url;
    }

    public long getCreateTime() {
        return CreateTime;
    }

    public String getCoreName() {
        return coreName;
    }

    public void setCoreName(String coreName) {
        this.coreName = coreName;
    }
}
