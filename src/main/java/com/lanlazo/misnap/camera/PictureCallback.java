/*
 * Receives picture bytes; CameraWrapper passes null when no camera is ready.
 */
package com.lanlazo.misnap.camera;

public interface PictureCallback {
    void onPictureData(byte[] bytes);
}
