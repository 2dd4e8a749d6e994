/*
 * Tests what happens once a lobby room's owner starts the online game. Alice enters the lobby,
 * opens a type and a game, has the ROM on disk and creates a room, whose id is kept in roomId. Bob
 * joins that room from a session of his own and gets ready, then Alice taps start. The intent this
 * captures is built into RetroNetplayGameActivity after the core file named by its EmuSystem is
 * copied into the files directory. Bob's side of the game is a separate NetplayClientHandler
 * logged into the relay address that his room's game-launch callback reports, driving its own
 * EmulatorCore loaded from a state at frame 600. The shadow core's frame count is how the tests
 * tell which state a game started from or restarted to.
 */
package com.galdanix.main.activitys.netplay;

import static com.galdanix.main.activitys.netplay.LobbyPlayers.aliceCreatesARoom;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.aliceEntersTheLobbyFromHome;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.hasText;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.inRoomView;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.joinsRoom;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.latestDialog;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.mustSucceed;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.opensGame;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.opensRoom;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.opensType;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.otherPlayer;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.romDownloaded;
import static com.galdanix.main.activitys.netplay.LobbyPlayers.tapFirstRoom;
import static com.galdanix.testsupport.TestSupport.findView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.galdanix.main.GCService;
import com.galdanix.main.R;
import com.galdanix.main.activitys.game.RetroGameActivity;
import com.galdanix.main.activitys.netplay.views.FloatButton;
import com.galdanix.main.activitys.netplay.views.gamecenter.contentview.GameRoomTabView;
import com.galdanix.main.db.GameInfoDatabase;
import com.galdanix.main.dialogs.NPMameCardDialog;
import com.galdanix.main.entitys.StateEntity;
import com.galdanix.main.entitys.UserCookie;
import com.galdanix.main.views.GameFloatMenu;
import com.galdanix.runtime.EmulatorCore;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.netplay.client.NetplayClientHandler;
import com.galdanix.runtime.netplay.client.callbacks.GameRestartRequestCallbackImpl;
import com.galdanix.runtime.netplay.client.callbacks.GameRestartRequesterResultCallbackImpl;
import com.galdanix.runtime.netplay.client.callbacks.LoginOnlineRoomCallbackImpl;
import com.galdanix.runtime.netplay.gamecenter.IGameCenterRoomHandler;
import com.galdanix.runtime.netplay.gamecenter.callbacks.room.GameLaunchCallbackImpl;
import com.galdanix.runtime.netplay.service.NPService;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.testsupport.TestSupport;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import shadows.cores.CoreFiles;
import shadows.cores.ShadowEmulatorCore;
import shadows.npcore.NpLobby;
import shadows.npcore.ShadowNetplayClientHandler;

/**
 * The online game of a lobby room: N10 pick the start save (the guests' games start from it too), N12 keep the lobby
 * session while the game runs, N13 state backups, N14 restart request and vote, N15 MAME card.
 */
@RunWith(RobolectricTestRunner.class)
// Umeng's analytics jar (the game start logs an event) lacks stack map frames; instrumenting it adds them.
@Config(instrumentedPackages = "com.umeng.")
public class GameCenterGameJobsTest {

    /** 像素冒险 (FC, lobby type 1) in catalogue.json. */
    private static final int PIXEL_QUEST = 1001;

    /**
     * The Robolectric application is used for service binding, the files and cache directories,
     * and the game-state database.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so that a test can destroy the lobby activity and observe the service
     * stopping.
     */
    private ActivityController<GameCenterActivity> lobbyScreen;
    private GameCenterActivity lobby;
    /**
     * This is set only by aliceOwnsARoom. bobJoinsAndIsReady and the lobby assertions read it, so
     * aliceOwnsARoom must run first.
     */
    private int roomId;

