/*
 * Robolectric tests that drive GameCenterActivity through a game type's rooms: the game grid,
 * paging and the emulator filter, then creating, joining, chatting in, starting and leaving a
 * room. Other players come from the LobbyPlayers helpers, which open or join rooms on the shadow
 * lobby before or while Alice acts on screen. Results are checked in two places: the views Alice
 * sees, and NpLobby's record of open rooms, members, passwords, chat and online users. Most tests
 * follow the same order: set up the other players, open the lobby, mark the game's ROM as
 * downloaded before entering a room, and then act. After each action the test waits with
 * TestSupport.idle or waitUntil, because the lobby answers on later looper turns.
 */
package com.galdanix.main.activitys.netplay;

import static com.galdanix.main.activitys.netplay.LobbyPlayers.aliceEntersTheLobbyFromHome;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.aliceOpensLobby;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.hasText;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.inRoomView;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.latestDialog;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.layout;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.mustSucceed;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.opensGame;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.opensRoom;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.opensType;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.otherPlayer;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.romDownloaded;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.roomList;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.tapFirstRoom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.views.gamecenter.adapter.GameCenterRoomFilterListAdapter;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.views.SwitchView;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.netplay.client.NetplayClientHandler;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.service.NPService;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import shadows.npcore.NpLobby;

/**
 * N3 a game's rooms (paging, emulator filter), N5 create a room, N6 join (PIN, invite), N8 ready and N11 the online
 * game started for all, N9 room chat, N16 leave the room and the lobby.
 */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the game start logs an event) lacks stack map frames; instrumenting it adds them.
@Config(instrumentedPackages = "com.umeng.")
public class GameCenterRoomJobsTest {

    /** 像素冒险 (FC, lobby type 1 动作) and 音速弹珠 (PCE, also type 1) in catalogue.json. */
    private static final int PIXEL_QUEST = 1001, SONIC_PINBALL = 1011;

    /**
     * Kept so that backLeavesTheRoomThenTheLobby can destroy the activity itself and then check
     * that Alice has gone offline.
     */
    private ActivityController<GameCenterActivity> lobbyScreen;

    /** Alice (logged in last, so hers is the saved login) opens the lobby at a lobby type, or at one game of it. */
    private GameCenterActivity aliceOpensRooms(int gameId, String gameName) {
        // Always lobby type 1, 动作. A game id of 0 lists rooms from every game of the type: the
        // paging test opens it that way and sees both the FC and the PCE rooms.
        lobbyScreen = aliceOpensLobby(1, "动作", gameId, gameName);
        return lobbyScreen.get();
    }

    private static int shownRooms(GameCenterActivity lobby) {
        // Counts the adapter's data rather than the drawn children, so rooms that have loaded but
        // are not yet laid out still count.
        return ((BaseQuickAdapter<?, ?>) roomList(lobby).getAdapter()).getData().size();
    }

    private static String md5(String text) throws Exception {
        // The digest is taken over the UTF-8 bytes, so a Chinese PIN would hash the same way the
        // app hashes it.
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the 16 bytes as a positive number. %032x zero-pads, so a digest whose
        // first byte is 0x0a keeps its leading 0 and stays 32 lowercase hex characters. The tests
        // compare this string with NpLobby's stored room password.
        return String.format("%032x", new BigInteger(1, d));
    }

    @Test
    public void aTypesGameGridShowsEachGameOnce() {
        GameCenterActivity lobby = aliceEntersTheLobbyFromHome().get();

        RecyclerView grid = opensType(lobby, "动作");
        // The grid is laid out while its first page is still loading, as the screen would do it. A
        // second layout after the wait then shows whether the late data gets added twice.
        layout(grid); // drawn at once, while its first page is on the way
        // Waits for more than one entry because the grid already holds the entry that has no game
        // ("(all)") before any real game arrives.
        TestSupport.waitUntil(() -> ((BaseQuickAdapter<?, ?>) grid.getAdapter()).getData().size() > 1);
        layout(grid);

        List<String> games = new ArrayList<>();
        for (Object shown : ((BaseQuickAdapter<?, ?>) grid.getAdapter()).getData()) {
            GameInfo game = ((GameCenterRoomFilterListAdapter.GameInfoWrapper) shown).gameInfo;
            games.add(game == null ? "(all)" : game.getGamename());
        }
        // An exact list: a game that appeared twice, or a missing "(all)" entry, fails here.
        assertEquals(List.of("(all)", "像素冒险", "音速弹珠"), games);
    }

