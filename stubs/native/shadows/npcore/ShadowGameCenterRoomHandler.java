// Stand-in for the GaldaNixNPCore native library (GameCenterRoomHandler's natives), as a Robolectric shadow: the room this session is in, at the in-process lobby (NpLobby): room info, chat, seats, ready, kick, silence, invite, start (game launch with the address of a relay on this machine) and exit, answered through the callbacks.
package shadows.npcore;

import com.galdanix.runtime.netplay.gamecenter.GameCenterRoomHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IChatMessageCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IExitRoomCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IGameLaunchCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IOperationResultCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IPlayerStatusChangeCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IRoomInfoUpdateCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IRoomNotifyMessageCallback;
import com.galdanix.runtime.netplay.model.ChatMessage;
import com.galdanix.runtime.netplay.model.NPRoom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(GameCenterRoomHandler.class)
public class ShadowGameCenterRoomHandler implements NpLobby.SessionBound {
    private NpLobby.Session session;
    private final Map<Long, IGameLaunchCallback> launch = new LinkedHashMap<>();
    private final Map<Long, IExitRoomCallback> exit = new LinkedHashMap<>();
    private final Map<Long, IRoomInfoUpdateCallback> roomInfo = new LinkedHashMap<>();
    private final Map<Long, IChatMessageCallback> chat = new LinkedHashMap<>();
    private final Map<Long, IRoomNotifyMessageCallback> notify = new LinkedHashMap<>();
    private final Map<Long, IPlayerStatusChangeCallback> status = new LinkedHashMap<>();

    @Override
    public void bind(NpLobby.Session s) {
        session = s;
    }

    NpLobby.Session session() {
        return session;
    }

    List<IGameLaunchCallback> launchCallbacks() {
        return new ArrayList<>(launch.values());
    }

    List<IExitRoomCallback> exitCallbacks() {
        return new ArrayList<>(exit.values());
    }

    List<IRoomInfoUpdateCallback> roomInfoCallbacks() {
        return new ArrayList<>(roomInfo.values());
    }

    List<IChatMessageCallback> chatCallbacks() {
        return new ArrayList<>(chat.values());
    }

    List<IRoomNotifyMessageCallback> notifyCallbacks() {
        return new ArrayList<>(notify.values());
    }

    List<IPlayerStatusChangeCallback> statusCallbacks() {
        return new ArrayList<>(status.values());
    }

    /** Sends the room as it is now to this handler's room info callbacks. */
    @Implementation
    protected boolean getCurrentRoomInfo() {
        NpLobby lobby = NpLobby.get();
        synchronized (lobby) {
            if (session.room == null) {
                return false;
            }
            NPRoom snap = lobby.snapshot(session.room);
            for (IRoomInfoUpdateCallback cb : roomInfoCallbacks()) {
                NpLobby.call(() -> cb.callRoomInfoUpdate(snap));
            }
        }
        return true;
    }

    @Implementation
    protected void reload() {
        getCurrentRoomInfo();
    }

    @Implementation
    protected void sendChatMessage(String message, IOperationResultCallback callback) {
        NpLobby.get().chat(session, message, callback);
    }

    @Implementation
    protected List<ChatMessage> getChatMessages() {
        return NpLobby.get().chatOf(session);
    }

    @Implementation
    protected NPRoom getNpRoom() {
        NpLobby lobby = NpLobby.get();
        synchronized (lobby) {
            return session.room == null ? null : lobby.snapshot(session.room);
        }
    }

    @Implementation
    protected boolean isReady() {
        NpLobby.Member m = NpLobby.get().me(session);
        return m != null && m.ready;
    }

    @Implementation
    protected void silencePlayer(int playerId, IOperationResultCallback callback) {
        NpLobby.get().silence(session, playerId, callback);
    }

    @Implementation
    protected void startGame(IOperationResultCallback callback) {
        NpLobby.get().start(session, callback);
    }

    @Implementation
    protected void invitePlayer(int playerId, IOperationResultCallback callback) {
        NpLobby.get().invite(session, playerId, callback);
    }

    @Implementation
    protected boolean exit(IOperationResultCallback callback) {
        NpLobby lobby = NpLobby.get();
        synchronized (lobby) {
            if (session.room == null) {
                NpLobby.call(() -> callback.callError(1, "您不在房间中"));
                return false;
            }
            lobby.leave(session, null);
            NpLobby.call(callback::callSuccess);
        }
        return true;
    }

