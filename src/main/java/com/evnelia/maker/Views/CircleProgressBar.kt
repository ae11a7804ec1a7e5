package com.evnelia.maker.Views

import android.content.Context
import android.util.AttributeSet
import android.view.View

// SKELETON: compiles only; its issue writes it for real
class CircleProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var progress = 0
}
