package com.renmevia.gse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class AndroidUtil {
    private static final String TAG = "AndroidUtil";
    @SuppressLint("StaticFieldLeak")
    private static Activity sActivity = null;
    private static boolean sIsLowMem = false;
    /**
     * Request codes start at 10000 and grow by one per permission request.
     * onRequestPermissionsResult does not check them.
     */
    private static int requestPermissionCode = 10000;
    static final String MSG_REQUEST_PERMISSION_FINISH = "MSG_REQUEST_PERMISSION_FINISH";
    static final String DATA_REQUEST_PERMISSION_NAME = "DATA_REQUEST_PERMISSION_NAME";
    static final String DATA_REQUEST_PERMISSION_RESULT = "DATA_REQUEST_PERMISSION_RESULT";

    /**
     * Must run before any method that uses sActivity, since those dereference it without a null
     * check. Also hands the activity and its AssetManager to native code.
     */
    public static void init(Activity a) {
        sActivity = a;
        UluaUtil.nativeSetContext(a, a.getAssets());
    }

    public static Activity getActivity() { return sActivity; }

    private static String avoidNullStr(String ret) {  // 值可能是null
        return (ret == null) ? "" : ret;
    }

    public static float getAppUsedMemoryMB() {
        Runtime runtime = Runtime.getRuntime();
        // Integer division truncates before the float conversion, so the result is whole MiB: 15.9
        // MiB in use reports 15.0.
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024*1024);
    }

    public static void onLowMemory() {
        sIsLowMem = true;
    }

    /**
     * Reads and clears the flag, so each low-memory signal is reported once. Several signals
     * between checks collapse into one true.
     */
    public static boolean checkLowMemory() {
        boolean ret = sIsLowMem;
        sIsLowMem = false;
        return ret;
    }

    public static float getSystemMemoryMB() {
        ActivityManager am = (ActivityManager) sActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        long totalMem = 0;
        // MemoryInfo.totalMem exists only from API 16. Below that, totalMem stays 0 and the
        // fallback reader is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            Log.i(TAG, "getSystemMemoryMB(). availmem: " + mi.availMem
                    + " thremem: " + mi.threshold
                    + " totalmem: " + mi.totalMem
                    + " lowmem: " + mi.lowMemory
            );
            totalMem = mi.totalMem; // google's API, new on JELLY_BEAN
        }
        if (totalMem <= 0) {
            totalMem = SysMemReader.getTotalMem();
        }
        // mi.totalMem is in bytes. The scaling is decimal, not 1024-based: 3,000,000,000 bytes
        // gives 3000.0.
        return totalMem * 0.001f * 0.001f;
    }

    public static float getAvailableStorageSpaceMB() {
        File root = android.os.Environment.getDataDirectory();
        StatFs sf = new StatFs( root.getPath() );
        long bs;
        long bc;
        // The long-returning StatFs getters exist only from API 18.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bs = sf.getBlockSizeLong();
            bc = sf.getAvailableBlocksLong();
        } else {    // deprecated
            bs = sf.getBlockSize();
            bc = sf.getAvailableBlocks();
        }
        // bc*bs is a long product, so large volumes do not overflow int. For example, 1,000,000
        // blocks of 4096 bytes is 4,096,000,000 bytes, about 3906.25 MB.
        float ret = bc*bs / 1024f / 1024f;
        Log.i(TAG, "avail storage MB:" + ret);
        return ret;
    }

    /**
     * Any failure, such as no app being able to handle the URI, is swallowed.
     */
    public static void openUrlInBrowser(String url) {
        try
        {
            Log.i(TAG, "open url : " + url);

            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW,uri);
            sActivity.startActivity(it);
        } catch (Exception e) {

        }
    }

    /**
     * True only when the bundled assets/res.man reports a higher version than files/local/res.man.
     */
    public static boolean checkNeedUnzipRes() {
        String applocalpath = sActivity.getFilesDir().getAbsolutePath();

        ResManifest assetMan = new ResManifest();
        ResManifest localMan = new ResManifest();
        localMan.loadFromFile(applocalpath +"/local/res.man");
        assetMan.loadFromAssets("res.man", sActivity.getAssets());

        return assetMan.isVersionHigherThan(localMan);
    }

    /**
     * Returns "" when external storage is not mounted.
     */
    public static String getSDCardWritablePath() {
        String s;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if(sdCardExist) {
            File sdDir = Environment.getExternalStorageDirectory();
            s = AndroidUtil.avoidNullStr(sdDir.toString());
        }
        else {
            Log.e(TAG, "getSDCardWritablePath: Failed.");
            s = "";
        }
        return s;
    }

    /**
     * True as soon as any listed path exists. An exception on one path just moves on to the next.
     */
    public static boolean getSysInfoIsRoot() {
        final String kSuSearchPaths[] = { "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su", "/vendor/bin/su" , "/system/app/Superuser.apk" };
        for(int i=0; i < kSuSearchPaths.length; i++) {
            try{
                File file = new File(kSuSearchPaths[i]);
                if(file.exists() ) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    public static void extractFileFromApk(String srcpath, String dstpath) {
        Log.i(TAG, "extract file from apk : " + srcpath + " " + dstpath);
        FileData fd = new FileData(srcpath,sActivity.getAssets());
        fd.writeToFile(dstpath);
    }

    public static void screenKeepBright(boolean active) {
        if (active) {
            sActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            sActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The pattern waits 50 ms, then vibrates 500 ms; repeat index -1 plays it once. Does nothing
     * if no vibrator service is returned.
     */
    public static void deviceVibrate() {
        Vibrator vibrator = (Vibrator) sActivity.getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = new long[] { 50L, 500L };
        if (vibrator != null) {
            vibrator.vibrate(pattern, -1);
        }
    }

    public static void removeFile(String path) {
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
    }

    public static void createFolder(String path) {
        try {
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first: children are deleted before their directory. Stops at the first failure,
     * leaving whatever was already removed gone. Returns false for a path that does not exist.
     */
    private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public static boolean deleteDir(String path) {
        return deleteDir(new File(path));
    }

    /**
     * Passes the package name and delay to KillSelfService, then finishes this activity.
     */
    public static void restartAPP(long delayed) {
        Intent intent = new Intent(sActivity, KillSelfService.class);
        intent.putExtra("PackageName", sActivity.getPackageName());
        intent.putExtra("Delayed", delayed);
        sActivity.startService(intent);
        sActivity.finish();
    }

    /**
     * Schedules the launcher intent 100 ms ahead through AlarmManager, then kills the process. The
     * alarm is held by the system, so the app relaunches after the process is gone. The plugin
     * hook runs first, while the process is still alive.
     */
    public static void restartActivity() {
        Log.e(TAG, "restartActivity");
        DexPluginsHelper.onRestartActivity();
        Activity context = getActivity();

        //Create a new Intent to start an activity
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        int mPendingIntentId = 123456;
        // A fixed request code with FLAG_CANCEL_CURRENT means a second restart replaces any
        // pending one instead of queuing two launches.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager the process still exits, with no relaunch.
        if (mgr != null) {
            mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, mPendingIntent);
        }
        exitActivity();
    }

    /**
     * Finishes the activity, then kills the process. System.exit is a fallback in case killProcess
     * returns.
     */
    public static void exitActivity() {
        Log.e("fbbgame", "exitActivity");
        Activity context = getActivity();
        try
        {
            context.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Skips the dialog only when both title and message are null; empty strings still show one. A
     * button is added only when its label is non-empty, and a null listener just dismisses.
     */
    public static void showAlertDialog(String title, String message,
                                       String positiveButton, String negativeButton,
                                       DialogInterface.OnClickListener positiveListener,
                                       DialogInterface.OnClickListener negativeListener) {
        if (title == null && message == null) return;

        Activity context = getActivity();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        if (title != null && title.length() > 0) {
            alertDialogBuilder.setTitle(title);
        }
        if (message != null && message.length() > 0) {
            alertDialogBuilder.setMessage(message);
        }
        if (positiveButton != null && positiveButton.length() > 0) {
            if (positiveListener != null) {
                alertDialogBuilder.setPositiveButton(positiveButton, positiveListener);
            } else {
                alertDialogBuilder.setPositiveButton(positiveButton, null);
            }
        }
        if (negativeButton != null && negativeButton.length() > 0) {
            if (negativeListener != null) {
                alertDialogBuilder.setNegativeButton(negativeButton, negativeListener);
            } else {
                alertDialogBuilder.setNegativeButton(negativeButton, null);
            }
        }

        alertDialogBuilder.show();
    }

    /**
     * Wires each button to forward its message string to DexUtil.getDataExchange().onMessage. A
     * null or empty message leaves that button without a listener, so it only dismisses.
     */
    public static void showAlertDialogWithMsg(String title, String message,
                                              String positiveButton, String negativeButton,
                                              final String positiveMessage, final String negativeMessage) {
        if (positiveMessage != null && positiveMessage.length() > 0
                && negativeMessage != null && negativeMessage.length() > 0) {
            showAlertDialog(
                    title, message, positiveButton, negativeButton,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DexUtil.getDataExchange().onMessage(positiveMessage);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DexUtil.getDataExchange().onMessage(negativeMessage);
                        }
                    });
        } else if (positiveMessage != null && positiveMessage.length() > 0) {
            showAlertDialog(
                    title, message, positiveButton, negativeButton,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DexUtil.getDataExchange().onMessage(positiveMessage);
                        }
                    },
                    null);
        } else if (negativeMessage != null && negativeMessage.length() > 0) {
            showAlertDialog(
                    title, message, positiveButton, negativeButton,
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DexUtil.getDataExchange().onMessage(negativeMessage);
                        }
                    });
        } else {
            showAlertDialog(
                    title, message, positiveButton, negativeButton,
                    null,
                    null);
        }
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static void AddBuglyTag(int id) {
        CrashReport.setUserSceneTag(sActivity, id);
    }

    public static void SetBuglyValue(String key, String value) {
        CrashReport.putUserData(sActivity, key, value);
    }

    /**
     * Returns 1 if the permission is already granted, otherwise 0. The outcome then arrives later
     * through onRequestPermissionsResult.
     */
    public static int requestPermission(final String permission,
                                        final String askTitle, final String askMessage,
                                        final String positiveButton, final String negativeButton) {
        if (ContextCompat.checkSelfPermission(sActivity, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "requestPermission(" + permission + "). granted");
            return 1; // already granted
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(sActivity, permission)) {
            Log.i(TAG, "requestPermission(" + permission + "). shouldShowRequestPermissionRationale");
            showAlertDialog(
                    askTitle, askMessage,
                    positiveButton, negativeButton,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(sActivity, new String[]{permission}, requestPermissionCode);
                            requestPermissionCode++;
                        }
                    },
                    null);
        } else {
            Log.i(TAG, "requestPermission(" + permission + "). requestPermissions");
            ActivityCompat.requestPermissions(sActivity, new String[]{permission}, requestPermissionCode);
            requestPermissionCode++;
        }
        return 0;
    }

    /**
     * Walks only the shorter of the two arrays. Each pass overwrites the same two DexUtil keys,
     * then notifies Unity.
     */
    public static void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        int len = permissions.length;
        if (len > grantResults.length) { len = grantResults.length; }
        for (int i = 0; i < len; ++i) {
            Log.i(TAG, "onRequestPermissionsResult(). " + permissions[i] + " granted");
            DexUtil.setData(DATA_REQUEST_PERMISSION_NAME, permissions[i]);
            DexUtil.setData(DATA_REQUEST_PERMISSION_RESULT, grantResults[i]);
            // Without an activity the message is sent on the calling thread; otherwise it is
            // posted to the UI thread.
            if (sActivity == null) {
                UnityPlayer.UnitySendMessage("u1main", "OnAndroidMessage", MSG_REQUEST_PERMISSION_FINISH);
            } else {
                sActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage("u1main", "OnAndroidMessage", MSG_REQUEST_PERMISSION_FINISH);
                    }
                });
            }
        }
    }

    public static void HideNavigationBar(Activity activity) {
        // Immersive sticky flags need API 19; older versions are left unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Log.e("RedTides", "HideNavigationBar");
            final View decorView = activity.getWindow().getDecorView();
            final int uiOption = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOption);
            // Whenever the system clears fullscreen, for example after a swipe, the same flags are
            // applied again.
            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(uiOption);
                            }
                        }
                    });
        }
    }
}
