package com.evnelia.maker.Entities

/**
 * Posted on the EventBus once the waveform of filePath is cached.
 */
class WaveFormCompletionEvent(val filePath: String)
