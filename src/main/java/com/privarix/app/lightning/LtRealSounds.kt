package com.privarix.app.lightning

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URLEncoder

/**
 * Real recordings (spacecraft, instruments, field recordings) found online by what the user wants
 * to hear: NASA's media library, Chandra sonifications, Wikimedia Commons and the Internet
 * Archive, plus the app's bundled effects. A chosen recording waits until the reply has been
 * spoken ([startPending]); played recordings are kept in a small cache, which ranks them first.
 */
object LtRealSounds {

    /** One recording: [id] is the source's id (or "sfx:<effect>" for a bundled one). */
    data class Item(val id: String, val title: String, val what: String, val url: String, val source: String)

    /** Plays a recording; [done] runs when it ends or fails. */
    interface Player {
        fun play(url: String, done: () -> Unit): Boolean
        fun stop()
    }

    /** MediaPlayer streaming of an URL or a cached file. */
    class Android(private val c: Context) : Player {
        private var mp: MediaPlayer? = null
        override fun play(url: String, done: () -> Unit): Boolean {
            stop()
            return try {
                val m = MediaPlayer()
                mp = m
                m.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                m.setDataSource(c, android.net.Uri.parse(url))
                m.setOnPreparedListener { it.start() }
                m.setOnCompletionListener { stop(); done() }
                m.setOnErrorListener { _, _, _ -> stop(); done(); true }
                m.prepareAsync()
                true
            } catch (e: Exception) {
                stop(); false
            }
        }
        override fun stop() {
            val m = mp ?: return
            mp = null
            try { m.stop() } catch (_: Exception) {}
            try { m.release() } catch (_: Exception) {}
        }
    }

    private const val UA = "FutureMagicDroid-Lightning/1.5"
    private const val CACHE_MAX = 40
    private const val CACHE_FILE_MAX = 8L * 1024 * 1024
    private val STOP = Regex("(?i)\\bstop\\b|enough|quiet|وقف|طف[يى]|اسكت|بس\\b|خلاص")

    @Volatile var player: Player? = null
    /** Ids of the recordings kept in the cache. */
    @Volatile var local: Set<String> = emptySet(); private set
    @Volatile private var cacheDir: File? = null
    @Volatile private var prefs: android.content.SharedPreferences? = null
    @Volatile private var lastList: List<Item> = emptyList()
    private val pending = ArrayList<Item>()
    @Volatile private var playingId = 0
    @Volatile private var stopAskedAt = 0L

    /** Reads the cache and Lightning's settings; called before every search so [local] is current. */
    fun load(c: Context) {
        prefs = c.applicationContext.getSharedPreferences("fmd_lightning", Context.MODE_PRIVATE)
        val d = File(c.applicationContext.cacheDir, "real_sounds").apply { mkdirs() }
        cacheDir = d
        local = d.listFiles().orEmpty().filter { !it.name.endsWith(".part") }.map { it.name.substringBeforeLast('.') }.toSet()
    }

    private fun cached(id: String): File? = cacheDir?.listFiles()?.firstOrNull { it.name.substringBeforeLast('.') == key(id) }
    private fun key(id: String) = id.replace(Regex("[^A-Za-z0-9_-]"), "_").take(80)

    /** Finds recordings for [query]; the list is numbered for [play]. */
    fun find(query: String, count: Int?): JsonObject {
        val q = query.trim()
        if (q.isBlank()) return Lt.fail("Say what he wants to hear.")
        val online = try { searchOnline(q, 8) } catch (_: Exception) { emptyList() }
        val found = rank(q, bundled(q) + online).take(maxOf(count ?: 1, 3).coerceAtMost(6))
        lastList = found
        if (found.isEmpty()) return Lt.fail("No real recording of \"$q\" was found. Tell him honestly.")
        val data = JsonArray()
        found.forEach { data.add(JsonObject().apply {
            addProperty("title", it.title); addProperty("what", it.what); addProperty("source", it.source) }) }
        val list = found.withIndex().joinToString("; ") { (i, it) ->
            "${i + 1}. ${it.title} (${it.source})" + if (it.what.isBlank()) "" else ": ${it.what.take(160)}" }
        return Lt.ok("Real recordings: $list. Call real_sound_play with the number after your words.", data)
    }

