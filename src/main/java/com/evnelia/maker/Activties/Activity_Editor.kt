package com.evnelia.maker.Activties

import android.app.Activity

// SKELETON: compiles only; its issue writes it for real
class Activity_Editor : Activity()
