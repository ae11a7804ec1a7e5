package com.evnelia.maker.Entities

import android.content.Context

// SKELETON: compiles only; its issue writes it for real
class ToneChangeTracker(internal var context: Context)
