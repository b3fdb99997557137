/*
 * Opens a WebSocket session by connecting TCP, optionally layering TLS with a host-name check, and
 * sending an HTTP Upgrade request. Once the 101 reply arrives, a daemon thread runs readLoop,
 * which joins fragments into text for onText, answers pings and close frames, and calls onClose
 * when it ends. Every outgoing frame, whether from send, close or the reader's replies, passes
 * through the synchronized frame method, so writes from different threads never interleave. The
 * companion separately prewarms DNS and TLS to HOST on a background thread, throttled by a shared
 * timestamp.
 */
package com.privarix.app.lightning.live

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Socket
import java.util.Base64

/** Minimal RFC 6455 WebSocket client over TLS. Client-to-server frames are always masked, as the spec requires. */
class LiveWs(private val url: String, @Volatile var onText: (String) -> Unit, @Volatile var onClose: (Int, String) -> Unit) {
    /**
     * Becomes true only after a successful 101 handshake, and false after close or when the reader
     * ends; frame refuses non-close frames while it is false.
     */
    @Volatile var open = false; private set
    /** ms-epoch when the session connected (0 until then). */
    @Volatile var openedAt = 0L; private set
    private var out: java.io.OutputStream? = null
    private var sock: Socket? = null
    private val rnd = java.security.SecureRandom()
    val target get() = url

