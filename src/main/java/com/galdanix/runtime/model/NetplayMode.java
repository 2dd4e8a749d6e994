/*
 * Netplay modes; EmuSystem stores and parcels them by ordinal: NONE 0, N2N 1, SERVER 2.
 */
package com.galdanix.runtime.model;

public enum NetplayMode {
    NONE,N2N,SERVER
}
