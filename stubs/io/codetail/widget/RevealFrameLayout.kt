/*
 * Stands in for io.codetail's RevealFrameLayout (the circular reveal backport, not served): a
 * FrameLayout that clips its children to the circle of a running reveal.
 */
package io.codetail.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class RevealFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val clip = Path()
    private var revealing = false

    /** Clips the children to a circle around (cx, cy) in this layout's coordinates; a null radius ends the clip. */
    fun setRevealRadius(cx: Float, cy: Float, radius: Float?) {
        clip.reset()
        if (radius != null) clip.addCircle(cx, cy, radius, Path.Direction.CW)
        revealing = radius != null
        invalidate()
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        if (!revealing) return super.drawChild(canvas, child, drawingTime)
        canvas.save()
        canvas.clipPath(clip)
        val more = super.drawChild(canvas, child, drawingTime)
        canvas.restore()
        return more
    }
}
