/*
 * Picks, once per process, whether the FMD logic runs in the native `fmd_core` library or in the
 * Kotlin reference classes, and then sends every public call to that engine. On first access to
 * `engine`, `load` loads the library, checks its reported ABI version, and runs self-tests that
 * replay fixed inputs and scripted key, instant and getevent traces through both engines. Both
 * engines must give identical results. The factory methods and pass-through functions read
 * `engine` on each call and either call `FmdNative` with unpacked arguments or call the matching
 * Kotlin class. Wrapper classes keep native handles or direct buffers per instance, so each
 * instance holds its own machine state.
 */
package com.privarix.app.core

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.LongBuffer

/**
 * Kotlin facade over the Rust FMD core.
 *
 * The native engine is used only when the library loads, reports [ABI_VERSION] and passes the
 * startup self-tests against the Kotlin reference. Otherwise the Kotlin reference runs, and the
 * reason is recorded in [fallback] / [fallbackDetail] and written to logcat.
 */
object FmdCore {

    private const val TAG = "FmdCore"

    /** The [FmdNative.version] this build speaks. A `.so` reporting anything else must not be used. */
    private const val ABI_VERSION = 9

    /**
     * Final choice of implementation, read by every factory and pass-through function below.
     */
    enum class Engine { RUST, KOTLIN }

    /** Why the Kotlin reference runs instead of the Rust core. Only meaningful when engine is KOTLIN. */
    enum class Fallback {
        NONE,
        NOT_INCLUDED,
        /** Library loaded but reported an ABI version this build was not compiled against. */
        ABI_MISMATCH,
        /** Library loaded but failed the startup parity self-test. */
        SELF_TEST,
        /** Loading or probing the library threw. */
        LOAD_ERROR,
    }

    /**
     * Written only inside `load`, so this reads NONE, and `fallbackDetail` reads empty, until
     * `engine` has been touched once.
     */
    @Volatile var fallback: Fallback = Fallback.NONE
        private set

    /** Human-readable detail for [fallback] (exception message, version numbers, ...). */
    @Volatile var fallbackDetail: String = ""
        private set

    /** Resolved once, on first touch. */
    val engine: Engine by lazy { load() }

    /**
     * Runs inside the `lazy` initializer of `engine`, so the library is loaded and tested only on
     * the first read. The version check comes before any self-test, so a library speaking another
     * ABI is never called with arguments it may not expect.
     */
    private fun load(): Engine {
        val e = try {
            System.loadLibrary("fmd_core")
            // The only native call made before the version is known.
            val v = FmdNative.version()
            when {
                v != ABI_VERSION -> {
                    fallback = Fallback.ABI_MISMATCH
                    // Records the reported and expected versions; a library reporting 8 gives
                    // "8/9".
                    fallbackDetail = "$v/$ABI_VERSION"
                    Engine.KOTLIN
                }
                // Short-circuits: selfTestMachines runs only after selfTest passes. A SELF_TEST fallback
                // leaves fallbackDetail empty.
                selfTest() && selfTestMachines() -> Engine.RUST
                else -> { fallback = Fallback.SELF_TEST; Engine.KOTLIN }
            }
        } catch (t: Throwable) {
            // Catching `Throwable` also catches `UnsatisfiedLinkError` from a missing library and
            // errors thrown by any native call during the self-tests, so startup never fails
            // because of the native core.
            fallback = Fallback.LOAD_ERROR
            // Class name, plus ": message" when a message exists; for example
            // "UnsatisfiedLinkError: …", or just "UnsatisfiedLinkError" when the message is null.
            fallbackDetail = "${t.javaClass.simpleName}${t.message?.let { ": $it" } ?: ""}"
            Engine.KOTLIN
        }
        // Logged once, because `load` runs only through the lazy initializer.
        Log.i(TAG, "engine=$e fallback=$fallback ${fallbackDetail}")
        return e
    }

