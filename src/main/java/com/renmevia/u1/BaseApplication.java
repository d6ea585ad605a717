package com.renmevia.u1;

import android.app.Application;

/**
 * Plain Application base for UnityPlayerApplication. It adds no behaviour.
 */
public class BaseApplication
        extends Application {
}
