// Stand-in for the lobby server behind GaldaNixNPCore: sessions, rooms, seats, chat and invites of this process, kept in memory; the shadows of the game center handlers call into it and it answers through their callbacks.
package shadows.npcore;

import android.os.IBinder;
import android.os.RemoteException;

import com.galdanix.runtime.netplay.gamecenter.callbacks.list.ILoadStatusCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IPlayerListDataChangeCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomInviteCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.IRoomListDataChangeCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.IConnectStatusChangeCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.ILoginGameCenterCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.IRoomGroupInfoUpdateCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.main.ISystemEventCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IChatMessageCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IExitRoomCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IGameLaunchCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IOperationResultCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IPlayerStatusChangeCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IRoomInfoUpdateCallback;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.IRoomNotifyMessageCallback;
import com.galdanix.runtime.netplay.model.ChatMessage;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.netplay.model.NPRoom;

import shadows.CurrentApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** The lobby. One per process (reset per test); every public operation holds its lock. */
public final class NpLobby {
    static final int PAGE_SIZE = 20;
    private static final int STATUS_CONNECTING = 0, STATUS_CONNECTED = 1, STATUS_FAILED = 2, STATUS_CLOSED = 3;

    private static NpLobby instance;

    /** The Robolectric application the lobby (and the LAN servers) belong to: custom shadows' @Resetter is not run between tests. */
    private static Object owner;

    static synchronized NpLobby get() {
        Object app = CurrentApplication.get();
        if (app != owner) {
            owner = app;
            reset();
        }
        if (instance == null) {
            instance = new NpLobby();
        }
        return instance;
    }

    static synchronized void reset() {
        if (instance != null) {
            synchronized (instance) {
                for (Room r : instance.rooms.values()) {
                    if (r.relay != null) {
                        r.relay.stop();
                    }
                }
            }
        }
        instance = null;
        LanServer.stopAll();
    }

    private long nextPtr = 1;
    private int nextRoomId = 1001;
    private int nextMessageId = 1;
    final Map<Long, Session> sessions = new LinkedHashMap<>();
    final Map<Integer, Room> rooms = new LinkedHashMap<>();

    // ------------------------------------------------------------------ model

    /** One GameCenterHandler: a user's connection to the lobby. */
    static final class Session {
        final long ptr;
        int userId;
        String nickName = "";
        String token = "";
        String deviceId = "";
        int headImgVersion;
        boolean sessionSet;
        boolean online;
        Room room;
        final Set<Integer> shut = new HashSet<>();
        final Set<Integer> invitedTo = new HashSet<>();
        final Map<Long, ILoginGameCenterCallback> loginCallbacks = new LinkedHashMap<>();
        final Map<Long, ISystemEventCallback> systemCallbacks = new LinkedHashMap<>();
        final Map<Long, IConnectStatusChangeCallback> connectCallbacks = new LinkedHashMap<>();
        final Map<Long, IRoomGroupInfoUpdateCallback> groupCallbacks = new LinkedHashMap<>();
        /** Handlers by simple class name (getOrCreateHandler). */
        final Map<String, IBinder> handlers = new LinkedHashMap<>();

        Session(long ptr) {
            this.ptr = ptr;
        }
    }

    static final class Member {
        final Session session;
        int role;
        boolean ready;
        boolean silenced;

        Member(Session session, int role) {
            this.session = session;
            this.role = role;
        }
    }

    static final class Room {
        int id;
        int gameType, gameCategory, emuType, maxPlayers, modeIndex, gameId;
        boolean allowJoinOnRunning;
        String romHash, coreName, name, gameName, password, onlineRoomId;
        int ownerId;
        long startTime;
        final List<Member> members = new ArrayList<>();
        final List<ChatMessage> chat = new ArrayList<>();
        LanServer relay;

        Member member(int playerId) {
            for (Member m : members) {
                if (m.session.userId == playerId) {
                    return m;
                }
            }
            return null;
        }
    }

    /** A list a handler keeps in step with the lobby: a query, the loaded rows and the observers. */
    static final class LiveList<T> {
        final Map<Long, Object> observers = new LinkedHashMap<>();
        final Map<Long, ILoadStatusCallback> loadCallbacks = new LinkedHashMap<>();
        final List<T> data = new ArrayList<>();
        private final List<String> keys = new ArrayList<>();
        private final List<String> signatures = new ArrayList<>();
        private final Function<T, String> key;
        private final Function<T, String> signature;
        Supplier<List<T>> source;
        boolean subscribed;
        int limit;

