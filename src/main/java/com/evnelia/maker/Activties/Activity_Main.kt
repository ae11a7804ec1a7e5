package com.evnelia.maker.Activties

import android.support.v4.app.FragmentActivity

// SKELETON: launches only; its issue writes the screen
class Activity_Main : FragmentActivity()
