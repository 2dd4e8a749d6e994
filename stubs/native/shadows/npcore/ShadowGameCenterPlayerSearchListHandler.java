// Stand-in for the GaldaNixNPCore native library (GameCenterPlayerSearchListHandler's natives), as a Robolectric shadow: online players of the lobby (NpLobby) whose id equals the keyword or whose nickname contains it, kept in step while subscribed.
package shadows.npcore;

import com.galdanix.runtime.netplay.gamecenter.GameCenterPlayerSearchListHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IPlayerListDataChangeCallback;
import com.galdanix.runtime.netplay.model.NPPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(GameCenterPlayerSearchListHandler.class)
public class ShadowGameCenterPlayerSearchListHandler implements NpLobby.SessionBound, NpLobby.ListOwner {
    private String keyword = "";
    private final NpLobby.LiveList<NPPlayer> list = new NpLobby.LiveList<>(
            p -> String.valueOf(p.getPlayerId()), NpLobby::playerSignature);

    @Override
    public void bind(NpLobby.Session s) {
        list.source = () -> NpLobby.get().players(keyword);
    }

    @Override
    public NpLobby.LiveList<?> list() {
        return list;
    }

    /** Loads the first page of matches (loadBegin, changes, loadComplete). */
    @Implementation
    protected boolean searchPlayer(String keyword) {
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
    protected List<NPPlayer> getData() {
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
    protected void nativeRegisterDataChangeObserver(long handle, long callbackHandle, IPlayerListDataChangeCallback callback) {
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
}
