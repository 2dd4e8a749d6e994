package com.galdanix.main.activitys.netplay;

import static com.galdanix.main.activitys.netplay.LobbyPlayers.aliceCreatesARoom;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.aliceOpensLobby;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.inRoomView;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.joinsRoom;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.layout;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.opensRoom;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.otherPlayer;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.romDownloaded;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.tapFirstRoom;
import static com.galdanix.testsupport.TestSupport.findView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.activitys.netplay.views.gamecenter.contentview.GameRoomTabView;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.testsupport.TestSupport;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import shadows.npcore.NpLobby;

/** N8 seats in a lobby room: take a free seat, move to the audience, the owner kicks a player. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.umeng.")
public class GameCenterSeatJobsTest {

    /** 像素冒险 (FC, lobby type 1) in catalogue.json. */
    private static final int PIXEL_QUEST = 1001;

    /** Alice (logged in last) opens the lobby at 像素冒险's rooms, the game downloaded. */
    private static GameCenterActivity aliceOpensRooms() throws Exception {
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
        RecyclerView seats = lobby.findViewById(R.id.rvPlayerList);
        layout(seats);
        return seats.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int roleOf(IGameCenterRoomHandler seenBy, int playerId) throws Exception {
        for (NPPlayer p : seenBy.getNpRoom().getPlayers()) {
            if (p.getPlayerId() == playerId) {
                return p.getPlayerRole();
            }
        }
        throw new AssertionError("player " + playerId + " not in the room");
    }

    @Test
    public void tappingAFreeSeatTakesIt() throws Exception {
        IGameCenterRoomHandler bobsRoom = opensRoom(otherPlayer("bob"), PIXEL_QUEST, EmuSystemId.FC, 4, "四人房", "");
        GameCenterActivity lobby = aliceOpensRooms();
        aliceJoinsFirstRoom(lobby);
        int alice = UserCookie.load().getUser().getId();
        assertEquals(2, roleOf(bobsRoom, alice));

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

        ((ViewGroup) lobby.findViewById(R.id.lyTitleBtns)).getChildAt(0).performClick(); // the room's side panel
        TestSupport.idle();
        TabLayout tabs = (TabLayout) findView(lobby.getWindow().getDecorView(), GameRoomTabView.class).getChildAt(0);
        tabs.selectTab(tabs.getTabAt(1)); // 玩家
        TestSupport.idle();
        RecyclerView audience = lobby.findViewById(R.id.rvObPlayerList);
        layout(audience);
        audience.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivProfile).performClick();
        TestSupport.idle();

        assertEquals(0, roleOf(bobsRoom, alice));
        assertEquals("观众 1人", ((TextView) lobby.findViewById(R.id.tvObTitle)).getText().toString());
    }

    @Test
    public void theOwnerRemovesAPlayerFromTheRoom() throws Exception {
        GameCenterHandler bob = otherPlayer("bob");
        GameCenterActivity lobby = aliceOpensRooms();
        int roomId = aliceCreatesARoom(lobby);
        joinsRoom(bob, roomId);
        TestSupport.idle();
        assertEquals(2, NpLobby.roomMembers(roomId).size());

        View bobsSeat = seat(lobby, 1);
        assertEquals("bob", ((TextView) bobsSeat.findViewById(R.id.tvName)).getText().toString());
        bobsSeat.findViewById(R.id.btnRemove).performClick();
        TestSupport.idle();

        assertEquals(1, NpLobby.roomMembers(roomId).size());
        assertEquals((Integer) UserCookie.load().getUser().getId(), NpLobby.roomMembers(roomId).get(0));
        assertTrue(((TextView) seat(lobby, 1).findViewById(R.id.tvName)).getText().toString().isEmpty());
    }
}
