package com.privarix.app.lightning

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Optional usage-log upload, OFF by default.
 *
 * What it sends per upload: the in-memory ring of log lines, each one
 * redacted for secrets and clamped in length.
 *
 * Where it goes: ntfy.sh. One upload is X-number of HTTP POSTs, one per
 * ~3500-char message. All chunks share one topic, so you get the whole log
 * by fetching that url. No account, no SDK.
 *
 * Payload body is UTF-8; non-ASCII characters in the Title header become "?".
 *
 * SECURITY: redact() strips API keys/tokens/key-looking blobs and clamps length.
 * This lowers risk. It cannot guarantee zero. So upload stays opt-in.
 */
object LtUsage {
  const val CHUNK = 3500                   // max size of one ntfy message body
  @Volatile var topic: String = ""         // ntfy topic to send to
  @Volatile var on: Boolean = false        // consent flag, off by default
  @Volatile var device: String = ""        // short device label for the title
  // Optional seam. null = real HTTP.
  // title is one header line. Return HTTP status. Values 200..299 count as sent.
  @Volatile var poster: ((url: String, title: String, body: String) -> Int)? = null

  // Secrets we refuse to upload. Order does not matter. Any hit is redacted.
  private val SECRET: List<Regex> = listOf(
    Regex("AIza[0-9A-Za-z_\\-]{20,}"),                 // Google API key shape
    Regex("\\bsk-[A-Za-z0-9_\\-]{12,}"),               // generic OpenAI-style key
    Regex("\\bgsk_[A-Za-z0-9]{12,}"),                  // Groq
    Regex("\\bxai-[A-Za-z0-9]{12,}"),                  // xAI Grok
    Regex("(?i)(bearer|api[_-]?key|x-goog-api-key|authorization|token|secret|password)\\s*[:=]?\\s*[\"']?[A-Za-z0-9_\\-\\.]{8,}"),
    Regex("(?i)(pin|passcode|رمز|الرقم السري|كلمة السر)\\D{0,6}\\d{3,10}"),   // PIN-looking runs
    // This backup catches random blobs even when they are not labelled.
    Regex("[A-Za-z0-9+/_\\-]{40,}={0,2}")              // long random-looking blobs (keys, tokens)
  )

  fun redact(s: String): String {
    var t = s
    for (rx in SECRET) t = rx.replace(t, "[redacted]")
    // Truncating after redaction means a secret crossing the 600 mark is already replaced, so no
    // fragment of it survives.
    return t.take(600)   // cap any one redacted line too
  }

  // Ring of redacted lines. The ONLY place an upload reads from.
  private val lines = ArrayDeque<String>()
  @Synchronized fun add(cat: String, line: String) {
    // Lines logged while off are dropped, not queued for later.
    if (!on) return                         // nothing stored unless the owner turned it on
    val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
    lines.addLast("$ts [$cat] ${redact(line)}")
    // Keeps at most 1500 lines, dropping the oldest first.
    while (lines.size > 1500) lines.removeFirst()
  }
  fun error(where: String, e: Throwable) =
    add("error", "$where: ${e.javaClass.simpleName} ${(e.message ?: "").take(200)}")
  /**
   * Returns a copy so uploads can iterate while other threads keep adding.
   */
  @Synchronized fun snapshot(): List<String> = ArrayList(lines)
  @Synchronized fun clear() = lines.clear()
  // Removes only the lines in the given snapshot, keeping any added since.
  @Synchronized private fun clearSent(sent: List<String>) {
    for (s in sent) if (lines.peekFirst() == s) lines.removeFirst()
  }

