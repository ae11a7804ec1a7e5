package com.evnelia.maker.Dialogs

// SKELETON: compiles only; its issue writes it for real
class FadeRunnable(internal val dialog: SuggestionAlertDialog) : Runnable {
    override fun run() {}
}
