/*
 * Collects per-session diagnostics for the live WebSocket audio path: a bounded, timestamped stage
 * log plus counters for the playback track, jitter, underruns, drops, PCM levels and reply
 * latency. reset starts a session and clears everything. The note*, notePcm and reply* methods
 * then feed state as audio flows, and many of them add weights to a trouble score that
 * shouldPostTrouble turns into a post signal at most once every 30 seconds. payloadJson serializes
 * a snapshot of the log and counters, which postRemoteAsync uploads on a background thread. reset,
 * mark, the score and the snapshot share this object's monitor, while many plain fields are
 * volatile and written without the lock.
 */
package com.privarix.app.lightning.live

import android.content.Context
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * In-process diagnostic log for the Live (WebSocket) path.
 *
 * Every WS session resets this, every part of the pipeline marks its stage, and
 * the accumulated log + numeric counters can be POSTED to ntfy so a failed turn is
 * diagnosable remotely.
 *
 * Stage names + millisecond timings + small ints only. Log, reset and snapshot are
 * synchronized on this object; counters are atomics.
 */
object LiveDiag {
    /**
     * Holds formatted stage lines; mark trims it to MAX by dropping the oldest first, and
     * payloadJson sends only the newest 24.
     */
    private val lines = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized mark, so no two
     * calls use it at once.
     */
    private val fmt = java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.US).apply {
        // Wall-clock prefixes use a fixed zone, so log lines read the same whatever the device
        // zone is.
        timeZone = java.util.TimeZone.getTimeZone("Asia/Dubai")
    }
    /**
     * Session start in epoch ms; zero means no session has started, and mark then sets it on first
     * use.
     */
    @Volatile private var t0 = 0L
    @Volatile var model = ""
    @Volatile var inRate = 0
    /**
     * The rate of incoming reply PCM; notePcm converts byte counts to ms with it, and noteTrack
     * checks the playback track against it.
     */
    @Volatile var outRate = 0
    // ── PCM track ──
    @Volatile var trackRate = 0
    @Volatile var trackChannels = 0
    @Volatile var trackEncoding = ""
    @Volatile var trackBufBytes = 0
    // ── focus / audio-mode state ──
    @Volatile var focusState = "none"
    @Volatile var duckState = "none"
    @Volatile var aecOn = false
    @Volatile var nsOn = false
    @Volatile var micOpen = false
    @Volatile var micUploading = false
    @Volatile var writersActive = 0
    @Volatile var rampCount = 0
    @Volatile var fxOverlaps = 0
    // ── transport / underrun / WS ──
    @Volatile var wsReconnects = 0
    @Volatile var wsErrors = 0
    private val underrunTrack = AtomicInteger()
    private val underrunGap = AtomicInteger()
    private val droppedChunks = AtomicInteger()
    private val droppedBytes = AtomicLong()
    private val lateChunks = AtomicInteger()
    @Volatile private var lastChunkAt = 0L
    private val arriveJitterSum = AtomicLong()
    private val arriveJitterN = AtomicInteger()
    private val arriveJitterMax = AtomicInteger()
    // ── audio counters ──
    private val clipSamples = AtomicLong()
    private val totalSamples = AtomicLong()
    private val peakAbs = AtomicInteger()
    private val sumSq = AtomicLong()
    private val silentWhileReply = AtomicInteger()
    private val emptyGapMs = AtomicLong()
    // ── reply timing ──
    @Volatile private var replyAudioRxMs = 0L
    @Volatile private var replyAudioPlayMs = 0L
    /**
     * -1 means the first-heard time of the current reply is unknown; payloadJson passes the
     * sentinel through unchanged.
     */
    @Volatile private var firstAudioMs = -1L
    @Volatile private var replyStartAt = 0L
    @Volatile private var replyWordsMs = -1L
    @Volatile private var replyQueueMs = 0L
    /**
     * Session-wide turn stats are fed only by replies whose first-heard time is known; payloadJson
     * derives the average from the sum and count.
     */
    @Volatile private var turnsN = 0
    @Volatile private var turnsSum = 0L
    @Volatile private var turnsMax = 0L
    // ── trouble accumulator ──
    @Volatile private var troubleScore = 0
    @Volatile private var lastTroublePost = 0L
    private const val MAX = 100

    /**
     * Starts a session by returning every counter to its start value. jitterMin goes back to
     * Int.MAX_VALUE so the first depth sample replaces it, and the first-audio and words times
     * return to the -1 sentinel. The session_start line becomes the first entry of the fresh log.
     */
    @Synchronized
    fun reset(modelName: String, inHz: Int, outHz: Int) {
        lines.clear()
        // t0 is set before the closing mark so the session_start line shows an offset near +0ms.
        t0 = System.currentTimeMillis()
        model = modelName; inRate = inHz; outRate = outHz
        trackRate = 0; trackChannels = 0; trackEncoding = ""; trackBufBytes = 0
        focusState = "none"; duckState = "none"
        aecOn = false; nsOn = false; micOpen = false; micUploading = false
        writersActive = 0; rampCount = 0; fxOverlaps = 0
        wsReconnects = 0; wsErrors = 0
        underrunTrack.set(0); underrunGap.set(0)
        droppedChunks.set(0); droppedBytes.set(0); lateChunks.set(0)
        clipSamples.set(0); totalSamples.set(0); peakAbs.set(0); sumSq.set(0)
        silentWhileReply.set(0); emptyGapMs.set(0)
        jitterMin.set(Int.MAX_VALUE); jitterMax.set(0); jitterSum.set(0); jitterN.set(0)
        lastChunkAt = 0L; arriveJitterSum.set(0); arriveJitterN.set(0); arriveJitterMax.set(0)
        replyAudioRxMs = 0L; replyAudioPlayMs = 0L; firstAudioMs = -1L
        replyStartAt = 0L; replyWordsMs = -1L; replyQueueMs = 0L
        turnsN = 0; turnsSum = 0L; turnsMax = 0L
        lastTroublePost = 0L; troubleScore = 0
        mark("session_start model=$modelName in=$inHz out=$outHz")
    }

    /** Record a pipeline stage with ms elapsed since session start. */
    @Synchronized
    fun mark(stage: String) {
        if (t0 == 0L) t0 = System.currentTimeMillis()
        val line = "${fmt.format(Date())} +${System.currentTimeMillis() - t0}ms  $stage"
        lines.addLast(line)
        // Trimming after the append keeps the deque at no more than MAX lines.
        while (lines.size > MAX) lines.removeFirst()
        // Also feed the unified usage log.
        try { com.privarix.app.lightning.LtUsage.add("live", line) } catch (_: Exception) {}
    }

    // ── state notes (event log + counters) ──
    fun noteTrack(rate: Int, ch: Int, enc: String, buf: Int) {
        // Example: a 24000 Hz track with outRate 24000 logs one line, while a 48000 Hz track logs
        // a second WARN line as well.
        trackRate = rate; trackChannels = ch; trackEncoding = enc; trackBufBytes = buf
        // The playback rate must equal the PCM rate the WS handed us.
        mark("track rate=$rate ch=$ch enc=$enc buf=$buf vs_pcm=$outRate")
        if (rate != outRate) mark("WARN rate_mismatch track=$rate pcm=$outRate")
    }
    fun noteFocus(s: String) { focusState = s; mark("focus=$s") }
    /**
     * Duck and mic state are stored without a log line, so they show only in the payload snapshot.
     */
    fun noteDuck(s: String) { duckState = s }
    fun noteAec(aec: Boolean, ns: Boolean) { aecOn = aec; nsOn = ns; mark("aec=$aec ns=$ns") }
    fun noteMic(open: Boolean, uploading: Boolean) { micOpen = open; micUploading = uploading }
    @Synchronized
    fun noteWriter(delta: Int) {
        // The count is clamped at zero so an extra release cannot go negative. Example: one active
        // writer plus 1 gives 2, which counts an overlap, logs a warning and adds trouble 2.
        writersActive = (writersActive + delta).coerceAtLeast(0)
        if (writersActive > 1) { fxOverlaps++; mark("WARN overlapping_writers n=$writersActive"); trouble(2) }
    }
    @Synchronized
    fun noteRamp() { rampCount++ }
    @Synchronized
    fun noteFxOverlap() { fxOverlaps++; trouble(1) }
    @Synchronized
    fun noteWsReconnect() { wsReconnects++; mark("ws_reconnect n=$wsReconnects"); trouble(1) }
    @Synchronized
    fun noteWsError(msg: String) { wsErrors++; mark("ws_err:${msg.take(60)}"); trouble(2) }
    /**
     * Keeps the highest count reported. Only a larger n logs and adds trouble, so reports of 2, 2,
     * 5 log twice.
     */
    fun noteUnderrunTrack(n: Int) { if (n > underrunTrack.get()) { underrunTrack.set(n); mark("underrun_track=$n"); trouble(3) } }
    fun noteEmptyGap(ms: Long) {
        // Gaps of 40 ms or less are ignored. A 55 ms gap counts once, adds 55 to emptyGapMs and
        // adds trouble 2.
        if (ms > 40) { underrunGap.incrementAndGet(); emptyGapMs.addAndGet(ms); mark("underrun_gap ms=$ms"); trouble(2) }
    }
    /**
     * Drops add trouble without a log line; late chunks are only counted.
     */
    fun noteDrop(bytes: Int) { droppedChunks.incrementAndGet(); droppedBytes.addAndGet(bytes.toLong()); trouble(2) }
    fun noteLate() { lateChunks.incrementAndGet() }
    // Jitter-buffer depth (ms of audio queued toward the device); min/avg/max per session.
    private val jitterMin = AtomicInteger(Int.MAX_VALUE)
    private val jitterMax = AtomicInteger(0)
    private val jitterSum = AtomicLong()
    private val jitterN = AtomicInteger()
    fun noteJitterDepth(ms: Int) {
        jitterN.incrementAndGet(); jitterSum.addAndGet(ms.toLong())
        // Compare-and-set loops retry until the stored extreme is already at least as good or the
        // swap wins, so a concurrent caller cannot overwrite a better minimum or maximum.
        while (true) { val c = jitterMin.get(); if (ms >= c || jitterMin.compareAndSet(c, ms)) break }
        while (true) { val c = jitterMax.get(); if (ms <= c || jitterMax.compareAndSet(c, ms)) break }
    }
    // Network jitter from the consumer's side: inter-arrival gap between audio
    // chunks off the socket.
    fun noteChunkArrive() {
        val now = System.currentTimeMillis()
        // The first chunk of a session only sets the timestamp; gaps are measured from the second
        // chunk on, and a backward clock step counts as 0.
        if (lastChunkAt > 0L) {
            val d = (now - lastChunkAt).toInt().coerceAtLeast(0)
            arriveJitterN.incrementAndGet(); arriveJitterSum.addAndGet(d.toLong())
            while (true) { val c = arriveJitterMax.get(); if (d <= c || arriveJitterMax.compareAndSet(c, d)) break }
        }
        lastChunkAt = now
    }

    /** Per received reply-audio chunk (s16 LE mono): counters + timing. */
    fun notePcm(pcm: ByteArray) {
        // A chunk without one full 16-bit sample is ignored, arrival timing included.
        if (pcm.size < 2) return
        noteChunkArrive()
        var peak = peakAbs.get()
        var i = 0
        while (i + 1 < pcm.size) {
            // Little-endian decode: the low byte is masked to unsigned and the high byte keeps its
            // sign, so bytes 0x00, 0x80 give -32768.
            val s = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)).toShort().toInt()
            val a = kotlin.math.abs(s)
            if (a > peak) peak = a
            // abs(-32768) is 32768, so both full-scale extremes count as clipped.
            if (a >= 32767) clipSamples.incrementAndGet()
            sumSq.addAndGet(s.toLong() * s)
            totalSamples.incrementAndGet()
            i += 2
        }
        peakAbs.set(peak)
        // Bytes over 2 give samples, then samples times 1000 over the rate gives ms: 4800 bytes at
        // 24000 Hz is 100 ms. The rate is clamped to 1 so a zero outRate cannot divide by zero.
        replyAudioRxMs += (pcm.size / 2) * 1000L / outRate.coerceAtLeast(1)
    }

    /**
     * Latency breakdown for one reply: time from heard to received, plus the audio
     * already queued ahead of it. A negative words time means unknown.
     */
    data class Stages(val afterWordsMs: Long, val queueMs: Long) {
        /**
         * Example: 800 ms words time and 200 ms queue give 1000 ms. A negative queue counts as 0,
         * and an unknown words time gives -1.
         */
        val firstHeardMs: Long get() = if (afterWordsMs < 0) -1 else afterWordsMs + queueMs.coerceAtLeast(0)
        fun line(): String =
            "reply_stages words_to_rx_ms=$afterWordsMs queue_ms=$queueMs first_heard_ms=$firstHeardMs"
    }

    /**
     * Implausible stamp pairs (unset, reversed, or two minutes or more apart)
     * give -1 = unknown.
     */
    fun stages(heardAt: Long, rxAt: Long, queuedFrames: Long, rate: Int): Stages {
        // heardAt must be set and not later than rxAt: 1000 and 1900 give 900, while a heardAt of
        // 0 gives -1.
        val afterWords = if (heardAt in 1..rxAt && rxAt - heardAt < 120_000L) rxAt - heardAt else -1L
        // Queued frames become ms at the given rate: 4800 frames at 24000 Hz is 200 ms, and a rate
        // of 0 or less gives 0.
        val queueMs = if (rate > 0) queuedFrames.coerceAtLeast(0) * 1000L / rate else 0L
        return Stages(afterWords, queueMs)
    }

    /**
     * Clears the per-reply counters. With stages it logs them and folds a known first-heard time
     * into the turn stats; without stages the reply's times become unknown and no turn is counted.
     */
    fun replyBegin(st: Stages? = null) {
        replyStartAt = System.currentTimeMillis()
        replyAudioRxMs = 0L; replyAudioPlayMs = 0L
        val f = st?.firstHeardMs ?: -1
        firstAudioMs = f; replyWordsMs = st?.afterWordsMs ?: -1; replyQueueMs = st?.queueMs ?: 0
        if (st != null) {
            mark(st.line())
            if (f >= 0) { turnsN++; turnsSum += f; if (f > turnsMax) turnsMax = f }
        }
    }
    fun replyEnd(playedMs: Long) {
        replyAudioPlayMs = playedMs
        mark("reply_end rx_ms=$replyAudioRxMs play_ms=$playedMs first=$firstAudioMs")
        // heard far less than buffered = dropped/lost audio
        if (replyAudioRxMs > 200 && playedMs < replyAudioRxMs / 4) {
            silentWhileReply.incrementAndGet(); mark("WARN silent_output"); trouble(3)
        }
    }
    /**
     * Shares the silent-reply counter with replyEnd's check but adds trouble 2 and writes no log
     * line.
     */
    fun noteSilentStretch() { silentWhileReply.incrementAndGet(); trouble(2) }

    @Synchronized
    private fun trouble(w: Int) {
        troubleScore += w
        // The score only accumulates here; shouldPostTrouble() clears it and restarts the clock.
    }

    @Synchronized
    fun shouldPostTrouble(): Boolean {
        val now = System.currentTimeMillis()
        // A score of 5 and 30 s since the last post are both needed: two WS errors (2+2) are not
        // enough, and a reconnect on top reaches 5. lastTroublePost starts at 0, so the first
        // qualifying call of a session passes.
        if (troubleScore >= 5 && now - lastTroublePost >= 30_000) {
            lastTroublePost = now; troubleScore = 0; return true
        }
        return false
    }

    /** Compact JSON snapshot of the log + counters for remote upload. */
    @Synchronized
    fun payloadJson(why: String): String {
        // Divisors are clamped to 1 so an empty session yields zeros, not a division by zero or
        // NaN.
        val n = totalSamples.get().coerceAtLeast(1)
        val clipPct = clipSamples.get() * 100.0 / n
        val rms = kotlin.math.sqrt(sumSq.get().toDouble() / n)
        val jn = jitterN.get().coerceAtLeast(1)
        val an = arriveJitterN.get().coerceAtLeast(1)
        return buildString {
            append("{")
            append("\"v\":78,\"why\":").append(j(why))
            append(",\"model\":").append(j(model)).append(",\"in_hz\":").append(inRate).append(",\"out_hz\":").append(outRate)
            append(",\"track_hz\":").append(trackRate).append(",\"track_ch\":").append(trackChannels)
            append(",\"track_enc\":").append(j(trackEncoding)).append(",\"track_buf\":").append(trackBufBytes)
            append(",\"jitter_ms\":{\"min\":").append(if (jitterMin.get() == Int.MAX_VALUE) 0 else jitterMin.get())
                .append(",\"avg\":").append(jitterSum.get() / jn)
                .append(",\"max\":").append(jitterMax.get()).append("}")
            append(",\"underrun_track\":").append(underrunTrack.get())
            append(",\"underrun_gap\":").append(underrunGap.get())
            append(",\"empty_gap_ms\":").append(emptyGapMs.get())
            append(",\"dropped\":{\"n\":").append(droppedChunks.get()).append(",\"bytes\":").append(droppedBytes.get()).append("}")
            append(",\"late\":").append(lateChunks.get())
            append(",\"arrive_jitter_ms\":{\"avg\":").append(arriveJitterSum.get() / an)
                .append(",\"max\":").append(arriveJitterMax.get()).append("}")
            append(",\"clip_pct\":").append("%.2f".format(java.util.Locale.US, clipPct))
            append(",\"peak\":").append(peakAbs.get()).append(",\"rms\":").append("%.0f".format(java.util.Locale.US, rms))
            append(",\"silent_replies\":").append(silentWhileReply.get())
            append(",\"writers\":").append(writersActive).append(",\"fx_overlaps\":").append(fxOverlaps)
            append(",\"ramps\":").append(rampCount)
            append(",\"focus\":").append(j(focusState)).append(",\"duck\":").append(j(duckState))
            append(",\"aec\":").append(aecOn).append(",\"ns\":").append(nsOn)
            append(",\"mic_open\":").append(micOpen).append(",\"mic_up\":").append(micUploading)
            append(",\"ws_re\":").append(wsReconnects).append(",\"ws_err\":").append(wsErrors)
            append(",\"reply\":{\"first_ms\":").append(firstAudioMs)
                // Turn-latency stages of the last reply (-1 = unknown) and per-session turn stats.
                .append(",\"words_to_rx_ms\":").append(replyWordsMs)
                .append(",\"queue_ms\":").append(replyQueueMs)
                .append(",\"turns\":").append(turnsN)
                .append(",\"first_avg_ms\":").append(if (turnsN > 0) turnsSum / turnsN else -1L)
                .append(",\"first_max_ms\":").append(turnsMax)
                .append(",\"rx_ms\":").append(replyAudioRxMs).append(",\"play_ms\":").append(replyAudioPlayMs).append("}")
            // last stages only — keeps the payload small
            append(",\"stages\":").append(j(lines.takeLast(24).joinToString("|")))
            append("}")
        }
    }

    /**
     * Backslashes are escaped before quotes so the added escape characters are not doubled;
     * newlines become spaces.
     */
    private fun j(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ") + "\""

    /**
     * POST the current snapshot to one fixed ntfy.sh topic (JSON shape + numbers
     * only). Gated by the assistRemoteLog pref; best-effort, runs on its own thread.
     */
    fun postRemoteAsync(c: Context, why: String) {
        // Only the application context is captured by the worker thread.
        val app = c.applicationContext
        Thread({
            try {
                // The setting is read on the worker thread; when it is off, nothing is sent and
                // nothing is logged.
                if (!com.privarix.app.lightning.LightningSettings(app).assistRemoteLog) return@Thread
                val topic = "YOUR_NTFY_TOPIC"
                if (topic.isBlank()) { mark("remote: no ASSIST_TOPIC"); return@Thread }
                val body = payloadJson(why)
                // A body containing a "text" key or longer than 12000 characters is not sent and
                // is logged as refused.
                if (body.contains("\"text\"") || body.length > 12000) { mark("remote: refused"); return@Thread }
                val conn = (java.net.URL("https://ntfy.sh/$topic").openConnection() as java.net.HttpURLConnection)
                try {
                    conn.requestMethod = "POST"; conn.connectTimeout = 10_000; conn.readTimeout = 15_000; conn.doOutput = true
                    // Characters outside printable ASCII in the Title header are replaced with
                    // "?".
                    conn.setRequestProperty("Title", "FMD Max live $why".replace(Regex("[^\\x20-\\x7E]"), "?"))
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    // Reading responseCode completes the exchange; any failure is logged by its
                    // exception class name only.
                    mark("remote_post ${conn.responseCode}")
                } finally { conn.disconnect() }
            } catch (e: Throwable) { mark("remote_err:${e.javaClass.simpleName}") }
        }, "live-ntfy").start()
    }
}