        LiveList(Function<T, String> key, Function<T, String> signature) {
            this.key = key;
            this.signature = signature;
        }

        boolean hasMore() {
            return source != null && source.get().size() > limit;
        }

        /** loadBegin, the changes, loadComplete(hasMore): first page when fresh, else one more page. */
        void load(boolean fresh) {
            for (ILoadStatusCallback cb : new ArrayList<>(loadCallbacks.values())) {
                call(cb::callLoadBegin);
            }
            if (fresh) {
                limit = PAGE_SIZE;
                data.clear();
                keys.clear();
                signatures.clear();
                forEachObserver(o -> o.clear());
            } else {
                limit += PAGE_SIZE;
            }
            sync();
            boolean more = hasMore();
            for (ILoadStatusCallback cb : new ArrayList<>(loadCallbacks.values())) {
                call(() -> cb.callLoadComplete(more));
            }
        }

        /** Brings the loaded rows in line with the query: removals, updates, insertions. */
        void sync() {
            if (source == null) {
                return;
            }
            List<T> all = source.get();
            List<T> want = all.subList(0, Math.min(limit, all.size()));
            Set<String> wantKeys = want.stream().map(key).collect(Collectors.toSet());
            for (int i = data.size() - 1; i >= 0; i--) {
                if (!wantKeys.contains(keys.get(i))) {
                    data.remove(i);
                    keys.remove(i);
                    signatures.remove(i);
                    final int index = i;
                    forEachObserver(o -> o.remove(index));
                }
            }
            for (int i = 0; i < want.size(); i++) {
                T item = want.get(i);
                String k = key.apply(item);
                String s = signature.apply(item);
                final int index = i;
                if (i < data.size() && keys.get(i).equals(k)) {
                    if (!signatures.get(i).equals(s)) {
                        data.set(i, item);
                        signatures.set(i, s);
                        forEachObserver(o -> o.update(index, item));
                    }
                } else {
                    data.add(i, item);
                    keys.add(i, k);
                    signatures.add(i, s);
                    forEachObserver(o -> o.add(index, item));
                }
            }
        }

        private interface Edit {
            void clear() throws RemoteException;

            void remove(int i) throws RemoteException;

            void update(int i, Object item) throws RemoteException;

            void add(int i, Object item) throws RemoteException;
        }

        private void forEachObserver(EditCall call) {
            for (Object o : new ArrayList<>(observers.values())) {
                Edit e;
                if (o instanceof IRoomListDataChangeCallback) {
                    IRoomListDataChangeCallback r = (IRoomListDataChangeCallback) o;
                    e = new Edit() {
                        public void clear() throws RemoteException { r.onClearData(); }
                        public void remove(int i) throws RemoteException { r.onRemoveData(i); }
                        public void update(int i, Object item) throws RemoteException { r.onUpdateData(i, (NPRoom) item); }
                        public void add(int i, Object item) throws RemoteException { r.onAddData(i, (NPRoom) item); }
                    };
                } else {
                    IPlayerListDataChangeCallback p = (IPlayerListDataChangeCallback) o;
                    e = new Edit() {
                        public void clear() throws RemoteException { p.onClearData(); }
                        public void remove(int i) throws RemoteException { p.onRemoveData(i); }
                        public void update(int i, Object item) throws RemoteException { p.onUpdateData(i, (NPPlayer) item); }
                        public void add(int i, Object item) throws RemoteException { p.onAddData(i, (NPPlayer) item); }
                    };
                }
                call(() -> call.apply(e));
            }
        }

        private interface EditCall {
            void apply(Edit e) throws RemoteException;
        }
    }

    interface RemoteCall {
        void run() throws RemoteException;
    }

    static void call(RemoteCall c) {
        try {
            c.run();
        } catch (RemoteException | RuntimeException e) {
            System.err.println("npcore stand-in: callback failed: " + e);
        }
    }

    // ------------------------------------------------------------------ sessions

    synchronized Session newSession() {
        Session s = new Session(nextPtr++);
        sessions.put(s.ptr, s);
        return s;
    }

