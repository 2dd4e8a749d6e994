/*
 * Callback an overlay calls after its drawn content changes, passing a reset flag.
 */
package com.galdanix.core.views;

public interface IOverlayScreenHost {

    void update(boolean reset);
}
