/*
 * Decides whether a browser URL or response is a file to download, builds a file name for it, and
 * runs one of two download paths. APKs are fetched on a background thread into the app cache
 * through a manual-redirect HttpURLConnection loop. Progress goes to the Ui callbacks on the main
 * looper and to BrowserDlNotify, and the finished file is offered to the package installer through
 * a FileProvider URI. Other files are queued with DownloadManager into the public Downloads
 * directory. Both paths record an Item in a JSON list in shared preferences, which markDone and
 * openIntent later read back.
 */
package com.privarix.app.roles.browser

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil

import androidx.core.content.FileProvider

import com.privarix.app.R

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

object BrowserDownloads {

    /**
     * Shared-preferences file and key that hold the download history as one JSON array string.
     */
    private const val PREFS = "fmd_browser_downloads"
    private const val KEY = "list"
    private const val AUTH_SUFFIX = ".files"
    const val APK_MIME = "application/vnd.android.package-archive"

    // Extensions treated as "a file to download" rather than a page to render.
    private val EXT = listOf(
        "zip", "rar", "7z", "pdf", "mp3", "m4a", "ogg", "wav", "mp4", "mkv",
        "epub", "docx", "xlsx", "pptx", "obb", "xapk", "apks",
    )

    /**
     * One history entry; upsert uses a non-null path or a non-negative dmId to find and replace an
     * older copy, and list orders entries by time, newest first.
     */
    data class Item(
        val name: String,
        val mime: String,
        val path: String?, // staged APK copy (installable), else null
        val dmId: Long,    // DownloadManager id, else -1
        val time: Long,
        val done: Boolean,
    )

    fun pathOf(url: String): String =
        url.substringBefore('#').substringBefore('?').lowercase()

    // Content-Disposition carries a filename*= (RFC 5987) or filename=; the
    // extended form is tried first.
    fun fileNameFromDisposition(cd: String?): String? {
        // A null, empty or whitespace-only header gives no name, and callers fall back to
        // URL-based guessing.
        if (cd.isNullOrBlank()) return null
        // The extended value is percent-decoded, so filename*=UTF-8''my%20app.apk yields "my
        // app.apk".
        Regex("filename\\*\\s*=\\s*(?:UTF-8|utf-8)''([^;]+)").find(cd)?.let {
            return Uri.decode(it.groupValues[1].trim().trim('"'))
        }
        // The plain form takes text up to the first quote or semicolon, so filename="a.zip";
        // size=3 yields "a.zip".
        Regex("filename\\s*=\\s*\"?([^\";]+)\"?").find(cd)?.let {
            return it.groupValues[1].trim()
        }
        return null
    }

    // An APK by any signal: url tail, the reported mime type, or a
    // disposition filename ending .apk.
    fun isApk(url: String, mime: String? = null, cd: String? = null): Boolean =
        pathOf(url).endsWith(".apk") ||
            mime?.substringBefore(';')?.trim()?.equals(APK_MIME, true) == true ||
            fileNameFromDisposition(cd)?.lowercase()?.endsWith(".apk") == true

    // An explicit attachment disposition wins over the inline-render rule.
    fun isAttachment(cd: String?): Boolean =
        cd?.trim()?.lowercase()?.startsWith("attachment") == true

    // Is this main-frame http(s) URL a file to download (vs a page to render)?
    fun looksLikeDownload(url: String): Boolean {
        val p = pathOf(url)
        if (!p.startsWith("http://") && !p.startsWith("https://")) return false
        return p.endsWith(".apk") || EXT.any { p.endsWith(".$it") }
    }

