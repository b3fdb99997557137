/*
 * Turns Android system broadcasts (battery, screen, headset, Bluetooth links, phone state) and
 * Wi‑Fi network callbacks into system-event triggers, each passed with a string map to
 * RuleDispatcher.dispatchSystem. start registers one receiver and a Wi‑Fi NetworkCallback on the
 * application context; stop unregisters both and resets the battery tracking. A second start
 * without a stop does nothing. Transitions are found by comparing each event with fields that
 * remember the last battery percentage, plug state, call state, SSID and foreground app.
 * Foreground-app changes come in through onForegroundApp, which callers invoke directly.
 */
package com.privarix.app.engine

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import com.privarix.app.data.model.GestureType
import com.privarix.app.util.RuleDispatcher

object SystemTriggers {

    private const val TAG = "SysTriggers"

    /**
     * The context the receiver was registered on. Null means not started; start uses it as its
     * guard, and stop unregisters from it.
     */
    @Volatile private var registered: Context? = null

    // ── state tracked across broadcasts ─────────────────────────────────────
    private var lastLevel = -1
    /**
     * Null until the first battery broadcast, so the first reading only sets the value and fires
     * no charging event.
     */
    private var lastPlugged: Int? = null
    // 0 = idle, 1 = ringing, 2 = off-hook
    private var callState = 0
    /**
     * Keeps the last non-blank incoming number and is not cleared at idle, so later call events
     * with no number extra reuse it.
     */
    private var callNumber = ""
    /**
     * Set at OFFHOOK; at IDLE it separates a missed call from an ended one.
     */
    private var callAnswered = false
    /**
     * Remembered so the disconnect event can report the SSID of the network just lost.
     */
    private var lastSsid: String = ""
    /**
     * The last accepted foreground package, used to name the app in SYS_APP_CLOSED and to drop
     * repeats.
     */
    private var lastApp: String? = null
    private var netCb: ConnectivityManager.NetworkCallback? = null

    // Packages never treated as "user-opened apps"
    private val IGNORED = setOf(
        "com.android.systemui", "android"
    )

    /** The phone number of the call currently RINGING, or null. */
    fun ringingCaller(): String? =
        if (callState == 1) callNumber else null

    // ── internal fire ───────────────────────────────────────────────────────
    /** Route a system-event trigger through RuleDispatcher. */
    private fun fire(c: Context, t: GestureType, v: Map<String, String> = emptyMap()) {
        RuleDispatcher.dispatchSystem(c, t, v)
    }

    // ── broadcast receiver (handles everything except WiFi) ─────────────────
    private val receiver = object : BroadcastReceiver() {
        // isInitialStickyBroadcast is passed on so handle can ignore the headset state replayed at
        // registration.
        override fun onReceive(c: Context, i: Intent) {
            // Never let a receiver throw.
            try { handle(c, i, isInitialStickyBroadcast) }
            catch (e: Exception) { Log.w(TAG, "event ${i.action} failed: ${e.message}") }
        }
    }

