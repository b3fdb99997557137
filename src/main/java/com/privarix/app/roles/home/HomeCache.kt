package com.privarix.app.roles.home

import android.content.Context
import java.io.File

/** On-device cache of launchable apps, kept as a text file. */
object HomeCache {
    /** Time of the last first frame in ms; -1 until set. */
    @Volatile var lastFirstFrameMs = -1L

    private const val FILE = "home_apps_v1.txt"

    fun read(c: Context): String = try {
        val f = File(c.filesDir, FILE)
        if (f.exists()) f.readText() else ""
    } catch (e: Exception) { "" }

    fun write(c: Context, s: String) {
        try {
            val tmp = File(c.filesDir, FILE.replace("v1.txt", "v1.tmp"))
            tmp.writeText(s)
            tmp.renameTo(File(c.filesDir, FILE))
        } catch (e: Exception) {
            /* non-fatal */
        }
    }
}
