// Stand-in for the GaldaNixNPCore native library (GameCenterRoomSearchListHandler's natives), as a Robolectric shadow: rooms of the lobby (NpLobby) whose id equals the keyword or whose room or game name contains it, kept in step while subscribed.
package shadows.npcore;

import com.galdanix.runtime.netplay.gamecenter.GameCenterRoomSearchListHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback;
import com.galdanix.runtime.netplay.model.NPRoom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(GameCenterRoomSearchListHandler.class)
public class ShadowGameCenterRoomSearchListHandler implements NpLobby.SessionBound, NpLobby.ListOwner {
    private String keyword = "";
    private int emuType;
    private final NpLobby.LiveList<NPRoom> list = new NpLobby.LiveList<>(
            r -> String.valueOf(r.getRoomId()), NpLobby::roomSignature);

    @Override
    public void bind(NpLobby.Session s) {
        list.source = () -> NpLobby.get().searchRooms(keyword, emuType);
    }

    @Override
    public NpLobby.LiveList<?> list() {
        return list;
    }

    /** Loads the first page of matches (loadBegin, changes, loadComplete). */
    @Implementation
    protected boolean searchRoom(String keyword) {
        synchronized (NpLobby.get()) {
            this.keyword = keyword == null ? "" : keyword;
            list.load(true);
        }
        return true;
    }

    /** Follows the lobby for this keyword; a new keyword loads afresh. */
    @Implementation
    protected boolean subscribe(String keyword) {
        synchronized (NpLobby.get()) {
            String k = keyword == null ? "" : keyword;
            boolean fresh = !k.equals(this.keyword) || list.limit == 0;
            this.keyword = k;
            list.subscribed = true;
            if (fresh) {
                list.load(true);
            } else {
                list.sync();
            }
        }
        return true;
    }

    @Implementation
    protected boolean unsubscribe() {
        synchronized (NpLobby.get()) {
            list.subscribed = false;
        }
        return true;
    }

    @Implementation
    protected List<NPRoom> getData() {
        synchronized (NpLobby.get()) {
            return new ArrayList<>(list.data);
        }
    }

    @Implementation
    protected void nativeRegisterLoadStatusCallback(long handle, long callbackHandle, ILoadStatusCallback callback) {
        synchronized (NpLobby.get()) {
            list.loadCallbacks.put(callbackHandle, callback);
        }
    }

    @Implementation
    protected void unregisterLoadStatusCallback(long handle) {
        synchronized (NpLobby.get()) {
            list.loadCallbacks.remove(handle);
        }
    }

    @Implementation
    protected boolean hasMoreData() {
        synchronized (NpLobby.get()) {
            return list.hasMore();
        }
    }

    @Implementation
    protected void nativeRegisterDataChangeObserver(long handle, long callbackHandle, IRoomListDataChangeCallback callback) {
        synchronized (NpLobby.get()) {
            list.observers.put(callbackHandle, callback);
        }
    }

    @Implementation
    protected void unregisterDataChangeObserver(long handle) {
        synchronized (NpLobby.get()) {
            list.observers.remove(handle);
        }
    }

    /** Loads the next page of matches. */
    @Implementation
    protected void reload() {
        synchronized (NpLobby.get()) {
            list.load(list.limit == 0);
        }
    }

    @Implementation
    protected void filter(int emuType) {
        synchronized (NpLobby.get()) {
            this.emuType = emuType;
            list.load(true);
        }
    }
}
