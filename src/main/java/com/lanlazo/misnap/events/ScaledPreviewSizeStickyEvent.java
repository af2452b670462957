package com.lanlazo.misnap.events;

/**
 * The size of the camera preview as shown on screen, posted sticky once it is known.
 */
public class ScaledPreviewSizeStickyEvent {
    private final int width;
    private final int height;

    public ScaledPreviewSizeStickyEvent(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
