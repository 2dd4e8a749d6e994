package com.galdanix.main.activitys.netplay.views.gamecenter.helper;

import com.galdanix.runtime.netplay.model.NPPlayer;
import com.galdanix.runtime.netplay.model.NPRoom;

import java.util.ArrayList;
import java.util.List;

/**
 * Game Room Helper
 *
 * 游戏室辅助类
 */
public class GameRoomHelper {

    /**
     * get player by role id
     *
     * 根据角色索引获取玩家
     *
     * @param roleIndex player's role index 玩家的角色索引
     * @param players   game room players 游戏室内的所有玩家信息
     * @return player instance
     * 玩家
     */
    public static NPPlayer getPlayerByRole(int roleIndex, List<NPPlayer> players) {
        for (NPPlayer i : players) {
            if (i.getPlayerRole() == roleIndex) {
                return i;
            }
        }
        return null;
    }

    /**
     * get all player list by game room
     *
     * 根据游戏室获取所有玩家
     *
     * @param npRoom game room info 游戏室信息
     * @return players list
     * 玩家集合
     */
    public static List<NPPlayer> getPlayerList(NPRoom npRoom) {
        List<NPPlayer> list = new ArrayList<>();
        // Seat roles run from 1 to maxPlayerCount, and empty seats get a placeholder with id -1.
        // The result always has one entry per seat; for example, max 4 with players in roles 1 and
        // 3 gives [p1, empty 2, p3, empty 4].
        for (int i = 1; i <= npRoom.getMaxPlayerCount(); i++) {
            NPPlayer tPlayer = getPlayerByRole(i, npRoom.getPlayers());
            if (tPlayer != null) {
                list.add(tPlayer);
            } else {
                NPPlayer np = new NPPlayer(-1);
                np.setPlayerRole(i);
                list.add(np);
            }
        }
        return list;
    }

    /**
     * obtain all ob players
     *
     * 获取旁观玩家
     *
     * @param npRoom       game room info 游戏室信息
     * @param obtainEmpty  is obtain empty player 是否获取空玩家
     * @return ob players
     * 旁观玩家列表
     */
    public static List<NPPlayer> getObPlayerList(NPRoom npRoom, boolean obtainEmpty) {
        List<NPPlayer> returnPlayers = new ArrayList<>();
        // The optional empty placeholder always comes first, ahead of the spectators.
        if (obtainEmpty) {
            returnPlayers.add(new NPPlayer(-1));
        }
        for (NPPlayer i : npRoom.getPlayers()) {
            // Role 0 marks a spectator; seated players use roles from 1 upward.
            if (i.getPlayerRole() == 0) {
                returnPlayers.add(i);
            }
        }
        return returnPlayers;
    }
}
