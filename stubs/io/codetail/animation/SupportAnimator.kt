/*
 * Stands in for io.codetail's SupportAnimator (the circular reveal backport, not served): a
 * ValueAnimator on the reveal's radius that sets the RevealFrameLayout's clip.
 */
package io.codetail.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.animation.Interpolator
import io.codetail.widget.RevealFrameLayout

/**
 * Drives the layout's clip radius with a ValueAnimator and drops the clip when the animation ends;
 * it has no cancel or end, which the library's SupportAnimator offers.
 */
class SupportAnimator(private val layout: RevealFrameLayout, private val cx: Float, private val cy: Float,
                      private val startRadius: Float, private val endRadius: Float) {
    interface AnimatorListener {
        fun onAnimationStart()
        fun onAnimationEnd()
        fun onAnimationCancel()
        fun onAnimationRepeat()
    }

    private val animator = ValueAnimator.ofFloat(startRadius, endRadius)

    init {
        animator.addUpdateListener { layout.setRevealRadius(cx, cy, it.animatedValue as Float) }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) = layout.setRevealRadius(cx, cy, null)
        })
    }

    fun setInterpolator(interpolator: Interpolator) {
        animator.interpolator = interpolator
    }

    fun setDuration(duration: Int) {
        animator.duration = duration.toLong()
    }

    /** A new animator from the end radius back to the start one. */
    fun reverse(): SupportAnimator {
        val reversed = SupportAnimator(layout, cx, cy, endRadius, startRadius)
        reversed.animator.interpolator = animator.interpolator
        reversed.animator.duration = animator.duration
        return reversed
    }

    fun addListener(listener: AnimatorListener) {
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) = listener.onAnimationStart()
            override fun onAnimationEnd(animation: Animator) = listener.onAnimationEnd()
            override fun onAnimationCancel(animation: Animator) = listener.onAnimationCancel()
            override fun onAnimationRepeat(animation: Animator) = listener.onAnimationRepeat()
        })
    }

    fun start() = animator.start()
}
