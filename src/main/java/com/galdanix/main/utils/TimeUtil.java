/*
 * Formats a millisecond duration as mm:ss, or as hh:mm:ss once it reaches an hour.
 */
package com.galdanix.main.utils;

public class TimeUtil {

    public static String getTime(long time) {
        if (time <= 0) {
            return "00:00";
        }
        // Works in whole seconds, so anything under 1000 prints 00:00. For example, 3725000 is
        // 3725 s, which is 62 min: hours 1, minutes 2, seconds 3725-120-3600 = 5, giving
        // "01:02:05".
        long ms = time / 1000;
        long min = ms / 60;
        long hours = min / 60;
        long min1 = min - hours * 60;
        int sec = (int) (ms - min1 * 60 - hours * 3600);
        String hoursStr = hours < 10 ? "0" + hours : "" + hours;
        String min1Str = min1 < 10 ? "0" + min1 : "" + min1;
        String secStr = sec < 10 ? "0" + sec : "" + sec;
        if (hours == 0) {
            return min1Str + ":" + secStr;
        }
        return hoursStr + ":" + min1Str + ":" + secStr;
    }

}
