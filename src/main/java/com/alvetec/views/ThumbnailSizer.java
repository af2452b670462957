/*
 * One-shot layout listener that sets the capture thumbnail's layout height to its layout width
 * over 2.2 (440 gives 200), then unregisters so later layouts leave it alone.
 */
package com.alvetec.views;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

class ThumbnailSizer implements ViewTreeObserver.OnGlobalLayoutListener
{
    VIPViewHolder.ViewHolderImageCapture capture;

    @Override
    public void onGlobalLayout()
    {
        ViewGroup.LayoutParams params = capture.imageView.getLayoutParams();
        params.height = (int) ((float) params.width / 2.2f);
        capture.imageView.setLayoutParams(params);

        capture.imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