    @Before
    public void bindsTheNetplayService() {
        // NPService.onBind hands out a NetplayClientHandler; as on a device, unbinding doesn't call onServiceDisconnected
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NPService.class), new NetplayClientHandler());
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Another player on another device joins Alice's room and gets ready; answers his room handler. */
    private IGameCenterRoomHandler bobJoinsAndIsReady() throws Exception {
        // This joins the room Alice created, so roomId must already be set.
        IGameCenterRoomHandler room = joinsRoom(otherPlayer("bob"), roomId);
        room.readyGame(mustSucceed());
        TestSupport.idle();
        return room;
    }

    /** Alice enters the lobby from the home screen, opens 动作 → 像素冒险 (downloaded) and creates a room: she owns it. */
    private void aliceOwnsARoom() throws Exception {
        // The default room is of type 动作 for 像素冒险, with ROM file pixel_quest.nes.
        aliceOwnsARoom("动作", PIXEL_QUEST, "像素冒险", "pixel_quest.nes");
    }

    private void aliceOwnsARoom(String typeName, int gameId, String gameName, String file) throws Exception {
        // The steps run in this order: enter the lobby, open the type, open the game, put the ROM
        // in place, then create the room whose id is stored.
        lobbyScreen = aliceEntersTheLobbyFromHome();
        lobby = lobbyScreen.get();
        opensType(lobby, typeName);
        opensGame(lobby, gameName);
        romDownloaded(gameId, file);
        roomId = aliceCreatesARoom(lobby);
    }

    /**
     * A save slot of 像素冒险 as a single-player game of the FC core leaves it: the core's state at the frame in
     * <path>.dat, the slot's data the path without the ending.
     */
    private StateEntity savedSlot(String name, int frame) throws Exception {
        // name is relative to the files directory. For example, "boss前" gives slot data
        // files/boss前 and a state file files/boss前.dat.
        File data = new File(app.getFilesDir(), name);
        stateAt(new File(data.getPath() + ".dat"), frame);
        StateEntity state = new StateEntity();
        state.setGameName("像素冒险");
        state.setGameId(String.valueOf(PIXEL_QUEST));
        state.setGameType("FC");
        state.setCoreName("fceumm");
        state.setStateName(name);
        state.setData(data.getAbsolutePath());
        state.setDate(System.currentTimeMillis());
        // Storing the entry in the game-state database is what lets the save-picking dialog list
        // it.
        GameInfoDatabase.getInstance(app).getGameStateListDao().addGameStateInfo(state);
        return state;
    }

    /** The FC core's state of 像素冒险 at the frame, in the file. */
    private static File stateAt(File file, int frame) {
        // The state holds the ROM path and the frame as text. For example, frame 600 is stored as
        // "600", and the shadow core reports that number as its frame count after loading the
        // state.
        CoreFiles.writeState(file, Map.of("game", "roms/FC/pixel_quest.nes", "frame", String.valueOf(frame)), null);
        return file;
    }

    /** Alice taps start; answers the game screen's intent once the client logged into the relay. */
    private Intent aliceStartsTheGame() {
        // The test peeks without consuming until an intent appears, then consumes it, so later
        // checks do not see the same intent again.
        lobby.findViewById(R.id.btnStart).performClick();
        TestSupport.waitUntil(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        return shadowOf(lobby).getNextStartedActivity();
    }

    @Test
    public void theOwnerPicksASaveTheOnlineGameStartsFrom() throws Exception {
        aliceOwnsARoom();
        // The save must exist in the database before the picker opens, since the picker lists
        // saved slots.
        savedSlot("boss前", 600);
        bobJoinsAndIsReady();

        // The ad SDK is made to report an available ad, so the first dialog's positive button can
        // play it and the picker follows.
        TTAdSdk.setNextAdAvailable(true);
        lobby.findViewById(R.id.btnState).performClick();
        TestSupport.idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // watch the ad first
        // The save picker appears only after the ad step, so the test polls the latest dialog's
        // title.
        TestSupport.waitUntil(() -> "选择存档".equals(dialogTitle()));
        RecyclerView states = findView(latestDialog().getWindow().getDecorView(), RecyclerView.class);
        // Without a layout pass the list has no children, and getChildAt(0) would be null.
        layout(states);
        assertEquals("boss前", ((TextView) states.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        // Ticking the slot's checkbox and then confirming with the positive button is what loads
        // the save for the room.
        states.getChildAt(0).findViewById(R.id.cbState).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("存档已加载", ((TextView) lobby.findViewById(R.id.tvStateText)).getText().toString());

        ShadowEmulatorCore core = Shadow.extract(coreOf(aliceInGame(aliceStartsTheGame())));
        // The VM thread is allowed to settle first. Frame 600 rather than 0 then shows that the
        // online game began from the picked save.
        assertTrue(core.awaitVmIdle(5000));
        assertEquals(600, core.getFrameCount());
    }

    @Test
    public void aGuestsOnlineGameStartsFromTheOwnersSave() throws Exception {
        // Here Bob owns the room and Alice becomes a guest in it.
        IGameCenterRoomHandler bobsRoom = opensRoom(otherPlayer("bob"), PIXEL_QUEST, EmuSystemId.FC, 2, "bob的房间", "");
        lobby = aliceEntersTheLobbyFromHome().get();
        opensType(lobby, "动作");
        opensGame(lobby, "像素冒险");
        romDownloaded(PIXEL_QUEST, "pixel_quest.nes");
        // Bob's room is the only one for this game, so the first row is his.
        tapFirstRoom(lobby);
        TestSupport.waitUntil(() -> inRoomView(lobby));
        lobby.findViewById(R.id.btnStart).performClick(); // 准备
        TestSupport.idle();
        // The launch callback is registered before Bob starts the game, so the relay address is
        // captured when the launch arrives.
        String[] relay = relayOfBobsGame(bobsRoom);
        bobsRoom.startGame(mustSucceed());
        TestSupport.waitUntil(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        Intent game = shadowOf(lobby).getNextStartedActivity();

        // Bob's game on his device starts from his save of frame 600
        bobsGameFrom600(game, bobPlays(relay[0], bobsRoom, null, null));

        ShadowEmulatorCore core = Shadow.extract(coreOf(aliceInGame(game)));
        // Alice picked no save of her own, so frame 600 can only come from Bob's state.
        TestSupport.waitUntil(() -> core.getFrameCount() == 600); // Bob's save reaches her client in its own time
    }

    @Test
    public void theLobbyStaysInTheForegroundAndOnlineWhileTheGameRuns() throws Exception {
        aliceOwnsARoom();
        // Alice's user id is read from the cookie the lobby login stored, for comparison with the
        // lobby's membership sets.
        int alice = UserCookie.load().getUser().getId();
        // Entering the lobby started GCService. Reading the intent here consumes it, so the
        // stopped-service check later is unambiguous.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GCService.class.getName(), service.getComponent().getClassName());
        bobJoinsAndIsReady();

        aliceStartsTheGame();

        // While the game screen is up, Alice is still online and in her room, and no service has
        // been stopped.
        assertTrue(NpLobby.onlineUsers().contains(alice));
        assertTrue(NpLobby.roomMembers(roomId).contains(alice));
        assertNull(shadowOf(app).getNextStoppedService());
        // Only destroying the lobby activity stops GCService, and that takes Alice offline.
        lobbyScreen.destroy();
        assertEquals(GCService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(NpLobby.onlineUsers().contains(alice));
    }

    @Test
    public void theOwnersRunningGameBacksUpItsStateToCloudStorage() throws Exception {
        aliceOwnsARoom();
        bobJoinsAndIsReady();
        Intent game = aliceStartsTheGame();
        // The game intent carries the client handler as a binder extra, and its shadow records the
        // finished backups.
        NetplayClientHandler client = (NetplayClientHandler) game.getExtras().getBinder("NetplayClientHandler");
        aliceInGame(game);

        // Backups happen while the game runs, so the test polls until the shadow reports one.
        TestSupport.waitUntil(() -> !clientOf(client).completedBackups().isEmpty());
        // Each entry has three space-separated fields. The limit of 3 keeps the third field, the
        // URL, whole: [0] is the frame, [1] is expected to be "1", and [2] is the URL.
        String[] done = clientOf(client).completedBackups().get(0).split(" ", 3);
        assertEquals("1", done[1]);
        // The backup's URL lies under temp/netplay/<roomId>/, here the room Alice created.
        assertTrue(done[2].contains("temp/netplay/" + roomId + "/"));
        File backup = new File(app.getCacheDir(), "backup.state");
        // The backup is downloaded to the cache directory so that CoreFiles can read the state's
        // keys.
        try (InputStream in = new URL(done[2]).openStream()) {
            Files.copy(in, backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // the core's state of the game at the frame reported
        assertEquals(done[0], CoreFiles.readState(backup).get("frame"));
        // The backed-up state belongs to 像素冒险's ROM.
        assertTrue(CoreFiles.readState(backup).get("game").endsWith("pixel_quest.nes"));
    }

    @Test
    public void aRestartAskedFromTheMenuGoesToTheOthersVote() throws Exception {
        aliceOwnsARoom();
        int alice = UserCookie.load().getUser().getId();
        IGameCenterRoomHandler bobsRoom = bobJoinsAndIsReady();
        String[] relay = relayOfBobsGame(bobsRoom);
        Intent game = aliceStartsTheGame();
        RetroNetplayGameActivity alicesGame = aliceInGame(game);
        // A copy-on-write list is used because the callback adds to it while the test thread polls
        // it.
        List<Integer> askedBy = new CopyOnWriteArrayList<>();
        NetplayClientHandler bobsClient = bobPlays(relay[0], bobsRoom, new GameRestartRequestCallbackImpl() {
            @Override
            public void onGameRestartRequest(int playerId) {
                askedBy.add(playerId);
            }
        }, null);
        // Both games sit at frame 600 first, so a restart shows up as both frame counts dropping
        // to 1.
        ShadowEmulatorCore[] cores = bothGamesAt600(game, alicesGame, bobsClient);

        // A BACK press, down then up, brings up the game menu whose 重新开始 row is clicked next.
        alicesGame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        alicesGame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.idle();
        clickRow(alicesGame.getWindow().getDecorView(), "重新开始");
        assertEquals("联机中重新开始游戏需要征求所有玩家同意，是否请求重新开始游戏？", dialogMessage());
        // Confirming the prompt sends the restart request to the other players. The test then
        // waits until Bob's callback records it.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> !askedBy.isEmpty());
        // The request is attributed to Alice's user id, and only once.
        assertEquals(List.of(alice), askedBy);

        // Once Bob, the only other player, agrees, both cores restart. The toast and the frame
        // count of 1 on both cores confirm it.
        bobsClient.responseGameRestartRequest(true);
        TestSupport.waitUntil(() -> "所有玩家已同意,游戏重新开始".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitUntil(() -> cores[0].getFrameCount() == 1 && cores[1].getFrameCount() == 1);
    }

    @Test
    public void anotherPlayersRestartRequestAsksForTheVote() throws Exception {
        aliceOwnsARoom();
        IGameCenterRoomHandler bobsRoom = bobJoinsAndIsReady();
        String[] relay = relayOfBobsGame(bobsRoom);
        Intent game = aliceStartsTheGame();
        RetroNetplayGameActivity alicesGame = aliceInGame(game);
        List<String> results = new CopyOnWriteArrayList<>();
        NetplayClientHandler bobsClient = bobPlays(relay[0], bobsRoom, null, new GameRestartRequesterResultCallbackImpl() {
            @Override
            public void onGameRestartRequesterResult(String result) {
                results.add(result);
            }
        });
        ShadowEmulatorCore[] cores = bothGamesAt600(game, alicesGame, bobsClient);

        // Bob's request reaches Alice's screen as a dialog naming him.
        bobsClient.requestResetGame();
        TestSupport.waitUntil(() -> "玩家 bob 想要重新开始游戏!".equals(dialogMessage()));
        // Alice declines with the negative button, and the result comes back to Bob's requester
        // callback.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitUntil(() -> !results.isEmpty());

        assertEquals(List.of("玩家拒绝了重新开始游戏"), results);
        // After both VM threads settle, both games stay at frame 600, so the declined vote
        // restarted nothing.
        assertTrue(cores[0].awaitVmIdle(5000) && cores[1].awaitVmIdle(5000));
        assertEquals(600, cores[0].getFrameCount());
        assertEquals(600, cores[1].getFrameCount());
    }

    @Test
    public void aPlayerCreatesAMameCardInHisSlotAndItIsInserted() throws Exception {
        Intent game = aliceInAMameGame();
        NetplayClientHandler client = (NetplayClientHandler) game.getExtras().getBinder("NetplayClientHandler");
        // The card dialog is a fragment found by its tag.
        RetroNetplayGameActivity alicesGame = aliceInGame(game);

        tapCardInTheFloatMenu(alicesGame);
        NPMameCardDialog cards = (NPMameCardDialog) alicesGame.getSupportFragmentManager().findFragmentByTag("NPMameCardDialog");
        RecyclerView slots = findView(cards.requireView(), RecyclerView.class);
        layout(slots);
        slots.getChildAt(0).findViewById(R.id.btnCreate).performClick(); // 1P, Alice's slot
        TestSupport.idle();
        AlertDialog name = latestDialog();
        ((EditText) name.findViewById(R.id.et_input)).setText("alice卡");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        File card = new File(FileDirectoryManager.getInstance().getMameCardSavePath(), "alice卡.bin");
        // A created card file is 2048 bytes long.
        assertEquals(2048, card.length());
        // The client's first card entry points at the new file. That entry is slot 0, Alice's 1P
        // slot.
        assertEquals(card.getAbsolutePath(), client.getMameCardInfos().get(0).getSavePath());
        // The list is laid out again so slot 0's row shows the inserted-card status.
        layout(slots);
        assertEquals("已插卡,点击移除卡片", ((TextView) slots.getChildAt(0).findViewById(R.id.tvStatus)).getText().toString());
    }

    @Test
    public void aSpectatorMayNotInsertACard() throws Exception {
        RetroNetplayGameActivity alicesGame = aliceInGame(aliceInAMameGame());

        findView(alicesGame.getWindow().getDecorView(), FloatButton.class).findViewById(R.id.mRoot).performClick(); // the room panel
        TestSupport.idle();
        GameRoomTabView panel = findView(alicesGame.getWindow().getDecorView(), GameRoomTabView.class);
        ((TabLayout) panel.getChildAt(0)).selectTab(((TabLayout) panel.getChildAt(0)).getTabAt(1)); // 玩家
        TestSupport.idle();
        RecyclerView audience = panel.findViewById(R.id.rvObPlayerList);
        layout(audience);
        // Taking the free audience place turns Alice into a spectator before she tries to insert a
        // card.
        audience.getChildAt(0).findViewById(R.id.ivProfile).performClick(); // the free audience place
        TestSupport.idle();

        tapCardInTheFloatMenu(alicesGame);
        // As a spectator Alice only gets a toast, and no card dialog fragment is added.
        assertEquals("观战者不允许插卡!", ShadowToast.getTextOfLatestToast());
        assertNull(alicesGame.getSupportFragmentManager().findFragmentByTag("NPMameCardDialog"));
    }

    /** Alice owns a room of 街头拳王 (MAME core), Bob is ready, Alice starts: answers the game screen's intent. */
    private Intent aliceInAMameGame() throws Exception {
        // 街头拳王 was played before with the MAME core, which the app remembered
        MMKVUtils.MMKVWithName("game_system_record").putString("arcade_stking", "mame");
        // 街头拳王 has game id 1007 and ROM stking.zip, under type 格斗. The record set just before
        // makes it run with the MAME core.
        aliceOwnsARoom("格斗", 1007, "街头拳王", "stking.zip");
        bobJoinsAndIsReady();
        return aliceStartsTheGame();
    }

    private static void tapCardInTheFloatMenu(RetroNetplayGameActivity game) {
        // Clicking the lydefault view opens the float menu's rows. Only then can the 插卡 row be
        // found and clicked.
        View floatMenu = findView(game.getWindow().getDecorView(), GameFloatMenu.class);
        floatMenu.findViewById(R.id.lydefault).performClick();
        TestSupport.idle();
        clickRow(floatMenu, "插卡");
    }

    /** The game screen the lobby started, its core installed, running. */
    private RetroNetplayGameActivity aliceInGame(Intent game) throws Exception {
        // The core file must be in the files directory before the activity is built.
        coreInstalled(game);
        RetroNetplayGameActivity activity = Robolectric.buildActivity(RetroNetplayGameActivity.class, game).setup().get();
        // The decor view's surfaces are given before waiting for the core to run.
        TestSupport.giveSurfaces(activity.getWindow().getDecorView());
        TestSupport.waitUntil(coreOf(activity)::isRunning);
        // The main looper advances two seconds of simulated time, so delayed tasks posted at game
        // start run before the tests act.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /** Bob's game on his device runs, his core attached to his client, and starts from his save of frame 600. */
    private EmulatorCore bobsGameFrom600(Intent game, NetplayClientHandler bobsClient) throws Exception {
        // The steps on Bob's side run in this order: start the VM thread with the ROM from the
        // intent, wait until it runs, attach its core API to Bob's client, set the frame-600 state
        // as the default, then report the game as loaded.
        EmulatorCore bobsCore = new EmulatorCore();
        bobsCore.startVMThread(coreInstalled(game), game.getStringExtra("RomPath"), null, null);
        TestSupport.waitUntil(bobsCore::isRunning);
        bobsClient.attachGameCore(bobsCore.loadCoreApi());
        bobsClient.setDefaultStatePath(stateAt(new File(app.getCacheDir(), "bob.dat"), 600).getPath());
        bobsClient.onGameLoaded();
        return bobsCore;
    }

    /** Bob's game runs too, and both games are at frame 600 (his save); answers Alice's and Bob's cores. */
    private ShadowEmulatorCore[] bothGamesAt600(Intent game, RetroNetplayGameActivity alicesGame,
                                                NetplayClientHandler bobsClient) throws Exception {
        // Alice's core is at index 0 and Bob's at index 1, and callers rely on that order.
        ShadowEmulatorCore[] cores = {Shadow.extract(coreOf(alicesGame)), Shadow.extract(bobsGameFrom600(game, bobsClient))};
        TestSupport.waitUntil(() -> cores[0].getFrameCount() == 600 && cores[1].getFrameCount() == 600);
        return cores;
    }

    /** The game's core installed (the stand-in core file); answers its file name. */
    private String coreInstalled(Intent game) throws Exception {
        // The EmuSystem extra names the core file to copy from target/stub-cores. The same name is
        // answered for Bob's own VM thread.
        EmuSystem system = game.getParcelableExtra("EmuSystem");
        Files.copy(new File("target/stub-cores", system.getCoreFileName()).toPath(),
                new File(app.getFilesDir(), system.getCoreFileName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return system.getCoreFileName();
    }

    private static EmulatorCore coreOf(RetroNetplayGameActivity game) throws Exception {
        // core is a private field declared on RetroGameActivity, the superclass, so it is read by
        // reflection from that class.
        Field core = RetroGameActivity.class.getDeclaredField("core");
        core.setAccessible(true);
        return (EmulatorCore) core.get(game);
    }

    /** Where the game launch sends Bob's game ([0], once the owner started it). */
    private static String[] relayOfBobsGame(IGameCenterRoomHandler bobsRoom) throws Exception {
        // A one-element array lets the anonymous callback set the result. relay[0] stays null
        // until the launch arrives.
        String[] relay = new String[1];
        bobsRoom.registerGameLaunchCallback(2, 2, new GameLaunchCallbackImpl() {
            @Override
            public void onGameLaunch(String remoteServerAddress, String subAddress, String playerAddress) {
                // Only the remote server address is kept; it has the form host:port, which
                // bobPlays splits.
                relay[0] = remoteServerAddress;
            }
        });
        return relay;
    }

    /** Bob's game on his device: a client logged into the room's relay under his lobby id. */
    private static NetplayClientHandler bobPlays(String relay, IGameCenterRoomHandler bobsRoom,
                                                 GameRestartRequestCallbackImpl asked,
                                                 GameRestartRequesterResultCallbackImpl answered) throws Exception {
        NetplayClientHandler client = new NetplayClientHandler();
        // The array lets the callback flag a successful login for the wait below.
        boolean[] in = new boolean[1];
        client.registerLoginOnlineRoomCallback(3, 3, new LoginOnlineRoomCallbackImpl() {
            @Override
            public void onLoginGameRoomSuccess() {
                in[0] = true;
            }

            @Override
            public void onLoginGameRoomFailed(String message) {
                // A failed relay login throws, ending the test with the server's message.
                throw new AssertionError(message);
            }
        });
        // Restart callbacks are registered only when the caller passes them; a null argument
        // registers nothing.
        if (asked != null) {
            client.registerGameRestartRequestCallback(3, 3, asked);
        }
        if (answered != null) {
            client.registerGameRestartRequesterResultCallback(3, 3, answered);
        }
        // The relay address splits into [0] host and [1] port, which is parsed as an int.
        String[] hostPort = relay.split(":");
        // Bob's player id and role come from his room handler, so the relay sees the same member
        // the lobby room knows.
        client.connect2RemoteServer(hostPort[0], Integer.parseInt(hostPort[1]), 2, 1, 1, "", "fceumm", 1,
                PIXEL_QUEST, bobsRoom.getPlayerId(), 0, "", "", bobsRoom.getPlayerRole());
        // The method returns only once the login callback has reported success.
        TestSupport.waitUntil(() -> in[0]);
        return client;
    }

    private static ShadowNetplayClientHandler clientOf(NetplayClientHandler client) {
        return Shadow.extract(client);
    }

    /** Clicks the visible row showing the text. */
    private static void clickRow(View root, String text) {
        // A missing row fails the test with the text searched for.
        View row = rowWithText(root, text);
        if (row == null) {
            throw new AssertionError("no row " + text);
        }
        row.performClick();
        TestSupport.idle();
    }

    /**
     * The search is depth-first. In a RecyclerView it returns the first direct child whose views
     * show the text; otherwise it searches each child in order and returns the first match, or
     * null.
     */
    private static View rowWithText(View view, String text) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (hasText(list.getChildAt(i), text)) {
                    return list.getChildAt(i);
                }
            }
        }
        // The instanceof check in the loop condition skips views that are not groups, which ends
        // the recursion at leaves.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = rowWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String dialogMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // This answers null when there is no dialog or the dialog has no standard message view.
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static String dialogTitle() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // The title goes through String.valueOf, so a dialog with no title yields the text "null",
        // not null.
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    private static void layout(View view) {
        // Laying out the view gives lists their children; the idle that follows lets posted
        // binding work finish.
        TestSupport.layout(view);
        TestSupport.idle();
    }
}
