package com.privarix.app.roles.browser

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.privarix.app.R

/** The download's notification: one per file name, ongoing with progress, then done or failed. */
object BrowserDlNotify {

    private const val CHANNEL = "fmd_dl"

    private fun nm(c: Context): NotificationManager {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, c.getString(R.string.fmd_dl_channel),
            NotificationManager.IMPORTANCE_LOW).apply { description = c.getString(R.string.fmd_dl_channel_desc) })
        return nm
    }

    private fun id(name: String) = (name.hashCode() and 0xFFFF) + 70000

    private fun builder(c: Context, name: String) = NotificationCompat.Builder(c, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(name).setOnlyAlertOnce(true)

    fun begin(c: Context, name: String) = progress(c, name, 0, true)

    fun progress(c: Context, name: String, pct: Int, indeterminate: Boolean) {
        try {
            nm(c).notify(id(name), builder(c, name).setOngoing(true)
                .setContentText(if (indeterminate) c.getString(R.string.fmd_dl_in_progress)
                                else c.getString(R.string.fmd_dl_percent, pct))
                .setProgress(100, pct, indeterminate).build())
        } catch (_: Exception) {}
    }

    fun done(c: Context, name: String) = finish(c, name, c.getString(R.string.fmd_dl_apk_done, name), android.R.drawable.stat_sys_download_done)

    fun fail(c: Context, name: String) = finish(c, name, c.getString(R.string.fmd_dl_failed, name), android.R.drawable.stat_notify_error)

    private fun finish(c: Context, name: String, text: String, icon: Int) {
        try {
            nm(c).notify(id(name), builder(c, name).setSmallIcon(icon).setContentText(text)
                .setAutoCancel(true).build())
        } catch (_: Exception) {}
    }
}
