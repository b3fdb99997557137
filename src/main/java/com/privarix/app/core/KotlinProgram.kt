/*
 * Validates a flat sequence of block kinds and evaluates condition operators on string values.
 * plan scans the kinds once, keeping a stack of Frame objects. It links each if header to its
 * else_if/else branches and its end_if, each loop to its end_repeat, and each break to its
 * innermost enclosing loop. It then packs the status, the error index and the next/end/depth
 * arrays into one IntArray. compare and regex share trimWs, the digit-normalizing parseNumber and
 * ASCII lowercasing, and they report MET, NOT_MET or UNKNOWN.
 */
package com.privarix.app.core

/**
  Structural planning of a kinds program and condition value semantics.
*/
object KotlinProgram {
    // Plan status codes.
    const val ST_OK = 0
    const val ST_UNEXPECTED_END_IF = 1
    const val ST_UNEXPECTED_END_REPEAT = 2
    const val ST_ELSE_WITHOUT_IF = 3
    const val ST_ELSE_AFTER_ELSE = 4
    const val ST_BREAK_OUTSIDE_LOOP = 5
    const val ST_UNCLOSED_IF = 6
    const val ST_UNCLOSED_REPEAT = 7
    const val ST_BAD_KIND = 8
    const val ST_TOO_DEEP = 9
    const val ST_TOO_LONG = 10

    // Kind tokens.
    const val K_PLAIN = 0
    const val K_IF = 1
    const val K_ELSE_IF = 2
    const val K_ELSE = 3
    const val K_END_IF = 4
    const val K_REPEAT = 5
    const val K_WHILE = 6
    const val K_END_REPEAT = 7
    const val K_BREAK = 8

    // Operators.
    const val OP_EQ = 0
    const val OP_NE = 1
    const val OP_LT = 2
    const val OP_GT = 3
    const val OP_LE = 4
    const val OP_GE = 5
    const val OP_CONTAINS = 6
    const val OP_NOT_CONTAINS = 7
    const val OP_STARTS = 8
    const val OP_ENDS = 9
    const val OP_REGEX = 10
    const val OP_IS_EMPTY = 11
    const val OP_NOT_EMPTY = 12

    // Structural limits.
    const val MAX_DEPTH = 16
    const val MAX_ITEMS = 500

