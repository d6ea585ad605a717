/*
 * Sets up crash reporting at startup. The channel and version that tag reports come from a patch
 * manifest, res.man, if one exists; otherwise they are the package's versionName and a fixed
 * channel. The reporter is then initialised with no report delay.
 */
package com.renmevia.u1;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.renmevia.gse.ResManifest;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

public class CrashReporterProxy
{
    public static void initBugly( Context context )
    {
        String appId = "YOUR_BUGLY_APP_ID";
        boolean isDebug = BuildConfig.DEBUG;

        String channel = "renmevia";
        String version = "0.0.0";

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Internal storage is checked first. External storage is tried only when the internal
        // manifest is missing and getExternalFilesDir returns a directory, since it can return
        // null.
        File manFile = new File( context.getFilesDir().getAbsolutePath() + "/patch/res.man" );
        if ( !manFile.exists() )
        {
            File extBaseDir = context.getExternalFilesDir(null);
            if (extBaseDir != null)
            {
                manFile = new File( extBaseDir.getAbsolutePath() + "/patch/res.man" );
            }
        }

        if (!manFile.exists())
            manFile = null;

        // A manifest overrides both values, so a patched install reports the manifest's version
        // instead of the installed package's.
        if (manFile != null)
        {
            ResManifest localMan = new ResManifest();
            localMan.loadFromFile( manFile.getAbsolutePath() );
            channel = localMan.getChannel();
            version = localMan.getVersionString();
        }

        CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(context);

        userStrategy.setAppChannel( channel );
        userStrategy.setAppVersion( version );

        userStrategy.setAppReportDelay( 0 );
        CrashReport.initCrashReport(context, appId, isDebug, userStrategy);
    }
}
