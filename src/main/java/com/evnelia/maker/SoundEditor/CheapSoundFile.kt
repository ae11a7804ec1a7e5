package com.evnelia.maker.SoundEditor

import com.evnelia.maker.Models.SelectionPoint
import java.io.File
import java.io.IOException

// SKELETON: compiles only; its issue writes it for real
open class CheapSoundFile {

    interface ProgressListener {
        fun reportProgress(fractionComplete: Double): Boolean
    }

    var dataPointsArrayList = ArrayList<SelectionPoint>()
    var mLenByZoomLevel = IntArray(0)
    var mZoomLevel = 0

    fun computeDoublesForAllZoomLevels() {}

    fun pixelsToMillisecs(pixels: Int): Int = 0

    fun secondsToFrames(seconds: Double): Int = 0

    fun FilterData() {}

    fun SaveCache(filePath: String) {}

    fun WriteFile(outputFile: File?, startFrame: Int, numFrames: Int, fadeIn: Boolean, fadeOut: Boolean, fadeFrames: Int) {
        throw IOException("not written yet")
    }

    fun writewavfile(outputFile: File?, startFrame: Int, numFrames: Int, fadeIn: Boolean, fadeOut: Boolean, fadeFrames: Int) {
        throw IOException("not written yet")
    }

    companion object {
        fun create(fileName: String?, listener: ProgressListener?): CheapSoundFile = throw IOException("not written yet")
    }
}
