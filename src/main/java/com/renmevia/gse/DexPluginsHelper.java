package com.renmevia.gse;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.renmevia.DexDataExchangeInterface;
import com.renmevia.DexPluginHelperInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Static hub that forwards application and activity lifecycle events to every plugin, then reports
 * the event name through the data exchange. init must run first: before it, sendMessage throws
 * because dataExchange is null.
 */
public class DexPluginsHelper {

    private static Application mainApp = null;
    private static Activity mainActivity = null;
    private static DexDataExchangeInterface dataExchange = null;
    private static Map<String, DexPluginHelperInterface> pluginHelpers = new HashMap<>();

    public static final String MSG_SDK_INIT_SUCCESS = "SdkInitSuccess";
    public static final String MSG_SDK_INIT_FAIL = "SdkInitFail";
    public static final String MSG_SDK_LOGIN_SUCCESS = "SdkLoginSuccess";
    public static final String MSG_SDK_LOGIN_FAIL = "SdkLoginFail";
    public static final String MSG_SDK_LOGOUT_SUCCESS = "SdkLogoutSuccess";
    public static final String MSG_SDK_LOGOUT_FAIL = "SdkLogoutFail";
    public static final String MSG_SDK_ACCOUNT_INIT_SUCCESS = "SdkAccountInitSuccess";
    public static final String MSG_SDK_ACCOUNT_INIT_FAIL = "SdkAccountInitFail";
    public static final String MSG_SDK_PAYMENT_INIT_SUCCESS = "SdkPaymentInitSuccess";
    public static final String MSG_SDK_PAYMENT_INIT_FAIL = "SdkPaymentInitFail";
    public static final String MSG_SDK_CONSUME_SUCCESS = "SdkConsumeSuccess";
    public static final String MSG_SDK_CONSUME_FAIL = "SdkConsumeFail";
    public static final String MSG_SDK_LOGIN_CANCEL = "SdkLoginCancel";
    public static final String MSG_SDK_EXIT = "SdkExit";
    public static final String MSG_SDK_QUERYPROD_SUCCESS = "SdkQueryProdSuccess";
    public static final String MSG_SDK_QUERYPROD_FAIL = "SdkQueryProdFail";
    public static final String MSG_SDK_PURCHASE_SUCCESS = "SdkPurchaseSuccess";
    public static final String MSG_SDK_PURCHASE_FAIL = "SdkPurchaseFail";
    public static final String MSG_SDK_PURCHASE_CANCEL = "SdkPurchaseCancel";
    public static final String MSG_SDK_MULTI_PURCHASES_SUCCESS = "SdkMultiPurchasesSuccess";

    /**
     * Keys with a "Data" suffix, matching the message names above. Consume and exit have no
     * counterpart.
     */
    public static final String DATA_SDK_INIT_SUCCESS = "SdkInitSuccessData";
    public static final String DATA_SDK_INIT_FAIL = "SdkInitFailData";
    public static final String DATA_SDK_LOGIN_SUCCESS = "SdkLoginSuccessData";
    public static final String DATA_SDK_LOGIN_FAIL = "SdkLoginFailData";
    public static final String DATA_SDK_LOGOUT_SUCCESS = "SdkLogoutSuccessData";
    public static final String DATA_SDK_LOGOUT_FAIL = "SdkLogoutFailData";
    public static final String DATA_SDK_ACCOUNT_INIT_SUCCESS = "SdkAccountInitSuccessData";
    public static final String DATA_SDK_ACCOUNT_INIT_FAIL = "SdkAccountInitFailData";
    public static final String DATA_SDK_PAYMENT_INIT_SUCCESS = "SdkPaymentInitSuccessData";
    public static final String DATA_SDK_PAYMENT_INIT_FAIL = "SdkPaymentInitFailData";
    public static final String DATA_SDK_LOGIN_CANCEL = "SdkLoginCancelData";
    public static final String DATA_SDK_QUERYPROD_SUCCESS = "SdkQueryProdSuccessData";
    public static final String DATA_SDK_QUERYPROD_FAIL = "SdkQueryProdFailData";
    public static final String DATA_SDK_PURCHASE_SUCCESS = "SdkPurchaseSuccessData";
    public static final String DATA_SDK_PURCHASE_FAIL = "SdkPurchaseFailData";
    public static final String DATA_SDK_PURCHASE_CANCEL = "SdkPurchaseCancelData";
    public static final String DATA_SDK_MULTI_PURCHASES_SUCCESS = "SdkMultiPurchasesSuccessData";

