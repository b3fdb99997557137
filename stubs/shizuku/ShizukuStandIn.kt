package stubs.shizuku

import android.content.Intent
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import com.privarix.app.shizuku.IKeyEventListener
import com.privarix.app.shizuku.IKeyEventService
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku

/**
 * STAND-IN for the Shizuku app under test (Shizuku is another app, not part of this project).
 *
 * [install] hands the real Shizuku client library (rikka.shizuku.Shizuku) a server living in this
 * process: it reports a running, permitted Shizuku 13 and binds user services to a plain shell
 * ([Shell], in place of the app's KeyEventUserService process). The shell works on the Robolectric
 * device: `settings get/put/delete` read and write the real Settings tables, the `svc`/`cmd`
 * switches the system actions send write the setting each one changes (and Wi-Fi/location
 * managers), and `pm uninstall` removes the package; every command is kept in [commands]. Its key
 * reader hands the lines given to [getevent] to the app's listener, as `getevent -lqt` would.
 */
object ShizukuStandIn {

    /** The commands received, in order. */
    val commands = mutableListOf<String>()

    fun install() {
        commands.clear()
        Shizuku.onBinderReceived(Server, RuntimeEnvironment.getApplication().packageName)
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** What `getevent -lqt` prints while the app's key reader runs: its key lines go to the app. */
    fun getevent(vararg lines: String) {
        val l = checkNotNull(Shell.reader) { "the key reader is not running" }
        lines.filter { "EV_KEY" in it }.forEach(l::onKeyLine)
    }

    private object Server : IShizukuService.Stub() {
        override fun getVersion() = 13
        override fun getUid() = 2000
        override fun checkPermission(permission: String?) = 0
        override fun newProcess(cmd: Array<out String>?, env: Array<out String>?, dir: String?): IRemoteProcess? = null
        override fun getSELinuxContext() = "u:r:shell:s0"
        override fun getSystemProperty(name: String?, defaultValue: String?) = defaultValue
        override fun setSystemProperty(name: String?, value: String?) {}
        override fun addUserService(conn: IShizukuServiceConnection, options: Bundle?): Int {
            conn.connected(Shell.asBinder()); return 0
        }
        override fun removeUserService(conn: IShizukuServiceConnection?, options: Bundle?) = 0
        override fun requestPermission(requestCode: Int) {}
        override fun checkSelfPermission() = true
        override fun shouldShowRequestPermissionRationale() = false
        override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
            application.bindApplication(Bundle().apply {
                putInt("shizuku:attach-reply-uid", 2000)
                putInt("shizuku:attach-reply-version", 13)
                putString("shizuku:attach-reply-secontext", "u:r:shell:s0")
                putBoolean("shizuku:attach-reply-permission-granted", true)
                putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false)
            })
        }
        override fun exit() {}
        override fun attachUserService(binder: IBinder?, options: Bundle?) {}
        override fun dispatchPackageChanged(intent: Intent?) {}
        override fun isHidden(uid: Int) = false
        override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) {}
        override fun getFlagsForUid(uid: Int, mask: Int) = 0
        override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) {}
    }

    /** The user service: a shell for the commands the app sends. */
    private object Shell : IKeyEventService.Stub() {
        override fun destroy() {}
        override fun exit() {}
        /** The app's key listener while its getevent reader runs. */
        @Volatile var reader: IKeyEventListener? = null
        override fun isReading() = reader != null
        override fun myUid() = 2000
        override fun startReading(listener: IKeyEventListener?) = (listener != null).also { reader = listener }
        override fun stopReading() { reader = null }
        override fun exec(command: String?, timeoutMs: Int): Bundle {
            commands += command.orEmpty()
            var code = 0; val out = StringBuilder()
            for (part in split(words(command.orEmpty()))) {
                val (c, o) = run(part)
                code = c; out.append(o)
                if (c != 0) break
            }
            return Bundle().apply { putInt("code", code); putString("out", out.toString()) }
        }
    }

    // Switches and the setting each one changes.
    private val SWITCHES = mapOf(
        "svc wifi" to "global/wifi_on", "svc bluetooth" to "global/bluetooth_on",
        "cmd bluetooth_manager" to "global/bluetooth_on", "svc data" to "global/mobile_data",
        "cmd phone data" to "global/mobile_data", "cmd connectivity airplane-mode" to "global/airplane_mode_on",
    )

    private fun run(w: List<String>): Pair<Int, String> {
        val cr = app.contentResolver
        fun get(ns: String, k: String) = when (ns) {
            "system" -> Settings.System.getString(cr, k); "secure" -> Settings.Secure.getString(cr, k)
            else -> Settings.Global.getString(cr, k)
        }
        fun put(ns: String, k: String, v: String?) = when (ns) {
            "system" -> Settings.System.putString(cr, k, v); "secure" -> Settings.Secure.putString(cr, k, v)
            else -> Settings.Global.putString(cr, k, v)
        }
        val head = w.take(2).joinToString(" ")
        val head3 = w.take(3).joinToString(" ")
        return when {
            head == "settings get" && w.size == 4 -> 0 to (get(w[2], w[3]) ?: "null")
            head == "settings put" && w.size >= 5 -> { put(w[2], w[3], w.drop(4).joinToString(" ")); 0 to "" }
            head == "settings delete" && w.size == 4 -> { put(w[2], w[3], null); 0 to "Deleted 1 rows" }
            (SWITCHES[head] ?: SWITCHES[head3]) != null && w.last() in setOf("enable", "disable") -> {
                val on = w.last() == "enable"
                val (ns, k) = (SWITCHES[head] ?: SWITCHES[head3])!!.split('/')
                put(ns, k, if (on) "1" else "0")
                if (head == "svc wifi") @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java)!!.isWifiEnabled = on
                0 to ""
            }
            head3 == "cmd location set-location-enabled" -> {
                val on = w.getOrNull(3) == "true"
                put("secure", "location_mode", if (on) "3" else "0")
                shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(on)
                0 to ""
            }
            head3 == "cmd notification set_dnd" -> {
                put("global", "zen_mode", if (w.getOrNull(3) == "off") "0" else "1"); 0 to ""
            }
            head == "pm uninstall" -> {
                val pkg = w.last()
                try {
                    app.packageManager.getPackageInfo(pkg, 0)
                    shadowOf(app.packageManager).removePackage(pkg)
                    0 to "Success"
                } catch (_: Exception) { 1 to "Failure [DELETE_FAILED_INTERNAL_ERROR]" }
            }
            w.firstOrNull() in setOf("input", "am", "mkdir", "screencap") -> 0 to ""
            else -> 127 to "sh: ${w.firstOrNull()}: not found"
        }
    }

    /** Shell words: single quotes keep their text, a backslash keeps the next character. */
    private fun words(cmd: String): List<String> {
        val out = ArrayList<String>(); val w = StringBuilder(); var quoted = false; var any = false; var i = 0
        while (i < cmd.length) {
            val ch = cmd[i]
            when {
                quoted -> if (ch == '\'') quoted = false else w.append(ch)
                ch == '\'' -> { quoted = true; any = true }
                ch == '\\' && i + 1 < cmd.length -> w.append(cmd[++i])
                ch.isWhitespace() -> if (w.isNotEmpty() || any) { out += w.toString(); w.clear(); any = false }
                else -> w.append(ch)
            }
            i++
        }
        if (w.isNotEmpty() || any) out += w.toString()
        return out
    }

    /** Commands joined by `&&`. */
    private fun split(w: List<String>): List<List<String>> =
        w.joinToString("\u0000").split("\u0000&&\u0000").map { it.split('\u0000') }
}
