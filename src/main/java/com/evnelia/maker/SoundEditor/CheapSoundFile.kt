package com.evnelia.maker.SoundEditor

import com.evnelia.maker.Models.SelectionPoint
import com.evnelia.maker.UILapplication
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile

/**
 * A song read frame by frame without decoding: each frame keeps its byte offset and length in the
 * file and a gain. Subclasses parse one file type.
 */
abstract class CheapSoundFile {

    interface ProgressListener {
        /** Returns false to stop reading. */
        fun reportProgress(fractionComplete: Double): Boolean
    }

    var dataPointsArrayList = ArrayList<SelectionPoint>()
    var mLenByZoomLevel = IntArray(0)
    var mZoomLevel = 0
    protected lateinit var mFile: File
    protected var mSampleRate = 0
    protected var mSamplesPerFrame = 0
    protected val mOffsets = ArrayList<Int>()
    protected val mLengths = ArrayList<Int>()
    protected val mGains = ArrayList<Int>()
    private var mHeights = arrayOf<DoubleArray>()
    val numFrames get() = mGains.size

    protected abstract fun ReadFile(bytes: ByteArray, listener: ProgressListener?)

    /**
     * Zoom level z shows 2^z frames per pixel (level 0: one pixel per frame, the level in use).
     * Heights are the mean frame gain of a pixel, scaled to 0..1 between the song's 1st and 99th
     * percentile gains, so that a few odd frames (MP3 gains jump where the sound changes) don't
     * stretch the range.
     */
    fun computeDoublesForAllZoomLevels() {
        val sorted = mGains.sorted()
        val lo = sorted[numFrames / 100]
        val range = maxOf(sorted[numFrames * 99 / 100] - lo, 1).toDouble()
        mHeights = Array(ZOOM_LEVELS) { z ->
            DoubleArray((numFrames + (1 shl z) - 1) shr z) { p ->
                val s = p shl z
                val e = minOf(s + (1 shl z), numFrames)
                ((s until e).sumOf { mGains[it] - lo } / (e - s) / range).coerceIn(0.0, 1.0)
            }
        }
        mLenByZoomLevel = IntArray(ZOOM_LEVELS) { mHeights[it].size }
        mZoomLevel = 0
    }

    fun pixelsToMillisecs(pixels: Int): Int =
        ((pixels.toLong() shl mZoomLevel) * 1000.0 * mSamplesPerFrame / mSampleRate + 0.5).toInt()

    fun secondsToFrames(seconds: Double): Int = (seconds * mSampleRate / mSamplesPerFrame + 0.5).toInt()

    /** Points for the pixels at least half way up the song's range, in time order. */
    fun FilterData() {
        dataPointsArrayList.clear()
        mHeights[mZoomLevel].forEachIndexed { p, h ->
            if (h >= 0.5) dataPointsArrayList.add(SelectionPoint(p, (h * 100).toInt(), pixelsToMillisecs(p).toDouble(), pixelsToMillisecs(p + 1).toDouble()))
        }
    }

    /** Writes the pixel count and the heights of the level in use. */
    fun SaveCache(filePath: String) {
        val file = File(UILapplication.getMusicCache() + filePath.hashCode())
        file.parentFile?.mkdirs()
        DataOutputStream(file.outputStream().buffered()).use { out ->
            out.writeInt(mHeights[mZoomLevel].size)
            mHeights[mZoomLevel].forEach { out.writeDouble(it) }
        }
    }

    /** Writes the frames as MP3 by copying them; fades need decoding and are not applied. */
    open fun WriteFile(outputFile: File?, startFrame: Int, numFrames: Int, fadeIn: Boolean, fadeOut: Boolean, fadeFrames: Int) {
        throw IOException("Not an MP3 source")
    }

    /** Writes the frames as a 16-bit PCM WAV file. */
    open fun writewavfile(outputFile: File?, startFrame: Int, numFrames: Int, fadeIn: Boolean, fadeOut: Boolean, fadeFrames: Int) {
        throw IOException("No PCM samples in this source")
    }

    /** The bytes of frames [startFrame, startFrame + numFrames), which lie in one run in the file. */
    protected fun readFrames(startFrame: Int, numFrames: Int): ByteArray {
        val end = startFrame + numFrames - 1
        val bytes = ByteArray(mOffsets[end] + mLengths[end] - mOffsets[startFrame])
        RandomAccessFile(mFile, "r").use { it.seek(mOffsets[startFrame].toLong()); it.readFully(bytes) }
        return bytes
    }

    companion object {
        const val ZOOM_LEVELS = 4

        fun create(fileName: String?, listener: ProgressListener?): CheapSoundFile {
            val file = File(fileName ?: "")
            if (!file.isFile) throw FileNotFoundException(fileName)
            val sound = when (file.extension.lowercase()) {
                "mp3" -> CheapMP3()
                "wav" -> CheapWAV()
                else -> throw IOException("Unsupported file type: $fileName")
            }
            sound.mFile = file
            sound.ReadFile(file.readBytes(), listener)
            if (sound.numFrames == 0) throw IOException("No frames in $fileName")
            return sound
        }
    }
}
