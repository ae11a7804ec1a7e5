package com.evnelia.maker.Views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/** A TextView whose text slides in and fades in on startAnim(); startAnim(true) slides from the other side. */
class CustomTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun startAnim(reverse: Boolean = false) {
        alpha = 0f
        translationX = (if (reverse) 1 else -1) * 40 * resources.displayMetrics.density
        animate().alpha(1f).translationX(0f).setDuration(600).start()
    }
}