    fun fileName(
        url: String,
        cd: String?,
        mime: String?,
    ): String {
        // A disposition filename wins; otherwise URLUtil guesses from the URL, the header and the
        // mime type.
        val guessed = fileNameFromDisposition(cd)
            ?: URLUtil.guessFileName(url, cd, mime)
        // Backslash, slash, colon and the other listed characters become underscores, and a blank
        // result becomes "download".
        val cleaned = guessed.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "download" }
        // A detected APK that was named e.g. download.bin gets an .apk name.
        return if (isApk(url, mime, cd) &&
            !cleaned.lowercase().endsWith(".apk")) {
            // Only a trailing .bin is replaced: "setup.bin" becomes "setup.apk", while "setup.exe"
            // becomes "setup.exe.apk".
            cleaned.removeSuffix(".bin") + ".apk"
        } else cleaned
    }

    // Progress percentages (25/50/75) passed when moving from `before` to `now`.
    fun marksCrossed(before: Int, now: Int): List<Int> =
        listOf(25, 50, 75).filter { before < it && now >= it }

    /**
     * A missing key reads as "[]", and malformed JSON or any other exception gives an empty list
     * rather than an error.
     */
    fun list(c: Context): List<Item> = try {
        val a = JSONArray(
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"),
        )
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            // Keys mirror save; a blank "p" becomes a null path, and a missing "d" becomes -1.
            Item(
                it.optString("n"), it.optString("m"),
                it.optString("p").takeIf { p -> p.isNotBlank() },
                it.optLong("d", -1L), it.optLong("t"), it.optBoolean("ok"),
            )
        }.sortedByDescending { it.time }
    } catch (e: Exception) {
        emptyList()
    }

    private fun save(c: Context, items: List<Item>) {
        val a = JSONArray()
        // Only the first 100 items are written; callers pass the list newest first, so the oldest
        // entries are the ones dropped.
        for (i in items.take(100)) a.put(
            JSONObject()
                .put("n", i.name).put("m", i.mime).put("p", i.path ?: "")
                .put("d", i.dmId).put("t", i.time).put("ok", i.done),
        )
        // apply writes to disk asynchronously, but a following list call already reads the new
        // value from the in-memory preferences.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, a.toString()).apply()
    }

    /**
     * Synchronized on the object, so the download thread and UI callers cannot interleave their
     * read-modify-write of the list.
     */
    @Synchronized
    private fun upsert(c: Context, i: Item) {
        // Removes earlier entries with the same staged path or the same DownloadManager id; a null
        // path or a dmId of -1 never matches anything, so such items are only prepended.
        val others = list(c).filterNot {
            (i.path != null && it.path == i.path) || (i.dmId >= 0 && it.dmId == i.dmId)
        }
        save(c, listOf(i) + others)
    }

    // ── APK pipeline (download, then hand to the installer) ─────────────────

    interface Ui {
        /**
         * say and onDownloadUiStart run on the thread that calls downloadApk; every later callback
         * is posted to the main looper.
         */
        fun say(text: String)
        fun installReady(file: File)
        /** Download progress surface (browser screen overlay). */
        fun onProgress(pct: Int, indeterminate: Boolean)
        fun onDownloadUiStart(fileName: String)
        fun onDownloadUiEnd(ok: Boolean)
    }

    /**
     * Volatile, so a value written on one thread is seen by reads on any other.
     */
    @Volatile var pendingInstall: File? = null

    fun downloadApk(
        c: Context,
        url: String,
        ua: String?,
        cd: String?,
        mime: String?,
        ui: Ui,
    ) {
        // The application context is used so the worker thread does not keep the passed context
        // alive.
        val app = c.applicationContext
        val name = fileName(url, cd, mime)
        val r = app.resources
        ui.say(r.getString(R.string.fmd_dl_in_progress))
        ui.onDownloadUiStart(name)
        BrowserDlNotify.begin(app, name)
        val main = Handler(Looper.getMainLooper())
        Thread({
            // Bytes go to name.part and are renamed only after a full read, so a partial file
            // never sits under the final name.
            val dir = File(app.cacheDir, "dl").apply { mkdirs() }
            val out = File(dir, name)
            val tmp = File(dir, "$name.part")
            var active: HttpURLConnection? = null
            try {
                // Manual redirects, so cookies are re-attached on every hop.
                var u = URL(url)
                // Counts redirects: hops 0 through 7 pass the check, so eight are followed, and a
                // ninth 3xx reaches the status check and throws.
                var hops = 0
                while (true) {
                    val conn = u.openConnection() as HttpURLConnection
                    active = conn
                    // Redirects are followed by hand so each hop gets the User-Agent and its own
                    // cookies again.
                    conn.instanceFollowRedirects = false
                    conn.connectTimeout = 20_000
                    conn.readTimeout = 60_000
                    if (!ua.isNullOrBlank()) conn.setRequestProperty("User-Agent", ua)
                    // Cookie lookup is wrapped so a CookieManager failure only drops the header
                    // instead of failing the download.
                    runCatching {
                        CookieManager.getInstance().getCookie(u.toString())
                            ?.let { conn.setRequestProperty("Cookie", it) }
                    }
                    if (conn.responseCode in 300..399 && hops++ < 8) {
                        val loc = conn.getHeaderField("Location")
                        conn.disconnect()
                        // A 3xx without a Location header falls through to the status check below
                        // and ends as an HTTP error.
                        if (loc != null) {
                            // Relative Location values are resolved against the current URL.
                            val next = URL(u, loc)
                            // A move from https to any other protocol aborts the download.
                            if (u.protocol.equals("https", true) && !next.protocol.equals("https", true)) {
                                throw IOException("redirect")
                            }
                            u = next
                            continue
                        }
                    }
                    if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
                    // contentLengthLong is -1 when the server sends no length, which selects
                    // indeterminate progress.
                    val total = conn.contentLengthLong
                    // Without a Content-Length the progress is shown as indeterminate.
                    val indeterminateUi = total <= 0L
                    if (indeterminateUi) {
                        main.post {
                            ui.onProgress(0, true)
                            BrowserDlNotify.progress(app, name, 0, true)
                        }
                    }
                    conn.inputStream.use { input ->
                        tmp.outputStream().use { o ->
                            val buf = ByteArray(65536)
                            var got = 0L
                            var lastUi = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                o.write(buf, 0, n)
                                got += n
                                val now = System.currentTimeMillis()
                                // Progress is reported at most once per second, no matter how many
                                // buffers arrive.
                                if (now - lastUi >= 1000) {
                                    lastUi = now
                                    // Example: 5,000,000 of 20,000,000 bytes gives 25; the cap of
                                    // 99 keeps 100 for the success post after the rename.
                                    val p = if (total > 0) ((got * 100) / total).toInt().coerceIn(0, 99) else 0
                                    main.post {
                                        ui.onProgress(p, indeterminateUi)
                                    }
                                    // The notification is updated on this worker thread, while the
                                    // Ui call is posted to the main looper.
                                    BrowserDlNotify.progress(app, name, p, indeterminateUi)
                                }
                            }
                        }
                    }
                    conn.disconnect()
                    break
                }
                // Any older file with the same name is deleted first so the rename can take its
                // place.
                out.delete()
                if (!tmp.renameTo(out)) throw IOException("rename")
                // The entry keeps the staged cache path and is marked done at once, since the APK
                // needs no DownloadManager.
                upsert(
                    app,
                    Item(name, APK_MIME, out.absolutePath, -1, System.currentTimeMillis(), true),
                )
                main.post {
                    ui.onProgress(100, false)
                    BrowserDlNotify.done(app, name)
                    ui.onDownloadUiEnd(true)
                    ui.say(r.getString(R.string.fmd_dl_done_short))
                    ui.installReady(out)
                }
            } catch (e: Exception) {
                // Any failure, including the redirect and rename checks, closes the last
                // connection and deletes the partial file.
                active?.disconnect()
                tmp.delete()
                main.post {
                    BrowserDlNotify.fail(app, name)
                    ui.onDownloadUiEnd(false)
                    ui.say(r.getString(R.string.fmd_dl_failed, name))
                }
            }
        }, "fmd-apk-dl").start()
    }

    /**
     * When this is false, unknownSourcesIntent opens the system page where the user can allow
     * installs from this app.
     */
    fun canInstall(c: Context): Boolean =
        c.packageManager.canRequestPackageInstalls()

    fun unknownSourcesIntent(c: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${c.packageName}"),
        )

    /** FileProvider URI for an app-private file. */
    fun contentUri(c: Context, f: File): Uri =
        FileProvider.getUriForFile(c, c.packageName + AUTH_SUFFIX, f)

    /** Hand the APK to the stock Android package installer. */
    fun installIntent(c: Context, f: File): Intent =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(contentUri(c, f), APK_MIME)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )

    // ── DownloadManager handoff ─────────────────────────────────────────────

    /**
     * Enqueue a download with DownloadManager. Returns the dm id + resolved
     * name, or null if anything fails (e.g. a malformed URL).
     */
    fun downloadFile(
        c: Context,
        url: String,
        ua: String?,
        cd: String?,
        mime: String?,
    ): Pair<Long, String>? = try {
        val name = fileName(url, cd, mime)
        // A blank or generic octet-stream type is replaced by a guess from the extension:
        // "report.PDF" gives application/pdf, and a name with no dot falls back to
        // application/octet-stream.
        val m = mime?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
            ?: MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        // DownloadManager.Request rejects non-http(s) URIs by throwing, which the outer catch
        // turns into null.
        val req = DownloadManager.Request(Uri.parse(url))
            .setMimeType(m)
            .setTitle(name)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, name,
            )
        if (!ua.isNullOrBlank()) req.addRequestHeader("User-Agent", ua)
        runCatching {
            CookieManager.getInstance().getCookie(url)
                ?.let { req.addRequestHeader("Cookie", it) }
        }
        val id = (c.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
            .enqueue(req)
        // Recorded with no path and done false; markDone flips it when DownloadManager reports
        // completion.
        upsert(c, Item(name, m, null, id, System.currentTimeMillis(), false))
        id to name
    } catch (e: Exception) {
        null
    }

    /** DownloadManager delivered `id` — flip its Browser-list entry to done. */
    fun markDone(c: Context, id: Long) {
        // Does nothing if the id is not in the list, for example after the entry was trimmed past
        // 100.
        list(c).firstOrNull { it.dmId == id }
            ?.let { upsert(c, it.copy(done = true)) }
    }

    /** Open any downloaded file for Browser-list taps (APK → installer). */
    fun openIntent(c: Context, i: Item): Intent? {
        // A staged path wins; if that file is gone, the result is null and the DownloadManager id
        // is not tried.
        i.path?.let { p ->
            val f = File(p)
            if (!f.exists()) return null
            return if (i.mime == APK_MIME) installIntent(c, f)
            else Intent(Intent.ACTION_VIEW)
                .setDataAndType(contentUri(c, f), i.mime)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
        }
        if (i.dmId < 0) return null
        val dm = c.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = try {
            // DownloadManager gives no URI for a download that has not succeeded, so this also
            // returns null.
            dm.getUriForDownloadedFile(i.dmId)
        } catch (e: Exception) {
            null
        } ?: return null
        // The type DownloadManager reports is preferred, and the stored mime is used only when it
        // gives none.
        val m = try {
            dm.getMimeTypeForDownloadedFile(i.dmId)
        } catch (e: Exception) {
            null
        } ?: i.mime
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, m)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
