package xyz.calvevia.android;

/**
 * Element type of NativeLibrary.getAvailableMemoryCards and the result of getMemoryCardInfo.
 * type and fileType are the ordinals of the card kind (1 file, 2 folder) and of its size (1 to 4
 * for 8 to 64 MB).
 */
public class MemoryCardInfo {
    /**
     * The card's file or folder name, e.g. "Mcd001.ps2".
     */
    public final String name;

    public MemoryCardInfo(String name, String path, long modifiedTime, int type, int fileType, int size, boolean formatted) {
        this.name = name;
    }
}
