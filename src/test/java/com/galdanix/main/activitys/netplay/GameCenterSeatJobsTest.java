package com.galdanix.main.activitys.netplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.activitys.VibrateSettingActivity;
import com.galdanix.main.activitys.netplay.views.gamecenter.contentview.GameCenterRoomView;
import com.galdanix.main.activitys.netplay.views.gamecenter.contentview.GameRoomTabView;
import com.galdanix.main.adapters.GameListHelper;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.api.ResponseCallback;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.GameCenterRoomListHandler;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.RoomEnterCallbackImpl;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.testsupport.TestSupport;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import shadows.npcore.NpLobby;

/** N8 seats in a lobby room: take a free seat, move to the audience, the owner kicks a player. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.umeng.")
public class GameCenterSeatJobsTest {

    /** 像素冒险 (FC, lobby type 1) in catalogue.json. */
    private static final int PIXEL_QUEST = 1001;

    private static GameCenterHandler otherPlayer(String nick) throws Exception {
        UserCookie user = TestSupport.login(nick);
        GameCenterHandler other = new GameCenterHandler();
        other.initSession(user.getUser().getId(), nick, user.getAuth().getToken(), 511, "dev-" + nick, 0);
        other.loginGameCenter("127.0.0.1", 7000);
        return other;
    }

    /** A room of four seats, opened (roomId 0) or joined by the other player; answers its room handler. */
    private static IGameCenterRoomHandler entersRoom(GameCenterHandler other, int roomId) throws Exception {
        IGameCenterRoomHandler[] room = new IGameCenterRoomHandler[1];
        RoomEnterCallbackImpl entered = new RoomEnterCallbackImpl() {
            @Override
            public void onEnterRoomSuccess(IGameCenterRoomHandler roomHandler) {
                room[0] = roomHandler;
            }

            @Override
            public void onEnterRoomFailed(int code, String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        };
        GameCenterRoomListHandler rooms = other.getOrCreate(GameCenterRoomListHandler.class);
        if (roomId == 0) {
            rooms.createRoom(1, 2, EmuSystemId.FC.ordinal() + 1, 4, 2, true, PIXEL_QUEST, "", "", "四人房", "游戏", "", entered);
        } else {
            rooms.joinRoom(roomId, "", "", false, entered);
        }
        TestSupport.waitUntil(() -> room[0] != null);
        return room[0];
    }

    /** Alice (logged in last) opens the lobby at 像素冒险's rooms, the game downloaded. */
    private static GameCenterActivity aliceOpensRooms() throws Exception {
        TestSupport.login("alice");
        VibrateSettingActivity from = Robolectric.buildActivity(VibrateSettingActivity.class).setup().get();
        GameCenterActivity.start(1, "动作", 0, "", PIXEL_QUEST, "像素冒险", null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        GameCenterActivity lobby = Robolectric.buildActivity(GameCenterActivity.class, intent).setup().get();
        TestSupport.waitUntil(() -> rooms(lobby) != null && rooms(lobby).getAdapter() != null);
        GameInfo[] info = new GameInfo[1];
        API.getInstance().loadCategoryGameInfo(String.valueOf(PIXEL_QUEST), new ResponseCallback<GameInfo>() {
            @Override
            public void onSuccess(GameInfo response) {
                info[0] = response;
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        });
        TestSupport.waitUntil(() -> info[0] != null);
        File rom = GameListHelper.getGameSavePath(info[0]);
        rom.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/files/pixel_quest.nes").toPath(), rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return lobby;
    }

    private static RecyclerView rooms(GameCenterActivity lobby) {
        return lobby.findViewById(R.id.rvRoomList);
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 720);
        TestSupport.idle();
    }

    private static boolean inRoomView(GameCenterActivity lobby) {
        ViewGroup content = lobby.findViewById(R.id.mContentView);
        return content.getChildCount() > 0 && content.getChildAt(content.getChildCount() - 1) instanceof GameCenterRoomView;
    }

    private static void aliceJoinsFirstRoom(GameCenterActivity lobby) {
        layout(rooms(lobby));
        rooms(lobby).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.slContent).performClick();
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
        IGameCenterRoomHandler bobsRoom = entersRoom(otherPlayer("bob"), 0);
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
        IGameCenterRoomHandler bobsRoom = entersRoom(otherPlayer("bob"), 0);
        GameCenterActivity lobby = aliceOpensRooms();
        aliceJoinsFirstRoom(lobby);
        int alice = UserCookie.load().getUser().getId();

        ((ViewGroup) lobby.findViewById(R.id.lyTitleBtns)).getChildAt(0).performClick(); // the room's side panel
        TestSupport.idle();
        TabLayout tabs = findTabs(lobby.getWindow().getDecorView());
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
        lobby.findViewById(R.id.menu_item_create).performClick();
        TestSupport.idle();
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.et_room_name)).setText("alice的房间");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> inRoomView(lobby));
        int roomId = NpLobby.openRooms().keySet().iterator().next();
        entersRoom(bob, roomId);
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

    private static TabLayout findTabs(View view) {
        if (view instanceof GameRoomTabView) {
            return (TabLayout) ((GameRoomTabView) view).getChildAt(0);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TabLayout t = findTabs(((ViewGroup) view).getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