    fun connect(timeoutMs: Int = 10000) {
        val u = java.net.URI(url); val host = u.host
        // wss is TLS on 443 by default; plain ws (a stand-in on this machine) on 80.
        val tls = u.scheme != "ws"
        val port = if (u.port > 0) u.port else if (tls) 443 else 80
        val socket = Socket(); runCatching { socket.tcpNoDelay = true }
        socket.connect(java.net.InetSocketAddress(host, port), timeoutMs)
        try {
            val s = if (!tls) socket else {
                // Passing autoClose true wraps the already-connected socket, so closing the SSL
                // socket closes the TCP socket too.
                val ssl = (javax.net.ssl.SSLSocketFactory.getDefault() as javax.net.ssl.SSLSocketFactory)
                    .createSocket(socket, host, port, true) as javax.net.ssl.SSLSocket
                ssl.startHandshake()
                // A raw SSLSocket handshake does not match the certificate to the host name, so
                // the platform default verifier is asked explicitly.
                if (!javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.session)) {
                    runCatching { ssl.close() }; throw javax.net.ssl.SSLPeerUnverifiedException("WebSocket: certificate does not match $host")
                }
                ssl
            }
            // no read timeout: the reader thread blocks until a frame arrives or the socket closes
            s.soTimeout = 0
            // The key is 16 random bytes, which encode as 24 Base64 characters.
            val key = Base64.getEncoder().encodeToString(ByteArray(16).also { rnd.nextBytes(it) })
            val path = (u.rawPath?.takeIf { it.isNotEmpty() } ?: "/") + (u.rawQuery?.let { "?$it" } ?: "")
            val o = s.outputStream
            o.write(("GET $path HTTP/1.1\r\nHost: $host\r\nUpgrade: websocket\r\nConnection: Upgrade" +
                    "\r\nSec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray(Charsets.US_ASCII)); o.flush()
            val input = java.io.BufferedInputStream(s.inputStream)  // buffered: line() reads byte by byte
            // Reads the status line, then discards header lines until the blank line; the same
            // buffered stream goes to the reader, so bytes buffered past the headers are kept.
            val status = line(input); while (line(input).isNotEmpty()) { }
            if (!status.contains(" 101")) { runCatching { s.close() }; throw IOException("WebSocket: $status") }
            // State is published before the reader starts, so an onText handler may already call
            // send.
            sock = s; out = o; open = true; openedAt = System.currentTimeMillis()
            Thread({ readLoop(input) }, "live-ws").apply { isDaemon = true }.start()
        } catch (e: Exception) { runCatching { socket.close() }; throw e }
    }

    private fun line(i: java.io.InputStream): String { val b = StringBuilder(); while (true) { val c = i.read(); if (c < 0) throw java.io.EOFException(); if (c == '\n'.code) break; if (c != '\r'.code) b.append(c.toChar()) }; return b.toString() }

    private fun readFully(i: java.io.InputStream, n: Int): ByteArray { val b = ByteArray(n); var off = 0; while (off < n) { val r = i.read(b, off, n - off); if (r < 0) throw java.io.EOFException(); off += r }; return b }

    private fun readLoop(`in`: java.io.InputStream) {
        // Without a close frame, stream end reports 1006 with reason "eof", and an exception
        // reports 1006 with the exception's class and message.
        val msg = ByteArrayOutputStream(); var closeCode = 1006; var closeReason = "eof"
        try { while (true) {
            val b0 = `in`.read(); if (b0 < 0) break; val b1 = `in`.read(); if (b1 < 0) break
            // In b0, the top bit is FIN and the low nibble is the opcode. In b1, the top bit flags
            // a mask and the low 7 bits give the length, where 126 or 127 means the length follows
            // in 2 or 8 bytes. For example, 126 followed by 0x01 0x2C means 300.
            val fin = (b0 and 0x80) != 0; val op = b0 and 0x0f; var len = (b1 and 0x7f).toLong()
            if (len == 126L) len = readFully(`in`, 2).let { ((it[0].toInt() and 0xff) shl 8) or (it[1].toInt() and 0xff) }.toLong()
            else if (len == 127L) len = readFully(`in`, 8).fold(0L) { a, v -> (a shl 8) or (v.toLong() and 0xff) }
            val mask = if ((b1 and 0x80) != 0) readFully(`in`, 4) else null
            val data = readFully(`in`, len.toInt())
            // Unmasks each payload byte by XOR with mask byte i % 4.
            mask?.let { for (i in data.indices) data[i] = (data[i].toInt() xor it[i % 4].toInt()).toByte() }
            when (op) {
                // Continuation and binary frames go into the same buffer, and on FIN the whole
                // message is decoded as UTF-8. Handler exceptions are swallowed so the loop keeps
                // reading.
                0x1, 0x0, 0x2 -> { msg.write(data); if (fin) { val t = msg.toString("UTF-8"); msg.reset(); runCatching { onText(t) } } }
                // The close code is the first two payload bytes read big-endian, or 1005 when
                // absent. Only those code bytes are echoed back before the loop stops.
                0x8 -> { closeCode = if (data.size >= 2) ((data[0].toInt() and 0xff) shl 8) or (data[1].toInt() and 0xff) else 1005
                    closeReason = if (data.size > 2) String(data, 2, data.size - 2) else ""; frame(8, data.copyOfRange(0, minOf(2, data.size))); break }
                // A ping is answered with a pong carrying the same payload; pongs and other
                // opcodes are ignored.
                0x9 -> frame(0xA, data)
            } }
        } catch (e: Exception) { closeReason = "${e.javaClass.simpleName}: ${e.message ?: ""}" }
        // Runs once per reader thread, whichever way the loop ended.
        open = false; runCatching { sock?.close() }; onClose(closeCode, closeReason)
    }

    /**
     * Returns false when the session is not open or the write fails.
     */
    fun send(text: String) = frame(0x1, text.toByteArray())

    /**
     * Sends one unfragmented frame, FIN always set, built fully in memory and written at once. For
     * example, a 300-byte payload gets the header bytes 0x81, 0xFE, 0x01, 0x2C, then four mask
     * bytes.
     */
    @Synchronized private fun frame(op: Int, data: ByteArray): Boolean {
        // Close frames pass even when open is false, so a close can still be written.
        val o = out ?: return false; if (!open && op != 8) return false
        return try {
            val h = ByteArrayOutputStream(14); h.write(0x80 or op)
            val len = data.size
            when { len < 126 -> h.write(0x80 or len); len < 65536 -> { h.write(0x80 or 126); h.write((len ushr 8) and 0xff); h.write(len and 0xff) }
                else -> { h.write(0x80 or 127); for (i in 7 downTo 0) h.write(((len.toLong() ushr (8 * i)) and 0xff).toInt()) } }
            val mk = ByteArray(4).also { rnd.nextBytes(it) }; h.write(mk)
            val masked = ByteArray(len) { i -> (data[i].toInt() xor mk[i % 4].toInt()).toByte() }; h.write(masked)
            o.write(h.toByteArray()); o.flush(); true
        } catch (_: Exception) { false }
    }

    /**
     * Sends code 1000 as bytes 0x03 0xE8 and closes the socket without waiting for the reply; the
     * reader then ends and calls onClose.
     */
    fun close() { if (open) frame(8, byteArrayOf((1000 ushr 8).toByte(), (1000 and 0xff).toByte())); open = false; runCatching { sock?.close() } }

    companion object {
        const val HOST = "generativelanguage.googleapis.com"
        /** Minimum interval between two prewarms. */
        const val WARM_EVERY_MS = 240_000L
        /** The last warm-handshake wall time this process measured (-1 = no sample yet). */
        @Volatile var warmMs = -1L; private set
        /**
         * Time of the last warm start; 0 means never warmed or the last warm failed.
         */
        @Volatile private var warmedAt = 0L

        /** Warm when never warmed, when the window passed, or when the clock moved backwards. */
        fun warmDue(now: Long, last: Long): Boolean =
            last == 0L || now - last >= WARM_EVERY_MS || now < last

        /** Best-effort DNS lookup and TLS handshake to [HOST] on a background thread, at most once per
         * [WARM_EVERY_MS]; [also] runs afterwards whether the warm succeeded or not. */
        fun prewarm(why: String, also: (() -> Unit)? = null) {
            // Checking and setting under one lock means concurrent callers within the window start
            // only one thread. With last at 1_000_000, a now of 1_200_000 is skipped and 1_240_000
            // warms.
            val now = System.currentTimeMillis()
            synchronized(this) {
                if (!warmDue(now, warmedAt)) return
                warmedAt = now
            }
            Thread({
                runCatching { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) }
                val t0 = System.currentTimeMillis()
                try {
                    // Name resolution is included in the timed span that warmMs reports.
                    java.net.InetAddress.getAllByName(HOST)
                    val socket = Socket(); runCatching { socket.tcpNoDelay = true }
                    socket.connect(java.net.InetSocketAddress(HOST, 443), 8000)
                    val s = (javax.net.ssl.SSLSocketFactory.getDefault() as javax.net.ssl.SSLSocketFactory)
                        .createSocket(socket, HOST, 443, true) as javax.net.ssl.SSLSocket
                    // An 8-second read timeout bounds the handshake, so the thread cannot hang.
                    s.soTimeout = 8000
                    try {
                        s.startHandshake()
                        if (!javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify(HOST, s.session))
                            throw javax.net.ssl.SSLPeerUnverifiedException("certificate does not match $HOST")
                    } finally { runCatching { s.close() } }
                    // Set only on success, from before the DNS lookup to after verification.
                    warmMs = System.currentTimeMillis() - t0
                    runCatching { LiveService.note("live prewarm ($why): DNS + TLS ready in ${warmMs} ms") }
                } catch (e: Throwable) {
                    warmedAt = 0L   // a failed warm lets the next call retry right away
                    runCatching { LiveService.note("live prewarm ($why) failed: ${e.javaClass.simpleName}") }
                }
                // Runs after success or failure, and its exceptions are swallowed.
                runCatching { also?.invoke() }
            }, "live-prewarm").apply { isDaemon = true }.start()
        }
    }
}
