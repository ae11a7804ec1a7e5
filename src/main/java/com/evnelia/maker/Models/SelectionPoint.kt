package com.evnelia.maker.Models

/**
 * A point of the waveform; startsec and endsec are in ms.
 */
data class SelectionPoint(var xposition: Int,
                          var yposition: Int,
                          var startsec: Double,
                          var endsec: Double)
