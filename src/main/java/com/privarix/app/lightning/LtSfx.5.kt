package com.privarix.app.lightning

import android.os.Handler
import android.os.Looper

object LtSfx {
    // Maps a sound id (with or without ":sec") to the family it belongs to;
    // unknown names are their own family.
    fun family(id: String): String {
        // Dropping the ":sec" suffix puts "thunder:3" in the same family as "thunder".
        val b = id.substringBefore(':')
        return when {
            b == "laugh" || b.startsWith("laugh_") ||
                b in setOf("crowd_laugh", "chuckle", "giggle", "kids_laugh", "baby_laugh", "snicker") -> "laugh"
            b in setOf(
                "cheer", "cheer_small", "crowd_cheer_big", "crowd_clap_cheer",
                "kids_cheer_big", "cheer_kids", "clapping_kids", "applause", "clap_short", "win", "victory_jingle",
                "tada"
            ) -> "cheer"
            b in setOf("buzzer", "timer_end", "time_up_horn", "ding") -> "timeup"
            b in setOf("sad", "sad_trombone", "sigh", "crowd_aww", "fail_jingle", "lose") -> "sad"
            b.startsWith("thunder") -> "thunder"
            b.startsWith("footsteps") -> "footsteps"
            b.startsWith("wind") -> "wind"
            b in setOf("door_creak", "castle_door", "gate_creak", "door_open") -> "door"
            b in setOf("treasure", "chest_open") -> "treasure"
            b in setOf("rooster", "rooster_crow") -> "rooster"
            b in setOf("cow", "cow_moo") -> "cow"
            b in setOf("sheep", "sheep_flock") -> "sheep"
            b in setOf("snake_hiss") -> "snake"
            b in setOf("horse", "horse_neigh") -> "horse"
            b in setOf("wolf", "wolf_howl") -> "wolf"
            b in setOf("camel", "camel_groan") -> "camel"
            b in setOf("dog", "dog_bark_big", "dog_barks") -> "dog"
            else -> b
        }
    }

    // Strips every effect of the same family as id from the segments and drops
    // segments left with neither text nor effect; never returns an empty list.
    fun without(segs: List<Seg>, id: String?): List<Seg> {
        if (id == null) return segs
        val kept = segs.map {
            val fx = it.fx
            if (fx != null && family(fx) == family(id)) it.copy(fx = null) else it
        }.filter { it.text.isNotEmpty() || it.fx != null }
        // Callers always get at least one segment, even when every segment was stripped.
        return kept.ifEmpty { listOf(Seg("", null)) }
    }

    // Speaks each segment and then plays its effect (once per effect id); the flag
    // tells whether more speech follows. Extra effects play afterwards, up to four
    // distinct effects in total.
    suspend fun perform(
        segs: List<Seg>,
        extra: List<String>,
        speak: suspend (String) -> Unit,
        playFx: suspend (String, Boolean) -> Unit
    ) {
        val played = HashSet<String>()
        segs.forEachIndexed { i, sg ->
            if (sg.text.isNotBlank()) speak(sg.text)
            val fx = sg.fx
            // add() returns false for an id already played, so a repeated effect plays only once.
            if (fx != null && played.add(fx)) {
                // The flag is false for the last segment with text, e.g. [a+fx, b] gives true and
                // [a, b+fx] gives false.
                playFx(fx, segs.drop(i + 1).any { it.text.isNotBlank() })
            }
        }
        // The size check runs before add(), so at most four distinct effects play in total; if
        // segments already played four, no extras play.
        extra.filter { played.size < 4 && played.add(it) }.forEach { playFx(it, false) }
    }

    val liveQueue = LiveQueue()
    private val queued = java.util.ArrayList<String>()
    @Synchronized fun queue(id: String) {
        // at most two waiting clips, one per sound name
        val fam = id.substringBefore(':')
        // Waiting clips are matched on the bare name before ':', not on family().
        if (queued.none { it.substringBefore(':') == fam } && queued.size < 2) queued.add(id)
    }
    @Synchronized fun drain(): List<String> { val copy = ArrayList(queued); queued.clear(); return copy }
    interface Out { fun play(name: String, sec: Int): Long; fun busy(): Boolean; fun stop() }
    @Volatile private var liveOut: Out? = null
    @Volatile private var livePlayer: Player? = null
    @Volatile private var livePool: Pool? = null
    @Volatile private var liveTick: ((Int) -> Unit)? = null
    @Volatile var live = false                  // does anyone play actual sounds now
    @Volatile var liveGate: ((String) -> Boolean)? = null
    fun attachLive(p: Player?) { livePlayer = p; live = p != null }
    /** Reason the last live play was dropped; empty when it played. */
    @Volatile var lastDrop: String = ""
    fun playLiveNow(id: String): Boolean {
        lastDrop = ""
        // Combined ids ("a+b"): play the first now and the rest once the last
        // pool clip has had time to play.
        if (id.contains('+')) {
            val parts = id.split('+')
            val ok = playLiveNow(parts[0])
            // With no pool, the delay is 1500 ms; a lastMs of 100 becomes 400 and 9000 becomes
            // 4000.
            val delay = (livePool?.lastMs ?: 1500L).coerceIn(400L, 4000L)
            Handler(Looper.getMainLooper()).postDelayed({
                // The rest is passed back in, so "a+b+c" plays one part per delay; lastDrop then
                // reflects the latest part.
                playLiveNow(parts.drop(1).joinToString("+"))
            }, delay)
            // Only the first part's result is reported.
            return ok
        }
        // A sound that was asked for skips both the user gate and the context veto.
        if (LtReact.asked(id)) return playExplicit(id, "asked (live)")
        if (!LtUserIntent.mayPlay(id)) { LtFxLog.add("drop $id (live): gate"); lastDrop = "gate"; return false }
        // the host's gate only gets a veto when no reaction rule allows the sound
        val ctxOk = LtReact.allowed(id.substringBefore(':').substringBefore('+')) || LtReact.contextAllows(id)
        if (!ctxOk && liveGate?.invoke(id) == false) { LtFxLog.add("drop $id (live): context veto"); lastDrop = "context veto"; return false }
        LtFxLog.add("play $id (live)")
        val (n, secs) = parse(id)
        val tickHook = liveTick
        // countdown: default 5 seconds
        if (n == "tick" && tickHook != null) { tickHook.invoke(if (secs > 0) secs else 5); return true }
        val mix = liveOut
        if (mix != null) {
            if (playedRecently(n, 4000L)) { LtFxLog.add("drop $n (live): same sound just played"); lastDrop = "same sound just played"; return false }
            val copyMs = mix.play(n, secs)
            // A negative length means the mix refused, so play falls through to the pool or
            // player.
            if (copyMs >= 0) {
                markPlayed(n)
                LtFxLog.add("play $id -> live mix ${copyMs} ms")
                return true
            }
        }
        // The pool only takes plain clips with no seconds and no "rps_" prefix.
        if (secs == 0 && !n.startsWith("rps_")) {
            val pl = livePool
            if (pl != null && pl.play(n)) return true
        }
        val p = livePlayer
        if (p == null) { lastDrop = "no player"; return false }
        p.start(id, allowLoop = false)
        return true
    }
}
