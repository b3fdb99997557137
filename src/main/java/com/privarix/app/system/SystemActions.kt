package com.privarix.app.system

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.service.GestureAccessibilityService
import com.privarix.app.util.ActionOutcome
import com.privarix.app.util.L10n
import kotlinx.coroutines.delay

/**
 * System-category actions executed through Shizuku, with command fallbacks
 * driven per action mode.
 *
 * Every write is **verified by reading the value back**. No "sent successfully"
 * claims without confirmation.
 *
 * If the command is rejected or the value does not settle, the returned message
 * says so and names the exact command.
 */
object SystemActions {

    // Mode tokens.
    const val MODE_ON = "ON"
    const val MODE_OFF = "OFF"
    const val MODE_TOGGLE = "TOGGLE"
    /** Brightness level mode token. */
    const val MODE_LEVEL = "LEVEL"
    /** Screen brightness mode tokens. */
    const val MODE_AUTO_ON = "AUTO_ON"
    const val MODE_AUTO_OFF = "AUTO_OFF"

    private const val AP_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED"
    private const val AP_DISABLED = 11
    private const val AP_ENABLED = 13

    private val FAIL_OUTPUT = Regex(
        "(?i)(unknown command|exception|error|failed|not found|inaccessible|denied|usage:)",
    )

    private fun localString(c: Context, resId: Int, vararg args: Any): String =
        L10n.str(c, resId, *args)

    /** Stored mode, or the type's default when the action has none. */
    fun modeOf(a: GestureAction): String =
        a.mode ?: if (a.type == ActionType.SYS_BRIGHTNESS) MODE_LEVEL else MODE_TOGGLE

    /** Entry point — dispatches on [GestureAction.type]. */
    suspend fun run(c: Context, a: GestureAction): ActionOutcome {
        // Checked before any read, so without Shizuku no shell command is attempted.
        ShizukuShell.unavailableReason(c)?.let { return ActionOutcome(false, it) }
        return try {
            when (a.type) {
                ActionType.SYS_BLUETOOTH -> bluetooth(c, modeOf(a))
                ActionType.SYS_DND -> dnd(c, modeOf(a))
                ActionType.SYS_BRIGHTNESS -> brightness(c, modeOf(a), a.value ?: 50)
                // extra carries the hotspot password. When it is absent the empty string fails the
                // 8..63 check when turning on.
                ActionType.SYS_HOTSPOT -> hotspot(c, modeOf(a), a.param, a.extra ?: "")
                ActionType.SYS_SCREEN_READER -> screenReader(c, modeOf(a), a.param, a.displayLabel)
                ActionType.SYS_A11Y_SERVICE -> {
                    // Unlike SYS_SCREEN_READER, this type has no default component, so a blank
                    // param is refused.
                    if (a.param.isBlank()) return ActionOutcome(false, localString(c, R.string.sys_a11y_pick_first))
                    screenReader(c, modeOf(a), a.param, a.displayLabel.ifBlank { labelOf(c, a.param) })
                }
                ActionType.SYS_MOBILE_DATA -> mobileData(c, modeOf(a))
                else -> ActionOutcome(false, localString(c, R.string.act_unavailable_here))
            }
        } catch (e: ShizukuShell.Unavailable) {
            // exec may throw Unavailable at any step, including after earlier commands already
            // ran. It becomes a failed outcome here.
            ActionOutcome(false, e.message ?: "")
        }
    }

    /** Run candidates until one reports success without failure output; keep an
     * error for every candidate that failed before it. */
    private suspend fun runFirst(
        c: Context,
        candidates: List<String>,
        timeoutMs: Int = 8_000,
    ): Attempt {
        val errors = mutableListOf<String>()
        for (cmd in candidates) {
            val r = ShizukuShell.exec(c, cmd, timeoutMs)
            // A result only counts as success if it is ok and its output also has no
            // case-insensitive match of FAIL_OUTPUT.
            if (r.ok && !FAIL_OUTPUT.containsMatchIn(r.out)) return Attempt(cmd, errors)
            // Evidence is capped at 160 chars, and blank output shows as a dash so the message
            // never has an empty slot.
            val evidence = r.out.ifBlank { "—" }.take(160)
            errors += localString(c, R.string.sys_err_cmd, cmd, evidence)
        }
        return Attempt(null, errors)
    }

