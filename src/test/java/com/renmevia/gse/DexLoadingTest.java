package com.renmevia.gse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;

import com.renmevia.plugin.PluginReceiver;
import com.renmevia.u1.Launch;
import com.renmevia.u1.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DexLoadingTest {
    private static final String PLUGIN = "com.renmevia.plugin";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A service of a plugin: its Java package is not the app's package. */
    public static class PluginService extends Service {
        static List<String> calls = new ArrayList<>();

        @Override
        public void onCreate() {
            calls.add("onCreate " + getBaseContext().getClass().getSimpleName());
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            calls.add("onStartCommand " + intent.getAction());
            return START_STICKY;
        }

        @Override
        public void onDestroy() {
            calls.add("onDestroy");
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /** Robolectric ends each test through the ActivityThread's Instrumentation: the original is put back. */
    @After
    public void restoreInstrumentation() {
        Object thread = RuntimeEnvironment.getActivityThread();
        Object current = ReflectionHelpers.getField(thread, "mInstrumentation");
        if (current instanceof DexInstrumentation) {
            ReflectionHelpers.setField(thread, "mInstrumentation", ReflectionHelpers.getField(current, "mBase"));
        }
    }

    @Test
    public void pluginArchiveIsLoadedFromTheAssets() throws Exception {
        // The build packs TestPlugin.apk as an asset of plugin-assets.apk, added here to the app's assets.
        ReflectionHelpers.callInstanceMethod(app.getAssets(), "addAssetPath",
                ClassParameter.from(String.class, new File("target/plugin/plugin-assets.apk").getAbsolutePath()));
        assertTrue(DexUtil.loadDexFile("TestPlugin.apk", "TestPlugin.apk"));

        PackageInfo[] packages = DexUtil.getDexInfoReader().getPackageInfoList();
        assertEquals(1, packages.length);
        assertEquals(PLUGIN, packages[0].packageName);
        assertNotNull(DexUtil.getDexInfoReader().getActivityInfoFromDex(PLUGIN + ".PluginActivity"));
        assertNotNull(DexUtil.getDexInfoReader().getServiceInfoFromDex(PLUGIN + ".PluginService"));
        // The archive's receiver is registered for its intent filter.
        app.sendBroadcast(new Intent(PLUGIN + ".PING"));
        Launch.idle();
        assertEquals("[" + PLUGIN + ".PING]", PluginReceiver.received.toString());

        DexContext context = DexUtil.generateContextWithDex(app, null, new DisplayMetrics(), app.getResources().getConfiguration());
        int id = context.getResources().getIdentifier("plugin_name", "string", PLUGIN);
        assertEquals("Plugin text", context.getString(id));

        // The hooks that this Android version has room for.
        Object thread = RuntimeEnvironment.getActivityThread();
        Instrumentation instrumentation = ReflectionHelpers.getField(thread, "mInstrumentation");
        assertTrue(instrumentation instanceof DexInstrumentation);
        Handler mH = ReflectionHelpers.getField(thread, "mH");
        assertTrue(ReflectionHelpers.getField(mH, "mCallback") instanceof DexActivityThreadCallback);
        Object packageManager = ReflectionHelpers.getStaticField(thread.getClass(), "sPackageManager");
        assertTrue(Proxy.getInvocationHandler(packageManager) instanceof DexPackageManagerHandler);
        ActivityInfo info = ReflectionHelpers.callInstanceMethod(packageManager, "getActivityInfo",
                ClassParameter.from(ComponentName.class, new ComponentName(PLUGIN, PLUGIN + ".PluginActivity")),
                ClassParameter.from(long.class, 0L), ClassParameter.from(int.class, 0));
        assertEquals(PLUGIN + ".PluginActivity", info.name);

        // Classes that DexUtil finds are made by the hook, others are left to the original.
        Activity activity = instrumentation.newActivity(app.getClassLoader(), UnityPlayerActivity.class.getName(), new Intent());
        assertTrue(activity instanceof UnityPlayerActivity);
        try {
            instrumentation.newActivity(app.getClassLoader(), PLUGIN + ".NoSuchActivity", new Intent());
            fail();
        } catch (ClassNotFoundException expected) {
        }
    }

    /** An activity manager stand-in: notes the intents that it is handed. */
    public interface ActivityManagerCalls {
        Object startService(Object caller, Intent service, String type);

        int stopService(Object caller, Intent service, String type);
    }

    @Test
    public void servicesOfAPluginRunInTheProxyService() throws Exception {
        Launch.start(new Intent());
        final List<Intent> handed = new ArrayList<>();
        ActivityManagerCalls real = new ActivityManagerCalls() {
            public Object startService(Object caller, Intent service, String type) {
                handed.add(service);
                return null;
            }

            public int stopService(Object caller, Intent service, String type) {
                handed.add(service);
                return 7;
            }
        };
        ActivityManagerCalls hooked = (ActivityManagerCalls) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ActivityManagerCalls.class}, new DexActivityManagerHandler(real));

        Intent target = new Intent("go").setClassName(app, PluginService.class.getName());
        hooked.startService(null, target, null);
        Intent rerouted = handed.get(0);
        assertEquals(DexProxyService.class.getName(), rerouted.getComponent().getClassName());
        assertSame(target, rerouted.getParcelableExtra(DexUtil.EXTRA_TARGET_INTENT));
        // The app's own classes and intents without a component pass unchanged.
        Intent own = new Intent().setClassName(app, UnityPlayerActivity.class.getName());
        Intent loose = new Intent("loose");
        hooked.startService(null, own, null);
        hooked.startService(null, loose, null);
        assertSame(own, handed.get(1));
        assertSame(loose, handed.get(2));

        ServiceController<DexProxyService> proxy = Robolectric.buildService(DexProxyService.class, rerouted).create();
        proxy.startCommand(0, 1);
        proxy.startCommand(0, 2);
        assertEquals("[onCreate DexProxyService, onStartCommand go, onStartCommand go]", PluginService.calls.toString());

        assertEquals(1, hooked.stopService(null, target, null));
        assertEquals(0, hooked.stopService(null, target, null));
        assertEquals(3, handed.size());
        assertEquals(7, hooked.stopService(null, own, null));
        assertEquals("onDestroy", PluginService.calls.get(3));

        // A proxy that ends takes its services with it.
        proxy.startCommand(0, 3);
        proxy.destroy();
        assertEquals("onDestroy", PluginService.calls.get(PluginService.calls.size() - 1));
        assertEquals(0, DexProxyService.stopDexService(target));
    }

    /** The ActivityThread's handler as the hook sees it: a launch constant and the messages handled. */
    static class LaunchHandler extends Handler {
        static final int LAUNCH_ACTIVITY = 100;
        final List<Message> handled = new ArrayList<>();

        LaunchHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            handled.add(msg);
        }
    }

    /** The launch record: its intent, activity info and configuration. */
    static class LaunchRecord {
        Intent intent;
        ActivityInfo activityInfo = new ActivityInfo();
        android.content.res.Configuration overrideConfig;
    }

    @Test
    public void launchMessagesAreRewrittenInTwoModes() {
        LaunchHandler handler = new LaunchHandler();
        DexActivityThreadCallback callback = new DexActivityThreadCallback(handler);

        assertEquals(false, callback.handleMessage(Message.obtain(handler, 1)));
        assertEquals(0, handler.handled.size());

        LaunchRecord record = new LaunchRecord();
        record.intent = new Intent().putExtra(DexUtil.EXTRA_TARGET_INTENT, new Intent().setClassName(PLUGIN, PLUGIN + ".PluginActivity"));
        assertTrue(callback.handleMessage(Message.obtain(handler, LaunchHandler.LAUNCH_ACTIVITY, record)));
        assertEquals(PLUGIN + ".PluginActivity", record.intent.getComponent().getClassName());
        assertEquals(null, record.activityInfo.packageName);

        ActivityInfo target = new ActivityInfo();
        target.packageName = PLUGIN;
        target.name = PLUGIN + ".PluginActivity";
        target.theme = 5;
        target.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        record.intent = new Intent().putExtra("EXTRA_TARGET_ACTIVITY_INFO", target);
        assertTrue(callback.handleMessage(Message.obtain(handler, LaunchHandler.LAUNCH_ACTIVITY, record)));
        assertEquals(new ComponentName(PLUGIN, PLUGIN + ".PluginActivity"), record.intent.getComponent());
        assertEquals(PLUGIN, record.activityInfo.packageName);
        assertEquals(5, record.activityInfo.theme);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, record.activityInfo.screenOrientation);
        assertEquals(2, handler.handled.size());
    }

    @Test
    public void dexContextServesResourcesOfTheGivenPaths() {
        DexContext context = new DexContext(app);
        assertSame(app.getResources(), context.getResources());

        DisplayMetrics portrait = new DisplayMetrics();
        portrait.widthPixels = 1080;
        portrait.heightPixels = 2340;
        // A path that can't be added is passed over.
        context.loadResources(null, portrait, app.getResources().getConfiguration(),
                new String[] {"/no/such.apk", new File("target/plugin/assets/TestPlugin.apk").getAbsolutePath()});
        assertEquals(2340, portrait.widthPixels);
        assertEquals(1080, portrait.heightPixels);
        int id = context.getResources().getIdentifier("plugin_name", "string", PLUGIN);
        assertEquals("Plugin text", context.getResources().getString(id));
        assertTrue(context.getAssets() != app.getAssets());
    }
}
