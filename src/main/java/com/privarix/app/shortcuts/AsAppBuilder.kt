package com.privarix.app.shortcuts

import com.android.apksig.ApkSigner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Patches a stub template APK into a per-rule variant app
 * (different applicationId + label + versionCode).
 *
 * Works directly on the binary AndroidManifest.xml (AXML): rebuilds the
 * string pool with the replaced strings and rewrites the fixed versionCode
 * dword. Needs no aapt/apktool.
 */
object AsAppBuilder {

    const val TEMPLATE_PKG = "com.privarix.sr.tmpl"
    const val TEMPLATE_LABEL = "FMD_LABEL_PLACEHOLDER_0000"
    const val TEMPLATE_VERSION = 987654321
    const val MAX_LABEL = 60
    // Variant applicationId prefix; pkgFor appends the id in base 36
    const val PKG_PREFIX = "com.privarix.sr.r"

    fun pkgFor(id: Long): String = PKG_PREFIX + java.lang.Long.toString(id, 36)

    /** Replace whole UTF-16 strings in an AXML blob; lengths may differ freely. */
    fun replaceStrings(axml: ByteArray, repl: Map<String, String>): ByteArray {
        // Expects an XML chunk (type 3) whose first chunk, at offset 8, is the string pool (type
        // 1); the pool header fields read below end at 36.
        require(axml.size >= 36 && leShort(axml, 0) == 3 && leShort(axml, 8) == 1) { "bad AXML" }
        val hdr = leShort(axml, 10)
        val oldSp = leInt(axml, 12)
        val count = leInt(axml, 16)
        val styles = leInt(axml, 20)
        val flags = leInt(axml, 24)
        val stringsStart = leInt(axml, 28)
        // Only UTF-16 (flag 0x100 clear), unsorted pools without styles are handled, so each
        // string is a u16 length, UTF-16 chars and a zero terminator.
        require(styles == 0 && (flags and 0x100) == 0 && (flags and 1) == 0) { "unsupported string pool" }
        // The offset table follows the pool header; offsets are relative to stringsStart, which is
        // relative to the pool chunk start at 8.
        val offs = IntArray(count) { leInt(axml, hdr + 8 + it * 4) }
        val old = Array(count) { i ->
            val at = stringsStart + 8 + offs[i]; val n = leShort(axml, at)
            CharArray(n) { c -> leShort(axml, at + 2 + c * 2).toChar() }.concatToString()
        }
        // Every key must already be a whole string of the template, so a stale template fails here
        // instead of yielding an unpatched variant.
        repl.keys.forEach { k ->
            require(old.any { it == k }) { "template missing \"$k\"; have=" + old.toList() }
        }
        val nw = old.map { repl[it] ?: it }
        val newOff = IntArray(count)
        val body = ByteArrayOutputStream()
        for (i in 0 until count) { newOff[i] = body.size()
            val s = nw[i]; putShort(body, s.length); for (c in s) putShort(body, c.code); putShort(body, 0) }
        // Chunk sizes must stay multiples of 4.
        while (body.size() % 4 != 0) body.write(0)
        val bodyB = body.toByteArray()
        // Strings follow the chunk header and the offset table directly
        val newStringsStart = hdr + count * 4
        val newSp = newStringsStart + bodyB.size
        // Everything after the old pool chunk is copied unchanged; it references strings by index,
        // and indices keep their order.
        val rest = axml.copyOfRange(oldSp + 8, axml.size)
        val out = ByteArray(8 + newSp + rest.size)
        // The file chunk size at 4 covers the whole output.
        putShortA(out, 0, 3); putShortA(out, 2, 8); putIntA(out, 4, out.size)
        putShortA(out, 8, 1); putShortA(out, 10, hdr); putIntA(out, 12, newSp)
        // Style count and styles start are written as 0, matching the styles == 0 check.
        putIntA(out, 16, count); putIntA(out, 20, 0); putIntA(out, 24, flags); putIntA(out, 28, newStringsStart); putIntA(out, 32, 0)
        for (i in 0 until count) putIntA(out, hdr + 8 + i * 4, newOff[i])
        System.arraycopy(bodyB, 0, out, newStringsStart + 8, bodyB.size)
        System.arraycopy(rest, 0, out, 8 + newSp, rest.size)
        return out
    }

