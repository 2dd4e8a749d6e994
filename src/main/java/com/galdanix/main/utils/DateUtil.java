/*
 * Turns a past time into a short Chinese relative label (minutes, hours or days ago), falling back
 * to a month-day or full date. The epoch-millisecond overload converts to a LocalDateTime in the
 * system default zone, and the string overload parses with the lenient parseFlexibleDateTime; both
 * delegate to the LocalDateTime version.
 */
package com.galdanix.main.utils;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class DateUtil {
    
    /**
     * 字符串时间转aaa小时xx分钟前格式显示
     * @param startTime ISO-8601 格式的时间字符串
     * @return 格式化的时间
     */
    public static String formatDateTimeForDisplay(String startTime) {
        // Parse errors from parseFlexibleDateTime are thrown here, outside the try block that
        // makes the LocalDateTime overload return an empty string.
        return formatDateTimeForDisplay(parseFlexibleDateTime(startTime));
    }

    public static String formatDateTimeForDisplay(long timestamp) {
        LocalDateTime startDateTime = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(timestamp),
                ZoneId.systemDefault()
        );
        return formatDateTimeForDisplay(startDateTime);
    }

    /**
     * Buckets compare whole truncated units: 59 minutes 59 seconds gives 59分钟前, 90 minutes gives
     * 1小时前, 47 hours gives 1天前, and 8 days falls through to a date. A start time in the future
     * gives a negative duration and shows as 刚刚. A null start makes Duration.between throw, so an
     * empty string is returned.
     */
    public static String formatDateTimeForDisplay(LocalDateTime startDateTime) {
        try {
            // 获取当前时间
            LocalDateTime now = LocalDateTime.now();
            
            // 计算时间差
            Duration duration = Duration.between(startDateTime, now);
            long totalHours = duration.toHours();
            long totalDays = duration.toDays();

            if (totalHours < 1) {
                // 不到1小时，显示分钟
                long minutes = duration.toMinutes();
                if (minutes < 1) {
                    return "刚刚";
                }
                return minutes + "分钟前";
            } else if (totalHours < 24) {
                // 超过1小时但不到一天，显示小时
                return totalHours + "小时前";
            } else if (totalDays < 7) {
                // 超过一天，显示天
                return totalDays + "天前";
            } else if (startDateTime.getYear() == now.getYear()) {
                // 当年的日期
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM月dd日");
                return startDateTime.format(formatter);
            } else {
                // 显示具体年月日
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
                return startDateTime.format(formatter);
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Tries a plain ISO local date-time parse first, then retries once after forcing the fraction
     * after the last dot to exactly three digits. For example, T10:20:30.1234567891 becomes
     * T10:20:30.123, and a one-digit fraction 5 becomes 500. Any offset found after the dot (+, -
     * or Z) is reattached after the new fraction.
     */
    public static LocalDateTime parseFlexibleDateTime(String dateTimeString) {
        try {
            // 尝试直接解析
            return LocalDateTime.parse(dateTimeString);
        } catch (DateTimeParseException e) {
            // 如果解析失败，尝试清理毫秒部分
            try {
                // 找到毫秒部分的开始位置
                int dotIndex = dateTimeString.lastIndexOf('.');
                int offsetIndex = dateTimeString.indexOf('+', dotIndex);
                if (offsetIndex == -1) {
                    offsetIndex = dateTimeString.indexOf('-', dotIndex);
                }
                if (offsetIndex == -1) {
                    offsetIndex = dateTimeString.indexOf('Z', dotIndex);
                }

                if (dotIndex != -1) {
                    // 提取毫秒部分
                    String milliseconds = dateTimeString.substring(dotIndex + 1,
                            offsetIndex != -1 ? offsetIndex : dateTimeString.length());
                    
                    // 限制毫秒为3位
                    if (milliseconds.length() > 3) {
                        milliseconds = milliseconds.substring(0, 3);
                    } else {
                        // 补充到3位
                        while (milliseconds.length() < 3) {
                            milliseconds += "0";
                        }
                    }

                    // 构建新的时间字符串
                    String newDateTimeString = dateTimeString.substring(0, dotIndex + 1) + milliseconds;
                    if (offsetIndex != -1) {
                        newDateTimeString += dateTimeString.substring(offsetIndex);
                    }

                    return LocalDateTime.parse(newDateTimeString);
                }
            } catch (Exception ignored) {
                // 如果仍然失败，抛出原始异常
            }
            // The first DateTimeParseException is rethrown when there is no dot or the retry also
            // fails, so callers see the original error rather than the retry's.
            throw e;
        }
    }
}
