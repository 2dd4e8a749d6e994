package xyz.calvevia.android;

/**
 * Element type of NativeLibrary.getGameListEntry and getGameListEntries; instances are made by the
 * native side.
 */
public class GameListEntry {
}
