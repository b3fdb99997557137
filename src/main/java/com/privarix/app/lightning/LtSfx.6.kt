package com.privarix.app.lightning

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

// Sound effects: explicit playback, the live and chat sound pools, warm-up, preload ordering,
// timing estimates and per-clip variant lookup.
object LtSfx {

    interface Out {
        fun busy(): Boolean
        fun play(name: String, sec: Int): Long
        fun stop()
    }

enum class Slot { NOW, QUEUE, DROP }
@Volatile private var anyAt = 0L
private val familyLastPlayedAt = ConcurrentHashMap<String, Long>()

fun markPlayed(id: String, now: Long = System.currentTimeMillis()) {
    familyLastPlayedAt[family(id)] = now
    anyAt = now
}

// any clip within the last 6 s counts as busy
fun busy(now: Long = System.currentTimeMillis()) = now - anyAt < 6000L

fun playedRecently(id: String, ms: Long, now: Long = System.currentTimeMillis()) =
    (familyLastPlayedAt[family(id)] ?: 0L) > now - ms

    fun clearPlayed() {
        familyLastPlayedAt.clear()
    }
@Volatile var liveHook: ((String) -> Unit)? = null

// Same family within 4 s: drop. Any clip within 600 ms: queue it if nothing waits yet, else drop.
fun slot(now: Long, lastAt: Long, queued: Int, lastSame: Long): Slot =
    if (lastSame > 0 && now - lastSame < 4000) Slot.DROP
    else if (lastAt == 0L || now - lastAt >= 600) Slot.NOW
    else if (queued == 0) Slot.QUEUE else Slot.DROP

// true when the previous clip would still run more than 250 ms past now
fun mustCut(now: Long, prevEnd: Long) = prevEnd > 0 && prevEnd - now > 250

// total time (ms) in which at least two of the events (start, length) play at once
fun overlapMs(ev: List<Pair<Long, Long>>, cut: Boolean): Long {
    val iv = mutableListOf<Pair<Long, Long>>()
    ev.sortedBy { it.first }.forEachIndexed { i, (st, d) ->
        var end = st + d
        // The list is sorted again here so that next is the event following this one in start
        // order, not in input order.
        val next = ev.sortedBy { it.first }.getOrNull(i + 1)
        // With cut, a clip that would run more than 250 ms past the next start ends 120 ms after
        // that start: (0, 1000) followed by a start at 500 ends at 620.
        if (cut && next != null && mustCut(next.first, end)) end = minOf(end, next.first + 120)
        iv += st to end
    }
    // At equal times the -1 sorts before the +1, so one clip ending exactly where another starts
    // adds no overlap.
    val pts = iv.flatMap { listOf(it.first to 1, it.second to -1) }.sortedWith(compareBy({ it.first }, { it.second }))
    var depth = 0; var since = 0L; var total = 0L
    // Time since the last point is added before depth changes, so it counts only while two or more
    // clips were already playing.
    for ((t, d) in pts) { if (depth >= 2) total += t - since; depth += d; since = t }
    return total
}

fun warmDurations(c: Context) {
    val am = c.applicationContext.assets
    val files = try { am.list("sfx")?.asList() ?: emptyList() } catch (e: Exception) { emptyList() }
    preloadOrder(files).forEach { f ->
        if (!f.endsWith(".ogg") || f.startsWith("amb_") || DUR_MEMO.containsKey(f)) return@forEach
        try {
            am.openFd("sfx/$f").use { afd ->
                if (afd.length > 160000) return@forEach // only short clips are measured
                val x = MediaExtractor()
                try {
                    x.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    // KEY_DURATION is in microseconds; 1,500,000 becomes 1500 ms.
                    DUR_MEMO[f] = x.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) / 1000
                } finally { x.release() }
            }
        } catch (e: Exception) {}
    }
}

// clip file name -> duration in ms
val DUR_MEMO = java.util.concurrent.ConcurrentHashMap<String, Long>()

// clip names or families that are loaded first, in this order
val PRELOAD_FIRST = emptyList<String>()