    /**
     * Cross-checks conditions, group logic, posture, the instant trigger, the program planner,
     * the comparison operators and the key machines against the Kotlin reference on fixed inputs.
     */
    private fun selfTest(): Boolean {
        // Fixed inputs shared by the native and Kotlin condition evaluators; only equality of the
        // two results matters, not the values themselves.
        val snap = intArrayOf(1, 0, -1, 1, 2, 2)
        val types = intArrayOf(0, 1, 4, 10, 12, 19, 20)
        val req = booleanArrayOf(true, true, true, true, false, true, true)
        val fg = intArrayOf(-1, -1, -1, -1, -1, 1, 1)
        // A null native result counts as a failed self-test, as it does for every `?: return
        // false` in these checks.
        val r = FmdNative.evalConditions(types, req, fg, snap) ?: return false
        if (!r.contentEquals(KotlinConditions.evalAll(types, req, fg, snap))) return false

        // Results, group index per result, and logic per group, fed unchanged to both logic
        // evaluators.
        val lr = intArrayOf(1, 2, 0, 1); val lg = intArrayOf(0, 0, 1, 1); val ll = intArrayOf(0, 1)
        // Every top-level logic value, including one outside the known ones.
        for (top in intArrayOf(0, 1, 9)) {
            val a = FmdNative.evalLogic(lr, lg, ll, top) ?: return false
            if (!a.contentEquals(KotlinConditions.evalLogic(lr, lg, ll, top))) return false
        }
        // A group index outside groupLogic must be handled exactly like the reference.
        val bad = FmdNative.evalLogic(intArrayOf(1), intArrayOf(3), ll, 0) ?: return false
        if (!bad.contentEquals(KotlinConditions.evalLogic(intArrayOf(1), intArrayOf(3), ll, 0))) return false

        // Posture is checked against a fixed expected value, 2, rather than against the Kotlin
        // reference.
        if (FmdNative.posture(0f, 9.8f, 0f, true, 0, 1000) != 2) return false

        // The checks run in order and stop at the first failure, so later machines are not
        // exercised once an earlier one disagrees.
        if (!instantSelfTest()) return false

        if (!programSelfTest()) return false
        return keySelfTest()
    }

