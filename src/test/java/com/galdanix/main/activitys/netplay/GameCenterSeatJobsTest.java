/*
 * Robolectric tests for seats in a lobby room and for reporting a player, run against the room
 * view of GameCenterActivity. Seat changes are made through the seat grid or the audience slot,
 * and checked in two places: the role the room owner's handler reports for Alice, and the names
 * shown in the seats. A player's role follows the seat, one more than its position, with 0 for the
 * audience, as the assertions show. The report test reaches the room from the home screen, opens a
 * player's popup menu in the players tab, fills in the report dialog with a screenshot from a
 * temporary folder, and checks what ShadowAPI stored.
 */
package com.galdanix.main.activitys.netplay;

import static com.galdanix.main.activitys.netplay.LobbyPlayers.aliceCreatesARoom;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.aliceOpensLobby;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.inRoomView;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.joinsRoom;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.latestDialog;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.layout;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.aliceEntersTheLobbyFromHome;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.opensGame;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.opensType;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.opensRoom;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.otherPlayer;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.romDownloaded;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.tapFirstRoom;
import static com.galdanix.testsupport.TestSupport.findView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.views.gamecenter.contentview.GameCenterMultiPlayerListView;
import com.galdanix.main.activitys.netplay.views.gamecenter.contentview.GameRoomTabView;
import com.galdanix.main.adapters.GridImageAdapter;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.testsupport.TestSupport;
import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Collections;

import shadows.galdanixnetcore.ShadowAPI;
import shadows.npcore.NpLobby;

