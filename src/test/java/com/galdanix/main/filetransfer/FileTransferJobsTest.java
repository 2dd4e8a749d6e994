package com.galdanix.main.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.adapters.GameListHelper;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.filetransfer.model.FileTransfer;
import com.galdanix.main.filetransfer.service.WifiServerService;
import com.galdanix.main.filetransfer.task.WifiClientTask;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.testsupport.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * E16 send a game over Wi-Fi Direct (FileTransferActivity -> SendFileActivity -> WifiClientTask), E17 receive
 * one (ReceiveFileActivity with WifiServerService). Wi-Fi Direct goes through Robolectric's shadow; the game
 * itself over a loopback socket on the transfer port 1990.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileTransferJobsTest.ShadowNearbyReceiver.class)
public class FileTransferJobsTest {

    /**
     * Robolectric's WifiP2pManager shadow answers connect, groups and connection info; peer discovery, which
     * it leaves to the system service, finds one nearby receiver here.
     */
    @Implements(WifiP2pManager.class)
    public static class ShadowNearbyReceiver extends ShadowWifiP2pManager {
        /**
         * Success is posted to the main looper, not called inline, so the listener runs only when
         * the test idles.
         */
        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
            // The one peer, marked available so it can be tapped to connect.
            WifiP2pDevice receiver = new WifiP2pDevice();
            receiver.deviceName = "Receiver";
            receiver.deviceAddress = "02:00:00:00:00:01";
            receiver.status = WifiP2pDevice.AVAILABLE;
            // The list-taking constructor of WifiP2pDeviceList is called by reflection.
            WifiP2pDeviceList peers = ReflectionHelpers.callConstructor(WifiP2pDeviceList.class,
                    ClassParameter.from(ArrayList.class, new ArrayList<>(Collections.singletonList(receiver))));
            new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(peers));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The API is set up before any screen in these tests is built.
        BaseApplication.getInstance().initAPI();
        // Location, nearby-device, notification and network permissions are granted up front so
        // permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE);
    }

    @Test
    public void aDownloadedGameIsSentToTheConnectedReceiver() throws Exception {
        GameInfo game = downloadedGame();
        File rom = GameListHelper.getGameSavePath(game);
        // The receiving server is bound before the send screen exists, so it is already listening
        // when the client connects.
        CompletableFuture<Object[]> received = receiveOnce();

        FileTransferActivity transfer = Robolectric.buildActivity(FileTransferActivity.class).setup().get();
        transfer.findViewById(R.id.btnSendFile).performClick();
        SendFileActivity send = Robolectric.buildActivity(SendFileActivity.class, shadowOf(transfer).getNextStartedActivity()).setup().get();
        // Idling lets the send screen show its dialog; its positive button is pressed next.
        TestSupport.idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Wi-Fi Direct comes on and finds the receiver; tapping it connects as a client of its group
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        // Each broadcast is idled so its receivers run before the next step.
        TestSupport.idle();
        // A peers-changed broadcast leads to requestPeers, which the shadow answers with Receiver.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        TestSupport.idle();
        RecyclerView devices = send.findViewById(R.id.rv_deviceList);
        // Laying out the list creates its rows so getChildAt can reach them.
        TestSupport.layout(devices);
        assertEquals("Receiver", ((TextView) devices.getChildAt(0).findViewById(R.id.tvDeviceName)).getText().toString());
        devices.getChildAt(0).performClick();
        TestSupport.idle();
        // The tap only asks to connect; the group's answer comes from connected().
        connected(send);

        RecyclerView games = send.findViewById(R.id.rv_game_list);
        // The game list fills in later, so the test waits until it holds just the one downloaded
        // game.
        TestSupport.waitUntil(() -> games.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, send.findViewById(R.id.fr_local_game).getVisibility());
        TestSupport.layout(games);
        // The row's button starts sending that game to the connected receiver.
        games.getChildAt(0).findViewById(R.id.mDownloadProgressButton).performClick();

        // The success toast is awaited first, then the server's result, which has 10 seconds to
        // arrive.
        TestSupport.waitUntil(() -> "游戏分享成功".equals(ShadowToast.getTextOfLatestToast()));
        Object[] got = received.get(10, TimeUnit.SECONDS);
        FileTransfer sent = (FileTransfer) got[0];
        assertEquals(game.getGameid(), sent.getGameInfo().getGameid());
        // The md5 sent must match the file on disk, and the bytes after the object must be the
        // whole file.
        assertEquals(FileUtil.getMd5(rom.getAbsolutePath()), sent.getMd5());
        assertArrayEquals(Files.readAllBytes(rom.toPath()), (byte[]) got[1]);
    }

    @Test
    public void aGameSentFromAnotherDeviceIsStoredAndListed() throws Exception {
        // the system starts and binds the service the screen asks for
        WifiServerService service = Robolectric.buildService(WifiServerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, WifiServerService.class),
                new ComponentName(app, WifiServerService.class), service.onBind(null));
        ReceiveFileActivity receive = Robolectric.buildActivity(ReceiveFileActivity.class).setup().get();
        TestSupport.idle();
        assertEquals("等待对方连接...", ((TextView) receive.findViewById(R.id.tvReceiveStatus)).getText().toString());
        // The start request the screen sent is only recorded, so it is passed to onStartCommand by
        // hand; the test then waits until the service's private server socket exists and is bound.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        TestSupport.waitUntil(() -> {
            ServerSocket socket = ReflectionHelpers.getField(service, "serverSocket");
            return socket != null && socket.isBound();
        });

        // the other device sends its copy of the game
        GameInfo game = TestSupport.catalogueGame("1001");
        // Same suffix as in downloadedGame.
        game.setFilename(game.getFilename() + "?orgname=" + game.getOrgname());
        // The game's files and database row are removed first, so the file and row checked later
        // can only come from the transfer.
        GameListHelper.deleteGameFiles(game);
        GameInfoDatabase.getInstance(app).getGameListDao().delete(game.getGameid());
        File theirs = new File(app.getCacheDir(), "theirs.nes");
        // The sender's copy is made from the stub file in the cache directory.
        Files.copy(new File("stubs/data/files/pixel_quest.nes").toPath(), theirs.toPath(), StandardCopyOption.REPLACE_EXISTING);
        new WifiClientTask(Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                new FileTransfer(theirs.getPath(), theirs.length(), game)).execute("127.0.0.1");

        TextView status = receive.findViewById(R.id.tvReceiveStatus);
        // The status line names the game once reception is done.
        TestSupport.waitUntil(() -> status.getText().toString().equals("接收完成：像素冒险"));
        assertEquals("游戏接收成功", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(theirs.toPath()), Files.readAllBytes(GameListHelper.getGameSavePath(game).toPath()));
        // The database row can appear after the status text, so it is awaited too.
        TestSupport.waitUntil(() -> GameInfoDatabase.getInstance(app).getGameListDao().getById(game.getGameid()) != null);
    }

    /** The receiver's group answers the connection: this device is a client, the owner at loopback. */
    private void connected(SendFileActivity send) throws Exception {
        // Connection info is set on the shadow for the send screen's own channel, read by
        // reflection, so a request for connection info on that channel returns it; the broadcast
        // carries the same info.
        WifiP2pManager manager = (WifiP2pManager) send.getSystemService(android.content.Context.WIFI_P2P_SERVICE);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = false;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        ((ShadowWifiP2pManager) Shadow.extract(manager)).setConnectionInfo(ReflectionHelpers.getField(send, "channel"), info);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
        TestSupport.idle();
    }

    /** The receiving device: accepts one transfer on port 1990 and answers what came (the FileTransfer, the bytes). */
    private static CompletableFuture<Object[]> receiveOnce() throws Exception {
        // Reuse is set before binding so a port left in TIME_WAIT by an earlier run can be bound
        // again, and the bind happens before return so the port is open when the sender connects.
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 1990));
        // accept runs off the test thread, so the test can go on driving the screens while the
        // server waits.
        return CompletableFuture.supplyAsync(() -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                InputStream in = socket.getInputStream();
                // The sender writes one serialized object first; everything after it on the
                // stream, up to the sender closing, is taken as the file bytes.
                Object transfer = new ObjectInputStream(in).readObject();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return new Object[]{transfer, bytes.toByteArray()};
            } catch (Exception e) {
                // Any failure is rethrown unchecked so the future completes exceptionally and get
                // in the test fails.
                throw new RuntimeException(e);
            }
        });
    }

    /** A downloaded game whose catalogue file name carries the "?orgname=" suffix the backend adds. */
    private static GameInfo downloadedGame() throws Exception {
        GameInfo game = TestSupport.catalogueGame("1001");
        game.setFilename(game.getFilename() + "?orgname=" + game.getOrgname());
        GameInfoDatabase db = GameInfoDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Every stored game is deleted so the send list holds only this one, which the test
        // expects as a count of one.
        for (GameInfo g : db.getGameListDao().getAll()) {
            db.getGameListDao().delete(g.getGameid());
        }
        // Records the game as downloaded, with pixel_quest.nes as its file.
        TestSupport.downloaded(game, "pixel_quest.nes");
        return game;
    }
}