    /**
     * Drives the Rust volume and power machines through a scripted trace and demands that every out
     * record is identical to the Kotlin reference, and that the expected gestures actually fire.
     */
    private fun keySelfTest(): Boolean {
        // Volume timings, passed as an array to the Kotlin machine and as four separate arguments
        // to native code; `RustVolume` unpacks them the same way.
        val tm = longArrayOf(600, 500, 1200, 700)
        // Native handles, freed in the `finally` below on every exit path, including each early
        // `return false`.
        val v = FmdNative.volNew(); val p = FmdNative.powerNew()
        try {
            val k = KotlinVolumeMachine()
            // Output records for native (r) and Kotlin (s), reused across steps. Each step is
            // compared in full, so both machines must write the same values to all eight slots.
            val r = LongArray(8); val s = LongArray(8)
            // Volume: (kind: 0 = key, else tick; key, down, repeat, time)
            val vt = arrayOf(
                longArrayOf(0, 0, 1,  0, 0),
                longArrayOf(0, 0, 0,  0, 60),
                longArrayOf(0, 0, 1,  0, 210),
                longArrayOf(1, 0, 0,  0, 810),
                longArrayOf(0, 0, 1,  1, 860),
                longArrayOf(0, 0, 0,  0, 1500),
                longArrayOf(1, 0, 0,  0, 5000),
                longArrayOf(0, 1, 1,  0, 6000),
                longArrayOf(0, 1, 0,  0, 6060),
                longArrayOf(0, 1, 1,  0, 6200),
                longArrayOf(0, 1, 0,  0, 6300),
                longArrayOf(1, 0, 0,  0, 7000),
                longArrayOf(0, 1, 1,  0, 9000),
                longArrayOf(1, 0, 0,  0, 9600),
                longArrayOf(0, 1, 0,  0, 9700),
                longArrayOf(0, 0, 1,  0, 12000),
                longArrayOf(0, 0, 0,  0, 12060),
                longArrayOf(0, 1, 1,  0, 12550),
                longArrayOf(0, 1, 0,  0, 12610),
                longArrayOf(0, 1, 1,  0, 12800),
                longArrayOf(0, 1, 0,  0, 12860),
                longArrayOf(0, 0, 1,  0, 13400),
                longArrayOf(0, 0, 0,  0, 13460),
                longArrayOf(1, 0, 0,  0, 14160),
            )
            val fired = mutableListOf<Long>()
            // Each step passes the same value as both event time and current time, so the two
            // timestamps never differ in this trace.
            for (st in vt) {
                if (st[0] == 0L) {
                    FmdNative.volOnKey(
                        v, st[1].toInt(), st[2] == 1L, st[3].toInt(), st[4], st[4],
                        tm[0], tm[1], tm[2], tm[3], r)
                    k.onKey(st[1].toInt(), st[2] == 1L, st[3].toInt(), st[4], st[4], tm, s)
                } else {
                    FmdNative.volTick(v, st[4], tm[0], tm[1], tm[2], tm[3], r)
                    k.onTick(st[4], tm, s)
                }
                if (!r.contentEquals(s)) return false
                // In the volume output, slot 1 holds the gesture code, and a value of 0 or more
                // counts as a fired gesture.
                if (r[1] >= 0) fired.add(r[1])
                if (r[1] == 21L) {
                    // The sequence gesture's payload must carry the supplied key sequence.
                    if (r[6] != KeyCodes.seqCode(listOf(0, 1, 1, 0))) return false
                }
            }
            // Agreement alone is not enough: the trace must actually fire these gestures.
            if (fired != listOf(14L, 8L, 3L, 21L)) return false

            // Power timings have three entries, and the power output record reports its gesture in
            // slot 0, unlike slot 1 for volume.
            val kp = KotlinPowerMachine()
            val R = LongArray(8); val S = LongArray(8)
            val ptm = longArrayOf(700, 900, 400)
            // Power: (kind: 0 = key, else tick; down, time)
            val pt = arrayOf(
                longArrayOf(0, 1, 0),
                longArrayOf(0, 0, 50),
                longArrayOf(1, 0, 1000),
                longArrayOf(0, 1, 2000),
                longArrayOf(0, 0, 2060),
                longArrayOf(0, 1, 2200),
                longArrayOf(0, 0, 2260),
                longArrayOf(0, 1, 2400),
                longArrayOf(0, 0, 2460),
                longArrayOf(1, 0, 3360),
                longArrayOf(0, 1, 5000),
                longArrayOf(0, 0, 5060),
                longArrayOf(0, 1, 5200),
                longArrayOf(0, 0, 5260),
                longArrayOf(0, 1, 5400),
                longArrayOf(1, 0, 5800),
                longArrayOf(0, 0, 6500),
                longArrayOf(0, 1, 8000),
                longArrayOf(0, 0, 8060),
                longArrayOf(0, 1, 8700),
                longArrayOf(0, 0, 8760),
                longArrayOf(0, 1, 9400),
                longArrayOf(0, 0, 9460),
                longArrayOf(0, 1, 10100),
                longArrayOf(0, 0, 10160),
                longArrayOf(1, 0, 11060),
            )
            val pfired = mutableListOf<Long>()
            // Power ticks take only the time and no timings, for native and Kotlin alike.
            for (st in pt) {
                if (st[0] == 0L) {
                    FmdNative.powerKey(p, st[1] == 1L, st[2], st[2], ptm[0], ptm[1], ptm[2], R)
                    kp.onKey(st[1] == 1L, st[2], st[2], ptm, S)
                } else {
                    FmdNative.powerTick(p, st[2], R); kp.onTick(st[2], S)
                }
                if (!R.contentEquals(S)) return false
                if (R[0] >= 0) pfired.add(R[0])
            }
            // Presses in three clusters (from 0, from 2000 and from 5000) and the later ones must
            // fire exactly 0, 19 and 1, in that order, with no other gestures.
            return pfired == listOf(0L, 19L, 1L)
        } finally {
            // Freeing is native-only; the Kotlin machines need no cleanup.
            FmdNative.volFree(v); FmdNative.powerFree(p)
        }
    }

