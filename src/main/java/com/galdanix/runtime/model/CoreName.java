/*
 * Lists core identifiers; EmuSystem resolves them from strings by exact constant name and writes
 * them to parcels as ordinals.
 */
package com.galdanix.runtime.model;

public enum CoreName {
    fbneo,
    mame,
    fceumm,
    snes9x,
    mgba,
    mgbc,
    md,
    mednafen_pce,
    ppsspp,
    duckstation,
    mupen64plus_next,
    pcsx_rearmed,
    melonDS,
    wswan,
    galdanix_ss_android,
    galdanix_sss_android,
    ps2,
    flycast,
    citra,
    dolphin_wii,
    dolphin_ngc,
    j2meloader,
    dosbox_pure,
    unknow;
}
