/*
 * Tests the lobby screen's entry point with Robolectric. A helper starts the lobby from an already
 * running activity and returns the intent that the start produced. When a user is logged in, that
 * intent is the lobby itself; when nobody is, it is the login screen. The first test has a second
 * session, "bob", log in to the game center and open a room of lobby type 2 before alice logs in.
 * It then builds the lobby from the captured intent and checks its title, its online status and
 * the per-type room counts. The second test, with nobody logged in, expects the login screen and
 * no online users in NpLobby.
 */
package com.galdanix.main.activitys.netplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.activitys.LoginActivity;
import com.galdanix.main.activitys.VibrateSettingActivity;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.runtime.netplay.gamecenter.GameCenterHandler;
import com.galdanix.runtime.netplay.gamecenter.GameCenterRoomListHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.list.RoomEnterCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shadows.npcore.NpLobby;

/** N1 enter the lobby, N2 room counts per type. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterActivityTest {

    /** The lobby tab's start, from a running screen: the intent it starts. */
    private static Intent startLobby() {
        // setup() drives the activity to the resumed state, and its shadow records what gets
        // started. getNextStartedActivity then returns and consumes the first recorded intent.
        VibrateSettingActivity from = Robolectric.buildActivity(VibrateSettingActivity.class).setup().get();
        GameCenterActivity.start(0, "", 0, "", 0, "", null);
        // This answers null if nothing was started, and callers would then fail on getComponent().
        return shadowOf(from).getNextStartedActivity();
    }

    /** A second player of the same lobby: a session of its own that opens a room of lobby type typeCode. */
    private static void otherPlayerOpensRoom(int typeCode) throws Exception {
        // The cookie supplies the user id and token that the new session is initialised with
        // below.
        UserCookie bob = TestSupport.login("bob");
        GameCenterHandler other = new GameCenterHandler();
        other.initSession(bob.getUser().getId(), "bob", bob.getAuth().getToken(), 511, "dev-bob", 0);
        // Logging this session in makes bob one of the two online users the first test later
        // counts.
        other.loginGameCenter("127.0.0.1", 7000);
        GameCenterRoomListHandler rooms = other.getOrCreate(GameCenterRoomListHandler.class);
        // typeCode sets the room's lobby type. The callbacks are empty, so the helper does not
        // wait for the room to be entered.
        rooms.createRoom(typeCode, 2, 1, 2, 2, true, 1, "hash", "nes", "bob的房间", "游戏", "",
                new RoomEnterCallbackImpl() {
                    @Override
                    public void onEnterRoomSuccess(IGameCenterRoomHandler roomHandler) {
                    }

                    @Override
                    public void onEnterRoomFailed(int code, String errorMessage) {
                    }
                });
    }

    @Test
    public void loggedInUserEntersTheLobbyAndSeesRoomCountsPerType() throws Exception {
        // Bob's room has to exist before the lobby loads its type list, so that the count shows
        // it.
        otherPlayerOpensRoom(2);
        TestSupport.login("alice");
        Intent intent = startLobby();
        assertEquals(GameCenterActivity.class.getName(), intent.getComponent().getClassName());

        GameCenterActivity lobby = Robolectric.buildActivity(GameCenterActivity.class, intent).setup().get();
        // The title is filled in after the screen is set up, so the test polls until it is
        // non-empty before asserting on it.
        TestSupport.waitUntil(() -> ((TextView) lobby.findViewById(R.id.tvTitle)).getText().length() > 0);

        assertEquals("对战大厅", ((TextView) lobby.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(((TextView) lobby.findViewById(R.id.tvStatus)).getText().toString().endsWith("在线"));
        // The two online users are bob's session from otherPlayerOpensRoom and alice's lobby
        // session.
        assertEquals(2, NpLobby.onlineUsers().size());
        RecyclerView types = lobby.findViewById(R.id.mRecyclerView);
        // The type list is filled in after setup, so the test waits until the adapter holds the 4
        // types.
        TestSupport.waitUntil(() -> types.getAdapter() != null && types.getAdapter().getItemCount() == 4);
        // A RecyclerView binds view holders only after measure and layout. Without an exact
        // 1280x720 size, findViewHolderForAdapterPosition would answer null below.
        types.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        types.layout(0, 0, 1280, 720);
        TestSupport.idle();
        // lobby.json types: 1 动作, 2 格斗, ... ; bob's room is of type 2
        assertEquals("0房", ((TextView) types.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.roomCount)).getText().toString());
        assertEquals("1房", ((TextView) types.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.roomCount)).getText().toString());
    }

    @Test
    public void notLoggedInOpensTheLoginScreenFirst() {
        // No TestSupport.login happened in this test, so the start leads to LoginActivity instead
        // of the lobby.
        Intent intent = startLobby();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Nobody reached the game center, so the lobby shadow lists no online users.
        assertTrue(NpLobby.onlineUsers().isEmpty());
    }
}
