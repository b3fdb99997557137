/*
 * Runs a catalog write through RuleIO with the current exportIds value and turns the returned
 * count or any thrown exception into one string stored in message.
 */
package com.privarix.app.ui.tools

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.engine.RuleIO

/**
 * Write the catalog to [uri], then report success/failure.
 */
internal class ExportTask(
    private val ctx: Context,
    private val app: PrivaRixApp,
    private val uri: Uri,
    private val exportIds: MutableState<List<Long>?>,
    private val message: MutableState<String?>,
) {
    /** Export the catalog and post success/failure via [message]. */
    suspend fun run() {
        val text = try {
            val n = RuleIO.writeTo(app, uri, exportIds.value)
            ctx.getString(R.string.export_done, n)
        } catch (e: Exception) {
            // Any exception becomes the failure text, and a null exception message is formatted as
            // an empty string.
            ctx.getString(R.string.export_failed, e.message ?: "")
        }
        message.value = text
    }
}
