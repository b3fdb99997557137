/*
 * Tracks what another screen reader is saying by turning accessibility events into timed Speech
 * records, then combines them with audio playback state to judge whether that reader is speaking
 * now. Callers pass event text through spokenText and then onEvent, and report playback through
 * onPlayback and onOtherPlayback. Later, active and otherActive answer for a given time. All state
 * lives in this singleton; the methods that change or read it are synchronized, and reset clears
 * all of it together.
 */
package com.privarix.app.lightning.live

object ThirdReader {

    data class Speech(val at: Long, val until: Long, val text: String, val pkg: String, val type: Int)

    const val VIEW_CLICKED = 0x00000001
    const val VIEW_SELECTED = 0x00000004
    const val VIEW_FOCUSED = 0x00000008
    const val VIEW_TEXT_CHANGED = 0x00000010
    const val WINDOW_STATE = 0x00000020
    const val NOTIFICATION = 0x00000040
    const val HOVER_ENTER = 0x00000080
    const val CONTENT_CHANGED = 0x00000800
    const val ANNOUNCEMENT = 0x00004000
    const val A11Y_FOCUSED = 0x00008000

    /**
     * CONTENT_CHANGED is left out here because spokenText accepts it only for live regions;
     * VIEW_CLICKED never counts as speech.
     */
    val SPOKEN = setOf(
        VIEW_SELECTED,
        VIEW_FOCUSED,
        VIEW_TEXT_CHANGED,
        WINDOW_STATE,
        NOTIFICATION,
        HOVER_ENTER,
        ANNOUNCEMENT,
        A11Y_FOCUSED
    )

    /**
     * Rejects developer strings rather than speech: handler-style names such as "onClick", key
     * codes, and constant names starting with ACTION_, TYPE_ or GESTURE_.
     */
    private val INTERNAL = listOf(
        Regex("^on[A-Z][A-Za-z]+\\b"),
        Regex("\\bKEYCODE_[A-Z0-9_]+"),
        Regex("^(ACTION|TYPE|GESTURE)_[A-Z_]+")
    )

    const val START_MS = 350L
    const val MS_PER_CHAR = 62L
    const val MAX_MS = 9_000L
    const val TAIL_MS = 300L

    @Volatile var last: Speech? = null
        private set

    @Volatile private var playing = false
    @Volatile private var playingSince = 0L
    @Volatile private var playStoppedAt = 0L
    @Volatile var playbackSeen = false
        private set

    @Volatile var events = 0
        private set

    val CAPTION_PKGS = listOf(
        "com.hihonor.magicvoice",
        "com.huawei.hiaction",
        "com.huawei.aicaption",
        "com.google.android.as",
        "com.google.audio.hearing.visualization.accessibility.scribe",
        "com.samsung.android.livetranscribe",
        "com.samsung.android.accessibility.livecaption",
        "com.miui.accessibility",
        "com.xiaomi.aiasst.vision"
    )

    @Volatile private var captionText = ""
    @Volatile private var captionAt = 0L
    /**
     * Caps how long an unbroken playback "on" state counts, so a missed stop cannot keep active or
     * otherActive true forever.
     */
    const val STUCK_MS = 15_000L

    /**
     * Matches a listed package exactly or as a dotted prefix; any other package whose name
     * contains caption, subtitle or transcri in any case also counts, e.g.
     * "com.example.subtitles".
     */
    fun caption(pkg: String): Boolean =
        CAPTION_PKGS.any { pkg == it || pkg.startsWith("$it.") } ||
            Regex("caption|subtitle|transcri", RegexOption.IGNORE_CASE).containsMatchIn(pkg)

    val KNOWN_READERS = listOf(
        "com.nirenr.talkman",
        "com.google.android.marvin.talkback",
        "com.android.talkback",
        "com.samsung.android.accessibility.talkback",
    )

    fun knownReader(pkg: String): Boolean = KNOWN_READERS.any { pkg == it || pkg.startsWith("$it.") }

    /**
     * Keeps enabled services that are known readers, excluding our own packages and their dotted
     * subpackages, and drops blanks and duplicates.
     */
    fun others(enabled: List<String>, own: Set<String>): List<String> =
        enabled.filter { it.isNotBlank() && knownReader(it) && own.none { o -> it == o || it.startsWith("$o.") } }.distinct()

    fun label(pkg: String): String = when {
        pkg.startsWith("com.nirenr.talkman") -> "Commentary (Jieshuo)"
        pkg.startsWith("com.google.android.marvin.talkback") || pkg == "com.android.talkback" -> "TalkBack"
        pkg.startsWith("com.samsung.android.accessibility.talkback") -> "TalkBack (Samsung)"
        else -> pkg
    }

    /**
     * Example: "Hello world" is 11 chars, so 11*62+350 = 1032 ms; 140 chars gives 9030, which is
     * capped to 9000.
     */
    fun estimateMs(text: String): Long =
        (text.trim().length * MS_PER_CHAR + START_MS).coerceAtMost(MAX_MS)

