// Stand-in for the GaldaNixNPCore native library (NetplayClientHandler's natives), as a Robolectric shadow: a client of the LAN room server / lobby relay (LanServer) over a loopback socket; connect status, room login, player list, ready and start come back through the registered callbacks from the client's own thread; restart requests go to the others' vote through the relay, and when all agree every client's attached core resets; the game starts from the picked save (setDefaultStatePath), which the owner's client sends through the relay to the other players' clients, whose cores load it too; while the game runs, the attached core's state is handed to the uploader's backup callback (each second, when the core moved on to another frame) and the completed backups are kept; a MAME game reports two card slots that create/insert/eject change.
package shadows.npcore;

import com.galdanix.runtime.EmulatorCore;
import com.galdanix.runtime.netplay.client.NetplayClientHandler;
import com.galdanix.runtime.netplay.client.callbacks.IClientConnectStatusChangeCallback;
import com.galdanix.runtime.netplay.client.callbacks.IExitClientCallback;
import com.galdanix.runtime.netplay.client.callbacks.IGameRestartRequestCallback;
import com.galdanix.runtime.netplay.client.callbacks.IGameRestartRequesterResultCallback;
import com.galdanix.runtime.netplay.client.callbacks.IGameStartCallback;
import com.galdanix.runtime.netplay.client.callbacks.IGameStateBackupCallback;
import com.galdanix.runtime.netplay.client.callbacks.ILoadingStateCallback;
import com.galdanix.runtime.netplay.client.callbacks.ILoginOnlineRoomCallback;
import com.galdanix.runtime.netplay.client.callbacks.IMameCardChangeCallback;
import com.galdanix.runtime.netplay.client.callbacks.INetStatusUpdateCallback;
import com.galdanix.runtime.netplay.client.callbacks.IOnlineRoomInfoUpdateCallback;
import com.galdanix.runtime.netplay.client.callbacks.IPlayerReadyStatusChangeCallback;
import com.galdanix.runtime.netplay.model.NPMameCard;
import com.galdanix.runtime.netplay.model.NPPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import shadows.CurrentApplication;
import shadows.cores.ShadowEmulatorCore;

@Implements(NetplayClientHandler.class)
public class ShadowNetplayClientHandler extends org.robolectric.shadows.ShadowBinder {
    private static final int CONNECTING = 0, CONNECTED = 1, FAILED = 2, CLOSED = 3;
    private static final AtomicLong NEXT = new AtomicLong(1);
    /** How often the running game is asked for a state backup (about 60 frames of the core). */
    private static final long BACKUP_EVERY_MS = 1000;

    private volatile IClientConnectStatusChangeCallback connectCb;
    private volatile INetStatusUpdateCallback netCb;
    private volatile IMameCardChangeCallback mameCb;
    private volatile IGameRestartRequestCallback restartCb;
    private volatile ILoginOnlineRoomCallback loginCb;
    private volatile IPlayerReadyStatusChangeCallback readyCb;
    private volatile IGameStartCallback startCb;
    private volatile IOnlineRoomInfoUpdateCallback roomCb;
    private volatile IGameRestartRequesterResultCallback restartResultCb;
    private volatile IGameStateBackupCallback backupCb;
    private volatile ILoadingStateCallback loadingCb;
    private volatile IExitClientCallback exitCb;

    private volatile Socket socket;
    private volatile PrintWriter out;
    private volatile boolean closing;
    private volatile int playerId;
    private volatile int position = -1;
    private final List<NPPlayer> players = new ArrayList<>();
    private volatile boolean uploader;
    private volatile String coreName = "";
    private volatile int requestedRole = -1;
    /** The MAME machine's card slots once the game loaded (MAME core only), one per seat. */
    private final List<NPMameCard> cards = new ArrayList<>();
    private final List<String> backups = new ArrayList<>();
    /**
     * The game's core (attachGameCore), the save it starts from (setDefaultStatePath), its temporary files' folder
     * (setCachePath) and whether its backups run.
     */
    private volatile EmulatorCore core;
    private volatile String defaultStatePath;
    /** The start save another player's client sent (a file of the cache folder), and whether the game is loaded. */
    private volatile String syncedStatePath;
    private volatile boolean gameLoaded;
    private volatile String cachePath;
    private volatile boolean backingUp;

