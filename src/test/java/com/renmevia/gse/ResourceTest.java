package com.renmevia.gse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.renmevia.u1.Launch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ResourceTest {
    // Where ResUpdatorLogic copies a patch: the app's fixed internal path, outside Robolectric's folders.
    private static final File DATA_DIR = new File("/data/data/com.renmevia.u1");
    private static final File COPIED = new File(DATA_DIR, "files/patch/a.dat");
    private static final File MARK = new File(DATA_DIR, "files/" + ResUpdatorLogic.USE_A_DAT_TXT);
    private final File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
    private final File patchDir = new File(filesDir, "patch");
    private final File created = firstMissing(DATA_DIR);

    private static File firstMissing(File dir) {
        File top = null;
        for (File f = dir; f != null && !f.exists(); f = f.getParentFile()) {
            top = f;
        }
        return top;
    }

    @After
    public void removeWhatThePatchCheckWrote() {
        if (created != null) {
            AndroidUtil.deleteDir(created.getPath());
        }
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    /** A patch a.dat and its manifest in dir: version ver, naming md5 as the dll's MD5. */
    private static void writePatch(File dir, String ver, String md5) throws Exception {
        write(new File(dir, "a.dat"), "patched dll");
        write(new File(dir, "a.dat.man"), "fv:1,ver:" + ver + ",codv:1,chnl:x,dllmd5:" + md5);
    }

    private static String md5(String text) {
        FileData data = new FileData();
        data.setData(text.getBytes());
        return data.getMD5();
    }

    @Test
    public void startClearsThePatchFolderWhenFixclientExists() throws Exception {
        writePatch(patchDir, "1.0.0.1", md5("patched dll"));
        write(new File(filesDir, ResUpdatorLogic.FIX_CLIENT_TXT), "");
        Launch.start(new Intent());
        assertFalse(patchDir.exists());
        assertFalse(new File(filesDir, ResUpdatorLogic.FIX_CLIENT_TXT).exists());
        assertFalse(COPIED.exists());
    }

    @Test
    public void startCopiesOnlyANewerPatchWithAMatchingMd5() throws Exception {
        writePatch(patchDir, "1.0.0.1", md5("patched dll"));
        Activity activity = Launch.start(new Intent()).get();
        assertEquals("patched dll", new String(Files.readAllBytes(COPIED.toPath())));
        assertTrue(MARK.exists());

        AndroidUtil.deleteDir(DATA_DIR.getPath());
        writePatch(patchDir, "1.0.0.1", md5("another dll"));
        ResUpdatorLogic.OnGameStart(activity);
        assertFalse(COPIED.exists());

        // Not newer than the bundled assets/res.man (1.0.0.0).
        writePatch(patchDir, "0.9.9.9", md5("patched dll"));
        ResUpdatorLogic.OnGameStart(activity);
        assertFalse(COPIED.exists());
        assertFalse(MARK.exists());

        // A patch in external storage, which other apps can write, is not taken.
        writePatch(new File(activity.getExternalFilesDir(null), "patch"), "1.0.0.1", md5("patched dll"));
        ResUpdatorLogic.OnGameStart(activity);
        assertFalse(COPIED.exists());
    }

    @Test
    public void versionsAreOrderedPartByPart() throws Exception {
        ResVerInfo low = new ResVerInfo();
        ResVerInfo high = new ResVerInfo();
        low.parseFromString("1.0.0.10");
        high.parseFromString("1.0.1.0");
        assertTrue(high.getVersionCode() > low.getVersionCode());
        low.parseFromString("1.99.9999.9999999");
        high.parseFromString("2.0.0.0");
        assertTrue(high.getVersionCode() > low.getVersionCode());

        ResVerInfo shortVersion = new ResVerInfo();
        shortVersion.parseFromString("3.4");
        assertEquals(4, shortVersion.getPkgVer());
        assertEquals(3000000000000000L + 4000000000000L, shortVersion.getVersionCode());

        // A manifest that could not be read has version 0: lower than any, higher than none.
        ResManifest missing = new ResManifest();
        missing.loadFromFile(new File(filesDir, "none.man").getPath());
        ResManifest bundled = new ResManifest();
        bundled.loadFromAssets("res.man", RuntimeEnvironment.getApplication().getAssets());
        assertTrue(bundled.isVersionHigherThan(missing));
        assertFalse(missing.isVersionHigherThan(bundled));
        assertFalse(bundled.isVersionHigherThan(bundled));

        // The code version is read from codv.
        File newerCode = new File(filesDir, "code.man");
        write(newerCode, "fv:3,ver:2.10.0.7,codv:9,chnl:drivechan");
        ResManifest newer = new ResManifest();
        newer.loadFromFile(newerCode.getPath());
        assertTrue(newer.isCodeVersionHigherThan(bundled));
        assertFalse(bundled.isCodeVersionHigherThan(newer));
    }

    @Test
    public void manifestsAndFilesAreReadAndWritten() throws Exception {
        Launch.start(new Intent());
        // Nothing unzipped yet: the bundled manifest is newer than the missing local one.
        assertTrue(AndroidUtil.checkNeedUnzipRes());
        File local = new File(filesDir, "local/res.man");
        local.getParentFile().mkdirs();
        AndroidUtil.extractFileFromApk("res.man", local.getPath());
        assertFalse(AndroidUtil.checkNeedUnzipRes());

        ResManifest copy = new ResManifest();
        copy.loadFromFile(local.getPath());
        assertEquals("1.0.0.0", copy.getVersionString());
        assertEquals("renmevia", copy.getChannel());
        copy.valMap.put("ver", "1.2.3.4");
        copy.writeToFile(local.getPath());
        ResManifest reread = new ResManifest();
        reread.loadFromFile(local.getPath());
        assertEquals("1.2.3.4", reread.getVersionString());
        assertEquals("", reread.getDllMD5());

        FileData data = new FileData(local.getPath());
        assertTrue(data.isValid());
        assertArrayEquals(Files.readAllBytes(local.toPath()), data.dataToBytes());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"));
        assertFalse(new FileData(new File(filesDir, "none").getPath()).isValid());
    }
}
