package com.privarix.app.roles.browser.ab

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

// Holds the one loaded engine for the process. Loading happens on a background
// thread so the first page does not wait; blocking is a no-op until it lands.
// A refreshed list downloaded by AbUpdateJob replaces the bundled asset without an app update.
object AbRuntime {

    const val ASSET = "adblock/fmd-ab.bin"

    @Volatile var engine: AbEngine? = null
        private set

    @Volatile var loadMs: Long = -1L
        private set

    @Volatile var source: String = ""
        private set

    private val loading = AtomicBoolean(false)

    // Requests blocked this process; not persisted.
    val pageBlocked = AtomicInteger(0)

    // Preferences holding the lifetime total across launches and the last update time.
    private const val prefsName = "fmd_adblock"

    private const val TAG = "FmdAdblock"

    fun updatedFile(c: Context): File {
        return File(c.filesDir, "adblock/fmd-ab.bin")
    }

    fun loadAsync(c: Context) {
        if (engine != null || !loading.compareAndSet(false, true)) return
        val app = c.applicationContext

        Thread({
            val t = System.nanoTime()

            try {
                // Prefer the downloaded update; fall back to the bundled file if it is
                // missing or cannot be read.
                var data: AbData? = null
                val f = updatedFile(app)

                if (f.exists()) {
                    try {
                        data = FileInputStream(f).use { AbData.read(it) }
                        source = "update"
                    } catch (e: Exception) {
                        Log.w(TAG, "update file bad", e)
                        data = null
                    }
                }
                if (data == null) {
                    data = app.assets.open(ASSET).use { AbData.read(it) }
                    source = "bundled"
                }

                engine = AbEngine(data)
                loadMs = (System.nanoTime() - t) / 1_000_000
                Log.i(TAG, "engine ready in " + loadMs + " ms (" + source + "): " + data.stats.take(300))
            } catch (e: Throwable) {
                Log.e(TAG, "load failed", e)
            } finally {
                loading.set(false)
            }
        }, "fmd-adblock-load").apply {
            priority = Thread.NORM_PRIORITY - 1
            start()
        }
    }

    fun reload(c: Context) {
        engine = null
        loadAsync(c)
    }

    fun total(c: Context): Long {
        return c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong("total", 0)
    }

    fun addTotal(c: Context, n: Int) {
        if (n <= 0) return
        c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putLong("total", total(c) + n).apply()
    }

    fun lastUpdate(c: Context): Long {
        return c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong("updated", 0)
    }

    /** A mirror of the filter lists (setting "lists_base"), serving each list as <base>/<name>; null for the lists' own URLs. */
    fun listsBase(c: Context): String? =
        c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("lists_base", null)?.takeIf { it.isNotBlank() }

    fun setLastUpdate(c: Context, t: Long) {
        c.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putLong("updated", t).apply()
    }
}