    /** Replace the only occurrence of a little-endian int32 (versionCode). */
    fun replaceInt(data: ByteArray, from: Int, to: Int): ByteArray {
        // E.g. 987654321 = 0x3ADE68B1 is searched as bytes B1 68 DE 3A.
        val f0 = from and 0xff; val f1 = (from ushr 8) and 0xff
        val f2 = (from ushr 16) and 0xff; val f3 = (from ushr 24) and 0xff
        var at = -1
        for (i in 0..data.size - 4) {
            if ((data[i].toInt() and 0xff) == f0 && (data[i + 1].toInt() and 0xff) == f1 &&
                (data[i + 2].toInt() and 0xff) == f2 && (data[i + 3].toInt() and 0xff) == f3) {
                // A second match would make the patch ambiguous, so it is refused.
                require(at < 0) { "versionCode appears more than once" }; at = i
            }
        }
        require(at >= 0) { "versionCode $from not in template" }
        val nf0 = to and 0xff; val nf1 = (to ushr 8) and 0xff
        val nf2 = (to ushr 16) and 0xff; val nf3 = (to ushr 24) and 0xff
        val out = data.copyOf()
        out[at] = nf0.toByte(); out[at + 1] = nf1.toByte(); out[at + 2] = nf2.toByte(); out[at + 3] = nf3.toByte()
        return out
    }

    /**
     * Return the patched (unsigned) APK bytes for a variant.
     * Entries keep their original order and compression method; only the
     * patched manifest is written as STORED (uncompressed).
     */
    fun patchApk(template: ByteArray, pkg: String, label: String, versionCode: Int): ByteArray {
        // One character more than PKG_PREFIX requires at least one id digit.
        require(pkg.startsWith(PKG_PREFIX) && pkg.length in PKG_PREFIX.length + 1..MAX_LABEL) { "bad pkg" }
        // The label is single-line and at most MAX_LABEL characters.
        val clean = label.trim().replace('\n', ' ').replace('\r', ' ').take(MAX_LABEL)
        require(clean.isNotBlank()) { "bad label" }
        require(versionCode in 1..1_000_000_000) { "bad version" }
        // Read entries in their original order.
        val entries = LinkedHashMap<String, Pair<ByteArray, Int>>() // name -> (data, originalMethod)
        ZipInputStream(template.inputStream()).use { zin ->
            while (true) { val e = zin.nextEntry ?: break; entries[e.name] = zin.readBytes() to e.method; zin.closeEntry() }
        }
        val mfEntry = entries["AndroidManifest.xml"] ?: error("no manifest")
        val mf = mfEntry.first
        val newMf = replaceInt(replaceStrings(mf, mapOf(TEMPLATE_PKG to pkg, TEMPLATE_LABEL to clean)), TEMPLATE_VERSION, versionCode)
        // 0 is ZipEntry.STORED.
        entries["AndroidManifest.xml"] = newMf to 0 // force STORED
        val bout = ByteArrayOutputStream()
        ZipOutputStream(bout).use { zout ->
            for ((name, dm) in entries) {
                val (data, method) = dm
                val e = ZipEntry(name)
                e.method = method
                // ZipOutputStream needs size, compressed size and CRC before putNextEntry for
                // STORED entries, or it throws; DEFLATED entries are recompressed.
                if (method == ZipEntry.STORED) { e.size = data.size.toLong(); e.compressedSize = data.size.toLong()
                    val c = CRC32(); c.update(data); e.crc = c.value }
                zout.putNextEntry(e); zout.write(data); zout.closeEntry()
            }
        }
        return bout.toByteArray()
    }

    /** Write patched bytes to <outFile>, signed with [key]+[cert] (APK Signature v1/v2/v3). */
    fun sign(unsigned: ByteArray, key: PrivateKey,
             cert: X509Certificate, outFile: File): File {
        // The temporary input sits beside outFile and is deleted even if signing fails.
        val tmp = File(outFile.parentFile, outFile.name + ".u")
        tmp.writeBytes(unsigned)
        try {
            // apksig uses the signer name for the v1 signature file names.
            val cfg = ApkSigner.SignerConfig.Builder("FMD", key, listOf(cert)).build()
            ApkSigner.Builder(listOf(cfg))
                .setInputApk(tmp).setOutputApk(outFile)
                .setV1SigningEnabled(true).setV2SigningEnabled(true)
                .setV3SigningEnabled(true).setV4SigningEnabled(false)
                .setMinSdkVersion(24).build().sign()
        } finally { tmp.delete() }
        return outFile
    }

    // ---- little-endian helpers ----
    private fun leShort(a: ByteArray, i: Int) = (a[i].toInt() and 0xff) or ((a[i + 1].toInt() and 0xff) shl 8)
    private fun leInt(a: ByteArray, i: Int) = leShort(a, i) or (leShort(a, i + 2) shl 16)
    private fun putShort(o: ByteArrayOutputStream, v: Int) { o.write(v and 0xff); o.write((v ushr 8) and 0xff) }
    private fun putShortA(a: ByteArray, i: Int, v: Int) { a[i] = (v and 0xff).toByte(); a[i + 1] = ((v ushr 8) and 0xff).toByte() }
    private fun putIntA(a: ByteArray, i: Int, v: Int) { putShortA(a, i, v); putShortA(a, i + 2, v ushr 16) }
}
