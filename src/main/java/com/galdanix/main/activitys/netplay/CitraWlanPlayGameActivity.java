package com.galdanix.main.activitys.netplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galdanix.main.activitys.game.CitraGameActivity;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.NetworkUtil;
import com.galdanix.runtime.utils.PLogger;

import java.util.Random;

import org.obsator.citra_emu.NativeLibrary;

/**
 * Netplay game screen for the 3DS core. The players meet in the core's own local play room: once
 * the game has loaded, the device whose address is the server IP opens the room, and every player
 * (that device included) joins it at that address. Emulation is never paused.
 */
public class CitraWlanPlayGameActivity extends CitraGameActivity {
    private static final String TAG = "CitraWlanPlayGame";

    /**
     * Port of the local play room the host opens.
     */
    protected static final int LOCAL_PLAY_ROOM_PORT = 24872;

    /**
     * 启动3DS联机对战页面
     *
     * @param context       启动者
     * @param gameSystem    游戏系统
     * @param romPath       rom文件包路径
     * @param gameName      游戏名称
     * @param gameId        游戏ID
     * @param dataId        存档数据ID
     * @param saveStatePath 存档数据 路径
     * @param extra         扩展键值对信息
     * @param isLocalGame   是否为本地游戏
     */
    public static void start(Context context,
                             EmuSystem gameSystem,
                             String romPath,
                             String gameName,
                             String gameId,
                             String dataId,
                             String saveStatePath,
                             Bundle extra,
                             boolean isLocalGame) {
        start(context, gameSystem,
                romPath, gameName, gameId, dataId, convertStatePath(saveStatePath),
                extra, isLocalGame, CitraWlanPlayGameActivity.class, "Wlan");
    }

    protected String serverIpAddress;
    private String playerName;
    private boolean isGameLoaded = false;
    private boolean isRoomCreated = false;

    @Override
    public void onInitData() {
        super.onInitData();
        this.serverIpAddress = getIntent().getExtras().getString("ServerIp");
    }

    @Override
    protected void afterGameLoad() {
        super.afterGameLoad();
        // The room is joined once per loaded game; a later host change joins again through
        // joinLocalPlayRoom.
        if (isGameLoaded) {
            return;
        }
        isGameLoaded = true;
        joinLocalPlayRoom();
    }

    /**
     * Joins the local play room at serverIpAddress, opening it first when that address is this
     * device's own. Does nothing before the game has loaded.
     */
    protected void joinLocalPlayRoom() {
        if (!isGameLoaded) {
            return;
        }
        if (TextUtils.isEmpty(serverIpAddress)) {
            PLogger.error(TAG, "joinLocalPlayRoom: server ip is empty.");
            addOsdMessage("联机地址为空，无法加入联机房间!", OSD_MESSAGE_LONG);
            return;
        }
        final String name = getPlayerName();
        if (!isRoomCreated && NetworkUtil.isLocalAddress(serverIpAddress)) {
            int result = NativeLibrary.createRoom(name, LOCAL_PLAY_ROOM_PORT, "");
            PLogger.info(TAG, "createRoom port: {} result: {}", LOCAL_PLAY_ROOM_PORT, result);
            isRoomCreated = true;
        }
        int result = NativeLibrary.joinRoom(serverIpAddress, LOCAL_PLAY_ROOM_PORT, name,
                status -> PLogger.info(TAG, "local play room status: {}", status),
                error -> {
                    PLogger.error(TAG, "local play room error: {}", error);
                    addOsdMessage("联机房间错误: " + error, OSD_MESSAGE_NORMAL);
                });
        PLogger.info(TAG, "joinRoom {}:{} as {} result: {}", serverIpAddress, LOCAL_PLAY_ROOM_PORT, name, result);
    }

    /**
     * The name shown to the other players in the local play room.
     */
    protected String getPlayerName() {
        if (TextUtils.isEmpty(this.playerName)) {
            // Picked once per activity, e.g. "Player3f9a01c2".
            this.playerName = "Player" + Integer.toHexString(new Random().nextInt());
        }
        return this.playerName;
    }

    @Override
    protected boolean isNetPlay() {
        return true;
    }

    @Override
    protected void onExit(String message) throws Exception {
        broadcast2Exit(message);
        super.onExit(message);
    }

    protected String getRoomId() {
        return "0";
    }

    public void broadcast2Exit(String message) {
        // The room screen listens for "exit_game_room_" + its room id ("0" for LAN rooms).
        Intent intent = new Intent("exit_game_room_" + getRoomId());
        intent.putExtra("message", message);
        this.sendBroadcast(intent);
    }

    @Override
    public void pauseEmulation() {
        // 联机状态下不暂停模拟
    }

    @Override
    public void unPauseEmulation() {
        // 联机状态下不暂停模拟
    }
}
