package com.renmevia.gse;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Handler.Callback installed in front of mBase. It intercepts only the launch message, rewrites
 * the launch record in place, and then hands the message to mBase itself.
 */
public class DexActivityThreadCallback implements Handler.Callback {

    private static final String TAG = "ActivityThreadCallback";
    /**
     * Stays -1 until the constant is read from mBase's class. Until then, a message matches only
     * if its what is also -1.
     */
    private int LAUNCH_ACTIVITY = -1;

    private Handler mBase;

    private boolean constantsInited = false;

    public DexActivityThreadCallback(Handler base) {
        mBase = base;
    }

    /**
     * The constant is read from mBase's runtime class, not hard-coded. If the lookup fails, the
     * flag stays false and the lookup is retried on the next message.
     */
    private void initConstants() {
        if (!constantsInited) {
            try {

                Class<?> ActivityThreadH = mBase.getClass();
                Field field = ActivityThreadH.getDeclaredField("LAUNCH_ACTIVITY");
                field.setAccessible(true);
                LAUNCH_ACTIVITY = (int)field.get(mBase);
                constantsInited = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(TAG, "handleMessage begin " + msg);
        if (!constantsInited) {
            initConstants();
        }
        boolean ret = false;
        try {
            // Only launch messages are consumed. Every other message returns false, so the Handler
            // falls back to its own handleMessage.
            if (msg.what == LAUNCH_ACTIVITY) {
                // ActivityClientRecord r
                handleLaunchActivity(msg);
                mBase.handleMessage(msg);
                // Returning true stops the Handler from dispatching the same message a second
                // time. If mBase throws, ret stays false.
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "handleMessage end " + msg);
        return ret;
    }

    /**
     * Two modes. If a target intent is present, only the intent's component is swapped. Otherwise
     * the record's ActivityInfo is overwritten field by field from the carried ActivityInfo. A
     * null msg.obj or a missing field throws and is caught below.
     */
    private void handleLaunchActivity(Message msg) {
        Object mClientRecord = msg.obj;
        try {
            Field mIntentField = mClientRecord.getClass().getDeclaredField("intent");
            if (mIntentField == null) {
                return;
            }
            mIntentField.setAccessible(true);
            Intent mIntent = (Intent)mIntentField.get(mClientRecord);
            if (mIntent == null) {
                return;
            }
            Bundle mExtras = mIntent.getExtras();
            if (mExtras != null) {
                Log.d(TAG, "handleLaunchActivity. extras = " + mExtras);
                // The extras must be able to resolve parcelled classes from this class's loader
                // before getParcelable unmarshals them.
                mExtras.setClassLoader(getClass().getClassLoader());
                Intent targetIntent = mExtras.getParcelable(DexUtil.EXTRA_TARGET_INTENT);
                // changeActivityInfo.
                if (targetIntent != null) {
                    // The target intent takes priority, and the ActivityInfo path is then skipped
                    // entirely.
                    mIntent.setComponent(targetIntent.getComponent());
                } else {
                    ActivityInfo mTargetActivityInfo = mExtras.getParcelable("EXTRA_TARGET_ACTIVITY_INFO");
                    if (mTargetActivityInfo != null) {
                        Log.d(TAG, "handleLaunchActivity. targetInfo = " + mTargetActivityInfo);
                        Field mActivityInfoField = mClientRecord.getClass().getDeclaredField("activityInfo");
                        mActivityInfoField.setAccessible(true);
                        // The existing object is mutated rather than replaced, so anything else
                        // holding this ActivityInfo sees the same values.
                        ActivityInfo mOldActivityInfo = (ActivityInfo)mActivityInfoField.get(mClientRecord);
                        Log.d(TAG, "handleLaunchActivity. activityInfo = " + mOldActivityInfo);

                        // change package name.
                        mIntent.setClassName(mTargetActivityInfo.packageName, mTargetActivityInfo.name);
                        // change activity info.
                        Log.d(TAG, "handleLaunchActivity. change packageName: " + mOldActivityInfo.packageName + " to " + mTargetActivityInfo.packageName);
                        mOldActivityInfo.packageName = mTargetActivityInfo.packageName;
                        Log.d(TAG, "handleLaunchActivity. change targetActivity: " + mOldActivityInfo.targetActivity + " to " + mTargetActivityInfo.targetActivity);
                        mOldActivityInfo.targetActivity = mTargetActivityInfo.targetActivity;
                        Log.d(TAG, "handleLaunchActivity. change theme: " + mOldActivityInfo.theme + " to " + mTargetActivityInfo.theme);
                        mOldActivityInfo.theme = mTargetActivityInfo.theme;
                        Log.d(TAG, "handleLaunchActivity. change screenOrientation: " + mOldActivityInfo.screenOrientation + " to " + mTargetActivityInfo.screenOrientation);
                        mOldActivityInfo.screenOrientation = mTargetActivityInfo.screenOrientation;
                        Log.d(TAG, "handleLaunchActivity. change configChanges: " + mOldActivityInfo.configChanges + " to " + mTargetActivityInfo.configChanges);
                        mOldActivityInfo.configChanges = mTargetActivityInfo.configChanges;
                        // documentLaunchMode exists on ActivityInfo only from API 21, so touching
                        // it on older releases would fail at run time.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Log.d(TAG, "handleLaunchActivity. change documentLaunchMode: " + mOldActivityInfo.documentLaunchMode + " to " + mTargetActivityInfo.documentLaunchMode);
                            mOldActivityInfo.documentLaunchMode = mTargetActivityInfo.documentLaunchMode;
                        }
                        Log.d(TAG, "handleLaunchActivity. change flags: " + mOldActivityInfo.flags + " to " + mTargetActivityInfo.flags);
                        mOldActivityInfo.flags = mTargetActivityInfo.flags;
                        Log.d(TAG, "handleLaunchActivity. change targetActivity: " + mOldActivityInfo.targetActivity + " to " + mTargetActivityInfo.targetActivity);
                        mOldActivityInfo.targetActivity = mTargetActivityInfo.targetActivity;
                        Log.d(TAG, "handleLaunchActivity. change permission: " + mOldActivityInfo.permission + " to " + mTargetActivityInfo.permission);
                        mOldActivityInfo.permission = mTargetActivityInfo.permission;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Log.d(TAG, "handleLaunchActivity. change persistableMode: " + mOldActivityInfo.persistableMode + " to " + mTargetActivityInfo.persistableMode);
                            mOldActivityInfo.persistableMode = mTargetActivityInfo.persistableMode;
                        }
                        Log.d(TAG, "handleLaunchActivity. change softInputMode: " + mOldActivityInfo.softInputMode + " to " + mTargetActivityInfo.softInputMode);
                        mOldActivityInfo.softInputMode = mTargetActivityInfo.softInputMode;
                        Log.d(TAG, "handleLaunchActivity. change icon: " + mOldActivityInfo.icon + " to " + mTargetActivityInfo.icon);
                        mOldActivityInfo.icon = mTargetActivityInfo.icon;
                        Log.d(TAG, "handleLaunchActivity. change labelRes: " + mOldActivityInfo.labelRes + " to " + mTargetActivityInfo.labelRes);
                        mOldActivityInfo.labelRes = mTargetActivityInfo.labelRes;
                        Log.d(TAG, "handleLaunchActivity. change nonLocalizedLabel: " + mOldActivityInfo.nonLocalizedLabel + " to " + mTargetActivityInfo.nonLocalizedLabel);
                        mOldActivityInfo.nonLocalizedLabel = mTargetActivityInfo.nonLocalizedLabel;
                        Log.d(TAG, "handleLaunchActivity. change logo: " + mOldActivityInfo.logo + " to " + mTargetActivityInfo.logo);
                        mOldActivityInfo.logo = mTargetActivityInfo.logo;
                        mActivityInfoField.set(mClientRecord, mOldActivityInfo);

                        // By this point the ActivityInfo changes are already applied. If this
                        // lookup fails, only the log line is lost.
                        Field mOverrideConfigField = mClientRecord.getClass().getDeclaredField("overrideConfig");
                        mOverrideConfigField.setAccessible(true);
                        Configuration mOverrideConfig = (Configuration)mOverrideConfigField.get(mClientRecord);
                        Log.d(TAG, "handleLaunchActivity. overrideConfig = " + mOverrideConfig);
                    } else {
                        Log.d(TAG, "handleLaunchActivity. no targetInfo");
                    }
                }
            } else {
                Log.d(TAG, "handleLaunchActivity. no extras");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.d(TAG, "handleLaunchActivity end " + msg);
        }
    }

}
