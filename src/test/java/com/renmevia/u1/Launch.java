package com.renmevia.u1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tencent.bugly.crashreport.CrashReport;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Test helper: starts the launcher activity and reads what the game was told. */
public final class Launch {

    /** The launcher activity, created, started, resumed and shown, with Bugly pointed at this machine. */
    public static ActivityController<UnityPlayerActivity> start(Intent intent) {
        CrashReport.setServerUrl("http://127.0.0.1:9/");
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class, intent);
        controller.create().start().resume().visible();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many times a log line of this tag holds this text. */
    public static int logged(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }

    /** How many times the game was sent this message. */
    public static int sent(String msg) {
        return logged("Unity", "UnitySendMessage u1main.OnAndroidMessage(" + msg + ")");
    }
}
