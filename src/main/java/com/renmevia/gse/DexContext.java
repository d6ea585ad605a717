package com.renmevia.gse;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Context wrapper whose assets, resources and theme can be replaced by ones built from extra
 * resource paths. Each getter falls back to the base context until its replacement is set.
 */
public class DexContext extends ContextWrapper {

	static final String TAG = "DexContext";

	AssetManager mAssetManager = null;
	Resources mResources = null;
	Resources.Theme mTheme = null;

	public DexContext(Context base) {
		super(base);
	}
	
	/**
	 * If assetManager is null, a fresh one is created. A null resPaths throws and is caught,
	 * leaving every field unchanged.
	 */
	public void loadResources(AssetManager assetManager, DisplayMetrics metrics, Configuration config, String[] resPaths) {
		try {
			AssetManager newAssetManager = assetManager;
			if (newAssetManager == null) {
				newAssetManager = AssetManager.class.newInstance();
			}
			Method addAssetPathMethod = newAssetManager.getClass().getMethod("addAssetPath", String.class);
			for (String resPath : resPaths) {
				// addAssetPath returns a cookie, and a value of 0 or less means the path was not
				// added. Later paths are still tried.
				int ret = (Integer) addAssetPathMethod.invoke(newAssetManager, new Object[]{ resPath });
				if (ret <= 0) {
					Log.w(TAG, "loadResources " + resPath + " fail");
				}
			}
			mAssetManager = newAssetManager;

            // The caller's DisplayMetrics is swapped in place so that width is never less than
            // height. For example, 1080x2340 becomes 2340x1080.
            if (metrics.widthPixels < metrics.heightPixels) {
                try {
                    int width = metrics.widthPixels;
                    metrics.widthPixels = metrics.heightPixels;
                    metrics.heightPixels = width;
                } catch (Exception e) {
                    Log.d(TAG, "loadResources. change display pixels fail. width = " + metrics.widthPixels  + ", height = displayMetrics.heightPixels");
                }
            }

            mResources = new Resources(mAssetManager, metrics, config);

			Resources.Theme newTheme = mResources.newTheme();
			// getTheme() returns the theme from any earlier load if one exists, so later loads
			// copy that theme instead of the base one.
			newTheme.setTo(getTheme());
            mTheme = newTheme;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Single-path variant. mAssetManager is assigned last, so a failure part-way keeps the
     * previous asset manager.
     */
    public void loadResource(AssetManager assetManager, DisplayMetrics metrics, Configuration config, String resPath) {
        try {
            AssetManager newAssetManager = assetManager;
            if (newAssetManager == null) {
                newAssetManager = AssetManager.class.newInstance();
            }
            Method addAssetPathMethod = newAssetManager.getClass().getMethod("addAssetPath", String.class);
            int ret = (Integer) addAssetPathMethod.invoke(newAssetManager, new Object[]{ resPath });
            if (ret <= 0) {
                Log.w(TAG, "loadResources " + resPath + " fail");
            }

            if (metrics.widthPixels < metrics.heightPixels) {
                try {
                    int width = metrics.widthPixels;
                    metrics.widthPixels = metrics.heightPixels;
                    metrics.heightPixels = width;
                } catch (Exception e) {
                    Log.d(TAG, "loadResource. change display pixels fail. width = " + metrics.widthPixels  + ", height = displayMetrics.heightPixels");
                }
            }

            mResources = new Resources(newAssetManager, metrics, config);
            Resources.Theme newTheme = mResources.newTheme();
            newTheme.setTo(getTheme());
            mTheme = newTheme;

            mAssetManager = newAssetManager;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public AssetManager getAssets() {
		return mAssetManager == null ? super.getAssets() : mAssetManager;
	}

	@Override
	public Resources getResources() {
		return mResources == null ? super.getResources() : mResources;
	}

	@Override
	public Resources.Theme getTheme() {
		return mTheme == null ? super.getTheme() : mTheme;
	}

}
