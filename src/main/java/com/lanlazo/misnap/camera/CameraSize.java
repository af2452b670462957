package com.lanlazo.misnap.camera;

/**
 * Mimics the functionality of android.hardware.Camera.Size class
 * so that the CameraSize class can be substituted instead.
 */
public class CameraSize {
    int width;
    int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Sizes are equal when width and height both match. This lets List.contains find a requested
     * size in findClosestSize.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraSize)) return false;

        if (this == o) return true;

        CameraSize size = (CameraSize) o;

        if (size.getWidth() == this.getWidth() && size.getHeight() == this.getHeight())
            return true;

        return false;
    }
}
