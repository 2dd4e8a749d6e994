/*
 * Turns the device's current connection and SIM carrier into short text labels. getNetworkState
 * first checks that an active, available network exists. It then prefers Wi-Fi, and otherwise maps
 * the mobile radio subtype to a generation label. getCarrierShortName maps the SIM operator code
 * to a carrier abbreviation. Both return an empty string rather than null whenever nothing can be
 * determined, so callers can test the result with an emptiness check.
 */
package com.galdanix.main.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class InternetUtil {
    /**
     * 获取当前网络连接的类型信息
     */
    public static String getNetworkState(Context context) {
            //1、获取ConnectivityManager 对象对应的NetworkInfo对象
            //2、获取NetworkInfo对象
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without the connectivity service there is nothing to query, so the empty label is
            // returned instead of failing.
            if(manager == null){
                return "";
            }

            NetworkInfo mActiveNetworkInfo = manager.getActiveNetworkInfo();
            // A missing or unavailable active network means offline. This check runs before the
            // per-type lookups, so a Wi-Fi or mobile entry that merely exists cannot report a
            // connection.
            if (mActiveNetworkInfo ==null || !mActiveNetworkInfo.isAvailable()) {
               return "";
            }

            NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo != null) {
                NetworkInfo.State state = wifiNetworkInfo.getState();
                // CONNECTING counts as well. Wi-Fi is checked before mobile, so a device with both
                // up reports "WIFI".
                if(state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    return "WIFI";
                }
            }

            NetworkInfo mobileNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetworkInfo != null) {
                NetworkInfo.State state = mobileNetworkInfo.getState();
                // The subtype name is read from the mobile entry, while the switch below reads the
                // numeric subtype from the active network entry.
                String subtypename = mobileNetworkInfo.getSubtypeName();
                if(state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                   String networkType  = "";
                    // Numeric radio types are grouped into generations. For example,
                    // NETWORK_TYPE_HSPAP lands in the 3G group, and NETWORK_TYPE_LTE gives "4G".
                    switch (mActiveNetworkInfo.getSubtype()) {
                        //2G
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            networkType = "2G";
                            break;
                        //3G
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            networkType = "3G";
                            break;
                        //4G
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            networkType = "4G";
                            break;
                        //5G
                        case TelephonyManager.NETWORK_TYPE_NR:
                            networkType = "5G";
                            break;
                        default:
                            // Unlisted numeric subtypes fall back to a case-insensitive name
                            // match, so a subtype named "wcdma" still yields "3G". Any other name
                            // leaves the label empty.
                            if (subtypename.equalsIgnoreCase("TD-SCDMA")
                                    || subtypename.equalsIgnoreCase("WCDMA")
                                    || subtypename.equalsIgnoreCase("CDMA2000")) {
                                networkType = "3G";
                            } else {
                                networkType = "";
                            }
                            break;
                    }
                    // An unclassified mobile network returns the same empty string as having no
                    // network at all.
                    if (TextUtils.isEmpty(networkType)){
                        return "";
                    }
                    return networkType;
                }
            }
        // Reached when an active network was found above but neither Wi-Fi nor mobile is connected
        // or connecting, for example when the active network is of another type.
        return "";
    }

    /**
     *  获取中国手机运营商名称.
     *  编号：ITU-T Recommendation E.212(移动国家码 MCC + 移动网络号码 MNC) 
     */
    public static String getCarrierShortName(Context ctx){
        try{
            TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if(manager == null){
                return "";
            }
            // An empty operator code means the value is unavailable, and the lookup ends with the
            // empty label.
            String operatorNumCode = manager.getSimOperator();//运营商编号
            if (TextUtils.isEmpty(operatorNumCode)){
                return "";
            }

            // Matches the full code string exactly. Several codes share one abbreviation, and any
            // unlisted code gives an empty string.
            switch (operatorNumCode){
                case "46000":
                case "46002":
                case "46007":
                case "46008":
                    return "CMCC";
                case "46001":
                case "46006":
                case "46009":
                    return "CU";
                case "46003":
                case "46005":
                case "46011":
                    return "CT";
                case "46017":
                    return "CBN";
                default:
                    return "";
            }
        }catch (Exception e){
            // Any exception from the service lookup or the operator read is reported as an unknown
            // carrier instead of being propagated.
            return "";
        }
    }
}
