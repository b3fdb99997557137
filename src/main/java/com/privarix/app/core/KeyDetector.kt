package com.privarix.app.core

/**
 * Key detector: takes raw physical key events via [push] and reports detection
 * records to a [KeySink] from [run].
 */
interface KeyDetector {
    /** Sets the armed gesture mask and sequence bitsets; [early] enables early firing. */
    fun arm(gestures: Long, seqLo: Long, seqHi: Long, early: Boolean)

    fun timing(vol: LongArray, pwr: LongArray)

    fun push(lane: Int, key: Int, down: Boolean, repeat: Int, t: Long): Int

    fun run(sink: KeySink)
    fun stats(out: LongArray)
    fun reset()

    fun stop()

    companion object {
        // Android key codes
        const val KEYCODE_VOLUME_UP = 24
        // Values match android.view.KeyEvent's KEYCODE_VOLUME_UP, KEYCODE_VOLUME_DOWN and
        // KEYCODE_POWER.
        const val KEYCODE_VOLUME_DOWN = 25
        const val KEYCODE_POWER = 26

        // length of one record passed to KeySink.onRecord
        const val REC_LEN = 13
        const val KIND_VOL = 0L
        const val KIND_PWR = 1L
        // input lane indices passed to push
        const val LANE_A11Y_IDX = 0
        // push's lane argument takes one of these indices.
        const val LANE_SHIZUKU_IDX = 1
    }
}
