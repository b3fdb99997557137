package com.privarix.app.core

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.LockSupport

/**
 * Pure-Kotlin KeyDetector: events pushed by the producer go into per-lane
 * SPSC rings, which the consumer thread in run() drains into Core. Core
 * feeds the volume and power machines and emits 13-long records to the sink.
 */
class KotlinKeyDetector(
    /** Monotonic ms clock. */
    private val clockMs: () -> Long,
    /** Monotonic ns: enqueue stamp and lag/latency instrumentation,
     * never an epoch source. */
    private val nanos: () -> Long = { System.nanoTime() }
) : KeyDetector {

    // ── Per-lane SPSC rings: 256 slots of 5 longs ──
    private val lanes = arrayOf(LongRing(256, 5), LongRing(256, 5))

    // Stays -1 until the consumer publishes vol.longFiredKey() after an event or tick. push()
    // returns the last published value, which may not yet reflect the event just pushed.
    @Volatile private var longFired: Int = -1

    // ── Control inputs (producer side) ──
    // Written by timing()/arm(), picked up by the consumer in run().
    @Volatile private var volumeTimings = longArrayOf(600, 500, 1200, 700)
    @Volatile private var powerTimings = longArrayOf(400, 450, 400)
    @Volatile private var armed: KotlinArmed? = null
    @Volatile private var early = false
    private val gen = AtomicInteger(0)
    private val resetGen = AtomicInteger(0)

    // Park/wake handshake: sleeping → producer unparks (Dekker: the
    // consumer re-checks lanes after publishing sleeping).
    @Volatile private var sleeping = false
    @Volatile private var consumer: Thread? = null
    @Volatile private var stopped = false

    private val stats = LongArray(8)

    // Lane 0 or below maps to ring 0, and every other lane to ring 1. When the ring is full the
    // event is dropped and only counted. The consumer is unparked only if it has published
    // sleeping.
    override fun push(lane: Int, key: Int, down: Boolean, repeat: Int, t: Long): Int {
        val index = if (lane <= 0) 0 else 1
        if (!lanes[index].push(key.toLong(), if (down) 1L else 0L, repeat.toLong(), t, nanos()))
            stats[2] = stats[2] + 1  // overruns
        if (sleeping) {
            val c = consumer
            if (c != null) LockSupport.unpark(c)
        }
        return longFired
    }

    // The arrays are copied so later changes by the caller never reach Core. Bumping gen makes
    // run() reload both timing sets and the armed state together.
    override fun timing(vol: LongArray, pwr: LongArray) {
        this.volumeTimings = vol.copyOf()
        this.powerTimings = pwr.copyOf()
        gen.incrementAndGet()
    }

    override fun arm(gestures: Long, seqLo: Long, seqHi: Long, early: Boolean) {
        armed = KotlinArmed(gestures, seqLo, seqHi)
        this.early = early
        gen.incrementAndGet()
    }

    override fun reset() {
        resetGen.incrementAndGet()
    }

    override fun stop() {
        stopped = true
        val c = consumer
        if (c != null) LockSupport.unpark(c)
    }

    override fun stats(out: LongArray) {
        stats.copyInto(out, 0, 0, minOf(8, out.size))
    }

    override fun run(sink: KeySink) {
        consumer = Thread.currentThread()
        val core = Core()
        // seenGen starts at -1 so the first pass always loads the timings and armed state.
        // seenReset starts at 0, matching resetGen, so no reset happens on startup.
        var seenGen = -1
        var seenReset = 0
        val ev = LongArray(5)
        val counting = object : KeySink {
            override fun onRecord(r: LongArray) {
                // The key column differs by stream: volume records (stream 0) hold it at r[6],
                // power records at r[5]. Records carrying a key of 0 or more are counted in
                // stats[1].
                val key = if (r[0] == 0L) r[6] else r[5]
                if (key >= 0L) stats[1] = stats[1] + 1
                sink.onRecord(r)
            }
        }
        while (!stopped) {
            // Control inputs first: they reach the core before the
            // pending events drain.
            val rg = resetGen.get()
            if (rg != seenReset) { seenReset = rg; core.reset() }
            val g = gen.get()
            if (g != seenGen) {
                seenGen = g
                core.vt = volumeTimings
                core.pt = powerTimings
                core.setArmed(armed, early)
            }
            // Drain: one event at a time, lane 0 before lane 1.
            var any = false
            for (lane in 0..1) {
                while (lanes[lane].pop(ev)) {
                    any = true
                    val t0 = nanos()
                    core.event(lane.toLong(), ev[0].toInt(), ev[1] == 1L, ev[2].toInt(),
                               ev[3], clockMs(), counting)
                    longFired = core.vol.longFiredKey()
                    val t1 = nanos()
                    stats[0] = stats[0] + 1
                    // Queue lag is the dequeue time minus the enqueue stamp, and negative values
                    // are skipped. stats layout: 0 events, 1 keyed records, 2 overruns, 3/4 lag
                    // sum/max, 5/6 handling sum/max, 7 wakes.
                    val lag = t0 - ev[4]
                    if (lag >= 0) {
                        stats[3] = stats[3] + lag
                        if (lag > stats[4]) stats[4] = lag
                    }
                    val d = t1 - t0
                    stats[5] = stats[5] + d
                    if (d > stats[6]) stats[6] = d
                }
            }
            // Then deadlines.
            val now = clockMs()
            val dl = core.deadline()
            // A deadline of -1 means none and never falls in 0..now.
            if (dl in 0..now) {
                core.tick(now, counting)
                longFired = core.vol.longFiredKey()
            } else if (!any) {
                // Park until the next deadline or producer wake
                // (Dekker handshake via sleeping + re-check).
                sleeping = true
                // This re-check comes after sleeping is set, so an event pushed before the
                // producer could see sleeping is still drained rather than slept on.
                if (lanes[0].isEmpty() && lanes[1].isEmpty() && !stopped) {
                    LockSupport.parkNanos(
                        if (dl >= 0) (dl - now) * 1_000_000 else 5_000_000_000)
                    sleeping = false
                    stats[7] = stats[7] + 1  // wakes
                } else sleeping = false
            }
        }
    }

    class Core {
        val vol = KotlinVolumeMachine()
        val pwr = KotlinPowerMachine()

        var vt = longArrayOf(600, 500, 1200, 700)
            set(v) { field = v }
        var pt = longArrayOf(400, 450, 400)
            set(v) { field = v }

        private var lastSrc = -1L
        private var volDl = -1L
        private var pwrDl = -1L

        fun setArmed(a: KotlinArmed?, early: Boolean) {
            if (early && a != null) {
                vol.setEarly(KotlinVolEarly(a))
                pwr.setEarly(a)
            } else {
                vol.setEarly(null)
                pwr.setEarly(null)
            }
        }

        /** Drops any half-finished sequence on both machines. */
        fun reset() {
            vol.reset(); pwr.reset()
            volDl = -1L; pwrDl = -1L
            lastSrc = -1L
        }

        /**
         * -1 means unset. If only one deadline is set, maxOf returns it; if both are unset the
         * result is -1.
         */
        fun deadline(): Long =
            if (volDl >= 0 && pwrDl >= 0) minOf(volDl, pwrDl) else maxOf(volDl, pwrDl)

        private fun emit(stream: Long, src: Long, down: Long, kt: Long, now: Long, sink: KeySink) {
            rec[0] = stream; rec[1] = src; rec[2] = down; rec[3] = kt; rec[4] = now
            // A record is 5 header longs followed by the 8-long machine tuple, 13 in all. rec is
            // reused, so each emit overwrites the previous record.
            outBuffer.copyInto(rec, 5, 0, 8)
            sink.onRecord(rec)
        }

        fun event(src: Long, key: Int, down: Boolean, repeat: Int, tIn: Long, now: Long, sink: KeySink) {
            // Cross-source isolation: sequences never span input sources.
            if (lastSrc >= 0 && lastSrc != src) { vol.reset(); pwr.reset(); volDl = -1; pwrDl = -1 }
            lastSrc = src

            if (key == 26) { // power
                // Key repeats of a held power key are ignored.
                if (down && repeat > 0) return
                // Power times outside 1..now, future ones included, fall back to now. Volume times
                // below instead clamp future times down to now.
                val t = if (tIn in 1..now) tIn else now
                pwr.onKey(down, t, now, pt, outBuffer)
                pwrDl = outBuffer[4]
                emit(1, src, if (down) 1 else 0, t, now, sink)
                return
            }
            val code = when (key) {
                24 -> 0 // volume up
                25 -> 1 // volume down
                else -> return
            }
            // Event time clamped to now; a missing (non-positive) time means now.
            val t = if (tIn > 0) minOf(tIn, now) else now
            vol.onKey(code, down, if (down) repeat else 0, t, now, vt, outBuffer)
            volDl = outBuffer[7]
            // Only committing transitions are emitted; bare accumulations
            // stay silent.
            if (outBuffer[2] != 0L || outBuffer[4] != 0L || outBuffer[1] >= 0) {
                emit(0, src, if (down) 1 else 0, t, now, sink)
            }
        }

        fun tick(now: Long, sink: KeySink) {
            if (volDl >= 0 && now >= volDl) {
                vol.onTick(now, vt, outBuffer)
                volDl = outBuffer[7]
                // Same visibility gate as event().
                if (outBuffer[2] != 0L || outBuffer[4] != 0L || outBuffer[1] >= 0)
                    // down = -1 marks a deadline-tick record.
                    emit(0, lastSrc, -1, now, now, sink)  // deadline ticks carry no key
            }
            if (pwrDl >= 0 && now >= pwrDl) {
                pwr.onTick(now, outBuffer)
                pwrDl = outBuffer[4]
                // Unlike volume, power ticks are always emitted.
                emit(1, lastSrc, -1, now, now, sink)
            }
        }

        /**
         * Shared by event() and tick(), both called only from the consumer thread.
         */
        private val rec = LongArray(13)
        private val outBuffer = LongArray(8)
    }
}
