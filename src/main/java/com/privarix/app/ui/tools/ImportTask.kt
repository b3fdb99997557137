package com.privarix.app.ui.tools

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.RuleJson

/**
 * Read [uri] and parse the document; the parse result feeds [pending] for the confirmation
 * card. Read and parse failures surface as an error [message].
 */
internal class ImportTask(
    private val app: PrivaRixApp,
    private val uri: Uri,
    private val ctx: Context,
    private val pending: MutableState<RuleJson.Result?>,
    private val message: MutableState<String?>,
) {
    /**
     * Read and parse failures share one catch and one error message.
     */
    suspend fun run() {
        try {
            val text = RuleIO.readFrom(app, uri)
            // Only a successful read and parse stages a result. On failure, pending keeps its
            // previous value.
            pending.value = RuleIO.parse(text)
        } catch (e: Exception) {
            // A null exception message becomes an empty string in the error text.
            message.value = ctx.getString(R.string.import_failed, e.message ?: "")
        }
    }
}
