package com.renmevia.obbImpl;

import static com.renmevia.u1.Launch.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.renmevia.u1.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;

@RunWith(RobolectricTestRunner.class)
public class ObbHelperTest {
    private Activity activity;

    @Before
    public void startTheApp() {
        activity = Launch.start(new Intent()).get();
    }

    /** Starts a licence check as the activity's creation does, and leaves its answer pending. */
    private ObbHelper.MyLicenseCheckerCallback pendingCheck() {
        ObbHelper.getInstance().onCreateActivity(activity);
        assertEquals(ObbHelper.MAIN_OBB_FILE_LIST_INIT_PROCESSING, ObbHelper.getMainObbFileListInitRet());
        APKExpansionPolicy policy = new APKExpansionPolicy(activity, null);
        return new ObbHelper.MyLicenseCheckerCallback(policy, new LicenseChecker(activity, policy, "key"));
    }

    @Test
    public void refusedLicenceEndsTheCheckAsFailed() {
        // The start's own check was refused on the main thread.
        assertEquals(ObbHelper.MAIN_OBB_FILE_LIST_INIT_FAIL, ObbHelper.getMainObbFileListInitRet());
        ObbHelper.getInstance().onCreateActivity(activity);
        assertEquals(ObbHelper.MAIN_OBB_FILE_LIST_INIT_PROCESSING, ObbHelper.getMainObbFileListInitRet());
        idle();
        assertEquals(ObbHelper.MAIN_OBB_FILE_LIST_INIT_FAIL, ObbHelper.getMainObbFileListInitRet());
        assertFalse(ObbHelper.isObbExist(true, 3));
    }

    @Test
    public void retriesTenTimesThenFails() {
        ObbHelper.MyLicenseCheckerCallback callback = pendingCheck();
        for (int i = 0; i < 10; i++) {
            callback.dontAllow(Policy.RETRY);
        }
        assertEquals(ObbHelper.MAIN_OBB_FILE_LIST_INIT_PROCESSING, ObbHelper.getMainObbFileListInitRet());
        callback.dontAllow(Policy.RETRY);
        assertEquals(ObbHelper.MAIN_OBB_FILE_LIST_INIT_FAIL, ObbHelper.getMainObbFileListInitRet());
    }

    @Test
    public void anAllowWithoutExpansionFilesOrAnErrorFails() {
        pendingCheck().allow(0);
        assertEquals(ObbHelper.MAIN_OBB_FILE_LIST_INIT_FAIL, ObbHelper.getMainObbFileListInitRet());
        pendingCheck().applicationError(LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED);
        assertEquals(ObbHelper.MAIN_OBB_FILE_LIST_INIT_FAIL, ObbHelper.getMainObbFileListInitRet());
    }

    @Test
    public void aResultArrivingWhileTheListLockIsBusyIsKept() throws Exception {
        ObbHelper.MyLicenseCheckerCallback callback = pendingCheck();
        Field field = ObbHelper.class.getDeclaredField("mainObbFileListLock");
        field.setAccessible(true);
        Lock lock = (Lock) field.get(null);
        CountDownLatch held = new CountDownLatch(1);
        Thread poller = new Thread(() -> {
            lock.lock();
            held.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            lock.unlock();
        });
        poller.start();
        held.await();
        callback.dontAllow(Policy.NOT_LICENSED);
        poller.join();
        assertEquals(ObbHelper.MAIN_OBB_FILE_LIST_INIT_FAIL, ObbHelper.getMainObbFileListInitRet());
    }

    @Test
    public void obbFilesAreNamedAndFoundInSharedStorage() throws Exception {
        assertEquals("main.3.com.renmevia.u1.obb", ObbHelper.getObbFileName(true, 3));
        assertEquals("patch.4.com.renmevia.u1.obb", ObbHelper.getObbFileName(false, 4));
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.renmevia.u1/main.3.com.renmevia.u1.obb");
        assertEquals(obb.getPath(), ObbHelper.getObbPath(true, 3));

        assertFalse(ObbHelper.isObbExistDebug(true, 3));
        obb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(obb)) {
            out.write(new byte[10]);
        }
        assertTrue(ObbHelper.isObbExistDebug(true, 3));
        assertTrue(ObbHelper.isObbExist(true, 3, 10));
        assertFalse(ObbHelper.isObbExist(true, 3, 11));
        assertTrue(obb.exists());
        // Not in the list: no licence answer ever named it.
        assertFalse(ObbHelper.isObbExist(true, 3));

        // Without an activity there is no name, no place and no file.
        ObbHelper.getInstance().onCreateActivity(null);
        assertEquals("", ObbHelper.getObbFileName(true, 3));
        assertEquals("", ObbHelper.getObbPath(true, 3));
        assertFalse(ObbHelper.isObbExist(true, 3, 10));
    }
}
