/*
 * Renders a view into an ARGB bitmap and blurs it with two one-dimensional box passes. The first
 * pass runs along rows into a buffer, and the second along columns back into the pixel array. The
 * returned bitmap is newly created, and the caller owns it.
 */
package cn.com.obrafen.modernlady.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class Blur {

    /**
     * Draws the view into a bitmap and blurs it with a box blur of the given radius in pixels
     * (one horizontal and one vertical pass).
     */
    public static Bitmap blurView(Context context, View view, int radius) {
        // A view that has not been laid out has zero size. Clamping to 1 keeps createBitmap from
        // failing and yields a 1x1 bitmap.
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A radius of 0 or less returns the unblurred snapshot.
        if (radius < 1) {
            return bitmap;
        }

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        boxBlur(pixels, buffer, width, height, radius, 1, width);
        // Arguments are swapped for the vertical pass: each line is a column of height pixels one
        // row (width) apart, and neighbouring columns start one pixel apart.
        boxBlur(buffer, pixels, height, width, radius, width, 1);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each pixel with its neighbours within radius along one direction: lines of length
     * `length` (count `lines`), stepping `step` between pixels and `lineStep` between lines.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the edges, not padded. For example, radius 2 at i=0
                // averages pixels 0 to 2 with count 3, and at i=1 it averages pixels 0 to 3 with
                // count 4.
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                for (int j = from; j <= to; j++) {
                    int c = in[base + j * step];
                    // The unsigned shift keeps alpha in 0-255, even when the packed int is
                    // negative because alpha is above 127.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    count++;
                }
                // Integer division truncates each channel's average; for example, sums of 10 over
                // 3 pixels give 3.
                out[base + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
