package com.galdanix.main.entitys;

/**
 * A cheat shared by a player (API.loadShareGoldfingerList). Code holds the Base64 JSON of the
 * CheatInfo the sharer uploaded; Hash identifies the cheat when voting.
 */
public class GameCheatItem {
    private String Name;
    private String Code;
    private String Hash;
    private String NickName;
    private String HeadImg;
    private int Good;
    private int Bad;
    /**
     * The current user's vote: 0 none, 1 good, 2 bad.
     */
    private int Type;

    public String getName() {
        return Name;
    }

    public String getCode() {
        return Code;
    }

    public String getHash() {
        return Hash;
    }

    public String getNickName() {
        return NickName;
    }

    public String getHeadImg() {
        return HeadImg;
    }

    public int getGood() {
        return Good;
    }

    public int getBad() {
        return Bad;
    }

    public int getType() {
        return Type;
    }
}
