package com.lanlazo.misnap.camera;

/**
 * Names the camera log tag (CameraWrapper.TAG).
 */
public class CameraManager {
}
