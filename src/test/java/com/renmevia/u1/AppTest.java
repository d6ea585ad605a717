package com.renmevia.u1;

import static com.renmevia.u1.Launch.idle;
import static com.renmevia.u1.Launch.logged;
import static com.renmevia.u1.Launch.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.appindexing.Action;
import com.renmevia.DexPluginHelperInterface;
import com.renmevia.googleImpl.GoogleHelper;
import com.renmevia.gse.AndroidUtil;
import com.renmevia.gse.DexPluginsHelper;
import com.renmevia.gse.DexUtil;
import com.renmevia.obbImpl.ObbHelper;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartBuildsThePluginMapAndTellsThePlugins() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof UnityPlayerApplication);
        // No PluginDex.apk in the assets: the base resources are kept.
        assertEquals("U1", app.getString(R.string.app_name));
        for (DexPluginHelperInterface plugin : new DexPluginHelperInterface[] {GoogleHelper.getInstance(), ObbHelper.getInstance()}) {
            Field field = plugin.getClass().getDeclaredField("dataExchange");
            field.setAccessible(true);
            assertSame(DexUtil.getDataExchange(), field.get(plugin));
        }
        assertSame(GoogleHelper.getInstance(), DexPluginsHelper.getPlugin("GoogleHelper"));
        assertSame(ObbHelper.getInstance(), DexPluginsHelper.getPlugin("ObbHelper"));
        assertEquals(1, sent("onApplicationAttachBaseContext"));
        assertEquals(1, sent("onCreateApplication"));
    }

    @Test
    public void mainScreenRunsItsLifecycle() {
        ActivityController<UnityPlayerActivity> controller = Launch.start(new Intent().putExtra("-test", "smoke"));
        UnityPlayerActivity activity = controller.get();
        controller.windowFocusChanged(true);
        controller.pause().stop().destroy();
        idle();

        assertEquals(1, ShadowLog.getLogs().stream().filter(item -> item.msg.equals("Test name = smoke")).count());
        // Crash reporting started with the defaults: no patch manifest here.
        assertEquals("renmevia", CrashReport.getAppChannel());
        assertEquals("0.0.0", CrashReport.getAppVer());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Robolectric's screen is portrait: landscape is asked for.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertSame(activity, DexUtil.getActivityContext());
        assertSame(activity, AndroidUtil.getActivity());
        assertNotSame(activity.getBaseContext().getResources(), activity.getResources());
        for (String msg : new String[] {"onCreateActivity", "onStartActivity", "onResumeActivity",
                "onWindowFocusChanged", "onPauseActivity", "onStopActivity", "onDestroyActivity"}) {
            assertEquals(msg, 1, sent(msg));
        }
        for (String call : new String[] {"resume", "windowFocusChanged true", "pause", "quit"}) {
            assertEquals(call, 1, logged("Unity", call));
        }
    }

    @Test
    public void mainScreenForwardsEvents() {
        ActivityController<UnityPlayerActivity> controller = Launch.start(new Intent());
        UnityPlayerActivity activity = controller.get();

        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(portrait);
        ViewGroup.LayoutParams params = activity.mUnityPlayer.getView().getLayoutParams();
        assertTrue(params.width > params.height);
        assertEquals(1, sent("onConfigurationChanged"));

        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertEquals(false, AndroidUtil.checkLowMemory());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(true, AndroidUtil.checkLowMemory());
        activity.onLowMemory();
        assertEquals(2, logged("Unity", "lowMemory"));

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, logged("Unity", "injectEvent KeyEvent"));

        Intent next = new Intent("next");
        controller.newIntent(next);
        assertSame(next, activity.getIntent());
        activity.onRequestPermissionsResult(1, new String[] {"p"}, new int[] {0});
        controller.pause().stop().restart();
        idle();
        for (String msg : new String[] {"onNewIntent", "onRequestPermissionsResult", "onRestartActivity"}) {
            assertEquals(msg, 1, sent(msg));
        }

        Action action = activity.getIndexApiAction();
        assertEquals(Action.TYPE_VIEW, action.type);
        assertEquals(Action.STATUS_TYPE_COMPLETED, action.actionStatus);
        assertEquals("UnityPlayer Page", action.object.name);
    }
}