    /** Best matches first: query words found in the title and description, cached ones first on ties. */
    private fun rank(q: String, items: List<Item>): List<Item> {
        val words = q.lowercase().split(Regex("\\s+")).filter { it.length > 1 }
        @Suppress("UNCHECKED_CAST")
        val scored = items.distinctBy { it.id }.map { it to (words.count { w ->
            it.title.lowercase().contains(w) || it.what.lowercase().contains(w) } as Comparable<Any>) }
        return scored.sortedWith(MatchLocalFirst(MatchScoreDescending)).map { it.first }
    }

    /** The bundled effects a word of the query names. */
    private fun bundled(q: String): List<Item> =
        q.lowercase().split(Regex("\\s+")).mapNotNull { BundledSoundIdLookup(it) }.distinct()
            .map { Item("sfx:$it", it.replace('_', ' '), "", "", "app") }

    /** The bundled effect id standing for [item]: its own, or one its title names. */
    fun bundledId(item: Item, lookup: (String) -> String?): String? =
        if (item.id.startsWith("sfx:")) item.id.removePrefix("sfx:")
        else item.title.lowercase().split(Regex("[^a-z_]+")).firstNotNullOfOrNull { w -> w.takeIf { it.length > 2 }?.let(lookup) }

    /** Queues recording [n] of the last list to play once the reply has been spoken. */
    fun play(n: Int?): JsonObject {
        val item = lastList.getOrNull((n ?: 1) - 1) ?: return Lt.fail("No recording number $n; call real_sounds first.")
        synchronized(pending) { pending.add(item) }
        return Lt.ok("\"${item.title}\" plays right after your words. Stop talking now; you are told when it ends.")
    }

    /** Starts the recordings queued by [play] (the reply has been spoken). */
    fun startPending() {
        val next = synchronized(pending) { pending.removeFirstOrNull() } ?: return
        val p = ++playingId
        val file = cached(next.id)
        val started = when {
            next.id.startsWith("sfx:") -> BundledSoundPlayer(next).also { if (it) finished(p) }
            file != null -> player?.play(file.toURI().toString(), PendingFinish(p)) == true
            else -> (player?.play(next.url, PendingFinish(p)) == true).also { if (it) keep(next) }
        }
        if (!started && !BundledSoundPlayer(next)) HostTimeoutNotifier("[sound ${next.title} could not be played]")
    }

    /** Recording [p] ended: the next queued one starts, or the model is told. */
    fun finished(p: Int) {
        if (p != playingId) return
        if (synchronized(pending) { pending.isNotEmpty() }) startPending()
        else HostTimeoutNotifier("[the sound ended]")
    }

    fun stopAll(why: String) {
        synchronized(pending) { pending.clear() }
        playingId++
        try { player?.stop() } catch (_: Exception) {}
        LtUsage.add("sound", "stop all: $why")
    }

    /** The user's words: a stop request is remembered for [stopAskedRecently]. */
    fun onUser(user: String) {
        if (STOP.containsMatchIn(user)) stopAskedAt = System.currentTimeMillis()
    }

    fun stopAskedRecently(now: Long = System.currentTimeMillis()): Boolean = now - stopAskedAt < 30_000

    /** Copies a played recording into the cache, dropping the oldest beyond [CACHE_MAX]. */
    private fun keep(item: Item) {
        val d = cacheDir ?: return
        Thread {
            try {
                val ext = item.url.substringAfterLast('.', "mp3").substringBefore('?').take(4)
                val f = File(d, key(item.id) + "." + ext)
                val part = File(f.path + ".part")
                val conn = java.net.URL(item.url).openConnection()
                conn.setRequestProperty("User-Agent", UA)
                conn.getInputStream().use { ins -> part.outputStream().use { ins.copyTo(it) } }
                if (part.length() in 1..CACHE_FILE_MAX) part.renameTo(f) else part.delete()
                d.listFiles().orEmpty().sortedWith(CachedFileByModifiedComparator()).dropLast(CACHE_MAX).forEach { it.delete() }
                local = local + key(item.id)
            } catch (_: Exception) {
            }
        }.start()
    }

    // ---- online searches ---------------------------------------------------------------------

    private fun enc(q: String) = URLEncoder.encode(q, "UTF-8")
    /** Where a source's requests go: its own address unless `base_<id>` is set, as for the voice services. */
    private fun base(id: String, own: String) = prefs?.let { LightningSettings.base(it, id, own) } ?: own
    private fun get(url: String): String? = try {
        LtHttp.request(url, "GET", mapOf("User-Agent" to UA), null).takeIf { it.code in 200..299 }?.body
    } catch (_: Exception) { null }

