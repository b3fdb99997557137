package com.privarix.app.lightning.live

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.lightning.LtProviders

/** Starts or ends Lightning Live from a shortcut, an action or a broadcast. */
object LiveToggle {
    /** Ends a running session, or starts one; without the mic permission the Live screen opens to ask for it. */
    fun toggle(ctx: Context): Pair<Boolean, String> {
        val app = ctx.applicationContext
        if (LiveService.instance != null) {
            app.stopService(Intent(app, LiveService::class.java))
            return true to app.getString(R.string.live_toggle_off)
        }
        if (LightningSettings(app).key(LtProviders.P.GEMINI).isNullOrBlank()) return false to app.getString(R.string.live_no_key)
        return try {
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                app.startActivity(Intent(app, LiveActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true to app.getString(R.string.live_toggle_opened)
            } else {
                ContextCompat.startForegroundService(app, Intent(app, LiveService::class.java))
                true to app.getString(R.string.live_toggle_on)
            }
        } catch (e: Exception) {
            false to app.getString(R.string.live_toggle_fail)
        }
    }
}
