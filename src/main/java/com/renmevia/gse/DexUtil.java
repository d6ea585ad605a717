package com.renmevia.gse;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.renmevia.DexDataExchangeInterface;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Util class for Dex
 *
 * Loads dex files from assets and lets callers create objects, call methods
 * and exchange data with the loaded code through reflection.
 */

public class DexUtil {
    private static final String TAG = "DexUtil";

    public static final int CALL_RESULT_SUCCESS = 0;
    public static final int CALL_RESULT_CLASSNOTFOUND = 1;
    public static final int CALL_RESULT_OBJECTNOTFOUND = 2;
    public static final int CALL_RESULT_METHODNOTFOUND = 3;
    public static final int CALL_RESULT_INVOKEEXCEPTION = 4;

    private static final String dexFolder = "Dex";
    public static final String EXTRA_TARGET_INTENT = "extra_target_intent";

    private static Application sApplication = null;
    private static Activity sActivity = null;
    private static ClassLoader dexClassLoader = null;
    private static Map<String, DexClassLoader> dexClassLoaderMap = new HashMap();
    private static Map<String, Class> classMap = new HashMap();
    private static Map<Integer, Object> objectMap = new HashMap();
    private static Map<String, Object> dexDataMap = new HashMap();
    private static Lock dexDataLock = new ReentrantLock();
    private static List<Object> paramList = new ArrayList<Object>();
    private static Object callRet = null;
    private static Exception lastException = null;

    private static DexDataExchange dexDataExchange = new DexDataExchange();
    private static DexInfoReader dexInfoReader = new DexInfoReader();
    public static void init(Application application) {
        sApplication = application;
        // Starts the loader chain at the application loader, so the first dex loaded gets it as
        // parent.
        dexClassLoader = sApplication.getClassLoader();
        dexInfoReader.init(sApplication);
    }

