/*
 * Draws a translucent full ring with a white arc over it, starting at the top and sweeping
 * clockwise in proportion to progress.
 */
package com.evnelia.maker.Views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** A ring filled clockwise from the top by progress, 0 to 10000. */
class CircleProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var progress = 0
        set(value) {
            field = value
            // Redraws on every change of progress.
            invalidate()
        }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * resources.displayMetrics.density
    }
    private val oval = RectF()

    override fun onDraw(canvas: Canvas) {
        // The oval is inset by half the stroke, so the 4 dp ring is not clipped at the view's
        // edges.
        val half = paint.strokeWidth / 2
        oval.set(half, half, width - half, height - half)
        paint.color = 0x44FFFFFF
        canvas.drawOval(oval, paint)
        paint.color = Color.WHITE
        // -90° is the top; progress 2500 sweeps 90°, a quarter ring.
        canvas.drawArc(oval, -90f, 360f * progress / 10000, false, paint)
    }
}
