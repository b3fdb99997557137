package com.privarix.app.lightning

import android.content.Context
import android.provider.Settings
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.system.ShizukuShell
import com.google.gson.JsonObject
import java.util.Locale

class LightningTools(private val c: Context) {

    // ── Power-button / system settings via Shizuku ───────────────────────────
    // Reads the CURRENT state, then flips it (or sets an explicit on/off).
    // Writes are `settings put`, `cmd uimode` or `cmd power` run through Shizuku shell.

    suspend fun feature(id: String, state: String): JsonObject {
        val f = feat(id.lowercase(Locale.ROOT)) ?: return Lt.fail("unknown feature $id")
        // Checked before any shell command runs.
        shizukuMissing()?.let { return it }
        val name = s(f.label)
        return try {
            if (id == "dark_mode") {
                // Dark mode is toggled through `cmd uimode night`.
                val cur = ShizukuShell.exec(c, "cmd uimode night").out.contains("yes", ignoreCase = true)
                val want = when (mode(state)) {
                    "ON" -> true
                    "OFF" -> false
                    else -> !cur
                }
                if (want == cur) return Lt.ok(s(R.string.lt_already, name))
                val r = ShizukuShell.exec(c, "cmd uimode night " + if (want) "yes" else "no")
                if (r.ok) Lt.ok(done(if (want) "on" else "off", name))
                else Lt.fail(s(R.string.lt_feature_failed, name, r.out.take(120)))
            } else {
                val cur = ShizukuShell.exec(c, "settings get ${f.ns} ${f.key}").out.trim()
                // Empty, "null", the feature's off value, 0 and 0.0 all count as off.
                val isOn = cur.isNotEmpty() && cur != "null" && cur != f.off && cur != "0" && cur != "0.0"
                val m = mode(state)
                // Any state other than ON or OFF toggles the current value.
                val want = m == "ON" || (m != "OFF" && !isOn)
                if (want == isOn) return Lt.ok(s(R.string.lt_already, name))
                val v = if (want) f.on else f.off
                val cmds = if (id == "battery_saver") {
                    listOf("cmd power set-mode " + (if (want) "1" else "0"), "settings put global low_power $v")
                } else {
                    listOf("settings put ${f.ns} ${f.key} $v") + f.extraKeys.map { "settings put ${f.ns} $it $v" }
                }
                var ok = false
                var err = ""
                for (cmd in cmds) {
                    val r = ShizukuShell.exec(c, cmd)
                    // Once any command succeeds, ok stays true; err keeps only the last failure's
                    // output.
                    if (r.ok) ok = true else err = r.out.take(120)
                    // Battery saver needs only one of its commands to succeed.
                    if (ok && id == "battery_saver") break
                }
                if (!ok) return Lt.fail(s(R.string.lt_feature_failed, name, err))
                val after = ShizukuShell.exec(c, "settings get ${f.ns} ${f.key}").out.trim()
                // Battery saver skips the read-back, so either of its commands succeeding is
                // enough; other features must read back exactly the written value.
                if (id != "battery_saver" && after != v) Lt.fail(s(R.string.lt_feature_failed, name, after.take(60)))
                else Lt.ok(done(if (want) "on" else "off", name))
            }
        } catch (e: ShizukuShell.Unavailable) {
            // exec can throw this at any step, even after earlier writes succeeded.
            Lt.fail(s(R.string.lt_need_shizuku, e.message ?: ""))
        }
    }

    // ── Screen brightness (Shizuku) ──────────────────────────────────────────

    private fun brightnessPercent(): Int? = try {
        val raw = Settings.System.getInt(c.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS)
        (raw * 100 / 255).coerceIn(0, 100)
    } catch (_: Exception) { null }

    suspend fun brightness(call: LtCall): JsonObject? {
        shizukuMissing()?.let { return it }
        val label = s(R.string.lt_n_brightness)
        val auto = call.bool("auto")
        if (auto == true) return run(GestureAction(ActionType.SYS_BRIGHTNESS, brightnessAuto = "AUTO_ON"), s(R.string.lt_brightness_auto))
        // With auto off, an explicit level is applied instead of only switching auto off.
        if (auto == false) return if (call.int("level") != null)
            level(call.int("level")!!, label) else run(GestureAction(ActionType.SYS_BRIGHTNESS, brightnessAuto = "AUTO_OFF"),
            done("off", s(R.string.lt_brightness_auto_name)))
        // explicit level wins over any `change`.
        call.int("level")?.let { level(it, label)?.let { return it } }
        // Reached when no level is given or level() returned null; an unreadable brightness falls
        // back to 50%.
        val cur = brightnessPercent() ?: 50
        val dir = if (call.str("change") == "down") -25 else 25
        // Steps 25 points and never goes below 5, e.g. 20 down gives -5, clamped to 5.
        return level((cur + dir).coerceIn(5, 100), label)
    }

}
