package com.renmevia.gse;

import android.app.Activity;
import android.content.res.AssetManager;

/**
 * Entry to the native Lua layer (library ulua, loaded by UnityPlayerActivity).
 */
public class UluaUtil {
    public static native void nativeSetContext(Activity activity, AssetManager am);
}
