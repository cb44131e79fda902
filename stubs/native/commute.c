/*
 * Stand-in for libcommute, the native game, which this repository does not hold. It exports only
 * the JNI call that MainActivity makes. The real call sets up Crashlytics' native crash
 * reporting; this one leaves a breadcrumb that it ran.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_jalnomex_commute_MainActivity_jniCrashlyticsInit(JNIEnv *env, jobject activity)
{
    jclass logHelper = (*env)->FindClass(env, "com/jalnomex/commute/LogHelper");
    jmethodID breadcrumb = (*env)->GetStaticMethodID(env, logHelper, "breadcrumb", "(Ljava/lang/String;)V");
    jstring message = (*env)->NewStringUTF(env, "libcommute stand-in: jniCrashlyticsInit");
    (*env)->CallStaticVoidMethod(env, logHelper, breadcrumb, message);
}
