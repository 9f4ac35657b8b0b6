/*
 * Stand-in for the platform's native JPEG encoder behind android.graphics.YuvImage.compressToJpeg,
 * which Robolectric's host lacks: an NV21 frame is turned to RGB and written with javax.imageio.
 * Register it with @Config(shadows = ShadowYuvImage.class).
 */
package com.bradelix;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    /**
     * Robolectric injects the shadowed YuvImage here, so the method can read its NV21 bytes and
     * full frame size.
     */
    @RealObject
    private YuvImage mImage;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] nv21 = mImage.getYuvData();
        // w is the whole frame's width and serves as the row stride; rect only picks the crop that
        // gets encoded.
        int w = mImage.getWidth(), h = mImage.getHeight();
        BufferedImage rgb = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // In NV21 the w*h luma bytes come first, then interleaved V,U pairs, with one pair
                // per 2x2 pixel block. For example, with w=4 and h=4, pixel (3,2) gives uv = 16 +
                // 1*4 + 1*2 = 22, so V is at index 22 and U at index 23.
                int uv = w * h + (y / 2) * w + (x / 2) * 2;
                // The & 255 reads each byte unsigned, and subtracting 128 centres the chroma on
                // zero.
                double luma = nv21[y * w + x] & 255, v = (nv21[uv] & 255) - 128, u = (nv21[uv + 1] & 255) - 128;
                // These are the full-range BT.601 YUV-to-RGB factors. The results can leave
                // 0..255, for example luma 250 with v=100 gives r=390, so clamp is applied.
                int r = clamp(luma + 1.402 * v), g = clamp(luma - 0.344 * u - 0.714 * v), b = clamp(luma + 1.772 * u);
                // The crop's top-left corner maps to (0,0) in the output image.
                rgb.setRGB(x - rect.left, y - rect.top, r << 16 | g << 8 | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        // Closing this stream flushes the cached bytes to the caller's stream but does not close
        // that stream.
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality is clamped to 0..100 and scaled to ImageIO's 0..1 range, so 85 becomes 0.85
            // and 150 becomes 1.0.
            param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(rgb, null, null), param);
            return true;
        } catch (IOException e) {
            // A write failure gives false instead of throwing.
            return false;
        } finally {
            writer.dispose();
        }
    }

    /**
     * The value is rounded first, then limited to 0..255, so -3.4 becomes 0 and 127.6 becomes 128.
     */
    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, Math.round(c)));
    }
}
