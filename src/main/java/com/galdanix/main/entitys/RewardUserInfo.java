package com.galdanix.main.entitys;

/**
 * A supporter in the reward list (API.getRewardList): who gave and how much in total.
 */
public class RewardUserInfo {
    private int UserId;
    private String NickName;
    private int HeadImgVersion;
    /**
     * Amount in yuan as the backend sends it, e.g. "30.00".
     */
    private String Amount;

    public int getUserId() {
        return UserId;
    }

    public String getNickName() {
        return NickName;
    }

    public int getHeadImgVersion() {
        return HeadImgVersion;
    }

    public String getAmount() {
        return Amount;
    }
}