    /**
     * Structural plan/check over a kinds array
     * (one entry per item). Returns ints [status, errAt,
     * next[0..n), end[0..n), depth[0..n)]; errAt = -1 when ok.
     * Kind ids: 0 plain, 1 if, 2 else_if, 3 else, 4 end_if,
     * 5 repeat, 6 while, 7 end_repeat, 8 break. Pure and total.
     */
    fun plan(kinds: IntArray): IntArray {
        val n = kinds.size
        val next = IntArray(n) { -1 }
        val end = IntArray(n) { -1 }
        val depth = IntArray(n) { 0 }

        // More than 500 items fails before any scan. The error position is then 500 rather than an
        // item index, and every depth stays 0.
        if (n > 500) return planFail(n, depth, ST_TOO_LONG, 500)

        val stack = ArrayList<Frame>()
        for (i in 0 until n) {
            val k = kinds[i]
            when (k) {
                K_PLAIN -> depth[i] = stack.size
                K_IF, K_REPEAT, K_WHILE -> {
                    depth[i] = stack.size
                    // A header's depth is the number of blocks enclosing it. Pushing may not
                    // exceed 16 open blocks, so a 17th nested header fails at its own index.
                    if (stack.size + 1 > 16) return planFail(n, depth, ST_TOO_DEEP, i)
                    // last starts at the header itself, so the first else_if or else links from
                    // it.
                    stack.add(Frame(i, k == K_IF, i, false))
                }
                K_ELSE_IF, K_ELSE -> {
                    val fr = stack.lastOrNull()
                    // Only the innermost open block counts, so an else directly inside a repeat
                    // fails here even when an if encloses that repeat.
                    if (fr == null || !fr.isIf) {
                        depth[i] = stack.size
                        return planFail(n, depth, ST_ELSE_WITHOUT_IF, i)
                    }
                    // Branch headers sit at the if's own depth, not inside it. The depth is set
                    // before the else-after-else check, so the failure output includes it.
                    depth[i] = stack.size - 1
                    if (fr.seenElse) return planFail(n, depth, ST_ELSE_AFTER_ELSE, i)
                    next[fr.last] = i
                    fr.last = i
                    if (k == K_ELSE) fr.seenElse = true
                }
                K_END_IF -> {
                    val fr = stack.lastOrNull()
                    if (fr == null || !fr.isIf) {
                        depth[i] = stack.size
                        return planFail(n, depth, ST_UNEXPECTED_END_IF, i)
                    }
                    stack.removeAt(stack.size - 1)
                    depth[i] = stack.size
                    // Closes the branch chain, then walks it from the if header through next,
                    // stamping this end_if's index as end of every header. The walk stops on
                    // reaching end_if, whose own end stays -1. Example: kinds [1,0,3,0,4] give
                    // next [2,-1,4,-1,-1], end [4,-1,4,-1,-1], depth [0,1,0,1,0].
                    next[fr.last] = i
                    var j = fr.open
                    while (true) {
                        end[j] = i
                        val nx = next[j]
                        if (nx < 0 || nx == i) break
                        j = nx
                    }
                }
                K_END_REPEAT -> {
                    val fr = stack.lastOrNull()
                    if (fr == null || fr.isIf) {
                        depth[i] = stack.size
                        return planFail(n, depth, ST_UNEXPECTED_END_REPEAT, i)
                    }
                    stack.removeAt(stack.size - 1)
                    depth[i] = stack.size
                    // Header and end_repeat point at each other through next, so end_repeat leads
                    // back to the header and the header's end marks the loop exit. Setting
                    // end[i]=i keeps end_repeat's end defined.
                    next[fr.open] = i
                    end[fr.open] = i
                    next[i] = fr.open
                    end[i] = i
                }
                K_BREAK -> {
                    depth[i] = stack.size
                    var lp: Frame? = null
                    // A break may sit inside nested ifs; it binds to the innermost repeat or while
                    // frame and skips if frames.
                    for (f in stack.asReversed()) {
                        if (!f.isIf) { lp = f; break }
                    }
                    if (lp == null) return planFail(n, depth, ST_BREAK_OUTSIDE_LOOP, i)
                    next[i] = lp.open
                }
                else -> {
                    depth[i] = stack.size
                    return planFail(n, depth, ST_BAD_KIND, i)
                }
            }
        }
        // Only the innermost block still open is reported, at its header index.
        stack.lastOrNull()?.let {
            return planFail(
                n, depth,
                if (it.isIf) ST_UNCLOSED_IF else ST_UNCLOSED_REPEAT,
                it.open
            )
        }
        for (i in 0 until n) {
            // Break ends are filled after the scan because the loop's end_repeat is unknown when
            // the break is read. next[i] is the loop header, whose end is set by now.
            if (kinds[i] == K_BREAK) end[i] = end[next[i]]
        }

        // Layout: out[0] is the status, out[1] the error index, next starts at 2, end at 2+n and
        // depth at 2+2n. For example, n=3 gives length 11.
        val out = IntArray(2 + 3 * n)
        out[0] = ST_OK
        out[1] = -1
        for (i in 0 until n) {
            out[2 + i] = next[i]
            out[2 + n + i] = end[i]
            out[2 + 2 * n + i] = depth[i]
        }
        return out
    }

    private fun planFail(n: Int, depth: IntArray, st: Int, at: Int): IntArray {
        // Failure output has the same length as success, with next and end all -1, so it can be
        // indexed the same way. Depth holds values set up to the failing item and 0 after it.
        val out = IntArray(2 + 3 * n) { -1 }
        out[0] = st
        out[1] = at
        for (i in 0 until n) out[2 + 2 * n + i] = depth[i]
        return out
    }

    // --- value semantics ---

    private fun normalizeDigits(s: String): String {
        // Maps characters in the two shown digit ranges to ASCII 0-9 by offset, U+066B to '.', and
        // U+2212 to '-'. Every other char is kept, so the length never changes.
        val sb = StringBuilder(s.length)
        for (c in s) {
            sb.append(
                when {
                    c in '\u0660'..'\u0669' -> ('0'.code + (c.code - '\u0660'.code)).toChar()
                    c in '\u06f0'..'\u06f9' -> ('0'.code + (c.code - '\u06f0'.code)).toChar()
                    c == '\u066b' -> '.'
                    c == '\u2212' -> '-'
                    else -> c
                }
            )
        }
        return sb.toString()
    }

