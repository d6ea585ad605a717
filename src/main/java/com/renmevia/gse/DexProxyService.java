package com.renmevia.gse;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the services of a loaded archive. DexActivityManagerHandler reroutes their start here, with
 * the original intent under DexUtil.EXTRA_TARGET_INTENT. Each target service is created once, on
 * this service's context, and then gets every start of its own.
 */
public class DexProxyService extends Service {
    private static final String TAG = "DexProxyService";

    // Running target services, keyed by class name.
    private static Map<String, Service> sServiceMap = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent targetIntent = intent == null ? null : intent.getParcelableExtra(DexUtil.EXTRA_TARGET_INTENT);
        if (targetIntent == null || targetIntent.getComponent() == null) {
            Log.w(TAG, "onStartCommand. no target intent");
            return START_NOT_STICKY;
        }
        String className = targetIntent.getComponent().getClassName();
        try {
            Service service = sServiceMap.get(className);
            if (service == null) {
                Class clazz = DexUtil.getClassFromLoadedDex(className);
                service = (Service) clazz.newInstance();
                Method attachMethod = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
                attachMethod.setAccessible(true);
                attachMethod.invoke(service, this);
                service.onCreate();
                sServiceMap.put(className, service);
            }
            return service.onStartCommand(targetIntent, flags, startId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_NOT_STICKY;
    }

    /**
     * Stops the running target service of the intent's component. Returns 1 when one was stopped,
     * 0 when none of that class runs.
     */
    public static int stopDexService(Intent targetIntent) {
        Service service = sServiceMap.remove(targetIntent.getComponent().getClassName());
        if (service == null) {
            return 0;
        }
        service.onDestroy();
        return 1;
    }

    @Override
    public void onDestroy() {
        for (Service service : sServiceMap.values()) {
            service.onDestroy();
        }
        sServiceMap.clear();
        super.onDestroy();
    }
}
