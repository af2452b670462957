/*
 * Callback that FramesSequenceAnimationTask invokes from onPostExecute when a listener is set.
 */
package com.lanlazo.misnap.utils;

public interface OnAnimationStoppedListener {
	void onAnimationStopped();
}
