package com.renmevia.gse;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

/**
 * Stands in for the ActivityThread's Instrumentation so that an activity of a loaded archive can
 * be created. Every class that DexUtil can't find is left to the original.
 */
public class DexInstrumentation extends Instrumentation {

    private Instrumentation mBase;

    public DexInstrumentation(Instrumentation base) {
        mBase = base;
    }

    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        Class clazz = DexUtil.getClassFromLoadedDex(className);
        if (clazz != null) {
            return (Activity) clazz.newInstance();
        }
        return mBase.newActivity(cl, className, intent);
    }
}
