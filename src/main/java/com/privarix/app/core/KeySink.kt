package com.privarix.app.core

/**
 * Each record holds REC_LEN (13) longs, delivered from KeyDetector.run.
 */
fun interface KeySink {
    /** Called with one detector record (see KeyDetector.REC_LEN). */
    fun onRecord(r: LongArray)
}
