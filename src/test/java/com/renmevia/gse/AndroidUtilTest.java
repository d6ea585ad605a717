package com.renmevia.gse;

import static com.renmevia.u1.Launch.idle;
import static com.renmevia.u1.Launch.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.renmevia.u1.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
    private Activity activity;

    @Before
    public void startTheApp() {
        activity = Launch.start(new Intent()).get();
    }

    @Test
    public void gameUsesTheDeviceUtilities() {
        assertTrue(AndroidUtil.getAppUsedMemoryMB() > 0);
        // ActivityManager reports no total here: /proc/meminfo gives it.
        assertEquals(SysMemReader.getTotalMem() * 0.001f * 0.001f, AndroidUtil.getSystemMemoryMB(), 0);
        assertTrue(AndroidUtil.getSystemMemoryMB() > 0);
        // A million free blocks of 4 KiB: past what an int holds in bytes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000000, 1000000, 1000000);
        assertEquals(3906.25f, AndroidUtil.getAvailableStorageSpaceMB(), 0);
        assertFalse(AndroidUtil.getSysInfoIsRoot());
        assertEquals(-1, AndroidUtil.getVersionCode());

        AndroidUtil.openUrlInBrowser("https://example.com/news");
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://example.com/news", browse.getDataString());

        assertEquals("", AndroidUtil.getSDCardWritablePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().toString(), AndroidUtil.getSDCardWritablePath());

        AndroidUtil.screenKeepBright(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        AndroidUtil.screenKeepBright(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AndroidUtil.deviceVibrate();
        assertTrue(shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        String dir = activity.getFilesDir() + "/a/b";
        AndroidUtil.createFolder(dir);
        assertTrue(new File(dir).isDirectory());
        AndroidUtil.removeFile(dir);
        assertFalse(new File(dir).exists());
        AndroidUtil.createFolder(dir + "/c");
        assertTrue(AndroidUtil.deleteDir(activity.getFilesDir() + "/a"));
        assertFalse(new File(activity.getFilesDir(), "a").exists());
        assertFalse(AndroidUtil.deleteDir(activity.getFilesDir() + "/a"));

        // Whenever the system shows the bars again, they are hidden again.
        View decor = activity.getWindow().getDecorView();
        int hidden = decor.getSystemUiVisibility();
        assertTrue((hidden & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        decor.setSystemUiVisibility(0);
        shadowOf(decor).getOnSystemUiVisibilityChangeListener().onSystemUiVisibilityChange(0);
        assertEquals(hidden, decor.getSystemUiVisibility());
    }

    @Test
    public void lowMemoryIsReadAndCleared() {
        AndroidUtil.onLowMemory();
        AndroidUtil.onLowMemory();
        assertTrue(AndroidUtil.checkLowMemory());
        assertFalse(AndroidUtil.checkLowMemory());
    }

    @Test
    public void restartAppStartsTheLaunchIntentAfterTheDelay() {
        AndroidUtil.restartAPP(500);
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(KillSelfService.class.getName(), started.getComponent().getClassName());

        ServiceController<KillSelfService> service = Robolectric.buildService(KillSelfService.class, started);
        service.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent launch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.renmevia.u1.UnityPlayerActivity", launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void exitAndRestartEndTheProcess() {
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(noExit);
        try {
            AndroidUtil.restartActivity();
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        idle();
        assertEquals(1, sent("onRestartActivity"));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.renmevia.u1.UnityPlayerActivity", relaunch.getComponent().getClassName());
    }

    @Test
    public void alertButtonsSendTheirMessages() {
        AndroidUtil.showAlertDialogWithMsg("Title", "Text", "Yes", "No", "said yes", "said no");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, sent("said no"));
        assertEquals(0, sent("said yes"));

        // A button with no message only closes the dialog.
        AndroidUtil.showAlertDialogWithMsg("Title", "Text", "Yes", "No", "said yes", null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, sent("said yes"));
        assertEquals(1, sent("said no"));

        ShadowAlertDialog.reset();
        AndroidUtil.showAlertDialogWithMsg(null, null, "Yes", "No", "said yes", "said no");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void permissionsAreAskedAndTheirResultsReachTheGame() {
        assertEquals(0, AndroidUtil.requestPermission(Manifest.permission.CAMERA, "t", "m", "ok", "no"));
        assertEquals(10000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, AndroidUtil.requestPermission(Manifest.permission.CAMERA, "t", "m", "ok", "no"));
        assertEquals(10001, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(1, AndroidUtil.requestPermission(Manifest.permission.CAMERA, "t", "m", "ok", "no"));

        // Only as many results as both arrays hold.
        AndroidUtil.onRequestPermissionsResult(10000,
                new String[] {Manifest.permission.CAMERA, Manifest.permission.VIBRATE}, new int[] {-1});
        idle();
        assertEquals(Manifest.permission.CAMERA, DexUtil.getStringData(AndroidUtil.DATA_REQUEST_PERMISSION_NAME));
        assertEquals(-1, DexUtil.getIntData(AndroidUtil.DATA_REQUEST_PERMISSION_RESULT));
        assertEquals(1, sent(AndroidUtil.MSG_REQUEST_PERMISSION_FINISH));
    }
}