  // start time of each named part, removed when that part ends
  private val partAt = ConcurrentHashMap<String, Long>()
  fun sessionStart(name: String, now: Long = System.currentTimeMillis()) {
    partAt[name] = now
    // A new log session starts when none is open, or when the gap since a real end is over 30 min.
    // For example, an end at 10:00 and a start at 10:31 opens a new one.
    if (sessionAt == 0L || (now - lastEnd > 30 * 60_000L && lastEnd > 0)) {
      sessionAt = now; sessionName = name
    }
    add("session", "start $name")
  }
  fun sessionEnd(name: String, now: Long = System.currentTimeMillis(), async: Boolean = true): Boolean {
    val sid = sessionAt
    lastEnd = now
    // This is 0 when this part never started or its start was already removed.
    val part = partSec(partAt.remove(name), now)
    // show the whole log session length when it is longer than this part
    val wall = (now - sid) / 1000
    // For example, a session 300 s old with a 120 s part gives " (log session 300 s)". The +1
    // absorbs rounding.
    val extra = if (sid > 0L && wall > part + 1) " (log session $wall s)" else ""
    add("session", "end $name after $part s$extra")
    if (on && sid != 0L && now - sid >= MIN_SESSION_MS) {
      // Clearing this first means a second end cannot upload the same session again.
      sessionAt = 0L
      if (!async) {
        send("auto ($name)")
        return true
      }
      // Exceptions are swallowed here so a failed upload never reaches the thread's
      // uncaught-exception handler.
      Thread({ try { send("auto ($name)") } catch (_: Exception) {} }, "usage-log").start()
      return true
    }
    return false
  }

  // Split the redacted ring into numbered chunks that each fit one ntfy message.
  fun chunks(all: List<String>, size: Int = CHUNK): List<String> {
    val out = ArrayList<String>()
    val b = StringBuilder()
    for (ln in all) {
      val safe = ln.take(size)     // a single line must also fit one message
      // Flush before the line plus its newline would pass size. For example, 3400 + 100 + 1 = 3501
      // > 3500. An empty buffer never flushes, so no empty chunk is emitted.
      if (b.isNotEmpty() && b.length + safe.length + 1 > size) { out.add(b.toString()); b.setLength(0) }
      b.append(safe).append('\n')
    }
    if (b.isNotEmpty()) out.add(b.toString())
    return out
  }

  /**
   * Upload all chunks to ntfy.sh/topic. Title carries "device + why + part X/Y",
   * body is the redacted text. Blocking, call off the main thread.
   * Returns NUMBER of chunk posts that returned 2xx, 0 if the log is empty,
   * or -1 if there is no topic or no chunk was sent.
   * Removes the uploaded lines from the ring only when EVERY chunk succeeded,
   * so a partial network failure never silently drops the tail of an upload batch.
   */
  fun send(why: String): Int {
    if (topic.isBlank()) return -1
    val all = snapshot()
    if (all.isEmpty()) return 0
    val parts = chunks(all)
    val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    var ok = 0
    parts.forEachIndexed { i, b ->
      val title = "FMD Max usage $stamp ${device.take(40)} $why ${i + 1}/${parts.size}"
      val code = poster?.invoke("https://ntfy.sh/$topic", title, b)
        ?: post("https://ntfy.sh/$topic", title, b)
      if (code in 200..299) ok++
    }
    if (ok == parts.size) clearSent(all)
    // Zero successes also gives -1, the same as having no topic.
    return if (ok == 0) -1 else ok
  }

  // minimum log session length before the automatic upload at its end.
  // Manual send ignores this.
  const val MIN_SESSION_MS: Long = 60_000
  @Volatile private var sessionAt = 0L       // start of the current log session, 0 = none
  @Volatile private var sessionName = ""
  @Volatile private var lastEnd = 0L
  // A gap of more than 30 min after the last end starts a new log session.

  // seconds from start to now; 0 when start is missing, not positive, or later than now.
  fun partSec(start: Long?, now: Long): Long =
    if (start == null || start <= 0 || now < start) 0 else (now - start) / 1000

  // POST one chunk. Returns the HTTP status, or -1 on failure.
  private fun post(url: String, title: String, body: String): Int {
    // URL and openConnection errors are outside the try, so they propagate instead of returning
    // -1.
    val conn = URL(url).openConnection() as HttpURLConnection
    return try {
      conn.requestMethod = "POST"
      conn.connectTimeout = 10000; conn.readTimeout = 15000
      conn.doOutput = true                     // ntfy: POST body = message
      // Header values are limited to printable ASCII, so anything else becomes "?".
      conn.setRequestProperty("Title", title.replace(Regex("[^\\x20-\\x7E]"), "?"))
      conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
      conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
      // A non-2xx status is returned as-is, not thrown.
      conn.responseCode
    } catch (_: Exception) { -1 } finally { conn.disconnect() }
  }
}