    @Implementation
    protected static long init(NetplayClientHandler clientInstance) {
        return NEXT.getAndIncrement();
    }

    /** Called as (serverIp, port, protocol, useFec, frameInterval, gameHash, coreName, packetMode). */
    @Implementation
    protected boolean connect2LocalServer(String serverIp, int port, int protocol, int useFec, int frameInterval,
                                          String gameHash, String coreName, int packetMode) {
        return connect(serverIp, port, gameHash, coreName, 0);
    }

    /** The online game: connects to the relay the lobby sent with the game launch. */
    @Implementation
    protected boolean connect2RemoteServer(String serverHost, int serverPort, int protectedMode, int connType,
                                           int gameId, String clientIP, String clientName, int roomSecurity,
                                           int maxPing, int requirePassword, int passwordValue,
                                           String clientVersion, String clientIdentifier, int isValid) {
        // GameCenterRoomView passes the lobby player id in the requirePassword slot: the relay seats it under that id
        return connect(serverHost, serverPort, "", clientName, requirePassword);
    }

    private synchronized boolean connect(String host, int port, String hash, String core, int lobbyId) {
        if (socket != null || host == null || port <= 0 || port > 65535) {
            return false;
        }
        closing = false;
        syncedStatePath = null;
        gameLoaded = false;
        coreName = core == null ? "" : core;
        Thread t = new Thread(() -> run(host, port, hash == null ? "" : hash, coreName, lobbyId),
                "npcore-client");
        t.setDaemon(true);
        t.start();
        return true;
    }