    /** `settings get <namespace> <key>` → trimmed value, or null if the read itself failed. */
    internal suspend fun readSetting(c: Context, ns: String, key: String): String? {
        val r = ShizukuShell.exec(c, "settings get $ns $key")
        // Only a failed read gives null. Any other output is returned trimmed, and readInt turns
        // non-numeric text into null.
        return if (r.ok) r.out.trim() else null
    }

    private suspend fun readInt(c: Context, ns: String, key: String): Int? =
        readSetting(c, ns, key)?.toIntOrNull()

    /** Polls [check] every 300 ms until it returns true (→ true) or the window
     * expires (→ the last result, may be null = undetermined). */
    private suspend fun verify(timeoutMs: Long, check: suspend () -> Boolean?): Boolean? {
        // The deadline uses the wall clock. check runs at least once even with a zero timeout, and
        // the last round can overrun by one check plus 300 ms.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val value = check()
            if (value == true) return true
            // On expiry this is the last read, either false or null. Null means the final read
            // failed, not that the value was wrong.
            if (System.currentTimeMillis() >= deadline) return value
            delay(300)
        }
    }

    private fun stateWord(c: Context, on: Boolean?): String = localString(
        c,
        when (on) {
            true -> R.string.sys_state_on
            false -> R.string.sys_state_off
            null -> R.string.sys_state_unknown
        },
    )

    /**
     * Desired target state for a toggle-able action.
     *
     * * `ON`     → true
     * * `OFF`    → false
     * * `TOGGLE` → the opposite of the current state
     * * `null`   → the current state is unknown, so a toggle cannot be
     *              computed; callers must **not** guess
     */
    private fun wanted(mode: String, current: Boolean?): Boolean? = when {
        mode == MODE_ON -> true
        mode == MODE_OFF -> false
        // Every mode other than ON and OFF, including LEVEL or an unrecognised token, is handled
        // as a toggle.
        current != null -> !current
        else -> null
    }

    /** Folds execute-result + read-back into the single honest outcome. */
    private fun outcome(
        c: Context,
        name: String,
        want: Boolean,
        attempt: Attempt,
        verified: Boolean?,
        now: Boolean?,
        waitS: Int,
    ): ActionOutcome {
        // With no succeeding command the result is a failure listing every error, whatever
        // verified holds.
        val cmd = attempt.command
            ?: return ActionOutcome(
                false,
                localString(
                    c,
                    R.string.sys_err_all_failed,
                    name,
                    attempt.errors.joinToString("\n"),
                ),
            )
        return when (verified) {
            true -> ActionOutcome(
                true,
                localString(c, R.string.sys_ok, name, stateWord(c, want), cmd),
            )
            // An undeterminable read-back is still reported as success, but with the "sent,
            // unverifiable" wording.
            null -> ActionOutcome(
                true,
                localString(c, R.string.sys_sent_unverifiable, name, cmd),
            )
            false -> ActionOutcome(
                false,
                localString(c, R.string.sys_unverified, name, cmd, waitS, stateWord(c, now)),
            )
        }
    }

    /** Current Bluetooth state via `global/bluetooth_on` (1 = on). */
    internal suspend fun btOn(c: Context): Boolean? = readInt(c, "global", "bluetooth_on")?.let { it == 1 }

    private suspend fun bluetooth(c: Context, mode: String): ActionOutcome {
        val name = localString(c, R.string.a_sys_bluetooth)
        val cur = btOn(c)
        val want = wanted(mode, cur)
            ?: return ActionOutcome(false, localString(c, R.string.sys_err_state_unknown, name))
        // With ON or OFF and an unknown current state, cur is null and never equals want, so the
        // command still runs.
        if (cur == want) return ActionOutcome(true, localString(c, R.string.sys_already, name, stateWord(c, want)))
        // cmd path first, svc path as fallback.
        val verb = if (want) "enable" else "disable"
        val at = runFirst(c, listOf("cmd bluetooth_manager $verb", "svc bluetooth $verb"))
        // No command succeeded, so there is nothing to verify. outcome ignores the null verified
        // and now values here.
        if (at.command == null) return outcome(c, name, want, at, null, null, 0)
        val v = verify(5_000, BluetoothToggleCheck(c, want))
        // State is read once more for the message, so it can differ from the last value seen
        // inside verify.
        return outcome(c, name, want, at, v, btOn(c), 5)
    }

    /** Current DND state via `global/zen_mode` (0 = off). */
    internal suspend fun dndOn(c: Context): Boolean? = readInt(c, "global", "zen_mode")?.let { it != 0 }

    private suspend fun dnd(c: Context, mode: String): ActionOutcome {
        val name = localString(c, R.string.a_sys_dnd)
        val cur = dndOn(c)
        val want = wanted(mode, cur)
            ?: return ActionOutcome(false, localString(c, R.string.sys_err_state_unknown, name))
        if (cur == want) return ActionOutcome(true, localString(c, R.string.sys_already, name, stateWord(c, want)))
        // Priority-only DND first, plain "on" as fallback.
        val cmds = if (want) listOf("cmd notification set_dnd priority", "cmd notification set_dnd on")
                   else listOf("cmd notification set_dnd off")
        val at = runFirst(c, cmds)
        if (at.command == null) return outcome(c, name, want, at, null, null, 0)
        val v = verify(3_000, DndToggleCheck(c, want))
        return outcome(c, name, want, at, v, dndOn(c), 3)
    }

    /** 0..100 % → raw 0..255, linear. */
    fun percentToRaw(p: Int): Int = Math.round(p.coerceIn(0, 100) * 255f / 100f)

    private suspend fun brightness(c: Context, mode: String, percent: Int): ActionOutcome {
        val name = localString(c, R.string.a_sys_brightness)
        when {
            // Level mode: switch off auto first, then write a raw level matching
            // the requested percent.
            mode != MODE_AUTO_ON && mode != MODE_AUTO_OFF -> {
                val raw = percentToRaw(percent)
                val am = runFirst(c, listOf("settings put system screen_brightness_mode 0"))
                if (am.command == null) return ActionOutcome(
                    false, localString(c, R.string.sys_err_all_failed, name, am.errors.joinToString("\n")))
                val cmd = "settings put system screen_brightness $raw"
                val at = runFirst(c, listOf(cmd))
                if (at.command == null) return ActionOutcome(
                    false, localString(c, R.string.sys_err_all_failed, name, at.errors.joinToString("\n")))
                // A single read-back with no polling, which is why the wait shown in the message
                // is 0.
                val actual = readInt(c, "system", "screen_brightness")
                return if (actual == raw)
                    ActionOutcome(true, localString(c, R.string.sys_brightness_done, percent.coerceIn(0, 100), raw, cmd))
                else ActionOutcome(false, localString(c, R.string.sys_unverified, name, cmd, 0, actual?.toString() ?: localString(c, R.string.sys_state_unknown)))
            }
            // Adaptive brightness on/off — system-scoped screen_brightness_mode.
            else -> {
                val want = mode == MODE_AUTO_ON
                val v = if (want) 1 else 0
                val cmd = "settings put system screen_brightness_mode $v"
                val at = runFirst(c, listOf(cmd))
                if (at.command == null) return ActionOutcome(
                    false, localString(c, R.string.sys_err_all_failed, name, at.errors.joinToString("\n")))
                // A single read-back with no polling. A non-numeric or failed read gives null and
                // is reported as unknown.
                val actual = readInt(c, "system", "screen_brightness_mode")
                return if (actual == v)
                    ActionOutcome(true, localString(c, if (want) R.string.sys_auto_bright_on_done else R.string.sys_auto_bright_off_done, cmd))
                else ActionOutcome(false, localString(c, R.string.sys_unverified, name, cmd, 0, actual?.toString() ?: localString(c, R.string.sys_state_unknown)))
            }
        }
    }

    /** Current mobile-data state via `global/mobile_data` (1 = on). */
    internal suspend fun dataOn(c: Context): Boolean? = readInt(c, "global", "mobile_data")?.let { it == 1 }

    private suspend fun mobileData(c: Context, mode: String): ActionOutcome {
        val name = localString(c, R.string.a_sys_mobile_data)
        val cur = dataOn(c)
        val want = wanted(mode, cur)
            ?: return ActionOutcome(false, localString(c, R.string.sys_err_state_unknown, name))
        if (cur == want) return ActionOutcome(true, localString(c, R.string.sys_already, name, stateWord(c, want)))
        val verb = if (want) "enable" else "disable"
        val at = runFirst(c, listOf("svc data $verb", "cmd phone data $verb"))
        if (at.command == null) return outcome(c, name, want, at, null, null, 0)
        val v = verify(3_000, MobileDataToggleCheck(c, want))
        return outcome(c, name, want, at, v, dataOn(c), 3)
    }

    // ── Hotspot ───────────────────────────────────────────────────────
    private fun prefs(c: Context) =
        c.getSharedPreferences("fmd_sys", Context.MODE_PRIVATE)

    /** Current softap state from the sticky broadcast; null when it is not available. */
    internal fun apOn(c: Context): Boolean? {
        val i = try {
            // A null receiver registers nothing and only returns the current sticky intent. Any
            // exception is treated as "no intent", giving null.
            ContextCompat.registerReceiver(c, null, IntentFilter(AP_ACTION), ContextCompat.RECEIVER_EXPORTED)
        } catch (_: Exception) { null }
        // A missing extra reads as -1, which, like every state other than 11 and 13, yields null.
        return when (i?.getIntExtra("wifi_state", -1)) {
            AP_ENABLED -> true
            AP_DISABLED -> false
            else -> null // transitional/unknown state, or no sticky intent
        }
    }

    private suspend fun hotspot(c: Context, mode: String, ssid: String, pass: String): ActionOutcome {
        val name = localString(c, R.string.a_sys_hotspot)
        // When no sticky broadcast is available, the last state written by this object is used. It
        // only reflects commands run from here. No stored value leaves the state unknown.
        val cur = apOn(c) ?: prefs(c).let { if (it.contains("ap_on")) it.getBoolean("ap_on", false) else null }
        val want = wanted(mode, cur)
            ?: return ActionOutcome(false, localString(c, R.string.sys_err_state_unknown, name))
        val at = if (want) {
            // 8..63 is the WPA2 passphrase length range. The length is counted in UTF-16 chars,
            // and a blank SSID is refused before any command runs.
            if (ssid.isBlank() || pass.length !in 8..63)
                return ActionOutcome(false, localString(c, R.string.sys_hotspot_need_ssid))
            // Start signature with the band argument first, then without it.
            runFirst(c, listOf(
                "cmd wifi start-softap ${ShizukuShell.q(ssid)} wpa2 ${ShizukuShell.q(pass)} -b any",
                "cmd wifi start-softap ${ShizukuShell.q(ssid)} wpa2 ${ShizukuShell.q(pass)}",
            ), 15_000)
        } else {
            runFirst(c, listOf("cmd wifi stop-softap"), 10_000)
        }
        if (at.command == null) {
            return ActionOutcome(
                false,
                localString(c, R.string.sys_err_all_failed, name, at.errors.joinToString("\n")) +
                    "\n" + localString(c, R.string.sys_hotspot_note),
            )
        }
        // Stored before verification, so a later toggle can still pick a target from the intended
        // state if the sticky broadcast is missing, even when this attempt times out.
        prefs(c).edit().putBoolean("ap_on", want).apply()
        val v = verify(8_000, HotspotToggleCheck(c, want))
        // The quoted password is masked by plain text replacement, which only works because
        // ShizukuShell.q(pass) returns the same text here as when the command was built.
        val shown = at.command.replace(ShizukuShell.q(pass), "'••••••••'") // never show the password
        val base = outcome(c, name, want, Attempt(shown, at.errors), v, apOn(c), 8)
        return base.copy(message = base.message + "\n" + localString(c, R.string.sys_hotspot_note))
    }

    // ── Accessibility services ────────────────────────────────────────
    data class A11yService(
        val component: String,
        val label: String,
        val pkg: String = component.substringBefore('/'),
        val appLabel: String = "",
        /** 0 = none, 1 = spoken feedback, 2 = full reader — see [readerLevel]. */
        val reader: Int = 0,
    )

    /** Installed accessibility services, except our own, sorted. */
    fun installedServices(c: Context): List<A11yService> {
        val am = c.getSystemService(AccessibilityManager::class.java) ?: return emptyList()
        val own = ownComponent(c)
        val pm = c.packageManager
        /**
         * Sorted by normalised component, then by the raw string as a tie-breaker, so the order is
         * deterministic.
         */
        return am.installedAccessibilityServiceList
            .mapNotNull { info ->
                val si = info.resolveInfo?.serviceInfo ?: return@mapNotNull null
                val comp = ComponentName(si.packageName, si.name).flattenToString()
                // Our own service is dropped after normalising both sides, so it never appears in
                // pickers.
                if (A11yServiceList.normalize(comp) == A11yServiceList.normalize(own)) return@mapNotNull null
                // A failed app-label load degrades to an empty string, which pickerText treats
                // like a matching label.
                val app = try { si.applicationInfo?.loadLabel(pm)?.toString() ?: "" } catch (_: Exception) { "" }
                val label = si.loadLabel(pm).toString()
                A11yService(comp, label, si.packageName, app, readerLevel(info, label, pm))
            }
            .sortedWith(compareBy({ A11yServiceList.normalize(it.component) }, { it.component }))
    }

    /** Classify a service for the reader picker: 2 = full reader (requests touch
     * exploration, or its label/description reads like a screen reader without
     * reading like an assistant), 1 = spoken feedback only, 0 = neither. */
    private fun readerLevel(info: AccessibilityServiceInfo, label: String, pm: PackageManager): Int {
        val touch =
            (info.flags and AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE) != 0
        val isSpoken = (info.feedbackType and AccessibilityServiceInfo.FEEDBACK_SPOKEN) != 0
        // A failing loadDescription degrades to an empty description.
        val description = try { info.loadDescription(pm) ?: "" } catch (_: Exception) { "" }
        val assist = NameMatch.isAssistText(label)
        return when {
            // Touch exploration outranks every label and description check.
            touch -> 2
            // An assistant-like label vetoes the text checks. The description counts only when it
            // does not read like an assistant either.
            !assist && (NameMatch.isReaderText(label) ||
                (NameMatch.isReaderText(description) && !NameMatch.isAssistText(description))) -> 2
            isSpoken -> 1
            else -> 0
        }
    }

    /** Currently enabled components (raw settings value, order preserved). */
    fun enabledComponents(c: Context): List<String> =
        A11yServiceList.parse(Settings.Secure.getString(c.contentResolver, "enabled_accessibility_services") ?: "") ?: emptyList()

    private fun labelOf(c: Context, component: String): String =
        installedServices(c).firstOrNull {
            A11yServiceList.normalize(it.component) == A11yServiceList.normalize(component)
        }?.label ?: component.substringBefore('/')

    /** Picker row text for a service: plain label, plus the app name when it differs. */
    fun pickerText(c: Context, sv: A11yService): String {
        // The app name is appended only when non-blank and different from the label, ignoring
        // case.
        val title = if (sv.appLabel.isBlank() || sv.appLabel.equals(sv.label, ignoreCase = true)) sv.label
            else "${sv.label} (${sv.appLabel})"
        return localString(c, R.string.sys_a11y_item, title, sv.pkg)
    }

    /** The installed service offered as the default reader: the first whose
     * component contains "talkback". */
    fun defaultReader(c: Context): A11yService? =
        installedServices(c).firstOrNull { it.component.contains("talkback", ignoreCase = true) }

    private fun ownComponent(c: Context): String =
        ComponentName(c, GestureAccessibilityService::class.java).flattenToString()

    /** [component] = service component to switch (blank → default reader).
     * [displayLabel] = name used in messages (blank → default reader's label). */
    private suspend fun screenReader(c: Context, mode: String, component: String, displayLabel: String): ActionOutcome {
        // defaultReader rescans the installed services on each call. This happens up to twice per
        // run.
        val comp = component.ifBlank { defaultReader(c)?.component.orEmpty() }
        val name = if (displayLabel.isBlank()) defaultReader(c)?.label ?: localString(c, R.string.a_sys_screen_reader) else displayLabel
        if (comp.isBlank()) return ActionOutcome(false, localString(c, R.string.sys_sr_none))

        val read = ShizukuShell.exec(c, "settings get secure enabled_accessibility_services")
        if (!read.ok) return ActionOutcome(
            false, localString(c, R.string.sys_sr_read_failed, read.code, read.out.take(160)))

        // Any mode other than ON or OFF passes null. The resulting state comes back from the edit
        // as enabledAfter.
        val enable = when (mode) { MODE_ON -> true; MODE_OFF -> false; else -> null }
        when (val edit = A11yServiceList.edit(read.out, comp, enable, ownComponent(c))) {
            is A11yServiceList.Edit.Refused -> return ActionOutcome(
                false,
                when (edit.reason) {
                    A11yServiceList.Reason.BAD_LIST -> localString(c, R.string.sys_sr_bad_list, edit.detail.take(120))
                    A11yServiceList.Reason.BAD_COMPONENT -> localString(c, R.string.sys_sr_bad_component, edit.detail)
                    A11yServiceList.Reason.PROTECTED -> localString(c, R.string.sys_sr_protected)
                },
            )
            is A11yServiceList.Edit.Ok -> {
                if (!edit.changed) return ActionOutcome(true, localString(c, R.string.sys_already, name, stateWord(c, edit.enabledAfter)))
                // The new list goes into a shell command line, so it is quoted as a single
                // argument.
                val value = ShizukuShell.q(edit.newValue) // never interpolate unescaped
                val at = runFirst(c, listOf("settings put secure enabled_accessibility_services $value"))
                if (at.command == null) return ActionOutcome(
                    false, localString(c, R.string.sys_err_all_failed, name, at.errors.joinToString("\n")))
                // The master switch follows only when we enable (never disable on removal).
                if (edit.enabledAfter) ShizukuShell.exec(c, "settings put secure accessibility_enabled 1")
                // Membership is compared after normalising both sides. A failed read or an
                // unparsable list gives null.
                val v = verify(2_000, ScreenReaderCheck(c, comp, edit))
                // The logged command is elided, and now is derived from v: true gives
                // enabledAfter, false gives its opposite, and null stays unknown.
                return outcome(c, name, edit.enabledAfter,
                    Attempt("settings put secure enabled_accessibility_services …", emptyList()),
                    v, v?.let { if (it) edit.enabledAfter else !edit.enabledAfter }, 2)
            }
        }
    }

    /** Action-row label for the given mode. */
    fun modeWord(c: Context, mode: String): String = localString(
        c,
        when (mode) {
            MODE_ON -> R.string.sys_mode_on
            MODE_OFF -> R.string.sys_mode_off
            MODE_AUTO_ON -> R.string.sys_mode_auto_on
            MODE_AUTO_OFF -> R.string.sys_mode_auto_off
            else -> R.string.sys_mode_toggle
        },
    )

    /** Action-row summary for a configured action. */
    fun summary(c: Context, a: GestureAction): String {
        val mode = modeOf(a)
        val body = when (a.type) {
            ActionType.SYS_BRIGHTNESS -> if (mode == MODE_LEVEL) {
                // Same default and clamp as run and brightness use, so the summary shows the
                // percent that will be applied.
                localString(c, R.string.sys_brightness_level, (a.value ?: 50).coerceIn(0, 100))
            } else modeWord(c, mode)
            // The SSID is omitted when none is set or when the action turns the hotspot off.
            ActionType.SYS_HOTSPOT -> if (a.param.isBlank() || mode == MODE_OFF) {
                modeWord(c, mode)
            } else localString(c, R.string.label_with_value, a.param, modeWord(c, mode))
            ActionType.SYS_SCREEN_READER ->
                localString(c, R.string.label_with_value, a.displayLabel.ifBlank { localString(c, R.string.sys_sr_default) }, modeWord(c, mode))
            ActionType.SYS_A11Y_SERVICE -> {
                val label = a.displayLabel.ifBlank { a.param.substringBefore('/').ifBlank { localString(c, R.string.sys_a11y_pick_first) } }
                localString(c, R.string.label_with_value, label, modeWord(c, mode))
            }
            else -> modeWord(c, mode)
        }
        val badges = buildString {
            // Every action summarised here runs through Shizuku, so this badge is always present.
            append(" · ").append(localString(c, R.string.badge_needs_shizuku))
            if (a.type.experimental) append(" · ").append(localString(c, R.string.badge_experimental))
        }
        return body + badges
    }

    /** Execute attempt: the shell command that reported success (null if none), plus
     * the error of every candidate that failed before it. */
    private class Attempt(val command: String?, val errors: List<String>)
}
