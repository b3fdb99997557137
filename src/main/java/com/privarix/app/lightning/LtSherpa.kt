package com.privarix.app.lightning

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * Install state of the offline sherpa-onnx voice: the native library taken out of the release
 * AAR for this phone's ABI, and each Piper model with the shared espeak-ng-data set, all under
 * filesDir/sherpa and checked by size and SHA-256 against [LtSherpaCatalog].
 */
object LtSherpa {

    private fun root(c: Context) = File(c.filesDir, "sherpa")
    private fun libFile(c: Context) = File(root(c), "lib/libsherpa-onnx-jni.so")
    private fun modelDir(c: Context, m: LtSherpaCatalog.Model) = File(root(c), m.id)

    /** The library build for this phone's CPU, or null when none is published for it. */
    fun libSpec(): LtSherpaCatalog.Lib? = LtSherpaCatalog.lib(Build.SUPPORTED_ABIS.toList())

    fun libInstalled(c: Context): Boolean {
        val lib = libSpec() ?: return false
        return libFile(c).length() == lib.size
    }

    /** The files a model needs: its own, then the shared phonemizer data. */
    private fun files(c: Context, m: LtSherpaCatalog.Model): List<Pair<LtSherpaCatalog.F, File>> =
        m.files.map { it to File(modelDir(c, m), it.path) } +
            LtSherpaCatalog.ESPEAK_DATA.map { it to File(root(c), it.path) }

    fun modelInstalled(c: Context, m: LtSherpaCatalog.Model): Boolean =
        files(c, m).all { (f, file) -> file.length() == f.size }

    /** Bytes still to download for [m]. */
    fun needBytes(c: Context, m: LtSherpaCatalog.Model): Long =
        files(c, m).filter { (f, file) -> file.length() != f.size }.sumOf { it.first.size }

    /** The installed model for a language, or null. */
    fun modelFor(c: Context, lang: String): LtSherpaCatalog.Model? =
        LtSherpaCatalog.MODELS.firstOrNull { it.lang == LtMicCue.langKey(lang) && modelInstalled(c, it) }

    /** Deletes the model's own files; the shared phonemizer data stays for the other model. */
    fun deleteModel(c: Context, m: LtSherpaCatalog.Model) {
        modelDir(c, m).deleteRecursively()
    }

    /** Downloads what [m] still lacks; [progress] gets (done, total) bytes, [cancel] stops it. */
    fun fetchModel(c: Context, m: LtSherpaCatalog.Model, progress: (Long, Long) -> Unit, cancel: () -> Boolean) {
        val missing = files(c, m).filter { (f, file) -> file.length() != f.size }
        val total = missing.sumOf { it.first.size }
        var done = 0L
        for ((f, file) in missing) {
            download(f.url, file, f.size, f.sha256, cancel) { n -> done += n; progress(done, total) }
        }
    }

    /** Downloads the release AAR and installs the library of this phone's ABI from it. */
    fun fetchLib(c: Context, progress: (Long, Long) -> Unit, cancel: () -> Boolean) {
        val lib = libSpec() ?: throw IOException("no library for ${Build.SUPPORTED_ABIS.joinToString()}")
        val aar = File(c.cacheDir, "sherpa-onnx-${LtSherpaCatalog.VERSION}.aar")
        var done = 0L
        try {
            download(LtSherpaCatalog.AAR_URL, aar, LtSherpaCatalog.AAR_SIZE, LtSherpaCatalog.AAR_SHA256, cancel) { n ->
                done += n; progress(done, LtSherpaCatalog.AAR_SIZE)
            }
            ZipFile(aar).use { zip ->
                val e = zip.getEntry(lib.entry) ?: throw IOException("${lib.entry} not in the AAR")
                zip.getInputStream(e).use { save(it, libFile(c), lib.size, lib.sha256, cancel) {} }
            }
        } finally {
            aar.delete()
        }
    }

    private fun download(url: String, dest: File, size: Long, sha256: String, cancel: () -> Boolean, step: (Long) -> Unit) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.instanceFollowRedirects = true
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            conn.inputStream.use { save(it, dest, size, sha256, cancel, step) }
        } finally {
            conn.disconnect()
        }
    }

    /** Copies [input] to [dest] through a part file; the size and digest must match. */
    private fun save(input: InputStream, dest: File, size: Long, sha256: String, cancel: () -> Boolean, step: (Long) -> Unit) {
        dest.parentFile?.mkdirs()
        val part = File(dest.path + ".part")
        val md = MessageDigest.getInstance("SHA-256")
        var n = 0L
        try {
            part.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    if (cancel()) throw IOException("cancelled")
                    val r = input.read(buf)
                    if (r < 0) break
                    out.write(buf, 0, r); md.update(buf, 0, r); n += r
                    step(r.toLong())
                }
            }
            val hex = md.digest().joinToString("") { "%02x".format(it) }
            if (n != size || hex != sha256) throw IOException("${dest.name}: size or checksum mismatch")
            if (!part.renameTo(dest)) throw IOException("${dest.name}: cannot be saved")
        } finally {
            part.delete()
        }
    }
}
