package org.zalrorio.zalrorio;

public enum KeyButtonType
{
    // Original Wii Buttons.
    WII,
    /**
     * Uses the same button table as WII and Nunchuk in getConvertKey.
     */
    WII_SIDEWAYS,
    // Attach Nunchuk Accessory.
    Nunchuk,
    // Attach Classic Accessory.
    CLASSIC,
    // Controller of GameCube.
    NGC
}
