/*
 * Resumes a suspended coroutine when a view property animation ends, so callers can await the
 * animation.
 */
package financial.atomic.auth

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewPropertyAnimator
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class AnimationEndListener(
	private val animator: ViewPropertyAnimator,
	private val continuation: Continuation<Unit>
) : AnimatorListenerAdapter() {
	override fun onAnimationEnd(animation: Animator) {
		super.onAnimationEnd(animation)
		// Detach first, since the view's animator is reused and a second resume would throw.
		animator.setListener(null)
		continuation.resume(Unit)
	}
}