    public static void setActivityContext(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivityContext() {
        return sActivity;
    }

    public static DexContext generateContextWithDex(Context base, AssetManager assetManager, DisplayMetrics displayMetrics, Configuration configuration) {
        DexContext ret = new DexContext(base);

        // Resources are loaded from every dex path loaded so far, in the map's unspecified order.
        String[] paths = new String[dexClassLoaderMap.size()];
        ret.loadResources(assetManager, displayMetrics, configuration, dexClassLoaderMap.keySet().toArray(paths));

        return ret;
    }

    public static ClassLoader getDexClassLoader() {
        return dexClassLoader;
    }

    public static DexDataExchangeInterface getDataExchange() {
        return dexDataExchange;
    }

    public static DexInfoReader getDexInfoReader () {
        return dexInfoReader;
    }

    // dexFileName: the name your dex file want to save in application's dex dir.
    // pathInAssets: the path you dex file located in apk's assets dir. e.g. "my.dex"
    public static boolean loadDexFile(String dexFileName, String pathInAssets) {
        // init must have run first, since sApplication is used here without a check. The asset is
        // copied over any existing file on every call, even when that path is already loaded.
        String dexFilePath = sApplication.getDir(dexFolder, Context.MODE_PRIVATE).getPath() + "/" + dexFileName;
        if(DexUtil.copyFileFromAssets(pathInAssets, dexFilePath)) {
            return DexUtil.loadDex(dexFilePath);
        }
        return false;
    }

    public static void initParams() {
        paramList.clear();
    }

    public static void pushParam(boolean p) {
        paramList.add(Boolean.valueOf(p));
    }

    public static void pushParam(int p) {
        paramList.add(Integer.valueOf(p));
    }

    public static void pushParam(float p) {
        paramList.add(Float.valueOf(p));
    }

    public static void pushParam(double p) {
        paramList.add(Double.valueOf(p));
    }

    public static void pushParam(String p) {
        paramList.add(p);
    }

    public static void pushParam(Object p) {
        paramList.add(p);
    }

    public static void pushNullParam() {
        paramList.add(null);
    }

    public static void pushObjectParam(int objID) {
        // An unknown ID is skipped silently, so the pushed list ends up one value shorter.
        if(objectMap.containsKey(objID)){
            try {
                Object obj = objectMap.get(objID);
                paramList.add(obj);
            }
            catch (Exception e) {
                lastException = e;
                e.printStackTrace();
            }
        }
    }

    public static Object getCallRet() {
        return callRet;
    }

    public static boolean getBooleanRet() {
        return getBoolean(callRet);
    }

    public static int getIntRet() {
        return getInt(callRet);
    }

    public static float getFloatRet() {
        return getFloat(callRet);
    }

    public static double getDoubleRet() {
        return getDouble(callRet);
    }

    public static String getStringRet() {
        return getString(callRet);
    }

    // return object identifier
    public static int getObjectRet() {
        return getObject(callRet);
    }

    public static String getRetType() {
        return getType(callRet);
    }

    /**
     * Returns the object ID of the last recorded exception, registering it as a side effect, or 0
     * if none was recorded.
     */
    public static int getLastException() {
        return getObject(lastException);
    }

    // params is set by pushParam functions
    public static int callStaticMethod(String className, String methodName) {
        // Reset first, so a failed call never leaves the previous result readable.
        callRet = null;
        Class targetClass = getClassFromLoadedDex(className);

        if(null == targetClass) {
            return CALL_RESULT_CLASSNOTFOUND;
        }

        Method targetMethod = getMethodFromClass(targetClass, methodName);
        if(null == targetMethod) {
            return CALL_RESULT_METHODNOTFOUND;
        }

        try {
            if (paramList.isEmpty()) {
                callRet = targetMethod.invoke(null);
            }
            else {
                callRet = targetMethod.invoke(null, paramList.toArray());
            }
            paramList.clear();
        } catch (Exception e) {
            lastException = e;
            Log.e(TAG, "callStaticMethod failed: " + className + "." + methodName);
            e.printStackTrace();
            return CALL_RESULT_INVOKEEXCEPTION;
        }
        return CALL_RESULT_SUCCESS;
    }

    public static int callStaticMethodWithParams(String className, String methodName, Object... params) {
        initParams();
        for(Object p : params) {
            pushParam(p);
        }
        return callStaticMethod(className, methodName);
    }

    // params is set by pushParam functions
    // return the call result.
    public static int callInstanceMethod(int objID, String methodName) {
        callRet = null;
        if(!objectMap.containsKey(objID)) {
            return CALL_RESULT_OBJECTNOTFOUND;
        }

        Object obj = objectMap.get(objID);
        if(null == obj) {
            return CALL_RESULT_OBJECTNOTFOUND;
        }

        Class targetClass = obj.getClass();
        Method targetMethod = getMethodFromClass(targetClass, methodName);
        if(null == targetMethod) {
            return CALL_RESULT_METHODNOTFOUND;
        }

        try {
            if (paramList.isEmpty()) {
                callRet = targetMethod.invoke(obj);
            }
            else {
                callRet = targetMethod.invoke(obj, paramList.toArray());
            }
            paramList.clear();
        } catch (Exception e) {
            lastException = e;
            Log.e(TAG, "callInstanceMethod failed: " + methodName);
            e.printStackTrace();
            return CALL_RESULT_INVOKEEXCEPTION;
        }
        return CALL_RESULT_SUCCESS;
    }

    public static int callInstanceMethodWithParams(int objID, String methodName, Object... params) {
        initParams();
        for(Object p : params) {
            pushParam(p);
        }
        return callInstanceMethod(objID, methodName);
    }

    // params is set by pushParam functions
    public static Object createInstance(String className) {
        Object ret = null;
        try {
            Class targetClass = getClassFromLoadedDex(className);
            if (null != targetClass) {
                if (paramList.isEmpty()) {
                    ret = targetClass.newInstance();
                } else {
                    Constructor targetConstructor = getSimulateConstructorForClass(targetClass);
                    if (null != targetConstructor) {
                        ret = targetConstructor.newInstance(paramList.toArray());
                    }
                }
            }
        } catch (Exception e) {
            lastException = e;
            Log.e(TAG, "createInstance failed: " + className);
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The ID is the object's hash code, and 0 means creation failed. An object with the same hash
     * code as one already stored replaces it in objectMap.
     */
    public static int createObject(String className) {
        try {
            Object ret = createInstance(className);
            if (null != ret) {
                int objID = ret.hashCode();
                objectMap.put(objID, ret);
                return objID;
            }
        }catch (Exception e) {
            lastException = e;
            Log.e(TAG, "createObject failed: " + className);
            e.printStackTrace();
        }

        return 0;
    }

    public static void releaseObject(int objID) {
        if(objectMap.containsKey(objID)) {
            objectMap.remove(objID);
        }
    }

    /**
     * Andoid data exchange functions. This map is used to exchange data between dex and dex reader.
     * Dex can save data in this map by simple call setData
     * Dex reader can get data in this map by simple call getData
     * This map can be clear by call clearData
     *
     */

    public static void clearData () {
        dexDataLock.lock();
        dexDataMap.clear();
        dexDataLock.unlock();
    }

    // will replace data if the key already exist.
    public static void setData (String key, Object val) {
        dexDataLock.lock();
        dexDataMap.put(key, val);
        dexDataLock.unlock();
    }

    /**
     * Returns null both for an absent key and for a key stored with null.
     */
    public static Object getData (String key) {
        dexDataLock.lock();
        Object ret = dexDataMap.get(key);
        dexDataLock.unlock();
        return ret;
    }

    /**
     * Each typed getter returns its default (false, 0 or "") when the key is absent or the stored
     * value has the wrong type. The lock is held for the whole check and read.
     */
    public static boolean getBooleanData(String key) {
        boolean ret = false;
        dexDataLock.lock();
        if (dexDataMap.containsKey(key)) {
            ret = getBoolean(dexDataMap.get(key));
        }
        dexDataLock.unlock();
        return ret;
    }

    public static int getIntData(String key) {
        int ret = 0;
        dexDataLock.lock();
        if (dexDataMap.containsKey(key)) {
            ret = getInt(dexDataMap.get(key));
        }
        dexDataLock.unlock();
        return ret;
    }

    public static float getFloatData(String key) {
        float ret = 0;
        dexDataLock.lock();
        if (dexDataMap.containsKey(key)) {
            ret = getFloat(dexDataMap.get(key));
        }
        dexDataLock.unlock();
        return ret;
    }

    public static double getDoubleData(String key) {
        double ret = 0;
        dexDataLock.lock();
        if (dexDataMap.containsKey(key)) {
            ret = getDouble(dexDataMap.get(key));
        }
        dexDataLock.unlock();
        return ret;
    }

    public static String getStringData(String key) {
        String ret = "";
        dexDataLock.lock();
        if (dexDataMap.containsKey(key)) {
            ret = getString(dexDataMap.get(key));
        }
        dexDataLock.unlock();
        return ret;
    }

    public static int getObjectData(String key) {
        int ret = 0;
        dexDataLock.lock();
        if (dexDataMap.containsKey(key)) {
            ret = getObject(dexDataMap.get(key));
        }
        dexDataLock.unlock();
        return ret;
    }

    public static String getDataType (String key) {
        String ret = "";
        dexDataLock.lock();
        if (dexDataMap.containsKey(key)) {
            ret = getType(dexDataMap.get(key));
        }
        dexDataLock.unlock();
        return ret;
    }

    @Nullable
    public static Class getClassFromLoadedDex(String className)
    {
        Class ret = null;
        if(classMap.containsKey(className))
        {
            ret = classMap.get(className);
        }
        else
        {
            // The application loader is tried first, then each dex loader in map order, which is
            // unspecified. Found classes are cached by name, misses are not. lastException may
            // keep a ClassNotFoundException even when a later loader finds the class.
            try {
                ret = sApplication.getClassLoader().loadClass(className);
            } catch (ClassNotFoundException ex) {
                lastException = ex;
                Log.i(TAG, "getClassFromLoadedDex. class " + className + " is not in main package");
            }

            if(null == ret)
            {
                for (Map.Entry<String, DexClassLoader> e : dexClassLoaderMap.entrySet())
                {
                    try {
                        ret = e.getValue().loadClass(className);
                    } catch (ClassNotFoundException ex) {
                        lastException = ex;
                        Log.i(TAG, "getClassFromLoadedDex. class " + className + " is not in package " + e.getKey());
                    }
                    if(null != ret)
                    {
                        break;
                    }
                }
            }

            if (null != ret) {
                classMap.put(className, ret);
            }
        }

        return ret;

    }

    private static boolean loadDex(String dexFilePath) {
        // Loading is keyed by file path, so loading the same path again returns true without
        // creating another loader or repeating the hooks.
        if(dexClassLoaderMap.containsKey(dexFilePath)) {
            return true;
        }
        File file = new File(dexFilePath);
        if (!file.exists()) {
            return false;
        }

        if (null != sApplication) {
            // Optimized output goes into the same private folder that holds the copied dex files.
            String dexOutputDir = sApplication.getDir(dexFolder, Context.MODE_PRIVATE).getPath();
            String libPath = sApplication.getApplicationInfo().nativeLibraryDir;
            if(null == dexClassLoader) {
                dexClassLoader = sApplication.getClassLoader();
            }
            // Each new loader takes the previous newest loader as parent, so loaders form a chain
            // back to the application loader. Classes from earlier dex files and the app stay
            // visible to code in later ones. dexClassLoader always ends up pointing at the newest
            // loader.
            DexClassLoader newLoader = new DexClassLoader(dexFilePath, dexOutputDir, libPath, dexClassLoader);
            dexClassLoaderMap.put(dexFilePath, newLoader);
            dexClassLoader = newLoader;

            // These run after every successful load. The LoadedApk class loader is re-pointed to
            // the newest loader each time, while the Instrumentation and mH callback replacements
            // are guarded by flags and happen only once.
            hookActivityThread();
            hookActivityManagerNative();
            hookPackageManager();

            dexInfoReader.loadManifestFromApk(sApplication, dexFilePath);
            return true;
        }

        return false;
    }

    private static boolean copyFileFromAssets(String resPath, String desPath)
    {
        boolean ret = false;
        if(null != sApplication) {
            try {
                List fileNames= Arrays.asList(sApplication.getAssets().list(""));
                // Only names at the top level of assets are listed, so a path inside a subfolder
                // is not found and the copy returns false.
                if(fileNames.contains(resPath)) {
                    //create input stream to read file from assets
                    InputStream iStream = sApplication.getAssets().open(resPath);

                    //read data in bytes to data buffer.
                    int length = iStream.available();
                    byte dataArr[] = new byte[length];
                    iStream.read(dataArr);

                    //close the stream
                    iStream.close();

                    //store the data into file
                    FileOutputStream fstream = new FileOutputStream(new File(desPath));
                    fstream.write(dataArr,0,length);
                    fstream.flush();
                    fstream.close();

                    ret = true;
                }
            } catch (IOException  e) {
                lastException = e;
                e.printStackTrace();
                Log.e(TAG, "exception in copyDex: " + resPath + " to " + desPath);
            }
        }
        return ret;
    }

    private static boolean mInstrumentationHooked = false;
    private static boolean mActivityThreadHandlerHooked = false;
    private static void hookActivityThread() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
            currentActivityThreadMethod.setAccessible(true);
            Object currentActivityThread = currentActivityThreadMethod.invoke(null);
            String packageName = sApplication.getPackageName();
            Field packageField=activityThreadClass.getDeclaredField("mPackages");
            packageField.setAccessible(true);
            Map mPackages = (Map)packageField.get(currentActivityThread);
            // From API 19 on, mPackages maps the package name to a WeakReference of its LoadedApk.
            // Swapping its mClassLoader makes the framework resolve the app's classes through the
            // dex loader chain. Below API 19 the loader is not swapped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WeakReference wr = (WeakReference) mPackages.get(packageName);
                Object loadedApk = wr.get();

                Class loadedApk_class = Class.forName("android.app.LoadedApk");
                Field mClassLoaderField = loadedApk_class.getDeclaredField("mClassLoader");
                mClassLoaderField.setAccessible(true);
                ClassLoader originLoader = (ClassLoader) mClassLoaderField.get(loadedApk);
                mClassLoaderField.set(loadedApk, dexClassLoader);
                // Read back only for the log line, to show the swap took effect.
                ClassLoader newLoader = (ClassLoader) mClassLoaderField.get(loadedApk);

                Log.i(TAG, "hackActivityLoader. originLoader = " + originLoader + ", newLoader = " + newLoader);
            }

            // The original Instrumentation is handed to the wrapper, and the flag keeps a later
            // load from wrapping the wrapper.
            if(!mInstrumentationHooked) {
                Field mInstrumentationField = activityThreadClass.getDeclaredField("mInstrumentation");
                mInstrumentationField.setAccessible(true);
                Instrumentation baseInstrumentation = (Instrumentation) mInstrumentationField.get(currentActivityThread);
                Instrumentation hookInstrumentation = new DexInstrumentation(baseInstrumentation);
                mInstrumentationField.set(currentActivityThread, hookInstrumentation);
                mInstrumentationHooked = true;
            }

            if(!mActivityThreadHandlerHooked) {
                Field mHField = activityThreadClass.getDeclaredField("mH");
                mHField.setAccessible(true);
                Handler mH = (Handler)mHField.get(currentActivityThread);
                // mCallback is a private field of Handler and is set directly, so any callback
                // already on mH is replaced.
                Field mCallBackField = Handler.class.getDeclaredField("mCallback");
                mCallBackField.setAccessible(true);
                mCallBackField.set(mH, new DexActivityThreadCallback(mH));
                mActivityThreadHandlerHooked = true;
            }
        } catch (Exception e) {
            lastException = e;
            e.printStackTrace();
        }
    }

