package com.privarix.app.lightning

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * Log of sound-effect decisions: an in-memory ring of the last 300 lines,
 * mirrored to logcat, usage and an optional file.
 *
 * One line per decision. Never speaks.
 */

object LtFxLog {
  @Volatile var file: File? = null

  private val ring = ArrayDeque<String>()

  @Synchronized fun add(line: String) {
    val l = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
      .format(Date()) + " " + line
    ring.addLast(l)
    while (ring.size > 300) ring.removeFirst()
    // A failure from logcat never stops the usage log or the file from being updated.
    try { Log.i("LtFx", line) } catch (_: Throwable) {}
    LtUsage.add("fx", line)
    // The file is emptied once it grows past about 200 KB.
    try {
      val f = file
      if (f != null) {
        // Checked before appending, so the file can pass 200 KB by one line before it is emptied.
        if (f.length() > 200_000L) f.writeText("")
        f.appendText(l + "\n")
      }
    } catch (_: Throwable) {}
  }

  /**
   * A copy, so callers can iterate without holding the lock.
   */
  @Synchronized fun lines(): List<String> = ArrayList(ring)
  @Synchronized fun clear() {
    ring.clear()
    try { file?.writeText("") } catch (_: Throwable) {}
  }
}