    /**
     * The plugin map comes back through DexUtil.getCallRet() after the static call. If that
     * returns null, an empty map is used, so every lifecycle forwarder becomes a no-op.
     */
    public static void init(DexDataExchangeInterface de) {
        dataExchange = de;
        DexUtil.callStaticMethod("com.renmevia.FlavorConfig", "createPluginMap");
        // The unchecked cast is not verified here. A value that is not a map of plugin helpers
        // fails later, when it is used.
        pluginHelpers = (Map<String, DexPluginHelperInterface>)DexUtil.getCallRet();
        if (pluginHelpers != null) {
            for (DexPluginHelperInterface item : pluginHelpers.values()) {
                item.init(de);
            }
        } else {
            pluginHelpers = new HashMap<>();
        }
    }

    public static void sendMessage(String msg) {
        dataExchange.onMessage(msg);
    }

    public static DexPluginHelperInterface getPlugin(String platformName) {
        return pluginHelpers.get(platformName);
    }

    /**
     * Returns "" for null, so callers can concatenate or pass the value on without a null check.
     */
    public static String avoidNullStr(String str) {
        return str == null ? "" : str;
    }

    public static void onCreateApplication(Application application) {
        mainApp = application;
        // Plugins are called in the map's iteration order, and each receives the same application.
        for (DexPluginHelperInterface item : pluginHelpers.values()) {
            item.onCreateApplication(mainApp);
        }
        sendMessage("onCreateApplication");
    }

    public static void onApplicationAttachBaseContext(Context base) {
        for (DexPluginHelperInterface item : pluginHelpers.values()) {
            item.onApplicationAttachBaseContext(base);
        }
        sendMessage("onApplicationAttachBaseContext");
    }

    /**
     * Every later activity callback passes this stored activity. Before this method runs, those
     * callbacks receive null, and each new call replaces the stored one.
     */
    public static void onCreateActivity(Activity activity) {
        mainActivity = activity;
        for (DexPluginHelperInterface item : pluginHelpers.values()) {
            item.onCreateActivity(mainActivity);
        }
        sendMessage("onCreateActivity");
    }

    /**
     * Plugins are notified before the event name is sent, so they can act before the message is
     * delivered.
     */
    public static void onStartActivity() {
        for (DexPluginHelperInterface item : pluginHelpers.values()) {
            item.onStartActivity(mainActivity);
        }
        sendMessage("onStartActivity");
    }

    public static void onRestartActivity() {
        for (DexPluginHelperInterface item : pluginHelpers.values()) {
            item.onRestartActivity(mainActivity);
        }
        sendMessage("onRestartActivity");
    }

    public static void onPauseActivity() {
        for (DexPluginHelperInterface item : pluginHelpers.values()) {
            item.onPauseActivity(mainActivity);
        }
        sendMessage("onPauseActivity");
    }

    public static void onResumeActivity() {
        for (DexPluginHelperInterface item : pluginHelpers.values()) {
            item.onResumeActivity(mainActivity);
        }
        sendMessage("onResumeActivity");
    }

    public static void onStopActivity() {
        for (DexPluginHelperInterface item : pluginHelpers.values()) {
            item.onStopActivity(mainActivity);
        }
        sendMessage("onStopActivity");
    }

    public static void onDestroyActivity() {
        for (DexPluginHelperInterface item : pluginHelpers.values()) {
            item.onDestroyActivity(mainActivity);
        }
        sendMessage("onDestroyActivity");
    }

    public static void onNewIntent(Intent intent) {
        for (DexPluginHelperInterface item : pluginHelpers.values()) {
            item.onNewIntent(intent);
        }
        sendMessage("onNewIntent");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (DexPluginHelperInterface item : pluginHelpers.values()) {
            item.onActivityResult(requestCode, resultCode, data);
        }
        sendMessage("onActivityResult");
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (DexPluginHelperInterface item : pluginHelpers.values()) {
            item.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        sendMessage("onRequestPermissionsResult");
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        for (DexPluginHelperInterface item : pluginHelpers.values()) {
            item.onConfigurationChanged(newConfig);
        }
        sendMessage("onConfigurationChanged");
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
        for (DexPluginHelperInterface item : pluginHelpers.values()) {
            item.onWindowFocusChanged(hasFocus);
        }
        sendMessage("onWindowFocusChanged");
    }

}
