package com.privarix.app.roles.browser.ab

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList

// Weekly refresh of the filter lists, in the background, compiled into the binary
// on-device, so the engine gets newer rules without an app update.
//
// The result is picked up by AbRuntime. The bundled asset is the floor: a bad download
// or no network at all leaves the old engine in place.
class AbUpdateJob : JobService() {

    @Volatile private var thread: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        thread = Thread({
            var ok = false

            try {
                ok = update(applicationContext)
            } catch (e: Throwable) {
                // Routine failures; the job asks to be rescheduled below.
                Log.w(TAG, "update failed", e)
            }

            jobFinished(params, !ok)
        }, "fmd-ab-update").apply {
            priority = Thread.MIN_PRIORITY
            start()
        }

        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Stop the worker; returning true asks for the job to be rescheduled.
        thread?.interrupt()
        return true
    }

    companion object {

        private const val JOB_ID = 6161

        private const val TAG = "FmdAdblock"

        fun schedule(c: Context) {
            try {
                val js = c.getSystemService(JobScheduler::class.java) ?: return
                if (js.getPendingJob(JOB_ID) != null) return

                js.schedule(
                    JobInfo.Builder(JOB_ID, ComponentName(c, AbUpdateJob::class.java))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                        .setRequiresBatteryNotLow(true)
                        .setPeriodic(7L * 24 * 3600 * 1000)
                        .setPersisted(true)
                        .build()
                )
            } catch (e: Exception) {
                Log.w(TAG, "schedule failed", e)
            }
        }

        // Download, compile, and install. Returns false if any step fails or the
        // result is not good enough to replace the loaded engine.
        fun update(c: Context): Boolean {
            val texts = ArrayList<Pair<String, String>>()
            val base = AbRuntime.listsBase(c)

            for (l in AbLists.ALL) {
                if (Thread.currentThread().isInterrupted) return false

                val conn = URL(if (base == null) l.url else "$base/${l.name}").openConnection() as HttpURLConnection
                conn.connectTimeout = 20000
                conn.readTimeout = 60000
                conn.setRequestProperty("User-Agent", "FutureMagicDroidMax-adblock")

                try {
                    if (conn.responseCode != 200) return false

                    val t = conn.inputStream.bufferedReader().readText()

                    if (t.length < 200) return false // Too short to be a list.
                    texts.add(l.name to t)
                } finally {
                    conn.disconnect()
                }
            }

            val data = AbCompiler.compile(texts)

            // Sanity floor: an empty or truncated result must never replace a working engine.
            if (data.blockAll.size < 10_000) return false

            val dir = File(c.filesDir, "adblock")
            dir.mkdirs()

            val tmp = File(dir, "fmd-ab.bin.tmp")
            FileOutputStream(tmp).use { data.write(it) }

            if (!tmp.renameTo(File(dir, "fmd-ab.bin"))) return false

            AbRuntime.setLastUpdate(c, System.currentTimeMillis())
            AbRuntime.reload(c)

            Log.i(TAG, "lists updated: " + data.stats.take(200))
            return true
        }
    }
}
