package com.evnelia.maker.Views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

// SKELETON: compiles only; its issue writes it for real
class CustomTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun startAnim(reverse: Boolean = false) {}
}
