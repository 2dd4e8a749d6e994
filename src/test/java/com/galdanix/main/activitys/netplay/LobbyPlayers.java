package com.galdanix.main.activitys.netplay;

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
import com.galdanix.main.activitys.HomeActivity;
import com.galdanix.main.activitys.VibrateSettingActivity;
import com.galdanix.main.activitys.netplay.views.gamecenter.contentview.GameCenterRoomView;
import com.galdanix.main.entitys.GameInfo;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.runtime.api.API;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.GameCenterRoomListHandler;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.RoomEnterCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.OperationResultCallbackImpl;
import com.galdanix.testsupport.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BiConsumer;

import shadows.npcore.NpLobby;

/**
 * The lobby as the game center tests drive it: other players on other devices (their lobby sessions and rooms),
 * Alice's lobby screen (started, its room list, a room opened or entered through it) and a game downloaded for it.
 */
final class LobbyPlayers {

    private LobbyPlayers() {
    }

    // ---- other players ----

    /** Another player on another device: a lobby session of its own. */
    static GameCenterHandler otherPlayer(String nick) throws Exception {
        UserCookie user = TestSupport.signedIn(nick);
        GameCenterHandler other = new GameCenterHandler();
        other.initSession(user.getUser().getId(), nick, user.getAuth().getToken(), 511, "dev-" + nick, 0);
        other.loginGameCenter("127.0.0.1", 7000);
        return other;
    }

    /** The player opens a room of a type-1 game with the seats (pinMd5 "" for none); answers his room handler. */
    static IGameCenterRoomHandler opensRoom(GameCenterHandler player, int gameId, EmuSystemId emu, int seats, String name,
                                            String pinMd5) {
        return entersRoom(player, (rooms, entered) -> rooms.createRoom(1, 2, emu.ordinal() + 1, seats, 2, true, gameId,
                "", "", name, "游戏", pinMd5, entered));
    }

    /** The player joins the room; answers his room handler. */
    static IGameCenterRoomHandler joinsRoom(GameCenterHandler player, int roomId) {
        return entersRoom(player, (rooms, entered) -> rooms.joinRoom(roomId, "", "", false, entered));
    }

    private static IGameCenterRoomHandler entersRoom(GameCenterHandler player,
                                                     BiConsumer<GameCenterRoomListHandler, RoomEnterCallbackImpl> enter) {
        IGameCenterRoomHandler[] room = new IGameCenterRoomHandler[1];
        enter.accept(player.getOrCreate(GameCenterRoomListHandler.class), new RoomEnterCallbackImpl() {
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
        return room[0];
    }

    /** A room operation's answer that fails the test when it is an error. */
    static OperationResultCallbackImpl mustSucceed() {
        return new OperationResultCallbackImpl() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String msg) {
                throw new AssertionError(msg);
            }
        };
    }

    /** The game's ROM (a file of stubs/data/files) at its save path: the game counts as downloaded. */
    static void romDownloaded(int dataId, String file) throws Exception {
        GameInfo game = TestSupport.answer(GameInfo.class,
                cb -> API.getInstance().loadCategoryGameInfo(String.valueOf(dataId), cb));
        TestSupport.romAtSavePath(game, file);
    }

    // ---- Alice's lobby screen ----

    /** Alice (logged in last, so hers is the saved login) opens the lobby at a lobby type, or at one game of it. */
    static ActivityController<GameCenterActivity> aliceOpensLobby(int type, String typeName, int gameId, String gameName) {
        TestSupport.login("alice");
        VibrateSettingActivity from = Robolectric.buildActivity(VibrateSettingActivity.class).setup().get();
        GameCenterActivity.start(type, typeName, 0, "", gameId, gameName, null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<GameCenterActivity> screen = Robolectric.buildActivity(GameCenterActivity.class, intent).setup();
        GameCenterActivity lobby = screen.get();
        TestSupport.waitUntil(() -> roomList(lobby) != null && roomList(lobby).getAdapter() != null);
        return screen;
    }

    /**
     * Alice as a new user: the home screen (storage refused), logged in through the login screen, its 对战 tab: the
     * lobby's main view with the types.
     */
    static ActivityController<GameCenterActivity> aliceEntersTheLobbyFromHome() {
        HomeActivity home = TestSupport.openHome();
        TestSupport.loginThroughScreen(home);
        TestSupport.showTab(home, 2);
        ActivityController<GameCenterActivity> screen =
                Robolectric.buildActivity(GameCenterActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        RecyclerView types = screen.get().findViewById(R.id.mRecyclerView);
        TestSupport.waitUntil(() -> types.getAdapter() != null && types.getAdapter().getItemCount() > 0);
        return screen;
    }

    /** Taps the type on the lobby's main view; answers its game grid. */
    static RecyclerView opensType(GameCenterActivity lobby, String type) {
        tapRow(lobby.findViewById(R.id.mRecyclerView), type);
        return lobby.findViewById(R.id.rvSearchResult);
    }

    /** Taps the game in the type's game grid: its room list opens. */
    static void opensGame(GameCenterActivity lobby, String game) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // the grid drops taps within 500 ms of the last
        tapRow(lobby.findViewById(R.id.rvSearchResult), game);
        TestSupport.waitUntil(() -> roomList(lobby) != null && roomList(lobby).getAdapter() != null);
    }

    /** Lays the list out and taps the row showing the text. */
    private static void tapRow(RecyclerView list, String text) {
        TestSupport.waitUntil(() -> {
            layout(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (hasText(list.getChildAt(i), text)) {
                    list.getChildAt(i).findViewById(R.id.slContent).performClick();
                    return true;
                }
            }
            return false;
        });
        TestSupport.idle();
    }

    static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static RecyclerView roomList(GameCenterActivity lobby) {
        return lobby.findViewById(R.id.rvRoomList);
    }

    /** Lays the list out on a landscape screen of the width, so it binds its rows. */
    static void layout(RecyclerView list, int width) {
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, 720);
        TestSupport.idle();
    }

    static void layout(RecyclerView list) {
        layout(list, 1280);
    }

    static void tapFirstRoom(GameCenterActivity lobby) {
        layout(roomList(lobby));
        roomList(lobby).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.slContent).performClick();
        TestSupport.idle();
    }

    /** Alice creates the room "alice的房间" through the lobby's menu and is in it; answers its id. */
    static int aliceCreatesARoom(GameCenterActivity lobby) {
        lobby.findViewById(R.id.menu_item_create).performClick();
        TestSupport.idle();
        AlertDialog create = latestDialog();
        ((EditText) create.findViewById(R.id.et_room_name)).setText("alice的房间");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> inRoomView(lobby));
        return NpLobby.openRooms().keySet().iterator().next();
    }

    static boolean inRoomView(GameCenterActivity lobby) {
        ViewGroup content = lobby.findViewById(R.id.mContentView);
        return content.getChildCount() > 0 && content.getChildAt(content.getChildCount() - 1) instanceof GameCenterRoomView;
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
