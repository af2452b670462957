package com.lanlazo.misnap.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public class FramesSequenceAnimationTask extends AsyncTask {

	private BitmapFactory.Options decodeOptions;

	private Handler handler;
	private SoftReference viewRef;

	private boolean busy;
	private boolean running;

	private long startTime;
	private int frameIndex;
	private int frameDuration;
	private int[] frameIds;

	private Bitmap currentBitmap;
	Runnable pendingTask;
	private OnAnimationStoppedListener stopListener;

	public FramesSequenceAnimationTask(ImageView imageView, int[] frameIds, int frameDuration) {
		this.viewRef = new SoftReference(imageView);
		this.frameIds = frameIds;
		this.frameDuration = frameDuration;
	}

	private int nextFrameId() {
		// Advance to the next frame, if possible
		frameIndex++;
		// Return -1 if no more frames
		if (frameIndex >= frameIds.length) {
			running = false;
			return -1;
		}
		// Get timestamps
		long realTimelapse = System.currentTimeMillis();
		// The cast applies to the elapsed milliseconds before integer division; e.g. 350 ms at
		// frameDuration 100 gives 3. frameDuration must be non-zero.
		int frameTimelapse = (int) (realTimelapse - startTime) / frameDuration;

		// Wait to advance frames, since we know the duration of each frame
		while (frameTimelapse < frameIndex) {
			try {
				Thread.sleep(frameDuration / 2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				running = false;
				return -1;
			}
			realTimelapse = System.currentTimeMillis();
			frameTimelapse = (int) (realTimelapse - startTime) / frameDuration;
		}

		// If we're not looking at the last frame in the sequence ...
		if (frameIndex + 1 < frameIds.length) {
			// But the frame timelapse suggests we should have been there ...
			if (frameTimelapse - 1 > frameIndex) {
				// Jump to the last frame in the sequence
				if (frameTimelapse > frameIds.length) {
					frameIndex = frameIds.length - 1;
				} else {
					// But account for timing delays while transitioning frames
					frameIndex = frameTimelapse - 1;
				}
			}
		}
		// Return the matching identifier
		return frameIds[frameIndex];
	}

	private boolean advanceFrame() {

		// Don't compute the next frame identifier yet, we need to know if
		// the next frame is different from the current frame, first

		// Get the current frame
		final int priorFrameId = frameIds[frameIndex];

		// Get the next frame in the sequence
		final int frameId = nextFrameId();

		// If we're done, don't bother continuing
		if (!running) {
			busy = false;
			return false;
		}

		// Get the target view
		final ImageView imageView = (ImageView) viewRef.get();
		if (imageView == null) {
			busy = false;
			return false;
		}

		// Get the resources
		final Resources res = imageView.getResources();

		// Two equal consecutive ids skip decoding; the loop in doInBackground continues.
		if (priorFrameId == frameId) {
			return true;
		}

		// Decode the next frame for the progress update
		try {
			if (currentBitmap != null) {
				currentBitmap = BitmapFactory.decodeResource(res, frameId, decodeOptions);
			}
		} catch (Exception ignored) {
			if (currentBitmap != null) {
				currentBitmap.recycle();
				currentBitmap = null;
			}
		}

		// OK, clear to proceed
		return true;
	}

	@Override
	protected Object doInBackground(Object[] objects) {
		running = true;

		// Only allow one instance to run at once!
		if (busy) {
			return null;
		}
		busy = true;
		startTime = System.currentTimeMillis();

		// Stops on cancellation or when advanceFrame returns false.
		while (!isCancelled() && advanceFrame()) {
			publishProgress(frameIds[frameIndex]);
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		busy = false;
		running = false;
		// pendingTask is removed only when both it and the handler are set.
		if (pendingTask != null && handler != null) {
			handler.removeCallbacks(pendingTask);
		}
	}

	@Override
	protected void onPostExecute(Object o) {
		super.onPostExecute(o);
		if (stopListener != null) {
			stopListener.onAnimationStopped();
		}
	}

	@Override
	protected void onProgressUpdate(Object[] objects) {
		super.onProgressUpdate(objects);
		ImageView imageView = (ImageView) viewRef.get();
		if (currentBitmap != null) {
			imageView.setImageBitmap(currentBitmap);
		} else {
			// Show the frame id published with this update.
			imageView.setImageResource((Integer) objects[0]);
		}
		imageView.postInvalidate();
	}
}
