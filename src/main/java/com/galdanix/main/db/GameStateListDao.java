package com.galdanix.main.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.galdanix.main.entitys.StateEntity;

import java.util.List;

/**
 * Save-state records (game_state). Rows are written by the game process through
 * GameInfoDatabaseHelper and read by the state manager screens.
 */
@Dao
public interface GameStateListDao {

    @Insert
    void addGameStateInfo(StateEntity... gameListItems);

    @Delete
    int deleteGameStateListItem(StateEntity... gameListItems);

    @Update
    void updateGameStateInfo(StateEntity... gameListItems);

    /**
     * Rewrites the rom, image and state paths of every row after the storage root moved from src
     * to dest. Returns the number of rows in the table.
     */
    @Query("UPDATE game_state set rom_path= REPLACE(rom_path,:src,:dest),img= REPLACE(img,:src,:dest),data= REPLACE(data,:src,:dest) WHERE 1=1")
    int updateFilePath(String src, String dest);

    @Query("SELECT * FROM game_state WHERE rom_path=:romPath")
    List<StateEntity> getStateAll(String romPath);

    @Query("SELECT * FROM game_state")
    List<StateEntity> getStateAll();

    @Query("SELECT * FROM game_state WHERE game_name=:name")
    List<StateEntity> getStateAllByName(String name);

    @Query("SELECT * FROM game_state WHERE game_id=:id")
    List<StateEntity> getStateAllByGameId(String id);

    /**
     * Each game that has at least one state, once.
     */
    @Query("select game_name from game_state where 1=1 group by game_name")
    List<String> getAllStateGameName();

    @Query("SELECT * FROM game_state WHERE data=:data")
    StateEntity getStateByData(String data);

    @Query("SELECT * FROM game_state WHERE web_id=:webId")
    StateEntity getStateByWebId(String webId);

    /**
     * Number of states that have a cloud copy.
     */
    @Query("SELECT COUNT(*) FROM game_state WHERE web_id is NOT NULL")
    int getWebStateCount();

    /**
     * Number of states of a game saved at exactly this time (milliseconds), used to tell whether a
     * shared state was already imported.
     */
    @Query("SELECT COUNT(*) FROM game_state WHERE game_id=:gameId and date=:timestamp")
    int getStateCount(String gameId, long timestamp);
}