    /**
     * Checks getevent line parsing, the gravity batch and the early-armed volume and power machines
     * against the Kotlin reference.
     */
    private fun selfTestMachines(): Boolean {
        // Covers padded and compact timestamps, a line without a timestamp, a REPEAT event, a
        // prefix that must not match, and plain garbage. Native and Kotlin must return the same
        // code for each line.
        val lines = listOf(
            "[   12345.678901] /dev/input/event2: EV_KEY       KEY_VOLUMEDOWN       DOWN",
            "[ 1.000002] /dev/input/event0: EV_KEY KEY_POWER UP",
            "EV_KEY KEY_VOLUMEUP 00000001",
            "[ 1.2] /dev/input/event0: EV_KEY KEY_POWER REPEAT",
            "XEV_KEY KEY_VOLUMEUP DOWN",
            "garbage",
        )
        // Line bytes from offset 0; the parsed seconds and microseconds land at 1024 and 1032.
        val b = ByteBuffer.allocateDirect(1040).order(ByteOrder.nativeOrder())
        // Reference parser; it exposes the timestamp through `sec` and `usec` after each `parse`.
        val k = KotlinGetevent()
        for (l in lines) {
            // Writes one byte per character, so only ASCII text survives unchanged. The buffer is
            // not cleared between lines, so the length passed next must bound what native code
            // reads.
            for (i in l.indices) b.put(i, l[i].code.toByte())
            val r = FmdNative.parseGetevent(b, l.length)
            if (r != k.parse(l)) return false
            // Timestamps are compared only for successful parses (result of 0 or more); after a
            // failed parse their contents are not compared.
            if (r >= 0 && (b.getLong(1024) != k.sec || b.getLong(1032) != k.usec)) return false
        }

        // Samples as x, y, z floats from offset 0; the per-sample codes land at 768.
        val g = ByteBuffer.allocateDirect(1024).order(ByteOrder.nativeOrder())
        val raw = floatArrayOf(
            0.2f, 0.1f, 9.7f, 9.6f, 0.3f, 0.4f, -0.2f, 9.5f, 1.0f, 3.0f, 3.0f, 3.0f, -9.7f, 0.1f, 0.2f,
        )
        // Fifteen floats make five x, y, z samples. The Kotlin side gets a copy because both
        // implementations rewrite the samples in place.
        for (i in raw.indices) g.putFloat(i * 4, raw[i])
        val xyz = raw.copyOf()
        val codes = IntArray(5)
        // The native call must report exactly five processed samples; the Kotlin return value is
        // not checked.
        if (FmdNative.gravityBatch(g, 5, 0f, 0f, 9.8f, true, true) != 5) return false
        KotlinMotion.gravityBatch(xyz, codes, 5, 0f, 0f, 9.8f, true, true)
        for (i in 0 until 5) {
            if (g.getInt(i * 4 + 768) != codes[i]) return false
        }
        // Comparing raw bits rather than float values also catches differences in -0.0 and NaN
        // payloads.
        for (i in raw.indices) {
            if (g.getFloat(i * 4).toRawBits() != xyz[i].toRawBits()) return false
        }

        val vh = FmdNative.volNew()
        val ph = FmdNative.powerNew()
        // One gesture mask, with empty sequence words, is applied to the native volume and power
        // machines and to the Kotlin `KotlinArmed` object, so all four run with the same armed
        // set.
        val armedGestures = 4194320L
        try {
            // Armed with the early flag set to true, while the Kotlin machines receive the armed
            // set through `setEarly`. This is the path `keySelfTest` does not cover.
            FmdNative.volSetEarly(vh, armedGestures, 0L, 0L, true)
            FmdNative.powerSetEarly(ph, armedGestures, 0L, 0L, true)
            val armed = KotlinArmed(armedGestures, 0L, 0L)
            val m = KotlinVolumeMachine().also { it.setEarly(KotlinVolEarly(armed)) }
            val p = KotlinPowerMachine().also { it.setEarly(armed) }
            val a = LongArray(8)
            val kb = LongArray(8)
            val tm = longArrayOf(600, 500, 1200, 700)
            // (down, time)
            var volFired = -1L
            // A quick double press of volume key 0 at 1000 and 1200 must fire gesture 4 through
            // the early-armed path, with no tick needed.
            for (st in arrayOf(
                longArrayOf(1, 1000), longArrayOf(0, 1060), longArrayOf(1, 1200), longArrayOf(0, 1260),
            )) {
                FmdNative.volOnKey(vh, 0, st[0] == 1L, 0, st[1], st[1], tm[0], tm[1], tm[2], tm[3], a)
                m.onKey(0, st[0] == 1L, 0, st[1], st[1], tm, kb)
                if (!a.contentEquals(kb)) return false
                if (a[1] >= 0) volFired = a[1]
            }
            val ptm = longArrayOf(700, 900, 400)
            var pwrFired = -1L
            // Two quick power presses at 5000 and 5300 must fire gesture 22. Output records a and
            // kb are reused from the volume loop.
            for (st in arrayOf(
                longArrayOf(1, 5000), longArrayOf(0, 5080), longArrayOf(1, 5300), longArrayOf(0, 5380),
            )) {
                FmdNative.powerKey(ph, st[0] == 1L, st[1], st[1], ptm[0], ptm[1], ptm[2], a)
                p.onKey(st[0] == 1L, st[1], st[1], ptm, kb)
                if (!a.contentEquals(kb)) return false
                if (a[0] >= 0) pwrFired = a[0]
            }
            // Only the last gesture fired in each loop is checked, not how many fired.
            return volFired == 4L && pwrFired == 22L
        } finally {
            FmdNative.volFree(vh)
            FmdNative.powerFree(ph)
        }
    }

