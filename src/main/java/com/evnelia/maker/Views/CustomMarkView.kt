package com.evnelia.maker.Views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A check mark, drawn stroke by stroke by startAnim(). */
class CustomMarkView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var fraction = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 4 * resources.displayMetrics.density
    }

    fun startAnim() {
        val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(500)
        animator.addUpdateListener {
            fraction = it.animatedValue as Float
            invalidate()
        }
        animator.start()
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing shows until startAnim() runs: a zero-length round-capped stroke would draw a dot
        if (fraction == 0f) return
        val w = width.toFloat()
        val h = height.toFloat()
        // The short stroke takes the first third of the animation, the long one the rest
        val first = Math.min(fraction * 3, 1f)
        canvas.drawLine(w * 0.2f, h * 0.5f, w * (0.2f + 0.2f * first), h * (0.5f + 0.2f * first), paint)
        if (fraction > 1f / 3) {
            val second = (fraction - 1f / 3) * 1.5f
            canvas.drawLine(w * 0.4f, h * 0.7f, w * (0.4f + 0.4f * second), h * (0.7f - 0.4f * second), paint)
        }
    }
}
