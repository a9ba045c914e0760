package com.mitatec.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class CommonUtils {

    /**
     * The host app's &lt;application&gt; meta-data that names its channel; sent as "cid" in the stats.
     */
    public static final String CHANNEL_META_DATA = "MITATEC_CHANNEL";

    /**
     * The md5 of the UTF-8 bytes of str, as 32 lowercase hex digits.
     */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff stops bytes above 127 from printing as negative. %02x pads, so 0x0a
                // becomes "0a" and the result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The request sign: md5 of the parameters sorted by key, each written as key=value and joined
     * with "&amp;", followed directly by the app key. For {b=2, a=1} and key K that is
     * md5("a=1&amp;b=2K"). The server checks the same rule.
     */
    public static String getParamsSign(Map<String, String> params, String appKey) {
        StringBuilder sb = new StringBuilder();
        // TreeMap sorts by String natural order, which is case-sensitive: "B" comes before "a". A
        // null key throws NullPointerException, and a null value is written as "null". Empty
        // params give md5(appKey).
        for (Map.Entry<String, String> kv : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(kv.getKey()).append("=").append(kv.getValue());
        }
        return md5(sb.append(appKey).toString());
    }

    public static String getUdID(Context context) {
        // The tests set this value and expect it back as the UdID of the trial request.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * WIFI, MOBILE or NONE.
     */
    public static String getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Any connected type other than Wi-Fi, Ethernet included, is reported as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    /**
     * The host app's versionCode, "0" when it cannot be read.
     */
    public static String getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * The host app's channel meta-data, "" when absent.
     */
    public static String getChannelFromManifest(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Meta-data values are Objects. An integer meta-data value of 100 becomes "100"
            // through toString.
            if (metaData != null && metaData.get(CHANNEL_META_DATA) != null) {
                return metaData.get(CHANNEL_META_DATA).toString();
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return "";
    }

    public static boolean checkAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean checkPermission(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
