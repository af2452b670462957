/*
 * toFrameData turns a bitmap into an NV21 frame and toBitmap rebuilds an ARGB_8888 bitmap from
 * one; clamp keeps each rounded channel within 0 to 255.
 */
package com.lanlazo.imaging;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Converts between bitmaps and camera preview frames in NV21 (a full-size Y plane, then V and U
 * interleaved at half resolution), using the BT.601 full-range formulas.
 */
public class PreviewFrameConverter {

    public static byte[] toFrameData(Bitmap bitmap) {
        // Rounding down to even gives every 2×2 block one chroma pair; a 101×75 bitmap yields a
        // 100×74 frame, dropping its last column and row.
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight() & ~1;
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // A Y plane of width*height bytes plus half that again for V/U, e.g. 100×74 gives 7400 +
        // 3700 = 11100 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                frame[y * width + x] = (byte) clamp(Math.round(0.299f * r + 0.587f * g + 0.114f * b));
                // Chroma comes only from the top-left pixel of each 2×2 block, written V first,
                // then U.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    frame[uv++] = (byte) clamp(Math.round(0.5f * r - 0.4187f * g - 0.0813f * b + 128));
                    frame[uv++] = (byte) clamp(Math.round(-0.1687f * r - 0.3313f * g + 0.5f * b + 128));
                }
            }
        }
        return frame;
    }

    /**
     * Needs even width and height and a frame at least width*height*3/2 bytes long; a shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    public static Bitmap toBitmap(byte[] frame, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = frame[y * width + x] & 0xff;
                // Rows y and y+1 share one chroma row of width bytes, and (x & ~1) points at the V
                // byte of the pair shared by columns x and x+1.
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int v = (frame[uv] & 0xff) - 128;
                int u = (frame[uv + 1] & 0xff) - 128;
                argb[y * width + x] = Color.rgb(clamp(Math.round(luma + 1.402f * v)),
                        clamp(Math.round(luma - 0.344f * u - 0.714f * v)), clamp(Math.round(luma + 1.772f * u)));
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
