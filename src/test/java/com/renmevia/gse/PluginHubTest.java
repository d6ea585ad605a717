package com.renmevia.gse;

import static com.renmevia.u1.Launch.idle;
import static com.renmevia.u1.Launch.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.renmevia.DexDataExchangeInterface;
import com.renmevia.DexPluginHelperInterface;
import com.renmevia.u1.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginHubTest {

    @Test
    public void everyPluginIsToldOfEachEventAndTheGameOfItsName() throws Exception {
        Activity activity = Launch.start(new Intent()).get();
        // A plugin that notes each call and its first argument, beside the app's own.
        final List<String> calls = new ArrayList<>();
        DexPluginHelperInterface recorder = (DexPluginHelperInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {DexPluginHelperInterface.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + ":" + (args[0] == activity ? "activity" : String.valueOf(args[0])));
                    return null;
                });
        Field field = DexPluginsHelper.class.getDeclaredField("pluginHelpers");
        field.setAccessible(true);
        ((Map<String, DexPluginHelperInterface>) field.get(null)).put("Recorder", recorder);
        assertSame(recorder, DexPluginsHelper.getPlugin("Recorder"));

        DexPluginsHelper.onCreateApplication(RuntimeEnvironment.getApplication());
        DexPluginsHelper.onStartActivity();
        DexPluginsHelper.onPauseActivity();
        DexPluginsHelper.onResumeActivity();
        DexPluginsHelper.onStopActivity();
        DexPluginsHelper.onRestartActivity();
        DexPluginsHelper.onDestroyActivity();
        DexPluginsHelper.onActivityResult(5, 6, null);
        DexPluginsHelper.onWindowFocusChanged(true);
        DexPluginsHelper.onConfigurationChanged(new Configuration());
        idle();

        assertEquals(10, calls.size());
        assertEquals("onCreateApplication:" + RuntimeEnvironment.getApplication(), calls.get(0));
        for (int i = 1; i <= 6; i++) {
            assertEquals(calls.get(i), "activity", calls.get(i).split(":")[1]);
        }
        assertEquals("onActivityResult:5", calls.get(7));
        assertEquals("onWindowFocusChanged:true", calls.get(8));
        for (String msg : new String[] {"onCreateApplication", "onPauseActivity", "onStopActivity",
                "onDestroyActivity", "onActivityResult"}) {
            // The application's also at the app's start.
            assertEquals(msg, msg.equals("onCreateApplication") ? 2 : 1, sent(msg));
        }

        DexPluginsHelper.sendMessage("hello");
        idle();
        assertEquals(1, sent("hello"));
    }

    @Test
    public void messagesGoOnTheUiThreadOnceThereIsAnActivity() throws Exception {
        DexDataExchangeInterface exchange = DexUtil.getDataExchange();
        exchange.onMessage("before");
        assertEquals(1, sent("before"));

        Launch.start(new Intent());
        Thread worker = new Thread(() -> exchange.onMessage("after"));
        worker.start();
        worker.join();
        assertEquals(0, sent("after"));
        idle();
        assertEquals(1, sent("after"));

        // Data calls share DexUtil's map.
        exchange.setData("gold", 30);
        assertEquals(30, DexUtil.getIntData("gold"));
        DexUtil.setData("name", "ann");
        assertEquals("ann", exchange.getData("name"));
        exchange.clearData();
        assertNull(DexUtil.getData("gold"));
    }
}
