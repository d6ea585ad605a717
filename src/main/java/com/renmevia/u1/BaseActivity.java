/*
 * Activity base class that only calls the platform onCreate.
 */
package com.renmevia.u1;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity  
        extends Activity {
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }
}
