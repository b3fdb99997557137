/*
 * Reads phone contacts from the platform contacts provider through ContentResolver queries and
 * turns rows into PickedContact name and number pairs. Resolving a picked contact first queries
 * the returned URI itself, then falls back to the phone table filtered by contact id. Listing
 * scans the phone table sorted by display name and removes duplicates. Both paths read columns
 * through a cursor helper that turns missing columns and null values into empty text, and both use
 * the number as the name when the name is blank.
 */
package com.privarix.app.util

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract

object ContactsHelper {

    /**
     * Resolves a picked contact URI. If the URI itself yields no usable number,
     * queries the phone provider by contact id.
     */
    fun resolvePickedUri(context: Context, uri: Uri): PickedContact? {
        val cr = context.contentResolver
        (try {
            // The picked URI may not accept the phone projection. An IllegalArgumentException
            // becomes null, so the lookup by contact id runs instead.
            cr.query(
                uri,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                ),
                null,
                null,
                null,
            )
        } catch (e: IllegalArgumentException) {
            null
        })?.use {
            if (it.moveToFirst()) {
                val name = it.str(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val phone = it.str(ContactsContract.CommonDataKinds.Phone.NUMBER)
                if (!phone.isBlank()) {
                    // The stored number is trimmed, but a blank name is replaced with the
                    // untrimmed number.
                    return PickedContact(name.ifBlank { phone }, phone.trim())
                }
            }
        }

        // The URI's last path segment is used as the contact id. A URI with no segments returns
        // null.
        val rawId = uri.lastPathSegment ?: return null
        val phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        cr.query(
            phoneUri,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            ),
            "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID}=?",
            arrayOf(rawId),
            null,
        )?.use {
            // With a null sort order, a contact with several numbers gives whichever row the
            // provider returns first.
            if (it.moveToFirst()) {
                val name = it.str(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val phone = it.str(ContactsContract.CommonDataKinds.Phone.NUMBER)
                if (!phone.isBlank()) {
                    return PickedContact(name.ifBlank { phone }, phone.trim())
                }
            }
        }
        // Reached when both queries give no row with a non-blank number, or when the provider
        // returns no cursor.
        return null
    }

    /** Distinct contacts with phone numbers, at most [limit] entries. */
    fun listContactsWithPhones(context: Context, limit: Int = 300): List<PickedContact> {
        // A linked map keeps insertion order, so the result stays sorted by display name.
        val out = linkedMapOf<String, PickedContact>()
        val cr = context.contentResolver
        cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            ),
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC",
        )?.use { c ->
            while (c.moveToNext() && out.size < limit) {
                val name = c.str(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val num = c.str(ContactsContract.CommonDataKinds.Phone.NUMBER).trim()
                // Blank numbers are skipped and do not count toward limit.
                if (num.isBlank()) continue
                // The key pairs the name with the trimmed number, so the same number under two
                // names, such as "Ann|555" and "Bob|555", gives two entries.
                val key = "$name|$num"
                if (key !in out) out[key] = PickedContact(name.ifBlank { num }, num)
            }
        }
        return out.values.toList()
    }

    private fun Cursor.str(column: String): String {
        // getColumnIndex returns -1 for a column that is not in the projection, and that case
        // yields an empty string.
        val i = getColumnIndex(column)
        return if (i >= 0) getString(i).orEmpty() else ""
    }
}
