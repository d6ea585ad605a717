/*
 * Stand-in for libgssdk, the native SDK layer of the Unity game, which is not rebuilt here.
 * SdkHelper.nativeInit hands it the activity and its AssetManager; this one takes them and keeps
 * nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_renmevia_gssdk_SdkHelper_nativeInit(JNIEnv *env, jclass clazz, jobject activity, jobject assets)
{
}
