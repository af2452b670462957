/*
 * Names a pair of image files in the app's private storage and reads them back as raw bytes. The
 * loaders in this package get the names through the static accessors. They report results through
 * ImageCallback for decoded drawables or ImageDataCallback for bytes. readColorImage and
 * readBwImage catch every exception, so a file that cannot be opened comes back as null instead of
 * throwing.
 */
package com.alvetec.model;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AndroidException;

import com.jalretia.MainActivity;

import java.io.FileInputStream;
import java.util.ArrayList;

public class DepositImage {

    private Rect bounds;
    private final String bwFileName, colorFileName;
    private final ArrayList pending;

    DepositImage(String bwFileName, String colorFileName) {
        this.bwFileName = bwFileName;
        this.colorFileName = colorFileName;
        this.pending = new ArrayList();
    }


    /**
     * These are package-private static accessors, so the loaders can reach the private file names
     * without public getters.
     */
    static String getColorFileName(DepositImage image) {
        return image.colorFileName;
    }

    static String getBwFileName(DepositImage image) {
        return image.bwFileName;
    }

    /**
     * Sizes the buffer from available(), which for a local FileInputStream is the remaining file
     * length, and reads the file in one call. openFileInput resolves the name inside the app's
     * files directory.
     */
    public byte[] readColorImage() {
        Context context = MainActivity.getAppContext();
        byte[] buffer = null;
        try {
            FileInputStream fin = context.openFileInput(colorFileName);
            int size = fin.available();
            buffer = new byte[size];
            int bytesRead = fin.read(buffer, 0, size);
            fin.close();
            if (bytesRead != size) {
                throw new AndroidException("Color Image Read Error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    public byte[] readBwImage() {
        Context context = MainActivity.getAppContext();
        byte[] bytes = null;
        try {
            FileInputStream fin = context.openFileInput(bwFileName);
            int size = fin.available();
            bytes = new byte[size];
            int bytesRead = fin.read(bytes, 0, size);
            fin.close();
            if (bytesRead != size) {
                throw new AndroidException("B/W Image Read Error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public Rect getBounds() {
        return bounds;
    }

    public interface ImageCallback {

        void onLoaded(BitmapDrawable drawable);
        void onError(Exception e);
    }

    public interface ImageDataCallback {

        void onLoaded(byte[] data);
        void onError(Exception e);
    }
}
