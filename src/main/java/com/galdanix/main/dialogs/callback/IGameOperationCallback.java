/*
 * Joins the common dialog callbacks and the save-state callbacks into one Serializable type.
 */
package com.galdanix.main.dialogs.callback;

import java.io.Serializable;

public interface IGameOperationCallback extends IOperationCommonCallback,IOperationGameStateCallback, Serializable {
}