    private fun trimWs(s: String): String {
        var a = 0
        var b = s.length - 1
        // Only space, tab, LF and CR count; other Unicode whitespace is kept. An all-whitespace
        // string gives an empty result.
        fun ws(c: Char) = c == ' ' || c == '\t' || c == '\n' || c == '\r'
        while (a <= b && ws(s[a])) a++
        while (b >= a && ws(s[b])) b--
        return s.substring(a, b + 1)
    }

    /** Canonical number: ^[+-]?\d+(\.\d+)?$ in the
     *  normalized string, ≤ 40 chars; anything else non-numeric. */
    fun parseNumber(s: String): Double? {
        // Trimming happens before normalizing, and the 40-char limit applies to the normalized
        // form. Accepted: "-12", "+3.50". Rejected: "1.", ".5", "1e3", "1,000".
        val t = normalizeDigits(trimWs(s))
        if (t.isEmpty() || t.length > 40) return null
        var i = 0
        if (t[i] == '+' || t[i] == '-') i++
        val intStart = i
        while (i < t.length && t[i] in '0'..'9') i++
        if (i == intStart) return null
        if (i < t.length) {
            if (t[i] != '.') return null
            i++
            val fracStart = i
            while (i < t.length && t[i] in '0'..'9') i++
            if (i == fracStart || i != t.length) return null
        }
        return t.toDoubleOrNull()
    }

    // ASCII-only lowercasing.
    private fun lower(s: String): String {
        val sb = StringBuilder(s.length)
        // Adding 32 maps A-Z to a-z; non-ASCII letters are compared as written.
        for (c in s) sb.append(if (c in 'A'..'Z') c + 32 else c)
        return sb.toString()
    }

    /** Condition compare; 1 met, 0 not met, 2 unknown. */
    fun compare(op: Int, left: String, right: String): Int {
        val l = trimWs(left)
        val r = trimWs(right)
        // OP_REGEX has no branch here, so it yields UNKNOWN like any unlisted op; patterns are
        // evaluated through regex instead.
        when (op) {
            OP_EQ, OP_NE -> {
                val ln = parseNumber(l); val rn = parseNumber(r)
                // Numeric equality applies only when both sides parse, so "1.0" equals "01".
                // Otherwise the text is compared ASCII-case-insensitively, so "Yes" equals "yes"
                // but "1" and "one" differ.
                val eq = if (ln != null && rn != null) ln == rn
                         else lower(l) == lower(r)
                return bit(if (op == OP_EQ) eq else !eq)
            }
            OP_LT, OP_GT, OP_LE, OP_GE -> {
                // Ordering has no text fallback: a non-numeric side makes the result UNKNOWN, so
                // "5" < "abc" gives 2.
                val ln = parseNumber(l) ?: return UNKNOWN
                val rn = parseNumber(r) ?: return UNKNOWN
                return bit(
                    when (op) { OP_LT -> ln < rn; OP_GT -> ln > rn;
                                OP_LE -> ln <= rn; else -> ln >= rn }
                )
            }
            // contains, starts and ends use ASCII lowercasing; an empty right side matches any
            // left.
            OP_CONTAINS -> return bit(lower(l).contains(lower(r)))
            OP_NOT_CONTAINS -> return bit(!lower(l).contains(lower(r)))
            OP_STARTS -> return bit(lower(l).startsWith(lower(r)))
            OP_ENDS -> return bit(lower(l).endsWith(lower(r)))
            // Emptiness is judged after trimming, so "  " counts as empty.
            OP_IS_EMPTY -> return bit(l.isEmpty())
            OP_NOT_EMPTY -> return bit(l.isNotEmpty())
            else -> return UNKNOWN
        }
    }

    private fun bit(b: Boolean) = if (b) MET else NOT_MET

    /** Regex match: input ≤ 20000 chars and pattern ≤ 500 chars,
     *  case-insensitive contains(); oversize input or an invalid
     *  pattern → unknown. */
    fun regex(left: String, pattern: String): Int {
        // Both limits are checked before compiling. Unlike compare, left is not trimmed here, and
        // a match anywhere in it counts.
        if (left.length > 20000 || pattern.length > 500) return UNKNOWN
        return try {
            val rx = Regex(pattern, RegexOption.IGNORE_CASE)
            bit(rx.containsMatchIn(left))
        } catch (e: Exception) {
            UNKNOWN
        }
    }

    const val MET = 1
    const val NOT_MET = 0
    const val UNKNOWN = 2

    /** An open if or loop block on the plan stack. */
    private class Frame(
        val open: Int,
        val isIf: Boolean,
        var last: Int,
        var seenElse: Boolean,
    )
}
