/*
 * Stand-in for the native plate recogniser library lightlpr-cn (not to be had here). Its licence
 * check always refuses, and it recognises no plate.
 */
#include <jni.h>

/* The licence is never valid here: init answers this nonzero code. */
#define LICENSE_REFUSED 1001

JNIEXPORT jint JNICALL Java_com_ixtator_lightlpr_sdk_cn_LPRNative_init(
        JNIEnv *env, jclass cls, jobject ctx, jstring vendor, jstring licenseKey, jstring deviceId) {
    return LICENSE_REFUSED;
}

JNIEXPORT jstring JNICALL Java_com_ixtator_lightlpr_sdk_cn_LPRNative_recognizedYUV(
        JNIEnv *env, jclass cls, jbyteArray data, jint width, jint height, jint rotation, jfloat prob) {
    return (*env)->NewStringUTF(env, "");
}
