package com.brivolio.qibilivraison;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class BlurBuilder {

    /**
     * Points taken on each side in each pass, so a pixel averages up to 2 * 8 + 1 = 17 pixels
     * along its line.
     */
    private static final int BLUR_RADIUS = 8;

    /**
     * What the view draws, or null while it has no size.
     */
    public static Bitmap getScreenshot(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A new mutable bitmap: the image under a box blur, a horizontal then a vertical pass.
     */
    public static Bitmap blur(Context context, Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        // The vertical pass runs on the horizontal result, so the two passes together average a 17
        // by 17 square.
        pixels = blurPass(blurPass(pixels, width, height, true), width, height, false);

        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    // Each pixel becomes the mean of the pixels within the radius along a row or a column
    private static int[] blurPass(int[] pixels, int width, int height, boolean horizontal) {
        int[] result = new int[pixels.length];
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the edges and always holds i itself, so count is never
                // zero. At i = 0 it spans 0..8, which is 9 pixels.
                for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(length - 1, i + BLUR_RADIUS); k++, count++) {
                    int pixel = pixels[horizontal ? line * width + k : k * width + line];
                    // The unsigned shift keeps alpha in 0..255; a signed shift would add a
                    // negative value for any alpha above 127.
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                }
                result[horizontal ? line * width + i : i * width + line] =
                        (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
        return result;
    }
}
