/*
 * Scales a bitmap to a given size and encodes it as a JPEG byte array whose size is bounded where
 * possible.
 */
package cn.com.obrafen.modernlady.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

    /**
     * Scales the bitmap to width x height and returns it as JPEG, lowering the quality until the
     * bytes fit in maxKB kilobytes (or the lowest quality is reached).
     */
    public static byte[] bitmapCompToBytes(Bitmap bitmap, int width, int height, int maxKB) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = 100;
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, output);
        // For example, maxKB 32 allows 32768 bytes. Quality steps 100, 90, and so on down to 10,
        // then stops even if the data is still too large.
        while (output.size() > maxKB * 1024 && quality > 10) {
            quality -= 10;
            output.reset();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, output);
        }
        // createScaledBitmap can return the input itself when the size already matches. Only a new
        // copy is recycled, and the caller's bitmap is never recycled here.
        if (scaled != bitmap) {
            scaled.recycle();
        }
        return output.toByteArray();
    }
}
