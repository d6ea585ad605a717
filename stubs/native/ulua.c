/*
 * Stand-in for libulua, the native Lua layer of the Unity game, which is not rebuilt here.
 * UluaUtil.nativeSetContext hands it the activity and its AssetManager; this one takes them and
 * keeps nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_renmevia_gse_UluaUtil_nativeSetContext(JNIEnv *env, jclass clazz, jobject activity, jobject assets)
{
}
