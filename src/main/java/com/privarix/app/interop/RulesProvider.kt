package com.privarix.app.interop

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.privarix.app.PrivaRixApp
import com.privarix.app.data.model.Rule
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Read-only table of the stored rules: id, name and enabled flag per rule.
 * Insert, delete and update do nothing.
 */
class RulesProvider : ContentProvider() {

    /**
     * No setup here; the repository is read on each query.
     */
    override fun onCreate() = true

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        // The enabled column holds 1 or 0.
        val cursor = MatrixCursor(arrayOf("_id", "name", "enabled"))
        // Without a context or the app's own Application class, the table is empty.
        val app = context?.applicationContext as? PrivaRixApp ?: return cursor
        if (uri.lastPathSegment != "rules") return cursor   // unknown path = empty, never an error
        // The repository may not be initialized yet; retry a few times with a short pause.
        val rules = runBlocking {
            // Up to 10 tries 100 ms apart, so a query can block its calling thread for about one
            // second before returning an empty table.
            repeat(10) {
                try { return@runBlocking app.ruleRepository.getAll() }
                catch (e: UninitializedPropertyAccessException) { delay(100) }
            }
            emptyList<Rule>()
        }
        // Sorted by name, case-insensitive.
        rules.sortedBy { it.name.lowercase() }.forEach { rule ->
            cursor.addRow(arrayOf<Any>(rule.id, rule.name, if (rule.enabled) 1 else 0))
        }
        return cursor
    }

    override fun getType(uri: Uri): String = "vnd.android.cursor.dir/vnd.futuremagic.rule"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?,
    ) = 0
}
