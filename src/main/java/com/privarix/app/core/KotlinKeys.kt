package com.privarix.app.core

/** True when a longer armed power press or hold sequence than [n] could
 * still follow, so releasing after [n] presses must not fire early. */
internal fun kotlinPowerMustWait(a: KotlinArmed, n: Int): Boolean {
    // For n of 4 or more the range is empty, so the result is false. The ids match powerGesture
    // (22, 0, 1) and fireHold (18, 19, 20).
    for (m in n + 1..4) {
        val p = when (m) {
            2 -> 22L
            3 -> 0L
            else -> 1L
        }
        val h = when (m) {
            2 -> 18L
            3 -> 19L
            else -> 20L
        }
        if (a.has(p) || a.has(h)) return true
    }
    return false
}
