/*
 * Declares the save-state operations a dialog can request: save, load, remove and replace, each
 * taking a completion Runnable. It also has queries for the running system and the quick-save
 * state entry.
 */
package com.galdanix.main.dialogs.callback;

import com.galdanix.main.entitys.StateEntity;
import com.galdanix.runtime.model.EmuSystem;

public interface IOperationGameStateCallback {

    void onSaveGameState(Runnable onStateCreationCompleteCallback);

    void onLoadGameState(StateEntity stateItem, String message, Runnable onStateLoadcompleteCallback);

    void onRemoveState(StateEntity stateEntity, Runnable onCompleteCallback);
    void onReplaceState(StateEntity stateEntity, Runnable onCompleteCallback);
    EmuSystem getCurrentRunningSystem();

    StateEntity getQuickSaveStateEntity();
}
