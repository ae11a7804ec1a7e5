package io.codetail.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

// SKELETON: compiles only; its issue writes the stand-in
class RevealFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
