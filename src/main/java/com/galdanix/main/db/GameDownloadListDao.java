/*
 * Defines Room's access paths to the downloading_game_info table: a varargs insert, a delete keyed
 * by gameid, a read of every row, and two gameid lookups that run identical queries.
 */
package com.galdanix.main.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.galdanix.main.entitys.DownloadingGameInfo;

import java.util.List;

/**
 * 游戏下载列表
 */
@Dao
public interface GameDownloadListDao {

    @Insert
    void addGameInfo(DownloadingGameInfo... downloadingGameInfos);

    @Query("DELETE  FROM downloading_game_info WHERE gameid=:gameId")
    void deleteGameListItem(String gameId);

    /**
     * The 1=1 filter always holds, so every row comes back, in no guaranteed order because there
     * is no ORDER BY.
     */
    @Query("SELECT * FROM downloading_game_info WHERE 1=1")
    List<DownloadingGameInfo> getAll();

    /**
     * A gameid matching several rows still yields one entity.
     */
    @Query("SELECT * FROM downloading_game_info WHERE gameid=:gameId")
    DownloadingGameInfo getById(String gameId);

    @Query("SELECT * FROM downloading_game_info WHERE  gameid=:gameId")
    DownloadingGameInfo getDownloadingGameInfoByGameId(String gameId);
}