    private fun programSelfTest(): Boolean {
        // Includes a one-element and an empty plan. The result is compared against the reference,
        // so the native planner must also handle zero kinds.
        val plans = arrayOf(
            intArrayOf(1, 0, 2, 0, 3, 5, 8, 7, 4),
            intArrayOf(6, 1, 8, 4, 7),
            intArrayOf(1, 3, 3, 4),
            intArrayOf(8),
            intArrayOf(),
        )
        for (k in plans) {
            val r = FmdNative.planProgram(k) ?: return false
            if (!r.contentEquals(KotlinProgram.plan(k))) return false
        }
        // Includes an operator outside the known ones (99) and an empty right operand. Operator 10
        // is absent here, and `compareValues` never sends it to native code.
        val cmps = listOf(
            Triple(0, "\u0665", "5"),
            Triple(3, "12", "9"),
            Triple(2, "abc", "1"),
            Triple(6, "Hello", "ELL"),
            Triple(1, "a", "A"),
            Triple(11, " ", ""),
            Triple(9, "x.PNG", ".png"),
            Triple(99, "a", "a"),
        )
        // Compares the full integer result, not just whether it is zero.
        for ((op, l, r) in cmps) {
            if (FmdNative.compareValues(op, l, r) != KotlinProgram.compare(op, l, r)) return false
        }
        return true
    }

    private fun instantSelfTest(): Boolean {
        // One native handle, freed in the `finally` below, and one Kotlin trigger fed the same
        // trace.
        val h = FmdNative.instNew()
        val k = KotlinInstantTrigger()
        try {
            val a = LongArray(3)
            val b = LongArray(3)
            // (kind: 0 = observe, 1 = tick, else reset; state, time)
            val trace = arrayOf(
                longArrayOf(0, 2, 0), longArrayOf(1, 0, 400), longArrayOf(0, 3, 1000),
                longArrayOf(0, 6, 1200), longArrayOf(0, 3, 1300), longArrayOf(1, 0, 1700),
                longArrayOf(0, 6, 2000), longArrayOf(1, 0, 2400), longArrayOf(0, 3, 2500),
                longArrayOf(1, 0, 2900), longArrayOf(0, -1, 3000), longArrayOf(2, 0, 0),
                longArrayOf(0, 1, 4000), longArrayOf(1, 0, 4400), longArrayOf(0, 0, 5000),
                longArrayOf(1, 0, 5400),
            )
            var fired = 0
            for (st in trace) {
                when (st[0]) {
                    0L -> {
                        // Dwell 400, cooldown 1500 and mask 63 stay fixed for every observe and
                        // tick, so only the state and time vary.
                        FmdNative.instObserve(h, st[1].toInt(), st[2], 400L, 1500L, 63, a)
                        k.observe(st[1].toInt(), st[2], 400L, 1500L, 63, b)
                    }
                    1L -> {
                        FmdNative.instTick(h, st[2], 400L, 1500L, 63, a)
                        k.tick(st[2], 400L, 1500L, 63, b)
                    }
                    else -> {
                        FmdNative.instReset(h)
                        k.reset()
                        // A reset writes no output, so `continue` skips the comparison; the next
                        // step then checks that both sides really cleared their state.
                        continue
                    }
                }
                if (!a.contentEquals(b)) return false
                if (a[0] >= 0) fired++
            }
            // Exactly two fires, counted from slot 0 of the output, are required across the whole
            // trace.
            return fired == 2
        } finally {
            FmdNative.instFree(h)
        }
    }

    /**
     * The clock supplier is used only by the Kotlin detector; the native detector does not take
     * it.
     */
    fun newKeyDetector(clockMs: () -> Long): KeyDetector =
        if (engine == Engine.RUST) RustKeyDetector() else KotlinKeyDetector(clockMs)

    fun newInstant(): InstantEngine = if (engine == Engine.RUST) RustInstant() else KotlinInstant()

    fun newVolume(): VolumeEngine = if (engine == Engine.RUST) RustVolume() else KotlinVolume()

