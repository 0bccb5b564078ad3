/*
 * Stand-in for the native HDR entry points of the SDK's image library (libarvbmg). Each one hands
 * its arguments to the Java stand-in com.melsatra.arvbmg.hdr.HdrEngine, which does the merge.
 */
#include <jni.h>

static jclass engine(JNIEnv *env) {
    return (*env)->FindClass(env, "com/melsatra/arvbmg/hdr/HdrEngine");
}

JNIEXPORT jboolean JNICALL Java_com_melsatra_arvbmg_hdr_Hdr_nativeHdr(JNIEnv *env, jobject self, jstring brackets,
        jstring output, jstring exif, jstring cache, jboolean onlyAligned) {
    jclass c = engine(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "hdr",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)Z");
    return (*env)->CallStaticBooleanMethod(env, c, m, brackets, output, exif, cache, onlyAligned);
}

JNIEXPORT jobject JNICALL Java_com_melsatra_arvbmg_hdr_Hdr_nativeHdr2(JNIEnv *env, jobject self, jstring brackets,
        jstring output, jstring exif) {
    jclass c = engine(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "hdrRgb",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lcom/melsatra/arvbmg/hdr/HdrResult;");
    return (*env)->CallStaticObjectMethod(env, c, m, brackets, output, exif);
}

JNIEXPORT void JNICALL Java_com_melsatra_arvbmg_hdr_Hdr_nativeCancel(JNIEnv *env, jobject self) {
    jclass c = engine(env);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "cancel", "()V"));
}

JNIEXPORT void JNICALL Java_com_melsatra_arvbmg_hdr_Hdr_nativeRelease(JNIEnv *env, jobject self) {
}
