package com.renmevia.u1;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, its host here: the application from the manifest, then the
 * launcher activity through its lifecycle, with Android's log on the console. It asserts nothing
 * and is left out of the plain test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() {
        // What the application logged while Robolectric created it, then everything as it comes.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;
        // Bugly is pointed at this machine, so that nothing leaves it.
        CrashReport.setServerUrl("http://127.0.0.1:9/");

        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class);
        controller.create();
        idle();
        controller.start();
        idle();
        controller.resume();
        idle();
        controller.visible();
        controller.windowFocusChanged(true);
        idle();
        controller.pause();
        idle();
        controller.stop();
        idle();
        controller.destroy();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