    private fun handle(c: Context, i: Intent, sticky: Boolean) {
        when (i.action) {
            Intent.ACTION_BATTERY_CHANGED -> {
                val lvl = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                // Example: level 37 on scale 50 gives 74. A missing level or a zero scale gives
                // -1.
                val pct = if (lvl >= 0 && scale > 0) lvl * 100 / scale else -1
                if (pct != lastLevel) {
                    // No event on the first reading (lastLevel -1) or an unreadable one. A change
                    // from 74 to 73 fires level 73 with prevLevel 74, so every one-point step
                    // fires.
                    if (lastLevel >= 0 && pct >= 0)
                        fire(c, GestureType.SYS_BATTERY_LEVEL, mapOf("level" to "$pct", "prevLevel" to "$lastLevel"))
                    lastLevel = pct
                }
                val plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                val was = lastPlugged; lastPlugged = plugged
                // Fires only when charging turns on or off. A change from 0 to USB fires started,
                // but a change from AC to USB does not, because both values are nonzero.
                if (was != null && (was != 0) != (plugged != 0)) {
                    // On a stopped event plugged is 0, so the source always falls through to
                    // "WIRED".
                    val src = when (plugged) {
                        BatteryManager.BATTERY_PLUGGED_WIRELESS -> "WIRELESS"
                        BatteryManager.BATTERY_PLUGGED_AC,
                        BatteryManager.BATTERY_PLUGGED_USB -> "WIRED"
                        else -> "WIRED"
                    }
                    fire(c, if (plugged != 0) GestureType.SYS_CHARGING_STARTED else GestureType.SYS_CHARGING_STOPPED,
                        mapOf("source" to src))
                }
            }
            Intent.ACTION_SCREEN_ON -> fire(c, GestureType.SYS_SCREEN_ON)
            Intent.ACTION_SCREEN_OFF -> fire(c, GestureType.SYS_SCREEN_OFF)
            Intent.ACTION_USER_PRESENT -> fire(c, GestureType.SYS_SCREEN_UNLOCKED)
            Intent.ACTION_HEADSET_PLUG -> {
                // Never replay a stale sticky plug state at registration.
                if (sticky) return
                // State 1 means plugged. Any other value, or a missing one, counts as unplugged.
                fire(c, if (i.getIntExtra("state", 0) == 1) GestureType.SYS_HEADPHONES_PLUGGED
                        else GestureType.SYS_HEADPHONES_UNPLUGGED)
            }
            BluetoothDevice.ACTION_ACL_CONNECTED,
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                val dev = if (Build.VERSION.SDK_INT >= 33)
                    i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                else @Suppress("DEPRECATION") i.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // Reading the address or name may throw SecurityException without Bluetooth
                // permission; either then becomes an empty string.
                val addr = try { dev?.address ?: "" } catch (_: SecurityException) { "" }
                val name = try { dev?.name ?: "" } catch (_: SecurityException) { "" }
                fire(c, if (i.action == BluetoothDevice.ACTION_ACL_CONNECTED)
                        GestureType.SYS_BT_CONNECTED else GestureType.SYS_BT_DISCONNECTED,
                    mapOf("btAddress" to addr, "text" to name))
            }
            TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
                val state = i.getStringExtra(TelephonyManager.EXTRA_STATE)
                val num = i.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                // A blank or missing number leaves the stored one in place.
                if (!num.isNullOrBlank()) callNumber = num
                when (state) {
                    TelephonyManager.EXTRA_STATE_RINGING -> {
                        // Only the first RINGING broadcast of a call resets callAnswered; repeated
                        // RINGING broadcasts keep the current state.
                        if (callState != 1) {
                            callAnswered = false
                            callState = 1
                        }
                        // Only react once the incoming number is present.
                        if (num != null) {
                            // Runs for every RINGING broadcast that carries the number extra, so
                            // one call can fire SYS_CALL_INCOMING more than once.
                            LastEvents.put(c, "caller" to callNumber)
                            fire(c, GestureType.SYS_CALL_INCOMING, mapOf("number" to callNumber))
                        }
                    }
                    TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                        callAnswered = true
                        callState = 2
                    }
                    TelephonyManager.EXTRA_STATE_IDLE -> {
                        // RINGING then IDLE with no OFFHOOK gives missed. OFFHOOK then IDLE gives
                        // ended. IDLE while already idle fires nothing.
                        val was = callState
                        callState = 0
                        if (was == 1 && !callAnswered)
                            fire(c, GestureType.SYS_CALL_MISSED, mapOf("number" to callNumber))
                        else if (was != 0)
                            fire(c, GestureType.SYS_CALL_ENDED, mapOf("number" to callNumber))
                        callAnswered = false
                    }
                }
            }
        }
    }

    // ── lifecycle ───────────────────────────────────────────────────────────
    @Synchronized
    fun start(context: Context) {
        // Both registrations use the application context, so stop unregisters from the same
        // context that start registered on.
        val c = context.applicationContext
        if (registered != null) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_HEADSET_PLUG)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // Android 13 and later takes an export flag here; exported lets broadcasts sent from
            // outside the app be delivered.
            c.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else
            c.registerReceiver(receiver, filter)
        // Set only after registerReceiver returns. If registration throws, the object stays
        // unstarted.
        registered = c
        startWifi(c)
    }

    @Synchronized
    fun stop() {
        val c = registered ?: return
        // Errors are swallowed so stop always clears its state, even if the receiver was already
        // gone.
        try { c.unregisterReceiver(receiver) } catch (_: Exception) {}
        netCb?.let { try { c.getSystemService(ConnectivityManager::class.java)!!
            .unregisterNetworkCallback(it) } catch (_: Exception) {} }
        netCb = null
        registered = null
        // Reset so that after a restart the next battery reading is treated as the first one
        // again.
        lastLevel = -1
        lastPlugged = null
    }

    // ── WiFi connect / disconnect via NetworkCallback ───────────────────────
    private fun startWifi(c: Context) {
        // Without a ConnectivityManager, no Wi‑Fi events are produced; the receiver still works.
        val cm = c.getSystemService(ConnectivityManager::class.java) ?: return
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        // The main-looper handler carries the delayed connect work, so onLost can cancel it on the
        // same queue.
        val h = Handler(Looper.getMainLooper())
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Wait briefly before reading the SSID and firing.
                h.postDelayed({
                    lastSsid = MagicValues.wifiSsid(c)
                    fire(c, GestureType.SYS_WIFI_CONNECTED, mapOf("ssid" to lastSsid))
                }, 1500)
            }
            override fun onLost(network: Network) {
                // Clears every pending post on this handler, which here can only be delayed
                // connect events.
                h.removeCallbacksAndMessages(null)
                fire(c, GestureType.SYS_WIFI_DISCONNECTED, mapOf("ssid" to lastSsid))
            }
        }
        try {
            cm.registerNetworkCallback(req, cb)
            // Stored only when registration succeeds, so stop unregisters only a callback that was
            // registered.
            netCb = cb
        } catch (e: Exception) { Log.w(TAG, "wifi callback: ${e.message}") }
    }

    // ── app opened / closed ─────────────────────────────────────────────────
    /** Called on every foreground-app change. Fires SYS_APP_CLOSED for the
     *  previous app and SYS_APP_LAUNCHED for the new one. {app} = package name. */
    fun onForegroundApp(c: Context, pkg: String) {
        // This app's own package, ignored packages and repeats are dropped without updating
        // lastApp. So A, then this app, then B closes A and launches B.
        if (pkg == c.packageName || pkg in IGNORED || pkg == lastApp) return
        val previous = lastApp
        lastApp = pkg
        if (previous != null)
            fire(c, GestureType.SYS_APP_CLOSED, mapOf("app" to previous))
        fire(c, GestureType.SYS_APP_LAUNCHED, mapOf("app" to pkg))
    }
}
