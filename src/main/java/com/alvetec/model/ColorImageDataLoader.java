/*
 * Reads the raw bytes through image.readColorImage and passes them to callback.onLoaded; a null
 * read is reported to onError as a NullPointerException.
 */
package com.alvetec.model;

class ColorImageDataLoader implements Runnable {

    DepositImage image;
    DepositImage.ImageDataCallback callback;

    @Override
    public void run() {
        final byte[] imageData = image.readColorImage();
        if (imageData == null) {
            callback.onError(new NullPointerException());
            return;
        }
        callback.onLoaded(imageData);
    }
}
