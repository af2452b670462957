/*
 * Receives each preview frame's bytes from a camera or a FrameLoader.
 */
package com.lanlazo.misnap.camera;

public interface PreviewCallback {
    void onPreviewData(byte[] bytes);
}
