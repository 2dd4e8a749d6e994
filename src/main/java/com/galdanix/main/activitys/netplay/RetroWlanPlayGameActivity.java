/*
 * Runs a local-network netplay session on top of the base retro game activity. The netplay client
 * handler arrives as a binder in the launch intent; the emulator core is attached to it, and the
 * activity subscribes to its callbacks for ping, room roster, restart requests, loading state,
 * card changes and exit. The cached player list is seeded from the handler and replaced on every
 * room update, and card and restart actions are sent to the handler instead of being handled
 * locally. A network monitor forces a reconnect on connectivity changes once a short startup
 * window has passed, and onExit tears everything down in order and broadcasts the room exit.
 */
package com.galdanix.main.activitys.netplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;

import com.galdanix.main.activitys.game.RetroGameActivity;
import com.galdanix.main.dialogs.NPMameCardDialog;
import com.galdanix.main.entitys.MameCardInfoWrapper;
import com.galdanix.main.utils.ArcadeGameHelper;
import com.galdanix.main.utils.DialogUtils;
import com.galdanix.main.utils.NetworkStateMonitor;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.runtime.model.CoreConfig;
import com.galdanix.runtime.model.CoreName;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.model.EmuSystemId;
import com.galdanix.runtime.netplay.client.NetplayClientHandler;
import com.galdanix.runtime.netplay.client.callbacks.ExitClientCallbackImpl;
import com.galdanix.runtime.netplay.client.callbacks.GameRestartRequestCallbackImpl;
import com.galdanix.runtime.netplay.client.callbacks.GameRestartRequesterResultCallbackImpl;
import com.galdanix.runtime.netplay.client.callbacks.LoadStateCallbackImpl;
import com.galdanix.runtime.netplay.client.callbacks.MameCardChangeCallbackImpl;
import com.galdanix.runtime.netplay.client.callbacks.NetStatusUpdateCallbackImpl;
import com.galdanix.runtime.netplay.client.callbacks.OnlineRoomInfoUpdateCallbackImpl;
import com.galdanix.runtime.netplay.model.NPMameCard;
import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.utils.ConfigManager;
import com.galdanix.runtime.utils.FileDirectoryManager;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.PLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Subclasses can override isOnline, getRoomOwnerPlayerId and getRoomId, which default here to
 * false, 1 and "0".
 */
public class RetroWlanPlayGameActivity extends RetroGameActivity {
    public static final String     TAG                               = "RetroWlanPlayGameActivity";
    /**
     * Holds the room's players. It is seeded in onInitView and replaced wholesale by
     * onOnlineRoomInfoUpdate, and card and name lookups match against it by role or player id.
     */
    protected           List<NPPlayer> mPlayers                          = new ArrayList<>();
    /**
     * Set only when the intent carries a binder of this type. afterLoadGame, doMameCard,
     * onRestartGame and onExit call it directly, so they assume onInitView reached the
     * registration branch.
     */
    protected           NetplayClientHandler netplayClientHandler;
    private             NetworkStateMonitor networkStateMonitor;
    /**
     * Becomes true on the main thread 500 ms after the monitor starts.
     */
    private             boolean             isNetworkMonitorInitialized = false;          // Track if network monitor initialization is complete

