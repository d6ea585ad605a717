package com.renmevia.gse;

import android.app.Activity;
import android.util.Log;

import com.renmevia.DexDataExchangeInterface;
import com.unity3d.player.UnityPlayer;

/**
 * Thin adapter: data calls go to DexUtil's static store, so every instance shares one set of
 * values.
 */
public class DexDataExchange implements DexDataExchangeInterface {

    private final String TAG = "DexDataExchange";

    DexDataExchange() {

    }

    @Override
    public void clearData() {
        DexUtil.clearData();
    }

    @Override
    public void setData(String key, Object val) {
        DexUtil.setData(key, val);
    }

    @Override
    public Object getData(String key) {
        return DexUtil.getData(key);
    }

    /**
     * Without an activity, the message is sent on the calling thread. With one, it is posted to
     * that activity's UI thread.
     */
    @Override
    public void onMessage(final String msg) {
        Activity context = DexUtil.getActivityContext();
        if (context == null) {
            Log.i(TAG, "DexDataExchangeInterface.onMessage " + msg + ", activity context is null.");
            UnityPlayer.UnitySendMessage("u1main", "OnAndroidMessage", msg);
        } else {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    UnityPlayer.UnitySendMessage("u1main", "OnAndroidMessage", msg);
                }
            });
        }
    }


}
