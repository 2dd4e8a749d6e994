/*
 * Robolectric tests for the lobby's search and player panels: finding rooms or games by text,
 * browsing and filtering online players, and inviting a player from inside a room. Each panel
 * opens through a title-bar button, whose index depends on the view shown: 0 is search on the room
 * list and the game grid, but the message panel inside a room. Searches go through the keyboard's
 * search action, and results are read from the list adapters' data. The invite test registers
 * Carol's room-invite callback directly on her GameCenterRoomListHandler and checks that what
 * Alice sends arrives there.
 */
package com.galdanix.main.activitys.netplay;

import static com.galdanix.main.activitys.netplay.LobbyPlayers.aliceEntersTheLobbyFromHome;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.aliceOpensLobby;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.inRoomView;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.layout;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.opensRoom;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.opensType;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.otherPlayer;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.romDownloaded;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.tapFirstRoom;
import static com.galdanix.testsupport.TestSupport.findView;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.views.gamecenter.contentview.GameRoomTabView;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.GameCenterRoomListHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.RoomInviteCallbackImpl;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.testsupport.TestSupport;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

/** N4 search games or rooms, N7 players: browse, search, invite. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.umeng.")
public class GameCenterSearchJobsTest {

    /** 像素冒险 (FC, lobby type 1 动作) in catalogue.json. */
    private static final int PIXEL_QUEST = 1001;

    /** Alice (logged in last) opens the lobby at type 1 动作: its room list, above the type's game view. */
    private static GameCenterActivity aliceOpensRooms() {
        // Game id 0 opens the room list for the whole of type 1 rather than for a single game.
        return aliceOpensLobby(1, "动作", 0, "").get();
    }

    private static void titleButton(GameCenterActivity lobby, int index) {
        ((ViewGroup) lobby.findViewById(R.id.lyTitleBtns)).getChildAt(index).performClick();
        // Idles after the click so that the panel the button opens is attached before the test
        // looks it up.
        TestSupport.idle();
    }

    /** Types the text into the search box and presses the keyboard's search key. */
    private static void search(EditText box, String text) {
        box.setText(text);
        // Fires the editor action that the keyboard's search key would send. Setting the text
        // alone starts no search.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.idle();
    }

    private static List<?> shown(RecyclerView list) {
        return ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData();
    }

    private static List<String> playerNames(RecyclerView list) {
        // Sorted, so the order in which players arrive does not matter to the assertions.
        return shown(list).stream().map(p -> ((NPPlayer) p).getPlayerName()).sorted().collect(Collectors.toList());
    }

    @Test
    public void searchesARoomByName() throws Exception {
        opensRoom(otherPlayer("bob"), PIXEL_QUEST, EmuSystemId.FC, 2, "周末开黑", "");
        opensRoom(otherPlayer("carol"), PIXEL_QUEST, EmuSystemId.FC, 2, "新手村", "");
        GameCenterActivity lobby = aliceOpensRooms();

        titleButton(lobby, 0); // the room list's search: rooms
        RecyclerView results = lobby.findViewById(R.id.rvSearchResult);
        search(lobby.findViewById(R.id.edSearch), "开黑");
        // "开黑" matches only part of 周末开黑 and nothing in 新手村, so exactly one result means a match
        // on part of the name.
        TestSupport.waitUntil(() -> shown(results).size() == 1);

        assertEquals("周末开黑", ((NPRoom) shown(results).get(0)).getRoomName());
    }

    @Test
    public void aSecondGameSearchShowsOnlyItsOwnResults() throws Exception {
        GameCenterActivity lobby = aliceEntersTheLobbyFromHome().get();
        opensType(lobby, "动作");

        titleButton(lobby, 0); // the game grid's search: games
        RecyclerView results = lobby.findViewById(R.id.rvSearchResult);
        EditText box = lobby.findViewById(R.id.edSearch);
        search(box, "像素");
        // The first wait requires exactly 像素冒险. The second only requires that 音速弹珠 appears, and
        // the final check then requires it to be the only result, so leftovers from the first
        // search fail the test.
        TestSupport.waitUntil(() -> gameNames(results).equals(List.of("像素冒险")));
        search(box, "弹珠"); // the box is not emptied first
        TestSupport.waitUntil(() -> gameNames(results).contains("音速弹珠"));
        layout(results);

        assertEquals(List.of("音速弹珠"), gameNames(results));
    }

    /** The games the result list shows, laid out first as the screen draws it. */
    private static List<String> gameNames(RecyclerView results) {
        // Laid out before reading, as the screen would draw it, so the data checked is what a
        // redraw leaves behind.
        layout(results);
        return shown(results).stream().map(g -> ((GameInfo) g).getGamename()).collect(Collectors.toList());
    }

    @Test
    public void browsesAndSearchesOnlinePlayers() throws Exception {
        // Creating each handler brings that player online, so with Alice there are three players.
        otherPlayer("bob");
        otherPlayer("carol");
        GameCenterActivity lobby = aliceOpensRooms();

        titleButton(lobby, 2); // search, filter, players
        RecyclerView players = lobby.findViewById(R.id.rvPlayerList);
        // Three players means Alice is listed along with the other two.
        TestSupport.waitUntil(() -> shown(players).size() == 3);
        assertEquals(List.of("alice", "bob", "carol"), playerNames(players));

        search(lobby.findViewById(R.id.edSearch), "car");
        // "car" matches carol and neither alice nor bob.
        TestSupport.waitUntil(() -> playerNames(players).equals(List.of("carol")));
    }

    @Test
    public void invitesAPlayerFromTheRoom() throws Exception {
        opensRoom(otherPlayer("bob"), PIXEL_QUEST, EmuSystemId.FC, 2, "bob的房间", "");
        GameCenterHandler carol = otherPlayer("carol");
        // A one-element array lets the anonymous callback record the invite for the test thread to
        // read.
        String[] invite = new String[1];
        GameCenterRoomListHandler carolsLobby = carol.getOrCreate(GameCenterRoomListHandler.class);
        // The callback is registered under the test process's pid on Carol's own handler, so an
        // invite to Carol reaches it without any screen of hers being open.
        carolsLobby.registerRoomInviteCallback(android.os.Process.myPid(), 1,
                new RoomInviteCallbackImpl() {
                    @Override
                    public void onRoomInvite(int roomId, String roomName, int userId, String username, int gameId) {
                        invite[0] = username + " -> " + roomName;
                    }
                });
        GameCenterActivity lobby = aliceOpensRooms();
        romDownloaded(PIXEL_QUEST, "pixel_quest.nes");
        tapFirstRoom(lobby);
        TestSupport.waitUntil(() -> inRoomView(lobby));

        titleButton(lobby, 0); // the room's message button: chat, members, players
        GameRoomTabView tabs = findView(lobby.findViewById(R.id.mRightContent), GameRoomTabView.class);
        ((TabLayout) tabs.getChildAt(0)).getTabAt(2).select();
        TestSupport.idle();
        RecyclerView players = tabs.findViewById(R.id.rvPlayerList);
        TestSupport.waitUntil(() -> playerNames(players).contains("carol"));
        layout(players);
        int row = -1;
        // Finds Carol's row in the data. The wait above has already made sure she is in the list,
        // so row is a real position and not -1.
        for (int i = 0; i < shown(players).size(); i++) {
            if ("carol".equals(((NPPlayer) shown(players).get(i)).getPlayerName())) {
                row = i;
            }
        }
        players.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btnInvite).performClick();
        TestSupport.waitUntil(() -> invite[0] != null);

        assertEquals("已发送邀请!", ShadowToast.getTextOfLatestToast());
        // The callback receives the inviter's name and the room's name, not the room owner's name.
        assertEquals("alice -> bob的房间", invite[0]);
    }
}