    /**
     * Delegates to the inherited start overload, passing this class and the "Wlan" label so the
     * shared launch path opens this subclass.
     */
    public static void start(Context context, EmuSystem gameSystem, String gamePath, String gameTitle, String screenshot, String mameEntryName, String architecture, Bundle weakReferenceBinderBundle, boolean singleGame) {
        start(context, gameSystem, gamePath, gameTitle, screenshot, mameEntryName, architecture, weakReferenceBinderBundle, singleGame, RetroWlanPlayGameActivity.class, "Wlan");
    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
        super.onInitView(view, savedInstanceState);
        Bundle    bundle  = getIntent().getExtras();
        // The handler is read as an IBinder under the "NetplayClientHandler" key, and the intent
        // extras are expected to be non-null.
        IBinder binder = bundle.getBinder("NetplayClientHandler");
        if (binder == null) {
            PLogger.error(TAG, "NetplayClientHandler binder is null");
            return;
        }
        // Android hands out the concrete object only for a binder living in this process; a remote
        // proxy fails this check, so only the error at the end is logged and no callbacks are
        // registered.
        if (binder instanceof NetplayClientHandler) {
            netplayClientHandler = (NetplayClientHandler) binder;
            netplayClientHandler.setCachePath(this.getCacheDir().getAbsolutePath());
            // The players are copied now so getPlayerNameById and card lookups work before the
            // first room update arrives.
            mPlayers.addAll(netplayClientHandler.getPlayers());
            // Netplay is enabled on the core before the core's API is handed to the handler.
            core.enableNetplay();
            netplayClientHandler.attachGameCore(core.loadCoreApi());
            // Every registration is keyed by pid and this activity's hashCode, and onExit
            // unregisters all seven with the same hashCode, so any callback added here needs a
            // matching unregister call there.
            netplayClientHandler.registerNetStatusUpdateCallback(Process.myPid(), hashCode(), new NetStatusUpdateCallbackImpl() {
                @Override
                public void onNetStatusUpdate(int playerId, int delay) {
                    // A delay of 45 shows " PING: 45/ms" in overlay slot 0; the playerId is
                    // ignored.
                    appendStatsOverlay(" PING: " + delay + "/ms", 0);
                }
            });
            netplayClientHandler.registerOnlineRoomInfoUpdateCallback(Process.myPid(), hashCode(), new OnlineRoomInfoUpdateCallbackImpl() {
                @Override
                public void onRoomInfoUpdate(List<NPPlayer> players) {
                    onOnlineRoomInfoUpdate(players);
                }
            });
            netplayClientHandler.registerGameRestartRequestCallback(Process.myPid(), hashCode(), new GameRestartRequestCallbackImpl() {
                @Override
                public void onGameRestartRequest(int playerId) {
                    // The requester appears by their role label, such as "2P", or as an empty name
                    // if the id is not in mPlayers; each button sends exactly one response to the
                    // handler.
                    DialogUtils.showTipsDialog(RetroWlanPlayGameActivity.this, "提示", "玩家 " + getPlayerNameById(playerId) + " 想要重新开始游戏!", () -> {
                        //拒绝重启游戏
                        netplayClientHandler.responseGameRestartRequest(false);
                    }, () -> {
                        //同意重启游戏
                        netplayClientHandler.responseGameRestartRequest(true);
                    });
                }
            });
            netplayClientHandler.registerGameRestartRequesterResultCallback(Process.myPid(), hashCode(), new GameRestartRequesterResultCallbackImpl() {
                @Override
                public void onGameRestartRequesterResult(String result) {
                    // The handler's result text is shown unchanged.
                    ToastUtils.showLongToast(mContext, result);
                }
            });
            netplayClientHandler.registerExitClientCallback(Process.myPid(), hashCode(), new ExitClientCallbackImpl() {
                @Override
                public void onClientExit(int code, String message) {
                    // The exit code is ignored and only the message is passed to exit.
                    exit(message);
                }
            });
            netplayClientHandler.registerOnLoadingStateCallback(Process.myPid(), hashCode(), new LoadStateCallbackImpl() {
                @Override
                public void onLoadingStateChange(String message, boolean state) {
                    // The same callback both shows the loading overlay with the handler's message
                    // and hides it, depending on the flag.
                    if (state) {
                        showLoading(message);
                    } else {
                        hideLoading();
                    }
                }
            });
            netplayClientHandler.registerMameCardChangeCallback(Process.myPid(), hashCode(), new MameCardChangeCallbackImpl() {
                @Override
                public void onCardStatusChange(NPMameCard npMameCard) {
                    // The qualified call reaches the activity's overridable method rather than the
                    // callback method with the same name.
                    RetroWlanPlayGameActivity.this.onCardStatusChange(npMameCard);
                }
            });
            
            // Register network state listener to handle network changes
            registerNetworkListener();
            // The early return keeps the type-mismatch error below for binders that are not
            // handlers.
            return;
        }
        PLogger.error(TAG, "NetplayClientHandler binder is not instance of NetplayClientHandler");
    }
    
