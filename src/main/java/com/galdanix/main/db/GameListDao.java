/*
 * Declares the operations on GameInfo entities, which GameInfoDatabase_Impl stores in game_info
 * and serves through GameListDao_Impl.
 */
package com.galdanix.main.db;

import com.galdanix.main.entitys.GameInfo;

import java.util.List;

public interface GameListDao {

    public void addGameInfo(GameInfo... gameInfos);

    public List<GameInfo> getAllByType(String type);

    public List<GameInfo> getAll();

    public int deleteGameListItem(GameInfo... gameInfos);

    public GameInfo getById(String gameId);

    public int contains(String gameId);

    public void delete(String gameId);

    public void updateGameInfo(GameInfo... gameInfos);
}
