package com.renmevia.googleImpl;

import com.renmevia.DexDataExchangeInterface;
import com.renmevia.DexPluginHelperInterface;

/**
 * Google plugin. It keeps the data exchange that it is given and has nothing to do on the
 * lifecycle events.
 */
public class GoogleHelper
    implements DexPluginHelperInterface
{
    private static GoogleHelper s_inst = new GoogleHelper();

    private DexDataExchangeInterface dataExchange = null;

    // 返回单例
    public static DexPluginHelperInterface getInstance() {
        return s_inst;
    }

    @Override
    public void init( DexDataExchangeInterface de ) {
        dataExchange = de;
    }

    @Override
    public void onCreateApplication( Object app ) {
    }

    @Override
    public void onApplicationAttachBaseContext( Object app ) {
    }

    @Override
    public void onCreateActivity( Object act ) {
    }

    @Override
    public void onStartActivity( Object act ) {
    }

    @Override
    public void onRestartActivity( Object act ) {
    }

    @Override
    public void onPauseActivity( Object act ) {
    }

    @Override
    public void onResumeActivity( Object act ) {
    }

    @Override
    public void onStopActivity( Object act ) {
    }

    @Override
    public void onDestroyActivity( Object act ) {
    }

    @Override
    public void onNewIntent( Object intent ) {
    }

    @Override
    public void onActivityResult( int request, int result, Object data ) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onConfigurationChanged( Object newConfig ) {
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
    }
}
