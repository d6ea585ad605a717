package com.renmevia.gse;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches manifest entries, keyed by class name, for the host app and for loaded archives. A later
 * archive that uses the same class or package name overwrites the earlier entry.
 */
public class DexInfoReader {

    private PackageInfo mPackageInfoMain = null;
    private Map<String, ActivityInfo> mActivityInfoMain = new HashMap<>();

    private Map<String, PackageInfo> mPackageInfoMap = new HashMap<>();
    private Map<String, ActivityInfo> mActivityInfoMap = new HashMap<>();
    private Map<String, ActivityInfo> mReceiverInfoMap = new HashMap<>();
    private Map<String, ServiceInfo> mServiceInfoMap = new HashMap<>();

    DexInfoReader() {

    }

    public void init(Application app) {
        try {
            // A missing package is only logged, leaving the host maps empty.
            mPackageInfoMain = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
            for (ActivityInfo info : mPackageInfoMain.activities) {
                mActivityInfoMain.put(info.name, info);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * apkPath must name a parseable archive. getPackageArchiveInfo returns null otherwise, and the
     * next line then throws to the caller.
     */
    public void loadManifestFromApk(Context ctx, String apkPath) {
        PackageInfo packageInfo = ctx.getPackageManager().getPackageArchiveInfo(
                apkPath,
                PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS |
                        PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES |
                        PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_META_DATA);
        mPackageInfoMap.put(packageInfo.packageName, packageInfo);
        for (ActivityInfo activityInfo : packageInfo.activities) {
            mActivityInfoMap.put(activityInfo.name, activityInfo);
        }
        if (packageInfo.receivers != null) {
            for (ActivityInfo activityInfo : packageInfo.receivers) {
                mReceiverInfoMap.put(activityInfo.name, activityInfo);
            }
            registerReceivers(ctx, apkPath);
        }
        if (packageInfo.services != null) {
            for (ServiceInfo serviceInfo : packageInfo.services) {
                mServiceInfoMap.put(serviceInfo.name, serviceInfo);
            }
        }
    }

    /**
     * The order follows the HashMap's iteration order, which is unspecified.
     */
    public PackageInfo[] getPackageInfoList() {
        PackageInfo[] packageInfos = new PackageInfo[mPackageInfoMap.size()];
        return mPackageInfoMap.values().toArray(packageInfos);
    }

    public ActivityInfo getActivityInfoFromMain(String className) {
        return mActivityInfoMain.get(className);
    }

    public ActivityInfo getActivityInfoFromDex(String className) {
        return mActivityInfoMap.get(className);
    }

    public ServiceInfo getServiceInfoFromDex(String className) {
        return mServiceInfoMap.get(className);
    }

    /**
     * Parses the archive's receivers with their intent filters, creates one receiver instance per
     * intent filter and registers each one with ctx. Any exception stops registration of all
     * remaining receivers.
     */
    private void registerReceivers(Context ctx, String apkPath) {
        try {
            Class<?> PackageParser = Class.forName("android.content.pm.PackageParser");
            Object parsedPackage = PackageParser.getMethod("parsePackage", File.class, int.class)
                    .invoke(PackageParser.newInstance(), new File(apkPath), 0);
            List<?> receivers = (List<?>) parsedPackage.getClass().getField("receivers").get(parsedPackage);
            Class<?> PackageParser$Component = Class
                    .forName("android.content.pm.PackageParser$Component");
            Field intentsField = PackageParser$Component.getDeclaredField("intents");
            Field infoField = Class.forName("android.content.pm.PackageParser$Activity").getField("info");
            for (Object receiver : receivers) {
                ActivityInfo activityInfo = (ActivityInfo) infoField.get(receiver);
                @SuppressWarnings("unchecked")
                List<? extends IntentFilter> intentFilters = (List<? extends IntentFilter>) intentsField.get(receiver);
                if (intentFilters != null) {
                    for (IntentFilter intentFilter : intentFilters) {
                        BroadcastReceiver instance = (BroadcastReceiver) DexUtil.createInstance(activityInfo.name);
                        ctx.registerReceiver(instance, intentFilter);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
