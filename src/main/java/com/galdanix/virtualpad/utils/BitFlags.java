/*
 * Reads or writes the bit of a long at a given position, shifting 1L so positions up to 63 work.
 */
package com.galdanix.virtualpad.utils;

public class BitFlags {

    public static boolean getFlag(long value, int position) {
        return (value & (1L << position)) != 0;
    }

    public static long setFlag(long value, int position, boolean newFlag) {
        return newFlag ? value | (1L << position) : value & ~(1L << position);
    }
}
