package com.galdanix.main.utils;

import android.text.TextUtils;

/**
 * Number formatting helpers.
 */
public class NumberUtil {

    private NumberUtil() {
    }

    /**
     * Drops trailing zeros after the decimal point, and the point itself when nothing is left:
     * "6.00" gives "6", "6.50" gives "6.5", "60" stays "60". Null gives "".
     */
    public static String subZeroAndDot(String number) {
        if (TextUtils.isEmpty(number)) {
            return number == null ? "" : number;
        }
        String s = number.trim();
        if (s.indexOf('.') > 0) {
            s = s.replaceAll("0+$", "");
            s = s.replaceAll("\\.$", "");
        }
        return s;
    }
}
