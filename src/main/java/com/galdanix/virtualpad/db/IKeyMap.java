/*
 * Exposes an object's key map lists and its button type for reading.
 */
package com.galdanix.virtualpad.db;

import java.util.List;

public interface IKeyMap {
    public List<KeyMapInfo>[] getKeyMaps() ;
    public int getButtonType() ;
}
