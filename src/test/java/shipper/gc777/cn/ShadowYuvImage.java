/*
 * Replaces YuvImage.compressToJpeg under Robolectric. NV21 data inside the given rectangle is
 * converted pixel by pixel to ARGB, and the bitmap is written as JPEG at the requested quality.
 * Other formats return false without writing anything.
 */
package shipper.gc777.cn;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric's YuvImage writes no JPEG; this one converts the NV21 data as a device does, so that
 * the scanner's photo can be saved under test.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        if (real.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] yuv = real.getYuvData();
        int width = real.getWidth();
        int height = real.getHeight();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int lum = yuv[y * width + x] & 0xFF;
                // NV21 holds width × height luma bytes, then V and U interleaved, one pair per 2×2
                // block. For a 4×2 image, pixel (3,1) reads luma 7, and V and U at 8 + 0 + 2 = 10
                // and 11.
                int uv = width * height + (y / 2) * width + (x / 2) * 2;
                int v = (yuv[uv] & 0xFF) - 128;
                int u = (yuv[uv + 1] & 0xFF) - 128;
                int r = clamp(lum + 1.402 * v);
                int g = clamp(lum - 0.344 * u - 0.714 * v);
                int b = clamp(lum + 1.772 * u);
                // Output is indexed from the rectangle's top-left corner, so a cropped rectangle
                // still fills argb from index 0.
                argb[(y - rect.top) * rect.width() + (x - rect.left)] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
