package com.galdanix.main.activitys.netplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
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
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.RoomEnterCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.RoomInviteCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.netplay.model.NPRoom;
import com.galdanix.testsupport.TestSupport;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

/** N4 search games or rooms, N7 players: browse, search, invite. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.umeng.")
public class GameCenterSearchJobsTest {

    /** 像素冒险 (FC, lobby type 1 动作) in catalogue.json. */
    private static final int PIXEL_QUEST = 1001;

    /** Another player on another device: a lobby session of its own. */
    private static GameCenterHandler otherPlayer(String nick) throws Exception {
        UserCookie user = TestSupport.login(nick);
        GameCenterHandler other = new GameCenterHandler();
        other.initSession(user.getUser().getId(), nick, user.getAuth().getToken(), 511, "dev-" + nick, 0);
        other.loginGameCenter("127.0.0.1", 7000);
        return other;
    }

    private static void opensRoom(GameCenterHandler other, String name) throws Exception {
        IGameCenterRoomHandler[] room = new IGameCenterRoomHandler[1];
        GameCenterRoomListHandler rooms = other.getOrCreate(GameCenterRoomListHandler.class);
        rooms.createRoom(1, 2, EmuSystemId.FC.ordinal() + 1, 2, 2, true,
                PIXEL_QUEST, "", "", name, "游戏", "", new RoomEnterCallbackImpl() {
                    @Override
                    public void onEnterRoomSuccess(IGameCenterRoomHandler roomHandler) {
                        room[0] = roomHandler;
                    }

                    @Override
                    public void onEnterRoomFailed(int code, String errorMessage) {
                        throw new AssertionError(errorMessage);
                    }
                });
        TestSupport.waitUntil(() -> room[0] != null);
    }

    /** Alice (logged in last) opens the lobby at type 1 动作: its room list, above the type's game view. */
    private static GameCenterActivity aliceOpensRooms() {
        TestSupport.login("alice");
        VibrateSettingActivity from = Robolectric.buildActivity(VibrateSettingActivity.class).setup().get();
        GameCenterActivity.start(1, "动作", 0, "", 0, "", null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        GameCenterActivity lobby = Robolectric.buildActivity(GameCenterActivity.class, intent).setup().get();
        TestSupport.waitUntil(() -> {
            RecyclerView rooms = lobby.findViewById(R.id.rvRoomList);
            return rooms != null && rooms.getAdapter() != null;
        });
        return lobby;
    }

    private static void titleButton(GameCenterActivity lobby, int index) {
        ((ViewGroup) lobby.findViewById(R.id.lyTitleBtns)).getChildAt(index).performClick();
        TestSupport.idle();
    }

    /** Types the text into the search box and presses the keyboard's search key. */
    private static void search(EditText box, String text) {
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.idle();
    }

    private static List<?> shown(RecyclerView list) {
        return ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData();
    }

    private static List<String> playerNames(RecyclerView list) {
        return shown(list).stream().map(p -> ((NPPlayer) p).getPlayerName()).sorted().collect(Collectors.toList());
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 720);
        TestSupport.idle();
    }

    /** The game's ROM at its save path: the game counts as downloaded. */
    private static void romDownloaded(int dataId, String file) throws Exception {
        GameInfo[] info = new GameInfo[1];
        API.getInstance().loadCategoryGameInfo(String.valueOf(dataId), new ResponseCallback<GameInfo>() {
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
        Files.copy(new File("stubs/data/files/" + file).toPath(), rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void searchesARoomByName() throws Exception {
        opensRoom(otherPlayer("bob"), "周末开黑");
        opensRoom(otherPlayer("carol"), "新手村");
        GameCenterActivity lobby = aliceOpensRooms();

        titleButton(lobby, 0); // the room list's search: rooms
        RecyclerView results = lobby.findViewById(R.id.rvSearchResult);
        search(lobby.findViewById(R.id.edSearch), "开黑");
        TestSupport.waitUntil(() -> shown(results).size() == 1);

        assertEquals("周末开黑", ((NPRoom) shown(results).get(0)).getRoomName());
    }

    @Test
    public void searchesAGameByName() throws Exception {
        GameCenterActivity lobby = aliceOpensRooms();
        lobby.onBackPressed(); // room list -> the type's game view
        TestSupport.idle();

        titleButton(lobby, 0); // the game view's search: games
        RecyclerView results = lobby.findViewById(R.id.rvSearchResult);
        search(lobby.findViewById(R.id.edSearch), "像素");
        TestSupport.waitUntil(() -> !shown(results).isEmpty());

        assertEquals(List.of("像素冒险"), shown(results).stream().map(g -> ((GameInfo) g).getGamename())
                .collect(Collectors.toList()));
    }

    @Test
    public void browsesAndSearchesOnlinePlayers() throws Exception {
        otherPlayer("bob");
        otherPlayer("carol");
        GameCenterActivity lobby = aliceOpensRooms();

        titleButton(lobby, 2); // search, filter, players
        RecyclerView players = lobby.findViewById(R.id.rvPlayerList);
        TestSupport.waitUntil(() -> shown(players).size() == 3);
        assertEquals(List.of("alice", "bob", "carol"), playerNames(players));

        search(lobby.findViewById(R.id.edSearch), "car");
        TestSupport.waitUntil(() -> playerNames(players).equals(List.of("carol")));
    }

    @Test
    public void invitesAPlayerFromTheRoom() throws Exception {
        opensRoom(otherPlayer("bob"), "bob的房间");
        GameCenterHandler carol = otherPlayer("carol");
        String[] invite = new String[1];
        GameCenterRoomListHandler carolsLobby = carol.getOrCreate(GameCenterRoomListHandler.class);
        carolsLobby.registerRoomInviteCallback(android.os.Process.myPid(), 1,
                new RoomInviteCallbackImpl() {
                    @Override
                    public void onRoomInvite(int roomId, String roomName, int userId, String username, int gameId) {
                        invite[0] = username + " -> " + roomName;
                    }
                });
        GameCenterActivity lobby = aliceOpensRooms();
        romDownloaded(PIXEL_QUEST, "pixel_quest.nes");
        RecyclerView rooms = lobby.findViewById(R.id.rvRoomList);
        layout(rooms);
        rooms.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.slContent).performClick();
        TestSupport.waitUntil(() -> {
            ViewGroup content = lobby.findViewById(R.id.mContentView);
            return content.getChildAt(content.getChildCount() - 1) instanceof GameCenterRoomView;
        });

        titleButton(lobby, 0); // the room's message button: chat, members, players
        GameRoomTabView tabs = (GameRoomTabView) findTabView(lobby.findViewById(R.id.mRightContent));
        ((TabLayout) tabs.getChildAt(0)).getTabAt(2).select();
        TestSupport.idle();
        RecyclerView players = tabs.findViewById(R.id.rvPlayerList);
        TestSupport.waitUntil(() -> playerNames(players).contains("carol"));
        layout(players);
        int row = -1;
        for (int i = 0; i < shown(players).size(); i++) {
            if ("carol".equals(((NPPlayer) shown(players).get(i)).getPlayerName())) {
                row = i;
            }
        }
        players.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btnInvite).performClick();
        TestSupport.waitUntil(() -> invite[0] != null);

        assertEquals("已发送邀请!", ShadowToast.getTextOfLatestToast());
        assertEquals("alice -> bob的房间", invite[0]);
    }

    private static View findTabView(View v) {
        if (v instanceof GameRoomTabView) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findTabView(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
