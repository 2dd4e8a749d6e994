/*
 * Commands LocalGameFragment sends to its visible child list: edit, select-all, delete, filter and
 * import.
 */
package com.galdanix.main.fragments;

import com.galdanix.runtime.model.EmuSystemId;

public interface ILocalGameOperationListener {

    void onEdit(boolean isEdit);

    void onSelectAll(boolean isSelectAll);

    void onDelete();

    void onFilterGame(EmuSystemId gameType);

    void onImportGame();
}
