package com.privarix.app.roles.contacts

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone

/** Name ↔ number look-ups in the phone's contacts. */
object ContactsLookup {

    /** The contact name stored for [number], matched on its last digits; null when none. */
    fun nameFor(c: Context, number: String): String? {
        if (number.none { it.isDigit() }) return null
        return rows(c, null, null).firstOrNull { sameNumber(it.second, number) }?.first
    }

    /** The number of the contact whose name is [name] (else the first name that contains it). */
    fun numberForName(c: Context, name: String): String? {
        val n = name.trim(); if (n.isEmpty()) return null
        val hits = rows(c, "${Phone.DISPLAY_NAME} LIKE ?", arrayOf("%$n%"))
        return (hits.firstOrNull { it.first.equals(n, true) } ?: hits.firstOrNull())?.second
    }

    /** Two numbers are the same when their digits are equal, or end in the same 9 digits. */
    fun sameNumber(a: String, b: String): Boolean {
        val x = a.filter { it.isDigit() }; val y = b.filter { it.isDigit() }
        if (x.isEmpty() || y.isEmpty()) return false
        if (x.length < 9 || y.length < 9) return x == y
        return x.takeLast(9) == y.takeLast(9)
    }

    private fun rows(c: Context, sel: String?, args: Array<String>?): List<Pair<String, String>> = try {
        c.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), sel, args, null)?.use { cur ->
            val out = ArrayList<Pair<String, String>>()
            while (cur.moveToNext()) {
                val nm = cur.getString(0) ?: continue; val num = cur.getString(1) ?: continue
                out += nm to num
            }
            out
        } ?: emptyList()
    } catch (_: Exception) { emptyList() }
}
