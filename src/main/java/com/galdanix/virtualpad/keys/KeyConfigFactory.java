/*
 * Maps an EmuSystemId to one of the HandlerTypeConstants strings with a single switch. Any system
 * id without its own case gets DEFAULT.
 */
package com.galdanix.virtualpad.keys;

import com.galdanix.runtime.model.EmuSystemId;

public class KeyConfigFactory {
    public static String getHandlerTypeName(EmuSystemId emuSystemId) {
        // Switching on a null emuSystemId throws NullPointerException before any case is tried.
        switch (emuSystemId) {
            case FC:
                return HandlerTypeConstants.FC;
            case MD:
                return HandlerTypeConstants.MD;
            case SS:
                return HandlerTypeConstants.SS;
            case SFC:
                return HandlerTypeConstants.SFC;
            case GBA:
                return HandlerTypeConstants.GBA;
            case GBC:
                return HandlerTypeConstants.GBC;
            case PCE:
                return HandlerTypeConstants.PCE;
            case PSP:
                return HandlerTypeConstants.PSP;
            case DC:
                return HandlerTypeConstants.DC;
            case NDS:
                return HandlerTypeConstants.NDS;
            case N64:
                return HandlerTypeConstants.N64;
            case WSC:
                return HandlerTypeConstants.WSC;
            // The enum value is PS, but the handler name is PSX, whose value is "psx".
            case PS:
                return HandlerTypeConstants.PSX;
            case CITRA:
                return HandlerTypeConstants.CITRA;
            case WII:
                return HandlerTypeConstants.WII;
            case NGC:
                return HandlerTypeConstants.NGC;
            case DOS:
                return HandlerTypeConstants.DOS;
            case PS2:
                return HandlerTypeConstants.PS2;
            case ARCADE:
                return HandlerTypeConstants.ARCADE;
            case JAVA:
                return HandlerTypeConstants.JAVA;
            // Any EmuSystemId constant not listed above, WII_NUNCHUK-like variants included, falls
            // back to "default".
            default:
                return HandlerTypeConstants.DEFAULT;
        }
    }
}
