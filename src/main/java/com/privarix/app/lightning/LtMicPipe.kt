package com.privarix.app.lightning

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.ParcelFileDescriptor
import android.speech.RecognizerIntent

/**
 * LtMicPipe — app-owned mic capture exposed to the recognizer as a pipe.
 *
 * Creates a pipe; a relay thread copies 16 kHz/16-bit/mono PCM frames from an
 * [AudioRecord] into the write end; the read end is handed to
 * [android.speech.SpeechRecognizer] via EXTRA_AUDIO_SOURCE. The same frames feed
 * LtHeard.SilenceProbe for silence detection.
 *
 * Lifecycle: [start] → engine.startListening(intent carrying [extras]) → [endAudio] or [close].
 */
class LtMicPipe(private val c: Context) {

    /**
     * One pipe per instance: fds[0] goes to the recognizer, and fds[1] is written by the pump
     * thread.
     */
    private val fds = ParcelFileDescriptor.createPipe()
    private val read: ParcelFileDescriptor = fds[0]
    private val write: ParcelFileDescriptor = fds[1]
    @Volatile private var on = true
    private var thread: Thread? = null

    /** ms from [start] until capture began; -1 until then. */
    @Volatile var startedMs: Long = -1L; private set

    /** Own-mic silence detection on the same frames feeding the recognizer. */
    val probe = LtHeard.SilenceProbe()

    fun extras(i: Intent) {
        i.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, read)
        i.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
        i.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        i.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, RATE)
    }

    fun start() {
        val t0 = System.nanoTime()
        thread = Thread({ pump(t0) }, "lt-mic-pipe").apply { start() }
    }

    private fun pump(t0: Long) {
        val out = ParcelFileDescriptor.AutoCloseOutputStream(write)
        var rec: AudioRecord? = null
        try {
            // 640 bytes = 16000 samples/s × 2 bytes × 0.02 s.
            val buf = ByteArray(640) // 20 ms @16kHz mono PCM16
            // Test seam: feed pre-recorded PCM instead of the live mic when LtVoiceTest.feedPcm is set.
            val fake = LtVoiceTest.feedPcm
            if (fake != null) {
                var src = 0
                startedMs = (System.nanoTime() - t0) / 1_000_000
                while (on) {
                    val n = minOf(buf.size, fake.size - src)
                    if (n > 0) { System.arraycopy(fake, src, buf, 0, n); src += n }
                    // Once the fake PCM runs out, the rest of the frame is zero-filled, so silence
                    // flows until the relay is stopped.
                    if (n < buf.size) buf.fill(0, maxOf(n, 0), buf.size)
                    // The gate also applies to fed PCM, but this path never feeds the
                    // SilenceProbe.
                    if (System.nanoTime() < gateUntilNs) { buf.fill(0); gatedFrames++ }
                    out.write(buf)
                    Thread.sleep(20)
                }
                return
            }
            val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            rec = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, buf.size * 10) * 2)
            rec.startRecording()
            startedMs = (System.nanoTime() - t0) / 1_000_000
            while (on) {
                val n = rec.read(buf, 0, buf.size)
                if (n > 0) {
                    // While the gate is open, deliver silence to the recognizer and skip the SilenceProbe.
                    if (System.nanoTime() < gateUntilNs) { buf.fill(0, 0, n); gatedFrames++ }
                    else probe.feed(buf, n)
                }
                // Writes only the n bytes actually read, never the stale tail of buf.
                if (n > 0) out.write(buf, 0, n)
                // A negative read is an AudioRecord error code, and it ends the relay.
                if (n < 0) break
            }
        } catch (_: Exception) {
            // A pipe/mic failure ends the relay quietly.
        } finally {
            try { rec?.stop() } catch (_: Exception) {}
            try { rec?.release() } catch (_: Exception) {}
            try { out.close() } catch (_: Exception) {} // closes write fd → recognizer sees end-of-audio
        }
    }

    /** Stops the relay; the pump then closes the write end so the recognizer sees end of audio. */
    fun endAudio() { on = false }

    fun close() {
        on = false
        // Waits up to 300 ms so the pump can close the write end before the read end is closed.
        try { thread?.join(300) } catch (_: Exception) {}
        try { read.close() } catch (_: Exception) {}
    }

    companion object {
        const val RATE = 16000
        /** Gate deadline (System.nanoTime); mic frames arriving before it are replaced by silence. */
        @JvmStatic @Volatile var gateUntilNs: Long = 0L
        /** Count of frames silenced by the gate. */
        @JvmStatic @Volatile var gatedFrames: Int = 0
    }
}
