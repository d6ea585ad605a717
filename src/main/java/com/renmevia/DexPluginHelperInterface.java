package com.renmevia;

/**
 * A plugin that DexPluginsHelper keeps in its map and tells of each application and activity
 * lifecycle event.
 */
public interface DexPluginHelperInterface {
    void init(DexDataExchangeInterface de);

    void onCreateApplication(Object app);

    void onApplicationAttachBaseContext(Object app);

    void onCreateActivity(Object act);

    void onStartActivity(Object act);

    void onRestartActivity(Object act);

    void onPauseActivity(Object act);

    void onResumeActivity(Object act);

    void onStopActivity(Object act);

    void onDestroyActivity(Object act);

    void onNewIntent(Object intent);

    void onActivityResult(int request, int result, Object data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onConfigurationChanged(Object newConfig);

    void onWindowFocusChanged(boolean hasFocus);
}