    @Test
    public void aTypesRoomsArePagedAndFilteredByEmulator() throws Exception {
        // Twenty FC rooms plus one PCE room make 21. The first page shows 20, so the 21st can only
        // arrive through paging.
        for (int i = 0; i < 20; i++) {
            opensRoom(otherPlayer("fc" + i), PIXEL_QUEST, EmuSystemId.FC, 2, "房间" + i, "");
        }
        opensRoom(otherPlayer("pce"), SONIC_PINBALL, EmuSystemId.PCE, 2, "弹珠房", "");
        GameCenterActivity lobby = aliceOpensRooms(0, "");
        assertEquals(20, shownRooms(lobby));

        // A tall layout brings the list to its end, which triggers loading the next page.
        layout(roomList(lobby), 20000); // scrolled to the end: the next page loads
        TestSupport.waitUntil(() -> shownRooms(lobby) == 21);

        ViewGroup titleButtons = lobby.findViewById(R.id.lyTitleBtns);
        // Index 1 is the filter button on the room list's title bar; the trailing note names the
        // three buttons in order.
        titleButtons.getChildAt(1).performClick(); // search, filter, players
        TestSupport.idle();
        RecyclerView emulators = lobby.findViewById(R.id.rv_emu_filter);
        layout(emulators);
        // Clicks the emulator entry whose name is PCE's custom name. The other entries are left
        // untouched, so only that filter is applied.
        for (int i = 0; i < emulators.getChildCount(); i++) {
            TextView name = emulators.getChildAt(i).findViewById(R.id.tvName);
            if (EmuSystemId.PCE.getCustomName().equals(name.getText().toString())) {
                name.performClick();
            }
        }
        TestSupport.idle();
        // After filtering, only the single PCE room remains out of the 21.
        assertEquals(1, shownRooms(lobby));
        layout(roomList(lobby));
        assertEquals("弹珠房", ((TextView) roomList(lobby).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tvRoomName)).getText().toString());
    }

    @Test
    public void createsARoomWithNameAndPin() throws Exception {
        GameCenterActivity lobby = aliceOpensRooms(PIXEL_QUEST, "像素冒险");
        // The ROM is marked as downloaded before the room is created, just as the join tests do
        // before joining.
        romDownloaded(PIXEL_QUEST, "pixel_quest.nes");

        lobby.findViewById(R.id.menu_item_create).performClick();
        TestSupport.idle();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_room_name)).setText("周末开黑");
        ((SwitchView) dialog.findViewById(R.id.sw_pwd)).performClick();
        ((EditText) dialog.findViewById(R.id.et_password)).setText("2468");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> inRoomView(lobby));

        // Only one room is open in this test, so the first key is the room that was just created.
        int roomId = NpLobby.openRooms().keySet().iterator().next();
        assertEquals("周末开黑", NpLobby.openRooms().get(roomId));
        // The lobby receives the PIN's MD5 hex, not the PIN itself.
        assertEquals(md5("2468"), NpLobby.roomPassword(roomId));
        // The title changing to 游戏房间 confirms that the screen has switched from the room list to
        // the room view.
        assertEquals("游戏房间", ((TextView) lobby.findViewById(R.id.tvTitle)).getText().toString());
    }

    /** Bob opens a two-seat room of 像素冒险 with the PIN 1357; answers its id. */
    private static int bobsPinRoom() throws Exception {
        // The password is passed already hashed, the same form a room created through the UI
        // stores. Bob's room is the only open room, so the first key is its id.
        opensRoom(otherPlayer("bob"), PIXEL_QUEST, EmuSystemId.FC, 2, "bob的房间", md5("1357"));
        return NpLobby.openRooms().keySet().iterator().next();
    }

    /** Alice, with the game downloaded, taps Bob's room in the list and enters the PIN. */
    private GameCenterActivity aliceJoinsWithPin(String pin) throws Exception {
        GameCenterActivity lobby = aliceOpensRooms(PIXEL_QUEST, "像素冒险");
        romDownloaded(PIXEL_QUEST, "pixel_quest.nes");
        tapFirstRoom(lobby);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns without waiting, so the caller decides whether to expect entry into the room or
        // a refusal.
        return lobby;
    }

    @Test
    public void joinsARoomWithItsPin() throws Exception {
        int roomId = bobsPinRoom();
        GameCenterActivity lobby = aliceJoinsWithPin("1357");
        TestSupport.waitUntil(() -> inRoomView(lobby));

        assertEquals(2, NpLobby.roomMembers(roomId).size());
        // Members are listed in the order they joined: Bob, the owner, is at 0 and Alice at 1.
        assertEquals((Integer) UserCookie.load().getUser().getId(), NpLobby.roomMembers(roomId).get(1));
    }

    @Test
    public void aRoomsIdShowsAsItIsInTheRoomListThePlayerListAndTheRoom() throws Exception {
        opensRoom(otherPlayer("bob"), PIXEL_QUEST, EmuSystemId.FC, 2, "bob的房间", "");
        GameCenterActivity lobby = aliceEntersTheLobbyFromHome().get();
        opensType(lobby, "动作");
        opensGame(lobby, "像素冒险");
        romDownloaded(PIXEL_QUEST, "pixel_quest.nes");

        ((ViewGroup) lobby.findViewById(R.id.lyTitleBtns)).getChildAt(1).performClick(); // search, players
        RecyclerView players = lobby.findViewById(R.id.rvPlayerList);
        // Rows appear only once the list is laid out, so each poll lays it out again before
        // looking for the text.
        TestSupport.waitUntil(() -> {
            layout(players);
            return hasText(players, "房间:1001/游戏 - 游戏中"); // the game name bob's room was opened with
        });
        layout(roomList(lobby));
        // The same room ID text is checked in the room list here, in the player list above, and in
        // the room's subtitle below.
        assertTrue(hasText(roomList(lobby).findViewHolderForAdapterPosition(0).itemView, "ID:1001"));
        tapFirstRoom(lobby);
        TestSupport.waitUntil(() -> inRoomView(lobby));

        assertEquals("ID:1001 / 像素冒险", ((TextView) lobby.findViewById(R.id.tvSubTitle)).getText().toString());
    }

    @Test
    public void aWrongPinIsRefusedBeforeJoining() throws Exception {
        int roomId = bobsPinRoom();
        GameCenterActivity lobby = aliceJoinsWithPin("9999");
        TestSupport.idle();

        // A wrong PIN produces only the toast: the room still holds Bob alone, and Alice stays in
        // the room list.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(1, NpLobby.roomMembers(roomId).size());
        assertFalse(inRoomView(lobby));
    }

    @Test
    public void anInviteJoinsALockedRoomWithoutThePin() throws Exception {
        IGameCenterRoomHandler bobsRoom = opensRoom(otherPlayer("bob"), PIXEL_QUEST, EmuSystemId.FC, 2, "bob的房间", md5("1357"));
        int roomId = NpLobby.openRooms().keySet().iterator().next();
        GameCenterActivity lobby = aliceOpensRooms(PIXEL_QUEST, "像素冒险");
        romDownloaded(PIXEL_QUEST, "pixel_quest.nes");

        // Bob invites Alice by her user id. The dialog that follows is the invite prompt, and its
        // positive button accepts without asking for the PIN.
        bobsRoom.invitePlayer(UserCookie.load().getUser().getId(), mustSucceed());
        TestSupport.idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> inRoomView(lobby));

        assertEquals(2, NpLobby.roomMembers(roomId).size());
    }

    @Test
    public void roomChatReachesEveryoneInTheRoom() throws Exception {
        IGameCenterRoomHandler bobsRoom = opensRoom(otherPlayer("bob"), PIXEL_QUEST, EmuSystemId.FC, 2, "bob的房间", "");
        int roomId = NpLobby.openRooms().keySet().iterator().next();
        GameCenterActivity lobby = aliceOpensRooms(PIXEL_QUEST, "像素冒险");
        romDownloaded(PIXEL_QUEST, "pixel_quest.nes");
        tapFirstRoom(lobby);
        TestSupport.waitUntil(() -> inRoomView(lobby));

        ((ViewGroup) lobby.findViewById(R.id.lyTitleBtns)).getChildAt(0).performClick(); // the room's message button
        TestSupport.idle();
        // The clock is moved forward one second after the panel opens and before the first message
        // is sent.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ((EditText) lobby.findViewById(R.id.etChatInput)).setText("大家好");
        lobby.findViewById(R.id.mSendButton).performClick();
        TestSupport.idle();
        bobsRoom.sendChatMessage("来了", mustSucceed());
        TestSupport.idle();

        // Both messages reach NpLobby in the order they were sent, each prefixed with the sender's
        // name.
        assertEquals(List.of("alice: 大家好", "bob: 来了"), NpLobby.roomChat(roomId));
        // After sending, the input box is cleared and the chat list shows one row per message.
        assertEquals("", ((EditText) lobby.findViewById(R.id.etChatInput)).getText().toString());
        assertEquals(2, ((RecyclerView) lobby.findViewById(R.id.rvChatList)).getAdapter().getItemCount());
    }

    @Test
    public void aReadyPlayerEntersTheGameTheOwnerStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // NPService.onBind hands out a NetplayClientHandler; as on a device, unbinding doesn't call onServiceDisconnected
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NPService.class), new NetplayClientHandler());
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        IGameCenterRoomHandler bobsRoom = opensRoom(otherPlayer("bob"), PIXEL_QUEST, EmuSystemId.FC, 2, "bob的房间", "");
        GameCenterActivity lobby = aliceOpensRooms(PIXEL_QUEST, "像素冒险");
        romDownloaded(PIXEL_QUEST, "pixel_quest.nes");
        tapFirstRoom(lobby);
        TestSupport.waitUntil(() -> inRoomView(lobby));

        TextView start = lobby.findViewById(R.id.btnStart);
        assertEquals("准备", start.getText().toString());
        start.performClick();
        // The button's text switches from 准备 to 取消准备 once the ready state has taken effect.
        TestSupport.waitUntil(() -> "取消准备".equals(start.getText().toString()));
        // Only Bob, the owner, starts the game. Alice, who is ready, is then expected to launch
        // the game activity on her own.
        bobsRoom.startGame(mustSucceed());
        TestSupport.waitUntil(() -> shadowOf(lobby).peekNextStartedActivity() != null);

        Intent game = shadowOf(lobby).getNextStartedActivity();
        assertEquals(RetroNetplayGameActivity.class.getName(), game.getComponent().getClassName());
        // RomPath carries the file that romDownloaded recorded, so the game opens the downloaded
        // ROM.
        assertTrue(game.getStringExtra("RomPath").endsWith("pixel_quest.nes"));
    }

    @Test
    public void backLeavesTheRoomThenTheLobby() throws Exception {
        opensRoom(otherPlayer("bob"), PIXEL_QUEST, EmuSystemId.FC, 2, "bob的房间", "");
        int roomId = NpLobby.openRooms().keySet().iterator().next();
        GameCenterActivity lobby = aliceOpensRooms(PIXEL_QUEST, "像素冒险");
        romDownloaded(PIXEL_QUEST, "pixel_quest.nes");
        tapFirstRoom(lobby);
        TestSupport.waitUntil(() -> inRoomView(lobby));
        int alice = UserCookie.load().getUser().getId();

        // The first back press leaves the room: Bob is its only member again, and Alice returns to
        // the room list.
        lobby.onBackPressed();
        TestSupport.idle();
        assertEquals(1, NpLobby.roomMembers(roomId).size());
        assertFalse(inRoomView(lobby));

        // Leaving the room does not take Alice off the lobby.
        assertTrue(NpLobby.onlineUsers().contains(alice));
        lobby.onBackPressed(); // room list -> type filter
        lobby.onBackPressed(); // type filter -> lobby main view
        lobby.onBackPressed(); // the main view: leaving asks first
        TestSupport.idle();
        assertEquals("是否退出游戏大厅?", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Confirming the dialog finishes the activity. Alice's absence from onlineUsers is checked
        // only after the activity has been destroyed.
        assertTrue(lobby.isFinishing());
        lobbyScreen.destroy();
        assertFalse(NpLobby.onlineUsers().contains(alice));
    }
}
