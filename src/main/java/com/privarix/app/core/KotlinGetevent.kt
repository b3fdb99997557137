package com.privarix.app.core

/**
 * Kotlin reference parser for one `getevent -lqt` line, e.g.
 * `[   12345.678901] /dev/input/event2: EV_KEY       KEY_VOLUMEDOWN       DOWN`.
 *
 * [parse] returns the key packed into a non-negative Long (read it back with the companion
 * functions), -1 for a line that is no volume/power key press or release (other events,
 * REPEAT), or -2 when the line names a key but its stamp or device part can't be read, so the
 * caller falls back to its regex. The stamp lands in [sec] / [usec] (-1 when the line has none).
 */
class KotlinGetevent {
    var sec: Long = -1L
        private set
    var usec: Long = -1L
        private set

    fun parse(line: String): Long {
        sec = -1L; usec = -1L
        val n = line.length
        var i = skip(line, 0)
        var s = -1L; var u = -1L
        if (i < n && line[i] == '[') {
            val close = line.indexOf(']', i)
            if (close < 0) return keyOrNot(line, -2L)
            val stamp = line.substring(i + 1, close).trim()
            val dot = stamp.indexOf('.')
            s = (if (dot < 0) null else stamp.substring(0, dot).digits()) ?: return keyOrNot(line, -2L)
            u = stamp.substring(dot + 1).digits() ?: return keyOrNot(line, -2L)
            i = skip(line, close + 1)
        }
        var devStart = 0; var devLen = 0
        if (line.startsWith("/dev/", i)) {
            var e = i
            while (e < n && line[e] != ':' && !line[e].isWhitespace()) e++
            if (e >= n || line[e] != ':') return keyOrNot(line, -2L)
            devStart = i; devLen = e - i
            i = skip(line, e + 1)
        }
        val t = line.substring(i).split(' ', '\t').filter { it.isNotEmpty() }
        if (t.size < 3 || t[0] != "EV_KEY") return -1L
        val code = when (t[1]) {
            "KEY_VOLUMEUP" -> KeyDetector.KEYCODE_VOLUME_UP
            "KEY_VOLUMEDOWN" -> KeyDetector.KEYCODE_VOLUME_DOWN
            "KEY_POWER" -> KeyDetector.KEYCODE_POWER
            else -> return -1L
        }
        val down = when (t[2].uppercase()) {
            "DOWN", "00000001", "1" -> true
            "UP", "00000000", "0" -> false
            else -> return -1L
        }
        sec = s; usec = u
        return pack(code, down, devStart, devLen)
    }

    private fun skip(l: String, from: Int): Int {
        var i = from
        while (i < l.length && l[i].isWhitespace()) i++
        return i
    }

    private fun String.digits(): Long? = if (isEmpty() || !all { it in '0'..'9' }) null else toLongOrNull()

    /** A line whose prefix can't be read is still worth the regex only when it names a key event. */
    private fun keyOrNot(line: String, r: Long): Long = if (line.contains("EV_KEY")) r else -1L

    companion object {
        // Layout: key code bits 0..15, down bit 16, device start bits 17..39, device length 40..62.
        private const val MASK23 = (1L shl 23) - 1

        internal fun pack(code: Int, down: Boolean, devStart: Int, devLen: Int): Long =
            code.toLong() or (if (down) 1L shl 16 else 0L) or
                ((devStart.toLong() and MASK23) shl 17) or ((devLen.toLong() and MASK23) shl 40)

        fun keyCode(enc: Long): Int = (enc and 0xFFFF).toInt()
        fun down(enc: Long): Boolean = (enc shr 16) and 1L == 1L
        fun devStart(enc: Long): Int = ((enc shr 17) and MASK23).toInt()
        fun devLen(enc: Long): Int = ((enc shr 40) and MASK23).toInt()
    }
}
