/*
 * Captures 16 kHz mono 16-bit microphone audio on a daemon thread. Each chunk read is copied to
 * its exact length and passed to the listener on that same thread. start and stop only flip a
 * volatile flag that the loop polls. The loop itself creates, starts, stops and releases the
 * AudioRecord, so the recorder is used only on the reading thread.
 */
package audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * Reads the microphone on a background thread while started and hands each chunk to the listener. Without a
 * usable microphone (or permission) nothing is read.
 */
class AudioLevelMonitor(private val listener: AudioDataListener) {

    @Volatile
    private var running = false
    private var thread: Thread? = null

    fun start() {
        if (running) return
        running = true
        thread = Thread { readLoop() }.apply { isDaemon = true; start() }
    }

    fun stop() {
        // This only clears the flag and does not wait. The thread finishes its current read, then
        // stops and releases the recorder itself.
        running = false
        thread = null
    }

    private fun readLoop() {
        val size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // A non-positive size is an error code from getMinBufferSize, so no recorder is created.
        if (size <= 0) return
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        } catch (e: SecurityException) {
            return
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return
        }
        val buffer = ByteArray(size)
        record.startRecording()
        while (running) {
            val read = record.read(buffer, 0, buffer.size)
            // The buffer is reused on the next read, so the listener gets a copy it can keep. A
            // zero or negative result sleeps 20 ms instead of spinning.
            if (read > 0) listener.onAudioData(buffer.copyOf(read)) else Thread.sleep(IDLE_MS)
        }
        record.stop()
        record.release()
    }

    private companion object {
        const val RATE = 16000
        const val IDLE_MS = 20L
    }
}