    synchronized void initSession(Session s, int userId, String nickName, String token, String deviceId, int headImgVersion) {
        s.userId = userId;
        s.nickName = nickName == null ? "" : nickName;
        s.token = token == null ? "" : token;
        s.deviceId = deviceId == null ? "" : deviceId;
        s.headImgVersion = headImgVersion;
        s.sessionSet = true;
    }

    /** The address the backend publishes for the lobby ("host:port"). */
    static String lobbyAddress() {
        try {
            Class<?> backend = Class.forName("shadows.galdanixnetcore.NetCoreBackend");
            Object b = backend.getDeclaredMethod("get").invoke(null);
            Method m = backend.getDeclaredMethod("configuration", String.class);
            m.setAccessible(true);
            Object reply = m.invoke(b, "online_server_addr");
            java.lang.reflect.Field body = reply.getClass().getDeclaredField("body");
            body.setAccessible(true);
            Object value = body.get(reply);
            if (value != null) {
                return value.toString().trim();
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // no backend stand-in: fall back to the property or the default
        }
        String p = System.getProperty("galdanix.lobby.addr");
        return p == null || p.trim().isEmpty() ? "127.0.0.1:7000" : p.trim();
    }

    private static boolean sameHost(String a, String b) {
        String x = a.trim().toLowerCase(Locale.ROOT);
        String y = b.trim().toLowerCase(Locale.ROOT);
        if (x.equals("localhost")) {
            x = "127.0.0.1";
        }
        if (y.equals("localhost")) {
            y = "127.0.0.1";
        }
        return x.equals(y);
    }

    private static int userIdForToken(String token) {
        try {
            Class<?> api = Class.forName("shadows.galdanixnetcore.ShadowAPI");
            return (int) api.getMethod("userIdForToken", String.class).invoke(null, token);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    /** Connect status CONNECTING, then CONNECTED and the login result, or FAILED. */
    synchronized boolean login(Session s, String host, int port) {
        for (IConnectStatusChangeCallback cb : new ArrayList<>(s.connectCallbacks.values())) {
            call(() -> cb.callConnectStatusChange(STATUS_CONNECTING));
        }
        String address = lobbyAddress();
        int colon = address.lastIndexOf(':');
        boolean reachable = colon > 0 && host != null && sameHost(host, address.substring(0, colon))
                && String.valueOf(port).equals(address.substring(colon + 1).trim());
        if (!reachable) {
            for (IConnectStatusChangeCallback cb : new ArrayList<>(s.connectCallbacks.values())) {
                call(() -> cb.callConnectStatusChange(STATUS_FAILED));
            }
            loginFailed(s, -1, "连接游戏大厅服务器失败(" + host + ":" + port + ")");
            return true;
        }
        for (IConnectStatusChangeCallback cb : new ArrayList<>(s.connectCallbacks.values())) {
            call(() -> cb.callConnectStatusChange(STATUS_CONNECTED));
        }
        if (!s.sessionSet || s.userId == 0 || userIdForToken(s.token) != s.userId) {
            loginFailed(s, 401, "登录验证失败,请重新登录");
            return true;
        }
        for (Session other : new ArrayList<>(sessions.values())) {
            if (other != s && other.online && other.userId == s.userId) {
                logout(other);
                for (ISystemEventCallback cb : new ArrayList<>(other.systemCallbacks.values())) {
                    call(() -> cb.callSystemKickOut("您的账号已在其他设备登录游戏大厅"));
                }
            }
        }
        s.online = true;
        NPPlayer me = lobbyPlayer(s);
        for (ILoginGameCenterCallback cb : new ArrayList<>(s.loginCallbacks.values())) {
            call(() -> cb.callLoginSuccess(me));
        }
        syncLists();
        return true;
    }

    private void loginFailed(Session s, int code, String message) {
        for (ILoginGameCenterCallback cb : new ArrayList<>(s.loginCallbacks.values())) {
            call(() -> cb.callLoginFailed(code, message));
        }
    }

    synchronized boolean reconnect(Session s) {
        if (!s.sessionSet) {
            return false;
        }
        String address = lobbyAddress();
        int colon = address.lastIndexOf(':');
        int port;
        try {
            port = Integer.parseInt(address.substring(colon + 1).trim());
        } catch (RuntimeException e) {
            port = -1;
        }
        return login(s, colon > 0 ? address.substring(0, colon) : address, port);
    }

    /** Leaves the room and goes offline; the session stays (it can log in again). */
    synchronized void logout(Session s) {
        if (s.room != null) {
            leave(s, null);
        }
        if (s.online) {
            s.online = false;
            for (IConnectStatusChangeCallback cb : new ArrayList<>(s.connectCallbacks.values())) {
                call(() -> cb.callConnectStatusChange(STATUS_CLOSED));
            }
        }
        syncLists();
    }

    synchronized void destroySession(Session s) {
        logout(s);
        sessions.remove(s.ptr);
        s.handlers.clear();
    }

    synchronized void systemNotice(int id, String title, String message) {
        for (Session s : sessions.values()) {
            if (s.online) {
                for (ISystemEventCallback cb : new ArrayList<>(s.systemCallbacks.values())) {
                    call(() -> cb.callSystemNotice(id, title, message));
                }
            }
        }
    }

    // ------------------------------------------------------------------ handlers

    private static final String HANDLER_PACKAGE = "com.galdanix.runtime.netplay.gamecenter.";

    synchronized IBinder handler(Session s, String simpleName) {
        IBinder existing = s.handlers.get(simpleName);
        if (existing != null) {
            return existing;
        }
        try {
            Class<?> cls = Class.forName(HANDLER_PACKAGE + simpleName);
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            IBinder h = (IBinder) c.newInstance();
            Object shadow = org.robolectric.shadow.api.Shadow.extract(h);
            if (shadow instanceof SessionBound) {
                ((SessionBound) shadow).bind(s);
            } else {
                return null;
            }
            s.handlers.put(simpleName, h);
            return h;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    synchronized void destroyHandler(Session s, String simpleName) {
        s.handlers.remove(simpleName);
    }

    /** Implemented by the shadows of the handlers the lobby builds. */
    interface SessionBound {
        void bind(Session s);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> shadowsOf(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Session s : sessions.values()) {
            for (IBinder h : s.handlers.values()) {
                Object shadow = org.robolectric.shadow.api.Shadow.extract(h);
                if (type.isInstance(shadow)) {
                    out.add((T) shadow);
                }
            }
        }
        return out;
    }

    /** Every subscribed list of every session follows the lobby's new state. */
    synchronized void syncLists() {
        for (ListOwner o : shadowsOf(ListOwner.class)) {
            LiveList<?> l = o.list();
            if (l.subscribed) {
                l.sync();
            }
        }
    }

    interface ListOwner {
        LiveList<?> list();
    }

    // ------------------------------------------------------------------ snapshots

    NPPlayer lobbyPlayer(Session s) {
        Room r = s.room;
        Member m = r == null ? null : r.member(s.userId);
        NPPlayer.PlayerStatus status = !s.online ? NPPlayer.PlayerStatus.PLAYER_STATUS_UN_ACTIVE
                : m == null ? NPPlayer.PlayerStatus.PLAYER_STATUS_ACTIVE
                : r.startTime > 0 && m.role > 0 ? NPPlayer.PlayerStatus.PLAYER_STATUS_GAMING
                : m.ready ? NPPlayer.PlayerStatus.PLAYER_STATUS_READY
                : NPPlayer.PlayerStatus.PLAYER_STATUS_NOT_READY;
        return new NPPlayer(s.userId, status.ordinal(), m == null ? 0 : m.role, s.nickName,
                m != null && m.silenced, r == null ? "" : r.gameName, r == null ? "" : r.name,
                r == null ? 0 : r.id, s.headImgVersion, "");
    }

    NPRoom snapshot(Room r) {
        NPPlayer[] players = r.members.stream().map(m -> lobbyPlayer(m.session)).toArray(NPPlayer[]::new);
        return new NPRoom(r.id, r.gameType, r.gameCategory, r.emuType, r.maxPlayers, r.modeIndex, r.ownerId,
                r.allowJoinOnRunning, r.startTime, r.gameId, r.romHash, r.coreName, r.name, r.gameName,
                r.password, r.onlineRoomId, players, "127.0.0.1");
    }

    static String roomSignature(NPRoom r) {
        StringBuilder b = new StringBuilder();
        b.append(r.getRoomOwnerPlayerId()).append('|').append(r.getStartTime()).append('|').append(r.getRoomName());
        for (NPPlayer p : r.getPlayers()) {
            b.append('|').append(playerSignature(p));
        }
        return b.toString();
    }

    static String playerSignature(NPPlayer p) {
        return p.getPlayerId() + "," + p.getPlayerStatus() + "," + p.getPlayerRole() + "," + p.isSilence() + ","
                + p.getRoomId() + "," + p.getPlayerName();
    }

    static Map<String, Integer> groupInfo(Room r) {
        Map<String, Integer> m = new HashMap<>();
        m.put("roomId", r.id);
        m.put("gameType", r.gameType);
        m.put("gameCategory", r.gameCategory);
        m.put("gameId", r.gameId);
        m.put("emuType", r.emuType);
        return m;
    }

    // ------------------------------------------------------------------ queries

    synchronized List<NPRoom> rooms(int gameType, int gameCategory, int gameId, int emuType) {
        List<NPRoom> out = new ArrayList<>();
        for (Room r : rooms.values()) {
            if ((gameType == 0 || r.gameType == gameType) && (gameCategory == 0 || r.gameCategory == gameCategory)
                    && (gameId == 0 || r.gameId == gameId) && (emuType == 0 || r.emuType == emuType)) {
                out.add(snapshot(r));
            }
        }
        return out;
    }

    synchronized List<NPRoom> searchRooms(String keyword, int emuType) {
        String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        List<NPRoom> out = new ArrayList<>();
        for (Room r : rooms.values()) {
            boolean hit = k.isEmpty() || String.valueOf(r.id).equals(k)
                    || (r.name != null && r.name.toLowerCase(Locale.ROOT).contains(k))
                    || (r.gameName != null && r.gameName.toLowerCase(Locale.ROOT).contains(k));
            if (hit && (emuType == 0 || r.emuType == emuType)) {
                out.add(snapshot(r));
            }
        }
        return out;
    }

    synchronized List<NPPlayer> players(String keyword) {
        String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        List<NPPlayer> out = new ArrayList<>();
        for (Session s : sessions.values()) {
            if (s.online && (k.isEmpty() || String.valueOf(s.userId).equals(k)
                    || s.nickName.toLowerCase(Locale.ROOT).contains(k))) {
                out.add(lobbyPlayer(s));
            }
        }
        return out;
    }

    synchronized void loadGroupInfo(Session s) {
        List<Map<String, Integer>> list = new ArrayList<>();
        for (Room r : rooms.values()) {
            list.add(groupInfo(r));
        }
        for (IRoomGroupInfoUpdateCallback cb : new ArrayList<>(s.groupCallbacks.values())) {
            call(() -> cb.callResetGroupInfo(new ArrayList<>(list)));
        }
    }

    // ------------------------------------------------------------------ rooms

    interface EnterResult {
        void success(IBinder roomHandler) throws RemoteException;

        void failed(int code, String message) throws RemoteException;
    }

    synchronized void createRoom(Session s, int gameType, int gameCategory, int emuType, int maxPlayers, int modeIndex,
                                 boolean allowJoinOnRunning, int gameId, String romHash, String coreName,
                                 String roomName, String gameName, String password, EnterResult result) {
        if (!s.online) {
            call(() -> result.failed(1, "未登录游戏大厅"));
            return;
        }
        if (roomName == null || roomName.trim().isEmpty()) {
            call(() -> result.failed(2, "房间名不能为空"));
            return;
        }
        if (s.room != null) {
            leave(s, null);
        }
        Room r = new Room();
        r.id = nextRoomId++;
        r.gameType = gameType;
        r.gameCategory = gameCategory;
        r.emuType = emuType;
        r.maxPlayers = Math.max(1, maxPlayers);
        r.modeIndex = modeIndex;
        r.allowJoinOnRunning = allowJoinOnRunning;
        r.gameId = gameId;
        r.romHash = romHash == null ? "" : romHash;
        r.coreName = coreName == null ? "" : coreName;
        r.name = roomName.trim();
        r.gameName = gameName == null ? "" : gameName;
        r.password = password == null ? "" : password;
        r.onlineRoomId = String.valueOf(r.id);
        r.ownerId = s.userId;
        r.members.add(new Member(s, 1));
        rooms.put(r.id, r);
        s.room = r;
        IBinder handler = handler(s, "GameCenterRoomHandler");
        if (handler == null) {
            call(() -> result.failed(3, "创建房间失败"));
            return;
        }
        Map<String, Integer> info = groupInfo(r);
        for (Session other : sessions.values()) {
            for (IRoomGroupInfoUpdateCallback cb : new ArrayList<>(other.groupCallbacks.values())) {
                call(() -> cb.callRoomAdded(new HashMap<>(info)));
            }
        }
        call(() -> result.success(handler));
        syncLists();
    }

    synchronized void joinRoom(Session s, int roomId, String password, String romHash, boolean invite, EnterResult result) {
        Room r = rooms.get(roomId);
        if (!s.online) {
            call(() -> result.failed(1, "未登录游戏大厅"));
            return;
        }
        if (r == null) {
            call(() -> result.failed(4, "房间不存在或已关闭"));
            return;
        }
        boolean invited = invite && s.invitedTo.contains(roomId);
        if (!r.password.isEmpty() && !invited && !r.password.equals(password)) {
            call(() -> result.failed(5, "房间密码错误"));
            return;
        }
        if (!r.romHash.isEmpty() && romHash != null && !romHash.isEmpty() && !r.romHash.equalsIgnoreCase(romHash)) {
            call(() -> result.failed(6, "游戏版本与房主不一致,无法加入房间"));
            return;
        }
        if (r.startTime > 0 && !r.allowJoinOnRunning) {
            call(() -> result.failed(7, "游戏已开始,无法加入房间"));
            return;
        }
        if (s.room != null && s.room != r) {
            leave(s, null);
        }
        s.invitedTo.remove(roomId);
        if (r.member(s.userId) == null) {
            r.members.add(new Member(s, freeSeat(r)));
        }
        s.room = r;
        IBinder handler = handler(s, "GameCenterRoomHandler");
        call(() -> result.success(handler));
        notifyRoom(r, s.nickName + " 进入了房间");
    }

    private static int freeSeat(Room r) {
        for (int role = 1; role <= r.maxPlayers; role++) {
            boolean taken = false;
            for (Member m : r.members) {
                taken |= m.role == role;
            }
            if (!taken) {
                return role;
            }
        }
        return 0;
    }

    /** Room info to every member, the notice if any, and the lists. */
    synchronized void notifyRoom(Room r, String notice) {
        NPRoom snap = snapshot(r);
        for (ShadowGameCenterRoomHandler h : shadowsOf(ShadowGameCenterRoomHandler.class)) {
            if (h.session() != null && h.session().room == r) {
                for (IRoomInfoUpdateCallback cb : h.roomInfoCallbacks()) {
                    call(() -> cb.callRoomInfoUpdate(snap));
                }
                if (notice != null) {
                    for (IRoomNotifyMessageCallback cb : h.notifyCallbacks()) {
                        call(() -> cb.callRoomNotifyMessage(notice));
                    }
                }
            }
        }
        syncLists();
    }

    private ShadowGameCenterRoomHandler roomHandlerOf(Session s) {
        IBinder h = s.handlers.get("GameCenterRoomHandler");
        return h == null ? null : (ShadowGameCenterRoomHandler) org.robolectric.shadow.api.Shadow.extract(h);
    }

    /** Leaves s's room; exitMessage (kick, closed) goes to s's exit callbacks when given. */
    synchronized void leave(Session s, String exitMessage) {
        Room r = s.room;
        if (r == null) {
            return;
        }
        s.room = null;
        r.members.removeIf(m -> m.session == s);
        if (exitMessage != null) {
            ShadowGameCenterRoomHandler h = roomHandlerOf(s);
            if (h != null) {
                for (IExitRoomCallback cb : h.exitCallbacks()) {
                    call(() -> cb.callExitRoom(exitMessage));
                }
            }
        }
        if (r.members.isEmpty()) {
            rooms.remove(r.id);
            if (r.relay != null) {
                r.relay.stop();
            }
            for (Session other : sessions.values()) {
                for (IRoomGroupInfoUpdateCallback cb : new ArrayList<>(other.groupCallbacks.values())) {
                    call(() -> cb.callRoomRemoved(r.id));
                }
            }
            syncLists();
            return;
        }
        if (r.ownerId == s.userId) {
            Member next = r.members.stream().filter(m -> m.role > 0).findFirst().orElse(r.members.get(0));
            r.ownerId = next.session.userId;
            next.ready = false;
        }
        notifyRoom(r, s.nickName + " 离开了房间");
    }

    synchronized void chat(Session s, String text, IOperationResultCallback cb) {
        Room r = s.room;
        if (r == null) {
            call(() -> cb.callError(1, "您不在房间中"));
            return;
        }
        Member me = r.member(s.userId);
        if (me != null && me.silenced) {
            call(() -> cb.callError(2, "您已被房主禁言"));
            return;
        }
        if (text == null || text.trim().isEmpty()) {
            call(() -> cb.callError(3, "消息不能为空"));
            return;
        }
        ChatMessage msg = new ChatMessage(nextMessageId++, s.userId, s.nickName, text, System.currentTimeMillis(),
                s.headImgVersion);
        r.chat.add(msg);
        call(cb::callSuccess);
        for (ShadowGameCenterRoomHandler h : shadowsOf(ShadowGameCenterRoomHandler.class)) {
            Session other = h.session();
            if (other != null && other.room == r && !other.shut.contains(s.userId)) {
                for (IChatMessageCallback c : h.chatCallbacks()) {
                    call(() -> c.callRecvMessage(msg));
                }
            }
        }
    }

    private boolean requireOwner(Session s, IOperationResultCallback cb) {
        if (s.room == null) {
            call(() -> cb.callError(1, "您不在房间中"));
            return false;
        }
        if (s.room.ownerId != s.userId) {
            call(() -> cb.callError(8, "只有房主可以这样做"));
            return false;
        }
        return true;
    }

    synchronized void silence(Session s, int playerId, IOperationResultCallback cb) {
        if (!requireOwner(s, cb)) {
            return;
        }
        Member m = s.room.member(playerId);
        if (m == null || playerId == s.userId) {
            call(() -> cb.callError(9, "玩家不在房间中"));
            return;
        }
        m.silenced = !m.silenced;
        call(cb::callSuccess);
        notifyRoom(s.room, m.session.nickName + (m.silenced ? " 已被禁言" : " 已解除禁言"));
    }

    synchronized void kick(Session s, int playerId, IOperationResultCallback cb) {
        if (!requireOwner(s, cb)) {
            return;
        }
        Member m = s.room.member(playerId);
        if (m == null || playerId == s.userId) {
            call(() -> cb.callError(9, "玩家不在房间中"));
            return;
        }
        call(cb::callSuccess);
        leave(m.session, "您已被房主请出房间");
    }

    synchronized void updateRole(Session s, int role, IOperationResultCallback cb) {
        Room r = s.room;
        if (r == null) {
            call(() -> cb.callError(1, "您不在房间中"));
            return;
        }
        Member me = r.member(s.userId);
        if (role < 0 || role > r.maxPlayers) {
            call(() -> cb.callError(10, "无效的位置"));
            return;
        }
        if (role > 0) {
            for (Member m : r.members) {
                if (m != me && m.role == role) {
                    call(() -> cb.callError(11, "该位置已有玩家"));
                    return;
                }
            }
        }
        me.role = role;
        me.ready = false;
        call(cb::callSuccess);
        ShadowGameCenterRoomHandler h = roomHandlerOf(s);
        if (h != null) {
            for (IPlayerStatusChangeCallback c : h.statusCallbacks()) {
                call(() -> c.callPlayerRoleChange(role));
            }
        }
        notifyRoom(r, null);
    }

    synchronized void ready(Session s, IOperationResultCallback cb) {
        Room r = s.room;
        if (r == null) {
            call(() -> cb.callError(1, "您不在房间中"));
            return;
        }
        Member me = r.member(s.userId);
        if (me.role == 0) {
            call(() -> cb.callError(12, "旁观者无需准备"));
            return;
        }
        me.ready = !me.ready;
        call(cb::callSuccess);
        notifyRoom(r, null);
    }

    synchronized void invite(Session s, int playerId, IOperationResultCallback cb) {
        Room r = s.room;
        if (r == null) {
            call(() -> cb.callError(1, "您不在房间中"));
            return;
        }
        Session target = null;
        for (Session other : sessions.values()) {
            if (other.online && other.userId == playerId) {
                target = other;
            }
        }
        if (target == null) {
            call(() -> cb.callError(13, "玩家不在线"));
            return;
        }
        if (target.room == r) {
            call(() -> cb.callError(14, "玩家已在房间中"));
            return;
        }
        target.invitedTo.add(r.id);
        call(cb::callSuccess);
        for (ShadowGameCenterRoomListHandler h : shadowsOf(ShadowGameCenterRoomListHandler.class)) {
            if (h.session() == target) {
                for (IRoomInviteCallback c : h.inviteCallbacks()) {
                    call(() -> c.callOnRoomInvite(r.id, r.name, s.userId, s.nickName, r.gameId));
                }
            }
        }
    }

    /** Starts the game for every seated player: the lobby opens a relay on this machine and sends its address. */
    synchronized void start(Session s, IOperationResultCallback cb) {
        if (!requireOwner(s, cb)) {
            return;
        }
        Room r = s.room;
        for (Member m : r.members) {
            if (m.role > 0 && m.session != s && !m.ready) {
                call(() -> cb.callError(15, "还有玩家未准备"));
                return;
            }
        }
        if (r.relay == null) {
            r.relay = new LanServer();
            if (!r.relay.start(0)) {
                r.relay = null;
                call(() -> cb.callError(16, "游戏服务器启动失败"));
                return;
            }
        }
        r.startTime = System.currentTimeMillis();
        call(cb::callSuccess);
        String server = "127.0.0.1:" + r.relay.port();
        for (Member m : new ArrayList<>(r.members)) {
            if (m.role == 0) {
                continue;
            }
            ShadowGameCenterRoomHandler h = roomHandlerOf(m.session);
            if (h != null) {
                for (IGameLaunchCallback c : h.launchCallbacks()) {
                    call(() -> c.callGameLaunch(server, "127.0.0.1", String.valueOf(r.ownerId)));
                }
            }
        }
        notifyRoom(r, "游戏开始");
    }

    synchronized Member me(Session s) {
        return s.room == null ? null : s.room.member(s.userId);
    }

    synchronized List<ChatMessage> chatOf(Session s) {
        if (s.room == null) {
            return new ArrayList<>();
        }
        return s.room.chat.stream().filter(m -> !s.shut.contains(m.getPlayerId())).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ test hooks

    /** Open rooms (id -> name), for tests. */
    public static synchronized Map<Integer, String> openRooms() {
        Map<Integer, String> out = new LinkedHashMap<>();
        NpLobby l = get();
        synchronized (l) {
            for (Room r : l.rooms.values()) {
                out.put(r.id, r.name);
            }
        }
        return out;
    }

    /** The stored password (md5) of a room, for tests. */
    public static synchronized String roomPassword(int roomId) {
        NpLobby l = get();
        synchronized (l) {
            Room r = l.rooms.get(roomId);
            return r == null ? null : r.password;
        }
    }

    /** User ids in a room, in join order, for tests. */
    public static synchronized List<Integer> roomMembers(int roomId) {
        NpLobby l = get();
        synchronized (l) {
            Room r = l.rooms.get(roomId);
            List<Integer> out = new ArrayList<>();
            if (r != null) {
                for (Member m : r.members) {
                    out.add(m.session.userId);
                }
            }
            return out;
        }
    }

    /** Chat texts of a room, for tests. */
    public static synchronized List<String> roomChat(int roomId) {
        NpLobby l = get();
        synchronized (l) {
            Room r = l.rooms.get(roomId);
            List<String> out = new ArrayList<>();
            if (r != null) {
                for (ChatMessage m : r.chat) {
                    out.add(m.getPlayerName() + ": " + m.getMessage());
                }
            }
            return out;
        }
    }

    /** Sends a system notice to every online session. */
    public static void sendSystemNotice(String title, String message) {
        get().systemNotice(0, title, message);
    }

    /** User ids online in the lobby. */
    public static synchronized List<Integer> onlineUsers() {
        NpLobby l = get();
        synchronized (l) {
            List<Integer> out = new ArrayList<>();
            for (Session s : l.sessions.values()) {
                if (s.online) {
                    out.add(s.userId);
                }
            }
            return out;
        }
    }

    static boolean equalsIgnoreNull(String a, String b) {
        return Objects.equals(a == null ? "" : a, b == null ? "" : b);
    }
}
