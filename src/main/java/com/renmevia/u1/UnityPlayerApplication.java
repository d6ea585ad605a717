/*
 * Application that loads a plugin dex and routes resources through it. The platform calls
 * attachBaseContext before onCreate; it installs MultiDex before Lollipop and runs initDex, and
 * the isPluginsHelperInited flag stops onCreate from running initDex again. initDex loads
 * PluginDex.apk, builds a DexContext when that succeeds, and hands the data-exchange object to
 * DexPluginsHelper.
 */
package com.renmevia.u1;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.renmevia.DexDataExchangeInterface;
import com.renmevia.gse.DexContext;
import com.renmevia.gse.DexPluginsHelper;
import com.renmevia.gse.DexUtil;

public class UnityPlayerApplication extends BaseApplication {

    boolean isPluginsHelperInited = false;
    private DexContext dexContext = null;

    @Override
    public void onCreate() {
        super.onCreate();

        if( !isPluginsHelperInited ) {
            initDex();
        }

        DexPluginsHelper.onCreateApplication(this);
    }

    @Override
    protected void attachBaseContext( Context base ) {
        super.attachBaseContext( base );

        // Runtimes before Lollipop need MultiDex.install to load secondary dex files; later ones
        // load them natively.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
        {
            MultiDex.install(this);
        }

        if( !isPluginsHelperInited ) {
            initDex();
        }

        DexPluginsHelper.onApplicationAttachBaseContext(base);
    }

    @Override
    public AssetManager getAssets()
    {
        return dexContext == null ? super.getAssets() : dexContext.getAssets();
    }

    @Override
    public Resources getResources()
    {
        return dexContext == null ? super.getResources() : dexContext.getResources();
    }

    @Override
    public Resources.Theme getTheme() {
        return dexContext == null ? super.getTheme() : dexContext.getTheme();
    }

    private void initDex()
    {
        DexUtil.init( this );

        if (DexUtil.loadDexFile("PluginDex.apk","PluginDex.apk"))
        {
            dexContext = DexUtil.generateContextWithDex( this, this.getAssets(), this.getResources().getDisplayMetrics(), this.getResources().getConfiguration() );
        }

        // Set even when the load fails, so onCreate does not retry it and dexContext stays null,
        // leaving resources on the platform defaults.
        isPluginsHelperInited = true;

        DexDataExchangeInterface dataExchangeInterface = DexUtil.getDataExchange();

        DexPluginsHelper.init( dataExchangeInterface );
    }
}
