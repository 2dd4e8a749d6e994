// Stand-in for the GaldaNixNPCore native library (GameCenterRoomListHandler's natives), as a Robolectric shadow: the session's room list for (gameType, gameCategory, gameId, emuType) kept in step with the lobby (NpLobby), paged by 20, plus create/join room and invites.
package shadows.npcore;

import com.galdanix.runtime.netplay.gamecenter.GameCenterRoomListHandler;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomEnterCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomInviteCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback;
import com.galdanix.runtime.netplay.model.NPRoom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(GameCenterRoomListHandler.class)
public class ShadowGameCenterRoomListHandler implements NpLobby.SessionBound, NpLobby.ListOwner {
    private NpLobby.Session session;
    private int gameType, gameCategory, gameId, emuType;
    private final Map<Long, IRoomInviteCallback> invites = new LinkedHashMap<>();
    private final NpLobby.LiveList<NPRoom> list = new NpLobby.LiveList<>(
            r -> String.valueOf(r.getRoomId()), NpLobby::roomSignature);

    @Override
    public void bind(NpLobby.Session s) {
        session = s;
        list.source = () -> NpLobby.get().rooms(gameType, gameCategory, gameId, emuType);
    }

    @Override
    public NpLobby.LiveList<?> list() {
        return list;
    }

    NpLobby.Session session() {
        return session;
    }

    List<IRoomInviteCallback> inviteCallbacks() {
        return new ArrayList<>(invites.values());
    }

    /** Called as (gameType, gameCategory, gameId): loads the first page and follows the lobby. */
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
    protected boolean loadRoomList() {
        synchronized (NpLobby.get()) {
            if (!list.subscribed) {
                return false;
            }
            list.load(false);
        }
        return true;
    }

    @Implementation
    protected Map getSubscribeParams() {
        Map<String, Integer> m = new HashMap<>();
        m.put("gameType", gameType);
        m.put("gameCategory", gameCategory);
        m.put("gameId", gameId);
        m.put("emuType", emuType);
        return m;
    }

    @Implementation
    protected List<NPRoom> getData() {
        synchronized (NpLobby.get()) {
            return new ArrayList<>(list.data);
        }
    }

    /** Called with the emulator type to show (0 = all). */
    @Implementation
    protected void filter(int emuType) {
        synchronized (NpLobby.get()) {
            this.emuType = emuType;
            if (list.subscribed) {
                list.load(true);
            }
        }
    }

    @Implementation
    protected void reload() {
        synchronized (NpLobby.get()) {
            if (list.subscribed) {
                list.load(true);
            }
        }
    }

    /**
     * Called as (gameType, gameCategory, emuType, maxPlayers, netplayMode, allowJoinOnRunning, gameId, romHash,
     * coreName, roomName, gameName, passwordMd5, callback).
     */
    @Implementation
    protected boolean createRoom(int gameType, int gameCategory, int emuType, int maxPlayers, int mode,
                                 boolean allowJoinOnRunning, int gameId, String romHash, String coreName,
                                 String roomName, String gameName, String password, IRoomEnterCallback callback) {
        NpLobby.get().createRoom(session, gameType, gameCategory, emuType, maxPlayers, mode, allowJoinOnRunning,
                gameId, romHash, coreName, roomName, gameName, password, enterResult(callback));
        return true;
    }

    /** Called as (roomId, passwordMd5, romHash, byInvite, callback). */
    @Implementation
    protected boolean joinRoom(int roomId, String password, String romHash, boolean invite, IRoomEnterCallback callback) {
        NpLobby.get().joinRoom(session, roomId, password, romHash, invite, enterResult(callback));
        return true;
    }

    static NpLobby.EnterResult enterResult(IRoomEnterCallback callback) {
        return new NpLobby.EnterResult() {
            @Override
            public void success(IBinder roomHandler) throws RemoteException {
                callback.callEnterRoomSuccess((IGameCenterRoomHandler) roomHandler);
            }

            @Override
            public void failed(int code, String message) throws RemoteException {
                callback.callEnterRoomFailed(code, message);
            }
        };
    }

    @Implementation
    protected void nativeRegisterLoadStatusCallback(long handle, long callbackHandle, ILoadStatusCallback callback) {
        synchronized (NpLobby.get()) {
            list.loadCallbacks.put(callbackHandle, callback);
        }
    }

    @Implementation
    protected void unregisterLoadStatusCallback(long callbackHandle) {
        synchronized (NpLobby.get()) {
            list.loadCallbacks.remove(callbackHandle);
        }
    }

    @Implementation
    protected boolean hasMoreData() {
        synchronized (NpLobby.get()) {
            return list.subscribed && list.hasMore();
        }
    }

    @Implementation
    protected void nativeRegisterDataChangeObserver(long handle, long callbackHandle, IRoomListDataChangeCallback callback) {
        synchronized (NpLobby.get()) {
            list.observers.put(callbackHandle, callback);
        }
    }

    @Implementation
    protected void unregisterDataChangeObserver(long callbackHandle) {
        synchronized (NpLobby.get()) {
            list.observers.remove(callbackHandle);
        }
    }

    @Implementation
    protected void nativeRegisterRoomInviteCallback(long handle, long callbackHandle, IRoomInviteCallback callback) {
        synchronized (NpLobby.get()) {
            invites.put(callbackHandle, callback);
        }
    }

    @Implementation
    protected void unregisterRoomInviteCallback(long callbackHandle) {
        synchronized (NpLobby.get()) {
            invites.remove(callbackHandle);
        }
    }
}
