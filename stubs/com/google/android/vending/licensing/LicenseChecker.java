package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Play licensing's LicenseChecker and its licence server, which are not to be had
 * here. Every check is refused: the callback gets dontAllow(Policy.NOT_LICENSED) later on the
 * main thread, never within checkAccess, as the real answer arrives asynchronously.
 */
public class LicenseChecker {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }
}
