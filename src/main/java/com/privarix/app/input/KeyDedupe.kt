package com.privarix.app.input

/**
 * Allocation-free duplicate-key filter. The hot path ([isDuplicate]) does no
 * object/boxing work and never allocates.
 *
 * Keyed by (keyCode, down): a quick down,up of the same key is a legitimate
 * "click" and must NOT be suppressed; only near-simultaneous identical
 * events collapse.
 */
class KeyDedupe(private val windowMs: Long = WINDOW_MS) {
    private var seen = 0  // last epoch value acted on by isDuplicate()
    @Volatile private var epoch = 0  // bumped by clear(); consumed in isDuplicate()

    /* Key slotting uses (keyCode, down) -> keyCode*2+down, so the direct-indexed
     * range [BASE, BASE+SLOTS) spans slots 48..53. Anything outside it falls
     * into a linear probe over the extra slots; when those are full, a slot
     * chosen from the key is overwritten. */
    private fun slot(keyCode: Int, down: Boolean) = keyCode * 2 + if (down) 1 else 0
    /**
     * Long.MIN_VALUE marks an unused slot, so a key's first event is never dropped.
     */
    private val slotTimes = LongArray(SLOTS) { Long.MIN_VALUE }

    private val extraKey = IntArray(EXTRA) { -1 }
    private val extraT = LongArray(EXTRA) { Long.MIN_VALUE }

    /** Returns true (and does NOT record) if this key event should be dropped. */
    fun isDuplicate(keyCode: Int, down: Boolean, time: Long): Boolean {
        val e = epoch
        // Wiping here keeps clear() to a counter bump.
        if (e != seen) { seen = e; wipe() }   // consume any clear() request
        val k = slot(keyCode, down)
        // keyCode 24 up gives k = 48, i = 0; keyCode 26 down gives k = 53, i = 5.
        val i = k - BASE
        if (i >= 0 && i < SLOTS) {
            val prev = slotTimes[i]
            // abs() lets an event stamped slightly earlier than the stored one also count as a
            // duplicate.
            if (prev != Long.MIN_VALUE && kotlin.math.abs(time - prev) < windowMs) return true
            slotTimes[i] = time
            return false
        }
        // extras: linear probe over the small extra table
        var free = -1
        for (j in 0 until EXTRA) {
            if (extraKey[j] == k) {
                val prev = extraT[j]
                if (kotlin.math.abs(time - prev) < windowMs) return true
                extraT[j] = time
                return false
            }
            if (free < 0 && extraKey[j] == -1) free = j
        }
        // With no free extra slot, the low three bits of k pick which of the eight entries to
        // overwrite; e.g. keyCode 3 down gives k = 7, so entry 7.
        val j = if (free >= 0) free else (k and 7)
        extraKey[j] = k; extraT[j] = time; return false
    }

    private fun wipe() {
        slotTimes.fill(Long.MIN_VALUE)
        extraKey.fill(-1)
        extraT.fill(Long.MIN_VALUE)
    }

    fun clear() { epoch++ }  // no allocation; tables are wiped on the next isDuplicate()
    companion object {
        const val WINDOW_MS = 40L
        private const val BASE = 48
        private const val SLOTS = 6
        private const val EXTRA = 8
        private const val NONE = Long.MIN_VALUE
    }
}
