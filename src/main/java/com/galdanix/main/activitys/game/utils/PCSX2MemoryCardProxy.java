package com.galdanix.main.activitys.game.utils;

import android.app.Activity;

import com.galdanix.main.activitys.game.PCSX2ARM64GameActivity;
import com.galdanix.main.activitys.game.PCSX2GameActivity;
import com.galdanix.main.base.BaseApplication;

import xyz.calvevia.android.MemoryCardInfo;

/**
 * Memory card operations of the PS2 core that is running, for GameMemoryCardSettingFragment.
 * Slots are 0 and 1. Setters take effect with applySettings.
 */
public abstract class PCSX2MemoryCardProxy {

    // Settings section of the xyz.calvevia core that holds the slot names and enable flags.
    private static final String SECTION = "MemoryCards";

    /**
     * @return The proxy for the PS2 core of the current game screen, or null when the current
     * screen runs no PS2 core.
     */
    public static PCSX2MemoryCardProxy getInstance() {
        Activity activity = BaseApplication.getInstance().getCurrentActivity();
        if (activity instanceof PCSX2ARM64GameActivity) {
            return ARM64_PROXY;
        }
        if (activity instanceof PCSX2GameActivity) {
            return CALVEVIA_PROXY;
        }
        return null;
    }

    public abstract void applySettings();

    public abstract boolean isMcdFolderAutoManage();

    public abstract void setMcdFolderAutoManage(boolean autoManage);

    /**
     * @return The card file name in the slot; empty when the slot has none.
     */
    public abstract String getMemoryCardName(int slot);

    public abstract void setMemoryCardName(int slot, String name);

    public abstract boolean isMemoryCardEnabled(int slot);

    public abstract void setMemoryCardEnabled(int slot, boolean enable);

    public abstract MemoryCardInfo[] getAvailableMemoryCards(boolean checkIdenticalName);

    /**
     * @return The card with this file name, or null if there is none.
     */
    public abstract MemoryCardInfo getMemoryCardInfo(String name);

    /**
     * @param type     1 for a file card, 2 for a folder card.
     * @param fileType For file cards 1 to 4 for 8, 16, 32 and 64 MB; 0 for folder cards.
     */
    public abstract boolean createMemoryCard(String name, int type, int fileType);

    public abstract String getMemoryCardFolderPath();

    /**
     * The com.galdanix.pcsx2 core has a call for each operation.
     */
    private static final PCSX2MemoryCardProxy ARM64_PROXY = new PCSX2MemoryCardProxy() {
        @Override
        public void applySettings() {
            com.galdanix.pcsx2.NativeLibrary.applySettings();
        }

        @Override
        public boolean isMcdFolderAutoManage() {
            return com.galdanix.pcsx2.NativeLibrary.isMcdFolderAutoManage();
        }

        @Override
        public void setMcdFolderAutoManage(boolean autoManage) {
            com.galdanix.pcsx2.NativeLibrary.setMcdFolderAutoManage(autoManage);
        }

        @Override
        public String getMemoryCardName(int slot) {
            return com.galdanix.pcsx2.NativeLibrary.getMemoryCardName(slot);
        }

        @Override
        public void setMemoryCardName(int slot, String name) {
            com.galdanix.pcsx2.NativeLibrary.setMemoryCardName(slot, name);
        }

        @Override
        public boolean isMemoryCardEnabled(int slot) {
            return com.galdanix.pcsx2.NativeLibrary.isMemoryCardEnabled(slot);
        }

        @Override
        public void setMemoryCardEnabled(int slot, boolean enable) {
            com.galdanix.pcsx2.NativeLibrary.setMemoryCardEnabled(slot, enable);
        }

        @Override
        public MemoryCardInfo[] getAvailableMemoryCards(boolean checkIdenticalName) {
            com.galdanix.pcsx2.NativeLibrary.AvailableMcdInfo[] cards = com.galdanix.pcsx2.NativeLibrary.getAvailableMemoryCards(checkIdenticalName);
            if (cards == null) {
                return new MemoryCardInfo[0];
            }
            MemoryCardInfo[] result = new MemoryCardInfo[cards.length];
            for (int i = 0; i < cards.length; i++) {
                result[i] = convert(cards[i]);
            }
            return result;
        }

        @Override
        public MemoryCardInfo getMemoryCardInfo(String name) {
            com.galdanix.pcsx2.NativeLibrary.AvailableMcdInfo card = com.galdanix.pcsx2.NativeLibrary.getMemoryCardInfo(name);
            return card == null ? null : convert(card);
        }

        @Override
        public boolean createMemoryCard(String name, int type, int fileType) {
            return com.galdanix.pcsx2.NativeLibrary.createMemoryCard(name,
                    com.galdanix.pcsx2.NativeLibrary.MemoryCardType.values()[type],
                    com.galdanix.pcsx2.NativeLibrary.MemoryCardFileType.values()[fileType]);
        }

        @Override
        public String getMemoryCardFolderPath() {
            return com.galdanix.pcsx2.NativeLibrary.getFolderPath(com.galdanix.pcsx2.NativeLibrary.FolderPath.MemoryCards);
        }

        private MemoryCardInfo convert(com.galdanix.pcsx2.NativeLibrary.AvailableMcdInfo card) {
            return new MemoryCardInfo(card.name, card.path, card.modified_time, card.type.ordinal(),
                    card.file_type.ordinal(), card.size, card.formatted);
        }
    };

