package com.galdanix.main;

import com.galdanix.main.entitys.GameInfo;
import com.galdanix.runtime.model.CheatInfo;

import java.io.File;
import java.util.List;

/**
 * The EventBus events of the app. Each is posted with EventBus.getDefault().post(new ...) and
 * received by an @Subscribe method taking that type.
 */
public class Events {

    private Events() {
    }

    /**
     * The downloaded games changed (a download finished, a game was received or deleted).
     */
    public static class EventGameDownloadStatusChange {
    }

    /**
     * The download queue changed (a task was added, removed or finished).
     */
    public static class EventGameDownloadingStatusChange {
    }

    /**
     * A game was added to or removed from the favourites.
     */
    public static class EventGameFavouriteChange {
    }

    /**
     * The signed-in user or the profile changed (login, logout, profile edit).
     */
    public static class EventUserInfoChange {
    }

    /**
     * Save states were deleted or changed in the state manager.
     */
    public static class EventEmuStateChange {
    }

    /**
     * The order or visibility of the system shortcuts changed.
     */
    public static class EmuTypeShortChange {
    }

    /**
     * Every selected local game was deleted, so the edit mode ends.
     */
    public static class EventGameDeleteAll {
    }

    /**
     * The selection of the local game list changed.
     */
    public static class EventLocalGameSelectChange {
        /**
         * The selected items.
         */
        public final List data;
        /**
         * The number of items in the list.
         */
        public final int all;

        public EventLocalGameSelectChange(List data, int all) {
            this.data = data;
            this.all = all;
        }
    }

    /**
     * An update APK was downloaded and should be installed.
     */
    public static class EventApkUpdate {
        public final File file;

        public EventApkUpdate(File file) {
            this.file = file;
        }
    }

    /**
     * Adds a cheat to the local list: with a cheat it is inserted at the top, without one an empty
     * editor opens.
     */
    public static class EventCheatAdd {
        public CheatInfo cheatInfo;

        public EventCheatAdd() {
        }

        public EventCheatAdd(CheatInfo cheatInfo) {
            this.cheatInfo = cheatInfo;
        }
    }

    /**
     * The shared cheat list changed (a cheat was shared).
     */
    public static class EventCheatListChanged {
    }

    /**
     * Danmaku display of the room chat was switched on or off.
     */
    public static class EventDanmukuShowChange {
        public final boolean showDanmuku;

        public EventDanmukuShowChange(boolean showDanmuku) {
            this.showDanmuku = showDanmuku;
        }
    }

    /**
     * The chat messages were read, so the unread hint goes away.
     */
    public static class EventMessageReaded {
    }

    /**
     * A game's room list was entered from the lobby.
     */
    public static class EventEnterGameRoom {
        public final GameInfo gameInfo;

        public EventEnterGameRoom(GameInfo gameInfo) {
            this.gameInfo = gameInfo;
        }
    }

    /**
     * The Wii sensor settings changed.
     */
    public static class WiiSensorChangeEvent {
    }
}
