package com.privarix.app.lightning

/**
 * Self-calibrating gate for the timer's tick channel: opens on loudness well above an
 * adaptive noise floor and above an absolute level, and holds open for a few frames
 * after a loud one. While not ticking it passes everything and resets.
 */
class LtTickGate {
    companion object { const val OPEN_DB = 12.0; const val ABS_OPEN_DB = -45.0; const val HANG_FRAMES = 6 }
    private var floor = Double.NaN
    private var hang = 0
    fun reset() { floor = Double.NaN; hang = 0 }
    fun pass(db: Double, ticking: Boolean): Boolean {
        if (!ticking) { reset(); return true }
        if (floor.isNaN()) floor = db
        val loud = db > Math.max(floor + OPEN_DB, ABS_OPEN_DB)
        if (loud) hang = HANG_FRAMES
        // The floor follows drops fast and rises slowly.
        else { floor = if (db < floor) (0.7 * floor + 0.3 * db) else (0.97 * floor + 0.03 * db); if (hang > 0) hang-- }
        return loud || hang > 0
    }
}