    private void run(String host, int port, String hash, String core, int lobbyId) {
        status(CONNECTING);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 3000);
        } catch (IOException | RuntimeException e) {
            status(FAILED);
            ILoginOnlineRoomCallback cb = loginCb;
            if (cb != null) {
                NpLobby.call(() -> cb.callLoginGameRoomFailed("连接服务器失败: " + host + ":" + port));
            }
            return;
        }
        try {
            socket = s;
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            status(CONNECTED);
            out.println("HELLO\t" + hash + "\t" + core + (lobbyId > 0 ? "\t" + lobbyId : ""));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                handle(line.split("\t", -1));
            }
        } catch (IOException ignored) {
            // the connection ended
        } finally {
            close();
            boolean byUs = closing;
            status(CLOSED);
            IExitClientCallback cb = exitCb;
            if (!byUs && cb != null) {
                NpLobby.call(() -> cb.callOnClientExit(1, "与主机的连接已断开"));
            }
        }
    }

    private void handle(String[] f) {
        switch (f[0]) {
            case "WELCOME": {
                playerId = Integer.parseInt(f[1]);
                ILoginOnlineRoomCallback cb = loginCb;
                if (cb != null) {
                    NpLobby.call(cb::callLoginGameRoomSuccess);
                }
                break;
            }
            case "REJECT": {
                closing = true;
                ILoginOnlineRoomCallback cb = loginCb;
                if (cb != null) {
                    NpLobby.call(() -> cb.callLoginGameRoomFailed(f[1]));
                }
                break;
            }
            case "PLAYERS": {
                List<NPPlayer> list = new ArrayList<>();
                if (f.length > 1 && !f[1].isEmpty()) {
                    for (String p : f[1].split(";")) {
                        String[] a = p.split(",", 4);
                        int id = Integer.parseInt(a[0]);
                        int pos = Integer.parseInt(a[1]);
                        boolean ready = "1".equals(a[2]);
                        NPPlayer.PlayerStatus st = pos == 0 || ready ? NPPlayer.PlayerStatus.PLAYER_STATUS_READY
                                : NPPlayer.PlayerStatus.PLAYER_STATUS_NOT_READY;
                        list.add(new NPPlayer(id, st.ordinal(), pos + 1, a[3], false, "", "", 0, 0, ""));
                        if (id == playerId) {
                            position = pos;
                        }
                    }
                }
                synchronized (players) {
                    players.clear();
                    players.addAll(list);
                }
                IOnlineRoomInfoUpdateCallback cb = roomCb;
                if (cb != null) {
                    NpLobby.call(() -> cb.callRoomInfoUpdate(new ArrayList<>(list)));
                }
                break;
            }
            case "READYSTATE": {
                int pos = Integer.parseInt(f[1]);
                boolean ready = "1".equals(f[2]);
                boolean self = Integer.parseInt(f[3]) == playerId;
                IPlayerReadyStatusChangeCallback cb = readyCb;
                if (cb != null) {
                    NpLobby.call(() -> cb.callPlayerReadyStatusChange(pos, ready, self));
                }
                break;
            }
            case "START": {
                IGameStartCallback cb = startCb;
                if (cb != null) {
                    NpLobby.call(cb::callGameStart);
                }
                break;
            }
            case "STARTERROR": {
                IGameStartCallback cb = startCb;
                if (cb != null) {
                    NpLobby.call(() -> cb.callGameStartError(1, f[1]));
                }
                break;
            }
            case "STATE": {
                // another player's start save: this game starts from it too, once loaded
                try {
                    File file = File.createTempFile("netplay_start", ".state",
                            cachePath == null ? null : new File(cachePath));
                    Files.write(file.toPath(), Base64.getDecoder().decode(f[1]));
                    syncedStatePath = file.getPath();
                } catch (IOException e) {
                    break;
                }
                if (gameLoaded) {
                    startFrom(syncedStatePath, false);
                }
                break;
            }
            case "RESTARTREQ": {
                int requester = Integer.parseInt(f[1]);
                IGameRestartRequestCallback cb = restartCb;
                if (cb != null) {
                    NpLobby.call(() -> cb.callGameRestartRequest(requester));
                }
                break;
            }
            case "RESET": {
                EmulatorCore game = core;
                if (game != null) {
                    game.runOnVMThread("NetplayRestart", game::resetGame);
                }
                break;
            }
            case "RESTARTRESULT": {
                IGameRestartRequesterResultCallback cb = restartResultCb;
                if (cb != null) {
                    NpLobby.call(() -> cb.callGameRestartRequesterResult(f[1]));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * While the client is in the room and the game runs, asks the core every BACKUP_EVERY_MS for a backup on the core's
     * thread; stops with the client, the game or the test's application.
     */
    private synchronized void startBackups() {
        EmulatorCore game = core;
        if (game == null || backingUp) {
            return;
        }
        backingUp = true;
        Object app = CurrentApplication.get();
        Thread t = new Thread(() -> {
            long[] lastFrame = {-1};
            while (socket != null && game.isRunning() && CurrentApplication.get() == app) {
                game.runOnVMThread("NetplayStateBackup", () -> backUpState(game, lastFrame));
                try {
                    Thread.sleep(BACKUP_EVERY_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
            backingUp = false;
        }, "npcore-backup");
        t.setDaemon(true);
        t.start();
    }

    /** The core's state at its current frame to the uploader's (the room owner's) backup callback, once per frame. */
    private void backUpState(EmulatorCore game, long[] lastFrame) {
        IGameStateBackupCallback cb = backupCb;
        long frame = ((ShadowEmulatorCore) Shadow.extract(game)).getFrameCount();
        File file = new File(cachePath, "netplay_backup.state");
        if (!uploader || cb == null || frame == lastFrame[0] || !game.saveState(file.getPath())) {
            return;
        }
        byte[] state;
        try {
            state = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return;
        } finally {
            file.delete();
        }
        lastFrame[0] = frame;
        NpLobby.call(() -> cb.callGameStateBackup(state, (int) frame));
    }

    /** The backups reported stored (requestBackupComplete), as "frame identifier url", for tests. */
    public List<String> completedBackups() {
        synchronized (backups) {
            return new ArrayList<>(backups);
        }
    }

    private void status(int s) {
        IClientConnectStatusChangeCallback cb = connectCb;
        if (cb != null) {
            NpLobby.call(() -> cb.callConnectStatusChange(s));
        }
    }

    private boolean send(String line) {
        PrintWriter w = out;
        if (w == null) {
            return false;
        }
        w.println(line);
        return true;
    }

    private synchronized void close() {
        Socket s = socket;
        socket = null;
        out = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // closed
            }
        }
    }

    @Implementation
    protected boolean requestStartGame() {
        return send("START");
    }

    @Implementation
    protected boolean requestReadyGame() {
        return send("READY");
    }

    /** Asks the relay to put a restart to the other players' vote. */
    @Implementation
    protected boolean requestResetGame() {
        return send("RESTART");
    }

    /** The role the lobby gave this player (the relay takes it as is). */
    @Implementation
    protected boolean requestUpdatePlayerRole(int playerRole) {
        if (socket == null || playerRole < 0) {
            return false;
        }
        requestedRole = playerRole;
        return true;
    }

    @Implementation
    protected int getPlayerId() {
        return playerId;
    }

    @Implementation
    protected int getPlayerRole() {
        return requestedRole >= 0 ? requestedRole : position + 1;
    }

    @Implementation
    protected void attachGameCore(long gameCorePtr) {
        core = ShadowEmulatorCore.byHandle(gameCorePtr);
    }

    @Implementation
    protected void setDefaultStatePath(String path) {
        defaultStatePath = path;
    }

    @Implementation
    protected void setCachePath(String path) {
        cachePath = path;
    }

    /**
     * The game is running: the core loads the save the game starts from (the one picked here, sent on to the other
     * players, or the one another player sent), then its state backups begin; a MAME machine reports its two card
     * slots (memcard1/memc1, memcard2/memc2), empty.
     */
    @Implementation
    protected void onGameLoaded() {
        gameLoaded = true;
        startFrom(defaultStatePath, true);
        startFrom(syncedStatePath, false);
        startBackups();
        if (!"mame".equals(coreName)) {
            return;
        }
        synchronized (cards) {
            cards.clear();
            for (int role = 1; role <= 2; role++) {
                cards.add(new NPMameCard(0, role, "memcard", "memcard" + role, "memc" + role, ""));
            }
        }
    }

    /** The attached core loads the state on its thread; a picked start save is then sent to the others (STATE). */
    private void startFrom(String path, boolean sendOn) {
        EmulatorCore game = core;
        if (game == null || path == null || path.isEmpty()) {
            return;
        }
        game.runOnVMThread("NetplayStartState", () -> {
            try {
                if (game.loadState(path) && sendOn) {
                    send("STATE\t" + Base64.getEncoder().encodeToString(Files.readAllBytes(new File(path).toPath())));
                }
            } catch (IOException ignored) {
                // not sent
            }
        });
    }

    /** Puts the card file (or none) into this player's slot and reports the change. */
    private boolean changeCard(String path) {
        int role = getPlayerRole();
        NPMameCard changed = null;
        synchronized (cards) {
            for (int i = 0; i < cards.size(); i++) {
                NPMameCard c = cards.get(i);
                if (c.getRole() == role) {
                    changed = new NPMameCard(playerId, role, c.getBaseName(), c.getInstanceName(),
                            c.getBriefInstanceName(), path);
                    cards.set(i, changed);
                }
            }
        }
        if (changed == null || socket == null) {
            return false;
        }
        IMameCardChangeCallback cb = mameCb;
        NPMameCard card = changed;
        if (cb != null) {
            NpLobby.call(() -> cb.callCardStatusChange(card));
        }
        return true;
    }

    @Implementation
    protected List<NPPlayer> getPlayers() {
        synchronized (players) {
            return new ArrayList<>(players);
        }
    }

    @Implementation
    protected boolean requestRoomInfo() {
        IOnlineRoomInfoUpdateCallback cb = roomCb;
        if (socket == null || cb == null) {
            return false;
        }
        List<NPPlayer> list = getPlayers();
        NpLobby.call(() -> cb.callRoomInfoUpdate(list));
        return true;
    }

    @Implementation
    protected boolean isClientRunning() {
        return socket != null;
    }

    @Implementation
    protected boolean exit() {
        closing = true;
        send("BYE");
        close();
        return true;
    }

    @Implementation
    protected void nativeDestroy() {
        exit();
    }

    @Implementation
    protected List<NPMameCard> getMameCardInfos() {
        synchronized (cards) {
            return new ArrayList<>(cards);
        }
    }

    /** The machine formats a new card (as the MAME core stand-in does) at the path and inserts it. */
    @Implementation
    protected boolean requestMameCardCreate(String filename) {
        java.io.File file = new java.io.File(filename);
        file.getParentFile().mkdirs();
        try {
            java.nio.file.Files.write(file.toPath(), new byte[shadows.cores.ShadowMameEnvHandler.CARD_SIZE]);
        } catch (IOException e) {
            return false;
        }
        return changeCard(filename);
    }

    @Implementation
    protected boolean requestMameCardInsert(String filename) {
        return new java.io.File(filename).isFile() && changeCard(filename);
    }

    @Implementation
    protected boolean requestMameCardEject() {
        return changeCard("");
    }

    @Implementation
    protected boolean responseGameRestartRequest(boolean agree) {
        return send("VOTE\t" + (agree ? 1 : 0));
    }

    /** Called as (frame, 1, url of the uploaded state). */
    @Implementation
    protected boolean requestBackupComplete(int bufferSize, int identifier, String md5Hash) {
        if (socket == null) {
            return false;
        }
        synchronized (backups) {
            backups.add(bufferSize + " " + identifier + " " + md5Hash);
        }
        return true;
    }

    @Implementation
    protected void setUploader(boolean enable) {
        uploader = enable;
    }

    @Implementation
    protected void nativeRegisterExitClientCallback(long clientId, long ethernetId, IExitClientCallback callback) {
        exitCb = callback;
    }

    @Implementation
    protected void nativeRegisterClientConnectStatusChangeCallback(long clientId, long slot, IClientConnectStatusChangeCallback callback) {
        connectCb = callback;
    }

    @Implementation
    protected void nativeRegisterNetStatusUpdateCallback(long clientId, long netType, INetStatusUpdateCallback callback) {
        netCb = callback;
    }

    @Implementation
    protected void nativeRegisterMameCardChangeCallback(long clientId, long mameCardId, IMameCardChangeCallback callback) {
        mameCb = callback;
    }

    @Implementation
    protected void nativeRegisterGameRestartRequestCallback(long clientId, long snapshotId, IGameRestartRequestCallback callback) {
        restartCb = callback;
    }

    @Implementation
    protected void nativeRegisterLoginOnlineRoomCallback(long clientId, long assetPtr, ILoginOnlineRoomCallback callback) {
        loginCb = callback;
    }

    @Implementation
    protected void nativeRegisterPlayerReadyStatusChangeCallback(long clientId, long readyStatus, IPlayerReadyStatusChangeCallback callback) {
        readyCb = callback;
    }

    @Implementation
    protected void nativeRegisterGameStartCallback(long clientId, long startSignal, IGameStartCallback callback) {
        startCb = callback;
    }

    @Implementation
    protected void nativeRegisterOnlineRoomInfoUpdateCallback(long clientId, long roomUserList, IOnlineRoomInfoUpdateCallback callback) {
        roomCb = callback;
    }

    @Implementation
    protected void nativeRegisterGameRestartRequesterResultCallback(long clientId, long positionPtr, IGameRestartRequesterResultCallback callback) {
        restartResultCb = callback;
    }

    @Implementation
    protected void nativeRegisterGameStateBackupCallback(long clientId, long buffer, IGameStateBackupCallback callback) {
        backupCb = callback;
    }

    @Implementation
    protected void nativeRegisterOnLoadingStateCallback(long clientId, long gameInfo, ILoadingStateCallback callback) {
        loadingCb = callback;
    }

    @Implementation
    protected void unregisterClientConnectStatusChangeCallback(long clientId) {
        connectCb = null;
    }

    @Implementation
    protected void unregisterGameRestartRequestCallback(long clientId) {
        restartCb = null;
    }

    @Implementation
    protected void unregisterMameCardChangeCallback(long clientId) {
        mameCb = null;
    }

    @Implementation
    protected void unregisterLoginOnlineRoomCallback(long clientId) {
        loginCb = null;
    }

    @Implementation
    protected void unregisterPlayerReadyStatusChangeCallback(long clientId) {
        readyCb = null;
    }

    @Implementation
    protected void unregisterGameStartCallback(long clientId) {
        startCb = null;
    }

    @Implementation
    protected void unregisterOnlineRoomInfoUpdateCallback(long clientId) {
        roomCb = null;
    }

    @Implementation
    protected void unregisterNetStatusUpdateCallback(long clientId) {
        netCb = null;
    }

    @Implementation
    protected void unregisterGameRestartRequesterResultCallback(long clientId) {
        restartResultCb = null;
    }

    @Implementation
    protected void unregisterGameStateBackupCallback(long clientId) {
        backupCb = null;
    }

    @Implementation
    protected void unregisterOnLoadingStateCallback(long clientId) {
        loadingCb = null;
    }

    @Implementation
    protected void unregisterExitClientCallback(long clientId) {
        exitCb = null;
    }
}
