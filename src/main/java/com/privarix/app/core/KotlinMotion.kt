package com.privarix.app.core

/**
 * Gravity smoothing (0.7 previous / 0.3 new low-pass) plus posture
 * classification over a batch of samples.
 */
object KotlinMotion {
    /** xyz holds n samples interleaved and is smoothed in place; codes
     * receives each sample's posture. */
    fun gravityBatch(
        xyz: FloatArray, codes: IntArray, n: Int,
        px: Float, py: Float, pz: Float,
        smoothFirst: Boolean, accel: Boolean
    ): Int {
        var lx = px; var ly = py; var lz = pz
        for (i in 0 until n) {
            // The first sample is smoothed against px/py/pz only when smoothFirst is set. Later
            // samples are smoothed against the previous one only when accel is set. Example:
            // previous 0 and new 10 give 3.
            val sm = if (i == 0) smoothFirst else accel
            if (sm) {
                xyz[i * 3] = lx * 0.7f + xyz[i * 3] * 0.3f
                xyz[i * 3 + 1] = ly * 0.7f + xyz[i * 3 + 1] * 0.3f
                xyz[i * 3 + 2] = lz * 0.7f + xyz[i * 3 + 2] * 0.3f
            }
            lx = xyz[i * 3]; ly = xyz[i * 3 + 1]; lz = xyz[i * 3 + 2]
            codes[i] = KotlinConditions.posture(lx, ly, lz, true, 0L, 1L)
        }
        return n
    }
}
