package com.renmevia.gse;

import android.content.ComponentName;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Proxy handler around the real IPackageManager. getActivityInfo and getServiceInfo of a component
 * from a loaded archive are answered from DexInfoReader; all other calls go to mBase unchanged.
 */
public class DexPackageManagerHandler implements InvocationHandler {

    //代理类中的真实对象
    Object mBase;

    public DexPackageManagerHandler(Object base) {
        mBase = base;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (args != null && args.length > 0 && args[0] instanceof ComponentName) {
            String className = ((ComponentName) args[0]).getClassName();
            Object info = null;
            if ("getActivityInfo".equals(method.getName())) {
                info = DexUtil.getDexInfoReader().getActivityInfoFromDex(className);
            } else if ("getServiceInfo".equals(method.getName())) {
                info = DexUtil.getDexInfoReader().getServiceInfoFromDex(className);
            }
            if (info != null) {
                return info;
            }
        }
        return method.invoke(mBase, args);
    }
}
