/*
 * Tracks which APK expansion (obb) files are present, by running a license check through the Play
 * licensing library's APKExpansionPolicy and recording each file the policy lists that exists on
 * disk with the listed size. onCreateActivity stores the activity and calls initObbFilelist, which
 * marks the state as processing and starts checkAccess. MyLicenseCheckerCallback later fills
 * mainObbFileList and sets mainObbFileListInitRet to success or fail. Callers poll
 * getMainObbFileListInitRet and isObbExist, which read that shared static state under the same
 * lock; getObbPath and getObbFileName return an empty string until an activity has been stored.
 */
package com.renmevia.obbImpl;

import android.app.Activity;
import android.util.Log;

import com.renmevia.DexDataExchangeInterface;
import com.renmevia.DexPluginHelperInterface;
import com.renmevia.gssdk.SdkHelper;
import com.renmevia.u1.R;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * getInstance hands out one instance to the plugin host, but all obb state is static; init and
 * onCreateActivity are the only instance methods with bodies.
 */
public class ObbHelper
    implements DexPluginHelperInterface
{
    private static final String TAG = "ObbHelper";

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static ObbHelper s_inst = new ObbHelper();

    /**
     * Set by onCreateActivity and used as the Context for name, path and file lookups and for the
     * license check; while it is null, the guarded helpers fall back to false or an empty string.
     */
    private static Activity mainActivity = null;

    // 已确认存在的obb文件列表
    private static List<String> mainObbFileList = new ArrayList<String>();
    /**
     * Guards mainObbFileList and mainObbFileListInitRet. The getters use tryLock, so a caller that
     * finds the lock busy gets a fallback value instead of blocking; the check and its callback
     * wait for the lock, so no result is lost.
     */
    private static Lock mainObbFileListLock = new ReentrantLock();

    // 0,not processing， 1,processing， 2, success, 3 fail
    static final int MAIN_OBB_FILE_LIST_INIT_NOT_PROCESSING = 0;
    static final int MAIN_OBB_FILE_LIST_INIT_PROCESSING = 1;
    static final int MAIN_OBB_FILE_LIST_INIT_SUCCESS = 2;
    static final int MAIN_OBB_FILE_LIST_INIT_FAIL = 3;
    /**
     * Written only while holding mainObbFileListLock: initObbFilelist sets PROCESSING, and the
     * callback later sets SUCCESS or FAIL. Nothing in this class sets it back to NOT_PROCESSING.
     */
    private static int mainObbFileListInitRet = MAIN_OBB_FILE_LIST_INIT_NOT_PROCESSING;

    private DexDataExchangeInterface dataExchange = null;

    // 返回单例
    public static DexPluginHelperInterface getInstance() {
        return s_inst;
    }

    /**
     * A busy lock reports PROCESSING, so a poll that overlaps the callback's list update is told
     * to wait instead of reading a half-built list. tryLock also succeeds on a thread that already
     * holds the lock, because it is reentrant.
     */
    public static int getMainObbFileListInitRet()
    {
        if (!mainObbFileListLock.tryLock())
        {
            return MAIN_OBB_FILE_LIST_INIT_PROCESSING;
        }
        int tmp = mainObbFileListInitRet;
        mainObbFileListLock.unlock();
        return tmp;
    }

    // 按文件名和大小判断obb文件是否存在
    public static boolean isObbExist(boolean isMain, int version, long minsize)
    {
        // Checks the disk directly rather than the recorded list, requiring the file to have size
        // minsize; the false argument tells Helpers.doesFileExist not to delete a file whose size
        // differs.
        if (mainActivity != null)
        {
            return Helpers.doesFileExist(mainActivity, getObbFileName(isMain, version), minsize, false);
        }
        else
        {
            return false;
        }
    }
    // 判断文件是否存在
    public static boolean isObbExist(boolean isMain, int version)
    {
        // A busy lock yields false, the same answer as an absent file; the list is complete only
        // once getMainObbFileListInitRet reports SUCCESS.
        if (!mainObbFileListLock.tryLock())
        {
            return false;
        }

        String obbName = getObbFileName(isMain, version);

        Log.i(TAG, "isObbExist. " + obbName);
        // Matches bare file names, because the callback stores the names returned by the policy,
        // not full paths.
        boolean ret = mainObbFileList.contains(obbName);

        mainObbFileListLock.unlock();

        return ret;
    }

    // 判断文件绝对路径是否存在
    public static boolean isObbExistDebug(boolean isMain, int version)
    {
        String obbName = getObbFileName(isMain, version);
        Log.i(TAG, "isObbExistDebug. " + obbName);
        // Skips both the lock and the recorded list, and checks only that something exists at the
        // generated save path, whatever its size.
        return (new File(Helpers.generateSaveFileName(mainActivity, obbName))).exists();
    }

    // 获取obb绝对路径 主包 补丁包都通用
    public static String getObbPath(boolean isMain, int version)
    {
        // generateSaveFileName joins this package's expansion-file directory with the derived name
        // to give an absolute path; with no activity stored, the empty string means no path is
        // known.
        if (mainActivity != null)
        {
            return Helpers.generateSaveFileName(mainActivity, getObbFileName(isMain, version));
        }
        else
        {
            return "";
        }

    }
    
    public static String getObbFileName(boolean isMain, int version)
    {
        if (mainActivity != null)
        {
            // The library builds the name from the main/patch flag, the version and the package
            // name, so isMain true with version 5 gives main.5.<package>.obb and false gives
            // patch.5.<package>.obb.
            return Helpers.getExpansionAPKFileName (mainActivity, isMain, version);
        }
        else
        {
            return "";
        }
    }

    // 发起许可证检查，结果通过回调异步写入
    public static void initObbFilelist()
    {
        // The key is read from a string resource and handed to LicenseChecker to verify the signed
        // license response.
        String BASE64_PUBLIC_KEY = mainActivity.getString(R.string.base64_encoded_public_key);
        // 随机生成的混淆用盐
        byte[] SALT = new byte[20];
        new Random().nextBytes(SALT);

        // 首先判断apk策略
        APKExpansionPolicy aep = new APKExpansionPolicy(mainActivity,
                new AESObfuscator(SALT, mainActivity.getPackageName(), SdkHelper
                        .getUDID()));
        // 重置连接策略，这样每次连接都会请求最新网络数据
        aep.resetPolicy();
        // The callback keeps a reference to this checker so it can call checkAccess again when the
        // answer is RETRY.
        LicenseChecker checker = new LicenseChecker(mainActivity, aep,
                BASE64_PUBLIC_KEY);
        LicenseCheckerCallback checkCb = new MyLicenseCheckerCallback(aep, checker);

        // 标记为处理中
        // Marked before the check starts, so that an early result is not overwritten.
        mainObbFileListLock.lock();
        mainObbFileListInitRet = MAIN_OBB_FILE_LIST_INIT_PROCESSING;
        mainObbFileListLock.unlock();

        // Returns without waiting; the outcome arrives later through one of the callback's
        // methods, possibly on another thread, which is why every write to the shared state takes
        // the lock.
        checker.checkAccess(checkCb);
    }

    /**
     * Turns the license answer into the shared obb state. allow records the listed files and sets
     * SUCCESS, or sets FAIL when the policy lists none. dontAllow sets FAIL except on RETRY, which
     * re-runs the check. applicationError always sets FAIL.
     */
    static class MyLicenseCheckerCallback 
        implements LicenseCheckerCallback
    {
        /**
         * Static, so all callback instances share one count. It goes back to zero when allow
         * completes without an exception, and on NOT_LICENSED or any other non-RETRY denial.
         */
        static int currRetryCount = 0;
        APKExpansionPolicy aep = null;
        LicenseChecker checker = null;
        /**
         * The count is raised before it is compared, so the check is repeated at most 10 times:
         * RETRY answers 1 through 10 each start another check, and the 11th in a row sets FAIL.
         */
        final int RETRY_COUNT_MAX = 10;
        
        MyLicenseCheckerCallback( APKExpansionPolicy aep, LicenseChecker checker )
        {
            this.aep = aep;
            this.checker = checker;
        }

        @Override
        public void allow(int arg0) {
            Log.i(TAG, "check APKExpansionPolicy license allowed: " + arg0);

            try
            {
                // The policy holds the expansion file entries from the server response; a count of
                // zero is reported as FAIL in the else branch.
                int count = aep.getExpansionURLCount();
                Log.i(TAG, "getExpansionURLCount: " + count);

                if (count > 0)
                {
                    // 获取锁
                    mainObbFileListLock.lock();

                    // The lock stays held across the whole loop, including the disk checks, so
                    // pollers see PROCESSING until the list is complete and the state has been
                    // set.
                    for (int i = 0; i < count; i++) {

                        // 文件名
                        String currentFileName = aep.getExpansionFileName(i);
                        // An entry without a file name is skipped and never recorded.
                        if (null == currentFileName) {
                            continue;
                        }

                        // 文件大小
                        long fileSize = aep.getExpansionFileSize(i);

                        // check that file exists
                        if (!Helpers.doesFileExist(mainActivity, currentFileName,
                                fileSize, false)) {
                            // A file that is missing, or whose size differs from the policy's
                            // value, is logged and left out of the list; the false argument keeps
                            // it on disk.
                            Log.i(TAG, "obb file not exist: " + currentFileName);
                            continue;
                        }

                        // URL
                        aep.getExpansionURL(i);

                        mainObbFileList.add( currentFileName );
                        Log.i(TAG, "add obb file list: " + currentFileName);
                    }

                    // SUCCESS is set even if every entry was skipped. It means the check listed at
                    // least one entry, not that any file is present; isObbExist tells which ones
                    // were found.
                    mainObbFileListInitRet = MAIN_OBB_FILE_LIST_INIT_SUCCESS;
                    mainObbFileListLock.unlock();
                }
                else
                {
                    // A licensed answer that lists no expansion files is still reported as FAIL.
                    mainObbFileListLock.lock();
                    mainObbFileListInitRet = MAIN_OBB_FILE_LIST_INIT_FAIL;
                    mainObbFileListLock.unlock();
                }

                currRetryCount = 0;
            }
            catch (Exception e) 
            {
                // An exception is only printed, so this call does not move mainObbFileListInitRet
                // to SUCCESS or FAIL and does not reset the retry count.
                e.printStackTrace();
            }
        }

        @Override
        public void dontAllow(int arg0) {

            // NOT_LICENSED ends this check: FAIL is set and the retry count is cleared.
            if (arg0 == Policy.NOT_LICENSED) {
                Log.i(TAG, "check APKExpansionPolicy license not allowed: Policy.NOT_LICENSED");

                mainObbFileListLock.lock();
                mainObbFileListInitRet = MAIN_OBB_FILE_LIST_INIT_FAIL;
                mainObbFileListLock.unlock();
                // 当前设备没有权限访问APK扩展文件, 或者该app没有在google play发布.

                currRetryCount = 0;
            } else if (arg0 == Policy.RETRY) {
                Log.i(TAG, "check APKExpansionPolicy license not allowed: Policy.RETRY");

                // 暂时无法检查APK扩展授权，重试
                currRetryCount++;
                if (currRetryCount > RETRY_COUNT_MAX)
                {
                    mainObbFileListLock.lock();
                    mainObbFileListInitRet = MAIN_OBB_FILE_LIST_INIT_FAIL;
                    mainObbFileListLock.unlock();
                }
                else
                {
                    // Re-runs the check on the same checker with this callback, so the shared
                    // count keeps rising until a non-RETRY answer arrives or the limit is reached.
                    checker.checkAccess(this);
                }                
            } else {
                // Any other denial code is handled the same way as NOT_LICENSED.
                Log.i(TAG, "check APKExpansionPolicy license not allowed: " + arg0);

                mainObbFileListLock.lock();
                mainObbFileListInitRet = MAIN_OBB_FILE_LIST_INIT_FAIL;
                mainObbFileListLock.unlock();

                currRetryCount = 0;
            }
        }

        @Override
        public void applicationError(int error) {
            // 当请求程序处理许可证检查由于某种原因不能完成时被调用。
            if (error == LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME) 
            {
                Log.e(TAG, "check APKExpansionPolicy license error: ERROR_INVALID_PACKAGE_NAME");
            }
            else if (error == LicenseCheckerCallback.ERROR_NON_MATCHING_UID)
            {
                Log.e(TAG, "check APKExpansionPolicy license error: ERROR_NON_MATCHING_UID");
            }
            else if (error == LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED)
            {
                Log.e(TAG, "check APKExpansionPolicy license error: ERROR_NOT_MARKET_MANAGED");
            }
            else if (error == LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS)
            {
                Log.e(TAG, "check APKExpansionPolicy license error: ERROR_CHECK_IN_PROGRESS");
            }
            else if (error == LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY)
            {
                Log.e(TAG, "check APKExpansionPolicy license error: ERROR_INVALID_PUBLIC_KEY");
            }
            else if (error == LicenseCheckerCallback.ERROR_MISSING_PERMISSION)
            {
                Log.e(TAG, "check APKExpansionPolicy license error: ERROR_MISSING_PERMISSION");
            }
            else
            {
                Log.e(TAG, "check APKExpansionPolicy license error: " + error);
            }

            // Every branch above only chooses the log text and ends here in FAIL; unlike
            // dontAllow, this method leaves the retry count as it was.
            mainObbFileListLock.lock();
            mainObbFileListInitRet = MAIN_OBB_FILE_LIST_INIT_FAIL;
            mainObbFileListLock.unlock();
        }
    }

    @Override
    public void init( DexDataExchangeInterface de ) {
        dataExchange = de;
    }

    /**
     * The application hooks and most activity hooks do nothing; the obb state depends only on
     * onCreateActivity.
     */
    @Override
    public void onCreateApplication( Object app ) {
    }

    @Override
    public void onApplicationAttachBaseContext( Object app ) {
    }

    @Override
    public void onCreateActivity( Object act ) {
        // The host passes the activity as Object, so a non-Activity argument fails the cast with
        // ClassCastException. A null argument leaves mainActivity null and skips the check, and
        // each later non-null call starts a new check.
        mainActivity = (Activity)act;
        if (mainActivity != null)
        {
            initObbFilelist();
        }
    }

    @Override
    public void onStartActivity( Object act ) {
    }

    @Override
    public void onRestartActivity( Object act ) {
    }

    @Override
    public void onPauseActivity( Object act ) {
    }

    @Override
    public void onResumeActivity( Object act ) {
    }

    @Override
    public void onStopActivity( Object act ) {
    }

    @Override
    public void onDestroyActivity( Object act ) {
    }

    @Override
    public void onNewIntent( Object intent ) {
    }

    @Override
    public void onActivityResult( int request, int result, Object data ) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onConfigurationChanged( Object newConfig ) {
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
    }
}