    /**
     * The xyz.calvevia core lists and creates cards itself; slot names, enable flags and folder
     * management are its settings, written through NativeLibraryProxy.overrideConfig.
     */
    private static final PCSX2MemoryCardProxy CALVEVIA_PROXY = new PCSX2MemoryCardProxy() {
        private String slotKey(int slot, String name) {
            return "Slot" + (slot + 1) + "_" + name;
        }

        @Override
        public void applySettings() {
            xyz.calvevia.android.NativeLibrary.applySettings();
        }

        @Override
        public boolean isMcdFolderAutoManage() {
            return xyz.calvevia.android.NativeLibrary.getBooleanSettingValue("EmuCore", "McdFolderAutoManage", true);
        }

        @Override
        public void setMcdFolderAutoManage(boolean autoManage) {
            NativeLibraryProxy.getInstance().overrideConfig("EmuCore/McdFolderAutoManage", autoManage ? "true" : "false");
        }

        @Override
        public String getMemoryCardName(int slot) {
            return xyz.calvevia.android.NativeLibrary.getStringSettingValue(SECTION, slotKey(slot, "Filename"), "");
        }

        @Override
        public void setMemoryCardName(int slot, String name) {
            NativeLibraryProxy.getInstance().overrideConfig(SECTION + "/" + slotKey(slot, "Filename"), name == null ? "" : name);
        }

        @Override
        public boolean isMemoryCardEnabled(int slot) {
            return xyz.calvevia.android.NativeLibrary.getBooleanSettingValue(SECTION, slotKey(slot, "Enable"), true);
        }

        @Override
        public void setMemoryCardEnabled(int slot, boolean enable) {
            NativeLibraryProxy.getInstance().overrideConfig(SECTION + "/" + slotKey(slot, "Enable"), enable ? "true" : "false");
        }

        @Override
        public MemoryCardInfo[] getAvailableMemoryCards(boolean checkIdenticalName) {
            MemoryCardInfo[] cards = xyz.calvevia.android.NativeLibrary.getAvailableMemoryCards(checkIdenticalName);
            return cards == null ? new MemoryCardInfo[0] : cards;
        }

        @Override
        public MemoryCardInfo getMemoryCardInfo(String name) {
            return xyz.calvevia.android.NativeLibrary.getMemoryCardInfo(name);
        }

        @Override
        public boolean createMemoryCard(String name, int type, int fileType) {
            // The size goes in MB: 8 << (fileType - 1) for file cards. Folder cards have no size
            // choice and get the smallest.
            int sizeInMb = fileType >= 1 ? 8 << (fileType - 1) : 8;
            return xyz.calvevia.android.NativeLibrary.createMemoryCard(name, sizeInMb, type);
        }

        @Override
        public String getMemoryCardFolderPath() {
            return NativeLibraryProxy.getInstance().getMemoryCardFolderPath();
        }
    };
}
