package com.galdanix.n2n.mode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What N2NService needs to join a room's virtual network. It travels to the service in the start
 * intent (Bundle "Setting", key "n2nSettingInfo").
 */
public class N2NSettingInfo implements Parcelable {
    /**
     * The community name: one room is one virtual network.
     */
    private String community;
    /**
     * The supernode as "host:port".
     */
    private String superNode;
    /**
     * This device's address in the virtual network, optionally with a prefix length, e.g.
     * "10.1.0.3" or "10.1.0.3/24".
     */
    private String ipAddress;
    /**
     * This device's virtual MAC address, "aa:bb:cc:dd:ee:ff".
     */
    private String macAddress;

    public N2NSettingInfo(String community, String superNode, String ipAddress, String macAddress) {
        this.community = community;
        this.superNode = superNode;
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
    }

    protected N2NSettingInfo(Parcel in) {
        // Read in the order writeToParcel writes.
        community = in.readString();
        superNode = in.readString();
        ipAddress = in.readString();
        macAddress = in.readString();
    }

    public String getCommunity() {
        return community;
    }

    public String getSuperNode() {
        return superNode;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(community);
        dest.writeString(superNode);
        dest.writeString(ipAddress);
        dest.writeString(macAddress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<N2NSettingInfo> CREATOR = new Creator<N2NSettingInfo>() {
        @Override
        public N2NSettingInfo createFromParcel(Parcel in) {
            return new N2NSettingInfo(in);
        }

        @Override
        public N2NSettingInfo[] newArray(int size) {
            return new N2NSettingInfo[size];
        }
    };

    @Override
    public String toString() {
        return "N2NSettingInfo{community='" + community + "', superNode='" + superNode
                + "', ipAddress='" + ipAddress + "', macAddress='" + macAddress + "'}";
    }
}