fun preloadOrder(files: List<String>): List<String> {
    fun rank(f: String): Int {
        val n = f.removeSuffix(".ogg")
        val k = n.substringBeforeLast('_')
        // Names not in PRELOAD_FIRST rank after all listed ones; an exact name or its part before
        // the last '_' both match.
        return PRELOAD_FIRST.indexOfFirst { it == n || it == k }.let { if (it < 0) PRELOAD_FIRST.size else it }
    }
    // The original index breaks ties, so clips of equal rank keep their listing order.
    return files.withIndex().sortedWith(compareBy({ rank(it.value) }, { it.index })).map { it.value }
}

fun isFirst(f: String): Boolean {
    val n = f.removeSuffix(".ogg")
    val base = n.substringBeforeLast('_')
    return PRELOAD_FIRST.any { it == n || it == base }
}

@Volatile var warmLog = ""
@Volatile private var livePlayer: Player? = null
@Volatile var livePool: Pool? = null
@Volatile private var keptPool: Pool? = null
@Volatile var chatPool: Pool? = null
private val poolHandler by lazy { android.os.Handler(android.os.Looper.getMainLooper()) }
private val poolRelease = Runnable { keptPool?.release(); keptPool = null }
@Volatile var liveOut: Out? = null
@Volatile var liveBusy: (() -> Boolean)? = null
@Volatile var liveTick: ((Int) -> Unit)? = null
private val variants = HashMap<String, List<String>>()

/** Erzwungener Effekt; spielt nicht erneut, wenn dieselbe Familie in den letzten 1,5 s lief. */
fun playExplicit(id0: String, why: String): Boolean {
    val id = of(id0) ?: id0
    // Reports true so the caller treats a repeat within 1.5 s as handled.
    if (playedRecently(id, 1500)) { LtFxLog.add("explicit $id ($why): already playing"); return true }
    LtReact.ask(id)
    LtFxLog.add("explicit $id ($why)")
    // Live mix first, then the live pool, the live player and finally the react sink.
    val o = liveOut
    if (o != null) {
        var ms = -1L
        // A throw or a negative length falls through to the live pool.
        try { ms = o.play(id, 0) } catch (e: Exception) {}
        if (ms >= 0) { markPlayed(id); LtFxLog.add("explicit $id -> live mix $ms ms"); return true }
    }
    livePool?.let { if (it.play(id)) { markPlayed(id); return true } }
    livePlayer?.let { it.start(id, false); markPlayed(id); return true }
    val s = LtReact.sink ?: return false
    s(id); markPlayed(id)
    return true
}

fun sfxOn(c: Context) = try { c.applicationContext.getSharedPreferences("fmd_lightning", 0).getBoolean("sfx", true) } catch (e: Exception) { false }

/** Pool im Hintergrund vorwaermen, falls noch keiner existiert. */
fun warmLive(c: Context, why: String) {
    // A kept pool counts as warm; livePoolStart picks it up instead of creating one.
    if (livePool != null || keptPool != null) return
    val p = Pool(c, true)
    // Set before the thread starts, so a second call returns early while preloading runs.
    keptPool = p
    Thread({ try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) } catch (e: Exception) {}
        val t0 = android.os.SystemClock.uptimeMillis()
        try { p.preload(true) } catch (e: Exception) {}
        warmLog = "sfx pool warmed at $why: ${p.queuedCount} most used clips in ${android.os.SystemClock.uptimeMillis() - t0} ms"
    }, "sfx-warm").start()
}

fun warmChat(c: Context) {
    if (chatPool != null) return
    val p = Pool(c, false)
    Thread({ try { p.preload() } catch (e: Exception) {} }, "sfx-preload").start()
    chatPool = p
}

// start point for a live clip: 110 ms before the remaining audio ends (at most 20 s ahead)
fun liveAt(remainingAudioMs: Long): Long =
    if (remainingAudioMs > 40) (minOf(remainingAudioMs, 20000L) - 110).coerceAtLeast(0) else 0