    fun newPower(): PowerEngine = if (engine == Engine.RUST) RustPower() else KotlinPower()

    /**
     * Like every pass-through below, this reads `engine`, so the first call can be the one that
     * loads and tests the library.
     */
    fun posture(x: Float, y: Float, z: Float, has: Boolean, ageMs: Long, maxAgeMs: Long): Int =
        if (engine == Engine.RUST) FmdNative.posture(x, y, z, has, ageMs, maxAgeMs)
        else KotlinConditions.posture(x, y, z, has, ageMs, maxAgeMs)

    fun foldFromHinge(angle: Float, openDeg: Float, closedDeg: Float): Int =
        if (engine == Engine.RUST) FmdNative.foldFromHinge(angle, openDeg, closedDeg)
        else KotlinConditions.foldFromHinge(angle, openDeg, closedDeg)

    /** A missing or mis-sized result yields 2 for every condition. */
    fun evalConditions(types: IntArray, required: BooleanArray, fg: IntArray, snapshot: IntArray): IntArray {
        val r = if (engine == Engine.RUST) FmdNative.evalConditions(types, required, fg, snapshot)
        else KotlinConditions.evalAll(types, required, fg, snapshot)
        // Applies to either engine. For three condition types with a null result, the answer is
        // [2, 2, 2].
        return if (r == null || r.size != types.size) IntArray(types.size) { 2 } else r
    }

    /** A missing or mis-sized result yields all zeros. */
    fun evalLogic(results: IntArray, groups: IntArray, groupLogic: IntArray, topLogic: Int): IntArray {
        val r = if (engine == Engine.RUST) FmdNative.evalLogic(results, groups, groupLogic, topLogic)
        else KotlinConditions.evalLogic(results, groups, groupLogic, topLogic)
        // The result has one entry per group plus one more. With two groups, a bad result becomes
        // [0, 0, 0].
        return if (r == null || r.size != groupLogic.size + 1) IntArray(groupLogic.size + 1) { 0 } else r
    }

    /** A missing or mis-sized plan yields all -1 with header (8, 0). */
    fun planProgram(kinds: IntArray): IntArray {
        val r = if (engine == Engine.RUST) FmdNative.planProgram(kinds) else KotlinProgram.plan(kinds)
        return if (r == null || r.size != kinds.size * 3 + 2) {
            // The plan holds two header entries plus three per kind. For two kinds, a bad plan
            // becomes [8, 0, -1, -1, -1, -1, -1, -1]; for no kinds, it becomes just [8, 0].
            IntArray(kinds.size * 3 + 2) { -1 }.also { it[0] = 8; it[1] = 0 }
        } else r
    }

    /** Operator 10 (regex) always runs in Kotlin. */
    fun compareValues(op: Int, left: String, right: String): Int =
        if (op == 10) KotlinProgram.regex(left, right)
        else if (engine == Engine.RUST) FmdNative.compareValues(op, left, right)
        else KotlinProgram.compare(op, left, right)

    /**
     * Keeps the timestamp of the last parse in `sec` and `usec`. Instances share no state, but one
     * instance reuses its buffer on each call.
     */
    class GeteventParser {
        // Same 1040-byte layout as in selfTestMachines: text first, then seconds at 1024 and
        // microseconds at 1032.
        private val buf: ByteBuffer? = if (FmdCore.engine == Engine.RUST)
            ByteBuffer.allocateDirect(1040).order(ByteOrder.nativeOrder()) else null
        // Used when no native buffer exists, and for lines longer than 1024 characters.
        private val kt = KotlinGetevent()

        // Both timestamps are -1 until the first parse.
        var sec: Long = -1L
            private set
        var usec: Long = -1L
            private set

        /** Lines that fit the native buffer go native; non-ASCII lines are rejected with -2. */
        fun parse(line: String): Long {
            val b = buf
            // 1024 characters fill bytes 0 to 1023 and stop short of the timestamp slots at 1024
            // and 1032.
            if (b != null && line.length <= 1024) {
                for (i in line.indices) {
                    val c = line[i].code
                    // Only the native path rejects non-ASCII lines. On the Kotlin engine, or for
                    // lines over 1024 characters, the same text goes to `KotlinGetevent` instead.
                    if (c > 127) {
                        sec = -1L
                        usec = -1L
                        return -2L
                    }
                    b.put(i, c.toByte())
                }
                // The timestamp slots are read back after every native parse, whether it succeeded
                // or not.
                val r = FmdNative.parseGetevent(b, line.length)
                sec = b.getLong(1024)
                usec = b.getLong(1032)
                return r
            }
            val r = kt.parse(line)
            sec = kt.sec
            usec = kt.usec
            return r
        }
    }