    /**
     * Register network state monitor to handle network changes during gameplay
     */
    private void registerNetworkListener() {
        // A monitor is created for each view initialisation, and onExit stops it and clears the
        // reference.
        networkStateMonitor = new NetworkStateMonitor(this);
        networkStateMonitor.setCallback(new NetworkStateMonitor.Callback() {
            @Override
            public void onNetworkConnected() {
                // Only handle network changes after initialization is complete
                if (!isNetworkMonitorInitialized) {
                    PLogger.info(TAG, "Network callback triggered during initialization, skipping reconnect");
                    return;
                }
                
                PLogger.info(TAG, "Network connected/changed - attempting to reconnect to server");
                
                // Always reconnect on network change to handle network switches properly
                attemptReconnect();
            }

            @Override
            public void onNetworkDisconnected() {
                // A disconnect is only logged; any reconnect waits for the next connected
                // callback.
                PLogger.warn(TAG, "Network disconnected - no available network");

            }
        });
        networkStateMonitor.start();

        // Mark initialization as complete after a short delay to ignore initial callbacks
        runOnMainThread(() -> {
            isNetworkMonitorInitialized = true;
            PLogger.info(TAG, "Network monitor initialization completed, will handle network changes from now on");
        }, 500);
    }
    
    /**
     * Attempt to reconnect to the server after network change
     */
    private void attemptReconnect() {
        // The handler is null here when the intent binder was missing or of the wrong type.
        if (netplayClientHandler != null) {
            try {
                PLogger.info(TAG, "Attempting to reconnect to netplay server");
                netplayClientHandler.forceReconnectOnNetworkChange();
                // The on-screen message is posted as soon as the call returns without throwing; it
                // does not wait to learn whether the session actually resumed.
                addOsdMessage("Network reconnected, attempting to resume session...", 6);
            } catch (Exception e) {
                // A failed attempt is only logged, and the next try happens only on another
                // network change.
                PLogger.error(TAG, "Failed to reconnect to server", e);
            }
        } else {
            PLogger.error(TAG, "Cannot reconnect - netplayClientHandler is null");
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see later room updates.
     */
    protected List<NPPlayer> getPlayers() {
        return mPlayers;
    }

    @Override
    protected String getSramSavePath() {
        return "";
    }

    protected void onCardStatusChange(NPMameCard npMameCard) {
        PLogger.warn(TAG, "onCardStatusChange: {}", npMameCard);
        try {
            // Finds the player whose role matches the card's role, or null when no player holds
            // that role. The card counts as the owner's only when that player's id equals
            // getRoomOwnerPlayerId, which is 1 by default.
            NPPlayer player = getPlayers().stream().filter(e -> e.getPlayerRole() == npMameCard.getRole()).findAny().orElse(null);
            boolean roomOwner = player != null && player.getPlayerId() == getRoomOwnerPlayerId();
            // Posts on the default EventBus to any subscriber of MameCardInfoWrapper; any
            // exception is logged and dropped.
            EventBus.getDefault().post(new MameCardInfoWrapper(npMameCard, player, roomOwner));
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }

    }

    @Override
    protected CoreConfig[] getCoreConfig() {
        // Defaults are looked up by the enum constant's name, for example "mame" for
        // CoreName.mame.
        return ConfigManager.getInstance().loadDefaultCoreConfigs(gameSystem.getCoreName().name());
    }

    @Override
    protected void overrideConfig() {
        // The base overrides are applied first, and the per-core values below are set after them.
        // Each if is independent, and the two flycast blocks both apply.
        super.overrideConfig();
        if (gameSystem.getCoreName() == CoreName.fceumm) {
            core.overrideConfig("fceumm_force_enable_4player_modes", "enabled");
        }
        if (gameSystem.getCoreName() == CoreName.flycast) {
            core.overrideConfig("reicast_threaded_rendering", "disabled");
        }
        if (gameSystem.getCoreName() == CoreName.duckstation) {
            // 设置渲染模式为OpenGL
            core.overrideConfig("duckstation_GPU.Renderer", "OpenGL");

            // 缩放
            core.overrideConfig("duckstation_GPU.ResolutionScale", "2x");
        }
        if (gameSystem.getCoreName() == CoreName.mame) {
            core.overrideConfig("mame_cheats_enable", "disabled");
        }
        if (gameSystem.getCoreName() == CoreName.flycast) {
            core.overrideConfig("reicast_enable_dsp", "disabled");
            core.overrideConfig("reicast_anisotropic_filtering", "off");
            core.overrideConfig("reicast_auto_skip_frame", "enabled");
        }
    }

    /**
     * Left empty, so pause requests from the base activity do not halt the emulator during a
     * session.
     */
    @Override
    public void pauseEmulation() {

    }

    @Override
    public void unPauseEmulation() {

    }

    @Override
    protected void doMameCard() {
        // Role 0 is treated as a spectator and refused with a toast. An empty card list means the
        // game has no card support or has not finished loading.
        try {
            //添加插卡相关功能
            if (netplayClientHandler.getPlayerRole() == 0) {
                ToastUtils.showLongToast(getContext(), "观战者不允许插卡!");
                return;
            }
            List<NPMameCard> cardInfos = netplayClientHandler.getMameCardInfos();
            if (cardInfos.isEmpty()) {
                ToastUtils.showLongToast(getContext(), "该游戏不支持插卡或者加载未完成请稍后再试!");
                return;
            }
            // Each card is paired with its player and owner flag in the same way as in
            // onCardStatusChange.
            List<MameCardInfoWrapper> list = new ArrayList<>();
            for (NPMameCard npMameCard : cardInfos) {
                NPPlayer player = getPlayers().stream().filter(e -> e.getPlayerRole() == npMameCard.getRole()).findAny().orElse(null);
                boolean roomOwner = player != null && player.getPlayerId() == getRoomOwnerPlayerId();
                list.add(new MameCardInfoWrapper(npMameCard, player, roomOwner));
            }
            NPMameCardDialog mameCardEjectDialog = getMameCardEjectDialog(list);
            mameCardEjectDialog.show(getSupportFragmentManager(), "NPMameCardDialog");
        } catch (Exception e) {
            PLogger.error(TAG, e);
        }
    }

    /**
     * A RemoteException from getPlayerRole reaches the catch in doMameCard.
     */
    private NPMameCardDialog getMameCardEjectDialog(List<MameCardInfoWrapper> cardInfos) throws RemoteException {
        int playerRole = netplayClientHandler.getPlayerRole();
        NPMameCardDialog mameCardEjectDialog = new NPMameCardDialog(cardInfos, playerRole, isOnline());
        mameCardEjectDialog.setOnCardInjectListener(new NPMameCardDialog.OnCardInjectListener() {
            // A non-empty path means insert; a null or empty path means eject.
            @Override
            public void onCardInject(String path) {
                if (!TextUtils.isEmpty(path)) {//插卡
                    // Valid card files are either 264 or 2048 bytes
                    long fileSize = FileUtil.getFileSize(path);
                    // A 1024-byte file, for example, is refused with a toast before any request
                    // reaches the handler.
                    if (fileSize != 264L && fileSize != 2048L) {
                        ToastUtils.showLongToast(getContext(), "您选择的卡片不是有效的卡片文件!");
                        return;
                    }
                    // Insert and eject each show a toast when the handler returns false.
                    if (!netplayClientHandler.requestMameCardInsert(path)) {
                        ToastUtils.showLongToast(getContext(), "插入卡片失败!");
                    }
                } else { //拔卡
                    if (!netplayClientHandler.requestMameCardEject()) {
                        ToastUtils.showLongToast(getContext(), "移除卡片失败!");
                    }
                }
            }

            @Override
            public void onCreateCard(String key, String role, String path) {
                // Only path is used, as the file's base name: "p1" becomes p1.bin in the card save
                // directory. The key and role arguments are ignored.
                String defaultMameCardPath = FileDirectoryManager.getInstance().getMameCardSavePath();
                String newCardPath = new File(defaultMameCardPath, path + ".bin").getAbsolutePath();
                // The result is not checked, so a failed create shows no toast, unlike insert and
                // eject.
                netplayClientHandler.requestMameCardCreate(newCardPath);
            }
        });
        return mameCardEjectDialog;
    }

    /**
     * Passed to the card dialog along with the player's role.
     */
    protected boolean isOnline() {
        return false;
    }

    /**
     * The label is the player's role plus "P": player id 7 in role 2 gives "2P", and an unknown id
     * gives "".
     */
    protected String getPlayerNameById(int playerId) {
        for (NPPlayer player : mPlayers) {
            if (player.getPlayerId() == playerId) {
                return player.getPlayerRole() + "P";
            }
        }
        return "";
    }

    protected void onOnlineRoomInfoUpdate(List<NPPlayer> players) {
        // Clears the list and refills it from the new roster, so stale players do not linger.
        mPlayers.clear();
        mPlayers.addAll(players);
    }

    @Override
    protected boolean isNetPlay() {
        return true;
    }

    @Override
    protected void afterLoadGame(boolean result) {
        // The base handling runs before the handler is told anything.
        super.afterLoadGame(result);
        if (result) {
            PLogger.info(TAG, "afterLoadGame: load game success");
            // When the arcade romset is missing, the handler is not told the game loaded, and the
            // session waits for the user to abort or download.
            if (gameSystem.getSystemId() == EmuSystemId.ARCADE && ArcadeGameHelper.getInstance().isRomsetMissCatched()) {
                PLogger.error(TAG, "afterLoadGame: arcade romset miss catched, wait for user handler, abort or download miss romset.");
                return;
            }
            // The handler hears onGameLoaded only after a successful load.
            netplayClientHandler.onGameLoaded();
        } else {
            PLogger.error(TAG, "afterLoadGame: load game failed");
        }
    }

    @Override
    public void onRestartGame() {
        // A restart goes through the handler as a request, which other players answer through
        // their restart dialogs, instead of resetting the core locally.
        netplayClientHandler.requestResetGame();
    }

    @Override
    protected void onExit(String message) throws Exception {
        // The monitor is stopped first so no reconnect can start during teardown.
        if(networkStateMonitor != null) {
            networkStateMonitor.stop();
            networkStateMonitor = null;
        }
        
        // Each unregister uses the same hashCode as the matching registration in onInitView.
        netplayClientHandler.unregisterNetStatusUpdateCallback(hashCode());
        netplayClientHandler.unregisterOnlineRoomInfoUpdateCallback(hashCode());
        netplayClientHandler.unregisterGameRestartRequestCallback(hashCode());
        netplayClientHandler.unregisterGameRestartRequesterResultCallback(hashCode());
        netplayClientHandler.unregisterOnLoadingStateCallback(hashCode());
        netplayClientHandler.unregisterMameCardChangeCallback(hashCode());
        netplayClientHandler.unregisterExitClientCallback(hashCode());
        // The session is exited before the handler is destroyed.
        netplayClientHandler.exit();
        netplayClientHandler.destroy();
        // The room-exit broadcast goes out before the base exit runs.
        broadcast2Exit(message);
        super.onExit(message);
    }

    protected int getRoomOwnerPlayerId() {
        return 1;
    }

    protected String getRoomId() {
        return "0";
    }

    public void broadcast2Exit(String message) {
        // With the default room id the action is "exit_game_room_0", and the exit message travels
        // in the "message" extra.
        Intent intent = new Intent("exit_game_room_" + getRoomId());
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }
}
