package com.privarix.app.lightning.live

import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

/**
 * Plays live voice replies to an AudioTrack from its own thread.
 *
 * A [flush] (user barge-in) bumps a generation counter and clears the queue, so
 * audio from the interrupted reply is dropped instead of written. [turnFrames]
 * counts audio written since the last [turnDone].
 */
class VoiceWriter(
    private val rate: Int,
    /** Current playback track. Looked up again for every write, so a replaced
     *  track takes effect mid-turn rather than on the next one. */
    private val trackOf: () -> AudioTrack?,
    private val log: (String) -> Unit,
) {
    /**
     * Shared by enqueue, flush and the writer thread; size changes on queuedBytes are made under
     * this same lock.
     */
    private val q = LinkedBlockingDeque<ByteArray>()
    private var framesOut = 0L
    @Volatile private var turnFrames = 0L
    @Volatile private var queuedBytes = 0L
    @Volatile private var gen = 0
    @Volatile private var running = true
    /** AudioTrack underrun counter last seen — detects gaps in the voice stream. */
    @Volatile private var underruns = 0

    // Gap bookkeeping between enqueues, writes and turns.
    private val gaps = LtVoicePcm.Gaps()

    /** Queues a PCM chunk for playback; empty chunks are ignored. */
    fun enqueue(pcm: ByteArray) {
        // An empty chunk would still count as a gap event and a jitter sample, so it is dropped
        // first.
        if (pcm.isEmpty()) return
        gaps.enqueue()
        LiveDiag.notePcm(pcm)
        synchronized(q) { queuedBytes += pcm.size; q.add(pcm) }
        LiveDiag.noteJitterDepth(queuedMs().toInt())
    }

    fun flush() {
        // The generation bump and the clear happen under the queue lock, so an enqueue can't slip
        // between them.
        synchronized(q) { gen++; queuedBytes -= q.sumOf { it.size.toLong() }; q.clear(); framesOut = 0L }
        turnFrames = 0L
        gaps.flush()
    }

    /** Model finished a turn — playback may not be over yet. */
    fun turnDone() { turnFrames = 0L; gaps.turnDone() }

    /** Audio still waiting in the queue, in ms. */
    fun queuedMs(): Long = queuedBytes / 2 * 1000L / rate.coerceAtLeast(1)

    fun underruns(): Int = underruns

    /**
     * The interrupt wakes a blocked poll or sleep, so the loop sees running = false promptly.
     */
    fun stop() { running = false; th.interrupt() }

    /**
     * Declared after every field loop() touches: initializers run in order, and the thread starts
     * here.
     */
    private val th = Thread({ loop() }, "live-voice").apply { isDaemon = true; start() }

    private fun loop() {
        // Urgent-audio priority; failures are ignored.
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO) } catch (_: Throwable) {}
        LiveDiag.noteWriter(+1)
        try {
        while (running) {
            // Returns null both on the 200 ms timeout and on interrupt, and the loop then rechecks
            // running.
            val b0 = try { q.poll(200, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { null }
            if (b0 == null) { checkUnderruns(); gaps.idle(); continue }     // idle poll — also checks for underruns
            // First audio after the track ran (nearly) dry: hold it until
            // LtVoicePcm.Jitter says enough is queued, so playback starts on a
            // filled buffer instead of popping on and off.
            val myGen: Int
            run {
                val waitedMs = gaps.resumed(System.currentTimeMillis())    // dead air before this turn
                if (waitedMs > 0) { LiveDiag.noteEmptyGap(waitedMs); LtVoicePcm.Jitter.onGap(waitedMs) }
                myGen = gen
                val tr0 = trackOf()
                // playbackHeadPosition is an unsigned 32-bit frame count, hence the mask. For
                // example, 4800 frames written but unplayed at 48000 Hz is 100 ms.
                val head = if (tr0 != null) { try { (framesOut - (tr0.playbackHeadPosition.toLong() and 0xFFFFFFFFL)).coerceAtLeast(0).let { it * 1000 / rate } } catch (_: Exception) { 0L } } else 0L
                if (head < 20) {     // less than 20 ms left in the track
                    val t0 = System.currentTimeMillis()
                    val coldTurn = turnFrames > 0       // mid-turn → this is a refill
                    // Stops waiting on a flush (gen change), on stop, or on an interrupt.
                    while (running && myGen == gen &&
                           !LtVoicePcm.Jitter.ready(queuedMs(), System.currentTimeMillis() - t0, coldTurn)) {
                        try { Thread.sleep(10) } catch (_: InterruptedException) { break }
                    }
                }
            }
            var b: ByteArray? = b0
            while (b != null && running) {
                // Subtracted even when the chunk is about to be dropped, because it has already
                // left the queue.
                synchronized(q) { queuedBytes -= b.size }
                if (myGen != gen) break                      // barge-in — drop
                var off = 0
                while (off < b.size && myGen == gen && running) {
                    val t = trackOf() ?: break
                    val n = try { t.write(b, off, b.size - off, AudioTrack.WRITE_BLOCKING) } catch (_: Exception) { break }
                    when {
                        n < 0 -> { log("voice write err $n"); break }
                        // The track took nothing, so it retries after 5 ms instead of spinning.
                        n == 0 -> { try { Thread.sleep(5) } catch (_: InterruptedException) { break } }
                        else -> { off += n
                            try { gaps.wrote(System.currentTimeMillis()) } catch (_: Exception) { break } }
                    }
                }
                // The track didn't take the whole chunk: count the remainder as dropped.
                if (off < b.size && myGen == gen) LiveDiag.noteDrop(b.size - off)
                // Frames from a flushed generation are not counted, so flush's reset of framesOut
                // stays valid.
                if (myGen == gen) { framesOut += off / 2; turnFrames += off / 2 }   // only for the current generation
                // Drains what is already queued without repeating the jitter wait; null sends
                // control back to the blocking poll.
                b = q.poll()
            }
            checkUnderruns()
            if (underruns == 0) LtVoicePcm.Jitter.onHealthy()
        }
        } finally { LiveDiag.noteWriter(-1) }
    }

    /** Gap in the voice stream → pop. Rides on the writer wake-ups we already
     *  have (200 ms poll) — no timer. */
    private fun checkUnderruns() {
        val now = try { trackOf()?.underrunCount ?: 0 } catch (_: Exception) { 0 }
        if (now > underruns) {
            log("voice underrun: total $now (+${now - underruns}), queued ${queuedMs()} ms")
            LiveDiag.noteUnderrunTrack(now)
            // An underrun before any audio has been written since the last flush is not reported
            // to Jitter.
            if (framesOut > 0) LtVoicePcm.Jitter.onUnderrun()
            underruns = now
        }
    }
}
