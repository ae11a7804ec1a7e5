package com.evnelia.maker.Views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * A play triangle or two pause bars. setPlaying(true) shows the play sign, false the pause bars:
 * the overlay sets false and toggles once, so it shows play while idle and pause while playing.
 */
class PlayPauseView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var showPlay = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val path = Path()

    fun setPlaying(play: Boolean) {
        showPlay = play
        invalidate()
    }

    fun toggle() = setPlaying(!showPlay)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (showPlay) {
            path.reset()
            path.moveTo(w * 0.33f, h * 0.25f)
            path.lineTo(w * 0.75f, h * 0.5f)
            path.lineTo(w * 0.33f, h * 0.75f)
            path.close()
            canvas.drawPath(path, paint)
        } else {
            canvas.drawRect(w * 0.3f, h * 0.25f, w * 0.43f, h * 0.75f, paint)
            canvas.drawRect(w * 0.57f, h * 0.25f, w * 0.7f, h * 0.75f, paint)
        }
    }
}
