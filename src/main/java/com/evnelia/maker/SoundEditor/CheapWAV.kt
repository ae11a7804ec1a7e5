/*
 * Parses 16-bit PCM WAV by walking RIFF chunks. The fmt chunk sets the channel count and sample
 * rate. The first data chunk after it is split into frames of up to 1024 sample frames, and each
 * frame's gain is the mean absolute sample value. writewavfile reads a run of frames back, applies
 * optional linear fades, and writes the samples under a new 44-byte header.
 */
package com.evnelia.maker.SoundEditor

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 16-bit PCM WAV; a frame is 1024 samples per channel and its gain the mean level of its samples. */
class CheapWAV : CheapSoundFile() {
    /**
     * Stays 1 until a fmt chunk is read.
     */
    private var mChannels = 1

    override fun ReadFile(bytes: ByteArray, listener: CheapSoundFile.ProgressListener?) {
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (bytes.size < 12 || String(bytes, 0, 4, Charsets.ISO_8859_1) != "RIFF" || String(bytes, 8, 4, Charsets.ISO_8859_1) != "WAVE") throw IOException("Not a WAV file")
        var pos = 12
        while (pos + 8 <= bytes.size) {
            val id = String(bytes, pos, 4, Charsets.ISO_8859_1)
            val len = buf.getInt(pos + 4)
            if (id == "fmt ") {
                // Format tag 1 (PCM) and 16 bits per sample are required.
                if (buf.getShort(pos + 8).toInt() != 1 || buf.getShort(pos + 22).toInt() != 16) throw IOException("Not 16-bit PCM")
                mChannels = buf.getShort(pos + 10).toInt()
                mSampleRate = buf.getInt(pos + 12)
            } else if (id == "data" && mSampleRate > 0) {
                mSamplesPerFrame = 1024
                // Clamped so that a data size running past the file end reads only what is there.
                val end = minOf(pos + 8 + len, bytes.size)
                var off = pos + 8
                while (off + 2 * mChannels <= end) {
                    // Rounded down to whole sample frames: in stereo, a 1002-byte tail gives 1000
                    // bytes.
                    val length = minOf(1024 * 2 * mChannels, end - off) / (2 * mChannels) * 2 * mChannels
                    var sum = 0L
                    for (i in off until off + length step 2) sum += Math.abs(buf.getShort(i).toInt())
                    mOffsets.add(off)
                    mLengths.add(length)
                    // sum·2/length equals sum divided by the number of samples, e.g. 2048 samples
                    // summing to 2048000 give 1000.
                    mGains.add((sum * 2 / length).toInt())
                    off += length
                    if (listener != null && !listener.reportProgress(off.toDouble() / bytes.size)) break
                }
                // Only the first data chunk is read.
                return
            }
            // Chunks are padded to an even size, so an odd length skips one more byte.
            pos += 8 + len + (len and 1)
        }
    }

    /** Fades scale the samples linearly over fadeFrames frames at the start and/or end. */
    override fun writewavfile(outputFile: File?, startFrame: Int, numFrames: Int, fadeIn: Boolean, fadeOut: Boolean, fadeFrames: Int) {
        val data = ByteBuffer.wrap(readFrames(startFrame, numFrames)).order(ByteOrder.LITTLE_ENDIAN)
        val count = data.capacity() / (2 * mChannels)
        val fade = fadeFrames * mSamplesPerFrame
        for (n in 0 until count) {
            var k = 1.0
            // The fade is counted in sample frames: with fadeFrames 2 it spans 2048, and n = 1024
            // gets k = 0.5.
            if (fadeIn && n < fade) k = n.toDouble() / fade
            // Where both fades overlap, the smaller factor wins.
            if (fadeOut && count - 1 - n < fade) k = minOf(k, (count - 1 - n).toDouble() / fade)
            if (k < 1) for (c in 0 until mChannels) {
                val i = (n * mChannels + c) * 2
                data.putShort(i, (data.getShort(i) * k).toInt().toShort())
            }
        }
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // RIFF size is 36 + data. The header also holds the byte rate (rate·2·channels) and the
        // block align (2·channels).
        head.put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(mChannels.toShort()).putInt(mSampleRate)
            .putInt(mSampleRate * 2 * mChannels).putShort((2 * mChannels).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(data.capacity())
        outputFile!!.outputStream().use { it.write(head.array()); it.write(data.array()) }
    }
}
