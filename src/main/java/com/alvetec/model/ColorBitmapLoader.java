/*
 * Decodes the file named by DepositImage.getColorFileName into a full-resolution BitmapDrawable
 * and passes it to an ImageCallback; the caller sets the callback and the image before run. Unlike
 * BwBitmapLoader, it sets no inPreferredConfig, so BitmapFactory uses its default ARGB_8888. It
 * also calls onLoaded on whichever thread runs it, the same thread onError uses.
 */
package com.alvetec.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.jalretia.MainActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

class ColorBitmapLoader implements Runnable {

    DepositImage image;
    DepositImage.ImageCallback callback;

    @Override
    public void run() {
        try {
            Context context = MainActivity.getAppContext();
            // Opening the file first reports a missing image through the callback
            FileInputStream fin = context.openFileInput(DepositImage.getColorFileName(image));
            if (fin != null) {
                fin.close();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                // decodeFile needs an absolute path; getFilesDir is where openFileInput looked.
                String filePathName = String.format("%s/%s", context.getFilesDir(), DepositImage.getColorFileName(image));
                Bitmap bmp = BitmapFactory.decodeFile(filePathName, options);
                final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bmp);
                drawable.setCallback(null);
                callback.onLoaded(drawable);
            }
        } catch (FileNotFoundException fnf) {
            callback.onError(fnf);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }
}
