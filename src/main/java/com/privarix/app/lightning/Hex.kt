/*
 * Turns a byte array into lowercase hex text, two digits per byte.
 */
package com.privarix.app.lightning

object Hex {
    /**
     * Negative bytes still give two digits, so -1 becomes "ff".
     */
    fun of(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
}
