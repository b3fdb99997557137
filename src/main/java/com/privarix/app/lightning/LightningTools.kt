package com.privarix.app.lightning

import android.content.Context
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.system.ShizukuShell
import com.privarix.app.util.ActionExecutor
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

class LightningTools(internal val c: Context) {

    init {
        // Make sure the bundled sound cues are loaded.
        LtSfx.ensure(c)
    }

    /** Last torch state reported by the camera service. */
    @Volatile internal var torch: Boolean? = null

    init {
        // Track torch changes; ignored when no torch exists or registration is refused.
        try {
            val cm = c.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            cm?.registerTorchCallback(object : CameraManager.TorchCallback() {
                override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                    // Stays null until the camera service first reports a change, so null means
                    // the torch state is unknown.
                    torch = enabled
                }
            }, null)
        } catch (_: Exception) {
        }
    }

    /** Delay between successive BACK presses. */
    private val BACK_GAP_MS = 350L

    @Volatile internal var lastPkg: String? = null
    @Volatile internal var lastPkgAt = 0L
    internal val resolved = ConcurrentHashMap<String, Contact>()

    @Volatile private var pending: Pending? = null
    @Volatile private var self: (suspend (LtCall) -> JsonObject)? = null

    private val prompted = ConcurrentHashMap<String, Long>()
    private val approved = ConcurrentHashMap<String, Long>()
    private val PLAIN_ROLES = setOf("TextView", "View")

    internal fun s(id: Int, vararg a: Any): String = c.getString(id, *a)
    internal fun sep(): String = c.getString(R.string.lt_sep)

    /** Route call audio to the built-in loudspeaker, or back to the default device. */
    private fun speaker(on: Boolean): JsonObject = try {
        val am = c.getSystemService(AudioManager::class.java)
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31 and later the speaker is chosen as the communication device; earlier
            // versions use the speakerphone flag.
            if (on) am.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                ?.let { am.setCommunicationDevice(it) }
            else am.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION") am.isSpeakerphoneOn = on
        }
        Lt.ok(if (on) "speakerphone on" else "speakerphone off")
    } catch (e: Exception) {
        Lt.fail("speakerphone: ${e.javaClass.simpleName}")
    }

    /** Run a GestureAction, mapping the result into tool-JSON. */
    internal suspend fun run(a: GestureAction, okText: String? = null): JsonObject {
        val res = ActionExecutor(c).runAction(a)
        // A failure keeps just the first line of the message, capped at 300 characters.
        return if (res.ok) Lt.ok(okText ?: res.message)
        else Lt.fail(res.message.lineSequence().firstOrNull()?.take(300)
            ?: res.message)
    }

    /** Normalise the on/off/toggle argument ("enable"/"on"/"true" -> ON). */
    internal fun mode(state: String): String = when (state.lowercase()) {
        "enable", "on", "true" -> "ON"
        "disable", "off", "false" -> "OFF"
        else -> "TOGGLE"
    }
    /**
     * Any unrecognised state, such as "maybe", reads as TOGGLE, matching what mode() sends with
     * the action.
     */
    internal fun done(state: String, what: String) = when (mode(state)) {
        "ON" -> s(R.string.lt_done_on, what)
        "OFF" -> s(R.string.lt_done_off, what)
        else -> s(R.string.lt_done_toggle, what)
    }
    private fun shizukuMissing(): JsonObject? =
        ShizukuShell.unavailableReason(c)?.let {
            Lt.fail(s(R.string.lt_need_shizuku, it))
        }

    /** Run a system toggle, failing early when Shizuku is unavailable. */
    private suspend fun sys(type: ActionType, state: String, label: Int): JsonObject {
        // The Shizuku check comes first so its reason is returned instead of a generic action
        // failure.
        shizukuMissing()?.let { return it }
        return run(
            GestureAction(type = type, value = mode(state)),
            done(state, s(label)),
        )
    }

    /** Press BACK [times] times with a pause in between; stops at the first failure. */
    internal suspend fun goBack(times: Int): JsonObject {
        var last: JsonObject? = null
        for (i in 1..times) {
            val a = GestureAction(ActionType.UI_GLOBAL, value = "BACK")
            val r = run(a, s(R.string.lt_done_plain))
            // Only an explicit false stops the loop; a result without "ok" counts as success and
            // the presses continue.
            if (r.get("ok")?.asBoolean == false) return r
            last = r
            // The pause comes only between presses, so three presses wait twice, 700 ms in all.
            if (i < times) delay(BACK_GAP_MS)
        }
        // With times of zero or less the loop never runs, so the result is an empty object
        // carrying only "times".
        return (last ?: JsonObject())
            .apply { addProperty("times", times) }
    }

}
