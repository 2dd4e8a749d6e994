/*
 * Groups app-level helpers: an install Intent for an APK file, a lasting device identifier, the
 * channel name from manifest meta-data, and a privacy-read flag. getTerminalCode reads an MMKV
 * store first and computes an ID only when none is stored, so the first saved value is reused on
 * later calls. getDeviceUuid is the instance form, bound to the constructor's Context.
 * getChannelName caches its result in a static field for the life of the process.
 */
package com.galdanix.main.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.galdanix.common.utils.DeviceUtils;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.runtime.utils.MMKVUtils;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.UUID;

public class AppUtils {

    /**
     * Builds a view Intent for an APK through the app's FileProvider, whose authority is the
     * package name plus .fileprovider. The grant-read flag lets the receiving installer open the
     * content URI. The application instance is used, not a caller Context.
     */
    public static Intent getAppInstallIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = FileProvider.getUriForFile(BaseApplication.getInstance(), BaseApplication.getInstance().getPackageName() + ".fileprovider", file);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 赋予intent数据 以及 文件类型
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    private Context mContext;

    public AppUtils(Context context){
        mContext=context;
    }
    /**
     * Cache for getChannelName shared across the process; null means the channel has not been read
     * yet.
     */
    private static String CHANNEL_NAME;
    /**
     * The MMKV store name and the key inside it are the same string.
     */
    protected static final String PREFS_FILE = "device_id";
    protected static final String PREFS_DEVICE_ID = "device_id";
    /**
     * 获取设备唯一标识
     * @param mContext context
     * @return uni code
     */
    public static String getTerminalCode(Context mContext) {
        String uniqueId = null;
        MMKV instance = MMKVUtils.MMKVWithName(PREFS_FILE);
        uniqueId = instance.decodeString(PREFS_DEVICE_ID, null);
        if (!TextUtils.isEmpty(uniqueId)){
            return uniqueId;
        }
            // Fallback order is the stored value, then the Android ID, then a random UUID.
            // Whichever is chosen is written back so later calls return it.
            String androidId = DeviceUtils.getAndroidID(mContext);
            // The Android ID is rejected when it is empty or equals this fixed value, in which
            // case a random UUID is used.
            if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)) {
                uniqueId= androidId;
                instance.encode(PREFS_DEVICE_ID,uniqueId);
                return uniqueId;
            }
            uniqueId = UUID.randomUUID().toString();
        instance.encode(PREFS_DEVICE_ID,uniqueId);
        return uniqueId;
    }

    public String getDeviceUuid() {
        return getTerminalCode(mContext);
    }


    /**
     * 获取渠道号
     *
     * @param context
     *            上下文
     * @return 渠道号 meta-data name="CHANNEL"
     */
    public static String getChannelName(Context context) {
        if (CHANNEL_NAME != null) {
            return CHANNEL_NAME;
        }
        // The "android" default is kept when the app has no string CHANNEL meta-data or the package
        // lookup fails.
        String channelName = "android";// 默认
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                channelName = applicationInfo.metaData.getString("CHANNEL", channelName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The result is cached whether or not the lookup worked, so a failed lookup is not retried
        // later in the process.
        CHANNEL_NAME = channelName;
        return channelName;
    }


    // 是否已阅读隐私协议
    public static boolean isPrivacyReaded(Context context) {
        // Both privacy methods share the app_prefs file and the privacy_readed key. The flag reads
        // false until readedPrivacy stores true with apply, which writes to disk asynchronously.
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("privacy_readed", false);
    }

    public static void readedPrivacy(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("privacy_readed", true).apply();
    }
}
