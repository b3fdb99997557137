package com.privarix.app.lightning.live

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import com.privarix.app.BuildConfig
import java.io.BufferedInputStream
import java.io.DataInputStream

/**
 * Receives the echo reference from the screen reader over Binder.
 *
 * Trust: the calling uid must own the package [READER] and that package's
 * signing certificate must match ours.
 *
 * Transaction [TX_ATTACH] (interface [DESCRIPTOR]): int32 protocol, then a
 * nullable ParcelFileDescriptor for the PCM pipe. The reply is the int
 * verdict from [answer].
 */
class ReaderRefService : Service() {

    private val binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != TX_ATTACH) return super.onTransact(code, data, reply, flags)
            val uid = Binder.getCallingUid()
            val valid = try {
                data.enforceInterface(DESCRIPTOR); true
            } catch (e: Exception) { false }
            val ok = valid && trusted(uid)
            // An untrusted caller gets proto 0 and nothing more is read from its parcel, so no
            // descriptor it sent is ever unparceled.
            val proto = if (ok) data.readInt() else 0
            // The int before the descriptor is the nullable-parcelable flag: zero means no
            // descriptor follows.
            val pfd = if (ok && data.readInt() != 0)
                ParcelFileDescriptor.CREATOR.createFromParcel(data) else null
            // The volatile sink is read once so the null check and the call see the same consumer.
            val s = sink
            // A sink that throws counts as not taken, so the descriptor is closed below rather
            // than leaked.
            val taken = pfd != null && s != null && (try { s(pfd, proto) } catch (e: Exception) { false })
            if (!taken) try { pfd?.close() } catch (e: Exception) { }  // don't strand a pipe fd
            val verdict = answer(ok, pfd != null, taken)
            val verdictStr = when (verdict) { 1 -> "connected (pipe)"; 0 -> "not taken (Live not listening)"; else -> "REFUSED (not the screen reader / other key)" }
            val line = "live aec: reader attach uid=$uid proto=$proto -> $verdictStr"
            log?.invoke(line); Log.i(TAG, line)
            // The reply is written even on refusal; writeNoException comes first so the caller can
            // check for an exception before reading the verdict.
            reply?.writeNoException(); reply?.writeInt(verdict)
            return true
        }
    }

    /**
     * Any lookup failure, such as READER not being installed, counts as untrusted.
     */
    private fun trusted(uid: Int): Boolean = try {
        val names = packageManager.getPackagesForUid(uid)
        // getPackagesForUid may return null, and a shared uid can list several packages; READER
        // only has to be among them.
        READER in (names ?: emptyArray()) &&
            packageManager.checkSignatures(packageName, READER) ==
            PackageManager.SIGNATURE_MATCH
    } catch (e: Exception) { false }

    override fun onBind(intent: Intent?): IBinder = binder
    override fun onCreate() { super.onCreate(); Log.i(TAG, "service up") }
    override fun onDestroy() { Log.i(TAG, "service down"); super.onDestroy() }

    // Debug builds only: with the "selftest" extra, install a sink that just
    // drains whatever pipe arrives and logs how many audio chunks it read.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A selftest sink is installed only when no sink is set, so it never replaces an existing
        // consumer.
        if (BuildConfig.DEBUG && intent?.getBooleanExtra("selftest", false) == true && sink == null) {
            val chain = ReaderAec.Chain()
            sink = { pfd, proto ->
                Log.i(TAG, "selftest: pipe taken (proto $proto)")
                Thread({
                    var n = 0
                    readFrames(DataInputStream(BufferedInputStream(ParcelFileDescriptor.AutoCloseInputStream(pfd), 16384)), chain) {
                        // elapsedRealtime is in milliseconds; times 16 gives 16 kHz sample units.
                        n++; if (n % 20 == 1) Log.i(TAG, "selftest: $n audio chunks, ref ${chain.ref.active(SystemClock.elapsedRealtime() * 16)}") }
                    Log.i(TAG, "selftest: pipe closed after $n audio chunks")
                }, "reader-selftest").start()
                true
            }
            Log.i(TAG, "selftest sink on")
        }
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION = "com.privarix.app.READER_REF"
        const val DESCRIPTOR = "fmd.reader.ref.v1"
        const val TX_ATTACH = 1
        const val READER = "com.futuremagic.screenreader"

        /**
         * Consumer for an attached pipe. Returns true if it took ownership of
         * the pfd; otherwise the service closes it.
         */
        @Volatile var sink: ((ParcelFileDescriptor, proto: Int) -> Boolean)? = null
        @Volatile var log: ((String) -> Unit)? = null

        private const val TAG = "FmdReaderRef"

        // -1 = untrusted caller, 1 = pipe present and taken, 0 = otherwise.
        fun answer(trusted: Boolean, hasPipe: Boolean, taken: Boolean): Int =
            if (!trusted) -1 else if (hasPipe && taken) 1 else 0
    }
}
