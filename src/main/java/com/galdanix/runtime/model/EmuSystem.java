/*
 * Describes one emulated system and the core that runs it: display text, system and core
 * identifiers, supported extensions, start point, netplay mode, state-save support and several
 * integer settings. The public constructor turns raw ints and strings into enum values, so bad
 * input fails at construction. The object can travel through Java serialization or as an Android
 * Parcel. The parcel form writes fields in a fixed order and enums as ordinals, so writeToParcel
 * and readFromParcel must stay in step, and both ends must declare the enums identically.
 */
package com.galdanix.runtime.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class EmuSystem implements Serializable, Parcelable {
    private int version;
    private boolean isDefault;
    private boolean supportSystemABI;
    private boolean supportSystemAPI;
    private NetplayMode netplayMode;
    private boolean supportStateSave;
    private String desc;
    private String name;
    private String icon;
    private EmuSystemId systemId;
    private String title;
    private CoreName coreName;
    private String coreFileName;
    private String supportedExtensions;
    private String startPoint;
    private int screenCount;
    private int gameOps;
    private int gameMenuOps;
    private int permissions;

    public EmuSystem(int version, boolean isDefault, boolean supportSystemABI, boolean supportSystemAPI, int netplayMode,
                     boolean supportStateSave, String desc, String name, String icon,
                     String systemId, String title, String coreName,
                     String coreFileName, String supportedExtensions, String startPoint,
                     int screenCount, int gameOps, int gameMenuOps, int permissions) {
        this.version = version;
        this.isDefault = isDefault;
        this.supportSystemABI = supportSystemABI;
        this.supportSystemAPI = supportSystemAPI;
        // The int indexes NetplayMode: 0 gives NONE, 1 N2N, 2 SERVER; any other value throws
        // ArrayIndexOutOfBoundsException.
        this.netplayMode = NetplayMode.values()[netplayMode];
        this.supportStateSave = supportStateSave;
        this.desc = desc;
        this.name = name;
        this.icon = icon;
        // valueOf needs the exact constant name, case included, such as "PS" or "melonDS"; an
        // unknown name throws IllegalArgumentException, and null throws NullPointerException.
        this.systemId = EmuSystemId.valueOf(systemId);
        this.title = title;
        this.coreName = CoreName.valueOf(coreName);
        this.coreFileName = coreFileName;
        this.supportedExtensions = supportedExtensions;
        this.startPoint = startPoint;
        this.screenCount = screenCount;
        this.gameOps = gameOps;
        this.gameMenuOps = gameMenuOps;
        this.permissions = permissions;
    }

    public int getVersion() {
        return version;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public NetplayMode netplayMode(){
        return netplayMode;
    }

    public boolean supportSystemABI(){
        return supportSystemABI;
    }

    public boolean supportSystemAPI(){
        return supportSystemAPI;
    }

    public boolean supportStateSave() {
        return supportStateSave;
    }

    public String getDesc() {
        return desc;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public EmuSystemId getSystemId() {
        return systemId;
    }

    public String getTitle() {
        return title;
    }

    public CoreName getCoreName() {
        return coreName;
    }

    public String getCoreFileName() {
        return coreFileName;
    }

    public String getSupportedExtensions() {
        return supportedExtensions;
    }

    public String getStartPoint() {
        return startPoint;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setSystemId(EmuSystemId systemId) {
        this.systemId = systemId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCoreName(CoreName coreName) {
        this.coreName = coreName;
    }

    public void setCoreFileName(String coreFileName) {
        this.coreFileName = coreFileName;
    }

    public void setSupportedExtensions(String supportedExtensions) {
        this.supportedExtensions = supportedExtensions;
    }

    public void setStartPoint(String startPoint) {
        this.startPoint = startPoint;
    }

    public int getScreenCount() {
        return screenCount;
    }

    public int getGameOps() {
        return gameOps;
    }

    public int getGameMenuOps() {
        return gameMenuOps;
    }

    public int getPermissions() {
        return permissions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the wire format. readFromParcel reads in exactly this sequence, so
        // adding, removing or reordering a field needs the same change there, or later values land
        // in the wrong fields.
        dest.writeInt(this.version);
        // Booleans go out as one byte, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte((byte) (this.isDefault ? 1 : 0));
        dest.writeString(this.desc);
        dest.writeString(this.name);
        dest.writeString(this.icon);
        // Enums travel as ordinals, so sender and receiver must declare EmuSystemId and CoreName
        // constants in the same order; PS, at ordinal 13, reads back as whatever constant sits at
        // ordinal 13 on the receiving side.
        dest.writeInt(this.systemId.ordinal());
        dest.writeString(this.title);
        dest.writeInt(this.coreName.ordinal());
        dest.writeString(this.coreFileName);
        dest.writeString(this.supportedExtensions);
        dest.writeString(this.startPoint);
        dest.writeByte((byte) (this.supportSystemABI ? 1 : 0));
        dest.writeByte((byte) (this.supportSystemAPI ? 1 : 0));
        dest.writeInt(this.netplayMode.ordinal());
        dest.writeByte((byte) (this.supportStateSave ? 1 : 0));
        dest.writeInt(this.screenCount);
        dest.writeInt(this.gameOps);
        dest.writeInt(this.gameMenuOps);
        dest.writeInt(this.permissions);
    }

    /**
     * Public so an existing instance can be refilled from a parcel; it overwrites every field, and
     * an ordinal beyond the enum's size throws ArrayIndexOutOfBoundsException.
     */
    public void readFromParcel(Parcel source) {
        this.version = source.readInt();
        this.isDefault = source.readByte() != 0;
        this.desc = source.readString();
        this.name = source.readString();
        this.icon = source.readString();
        this.systemId = EmuSystemId.values()[source.readInt()];
        this.title = source.readString();
        this.coreName = CoreName.values()[source.readInt()];
        this.coreFileName = source.readString();
        this.supportedExtensions = source.readString();
        this.startPoint = source.readString();
        this.supportSystemABI = source.readByte() != 0;
        this.supportSystemAPI = source.readByte() != 0;
        this.netplayMode = NetplayMode.values()[source.readInt()];
        this.supportStateSave = source.readByte() != 0;
        this.screenCount = source.readInt();
        this.gameOps = source.readInt();
        this.gameMenuOps = source.readInt();
        this.permissions = source.readInt();
    }

    /**
     * Used only by CREATOR below; it builds the instance entirely from parcel data.
     */
    private EmuSystem(Parcel in) {
        this.readFromParcel(in);
    }

    /**
     * Android reads this public static field to rebuild EmuSystem objects from parcels; newArray
     * returns a typed array of nulls.
     */
    public static final Parcelable.Creator<EmuSystem> CREATOR = new Parcelable.Creator<EmuSystem>() {
        @Override
        public EmuSystem createFromParcel(Parcel source) {
            return new EmuSystem(source);
        }

        @Override
        public EmuSystem[] newArray(int size) {
            return new EmuSystem[size];
        }
    };
}
