/*
 * Declares the static JNI entry points of the native gesture core. Stateful engines (detector,
 * inst, volume, power) are created by a *New call that returns an opaque Long handle. Every later
 * call on that engine takes the handle as its first argument. Results come back through return
 * values or through caller-supplied LongArray or ByteBuffer arguments.
 */
package com.privarix.app.core

import java.nio.ByteBuffer

/**
 * JNI bridge to the native gesture core: the key detector, the volume/power engines and
 * the condition, posture and parsing helpers.
 */
object FmdNative {
    /**
     * The handle from this call is what detArm through detStop operate on. KeyDetector exposes the
     * same set of operations.
     */
    @JvmStatic external fun detNew(): Long
    /**
     * gestures has one bit per G_* code. seqLo and seqHi hold sequence codes 0..63 and 64..127, in
     * the same shape KotlinArmed tests.
     */
    @JvmStatic external fun detArm(h: Long, gestures: Long, seqLo: Long, seqHi: Long, early: Boolean)
    @JvmStatic external fun detTiming(h: Long, longMs: Long, minGapMs: Long, maxGapMs: Long, quietMs: Long, pGapMs: Long, pQuietMs: Long, pHoldMs: Long)
    /**
     * lane is one of KeyDetector's LANE_*_IDX values, and key is an Android key code such as
     * KEYCODE_POWER (26).
     */
    @JvmStatic external fun detPush(h: Long, lane: Int, key: Int, down: Boolean, repeat: Int, t: Long): Int
    @JvmStatic external fun detRun(h: Long, cb: Any, buf: ByteBuffer): Int
    @JvmStatic external fun detStats(h: Long, out: LongArray)
    @JvmStatic external fun detReset(h: Long)
    @JvmStatic external fun detStop(h: Long)

    /**
     * instObserve and instTick take the same dwell, cooldown and mask arguments and write into
     * out.
     */
    @JvmStatic external fun instNew(): Long
    @JvmStatic external fun instFree(h: Long)
    @JvmStatic external fun instReset(h: Long)
    @JvmStatic external fun instObserve(h: Long, state: Int, now: Long, dwellMs: Long, cooldownMs: Long, mask: Int, out: LongArray)
    @JvmStatic external fun instTick(h: Long, now: Long, dwellMs: Long, cooldownMs: Long, mask: Int, out: LongArray)

    @JvmStatic external fun gravityBatch(buf: ByteBuffer, n: Int, px: Float, py: Float, pz: Float, smoothFirst: Boolean, accel: Boolean): Int

    /**
     * volOnKey handles a key event and volTick handles elapsed time. Both take the same timing
     * limits and, per KeyCodes, fill an OUT_LEN record.
     */
    @JvmStatic external fun volNew(): Long
    @JvmStatic external fun volFree(h: Long)
    @JvmStatic external fun volReset(h: Long)
    @JvmStatic external fun volSetEarly(h: Long, gestures: Long, seqLo: Long, seqHi: Long, on: Boolean)
    @JvmStatic external fun volOnKey(h: Long, key: Int, down: Boolean, repeat: Int, t: Long, now: Long, longMs: Long, minGapMs: Long, maxGapMs: Long, quietMs: Long, out: LongArray)
    @JvmStatic external fun volTick(h: Long, now: Long, longMs: Long, minGapMs: Long, maxGapMs: Long, quietMs: Long, out: LongArray)

    /**
     * Unlike powerKey, powerTick takes no timing arguments. Both fill the P_OUT_LEN record
     * described in KeyCodes.
     */
    @JvmStatic external fun powerNew(): Long
    @JvmStatic external fun powerFree(h: Long)
    @JvmStatic external fun powerReset(h: Long)
    @JvmStatic external fun powerSetEarly(h: Long, gestures: Long, seqLo: Long, seqHi: Long, on: Boolean)
    @JvmStatic external fun powerKey(h: Long, down: Boolean, t: Long, now: Long, gapMs: Long, quietMs: Long, holdMs: Long, out: LongArray)
    @JvmStatic external fun powerTick(h: Long, now: Long, out: LongArray)
    /**
     * The result is nullable, so callers must check it before use.
     */
    @JvmStatic external fun planProgram(kinds: IntArray): IntArray?

    @JvmStatic external fun posture(x: Float, y: Float, z: Float, hasGravity: Boolean, ageMs: Long, maxAgeMs: Long): Int
    @JvmStatic external fun foldFromHinge(angle: Float, openDeg: Float, closedDeg: Float): Int

    /**
     * evalLogic and evalConditions can both return null.
     */
    @JvmStatic external fun evalLogic(results: IntArray, groups: IntArray, groupLogic: IntArray, topLogic: Int): IntArray?
    @JvmStatic external fun evalConditions(types: IntArray, required: BooleanArray, fg: IntArray, snapshot: IntArray): IntArray?
    @JvmStatic external fun compareValues(op: Int, left: String, right: String): Int
    @JvmStatic external fun nameScores(query: String, names: Array<String>): IntArray

    /**
     * Can return null instead of a parsed string.
     */
    @JvmStatic external fun intentParse(text: String): String?

    @JvmStatic external fun parseGetevent(buf: ByteBuffer, len: Int): Long

    @JvmStatic external fun version(): Int
}