    private static void hookActivityManagerNative() {
        try {
            Class activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
            // If this field or class does not exist, reflection throws and the catch below leaves
            // the activity manager untouched.
            Field gDefaultField = activityManagerNativeClass.getDeclaredField("gDefault");
            if (null != gDefaultField) {
                gDefaultField.setAccessible(true);
                Object gDefault = gDefaultField.get(null);

                if (null != gDefault) {
                    Class singleton_class = Class.forName("android.util.Singleton");
                    Field mInstanceField = singleton_class.getDeclaredField("mInstance");
                    if (null != mInstanceField) {
                        mInstanceField.setAccessible(true);
                        Object rawIActivityManager = mInstanceField.get(gDefault);
                        if (null != rawIActivityManager) {
                            Class iActivityManagerInterface = Class.forName("android.app.IActivityManager");
                            // The proxy implements IActivityManager and sends every call to the
                            // handler, which is given the instance it replaces. There is no flag
                            // here, so each load wraps whatever instance is installed at that
                            // moment.
                            Object proxy = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                                    new Class<?>[]{iActivityManagerInterface}, new DexActivityManagerHandler(rawIActivityManager));
                            if (null != rawIActivityManager) {
                                mInstanceField.set(gDefault, proxy);
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            lastException = e;
            e.printStackTrace();
        }
    }

    private static void hookPackageManager()
    {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
            Object currentActivityThread = currentActivityThreadMethod.invoke(null);
            Field sPackageManagerField = activityThreadClass.getDeclaredField("sPackageManager");
            sPackageManagerField.setAccessible(true);
            // sPackageManager is static, so the instance argument to get and set is ignored.
            Object sPackageManager = sPackageManagerField.get(currentActivityThread);

            Class clazz = Class.forName("android.content.pm.IPackageManager");
            Object proxy = Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] {clazz}, new DexPackageManagerHandler(sPackageManager));
            sPackageManagerField.set(currentActivityThread, proxy);

            // The PackageManager already handed out keeps its own reference in mPM. Replacing only
            // the static field would not reach it, so the same proxy is installed in both places.
            PackageManager packageManager = sApplication.getPackageManager();
            Field mPmField = packageManager.getClass().getDeclaredField("mPM");
            mPmField.setAccessible(true);
            mPmField.set(packageManager, proxy);
        } catch (Exception e) {
            lastException = e;
            e.printStackTrace();
        }
    }

    // 0 exact match, 1 match after conversion, -1 not match
    private static int checkParam(Class candidateParamClass, Object realParam) {
        int ret = -1;
        if(null == candidateParamClass) {
            return ret;
        }

        Class realParamClass = null == realParam ? null : realParam.getClass();
        if(null == realParam) {
            if(!candidateParamClass.isPrimitive()) {
                ret = 0;
            }
        }
        else if(candidateParamClass.isInstance(realParam)) {
            ret = 0;
        }
        else if(candidateParamClass == realParamClass) {
            ret = 0;
        }
        else if(realParamClass == Boolean.class && candidateParamClass == boolean.class) {
            ret = 0;
        }
        else if((realParamClass == Double.class && candidateParamClass == double.class) ||
                (realParamClass == Float.class  && candidateParamClass == float.class) ||
                (realParamClass == Integer.class && candidateParamClass == int.class)) {
            ret = 0;
        }
        else if(realParamClass == Double.class || realParamClass == double.class) {
            if(candidateParamClass == Float.class || candidateParamClass == float.class) {
                ret = 1;
            }
            else if(candidateParamClass == Integer.class || candidateParamClass == int.class ||
                    candidateParamClass == Long.class || candidateParamClass == long.class ||
                    candidateParamClass == Short.class || candidateParamClass == short.class) {
                double val = (Double)realParam;
                if(Math.abs(val-Math.round(val)) < 0.000001f) {
                    ret = 1;
                }
            }
        }
        else {
            Class[] interfaces = realParamClass.getInterfaces();
            for(Class oneInterface : interfaces) {
                if(oneInterface == candidateParamClass) {
                    ret = 0;
                    break;
                }
            }
        }

        return ret;
    }
    // -1 not match
    private static int checkParams(Class[] paramClasses) {
        int ret = -1;
        if(paramClasses.length > paramList.size()) {
            return ret;
        }

        ret = 0;
        for(int i = 0; i < paramClasses.length; ++i) {
            int checkResult = checkParam(paramClasses[i], paramList.get(i));
            if(checkResult == 1) {
                ++ret;
            }
            else if(checkResult == -1) {
                return -1;
            }
        }
        return ret;
    }

    /**
     * Rewrites paramList in place to the chosen types. A Double becomes a float, or is rounded for
     * int, long and short, so 2.9999999 becomes 3. Pushed values beyond the parameter count are
     * dropped.
     */
    private static void updateParams(Class[] paramClasses) {
        try {
            for (int i = 0; i < paramClasses.length; ++i) {
                if (paramClasses[i] == Float.class || paramClasses[i] == float.class) {
                    Class realParamClass = paramList.get(i).getClass();
                    if (realParamClass != Float.class && realParamClass != float.class) {
                        double val = (Double) paramList.get(i);
                        paramList.set(i, (float) val);
                    }
                } else if (paramClasses[i] == Integer.class || paramClasses[i] == int.class) {
                    Class realParamClass = paramList.get(i).getClass();
                    if (realParamClass != Integer.class && realParamClass != int.class) {
                        double val = (Double) paramList.get(i);
                        paramList.set(i, (int) Math.round(val));
                    }
                } else if (paramClasses[i] == Long.class || paramClasses[i] == long.class) {
                    Class realParamClass = paramList.get(i).getClass();
                    if (realParamClass != Long.class && realParamClass != long.class) {
                        double val = (Double) paramList.get(i);
                        paramList.set(i, Math.round(val));
                    }
                } else if (paramClasses[i] == Short.class || paramClasses[i] == short.class) {
                    Class realParamClass = paramList.get(i).getClass();
                    if (realParamClass != Short.class && realParamClass != short.class) {
                        double val = (Double) paramList.get(i);
                        paramList.set(i, (short) Math.round(val));
                    }
                }
            }
            if(paramClasses.length < paramList.size()) {
                paramList = paramList.subList(0, paramClasses.length);
            }
        }catch (Exception e) {
            lastException = e;
            e.printStackTrace();
        }
    }

    @Nullable
    private static Constructor getSimulateConstructorForClass(Class clazz) {
        Constructor targetConstructor = null;
        try {
            int simulateCount = -1;
            int lastSimulateCount = -1;
            Constructor[] constructors = clazz.getDeclaredConstructors();
            for (Constructor constructor : constructors) {
                Class[] paramClasses = constructor.getParameterTypes();

                simulateCount = checkParams(paramClasses);
                // The lowest conversion count wins, and on a tie the first candidate found is
                // kept. The list is converted whenever a better candidate appears, so later
                // candidates are scored against the converted values.
                if (-1 != simulateCount && (-1 == lastSimulateCount || simulateCount < lastSimulateCount)) {
                    lastSimulateCount = simulateCount;
                    targetConstructor = constructor;
                    updateParams(paramClasses);
                }
            }
        }catch (Exception e) {
            lastException = e;
            e.printStackTrace();
            Log.e(TAG, "exception in getSimulateConstructorForClass: " + clazz.getName());
        }

        if(null == targetConstructor) {
            Log.i(TAG, "getSimulateConstructorForClass. found nothing for" + clazz.getName());
        }

        return targetConstructor;
    }

    @Nullable
    private static Method getSimulateMethodFromClass(Class clazz, String methodName) {
        Method targetMethod = null;
        try {
            int simulateCount = -1;
            int lastSimulateCount = -1;
            Method[] methods = clazz.getMethods();
            for (Method method : methods) {
                String tempMethodName = method.getName();
                if (tempMethodName.compareTo(methodName) == 0) {
                    Class[] paramClasses = method.getParameterTypes();
                    simulateCount = checkParams(paramClasses);
                    // Same selection rule as for constructors. Only public methods, including
                    // inherited ones, are considered.
                    if (-1 != simulateCount && (-1 == lastSimulateCount || simulateCount < lastSimulateCount)) {
                        lastSimulateCount = simulateCount;
                        targetMethod = method;
                        updateParams(paramClasses);
                    }
                }
            }
        }catch (Exception e) {
            lastException = e;
            e.printStackTrace();
            Log.e(TAG, "exception in getSimulateMethodFromClass: " + clazz.getName());
        }

        if(null == targetMethod) {
            Log.i(TAG, "getSimulateMethodFromClass. found nothing for method " + methodName + " in class " + clazz.getName());
        }

        return targetMethod;
    }

    @Nullable
    private static Method getMethodFromClass(Class clazz, String methodName) {
        Method targetMethod = null;
        try {
            // The exact lookup uses the runtime classes of the pushed values, which are always
            // boxed or reference types. A method with primitive parameters therefore only matches
            // through the fallback. A null value throws here and also leads to the fallback.
            if (paramList.isEmpty()) {
                targetMethod = clazz.getMethod(methodName);
            } else {
                Class[] paramClasses = new Class[paramList.size()];
                for (int i = 0; i < paramList.size(); ++i) {
                    paramClasses[i] = paramList.get(i).getClass();
                }

                targetMethod = clazz.getMethod(methodName, paramClasses);
            }
        } catch (Exception e) {
            lastException = e;
            Log.i(TAG, "getMethodFromClass: " + clazz.getName() + " same param method not found, find simulate");
        }

        if(null == targetMethod) {
            targetMethod = getSimulateMethodFromClass(clazz, methodName);
        }

        return targetMethod;
    }


    /**
     * Only a Boolean is accepted. Anything else, including null, gives false and sets
     * lastException.
     */
    private static boolean getBoolean(Object obj)
    {
        boolean ret = false;
        try {
            Boolean b = Boolean.class.cast(obj);
            ret = b.booleanValue();
        } catch (Exception e) {
            lastException = e;
            e.printStackTrace();
        }
        return ret;

    }

    /**
     * Any Number is accepted and narrowed with intValue, so 2.9 gives 2. Anything else, including
     * null, gives 0 and sets lastException.
     */
    private static int getInt(Object obj)
    {
        int ret = 0;
        try {
            Number num = Number.class.cast(obj);
            ret = num.intValue();
        } catch (Exception e) {
            lastException = e;
            e.printStackTrace();
        }
        return ret;
    }

    private static float getFloat(Object obj)
    {
        float ret = 0;
        try {
            Number num = Number.class.cast(obj);
            ret = num.floatValue();
        } catch (Exception e) {
            lastException = e;
            e.printStackTrace();
        }
        return ret;
    }

    private static double getDouble(Object obj)
    {
        double ret = 0;
        try {
            Number num = Number.class.cast(obj);
            ret = num.doubleValue();
        } catch (Exception e) {
            lastException = e;
            e.printStackTrace();
        }
        return ret;
    }

    @Nullable
    private static String getString(Object obj)
    {
        // Null input throws inside the try, so the result is "" rather than null.
        String ret = "";
        try {
            ret= obj.toString();
        } catch (Exception e) {
            lastException = e;
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Registers the object under its hash code so later calls can refer to it by ID. Entries stay
     * until releaseObject, and null gives 0 without registering anything.
     */
    private static int getObject(Object obj)
    {
        int ret = 0;
        if(null != obj)
        {
            ret = obj.hashCode();
            objectMap.put(ret, obj);
        }
        return ret;
    }

    private static String getType(Object obj)
    {
        String ret = "";
        if(null != obj)
        {
            ret = obj.getClass().getName();
        }
        return ret;
    }
}
