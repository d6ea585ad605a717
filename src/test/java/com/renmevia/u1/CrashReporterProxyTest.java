package com.renmevia.u1;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.renmevia.gse.AndroidUtil;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterProxyTest {

    @Test
    public void channelAndVersionComeFromThePatchManifest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File patch = new File(app.getFilesDir(), "patch");
        patch.mkdirs();
        try (FileWriter writer = new FileWriter(new File(patch, "res.man"))) {
            writer.write("fv:1,ver:2.3.4.5,codv:7,chnl:beta");
        }
        // Bugly starts once in a process: this test's JVM has not started it before.
        Launch.start(new android.content.Intent());
        assertEquals("beta", CrashReport.getAppChannel());
        assertEquals("2.3.4.5", CrashReport.getAppVer());

        AndroidUtil.AddBuglyTag(12);
        AndroidUtil.SetBuglyValue("stage", "boss");
        assertEquals(12, CrashReport.getUserSceneTagId(app));
        assertEquals("boss", CrashReport.getUserData(app, "stage"));
    }
}
