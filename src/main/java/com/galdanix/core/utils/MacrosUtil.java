/*
 * Turns comma-separated button names into an integer bitmask. Each token is mapped by
 * getCommandFromKey and the results are OR-ed together, so order and repeats do not matter.
 */
package com.galdanix.core.utils;

import android.text.TextUtils;

public class MacrosUtil {
    /**
     * "a,b" gives 0x0002 | 0x0004 = 0x0006. "a,16" gives 0x0012, because numeric tokens are parsed
     * and OR-ed too. Tokens are not trimmed, so in "a, b" the token " b" fails to parse and only
     * 0x0002 remains. Null or empty input gives 0.
     */
    public static int formatCustomKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return 0;
        }
        String[] keys = key.split(",");
        int command = 0;
        for (String s : keys) {
            // An unparsable token returns -1 and is skipped, so it adds no bits.
            int value = getCommandFromKey(s, false);
            if (value != -1) {
                command |= value;
            }
        }
        return command;
    }

    /**
     * Maps one token to its bit or bits. isReverse swaps the left and right bits, also inside
     * diagonals, and leaves up and down unchanged. "=" maps to 0, adding nothing. Any other token
     * is parsed as a decimal integer; a parse failure gives -1, so a literal "-1" token cannot be
     * told apart from a bad one. A null key throws before reaching the try.
     */
    public static int getCommandFromKey(String key, boolean isReverse) {
        int command;
        switch (key) {
            case "a":
                command = 0x0002;
                break;

            case "b":
                command = 0x0004;
                break;

            case "x":
                command = 0x0008;
                break;

            case "y":
                command = 0x0010;
                break;

            case "l1":
                command = 0x0080;
                break;

            case "r1":
                command = 0x0100;
                break;

            case "l2":
                command = 0x0200;
                break;

            case "r2":
                command = 0x0400;
                break;

            case "l3":
                command = 0x0800;
                break;

            case "r3":
                command = 0x1000;
                break;

            case "d":
                command = 0x4000;
                break;
            case "u":
                command = 0x2000;
                break;
            case "l":
                command = isReverse ? 0x10000 : 0x8000;
                break;
            case "r":
                command = isReverse ? 0x8000 : 0x10000;
                break;

            case "=":
                command = 0;
                break;

            case "ul":
                // Each diagonal is the sum of its two direction bits. For example, "ul" unreversed
                // is 0x2000 + 0x8000 = 0xA000.
                command = isReverse ? 0x10000 + 0x2000 : 0x2000 + 0x8000;
                break;
            case "ur":
                command = isReverse ? 0x2000 + 0x8000 : 0x10000 + 0x2000;
                break;
            case "dl":
                command = isReverse ? 0x10000 + 0x4000 : 0x8000 + 0x4000;
                break;
            case "dr":
                command = isReverse ? 0x8000 + 0x4000 : 0x10000 + 0x4000;
                break;
            default:
                try {
                    command = Integer.parseInt(key);
                }
                catch (Exception e) {
                    command = -1;
                }
        }
        return command;
    }
}
