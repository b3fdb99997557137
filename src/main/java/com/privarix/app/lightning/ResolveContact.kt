/*
 * Turns a trimmed name or number into a Contact, caching each hit in resolved under the trimmed
 * key. Digit-heavy input becomes a Contact directly, keeping only its digits and plus signs as the
 * number. Otherwise, if READ_CONTACTS is granted, every phonebook name-number row is loaded and
 * the name is matched through LtLocal.best, passing 70. Misses are never cached, so a later call
 * tries again.
 */
package com.privarix.app.lightning

import android.Manifest
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.privarix.app.lightning.LightningTools.Contact

/** Resolve name to number: a dialable number as is, else the local phonebook. */
internal suspend fun LightningTools.resolveContact(who: String): Contact? {
        val key = who.trim()
        if (key.isEmpty()) return null
        resolved[key]?.let { return it }

        // Input that is almost only digits (spaces aside) is taken as a number.
        val hasDigits = key.filter { it.isDigit() || it == '+' }
        // At most one character other than digits, plus and spaces is allowed, with at least three
        // digits. For example, "555-1234" gives 7 >= 8-1 and passes, while "Bob 555" gives 3 < 6-1
        // and goes to the phonebook.
        if (hasDigits.count { it.isDigit() } >= 3 && hasDigits.length >= key.replace(" ", "").length - 1) {
            return Contact(key, hasDigits).also { resolved[key] = it }
        }

        if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null
        }

        val all = mutableListOf<Contact>()
        c.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
            null,
            null,
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0) ?: continue
                val number = cursor.getString(1) ?: continue
                all.add(Contact(name, number))
            }
        }

        // Only the first number read for each display name is kept.
        val hit = LtLocal.best(key, all.distinctBy { it.name }, 70) { it.name }?.first
        return hit?.also { resolved[key] = it }
}