/** Delay from the trigger: chars at the trigger times ms per char, minus what already played, plus 80 ms; at most remainingMs + 250. */
fun cueDelay(charsAtTrigger: Int, msPerChar: Double, playedMs: Long, remainingMs: Long): Long {
    val latest = remainingMs.coerceIn(0L, 20000L) + 250L // remaining time capped at 20 s
    if (msPerChar <= 0) return latest
    // 50 chars at 84 ms/char, 1000 ms already played: 4200 - 1000 + 80 = 3280 ms, then held to
    // 0..latest.
    val t = (charsAtTrigger * msPerChar).toLong() - playedMs + 80L
    return t.coerceIn(0L, latest)
}

/** When done, the measured speed of the turn wins; otherwise the slower of learnt (default 84 ms/char) and measured. */
fun cueRate(learnt: Double, done: Boolean, chars: Int, audioMs: Long): Double {
    // The measured rate counts only from 20 chars and 800 ms on; 3000 ms over 25 chars gives 120
    // ms/char.
    val part = if (chars >= 20 && audioMs >= 800) (audioMs.toDouble() / chars).coerceIn(30.0, 200.0) else 0.0
    if (done && part > 0.0) return part
    val b = if (learnt > 0.0) learnt else 84.0
    return maxOf(b, part)
}

fun turnRate(old: Double, chars: Int, audioMs: Long): Double {
    if (chars < 25 || audioMs < 800) return old
    val now = (audioMs.toDouble() / chars).coerceIn(30.0, 200.0)
    // Old 100 and new 80 give 0.3 * 100 + 0.7 * 80 = 86 ms/char.
    return if (old <= 0) now else 0.3 * old + 0.7 * now
}

// slower blend than turnRate: 60 % old, 40 % new
fun rate(old: Double, chars: Int, audioMs: Long): Double {
    if (chars < 20 || audioMs < 1000) return old
    val now = (audioMs.toDouble() / chars).coerceIn(30.0, 200.0)
    return if (old <= 0) now else 0.6 * old + 0.4 * now
}

/// Live pool handoff.
fun reusePool(exists: Boolean, released: Boolean, sameUsage: Boolean, legacy: Boolean): Boolean =
    exists && !released && sameUsage && !legacy

// Returns the pool and whether it still has to be preloaded.
fun livePoolStart(c: Context, legacy: Boolean): Pair<Pool, Boolean> {
    // Cancels a pending timed release so the pool handed over below is not released while live.
    try { poolHandler.removeCallbacks(poolRelease) } catch (e: Exception) {}
    val p = keptPool ?: livePool
    // Cleared so a later poolRelease cannot release the pool now in use.
    keptPool = null
    if (p != null && reusePool(true, p.released, p.callAudio, legacy)) {
        livePool = p
        return p to !p.complete
    }
    // A pool that was released, has a different usage, or comes under legacy is released before a
    // new one is made.
    p?.release()
    val pool = Pool(c, true)
    livePool = pool
    return pool to true
}

// Keeps the pool for 10 minutes unless legacy; released right away otherwise.
fun livePoolEnd(legacy: Boolean) {
    val p = livePool
    livePool = null
    if (!legacy && p != null) {
        val old = keptPool
        // Only one pool is kept; a different older one is released.
        if (old != null && old !== p) old.release()
        keptPool = p
        try {
            poolHandler.removeCallbacks(poolRelease)
            poolHandler.postDelayed(poolRelease, 600000L)
        } catch (e: Exception) {
            p.release()
            keptPool = null
        }
        return
    }
    p?.release()
}

// numbered variants of a clip: sfx/<name>_<digits>.ogg, sorted and cached per name
@Synchronized
@Throws(IOException::class)
fun variants(c: Context, name: String): List<String> =
    variants.getOrPut(name) {
        (c.assets.list("sfx") ?: emptyArray()).filter {
            // Only digits may follow the prefix, so door_big_1.ogg is not a variant of door;
            // sorting is by text, so _10 comes before _2.
            it.startsWith(name + "_") &&
                it.removePrefix(name + "_").removeSuffix(".ogg").all { ch -> ch.isDigit() } &&
                it.endsWith(".ogg")
        }.sorted()
    }
}
