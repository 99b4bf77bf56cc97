/*
 * Declares the JNI entry points of the native plate-recognition library, which the static block
 * loads by name when the class is first initialized. LPRActivity calls init on its worker thread
 * and recognizedYUV for each cropped NV21 frame.
 */
package com.ixtator.lightlpr.sdk.cn;

import android.content.Context;
import android.graphics.Bitmap;

public class LPRNative {

    protected static native String did();

    protected static native int init(Context ctx, String vendor, String licenseKey, String deviceId);

    protected static native int licenseType();

    protected static native String product();

    protected static native String recognized(byte[] data, int imageWidth, int imageHeight, int[] rot);

    protected static native String recognizedBitmap(Bitmap bMap);

    protected static native String recognizedYUV(byte[] data, int imageWidth, int imageHeight, int rotation, float prob);

    protected static native int register(Context ctx, String vendor, String licenseKey, String deviceId);

    protected static native void release();

    protected static native int version();

    static {
        System.loadLibrary("lightlpr-cn");
    }
}
