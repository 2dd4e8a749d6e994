/*
 * Holds the configuration of one on-screen control: its key codes, labels, button type, drawable
 * lists and display info for each group and screen orientation. Callers pick the active
 * orientation with setCurrentOrientation, and getDisplayInfo(int) then reads that orientation's
 * entry for a group. When groupType is 0, every group number resolves to group 0, so a single
 * layout serves all groups. reset2Default copies the stored fields from a default instance and
 * deep-copies its display info through JSON. Equality uses name, source and key codes.
 */
package com.galdanix.virtualpad.db;

import android.content.res.Configuration;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class EmuKeyProperties implements Serializable, IKeyMap {

    public static final int BUTTON_TYPE_MACRO_KEY = 0;
    public static final int BUTTON_TYPE_NORMAL_KEY = 1;
    public static final int BUTTON_TYPE_JOYSTICK = 2;
    public static final int BUTTON_TYPE_DPAD = 3;
    public static final int BUTTON_TYPE_OPERATION = 4;

    @IntDef({BUTTON_TYPE_MACRO_KEY, BUTTON_TYPE_NORMAL_KEY, BUTTON_TYPE_JOYSTICK, BUTTON_TYPE_DPAD, BUTTON_TYPE_OPERATION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ButtonType {

    }

    private int planId;

    private int id;
    private String name;
    private String keyText;
    private int[] keyCode;
    private int source;

    // 所属仿真器名称
    private String emuType;

    private String keyInfoText;

    /**
     * One list of KeyMapInfo per entry of keyCode; it stays null until getKeyMaps builds it or
     * setKeyMaps supplies it.
     */
    private List<KeyMapInfo>[] keyMaps;

    private int groupType;

    private List<List<String>> drawables;

    TreeMap<Integer, TreeMap<Integer, EmuKeyPropertyDisplayInfo>> displayInfo; // 存在两个纬度, 分组和横竖屏方向的不同的值

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    /**
     * Orientation used by getDisplayInfo(int); it starts as landscape and changes only through
     * setCurrentOrientation.
     */
    private int currentOrientation = Configuration.ORIENTATION_LANDSCAPE;

    private int buttonType;

    public String getKeyText() {
        return keyText;
    }

    public void setKeyText(String keyText) {
        this.keyText = keyText;
    }

    /**
     * Falls back to keyText when keyInfoText is null or empty, so callers always get the plain
     * label when no separate info text was stored.
     */
    public String getKeyInfoText() {
        if (TextUtils.isEmpty(keyInfoText)) {
            return keyText;
        }
        return keyInfoText;
    }

    public void setKeyInfoText(String keyInfoText) {
        this.keyInfoText = keyInfoText;
    }

    public int getPlanId() {
        return planId;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmuType() {
        return emuType;
    }

    public void setEmuType(String emuType) {
        this.emuType = emuType;
    }

    public int[] getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int[] keyCode) {
        this.keyCode = keyCode;
    }

    public void setKeyMaps(final List<KeyMapInfo>[] keyMaps) {
        this.keyMaps = keyMaps;
    }

    /**
     * Builds the array lazily, with one empty list per key code, so keyCode must be set before the
     * first call; a key with codes {10, 11} gets two empty lists. Later calls return the same
     * array, and so does any array given to setKeyMaps.
     */
    public List<KeyMapInfo>[] getKeyMaps() {

        if (keyMaps == null) {
            keyMaps = new ArrayList[keyCode.length];
            for (int i = 0; i < keyMaps.length; i++) {
                keyMaps[i] = new ArrayList<>();
            }
        }

        return keyMaps;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setButtonType(int buttonType) {
        this.buttonType = buttonType;
    }

    @ButtonType
    public int getButtonType() {
        return buttonType;
    }

    /**
     * Creates the outer map on first use and stores the orientation map under the group; a second
     * call with the same group replaces the earlier map.
     */
    public void setDisplayInfo(final int attributions, TreeMap<Integer, EmuKeyPropertyDisplayInfo> displayInfo) {

        if (this.displayInfo == null) {
            this.displayInfo = new TreeMap<>();
        }

        this.displayInfo.put(attributions, displayInfo);
    }

    public void setDrawables(List<List<String>> drawables) {
        this.drawables = drawables;
    }

    /**
     * Selects the drawable list by the display info's drawableIndex, which is transient and
     * therefore 0 after JSON loading until it is set again.
     */
    public List<String> getDrawables(EmuKeyPropertyDisplayInfo displayInfo) {
        return getDrawables(displayInfo.getDrawableIndex());
    }

    public List<String> getDrawables(int index) {
        return drawables.get(index);
    }

    public List<List<String>> getDrawables() {
        return drawables;
    }

    public void setCurrentOrientation(final int orientation) {
        this.currentOrientation = orientation;
    }

    public int getCurrentOrientation() {
        return currentOrientation;
    }

    public TreeMap<Integer, TreeMap<Integer, EmuKeyPropertyDisplayInfo>> getDisplayInfo() {
        return displayInfo;
    }

    /**
     * With groupType 0, every group resolves to 0, so groupType 0 with attributions 3 reads group
     * 0. The orientation comes from currentOrientation, and the method returns null when either
     * the group or the orientation entry is absent.
     */
    public EmuKeyPropertyDisplayInfo getDisplayInfo(final int attributions) {
        var attributions1 = groupType == 0 ? 0 : attributions;
        if (displayInfo != null && displayInfo.get(attributions1) != null) {
            return displayInfo.get(attributions1).get(currentOrientation);
        }
        return null;
    }

    /**
     * TreeMap iterates keys in ascending order, so this returns the non-null entry with the lowest
     * group and, within that group, the lowest orientation key. When both exist, portrait (1) is
     * returned before landscape (2). Returns null when nothing is stored.
     */
    public EmuKeyPropertyDisplayInfo getValidDisplayInfo() {
        if (displayInfo == null) {
            return null;
        }
        var keySet = displayInfo.keySet();
        for (var attribution : keySet) {
            var infoItem = displayInfo.get(attribution);
            if (infoItem == null) {
                continue;
            }
            for (var orientation : infoItem.keySet()) {
                var info = infoItem.get(orientation);
                if (info != null) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same group rule as getDisplayInfo(int), but takes an explicit orientation instead
     * of currentOrientation.
     */
    public EmuKeyPropertyDisplayInfo getDisplayInfo(final int attributions, final int orientation) {
        var attributions1 = groupType == 0 ? 0 : attributions;
        if (displayInfo != null && displayInfo.get(attributions1) != null) {
            return displayInfo.get(attributions1).get(orientation);
        }
        return null;
    }

    /**
     * Returns the stored map itself for the resolved group, not a copy, so changes made through it
     * change this object.
     */
    public TreeMap<Integer, EmuKeyPropertyDisplayInfo> getDisplayInfos(final int attributions) {
        var attributions1 = groupType == 0 ? 0 : attributions;
        if (displayInfo != null && displayInfo.get(attributions1) != null) {
            return displayInfo.get(attributions1);
        }
        return null;
    }

    private String extra;

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Two objects are equal when name, source and every key code match; id, planId, buttonType and
     * display info are ignored. hashCode uses only keyCode, which equal objects always share.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof EmuKeyProperties)) {
            return false;
        }

        var another = (EmuKeyProperties) obj;

        if (!TextUtils.equals(another.name, name)) {
            return false;
        }

        if (another.getSource() != source) {
            return false;
        }

        if (another.keyCode.length != keyCode.length) {
            return false;
        }

        for (int i = 0; i < keyCode.length; i++) {
            if (another.keyCode[i] != keyCode[i]) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keyCode);
    }

    /**
     * Macro and normal keys both count as buttons; joystick, D-pad and operation types do not.
     */
    public boolean isButton() {
        return buttonType == BUTTON_TYPE_MACRO_KEY || buttonType == BUTTON_TYPE_NORMAL_KEY;
    }

    public boolean isJoystick() {
        return buttonType == BUTTON_TYPE_JOYSTICK;
    }

    public boolean isDpad() {
        return buttonType == BUTTON_TYPE_DPAD;
    }

    /**
     * Copies the default's stored fields into this object; name, id, buttonType, drawables,
     * keyMaps and extra keep their current values. Display info is rebuilt by a JSON round trip,
     * so the two objects share no display info instances. The copies lose transient state such as
     * render bitmaps and drawableIndex.
     */
    public void reset2Default(EmuKeyProperties defaultEmuKeyProperty){
        displayInfo = EmuKeyPropertyDisplayInfo.fromString(EmuKeyPropertyDisplayInfo.toString(defaultEmuKeyProperty.displayInfo));
        // Writes into this object's existing keyCode array instead of replacing it. The array must
        // therefore be at least as long as the default's, and anything holding the array sees the
        // new codes.
        System.arraycopy(defaultEmuKeyProperty.keyCode, 0, keyCode, 0, defaultEmuKeyProperty.keyCode.length);
        keyText = defaultEmuKeyProperty.keyText;
        keyInfoText = defaultEmuKeyProperty.keyInfoText;
        source = defaultEmuKeyProperty.source;
        planId = defaultEmuKeyProperty.planId;
        emuType = defaultEmuKeyProperty.emuType;
        groupType = defaultEmuKeyProperty.groupType;
    }

    /**
     * Drops the cached render bitmaps of every stored entry across all groups and orientations,
     * leaving layout values unchanged.
     */
    public void clearDisplayInfoDrawables() {
        if (displayInfo != null) {
            var keySet = displayInfo.keySet();
            for (var attribution : keySet) {
                var infoItem = displayInfo.get(attribution);
                if (infoItem == null) {
                    continue;
                }
                for (var orientation : infoItem.keySet()) {
                    var info = infoItem.get(orientation);
                    if (info == null) {
                        continue;
                    }
                    info.setRenderBitmaps(null);
                }
            }
        }
    }

}