    /**
     * Callers fill `xyz` with n samples of x, y, z, call `run`, and then read the updated samples
     * from `xyz` and one code per sample from `codes`.
     */
    class GravityBatcher(val capacity: Int = 64) {
        private val direct: ByteBuffer? = if (FmdCore.engine == Engine.RUST)
            ByteBuffer.allocateDirect(1024).order(ByteOrder.nativeOrder()) else null
        /**
         * With the default capacity of 64, the samples take 64 × 3 × 4 = 768 bytes, which is
         * exactly where the codes start. The 64 codes × 4 bytes then end at byte 1024, the size of
         * the direct buffer.
         */
        val xyz = FloatArray(capacity * 3)
        val codes = IntArray(capacity)

        fun run(n: Int, px: Float, py: Float, pz: Float, smoothFirst: Boolean, accel: Boolean): Int {
            // Without a native buffer, the Kotlin batch works on `xyz` and `codes` directly, with
            // no copying.
            val b = direct ?: return KotlinMotion.gravityBatch(xyz, codes, n, px, py, pz, smoothFirst, accel)
            // Copies the samples into the native layout: floats from offset 0.
            for (i in 0 until n * 3) b.putFloat(i * 4, xyz[i])
            val m = FmdNative.gravityBatch(b, n, px, py, pz, smoothFirst, accel)
            // Copies back only the m samples and codes that native code reports as processed.
            // Entries past m keep their earlier contents.
            for (i in 0 until m * 3) xyz[i] = b.getFloat(i * 4)
            for (i in 0 until m) codes[i] = b.getInt(i * 4 + 768)
            return m
        }
    }

    /**
     * In the self-test, the output record has three longs, and slot 0 is 0 or more when the
     * trigger fires.
     */
    interface InstantEngine {
        fun observe(state: Int, now: Long, dwellMs: Long, cooldownMs: Long, mask: Int, out: LongArray)
        fun reset()
        fun tick(now: Long, dwellMs: Long, cooldownMs: Long, mask: Int, out: LongArray)
    }

    /**
     * `tm` carries three timings, and the output record used in the self-tests has eight longs,
     * with the gesture in slot 0.
     */
    interface PowerEngine {
        fun onKey(down: Boolean, t: Long, now: Long, tm: LongArray, out: LongArray)
        fun onTick(now: Long, out: LongArray)
        fun reset()
    }

    /**
     * `tm` carries four timings, and the output record has eight longs, with the gesture in slot 1
     * and, for gesture 21, the key sequence in slot 6.
     */
    interface VolumeEngine {
        fun onKey(key: Int, down: Boolean, repeat: Int, t: Long, now: Long, tm: LongArray, out: LongArray)
        fun onTick(now: Long, tm: LongArray, out: LongArray)
        fun reset()
    }

    /**
     * Each instance owns its own trigger, so separate callers never share dwell or cooldown state.
     */
    private class KotlinInstant : InstantEngine {
        private val m = KotlinInstantTrigger()

        override fun observe(state: Int, now: Long, dwellMs: Long, cooldownMs: Long, mask: Int, out: LongArray) {
            m.observe(state, now, dwellMs, cooldownMs, mask, out)
        }

        override fun tick(now: Long, dwellMs: Long, cooldownMs: Long, mask: Int, out: LongArray) {
            m.tick(now, dwellMs, cooldownMs, mask, out)
        }

        override fun reset() {
            m.reset()
        }
    }

    private class KotlinPower : PowerEngine {
        private val p = KotlinPowerMachine()

        override fun onKey(down: Boolean, t: Long, now: Long, tm: LongArray, out: LongArray) {
            p.onKey(down, t, now, tm, out)
        }

        override fun onTick(now: Long, out: LongArray) {
            p.onTick(now, out)
        }

        override fun reset() {
            p.reset()
        }
    }

    private class KotlinVolume : VolumeEngine {
        private val m = KotlinVolumeMachine()

        override fun onKey(key: Int, down: Boolean, repeat: Int, t: Long, now: Long, tm: LongArray, out: LongArray) {
            m.onKey(key, down, repeat, t, now, tm, out)
        }

