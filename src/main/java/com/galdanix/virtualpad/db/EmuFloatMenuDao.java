/*
 * Declares data access for FloatMenuEntity rows: lookups filtered by an emulator-type string and
 * an orientation int (one also by cmd), varargs add, update and delete, and a clear taking the
 * same filter.
 */
package com.galdanix.virtualpad.db;

import java.io.Serializable;
import java.util.List;

public interface EmuFloatMenuDao extends Serializable {
    List<FloatMenuEntity> getAll(String emuType, int orientation);

    FloatMenuEntity query(String emuType, int orientation, int cmd);

    void add(FloatMenuEntity... properties);

    void update(FloatMenuEntity... floatMenuEntity);

    int delete(FloatMenuEntity... floatMenuEntity);

    void clear(String emuType, int orientation);
}
