// Stand-in for the GaldaNixNPCore native library (GameCenterPlayerListHandler's natives), as a Robolectric shadow: the players online in the lobby (NpLobby), paged by 20 and kept in step while subscribed.
package shadows.npcore;

import com.galdanix.runtime.netplay.gamecenter.GameCenterPlayerListHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IPlayerListDataChangeCallback;
import com.galdanix.runtime.netplay.model.NPPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(GameCenterPlayerListHandler.class)
public class ShadowGameCenterPlayerListHandler implements NpLobby.SessionBound, NpLobby.ListOwner {
    private int gameType, gameCategory, gameId;
    private final NpLobby.LiveList<NPPlayer> list = new NpLobby.LiveList<>(
            p -> String.valueOf(p.getPlayerId()), NpLobby::playerSignature);

    @Override
    public void bind(NpLobby.Session s) {
        list.source = () -> NpLobby.get().players("");
    }

    @Override
    public NpLobby.LiveList<?> list() {
        return list;
    }

    @Implementation
    protected boolean loadPlayerList() {
        synchronized (NpLobby.get()) {
            list.load(list.limit == 0);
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
    protected Map getSubscribeParams() {
        Map<String, Integer> m = new HashMap<>();
        m.put("gameType", gameType);
        m.put("gameCategory", gameCategory);
        m.put("gameId", gameId);
        return m;
    }

    /** Called as (gameType, gameCategory, gameId) of the room list it sits beside. */
    @Implementation
    protected boolean subscribe(int gameType, int gameCategory, int gameId) {
        synchronized (NpLobby.get()) {
            this.gameType = gameType;
            this.gameCategory = gameCategory;
            this.gameId = gameId;
            list.subscribed = true;
            list.load(true);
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

    @Implementation
    protected void reload() {
        synchronized (NpLobby.get()) {
            list.load(true);
        }
    }
}
