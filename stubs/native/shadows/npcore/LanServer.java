// Stand-in for the netplay server inside GaldaNixNPCore (LAN rooms and the lobby's game relay): a line-based server on a loopback socket that seats the clients, checks their game hash, relays ready/start, restart votes and the owner's start save and sends the player list.
package shadows.npcore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Protocol (one line per message, fields split by tabs). Client: HELLO hash core [lobbyPlayerId], READY, START,
 * RESTART, VOTE 1|0, STATE base64 (the start save the game loaded), BYE. Server: WELCOME playerId, REJECT message,
 * PLAYERS id,status,ready,name;..., READYSTATE position ready playerId, START, STARTERROR message, RESTARTREQ
 * requesterId (to the others, who vote), RESET (to all, when all agreed), RESTARTRESULT message (to the requester:
 * all agreed, or one refused), STATE base64 (to the others).
 */
final class LanServer {
    static final int MAX_PLAYERS = 4;
    private static final List<LanServer> RUNNING = new ArrayList<>();

    private ServerSocket socket;
    private volatile boolean running;
    private String gameHash;
    private int nextPlayerId = 1;
    private final List<Peer> peers = new ArrayList<>();

    private static final class Peer {
        final Socket socket;
        final PrintWriter out;
        int playerId;
        boolean ready;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }
    }

    static synchronized void stopAll() {
        for (LanServer s : new ArrayList<>(RUNNING)) {
            s.stop();
        }
        RUNNING.clear();
    }

    /** Binds the loopback address at port (0 = any free port); false when the port can't be had. */
    boolean start(int port) {
        try {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            socket = s;
        } catch (IOException e) {
            return false;
        }
        running = true;
        synchronized (LanServer.class) {
            RUNNING.add(this);
        }
        Thread t = new Thread(this::acceptLoop, "npcore-lan-server-" + port());
        t.setDaemon(true);
        t.start();
        return true;
    }

    int port() {
        return socket == null ? -1 : socket.getLocalPort();
    }

    void stop() {
        running = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
        synchronized (this) {
            for (Peer p : peers) {
                try {
                    p.socket.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
            peers.clear();
        }
        synchronized (LanServer.class) {
            RUNNING.remove(this);
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "npcore-lan-peer");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        Peer peer = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            peer = new Peer(s);
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                switch (f[0]) {
                    case "HELLO":
                        if (!hello(peer, f.length > 1 ? f[1] : "", f.length > 3 ? Integer.parseInt(f[3]) : 0)) {
                            return;
                        }
                        break;
                    case "READY":
                        ready(peer);
                        break;
                    case "START":
                        start(peer);
                        break;
                    case "RESTART":
                        restart(peer);
                        break;
                    case "STATE":
                        toOthers(peer, line);
                        break;
                    case "VOTE":
                        vote(peer, "1".equals(f[1]));
                        break;
                    case "BYE":
                        return;
                    default:
                        break;
                }
            }
        } catch (IOException ignored) {
            // the peer went away
        } finally {
            if (peer != null) {
                leave(peer);
            }
            try {
                s.close();
            } catch (IOException ignored) {
                // closed
            }
        }
    }

    private synchronized boolean hello(Peer peer, String hash, int lobbyPlayerId) {
        if (peers.size() >= MAX_PLAYERS) {
            peer.out.println("REJECT\t房间已满");
            return false;
        }
        if (gameHash == null || peers.isEmpty()) {
            gameHash = hash;
        } else if (!hash.isEmpty() && !gameHash.isEmpty() && !gameHash.equalsIgnoreCase(hash)) {
            peer.out.println("REJECT\t游戏版本与房主不一致,无法加入");
            return false;
        }
        peer.playerId = lobbyPlayerId > 0 ? lobbyPlayerId : nextPlayerId++;
        peers.add(peer);
        peer.out.println("WELCOME\t" + peer.playerId);
        broadcastPlayers();
        return true;
    }

    private synchronized void ready(Peer peer) {
        if (!peers.contains(peer) || peers.indexOf(peer) == 0) {
            return;
        }
        peer.ready = !peer.ready;
        int position = peers.indexOf(peer);
        for (Peer p : peers) {
            p.out.println("READYSTATE\t" + position + "\t" + (peer.ready ? 1 : 0) + "\t" + peer.playerId);
        }
        broadcastPlayers();
    }

    private synchronized void start(Peer peer) {
        if (peers.indexOf(peer) != 0) {
            peer.out.println("STARTERROR\t只有房主可以开始游戏");
            return;
        }
        for (Peer p : peers) {
            if (p != peer && !p.ready) {
                peer.out.println("STARTERROR\t还有玩家未准备");
                return;
            }
        }
        for (Peer p : peers) {
            p.out.println("START");
        }
    }

    private Peer restartRequester;
    private final List<Peer> restartVoters = new ArrayList<>();

    /** Puts a restart to the others' vote (one at a time); alone, it is agreed at once. */
    private synchronized void restart(Peer peer) {
        if (restartRequester != null || !peers.contains(peer)) {
            return;
        }
        restartRequester = peer;
        restartVoters.clear();
        for (Peer p : peers) {
            if (p != peer) {
                restartVoters.add(p);
                p.out.println("RESTARTREQ\t" + peer.playerId);
            }
        }
        if (restartVoters.isEmpty()) {
            restartAgreed();
        }
    }

    private synchronized void vote(Peer peer, boolean agree) {
        if (restartRequester == null || !restartVoters.remove(peer)) {
            return;
        }
        if (!agree) {
            restartDecided("玩家拒绝了重新开始游戏");
        } else if (restartVoters.isEmpty()) {
            restartAgreed();
        }
    }

    /** All agreed: every player's game restarts, and the requester is told. */
    private void restartAgreed() {
        for (Peer p : peers) {
            p.out.println("RESET");
        }
        restartDecided("所有玩家已同意,游戏重新开始");
    }

    private void restartDecided(String message) {
        restartRequester.out.println("RESTARTRESULT\t" + message);
        restartRequester = null;
        restartVoters.clear();
    }

    private synchronized void toOthers(Peer peer, String line) {
        for (Peer p : peers) {
            if (p != peer) {
                p.out.println(line);
            }
        }
    }

    private synchronized void leave(Peer peer) {
        if (peer == restartRequester) {
            restartRequester = null;
            restartVoters.clear();
        } else if (restartRequester != null && restartVoters.remove(peer) && restartVoters.isEmpty()) {
            restartAgreed();
        }
        if (peers.remove(peer)) {
            broadcastPlayers();
        }
    }

    private void broadcastPlayers() {
        StringBuilder b = new StringBuilder("PLAYERS\t");
        for (int i = 0; i < peers.size(); i++) {
            Peer p = peers.get(i);
            if (i > 0) {
                b.append(';');
            }
            b.append(p.playerId).append(',').append(i).append(',').append(p.ready ? 1 : 0).append(',')
                    .append(i == 0 ? "房主" : "玩家" + p.playerId);
        }
        for (Peer p : peers) {
            p.out.println(b);
        }
    }
}
