package com.privarix.app.lightning.live

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** LiveWs framing against a raw socket: masking, extended lengths, fragments, ping and close. */
class LiveWsTest {

    @Test
    fun framesTravelBothWaysAndCloseIsReported() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val got = LinkedBlockingQueue<Pair<Int, ByteArray>>()  // opcode, unmasked payload
            val masks = LinkedBlockingQueue<Boolean>()
            thread(isDaemon = true) {
                val s = server.accept()
                val i = DataInputStream(s.getInputStream())
                while (i.readLine().isNotEmpty()) { }
                val o = s.getOutputStream()
                o.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n\r\n".toByteArray())
                // A text message in two fragments, then a ping.
                o.write(byteArrayOf(0x01, 3) + "hel".toByteArray() + byteArrayOf(0x80.toByte(), 2) + "lo".toByteArray())
                o.write(byteArrayOf(0x89.toByte(), 2, 7, 9))
                repeat(3) {
                    val b0 = i.readUnsignedByte(); val b1 = i.readUnsignedByte()
                    masks.add(b1 and 0x80 != 0)
                    val len = when (val l = b1 and 0x7f) { 126 -> i.readUnsignedShort().toLong(); 127 -> i.readLong(); else -> l.toLong() }
                    val m = ByteArray(4).also { i.readFully(it) }
                    val d = ByteArray(len.toInt()).also { i.readFully(it) }
                    got.add((b0 and 0x0f) to ByteArray(d.size) { k -> (d[k].toInt() xor m[k % 4].toInt()).toByte() })
                }
                o.write(byteArrayOf(0x88.toByte(), 5, 0x03, 0xE9.toByte()) + "bye".toByteArray())
                o.flush(); Thread.sleep(200); s.close()
            }
            val texts = LinkedBlockingQueue<String>()
            val closed = LinkedBlockingQueue<Pair<Int, String>>()
            val ws = LiveWs("ws://127.0.0.1:${server.localPort}/ws?key=k", { texts.add(it) }, { c, r -> closed.add(c to r) })
            ws.connect()
            assertEquals("hello", texts.poll(5, TimeUnit.SECONDS))
            val long = "x".repeat(70_000)
            assertTrue(ws.send("a".repeat(300)))
            assertTrue(ws.send(long))
            val frames = List(3) { got.poll(5, TimeUnit.SECONDS)!! }
            assertTrue(frames.single { it.first == 0xA }.second.contentEquals(byteArrayOf(7, 9)))
            assertEquals(listOf("a".repeat(300), long), frames.filter { it.first == 0x1 }.map { String(it.second) }.sortedBy { it.length })
            assertTrue(masks.all { it })
            assertEquals(1001 to "bye", closed.poll(5, TimeUnit.SECONDS))
            assertTrue(!ws.open)
        }
    }
}
