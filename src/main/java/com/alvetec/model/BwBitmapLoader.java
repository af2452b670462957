/*
 * Decodes the file named by DepositImage.getBwFileName into a BitmapDrawable and passes it to an
 * ImageCallback. The caller must set image and callback before running it. A decoded drawable is
 * posted to the main thread through AppExecutors; onError is called directly on whatever thread
 * ran the loader.
 */
package com.alvetec.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.jalretia.MainActivity;
import com.alvetec.AppExecutors;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

class BwBitmapLoader implements Runnable {

    DepositImage image;
    DepositImage.ImageCallback callback;

    @Override
    public void run() {
        try {
            final Context context = MainActivity.getAppContext();
            // Opening the file first reports a missing image through the callback
            FileInputStream fin = context.openFileInput(DepositImage.getBwFileName(image));
            if (fin != null) {
                fin.close();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // RGB_565 uses two bytes per pixel and has no alpha, which is half the memory of
                // the default ARGB_8888. inSampleSize 1 keeps the full resolution.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inSampleSize = 1;
                // decodeFile needs an absolute path, so the name is joined to getFilesDir, which
                // is the directory openFileInput read from above.
                String filePathName = String.format("%s/%s", context.getFilesDir(), DepositImage.getBwFileName(image));
                Bitmap bmp = BitmapFactory.decodeFile(filePathName, options);
                final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bmp);
                drawable.setCallback(null);
                AppExecutors.getInstance().getMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(drawable);
                    }
                });
            }
        } catch (FileNotFoundException fnf) {
            callback.onError(fnf);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }
}
