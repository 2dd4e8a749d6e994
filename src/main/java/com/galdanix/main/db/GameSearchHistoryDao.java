/*
 * Declares operations on GameSearchHistoryKey entries, kept in history_key and served through
 * GameSearchHistoryDao_Impl.
 */
package com.galdanix.main.db;

import com.galdanix.main.entitys.GameSearchHistoryKey;

import java.util.List;

public interface GameSearchHistoryDao {

    public void addGameSearchHistoryKey(GameSearchHistoryKey... historyKeys);

    public List<GameSearchHistoryKey> getAll();

    public void deleteAll();

    public int deleteGameSearchHistoryKey(GameSearchHistoryKey... historyKeys);
}
