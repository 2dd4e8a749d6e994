package com.galdanix.main.utils;

import android.content.Context;

public class ResourcesManager {
    /**
     * 读取资源文件字符串
     *
     * @param context 上下文
     * @param stringResource    strings.xml定义的字符串
     * @return 读取后的字符串，context 为 null 时返回空字符串
     */
    public static String getString(Context context, int stringResource) {
        // A null context gives an empty string instead of throwing.
        if (context == null) {
            return "";
        }
        return context.getString(stringResource);
    }

    /**
     * 读取资源文件字符串并按参数格式化
     *
     * @param context 上下文
     * @param stringResource    strings.xml定义的字符串
     * @param formatArgs 格式化参数
     * @return 格式化后的字符串，context 为 null 时返回空字符串
     */
    public static String getString(Context context, int stringResource, Object... formatArgs) {
        // With a null context the format arguments are ignored and an empty string is returned.
        if (context == null) {
            return "";
        }
        return context.getString(stringResource, formatArgs);
    }
}
