/*
 * Sets up a PPSSPP-core game session for PSP ad hoc WLAN play. onInitData reads the server IP from
 * the launch intent and loads a MAC address from the default MMKV store, creating and saving a
 * random one the first time. It also hooks the core's netplay lag callback to the stats overlay.
 * overrideConfig then turns on WLAN and the built-in ad hoc server, and writes the server address
 * and MAC one character per numbered key, so it depends on both fields being filled first. Pausing
 * is disabled, and exiting broadcasts a room-specific intent before the base exit runs.
 */
package com.galdanix.main.activitys.netplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galdanix.main.activitys.game.RetroGameActivity;
import com.galdanix.n2n.mode.EdgeCmd;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.NetworkUtil;

import java.util.Random;

public class PspWlanPlayGameActivity extends RetroGameActivity {
    /**
     * 启动PSP联机对战页面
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
        // Hands off to the inherited launcher with this class and the "Wlan" tag, passing the
        // save-state path unchanged.
        start(context, gameSystem,
                romPath, gameName, gameId, dataId, saveStatePath,
                extra, isLocalGame, PspWlanPlayGameActivity.class, "Wlan");
    }

    protected String serverIpAddress;
    protected String macAddress;

    @Override
    public void onInitData() {
        super.onInitData();
        // Null if the intent carries no "ServerIp" string; overrideConfig later converts this
        // value into characters.
        this.serverIpAddress = getIntent().getExtras().getString("ServerIp");
        this.macAddress = MMKVUtils.defaultMMKV().getString("mac_address", "");
        // A new MAC is generated only when none is stored, so the same address is reused across
        // every session that reads this key.
        if (TextUtils.isEmpty(this.macAddress)) {
            this.macAddress = EdgeCmd.getRandomMac();
            MMKVUtils.defaultMMKV().putString("mac_address", this.macAddress);
        }
        core.getPspEnvHandler().setPpsppNetplayStateCallback((netLagMs) -> {
            // A negative lag clears the overlay text; otherwise 42 is shown as " PING: 42/ms".
            if (netLagMs < 0) {
                appendStatsOverlay("", 0);
            } else {
                appendStatsOverlay(" PING: " + netLagMs + "/ms", 0);
            }
        });
    }

    @Override
    protected void overrideConfig() {
        super.overrideConfig();
        core.overrideConfig("ppsspp_cheats", "disabled");
        // 启用wlan
        core.overrideConfig("ppsspp_enable_wlan", "enabled");
        core.overrideConfig("ppsspp_minimum_timeout", "50");
        core.overrideConfig("ppsspp_enable_builtin_pro_ad_hoc_server", "enabled");
        core.overrideConfig("ppsspp_change_pro_ad_hoc_server_address", "IP address");
        core.overrideConfig("ppsspp_port_offset", "10000");
        // 服务器地址与MAC地址按字符逐位写入, 键名序号从01开始
        char[] address = NetworkUtil.convertIPv4ToCharArray(serverIpAddress);
        // Colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes the 12 characters "aabbccddeeff".
        char[] mac = macAddress.replace(":", "").toCharArray();
        for (int i = 0; i < address.length; i++) {
            // Each character becomes its own value string, and the MAC key at the same index takes
            // mac[i]; for example i = 0 writes keys ending in "01".
            core.overrideConfig(String.format("ppsspp_pro_ad_hoc_server_address%02d", i + 1), String.valueOf(address[i]));
            core.overrideConfig(String.format("ppsspp_change_mac_address%02d", i + 1), String.valueOf(mac[i]));
        }
    }

    private String playerName;

    @Override
    protected String getPlayerName() {
        if (TextUtils.isEmpty(this.playerName)) {
            // The name is picked once per activity and cached, e.g. "Player3f9a01c2".
            this.playerName = "Player" + Integer.toHexString(new Random().nextInt());
        }
        return this.playerName;
    }

    @Override
    protected boolean isNetPlay() {
        return true;
    }

    /**
     * The exit broadcast goes out before the base class tears the game down.
     */
    @Override
    protected void onExit(String message) throws Exception {
        broadcast2Exit(message);
        super.onExit(message);
    }

    /**
     * Fixed room id for local WLAN play; online subclasses return their own room id, and that id
     * changes the broadcast action below.
     */
    protected String getRoomId() {
        return "0";
    }

    public void broadcast2Exit(String message) {
        // With the default id the action is "exit_game_room_0", and the exit message travels as
        // the "message" extra.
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