/**
 * N8 seats in a lobby room: take a free seat, move to the audience, the owner kicks a player; E29 report a player
 * from the room reached from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.umeng.")
public class GameCenterSeatJobsTest {

    /**
     * Holds the screenshot file attached to the report; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 像素冒险 (FC, lobby type 1) in catalogue.json. */
    private static final int PIXEL_QUEST = 1001;

    /** Alice (logged in last) opens the lobby at 像素冒险's rooms, the game downloaded. */
    private static GameCenterActivity aliceOpensRooms() throws Exception {
        // Opens directly at 像素冒险's rooms and marks its ROM as downloaded, so tapping a room
        // proceeds straight to joining.
        GameCenterActivity lobby = aliceOpensLobby(1, "动作", PIXEL_QUEST, "像素冒险").get();
        romDownloaded(PIXEL_QUEST, "pixel_quest.nes");
        return lobby;
    }

    private static void aliceJoinsFirstRoom(GameCenterActivity lobby) {
        tapFirstRoom(lobby);
        TestSupport.waitUntil(() -> inRoomView(lobby));
    }

    /** The seat grid of the room screen. */
    private static View seat(GameCenterActivity lobby, int position) {
        // Positions count from 0 in seat order. The grid is laid out first because a view holder
        // for a position exists only after layout.
        RecyclerView seats = lobby.findViewById(R.id.rvPlayerList);
        layout(seats);
        return seats.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The room's side panel at its 玩家 tab. */
    private static GameCenterMultiPlayerListView playersTab(GameCenterActivity lobby) {
        ((ViewGroup) lobby.findViewById(R.id.lyTitleBtns)).getChildAt(0).performClick(); // the room's side panel
        TestSupport.idle();
        // The panel is searched for from the decor view. Its TabLayout is the GameRoomTabView's
        // first child.
        TabLayout tabs = (TabLayout) findView(lobby.getWindow().getDecorView(), GameRoomTabView.class).getChildAt(0);
        tabs.selectTab(tabs.getTabAt(1)); // 玩家
        TestSupport.idle();
        return findView(lobby.getWindow().getDecorView(), GameCenterMultiPlayerListView.class);
    }

    /** The row of the list whose text view (where the row has it) shows the text, once the list has it. */
    private static View row(RecyclerView list, int textId, String text) {
        View[] row = new View[1];
        TestSupport.waitUntil(() -> {
            layout(list);
            // The loop stops at the first match because it checks row[0] == null. Rows that lack
            // the text view are skipped.
            for (int i = 0; i < list.getChildCount() && row[0] == null; i++) {
                TextView shown = list.getChildAt(i).findViewById(textId);
                // contentEquals compares the shown CharSequence with the text without converting
                // it to a String.
                row[0] = shown != null && text.contentEquals(shown.getText()) ? list.getChildAt(i) : null;
            }
            // Polls with a fresh layout on every pass until the row shows up, so rows that arrive
            // late are still found.
            return row[0] != null;
        });
        return row[0];
    }

    private static int roleOf(IGameCenterRoomHandler seenBy, int playerId) throws Exception {
        // The role is read from the owner's handler, so it is the seat the lobby recorded rather
        // than what Alice's screen shows.
        for (NPPlayer p : seenBy.getNpRoom().getPlayers()) {
            if (p.getPlayerId() == playerId) {
                return p.getPlayerRole();
            }
        }
        // A player missing from the room fails the test with the player's id, rather than
        // returning a role.
        throw new AssertionError("player " + playerId + " not in the room");
    }

    @Test
    public void tappingAFreeSeatTakesIt() throws Exception {
        IGameCenterRoomHandler bobsRoom = opensRoom(otherPlayer("bob"), PIXEL_QUEST, EmuSystemId.FC, 4, "四人房", "");
        GameCenterActivity lobby = aliceOpensRooms();
        aliceJoinsFirstRoom(lobby);
        int alice = UserCookie.load().getUser().getId();
        // Alice joins Bob's four-seat room into the second seat, which is role 2.
        assertEquals(2, roleOf(bobsRoom, alice));

        // Clicking seat position 3 moves Alice there, which gives role 4.
        seat(lobby, 3).performClick(); // the fourth seat, empty
        TestSupport.idle();

        assertEquals(4, roleOf(bobsRoom, alice));
        assertEquals("alice", ((TextView) seat(lobby, 3).findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void theAudienceSlotOfThePlayersTabMovesThePlayerToSpectate() throws Exception {
        IGameCenterRoomHandler bobsRoom = opensRoom(otherPlayer("bob"), PIXEL_QUEST, EmuSystemId.FC, 4, "四人房", "");
        GameCenterActivity lobby = aliceOpensRooms();
        aliceJoinsFirstRoom(lobby);
        int alice = UserCookie.load().getUser().getId();

        RecyclerView audience = playersTab(lobby).findViewById(R.id.rvObPlayerList);
        layout(audience);
        // The audience slot is position 0 of the rvObPlayerList, and the click lands on its
        // profile image.
        audience.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivProfile).performClick();
        TestSupport.idle();

        // Role 0 is the audience, and the header's count rises to one.
        assertEquals(0, roleOf(bobsRoom, alice));
        assertEquals("观众 1人", ((TextView) lobby.findViewById(R.id.tvObTitle)).getText().toString());
    }

    @Test
    public void theOwnerRemovesAPlayerFromTheRoom() throws Exception {
        GameCenterHandler bob = otherPlayer("bob");
        GameCenterActivity lobby = aliceOpensRooms();
        // Alice creates the room, so she is its owner, and only the owner's seats show a remove
        // button.
        int roomId = aliceCreatesARoom(lobby);
        joinsRoom(bob, roomId);
        TestSupport.idle();
        assertEquals(2, NpLobby.roomMembers(roomId).size());

        View bobsSeat = seat(lobby, 1);
        assertEquals("bob", ((TextView) bobsSeat.findViewById(R.id.tvName)).getText().toString());
        // Bob sits at position 1. Removing him empties that seat and leaves only Alice as a
        // member.
        bobsSeat.findViewById(R.id.btnRemove).performClick();
        TestSupport.idle();

        assertEquals(1, NpLobby.roomMembers(roomId).size());
        assertEquals((Integer) UserCookie.load().getUser().getId(), NpLobby.roomMembers(roomId).get(0));
        assertTrue(((TextView) seat(lobby, 1).findViewById(R.id.tvName)).getText().toString().isEmpty());
    }

    @Test
    public void aPlayerInTheRoomIsReportedFromThePlayersTab() throws Exception {
        // Bob acts only through his handler; the screen under test is Alice's.
        GameCenterHandler bob = otherPlayer("bob"); // bob plays on another device
        opensRoom(bob, PIXEL_QUEST, EmuSystemId.FC, 2, "bob的房间", "");
        GameCenterActivity lobby = aliceEntersTheLobbyFromHome().get();
        romDownloaded(PIXEL_QUEST, "pixel_quest.nes");
        // Unlike the other tests here, Alice reaches the room by going from the home screen to the
        // type and then to the game.
        opensType(lobby, "动作");
        opensGame(lobby, "像素冒险");
        aliceJoinsFirstRoom(lobby);

        RecyclerView players = playersTab(lobby).findViewById(R.id.rvPlayerList);
        // Tapping Bob's profile image in the players tab opens a popup menu, and the 举报 item is
        // then run by its id.
        row(players, R.id.tvPlayerName, "bob").findViewById(R.id.ivProfile).performClick();
        Menu actions = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < actions.size(); i++) {
            if ("举报".contentEquals(actions.getItem(i).getTitle())) {
                actions.performIdentifierAction(actions.getItem(i).getItemId(), 0);
            }
        }
        TestSupport.idle();
        AlertDialog report = latestDialog();
        RecyclerView reasons = report.findViewById(R.id.mRecycleView);
        TestSupport.waitUntil(() -> reasons.getChildCount() > 0);
        // The first reason row is picked. The stored report is expected to contain 口头诋毁, the
        // reason that row stands for.
        reasons.getChildAt(0).performClick();
        ((EditText) report.findViewById(R.id.ed_detail)).setText("加速挂");
        ((GridImageAdapter) ((RecyclerView) report.findViewById(R.id.recycler)).getAdapter())
                .setList(Collections.singletonList(TestSupport.screenshot(tmp.getRoot())));
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closes once the report has been sent.
        TestSupport.waitUntil(() -> !report.isShowing());

        String stored = ShadowAPI.storedReports();
        // The stored text must contain Bob's user id, the reason and the detail. The assertion
        // message is the stored text itself, so a failure shows what was saved.
        assertTrue(stored, stored.contains(String.valueOf(TestSupport.signedIn("bob").getUser().getId())) && stored.contains("口头诋毁") && stored.contains("加速挂"));
    }
}
