package com.privarix.app.core

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Kotlin reference for device conditions, group logic, posture and fold classification.
 * Results are 1 met, 0 not met, 2 unknown (see [CoreCodes]).
 */
object KotlinConditions {

    /**
     * One result per condition. [snapshot] is DeviceStateMonitor.snapshot(): keyguardLocked,
     * keyguardSecure, deviceLocked, screenOn (1/0/-1), fold code, posture code. [fg] holds the
     * precomputed foreground-app match (1/0, -1 unknown). A known result is inverted when the
     * condition is not [required]; unknown stays 2.
     */
    fun evalAll(types: IntArray, required: BooleanArray, fg: IntArray, snapshot: IntArray): IntArray =
        IntArray(types.size) { i ->
            val r = eval(types[i], fg.getOrElse(i) { -1 }, snapshot)
            if (r == CoreCodes.UNKNOWN || required.getOrElse(i) { true }) r else 1 - r
        }

    private fun eval(type: Int, fg: Int, s: IntArray): Int {
        fun snap(i: Int) = s.getOrElse(i) { -1 }
        // A 1/0/-1 reading compared with the wanted value; -1 is unknown.
        fun tri(v: Int, want: Int) = if (v != 0 && v != 1) CoreCodes.UNKNOWN else if (v == want) 1 else 0
        val fold = snap(4)
        val p = snap(5)
        fun foldIs(vararg st: Int) =
            if (fold !in CoreCodes.FOLD_OPEN..CoreCodes.FOLD_CLOSED) CoreCodes.UNKNOWN else if (fold in st) 1 else 0
        fun postureIs(vararg st: Int) =
            if (p !in CoreCodes.P_FACE_UP..CoreCodes.P_TILTED) CoreCodes.UNKNOWN else if (p in st) 1 else 0
        return when (type) {
            0 -> tri(snap(0), 1)                                  // screen locked
            1, 3 -> tri(snap(0), 0)                               // screen unlocked, keyguard dismissed
            2 -> tri(snap(1), 1)                                  // keyguard secure
            4 -> tri(snap(2), 1)                                  // device locked
            5 -> tri(snap(3), 1)                                  // screen on
            6 -> tri(snap(3), 0)                                  // screen off
            7 -> foldIs(CoreCodes.FOLD_OPEN, CoreCodes.FOLD_HALF_OPEN) // phone open
            8, 10 -> foldIs(CoreCodes.FOLD_CLOSED)                // phone closed, fold closed
            9 -> foldIs(CoreCodes.FOLD_OPEN)                      // open flat
            11 -> foldIs(CoreCodes.FOLD_HALF_OPEN)
            12 -> postureIs(CoreCodes.P_PORTRAIT)
            13 -> postureIs(CoreCodes.P_UPSIDE_DOWN)
            14 -> postureIs(CoreCodes.P_LANDSCAPE_LEFT)
            15 -> postureIs(CoreCodes.P_LANDSCAPE_RIGHT)
            16 -> postureIs(CoreCodes.P_LANDSCAPE_LEFT, CoreCodes.P_LANDSCAPE_RIGHT)
            17 -> postureIs(CoreCodes.P_FACE_UP)
            18 -> postureIs(CoreCodes.P_FACE_DOWN)
            19 -> tri(fg, 1)                                      // foreground app
            else -> CoreCodes.UNKNOWN                             // unsupported / Kotlin-side types
        }
    }

    /**
     * Three-valued AND/OR over groups. [groups] gives each result's group (an index outside
     * [groupLogic] drops the result); a logic code other than OR counts as AND. Returns
     * [top, group 0, group 1, …]. An empty group reads met and is left out of the top level;
     * with no result in any group the top is met.
     */
    fun evalLogic(results: IntArray, groups: IntArray, groupLogic: IntArray, topLogic: Int): IntArray {
        val out = IntArray(groupLogic.size + 1)
        val used = BooleanArray(groupLogic.size)
        val acc = IntArray(groupLogic.size)
        for (i in results.indices) {
            val g = groups.getOrElse(i) { -1 }
            if (g !in groupLogic.indices) continue
            acc[g] = if (used[g]) combine(groupLogic[g], acc[g], results[i]) else results[i]
            used[g] = true
        }
        var top = -1
        for (g in groupLogic.indices) {
            out[1 + g] = if (used[g]) acc[g] else 1
            if (used[g]) top = if (top < 0) acc[g] else combine(topLogic, top, acc[g])
        }
        out[0] = if (top < 0) 1 else top
        return out
    }

    private fun combine(logic: Int, a: Int, b: Int): Int {
        val or = logic == CoreCodes.LOGIC_OR
        val win = if (or) 1 else 0
        return when {
            a == win || b == win -> win
            a == CoreCodes.UNKNOWN || b == CoreCodes.UNKNOWN -> CoreCodes.UNKNOWN
            else -> 1 - win
        }
    }

    /**
     * Posture code from a gravity reading (device axes, m/s², pointing away from the ground):
     * 0 face up, 1 face down, 2 portrait, 3 upside down, 4 landscape with the left side down,
     * 5 with the right side down, 6 tilted (no axis within about 35°), 7 unknown (no reading,
     * older than [maxAgeMs], or too weak to tell).
     */
    fun posture(x: Float, y: Float, z: Float, has: Boolean, ageMs: Long, maxAgeMs: Long): Int {
        if (!has || ageMs < 0 || ageMs > maxAgeMs) return CoreCodes.P_UNKNOWN
        val n = sqrt(x * x + y * y + z * z)
        if (n < 3f) return CoreCodes.P_UNKNOWN
        val ax = abs(x); val ay = abs(y); val az = abs(z)
        val m = maxOf(ax, ay, az)
        if (m < n * TILT_COS) return CoreCodes.P_TILTED
        return when (m) {
            az -> if (z > 0) CoreCodes.P_FACE_UP else CoreCodes.P_FACE_DOWN
            ay -> if (y > 0) CoreCodes.P_PORTRAIT else CoreCodes.P_UPSIDE_DOWN
            else -> if (x > 0) CoreCodes.P_LANDSCAPE_LEFT else CoreCodes.P_LANDSCAPE_RIGHT
        }
    }

    /** cos 35°: the dominant axis must lie within 35° of the gravity vector. */
    private const val TILT_COS = 0.82f

    /**
     * Fold code from a hinge angle: at or above [openDeg] open (0), at or below [closedDeg]
     * closed (2), between half open (1); a non-finite angle is unknown (3).
     */
    fun foldFromHinge(angle: Float, openDeg: Float, closedDeg: Float): Int = when {
        angle.isNaN() || angle.isInfinite() -> CoreCodes.FOLD_UNKNOWN
        angle >= openDeg -> CoreCodes.FOLD_OPEN
        angle <= closedDeg -> CoreCodes.FOLD_CLOSED
        else -> CoreCodes.FOLD_HALF_OPEN
    }
}