    @Implementation
    protected void kickOutPlayer(int playerId, IOperationResultCallback callback) {
        NpLobby.get().kick(session, playerId, callback);
    }

    @Implementation
    protected int getPlayerRole() {
        NpLobby.Member m = NpLobby.get().me(session);
        return m == null ? 0 : m.role;
    }

    @Implementation
    protected void updatePlayerRole(int role, IOperationResultCallback callback) {
        NpLobby.get().updateRole(session, role, callback);
    }

    @Implementation
    protected void readyGame(IOperationResultCallback callback) {
        NpLobby.get().ready(session, callback);
    }

    @Implementation
    protected int getPlayerId() {
        return session.userId;
    }

    @Implementation
    protected boolean isRoomOwner() {
        synchronized (NpLobby.get()) {
            return session.room != null && session.room.ownerId == session.userId;
        }
    }

    @Implementation
    protected boolean isSilenced() {
        NpLobby.Member m = NpLobby.get().me(session);
        return m != null && m.silenced;
    }

    @Implementation
    protected boolean isSilencedPlayer(int playerId) {
        synchronized (NpLobby.get()) {
            NpLobby.Member m = session.room == null ? null : session.room.member(playerId);
            return m != null && m.silenced;
        }
    }

    @Implementation
    protected boolean isShutPlayer(int playerId) {
        synchronized (NpLobby.get()) {
            return session.shut.contains(playerId);
        }
    }

    @Implementation
    protected void addShutPlayerId(int playerId) {
        synchronized (NpLobby.get()) {
            session.shut.add(playerId);
        }
    }

    @Implementation
    protected void removeShutPlayerId(int playerId) {
        synchronized (NpLobby.get()) {
            session.shut.remove(playerId);
        }
    }

    @Implementation
    protected void nativeRegisterGameLaunchCallback(long handle, long callbackHandle, IGameLaunchCallback callback) {
        synchronized (NpLobby.get()) {
            launch.put(callbackHandle, callback);
        }
    }

    @Implementation
    protected void unregisterGameLaunchCallback(long callbackHandle) {
        synchronized (NpLobby.get()) {
            launch.remove(callbackHandle);
        }
    }

    @Implementation
    protected void nativeRegisterExitRoomCallback(long handle, long callbackHandle, IExitRoomCallback callback) {
        synchronized (NpLobby.get()) {
            exit.put(callbackHandle, callback);
        }
    }

    @Implementation
    protected void unregisterExitRoomCallback(long callbackHandle) {
        synchronized (NpLobby.get()) {
            exit.remove(callbackHandle);
        }
    }

    @Implementation
    protected void nativeRegisterRoomInfoUpdateCallback(long handle, long callbackHandle, IRoomInfoUpdateCallback callback) {
        synchronized (NpLobby.get()) {
            roomInfo.put(callbackHandle, callback);
        }
    }

    @Implementation
    protected void unregisterRoomInfoUpdateCallback(long callbackHandle) {
        synchronized (NpLobby.get()) {
            roomInfo.remove(callbackHandle);
        }
    }

    @Implementation
    protected void nativeRegisterChatMessageCallback(long handle, long callbackHandle, IChatMessageCallback callback) {
        synchronized (NpLobby.get()) {
            chat.put(callbackHandle, callback);
        }
    }

    @Implementation
    protected void unregisterChatMessageCallback(long callbackHandle) {
        synchronized (NpLobby.get()) {
            chat.remove(callbackHandle);
        }
    }

    @Implementation
    protected void nativeRegisterRoomNotifyMessageCallback(long handle, long callbackHandle, IRoomNotifyMessageCallback callback) {
        synchronized (NpLobby.get()) {
            notify.put(callbackHandle, callback);
        }
    }

    @Implementation
    protected void unregisterRoomNotifyMessageCallback(long callbackHandle) {
        synchronized (NpLobby.get()) {
            notify.remove(callbackHandle);
        }
    }

    @Implementation
    protected void nativeRegisterPlayerStatusChangeCallback(long handle, long callbackHandle, IPlayerStatusChangeCallback callback) {
        synchronized (NpLobby.get()) {
            status.put(callbackHandle, callback);
        }
    }

    @Implementation
    protected void unregisterPlayerStatusChangeCallback(long callbackHandle) {
        synchronized (NpLobby.get()) {
            status.remove(callbackHandle);
        }
    }
}
