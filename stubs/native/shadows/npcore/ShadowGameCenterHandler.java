// Stand-in for the GaldaNixNPCore native library (GameCenterHandler's natives), as a Robolectric shadow: each handler is one session of the in-process lobby (NpLobby); login checks the address the backend publishes and the token, and the results come back through the registered callbacks.
package shadows.npcore;

import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.IConnectStatusChangeCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.IIntResultCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.ILoginGameCenterCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.IRoomGroupInfoUpdateCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.ISystemEventCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;


/**
 * Each handler keeps one NpLobby session: init binds it right away and returns its ptr as the
 * native handle, and session() swaps in a fresh one whenever NpLobby.get() gives a lobby other
 * than the one last seen, so a handler that outlives a reset is moved onto the new lobby. The
 * callback register methods file callbacks in the session's maps under their callback handle,
 * holding the lobby's lock. The room and player counts are read under that lock, give false while
 * the session is offline, and reach their callback through NpLobby.call after the lock is
 * released.
 */
@Implements(GameCenterHandler.class)
public class ShadowGameCenterHandler {

    private NpLobby.Session session;
    private NpLobby lobby;

    /**
     * The session at the lobby of this test: a handler kept by the app across tests (the
     * GameCenterHandler singleton) gets a new session at a new test's lobby.
     */
    private NpLobby.Session session() {
        NpLobby now = NpLobby.get();
        synchronized (now) {
            if (lobby != now) {
                lobby = now;
                session = now.newSession();
            }
            return session;
        }
    }

    /** The session a handler stands for (made in init). */
    static NpLobby.Session sessionOf(GameCenterHandler handler) {
        ShadowGameCenterHandler s = Shadow.extract(handler);
        return s.session();
    }

    @Implementation
    protected static long init(GameCenterHandler javaObject) {
        NpLobby.Session s = NpLobby.get().newSession();
        ShadowGameCenterHandler shadow = Shadow.extract(javaObject);
        shadow.session = s;
        shadow.lobby = NpLobby.get();
        return s.ptr;
    }

    /** Called by the app as (userId, nickName, token, appVersion, deviceId, headImgVersion). */
    @Implementation
    protected void initSession(int userId, String nickName, String token, int appVersion, String deviceId,
                               int headImgVersion) {
        NpLobby.get().initSession(session(), userId, nickName, token, deviceId, headImgVersion);
    }

    @Implementation
    protected void reload() {
        NpLobby lobby = NpLobby.get();
        lobby.loadGroupInfo(session());
        synchronized (lobby) {
            for (android.os.IBinder h : session().handlers.values()) {
                Object shadow = Shadow.extract(h);
                if (shadow instanceof NpLobby.ListOwner && ((NpLobby.ListOwner) shadow).list().subscribed) {
                    ((NpLobby.ListOwner) shadow).list().load(true);
                }
            }
        }
    }

    @Implementation
    protected Object getOrCreateHandler(String type) {
        return NpLobby.get().handler(session(), type);
    }

    @Implementation
    protected void destroyHandlerNative(String type) {
        NpLobby.get().destroyHandler(session(), type);
    }

    /** Called as (host, port) of the lobby server. */
    @Implementation
    protected boolean loginGameCenter(String host, int port) {
        return NpLobby.get().login(session(), host, port);
    }

    @Implementation
    protected boolean reconnect() {
        return NpLobby.get().reconnect(session());
    }

    @Implementation
    protected void nativeRegisterLoginGameCenterCallback(long handle, long callbackHandle, ILoginGameCenterCallback callback) {
        synchronized (NpLobby.get()) {
            session().loginCallbacks.put(callbackHandle, callback);
        }
    }

    @Implementation
    protected void unregisterLoginGameCenterCallback(long handle) {
        synchronized (NpLobby.get()) {
            session().loginCallbacks.remove(handle);
        }
    }

    @Implementation
    protected void nativeRegisterSystemEventCallback(long handle, long callbackHandle, ISystemEventCallback callback) {
        synchronized (NpLobby.get()) {
            session().systemCallbacks.put(callbackHandle, callback);
        }
    }

    @Implementation
    protected void unregisterSystemEventCallback(long handle) {
        synchronized (NpLobby.get()) {
            session().systemCallbacks.remove(handle);
        }
    }

    @Implementation
    protected void nativeRegisterConnectStatusChangeCallback(long handle, long callbackHandle, IConnectStatusChangeCallback callback) {
        synchronized (NpLobby.get()) {
            session().connectCallbacks.put(callbackHandle, callback);
        }
    }

    @Implementation
    protected void unregisterConnectStatusChangeCallback(long handle) {
        synchronized (NpLobby.get()) {
            session().connectCallbacks.remove(handle);
        }
    }

    @Implementation
    protected boolean loadTotalRoomCount(IIntResultCallback callback) {
        NpLobby lobby = NpLobby.get();
        int count;
        synchronized (lobby) {
            if (!session().online) {
                return false;
            }
            count = lobby.rooms.size();
        }
        NpLobby.call(() -> callback.onResult(count));
        return true;
    }

    @Implementation
    protected boolean loadTotalPlayerCount(IIntResultCallback callback) {
        NpLobby lobby = NpLobby.get();
        int count;
        synchronized (lobby) {
            if (!session().online) {
                return false;
            }
            count = (int) lobby.sessions.values().stream().filter(x -> x.online).count();
        }
        NpLobby.call(() -> callback.onResult(count));
        return true;
    }

    @Implementation
    protected boolean loadRoomGroupInfo() {
        NpLobby.get().loadGroupInfo(session());
        return true;
    }

    @Implementation
    protected void nativeRegisterRoomGroupInfoUpdateCallback(long handle, long callbackHandle, IRoomGroupInfoUpdateCallback callback) {
        synchronized (NpLobby.get()) {
            session().groupCallbacks.put(callbackHandle, callback);
        }
    }

    @Implementation
    protected void unregisterRoomGroupInfoUpdateCallback(long handle) {
        synchronized (NpLobby.get()) {
            session().groupCallbacks.remove(handle);
        }
    }

    @Implementation
    protected void nativeDestroy() {
        NpLobby.get().destroySession(session());
    }

    @Resetter
    public static void reset() {
        NpLobby.reset();
    }
}
