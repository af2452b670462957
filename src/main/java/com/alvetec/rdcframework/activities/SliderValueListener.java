package com.alvetec.rdcframework.activities;

import com.google.android.material.slider.Slider;

/**
 * Forwards each slider change, user-made or not, to CameraActivity.onSliderChanged of the
 * activity captured at construction.
 */
public final class SliderValueListener implements Slider.OnChangeListener {
    public final CameraActivity cameraActivity;

    public SliderValueListener(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        this.cameraActivity.onSliderChanged(slider, value, fromUser);
    }
}
