/*
 * Hosts the Unity player as the game's activity. onCreate starts crash reporting, native libraries
 * and SDK helpers, then builds the player view, forces landscape and creates a dex-backed context;
 * after that, getAssets, getResources and getTheme answer from that context. Most lifecycle
 * callbacks call the platform implementation first, then UnityPlayer where it has a matching call,
 * then DexPluginsHelper. Key, touch and generic motion events go straight to UnityPlayer.
 */
package com.renmevia.u1;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.renmevia.gse.AndroidUtil;
import com.renmevia.gse.DexContext;
import com.renmevia.gse.DexPluginsHelper;
import com.renmevia.gse.DexUtil;
import com.renmevia.gse.ResUpdatorLogic;
import com.renmevia.gssdk.SdkHelper;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.Thing;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity 
        extends BaseActivity
{
    protected UnityPlayer mUnityPlayer;
    /**
     * Screen size in landscape terms, set in onCreate; both stay zero when the orientation is
     * neither landscape nor portrait.
     */
    private int width;
    private int height;
    /**
     * Null until near the end of onCreate, so everything before that, including the metrics and
     * orientation lookups, uses the activity's own resources.
     */
    private DexContext dexContext = null;

    /// Creates the Unity player
    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        // 启动bugly
        CrashReporterProxy.initBugly( this.getApplicationContext() );

        // System.loadLibrary throws UnsatisfiedLinkError if either library cannot be found, ending
        // onCreate before the player exists.
        System.loadLibrary("ulua");
        System.loadLibrary("gssdk");

        SdkHelper.init( this );
        AndroidUtil.init( this );
        ResUpdatorLogic.OnGameStart( this );

        // 增加日志来观察程序流程
        Intent intent = getIntent();
        // The optional "-test" extra is only logged.
        if (intent.hasExtra("-test"))
        {
            Bundle bundle = intent.getExtras();
            String str = bundle.getString("-test");
            Log.d( "Red Tides", "Test name = " + str );
        }
        else
        {
            Log.d( "Red Tides", "no test name" );
        }


        // Window features must be requested before any content is added, so this call comes ahead
        // of setContentView; a later call throws AndroidRuntimeException.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        super.onCreate( savedInstanceState );
        
        // A 32-bit window format with no alpha channel.
        getWindow().setFormat( PixelFormat.RGBX_8888 );

        mUnityPlayer = new UnityPlayer( this );
        setContentView( mUnityPlayer );
        mUnityPlayer.requestFocus();

        // Hide status bar
        if ( mUnityPlayer.getSettings().getBoolean( "hide_status_bar", true ) ) {
            // The player's hide_status_bar setting defaults to true when absent, and in that case
            // the window goes full screen.
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN );
        }

        AndroidUtil.HideNavigationBar( this );

        int nScreenOrientation = getResources().getConfiguration().orientation;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (nScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = dm.widthPixels;
            height = dm.heightPixels;
        } else if (nScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // Landscape is requested, but the metrics read just above still describe portrait, so
            // the sides are swapped by hand: a 1080x2340 portrait screen gives width 2340 and
            // height 1080.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            width = dm.heightPixels;
            height = dm.widthPixels;
        }

        // The arguments come from this.getAssets() and this.getResources() while dexContext is
        // still null, so they are the platform objects; once the field is assigned, the overrides
        // below switch to the new context.
        dexContext = DexUtil.generateContextWithDex( this, this.getAssets(), this.getResources().getDisplayMetrics(), this.getResources().getConfiguration() );
        DexUtil.setActivityContext( this );
        // Plugins hear of the activity last, after the dex context exists and the activity context
        // has been set.
        DexPluginsHelper.onCreateActivity(this);
    }

    @Override
    protected void onNewIntent( Intent intent ) {
        // Replace the stored intent so later getIntent() calls see the latest one.
        setIntent( intent );
        DexPluginsHelper.onNewIntent(intent);
    }

    // Quit Unity
    @Override
    protected void onDestroy() {
        // Unity is stopped before the platform teardown, and plugins are told only after it.
        mUnityPlayer.quit();
        super.onDestroy();
        DexPluginsHelper.onDestroyActivity();
    }

    // Pause Unity
    @Override
    protected void onPause() {
        // The platform call runs first, then Unity, then plugins; onResume keeps the same order.
        super.onPause();
        mUnityPlayer.pause();
        DexPluginsHelper.onPauseActivity();
    }

    // Resume Unity
    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
        DexPluginsHelper.onResumeActivity();
    }

    // Low memory: notify Unity
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    // Trim memory: notify Unity when running critically low
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_CRITICAL is passed on to Unity and AndroidUtil; other trim
        // levels reach just the platform.
        if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
            AndroidUtil.onLowMemory();
        }
    }

    // Notify Unity of the focus change.
    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );
        mUnityPlayer.windowFocusChanged( hasFocus );
        DexPluginsHelper.onWindowFocusChanged(hasFocus);
    }

    // Force event injection of ACTION_MULTIPLE key events by overriding dispatchKeyEvent().
    @Override
    public boolean dispatchKeyEvent( KeyEvent event ) {
        // ACTION_MULTIPLE events go straight to Unity and skip the normal dispatch; all other key
        // events take the platform path.
        if ( event.getAction() == KeyEvent.ACTION_MULTIPLE )
            return mUnityPlayer.injectEvent( event );
        return super.dispatchKeyEvent( event );
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
    	// super is never called, so the Activity's default key handling does not run for keys that
    	// reach these methods.
    	return mUnityPlayer.injectEvent( event );
    }
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
    	return mUnityPlayer.injectEvent( event );
    }
    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        return mUnityPlayer.injectEvent( event );
    }
    /*API12*/
    public boolean onGenericMotionEvent( MotionEvent event ) {
        return mUnityPlayer.injectEvent( event );
    }

    /**
     * Builds an app-indexing VIEW action, already marked completed, that describes this page by
     * name and URI.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder().setName( "UnityPlayer Page" )
                .setUrl(
                        Uri.parse( "http://[ENTER-YOUR-URL-HERE]" ) ).build();
        return new Action.Builder( Action.TYPE_VIEW ).setObject( object )
                .setActionStatus( Action.STATUS_TYPE_COMPLETED ).build();
    }

    @Override
    public void onStart() {
        super.onStart();
        DexPluginsHelper.onStartActivity();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        DexPluginsHelper.onRestartActivity();
    }

    @Override
    public void onStop() {
        super.onStop();
        DexPluginsHelper.onStopActivity();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        DexPluginsHelper.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    protected void attachBaseContext( Context newBase )
    {
        super.attachBaseContext( newBase );
    }

    @Override
    public AssetManager getAssets()
    {
        // Each of these three overrides returns the platform object while dexContext is null and
        // the dex context's object after it is set.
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏时按真实屏幕尺寸强制横向布局
            Display display = getWindowManager().getDefaultDisplay();
            Point realSize = new Point();
            // getRealSize, from API 17 on, includes system decoration such as the navigation bar;
            // older releases fall back to getWidth and getHeight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(realSize);
            } else {
                realSize.x = display.getWidth();
                realSize.y = display.getHeight();
            }

            // The longer side always becomes the width, so the player view keeps a landscape
            // layout while the configuration reports portrait: a real size of 1080x2340 sets width
            // 2340 and height 1080.
            if (realSize.x > realSize.y) {
                mUnityPlayer.getView().getLayoutParams().width = realSize.x;
                mUnityPlayer.getView().getLayoutParams().height = realSize.y;
            } else {
                mUnityPlayer.getView().getLayoutParams().width = realSize.y;
                mUnityPlayer.getView().getLayoutParams().height = realSize.x;
            }
        }

        // The layout params are adjusted before Unity and the plugins are told of the new
        // configuration.
        mUnityPlayer.configurationChanged(newConfig);
        DexPluginsHelper.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // AndroidUtil receives permission results before the plugins do.
        AndroidUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DexPluginsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
