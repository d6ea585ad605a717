/*
 * Decides at game start whether a downloaded a.dat patch is used. OnGameStart first wipes the
 * patch folder when a fixclient.txt marker exists, then compares the patch manifest with the
 * bundled res.man asset. If the patch is newer and its a.dat matches the recorded MD5, a.dat is
 * copied into internal storage and a use_adat marker file is created. That marker is removed from
 * persistentPath at the start of each check and created under realPersistentPath only when the
 * patch passes.
 */
package com.renmevia.gse;

import android.app.Activity;
import android.util.Log;

import java.io.File;

public class ResUpdatorLogic {

    public static final String USE_A_DAT_TXT = "use_adat";
    public static final String FIX_CLIENT_TXT = "fixclient.txt";

    public static void OnGameStart(Activity a)
    {
        // 处理已经安装好的外部资源, 启动游戏之前判断补丁版本是否高于当前安装的版本

        // check and clear
        clearPatchFolderIfNeeded(a);

        // Runs after the clear step, so this check sees the patch folder as left by any requested
        // reset.
        checkExternalCSharpDll(a);
    }

    private static boolean clearPatchFolderIfNeeded(Activity a)
    {
        boolean retVal = true;

        try {
            String filesDir = a.getFilesDir().getAbsolutePath();

            // fixclient.txt is a one-shot request: the marker is removed after the folder so the
            // reset is not repeated on the next start.
            File f = new File(filesDir + "/" + FIX_CLIENT_TXT);

            if (f.exists())
            {
                String patchFolder = filesDir + "/patch/";

                AndroidUtil.deleteDir(patchFolder);

                AndroidUtil.removeFile(filesDir + "/" + FIX_CLIENT_TXT);
            }
        }
        catch (Exception e) {
            retVal = false;
            e.printStackTrace();
        }

        return retVal;
    }

    private static boolean checkExternalCSharpDllForOnePath(Activity a, String persistentPath)
    {
        String patchFolder = persistentPath + "/patch";
        String useADatFile = persistentPath + "/" + USE_A_DAT_TXT;

        // 统一使用内部存储
        String realPersistentPath = "/data/data/" + a.getPackageName() + "/files";

        // 不管怎么样，先删掉
        AndroidUtil.removeFile(useADatFile);

        ResManifest assetResMan = new ResManifest();
        ResManifest patchDllMan = new ResManifest();


        // A manifest that fails to load leaves its valMap empty: no patch manifest means an empty
        // MD5 and no patch, while no res.man leaves version code 0, which the condition below
        // accepts for any patch with an MD5.
        assetResMan.loadFromAssets("res.man", a.getAssets());

        patchDllMan.loadFromFile(patchFolder + "/a.dat.man");

        boolean useExternal = false;

        // 对a.dat这个单文件
        String patchFullMD5 = patchDllMan.getDllMD5();
        if (patchFullMD5.length() > 0 &&
                (patchDllMan.isVersionHigherThan(assetResMan) || assetResMan.verInfo.getVersionCode() == 0L)) {
            Log.d("Red Tides", "found patch adat");

            // check MD5
            FileData aDat = new FileData(patchFolder + "/a.dat");
            // A missing or unreadable a.dat hashes to the empty string, which never equals the
            // non-empty recorded MD5, so it is rejected.
            if (patchFullMD5.equals(aDat.getMD5())) {
                useExternal = true;

                Log.d("Red Tides", "patch adat md5 correct" + " realPersistentPath:" + realPersistentPath + "  persistentPath:" + persistentPath);
                // md5匹配才拷贝
                // 这里要先复制一份到内部存储
                try {
                    AndroidUtil.createFolder(realPersistentPath);
                    AndroidUtil.createFolder(realPersistentPath + "/patch");

                    File f = new File(realPersistentPath + "/" + USE_A_DAT_TXT);
                    aDat.writeToFile(realPersistentPath + "/patch/a.dat");

                    f.createNewFile(); // 快速创建一个空文件,标记从内部读取dat
                    Log.d("Red Tides", "patch adat copy done");
                } catch (Exception e) {
                    Log.e("Red Tides", e.toString());
                    e.printStackTrace();
                }
            }
        } else {
            Log.d("Red Tides", "adat not found or version less");
        }

        return useExternal;
    }

    private static void checkExternalCSharpDll(Activity a)
    {
        // Internal storage only: other apps can write to external storage, so a patch found
        // there could be anyone's code.
        String persistentPath = a.getFilesDir().getAbsolutePath();

        checkExternalCSharpDllForOnePath(a, persistentPath);
    }
}
