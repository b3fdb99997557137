/*
 * Saves string values under keys in a private preferences file and reads them back, giving an
 * empty string for keys never written.
 */
package com.privarix.app.engine

import android.content.Context

/**
 * Son bilinen olayların anlık görüntüsü — {{last_caller}}, {{last_notif_*}} için.
 */
object LastEvents {
  private const val PREFS = "fmd_last"

  fun put(c: Context, vararg kv: Pair<String, String>) {
    val e = c.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
    // Values longer than 2000 characters are stored as their first 2000 characters.
    for ((k, v) in kv) e.putString(k, v.take(2000))
    e.apply()
  }

  fun get(c: Context, k: String): String =
      c.applicationContext
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .getString(k, "") ?: ""
}
