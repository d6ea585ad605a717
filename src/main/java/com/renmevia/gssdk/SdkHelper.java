/*
 * Static helpers that report device, locale, network and identity details, plus the native entry
 * nativeInit. init stores the activity the other methods read, so it must run first; screen size
 * and network details are looked up lazily on first request and cached in static fields. While a
 * lookup has not succeeded, fallback values are returned and the lookup is retried on the next
 * call. Generated IDs are kept in the activity's private preferences.
 */
package com.renmevia.gssdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class SdkHelper {
    // Android id 字段名
    private static final String KEY_ANDROID_UDID = "udid";

    /**
     * Set only by init; methods that find it null return empty or fallback values, except
     * getNetworkOperatorName, which uses it directly.
     */
    private static Activity sActivity = null;

    /**
     * A false flag makes the next getter call redo the lookup, so a failed lookup, or one made
     * before init, is retried.
     */
    private static boolean mSystemInfoInited = false;
    private static int mScreenWidth = 0;
    private static int mScreenHeight = 0;

    private static boolean mNetworkInfoInited = false;
    private static int mNetworkType = 0; // 0 - 无网络, 1 - WIFI， 2 - Cable
    private static String mIPAddress = "";
    private static String mMacAddress = "";

    private static void initSystemInfo(){
        if (sActivity == null){
            return;
        }

        try{
            DisplayMetrics dm = new DisplayMetrics();
            sActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;

            mSystemInfoInited = true;
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            // On failure both sizes read 0 until a later call succeeds.
            if (!mSystemInfoInited){
                mScreenWidth = 0;
                mScreenHeight = 0;
            }
        }
    }

    private static void initNetworkInfo(){
        if (sActivity == null){
            return;
        }

        try{
            ConnectivityManager cm = (ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null){
                return;
            }

            // Every early return below still runs the finally block, which resets the values while
            // the flag is false; a Wi-Fi connection with no WifiManager therefore reports type 0,
            // not 1.
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()){
                return;
            }

            int netType = info.getType();

            if (netType == ConnectivityManager.TYPE_WIFI){
                mNetworkType = 1;

                WifiManager wifiManager=(WifiManager)sActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null){
                    return;
                }

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null){
                    int ipAddress = wifiInfo.getIpAddress();

                    if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                        ipAddress = Integer.reverseBytes(ipAddress);
                    }

                    byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

                    mIPAddress = InetAddress.getByAddress(ipByteArray).getHostAddress();

                    // Stores the BSSID of the connected access point, with a fixed placeholder
                    // when it is null.
                    mMacAddress =wifiInfo.getBSSID();

                    if (mMacAddress == null) {
                        mMacAddress = "02:00:00:00:00:00";
                    }

                    mNetworkInfoInited = true;
                }
            }else{
                mNetworkType = 2;

                // Takes the first non-loopback address, IPv4 or IPv6, in enumeration order, with
                // the hardware address of that interface; if that interface has none, the MAC
                // keeps its earlier value.
                List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                interfaces:
                for (NetworkInterface networkInterface : networkInterfaces) {
                    List<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses());
                    for (InetAddress inetAddress : inetAddresses) {
                        if (!inetAddress.isLoopbackAddress()) {
                            mIPAddress = inetAddress.getHostAddress().toUpperCase();

                            byte[] macBytes = networkInterface.getHardwareAddress();
                            if (macBytes != null) {
                                StringBuilder macBuilder = new StringBuilder();
                                for (byte b : macBytes) {
                                    // No zero padding, so byte 0x0a prints as "a" and 00:1a
                                    // appears as "0:1a".
                                    macBuilder.append(Integer.toHexString(b & 0xFF)).append(":");
                                }

                                if (macBuilder.length() > 0) {
                                    macBuilder.deleteCharAt(macBuilder.length() - 1);
                                }

                                mMacAddress = macBuilder.toString();
                            }

                            mNetworkInfoInited = true;

                            break interfaces;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if (!mNetworkInfoInited){
                mNetworkType = 0;
                mIPAddress = "127.0.0.1";
                mMacAddress = "02:00:00:00:00:00";
            }
        }
    }

    /**
     * sActivity is set before nativeInit, so it is in place when the native side starts.
     */
    public static void init(Activity activity) {
        sActivity = activity;
        nativeInit(activity, activity.getAssets());
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * Returns the stored ID if present; otherwise stores pref, infoMD5 and the current
     * milliseconds joined as text, e.g. 3, "abc" and 12345 give "3abc12345". getUDID uses the same
     * key, so whichever runs first fixes the value for both; an empty stored value counts as
     * absent, and a null activity gives "".
     */
    public static String generateUDID(int pref, String infoMD5) {
        String ret = "";

        try {
            if (sActivity != null) {
                SharedPreferences sharedPref = sActivity.getPreferences(Context.MODE_PRIVATE);
                ret = sharedPref.getString(KEY_ANDROID_UDID, ""); // 空字符串表示默认值

                if (ret.length() <= 0) {

                    // 生成设备标识, 不是物理设备标识，重新安装后这个值会变化
                    long time = System.currentTimeMillis();

                    ret = ret + pref;
                    ret = ret + infoMD5;
                    ret = ret + time;

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(KEY_ANDROID_UDID, ret);
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // a following call already sees the value.
                    editor.apply();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same lookup as generateUDID, but a missing ID becomes a random UUID string.
     */
    public static String getUDID() {
        String ret = "";

        try {
            if (sActivity != null) {
                SharedPreferences sharedPref = sActivity.getPreferences(Context.MODE_PRIVATE);
                ret = sharedPref.getString(KEY_ANDROID_UDID, ""); // 空字符串表示默认值

                if (ret.length() <= 0) {

                    // 生成设备标识, 不是物理设备标识，重新安装后这个值会变化
                    ret = UUID.randomUUID().toString();

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(KEY_ANDROID_UDID, ret);
                    editor.apply();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /* 返回CN，HK，US 这种 */
    public static String getCountryIso() {
        return Locale.getDefault().getCountry();
    }

    public static String getCountryName() {
        return Locale.getDefault().getDisplayCountry();
    }

    public static String getLanguageString() {
        return Locale.getDefault().toString();
    }

    public static String getNetworkOperatorName() {
        TelephonyManager tm = (TelephonyManager)sActivity.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }
    
    public static String getModel() {
        return Build.MODEL;
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }
    
    public static int getTimezoneRawOffset() {
        // 大陆本地时间+8
        TimeZone tz = TimeZone.getDefault();
        // The raw offset ignores daylight saving and integer division truncates toward zero: UTC+8
        // (28800000 ms) gives 8, UTC+5:30 gives 5.
        return tz.getRawOffset() / 1000 / 3600;
    }

    public static String getOSVer() {
        return Build.VERSION.RELEASE;
    }

    public static boolean is64Bit() {
        boolean ret = false;

        // SUPPORTED_64_BIT_ABIS exists only from Lollipop on, so older devices report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ret = Build.SUPPORTED_64_BIT_ABIS.length > 0;
        }

        return ret;
    }

    public static boolean isRoot() {
        boolean ret = false;

        final String kSuSearchPaths[] = { "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su", "/vendor/bin/su", "/system/app/Superuser.apk"};

        // Stops at the first path that exists; a check that throws is printed and the loop moves
        // on.
        for (int i = 0; i < kSuSearchPaths.length; i++){
            try{
                File file = new File(kSuSearchPaths[i]);
                if (file != null && file.exists()){
                    ret = true;
                    break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return ret;
    }

    public static int getScreenWidth(){
        if (!mSystemInfoInited){
            initSystemInfo();
        }

        return mScreenWidth;
    }

    public static int getScreenHeight(){
        if (!mSystemInfoInited){
            initSystemInfo();
        }

        return mScreenHeight;
    }

    public static int getNetworkType(){
        if (!mNetworkInfoInited){
            initNetworkInfo();
        }

        return mNetworkType;
    }

    /**
     * The three network getters share one lookup, so the first call fills type, address and MAC
     * together.
     */
    public static String getIpAddress(){
        if (!mNetworkInfoInited){
            initNetworkInfo();
        }

        return mIPAddress;
    }

    public static String getMacAddress(){
        if (!mNetworkInfoInited){
            initNetworkInfo();
        }

        return mMacAddress;
    }

    public static String getBundleID(){
        String bundleId = "";

        try{
            if (sActivity != null){
                bundleId = sActivity.getPackageName();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return bundleId;
    }

    private static native void nativeInit(Activity activity, AssetManager am);
}
