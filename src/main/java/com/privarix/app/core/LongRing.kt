package com.privarix.app.core

import java.util.concurrent.atomic.AtomicLong

/**
 * Single-producer/single-consumer ring of fixed-width long records.
 *
 * No allocation after construction; ordering goes through the atomic
 * head/tail indices.
 */
internal class LongRing(capacity: Int, private val width: Int) {
    /**
     * Rounds up to a power of two of at least 4, so indices wrap by mask. For example, 8 stays 8
     * and 9 becomes 16.
     */
    private val cap = Integer.highestOneBit(maxOf(2, capacity - 1)) shl 1
    private val mask = cap - 1
    private val data = LongArray(cap * width)

    private val head = AtomicLong(0) // consumer
    private val tail = AtomicLong(0) // producer

    /** Producer. Returns false if the ring is full. */
    fun push(a: Long, b: Long, c: Long, d: Long, e: Long): Boolean {
        val t = tail.get()
        if (t - head.get() > mask) return false
        val o = (t and mask.toLong()).toInt() * width
        data[o] = a; data[o+1] = b; data[o+2] = c; data[o+3] = d; data[o+4] = e
        // Tail is published only after the record is written, so the consumer never sees a partial
        // one.
        tail.set(t + 1)
        return true
    }
    fun push(src: LongArray): Boolean { // bulk copy of width longs
        val t = tail.get(); if (t - head.get() > mask) return false
        val o = (t and mask.toLong()).toInt() * width
        System.arraycopy(src, 0, data, o, width); tail.set(t + 1); return true
    }
    /** Consumer. Reads `width` longs into `dst`. Returns false if empty. */
    fun pop(dst: LongArray): Boolean {
        val h = head.get(); if (h == tail.get()) return false
        val o = (h and mask.toLong()).toInt() * width
        // Head advances only after the copy, so the producer cannot reuse the slot before it is
        // read.
        System.arraycopy(data, o, dst, 0, width); head.lazySet(h + 1); return true
    }
    fun isEmpty(): Boolean = head.get() == tail.get()
}