    /** Every online source in turn, until [limit] recordings are found. */
    fun searchOnline(q: String, limit: Int): List<Item> {
        val out = ArrayList<Item>()
        for (src in listOf(NasaSearch, ChandraSearch, CommonsSearch, ArchiveSearch)) {
            if (out.size >= limit) break
            out += try { src(q, limit - out.size) } catch (_: Exception) { emptyList() }
        }
        return out
    }

    /** NASA's image and video library, audio only; each hit's file list names the audio file. */
    fun searchNasa(q: String, limit: Int): List<Item> {
        val body = get("${base("nasa", "https://images-api.nasa.gov")}/search?media_type=audio&q=${enc(q)}") ?: return emptyList()
        val items = JsonParser.parseString(body).asJsonObject.getAsJsonObject("collection")
            ?.getAsJsonArray("items") ?: return emptyList()
        return items.asSequence().mapNotNull { e ->
            val o = e.asJsonObject
            val d = o.getAsJsonArray("data")?.firstOrNull()?.asJsonObject ?: return@mapNotNull null
            val id = d.get("nasa_id")?.asString ?: return@mapNotNull null
            val files = o.get("href")?.asString?.let { get(it) } ?: return@mapNotNull null
            val url = JsonParser.parseString(files).asJsonArray.map { it.asString }
                .firstOrNull { Regex("(?i)\\.(mp3|m4a|wav)$").containsMatchIn(it) } ?: return@mapNotNull null
            Item("nasa:$id", d.get("title")?.asString ?: id, d.get("description")?.asString.orEmpty(),
                url.replace(Regex("^http://(?=[^/]*nasa\\.gov/)"), "https://"), "NASA")
        }.take(limit).toList()
    }

    /** Chandra X-ray Observatory sonifications, as published in NASA's library. */
    fun searchChandra(q: String, limit: Int): List<Item> =
        searchNasa("$q sonification", limit * 2).filter {
            it.title.contains("sonification", true) || it.what.contains("chandra", true) }
            .map { it.copy(source = "Chandra") }.take(limit)

    /** Wikimedia Commons audio files. */
    fun searchCommons(q: String, limit: Int): List<Item> {
        val body = get("${base("commons", "https://commons.wikimedia.org")}/w/api.php?action=query&format=json&generator=search" +
            "&gsrnamespace=6&gsrlimit=$limit&gsrsearch=${enc("$q filetype:audio")}&prop=imageinfo&iiprop=url")
            ?: return emptyList()
        val pages = JsonParser.parseString(body).asJsonObject.getAsJsonObject("query")
            ?.getAsJsonObject("pages") ?: return emptyList()
        return pages.entrySet().mapNotNull { (id, v) ->
            val o = v.asJsonObject
            val url = o.getAsJsonArray("imageinfo")?.firstOrNull()?.asJsonObject?.get("url")?.asString
                ?: return@mapNotNull null
            val title = o.get("title")?.asString.orEmpty().removePrefix("File:").substringBeforeLast('.')
            Item("commons:$id", title, "", url, "Wikimedia Commons")
        }.take(limit)
    }

    /** The Internet Archive's audio collections; the first MP3 of each item. */
    fun searchArchive(q: String, limit: Int): List<Item> {
        val archive = base("archive", "https://archive.org")
        val body = get("$archive/advancedsearch.php?q=${enc("($q) AND mediatype:audio")}" +
            "&fl%5B%5D=identifier&fl%5B%5D=title&fl%5B%5D=description&rows=$limit&output=json") ?: return emptyList()
        val docs = JsonParser.parseString(body).asJsonObject.getAsJsonObject("response")
            ?.getAsJsonArray("docs") ?: return emptyList()
        return docs.mapNotNull { e ->
            val o = e.asJsonObject
            val id = o.get("identifier")?.asString ?: return@mapNotNull null
            val meta = get("$archive/metadata/${enc(id)}/files") ?: return@mapNotNull null
            val name = JsonParser.parseString(meta).asJsonObject.getAsJsonArray("result")
                ?.map { it.asJsonObject.get("name")?.asString.orEmpty() }
                ?.firstOrNull { it.endsWith(".mp3", true) } ?: return@mapNotNull null
            val what = o.get("description")?.let { if (it.isJsonArray) it.asJsonArray.firstOrNull()?.asString else it.asString }
            Item("archive:$id", o.get("title")?.asString ?: id, what.orEmpty().replace(Regex("<[^>]+>"), ""),
                "$archive/download/${enc(id)}/${enc(name).replace("+", "%20")}", "Internet Archive")
        }.take(limit)
    }
}
