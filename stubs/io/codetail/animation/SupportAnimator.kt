package io.codetail.animation

import android.view.animation.Interpolator

// SKELETON: compiles only; its issue writes the stand-in
class SupportAnimator {
    interface AnimatorListener {
        fun onAnimationStart()
        fun onAnimationEnd()
        fun onAnimationCancel()
        fun onAnimationRepeat()
    }

    fun setInterpolator(interpolator: Interpolator) {}
    fun setDuration(duration: Int) {}
    fun reverse(): SupportAnimator = this
    fun addListener(listener: AnimatorListener) {}
    fun start() {}
}