    /**
     * Joins the non-null texts with spaces and falls back to desc only when that result is empty.
     * Whitespace runs collapse to one space, and the result is cut to 400 chars; returns null for
     * an unspoken type or empty text.
     */
    fun spokenText(type: Int, texts: List<CharSequence?>, desc: CharSequence?, liveRegion: Boolean): String? {
        val speaks = (type in SPOKEN) || (type == CONTENT_CHANGED && liveRegion)
        if (!speaks) return null
        val joined = texts.filterNotNull().joinToString(" ") { it.toString() }.trim()
        val source = if (joined.isNotEmpty()) joined else (desc?.toString()?.trim() ?: "")
        val text = source.replace(Regex("\\s+"), " ")
        if (text.isEmpty()) return null
        return text.take(400)
    }

    data class Player(val piid: Int, val usage: Int, val content: Int, val state: String)

    const val USAGE_MEDIA = 1
    const val USAGE_VOICE_COMM = 2
    const val USAGE_A11Y = 11

    /**
     * Returns -1 when no piid is found; parseState returns "?" in the same case.
     */
    fun parsePiid(s: String): Int =
        Regex("piid:(-?\\d+)").find(s)?.groupValues?.get(1)?.toIntOrNull() ?: -1

    fun parseState(s: String): String =
        Regex("state:([a-z_]+)").find(s)?.groupValues?.get(1) ?: "?"

    /**
     * Treats the lowest piids of each usage as our own players and drops that many after sorting.
     * Example: media piids 7, 3 and 9 with ownMedia=1 drop 3 and return 7 and 9. Counts must not
     * be negative, because drop throws on them.
     */
    fun others(ps: List<Player>, ownMedia: Int, ownComm: Int): List<Player> {
        val media = ps.filter { it.usage == USAGE_MEDIA }
        val comm = ps.filter { it.usage == USAGE_VOICE_COMM }
        val rest = ps.filter { it.usage != USAGE_MEDIA && it.usage != USAGE_VOICE_COMM }
        return rest +
            media.sortedBy { it.piid }.drop(ownMedia) +
            comm.sortedBy { it.piid }.drop(ownComm)
    }

    fun usageName(u: Int): String = when (u) {
        1 -> "media"; 2 -> "voice_call"; 3 -> "call_signal"; 4 -> "alarm"
        5 -> "notification"; 6 -> "ringtone"; 11 -> "accessibility"
        12 -> "navigation"; 13 -> "sonification"; 14 -> "game"; 16 -> "assistant"
        0 -> "unknown"; else -> "usage$u"
    }

    fun contentName(c: Int): String = when (c) {
        1 -> "speech"; 2 -> "music"; 3 -> "movie"; 4 -> "sonification"
        0 -> "unknown"; else -> "content$c"
    }

    fun describe(p: Player): String =
        "piid ${p.piid} ${usageName(p.usage)}/${contentName(p.content)} ${p.state}"

    @Volatile private var otherOn = false
    @Volatile private var otherSince = 0L
    @Volatile private var otherStoppedAt = 0L

    /**
     * Records times only on transitions, so repeated true reports keep the first otherSince.
     */
    @Synchronized
    fun onOtherPlayback(present: Boolean, now: Long) {
        if (present && !otherOn) {
            otherOn = true
            otherSince = now
        } else if (!present && otherOn) {
            otherOn = false
            otherStoppedAt = now
        }
    }

    @Synchronized
    fun otherActive(now: Long): Boolean =
        otherOn && now - otherSince < STUCK_MS ||
            (!otherOn && otherStoppedAt > 0 && now - otherStoppedAt < TAIL_MS)

    @Synchronized
    fun resetOther() {
        otherOn = false
        otherSince = 0L
        otherStoppedAt = 0L
    }

    @Synchronized
    fun reset() {
        captionText = ""; captionAt = 0L
        last = null
        playing = false; playingSince = 0L; playStoppedAt = 0L; playbackSeen = false
        events = 0
        resetOther()
    }

    fun internal(text: String): Boolean {
        val t = text.trim()
        return INTERNAL.any { it.containsMatchIn(t) }
    }

    @Synchronized
    fun onEvent(type: Int, pkg: String, text: String, now: Long): Speech? {
        if (text.isBlank()) return null
        if (internal(text)) return null
        if (caption(pkg)) {
            captionText = text; captionAt = now
            return null
        }
        if (captionText.isNotEmpty() && now - captionAt < 3000 && text == captionText) return null
        val prev = last
        if (prev != null && text == prev.text && now - prev.at < 400) return null
        events++
        val s = Speech(now, now + estimateMs(text), text, pkg, type)
        last = s
        return s
    }

    @Synchronized
    fun onPlayback(a11yPresent: Boolean, now: Long) {
        if (a11yPresent && !playing) {
            playing = true; playingSince = now; playbackSeen = true
        } else if (!a11yPresent && playing) {
            playing = false; playStoppedAt = now
        }
    }

    // True while accessibility playback runs (up to STUCK_MS) or while the last speech's estimated span covers now.
    @Synchronized
    fun active(now: Long): Boolean {
        if (playing && now - playingSince < STUCK_MS) return true
        val s = last ?: return false
        // The speech window runs from 100 ms before start to TAIL_MS after the estimated end.
        if (now < s.at - 100 || now > s.until + TAIL_MS) return false
        // If the last stop came after speech began, only 300 ms past it counts. Example: at=1000,
        // until=2000, stop at 1500: now=1900 exceeds 1800, so false.
        if (playbackSeen) return playing || playStoppedAt <= s.at + 150 || now <= playStoppedAt + 300
        return true
    }
}
