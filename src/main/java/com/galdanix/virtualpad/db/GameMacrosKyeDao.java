/*
 * Data-access contract for stored macro keys: list or clear them by an int config number, add,
 * update or delete any number of them, or insert one and get back a long id.
 */
package com.galdanix.virtualpad.db;

import java.io.Serializable;
import java.util.List;

public interface GameMacrosKyeDao extends Serializable {
    List<GameMacrosKeyProperties> getAllKeys(final int configName);

    void addEmuKeyProperties(final GameMacrosKeyProperties... emuKeyProperties);

    void updateEmuKeyProperties(final GameMacrosKeyProperties... emuKeyProperties);

    int delete(final GameMacrosKeyProperties... emuKeyProperties);

    void clear(final int configName);

    long insertAndReturnId(GameMacrosKeyProperties keyProperties);
}
