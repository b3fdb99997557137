package com.privarix.app.ui.tools

import android.net.Uri
import com.privarix.app.PrivaRixApp
import com.privarix.app.engine.RuleIO
import com.privarix.app.util.SettingsBackup
import java.io.IOException

/** Persist the settings envelope to [uri]. */
internal class ExportSettingsTask(
    private val app: PrivaRixApp,
    private val uri: Uri,
) {
    /** Build the settings backup envelope around the catalog JSON and write it to [uri]. */
    suspend fun run() {
        // The catalog JSON is embedded inside the settings envelope.
        val catalogJson = RuleIO.exportJson(app)
        val json = SettingsBackup.exportJson(app, catalogJson)
        // "wt" truncates any existing file, so a shorter backup leaves no old trailing bytes. A
        // null stream becomes an IOException. Nothing is caught here.
        app.contentResolver.openOutputStream(uri, "wt")?.use {
            it.write(json.toByteArray(Charsets.UTF_8))
        } ?: throw IOException("open")
    }
}
