/*
 * Parses MP3 data in one pass over the file's bytes. The scan skips any ID3v2 tag, then walks
 * frame headers, sliding one byte at a time past anything that is not a valid Layer III header.
 * For each frame it stores the offset, the length and the first granule's global_gain, and the
 * last frame's header sets the sample rate. WriteFile copies a run of frames back out unchanged.
 */
package com.evnelia.maker.SoundEditor

import java.io.File

/** MPEG audio layer III (MPEG-1, 2 and 2.5); a leading ID3v2 tag is skipped. */
class CheapMP3 : CheapSoundFile() {

    override fun ReadFile(bytes: ByteArray, listener: CheapSoundFile.ProgressListener?) {
        var pos = 0
        // For example, size bytes 00 00 02 01 give (2<<7)|1 = 257, so frames start at byte 267.
        if (bytes.size > 10 && String(bytes, 0, 3, Charsets.ISO_8859_1) == "ID3") {
            // Syncsafe size: 7 bits a byte; a footer adds 10 bytes.
            pos = 10 + (6..9).fold(0) { s, i -> (s shl 7) or (bytes[i].toInt() and 0x7f) } +
                if (bytes[5].toInt() and 0x10 != 0) 10 else 0
        }
        while (pos + 4 <= bytes.size) {
            val b1 = bytes[pos + 1].toInt() and 0xff
            val b2 = bytes[pos + 2].toInt() and 0xff
            val version = (b1 shr 3) and 3 // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
            val bitRateIndex = b2 shr 4
            val rateIndex = (b2 shr 2) and 3
            // Rejects input lacking the 11 sync bits, a reserved version, a layer other than III,
            // free or invalid bitrates, or a reserved sample rate.
            if (bytes[pos].toInt() and 0xff != 0xff || b1 and 0xe0 != 0xe0 || version == 1 ||
                (b1 shr 1) and 3 != 1 || bitRateIndex == 0 || bitRateIndex == 15 || rateIndex == 3) {
                pos++
                continue
            }
            val mpeg1 = version == 3
            // MPEG-2 halves and MPEG-2.5 quarters the rate, e.g. index 0 → 44100, 22050 or 11025.
            val rate = intArrayOf(44100, 48000, 32000)[rateIndex] shr (if (mpeg1) 0 else if (version == 2) 1 else 2)
            val bitRate = (if (mpeg1) BIT_RATES_1 else BIT_RATES_2)[bitRateIndex] * 1000
            // For example, MPEG-1 at 128 kbps and 44100 Hz gives 144·128000/44100 = 417 bytes, or
            // 418 with the padding bit set.
            val length = (if (mpeg1) 144 else 72) * bitRate / rate + ((b2 shr 1) and 1)
            // A frame cut short by the end of the file ends the scan without being stored.
            if (pos + length > bytes.size) break
            mSampleRate = rate
            mSamplesPerFrame = if (mpeg1) 1152 else 576
            // Side information follows the header (and CRC): main_data_begin, private bits, scfsi,
            // then part2_3_length (12) and big_values (9) before the first granule's global_gain.
            val mono = (bytes[pos + 3].toInt() and 0xc0) == 0xc0
            // The header is 4 bytes, plus 2 when the protection bit is 0 (a CRC follows). The
            // 18/20 and 9/10 bits are main_data_begin, private bits and, for MPEG-1, scfsi, for
            // mono and stereo.
            var bit = (pos + if (b1 and 1 == 0) 6 else 4) * 8 + 21 +
                if (mpeg1) (if (mono) 18 else 20) else (if (mono) 9 else 10)
            var gain = 0
            // Reads the 8 gain bits most significant first, across byte boundaries.
            repeat(8) { gain = (gain shl 1) or ((bytes[bit shr 3].toInt() shr (7 - (bit and 7))) and 1); bit++ }
            mOffsets.add(pos)
            mLengths.add(length)
            mGains.add(gain)
            pos += length
            if (listener != null && !listener.reportProgress(pos.toDouble() / bytes.size)) break
        }
    }

    override fun WriteFile(outputFile: File?, startFrame: Int, numFrames: Int, fadeIn: Boolean, fadeOut: Boolean, fadeFrames: Int) {
        val bytes = readFrames(startFrame, numFrames)
        outputFile!!.outputStream().use { out ->
            for (i in startFrame until startFrame + numFrames) out.write(bytes, mOffsets[i] - mOffsets[startFrame], mLengths[i])
        }
    }

    companion object {
        /**
         * Layer III bitrates in kbps, indexed by the header's 4-bit index; index 0 is rejected
         * before use.
         */
        private val BIT_RATES_1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        private val BIT_RATES_2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
    }
}
