/*
 * Serializes a compiled filter ruleset to a gzipped binary stream and reads it back, and supplies
 * the string hash used for the ids stored in the LongArray fields. write and read must handle
 * fields in exactly the same order and encodings. A leading magic and version pair lets read
 * reject any stream in another format. Nullable string lists are stored with a count of -1, so
 * null survives the round trip except inside maps.
 */
package com.privarix.app.roles.browser.ab

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/** Compiled ABP ruleset, stored as gzipped binary data.
 *  Id hashing: xor every code unit, multiply by the FNV prime. */
class AbData(
    val blockAll: LongArray,
    val block3p: LongArray,
    val blockImportant: LongArray,
    val allow: LongArray,
    val popup: LongArray,
    val rules: List<AbRule>,
    val cosmetic: Map<String, List<String>>,
    val cosmeticExcept: Map<String, List<String>>,
    val genericSimple: List<String>,
    val genericComplex: List<String>,
    val noGeneric: LongArray,
    val noCosmetic: LongArray,
    val stats: String,
) {
    /**
     * Closing the outermost stream through use also finishes the gzip trailer and closes the
     * caller's out, so the stream cannot be written to afterwards.
     */
    fun write(out: OutputStream) =
        DataOutputStream(GZIPOutputStream(out, 65536).buffered(65536)).use { d ->
            d.writeInt(MAGIC); d.writeInt(VERSION)
            // The order blockAll, block3p, blockImportant, allow, popup must match the a, b, c, e,
            // p reads in read.
            for (a in listOf(blockAll, block3p, blockImportant, allow, popup)) {
                d.writeInt(a.size); for (v in a) d.writeLong(v)
            }
            d.writeInt(rules.size)
            for (r in rules) { d.writeUTF(r.pattern); d.writeInt(r.flags); d.writeInt(r.types)
                d.writeStrings(r.incl); d.writeStrings(r.excl) }
            d.writeMap(cosmetic); d.writeMap(cosmeticExcept)
            d.writeStrings(genericSimple); d.writeStrings(genericComplex)
            for (a in listOf(noGeneric, noCosmetic)) { d.writeInt(a.size); for (v in a) d.writeLong(v) }
            // writeUTF refuses strings over 65535 encoded bytes; 20000 chars at most three bytes
            // each is at most 60000, so the cut keeps stats under the limit.
            d.writeUTF(stats.take(20_000))
        }

    companion object {
        const val MAGIC = 0x46414231  // "FAB1"
        const val VERSION = 2

        /**
         * Hashes the half-open range [from, to) of UTF-16 code units, so equal substrings hash
         * alike wherever they sit. An empty range returns the starting value unchanged.
         */
        fun hash(s: CharSequence, from: Int = 0, to: Int = s.length): Long {
            var h = -0x340d631b7bdddcdbL  // 14695981039346656037 as Long
            for (i in from until to) { h = h xor s[i].code.toLong(); h *= 1099511628211L }
            return h
        }

        /**
         * A null list is written as count -1 with no elements, unlike an empty list, which is
         * written as 0.
         */
        private fun DataOutputStream.writeStrings(l: List<String>?) {
            writeInt(l?.size ?: -1); l?.forEach { writeUTF(it) }
        }
        private fun DataOutputStream.writeMap(m: Map<String, List<String>>) {
            writeInt(m.size); for ((k, v) in m) { writeUTF(k); writeStrings(v) }
        }
        private fun DataInputStream.readStrings(): List<String>? {
            val n = readInt(); if (n < 0) return null
            return ArrayList<String>(n).also { repeat(n) { _ -> it.add(readUTF()) } }
        }
        private fun DataInputStream.readMap(): Map<String, List<String>> {
            // Capacity is twice the entry count, so n entries fit under the default load factor
            // without a resize.
            val n = readInt(); val m = HashMap<String, List<String>>(n * 2)
            repeat(n) { m[readUTF()] = readStrings() ?: emptyList() }
            return m
        }
        private fun DataInputStream.readLongs(): LongArray {
            val n = readInt(); return LongArray(n) { readLong() }
        }

        fun read(inp: InputStream): AbData =
            DataInputStream(GZIPInputStream(inp, 65536).buffered(65536)).use { d ->
                require(d.readInt() == MAGIC) { "not FAB1" }
                require(d.readInt() == VERSION) { "version" }
                val a = d.readLongs(); val b = d.readLongs(); val c = d.readLongs()
                val e = d.readLongs(); val p = d.readLongs()
                val n = d.readInt()
                val rules = ArrayList<AbRule>(n)
                // Kotlin evaluates arguments left to right, so pattern, flags, types, incl and
                // excl are read in the same order write stored them.
                repeat(n) { rules.add(AbRule(d.readUTF(), d.readInt(), d.readInt(), d.readStrings(), d.readStrings())) }
                AbData(a, b, c, e, p, rules, d.readMap(), d.readMap(),
                    d.readStrings() ?: emptyList(), d.readStrings() ?: emptyList(),
                    d.readLongs(), d.readLongs(), d.readUTF())
            }
    }
}
