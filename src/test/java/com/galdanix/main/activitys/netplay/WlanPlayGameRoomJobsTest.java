/*
 * Drives the LAN room screen through hosting, joining and starting a game, all over loopback on
 * one free port. setUp stubs the service binding with a real NetplayClientHandler, fakes the Wi-Fi
 * address the screen shows and picks the port. Each test then either hosts through the screen's
 * create dialog or joins a room that otherHostsRoom starts with its own server and client. Players
 * are counted from the screen's player list adapter, and readiness is read from that adapter's
 * data items.
 */
package com.galdanix.main.activitys.netplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galdanix.main.R;
import com.galdanix.main.activitys.VibrateSettingActivity;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.netplay.client.NetplayClientHandler;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.netplay.server.NetplayServerHandler;
import com.galdanix.runtime.netplay.service.NPService;
import com.galdanix.runtime.utils.EmuSystemManager;
import com.galdanix.testsupport.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

/** W1 host a LAN room (QR / IP), W2 join by ip:port, W3 ready and start the LAN game. */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the game start logs an event) lacks stack map frames; instrumenting it adds them.
@Config(instrumentedPackages = "com.umeng.")
public class WlanPlayGameRoomJobsTest {

    /**
     * The screen, the other host's client and the guest client all receive this same value for the
     * game.
     */
    private static final String HASH = "41be1f099c4c1f423212ed2065143d10";

    /**
     * Free loopback port picked in setUp and used within one test by the server, whether the
     * screen's or another device's, and by every client.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // NPService.onBind hands out a NetplayClientHandler; Robolectric binds what it is given
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NPService.class),
                new NetplayClientHandler());
        // as on a device: unbinding (the screen keeps the handler and unbinds) doesn't call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Binding port 0 lets the system choose a free port; try-with-resources closes the socket
        // at once, so the room's server can bind that number afterwards.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
    }

    /** 像素冒险's LAN room screen, as the game's start menu opens it. */
    private static WlanPlayGameRoomActivity openRoomScreen() {
        // A plain activity acts as the launcher, so its shadow records the intent that start()
        // fires.
        VibrateSettingActivity from = Robolectric.buildActivity(VibrateSettingActivity.class).setup().get();
        // Looks up the FC system with the fceumm core; the other clients also pass "fceumm" to
        // connect2LocalServer.
        EmuSystem fc = EmuSystemManager.getInstance().getEmuSystem("FC", "fceumm");
        WlanPlayGameRoomActivity.start(from, fc, "/roms/pixel_quest.nes", HASH, "像素冒险", "fc_pixel_quest", "1001");
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(WlanPlayGameRoomActivity.class, intent).setup().get();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Number of rows in the player list: 1 while the host is alone, 2 once a guest has joined.
     */
    private static int players(WlanPlayGameRoomActivity room) {
        return ((RecyclerView) room.findViewById(R.id.mRecyclerView)).getAdapter().getItemCount();
    }

    /** Another device's LAN room on this machine: its server and its own client. */
    private NetplayClientHandler otherHostsRoom() throws Exception {
        new NetplayServerHandler().startServer("0.0.0.0", port, 0, 1, 1);
        NetplayClientHandler host = new NetplayClientHandler();
        // The host's own client takes the first seat, so the screen that joins later becomes the
        // second player.
        host.connect2LocalServer("127.0.0.1", port, 0, 1, 1, HASH, "fceumm", 3);
        return host;
    }

    private WlanPlayGameRoomActivity hostARoom() {
        WlanPlayGameRoomActivity room = openRoomScreen();
        // Create opens a dialog whose port field must be filled before confirming.
        room.findViewById(R.id.btnCreate).performClick();
        TestSupport.idle();
        ((EditText) latestDialog().findViewById(R.id.edPort)).setText(String.valueOf(port));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The game group turning visible marks that the screen is in a room, whether it hosted or
        // joined.
        TestSupport.waitUntil(() -> room.findViewById(R.id.lyGameGroup).getVisibility() == View.VISIBLE);
        return room;
    }

    @Test
    public void hostsARoomAndShowsItsAddress() {
        WlanPlayGameRoomActivity room = hostARoom();

        String address = "192.168.1.23:" + port;
        // The IP label and the QR dialog hint both show the faked Wi-Fi address joined to the
        // chosen port.
        assertEquals("主机IP：" + address, ((TextView) room.findViewById(R.id.tvIp)).getText().toString());
        assertEquals("让小伙伴扫描上方二维码或\n输入ip地址:" + address,
                ((TextView) latestDialog().findViewById(R.id.tvHint)).getText().toString());
        // The host's button reads 开始游戏 (start game), whereas a guest's reads 准备 (ready), as
        // joinsARoomByIpAndPort checks.
        assertEquals("开始游戏", ((Button) room.findViewById(R.id.btnStart)).getText().toString());
        // The player list fills asynchronously, so the test polls until the host's own seat
        // appears.
        TestSupport.waitUntil(() -> players(room) == 1);
    }

    @Test
    public void joinsARoomByIpAndPort() throws Exception {
        // The other room has to be listening on the port before the join dialog is confirmed.
        otherHostsRoom();
        WlanPlayGameRoomActivity room = openRoomScreen();

        room.findViewById(R.id.btnJoin).performClick();
        TestSupport.idle();
        ((EditText) latestDialog().findViewById(R.id.edIp)).setText("127.0.0.1:" + port);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> room.findViewById(R.id.lyGameGroup).getVisibility() == View.VISIBLE);

        assertEquals("准备", ((Button) room.findViewById(R.id.btnStart)).getText().toString());
        // Two seats: the other host's client and this screen.
        TestSupport.waitUntil(() -> players(room) == 2);
    }

    @Test
    public void theHostStartsTheGameOnceTheGuestIsReady() throws Exception {
        WlanPlayGameRoomActivity room = hostARoom();
        // A guest client connects straight to the screen's server, with no second screen involved.
        NetplayClientHandler guest = new NetplayClientHandler();
        guest.connect2LocalServer("127.0.0.1", port, 0, 1, 1, HASH, "fceumm", 3);
        TestSupport.waitUntil(() -> players(room) == 2);
        // The guest asks to be ready, and the test waits until the second seat shows ready before
        // tapping start.
        guest.requestReadyGame();
        TestSupport.waitUntil(() -> guestShownReady(room));

        room.findViewById(R.id.btnStart).performClick();
        // peekNextStartedActivity polls without consuming the intent, so getNextStartedActivity
        // can still take it below.
        TestSupport.waitUntil(() -> shadowOf(room).peekNextStartedActivity() != null);
        Intent game = shadowOf(room).getNextStartedActivity();
        assertEquals(RetroWlanPlayGameActivity.class.getName(), game.getComponent().getClassName());
        // The ROM path is the one that openRoomScreen passed to start().
        assertTrue(game.getStringExtra("RomPath").endsWith("pixel_quest.nes"));
    }

    /** The guest's seat (the second) shows ready. */
    private static boolean guestShownReady(WlanPlayGameRoomActivity room) {
        // The adapter's data holds NPPlayer items in seat order, so index 1 is the guest's seat.
        List<?> seats = ((BaseQuickAdapter<?, ?>) ((RecyclerView) room.findViewById(R.id.mRecyclerView)).getAdapter()).getData();
        return seats.size() == 2 && ((NPPlayer) seats.get(1)).getPlayerStatus() == NPPlayer.PlayerStatus.PLAYER_STATUS_READY;
    }
}
