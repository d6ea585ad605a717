package com.renmevia.gse;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Proxy handler around mBase. Only startService and stopService are intercepted; all other calls
 * go to mBase unchanged.
 */
public class DexActivityManagerHandler implements InvocationHandler {
    private static final String TAG = "IActivityManagerHandler";

    //代理类中的真实对象
    Object mBase;

    public DexActivityManagerHandler(Object base) {
        mBase = base;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("startService".equals(method.getName())) {
            return invokeStartService(method, args);
        } else if ("stopService".equals(method.getName())) {
            return invokeStopService(method, args);
        }
        return method.invoke(mBase, args);
    }

    // 从方法参数中找到Intent
    private Pair<Integer, Intent> foundFirstIntentOfArgs(Object... args) {
        int index = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Intent) {
                index = i;
                break;
            }
        }
        return Pair.create(index, (Intent) args[index]);
    }

    // hook startService方法
    private Object invokeStartService(Method method, Object[] args) throws Throwable {
        try {
            Pair<Integer, Intent> integerIntentPair = foundFirstIntentOfArgs(args);

            final String mainPackageName = DexUtil.getActivityContext().getPackageName();
            String proxyServiceName = DexProxyService.class.getName();

            ComponentName componentName = integerIntentPair.second.getComponent();
            if (componentName == null) {
                return method.invoke(mBase, args);
            }
            String className = componentName.getClassName();
            Class clazz = DexUtil.getClassFromLoadedDex(className);
            if (clazz == null) {
                return method.invoke(mBase, args);
            }
            String packageName = clazz.getPackage().getName();
            // Services from a loaded dex whose Java package differs from the host package are
            // rerouted to DexProxyService. The original intent travels under
            // DexUtil.EXTRA_TARGET_INTENT.
            if (!packageName.equals(mainPackageName)) {
                Intent newIntent = new Intent();
                // 代理Service的包名,也就是我们自己的包名
                // 这里我们把启动的Service替换为ProxyService
                ComponentName proxyComponentName = new ComponentName(mainPackageName, proxyServiceName);
                newIntent.setComponent(proxyComponentName);

                // 把原来的Intent先保存起来
                newIntent.putExtra(DexUtil.EXTRA_TARGET_INTENT, integerIntentPair.second);

                // 替换掉Intent
                args[integerIntentPair.first] = newIntent;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return method.invoke(mBase, args);
    }

    // hook 停止服務
    private Object invokeStopService(Method method, Object[] args) throws Throwable {
        try {
            Pair<Integer, Intent> integerIntentPair = foundFirstIntentOfArgs(args);
            final String mainPackageName = DexUtil.getActivityContext().getPackageName();
            ComponentName componentName = integerIntentPair.second.getComponent();
            if (componentName == null) {
                return method.invoke(mBase, args);
            }
            String className = componentName.getClassName();
            Class clazz = DexUtil.getClassFromLoadedDex(className);
            if (clazz == null) {
                return method.invoke(mBase, args);
            }
            String packageName = clazz.getPackage().getName();
            // Such stops are answered by DexProxyService and never reach mBase.
            if (!packageName.equals(mainPackageName)) {
                Log.v(TAG, "hook method stopService success");
                return DexProxyService.stopDexService(integerIntentPair.second);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return method.invoke(mBase, args);
    }
}
