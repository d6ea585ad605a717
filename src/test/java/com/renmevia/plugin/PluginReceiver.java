package com.renmevia.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** The receiver that the test plugin archive declares: Robolectric runs no dex, so it is on the test class path. */
public class PluginReceiver extends BroadcastReceiver {
    public static final List<String> received = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent.getAction());
    }
}