        override fun onTick(now: Long, tm: LongArray, out: LongArray) {
            m.onTick(now, tm, out)
        }

        override fun reset() {
            m.reset()
        }
    }

    /**
     * Each instance creates its own native handle when it is built.
     */
    private class RustInstant : InstantEngine {
        private val h = FmdNative.instNew()

        override fun observe(state: Int, now: Long, dwellMs: Long, cooldownMs: Long, mask: Int, out: LongArray) {
            FmdNative.instObserve(h, state, now, dwellMs, cooldownMs, mask, out)
        }

        override fun tick(now: Long, dwellMs: Long, cooldownMs: Long, mask: Int, out: LongArray) {
            FmdNative.instTick(h, now, dwellMs, cooldownMs, mask, out)
        }

        override fun reset() {
            FmdNative.instReset(h)
        }
    }

    private class RustKeyDetector : KeyDetector {
        /**
         * Volatile because `run` sets it before handing control to native code, and `onRecord`
         * reads it when native code calls back.
         */
        @Volatile private var sink: KeySink? = null
        private val h = FmdNative.detNew()
        /**
         * Holds exactly one record: 13 longs × 8 bytes = 104 bytes. `longs` views it in the native
         * byte order set here.
         */
        private val buf = ByteBuffer.allocateDirect(104).order(ByteOrder.nativeOrder())
        private val longs: LongBuffer = buf.asLongBuffer()
        /**
         * The same array is filled for every record, so a sink that keeps a record past `onRecord`
         * sees it overwritten by the next one.
         */
        private val rec = LongArray(13)

        /** Called back from native code once a 13-long record has been written to [buf]. */
        fun onRecord() {
            // Reads the record through the long view, so the values come out in the same byte
            // order native code wrote them.
            for (i in 0 until 13) rec[i] = longs.get(i)
            sink?.onRecord(rec)
        }

        /**
         * Forwards the native result unchanged.
         */
        override fun push(lane: Int, key: Int, down: Boolean, repeat: Int, t: Long): Int =
            FmdNative.detPush(h, lane, key, down, repeat, t)

        /**
         * Volume timings take the first four entries and power timings the first three, the same
         * shapes as the self-test timing arrays.
         */
        override fun timing(vol: LongArray, pwr: LongArray) {
            FmdNative.detTiming(h, vol[0], vol[1], vol[2], vol[3], pwr[0], pwr[1], pwr[2])
        }

        override fun arm(gestures: Long, seqLo: Long, seqHi: Long, early: Boolean) {
            FmdNative.detArm(h, gestures, seqLo, seqHi, early)
        }

        override fun reset() {
            FmdNative.detReset(h)
        }

        override fun stop() {
            FmdNative.detStop(h)
        }

        override fun stats(out: LongArray) {
            FmdNative.detStats(h, out)
        }

        override fun run(sink: KeySink) {
            // The sink must be stored before `detRun`, because records can arrive through
            // `onRecord` while `detRun` is running.
            this.sink = sink
            // Passes this object, so native code can call `onRecord`, and the record buffer it
            // writes each record into.
            val r = FmdNative.detRun(h, this, buf)
            if (r != 0) Log.e(TAG, "detRun returned $r")
        }
    }

    private class RustPower : PowerEngine {
        private val h = FmdNative.powerNew()

        override fun onKey(down: Boolean, t: Long, now: Long, tm: LongArray, out: LongArray) {
            // Unpacks the three power timings, in the same order `keySelfTest` passes them.
            FmdNative.powerKey(h, down, t, now, tm[0], tm[1], tm[2], out)
        }

        override fun onTick(now: Long, out: LongArray) {
            FmdNative.powerTick(h, now, out)
        }

        override fun reset() {
            FmdNative.powerReset(h)
        }
    }

    private class RustVolume : VolumeEngine {
        private val h = FmdNative.volNew()

        override fun onKey(key: Int, down: Boolean, repeat: Int, t: Long, now: Long, tm: LongArray, out: LongArray) {
            FmdNative.volOnKey(h, key, down, repeat, t, now, tm[0], tm[1], tm[2], tm[3], out)
        }

        override fun onTick(now: Long, tm: LongArray, out: LongArray) {
            FmdNative.volTick(h, now, tm[0], tm[1], tm[2], tm[3], out)
        }

        override fun reset() {
            FmdNative.volReset(h)
        }
    }
}
