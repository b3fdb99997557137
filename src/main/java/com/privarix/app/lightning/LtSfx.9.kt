package com.privarix.app.lightning

import android.content.Context
import android.media.MediaPlayer
import com.privarix.app.roles.assist.AssistMediaHold
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Plays the bundled sound effects from the sfx assets.
 */
object LtSfx {

    /** Plays bundled effects through MediaPlayer. */
    class Player(c: Context, private val callAudio: Boolean, private val preview: Boolean = false) {
        private val ctx = c.applicationContext.also { ensure(it) }
        @Volatile private var mp: MediaPlayer? = null
        private var endLoop: Runnable? = null
        private val am = ctx.getSystemService(android.media.AudioManager::class.java)
        private val attrs = android.media.AudioAttributes.Builder()
            .setUsage(if (callAudio) android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION else android.media.AudioAttributes.USAGE_MEDIA)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        /** Transient focus that lets other playback duck. */
        private val focus = android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attrs).build()
        private val handler = android.os.Handler(android.os.Looper.getMainLooper())
        @Volatile private var next: Triple<String, Float, () -> Unit>? = null
        @Volatile private var playing = ""

        /** Plays [token] at a lower volume when [under] is set, with the tick ding enabled. */
        fun start(token: String, under: Boolean, done: () -> Unit = {}) {
            start(token, if (under) 0.35f else 0.8f, true, done)
        }

        fun start(token: String, vol: Float, ding: Boolean, done: () -> Unit = {}) {
            val (base, tsec) = parse(token)
            // compound token "a+b": plays the parts in sequence.
            if (token.contains('+')) {
                val first = token.substringBefore('+')
                val rest = token.substringAfter('+')
                // Only the last part gets the caller's done. Each earlier part's completion posts
                // the rest to the main looper, so "a+b+c" plays a, then "b+c".
                start(first, vol, ding) { handler.post { start(rest, vol, ding, done) } }
                return
            }
            if (base.isEmpty()) { done(); return }
            // outside previews, the user intent gate decides; a blocked token is logged and skipped
            if (!preview && !LtUserIntent.mayPlay(token)) {
                LtFxLog.add("drop $token: gate"); done(); return
            }
            val lp = mp
            // While an rps_ effect plays, a non-rps_ token waits in next instead of cutting it
            // off. Only one waits: a newer one replaces it, and stop() drops it.
            if (lp != null && playing.startsWith("rps_") && !base.startsWith("rps_")) {
                next = Triple(token, vol, done); return
            }
            // Releases the previous player and cancels its pending loop end, so only one player is
            // ever held in mp.
            stop()
            try {
                val afd = ctx.assets.openFd("sfx/${variant(ctx, base)}")
                val p = MediaPlayer()
                p.setAudioAttributes(attrs)
                p.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                p.setVolume(vol, vol)
                // no focus request for call audio or while the assistant holds media
                if (!callAudio && !AssistMediaHold.holding) try { am.requestAudioFocus(focus) } catch (_: Exception) {}
                p.setOnCompletionListener {
                    release(it); done()
                    // The queued token plays with this call's ding flag, not the one it was queued
                    // with.
                    next?.let { n -> next = null; this.start(n.first, n.second, ding, n.third) }
                }
                p.setOnErrorListener { m, _, _ -> release(m); done(); true }
                p.prepare()
                // A token with a time runs looped for that many seconds, e.g. tsec 3 ends after
                // 3000 ms. A timed "tick" with ding then chains into "ding", which receives done.
                if (tsec > 0) {
                    p.isLooping = true
                    endLoop = Runnable {
                        endLoop = null
                        // Skips the release if a newer start() has replaced this player in mp.
                        if (mp == p) { release(p)
                            if (base == "tick" && ding) start("ding", vol, true, done) else done() }
                    }
                    handler.postDelayed(endLoop!!, tsec * 1000L)
                }
                p.start()
                mp = p; playing = base
                markPlayed(base)
                LtFxLog.add("play $token -> MediaPlayer playing=${p.isPlaying} ms=${p.duration} usage=media")
            } catch (e: Exception) { LtFxLog.add("fail $token: $e"); done() }
        }

        private fun release(p: MediaPlayer) {
            try { p.release() } catch (_: Exception) {}
            // Clears mp only if it still points at this player, so releasing an older one leaves
            // the current one in place.
            if (mp == p) mp = null
            if (!callAudio) try { am.abandonAudioFocusRequest(focus) } catch (_: Exception) {}
        }

        /** Plays [ids] one after another, waiting at most 4 s for each. */
        suspend fun playAll(ids: List<String>) {
            for (id in ids) {
                val d = kotlinx.coroutines.CompletableDeferred<Unit>()
                withContext(Dispatchers.Main) {
                    start(id, false) { d.complete(Unit) }
                }
                // A timeout only moves on to the next id; the next start() stops the sound still
                // playing.
                withTimeoutOrNull(4000) { d.await() }
            }
        }

        /** Plays [id] and waits until it ends, at most [maxMs0] plus its loop time. */
        suspend fun playOne(id: String, maxMs0: Long) {
            val (pn, ps) = parse(id); val cp = chatPool
            // plain non-rps_ tokens go through the chat pool when it can play them; the rest use start()
            if (!callAudio && ps == 0 && !pn.startsWith("rps_") && cp != null && cp.play(pn)) {
                delay(minOf(cp.lastMs, maxMs0)); return
            }
            // Adds the loop time plus 2.5 s of slack, e.g. maxMs0 2000 and 3 s of loop give 7500
            // ms.
            val bounded = maxMs0 + parse(id).second * 1000L + (if (parse(id).second > 0) 2500 else 0)
            val d = kotlinx.coroutines.CompletableDeferred<Unit>()
            withContext(Dispatchers.Main) { start(id, false) { d.complete(Unit) } }
            withTimeoutOrNull(bounded) { d.await() }
        }

        fun stop() {
            next = null; endLoop?.let { handler.removeCallbacks(it) }; endLoop = null
            mp?.let { release(it) }
        }
    }
}
