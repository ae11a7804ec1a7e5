/*
 * Tests CheapSoundFile reading and writing, and the WaveFormJob cache. A helper writes small
 * synthetic WAV files whose loudness changes every 3 s. Cut lengths, fades and loud points can
 * then be checked against known numbers. The job test subscribes this class to EventBus and waits
 * for the completion event carrying its path.
 */
package com.evnelia.maker

import com.evnelia.maker.Entities.WaveFormCompletionEvent
import com.evnelia.maker.Entities.WaveFormJob
import com.evnelia.maker.SoundEditor.CheapSoundFile
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SoundFileTest {
    /**
     * Filled by the EventBus subscriber and drained with timed polls on the test thread.
     */
    private val events = LinkedBlockingQueue<String>()

    @Subscribe
    fun onWaveForm(event: WaveFormCompletionEvent) {
        events.add(event.filePath)
    }

    /** A mono 8192 Hz 16-bit PCM WAV, 3 s for each given level (a square wave of that amplitude). */
    private fun wav(vararg levels: Int): File {
        // Sample count is 3 s at 8192 Hz per level. For example, wav(100, 9000) gives 49152
        // samples and 98304 data bytes.
        val n = levels.size * 3 * 8192
        val b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
        // 44-byte header: the RIFF size is 36 plus the data size, then a 16-byte fmt chunk. It
        // holds PCM format 1, one channel, 8192 Hz, 16384 bytes per second, 2-byte frames and 16
        // bits, then the data chunk size.
        b.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8192).putInt(16384).putShort(2).putShort(16).put("data".toByteArray()).putInt(2 * n)
        // i % 2 * 2 - 1 alternates -1 and 1, so samples flip sign at the level of the current 3 s
        // segment.
        for (i in 0 until n) b.putShort((levels[i / (3 * 8192)] * (i % 2 * 2 - 1)).toShort())
        return File.createTempFile("song", ".wav").apply { writeBytes(b.array()) }
    }

    @Test
    fun waveFormJobCachesWaveformAndPostsCompletion() {
        TestSongs.registerMediaStore()
        val path = TestSongs.addTaggedSong(UILapplication.get())
        // The cache name is the music cache string plus the path's hash. Deleting it first means a
        // nonzero length proves the job wrote it.
        val cache = File(UILapplication.getMusicCache() + path.hashCode())
        cache.delete()
        EventBus.getDefault().register(this)
        try {
            UILapplication.get().jobManager!!.addJobInBackground(WaveFormJob(path))
            // Jobs queued by earlier tests' apps may post their own paths first
            assertTrue(generateSequence { events.poll(20, TimeUnit.SECONDS) }.any { it == path })
            assertTrue(cache.length() > 0)
        } finally {
            EventBus.getDefault().unregister(this)
        }
    }

    @Test
    fun cutFramesAreReadBackAsMp3OrWav() {
        TestSongs.registerMediaStore()
        val mp3 = CheapSoundFile.create(TestSongs.addTaggedSong(UILapplication.get()), null)
        val out = File.createTempFile("cut", ".mp3")
        // Writes 50 frames starting at frame 100, and reading the result back must give exactly
        // 50.
        mp3.WriteFile(out, 100, 50, false, false, 0)
        assertEquals(50, CheapSoundFile.create(out.path, null).numFrames)
        // Each writer throws when given a source of the other format, here and for the WAV below.
        assertThrows(Exception::class.java) { mp3.writewavfile(File.createTempFile("cut", ".wav"), 0, 5, false, false, 0) }

        val wav = CheapSoundFile.create(wav(100, 9000).path, null)
        assertThrows(Exception::class.java) { wav.WriteFile(out, 2, 30, false, false, 0) }
        val cut = File.createTempFile("cut", ".wav")
        // Writes 30 frames from frame 2 with both flags set; the first sample then sits right
        // after the 44-byte header.
        wav.writewavfile(cut, 2, 30, true, true, 10)
        assertEquals(30, CheapSoundFile.create(cut.path, null).numFrames)
        // Faded in from silence: the first sample is 0
        assertEquals(0, ByteBuffer.wrap(cut.readBytes()).order(ByteOrder.LITTLE_ENDIAN).getShort(44).toInt())
        // An empty .ogg file is refused with an exception.
        assertThrows(Exception::class.java) { CheapSoundFile.create(File.createTempFile("song", ".ogg").path, null) }
    }

    @Test
    fun loudPointsLieInTheLoudPart() {
        // Quiet for 0-3 s, loud at 12000 for 3-6 s, quiet again for 6-9 s, so each startsec in ms
        // must fall in [3000, 6000).
        val song = CheapSoundFile.create(wav(300, 12000, 300).path, null)
        song.computeDoublesForAllZoomLevels()
        song.FilterData()
        assertTrue(song.dataPointsArrayList.size > 10)
        assertTrue(song.dataPointsArrayList.all { it.startsec >= 3000 && it.startsec < 6000 })
    }
}
