package com.privarix.app.lightning

import android.content.Context
import android.os.SystemClock
import com.privarix.app.R
import com.privarix.app.system.AppUninstall
import com.privarix.app.system.NameMatch
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

class LightningTools(
    internal val c: Context,
    private val approved: ConcurrentHashMap<String, Long>,
) {

    internal suspend fun appTargets(): List<NameMatch.Target> {
        val launcher = apps().map { (label, pkg) -> NameMatch.Target(pkg, label, pkg, label) }
        val readers = services()
            .map {
                // A blank app label falls back to the service's own label.
                NameMatch.Target(it.pkg, it.appLabel.ifBlank { it.label }, it.pkg, it.appLabel.ifBlank { it.label })
            }
        // distinctBy keeps the first entry per package, so a launcher label wins over a label
        // derived from a service.
        return (launcher + readers).distinctBy { it.pkg }
    }

    // ---- uninstall_app --------------------------------------------------

    /** Resolve the target app: exact package, else name matching. */
    private suspend fun uninstallTarget(call: LtCall): AppPick {
        val pkg = call.str("package")
        // An explicit package skips name matching entirely; a package that fails the check is
        // reported as not installed.
        if (pkg.isNotBlank()) return AppUninstall.check(c, pkg)?.let { AppPick.One(it) } ?: AppPick.Missing
        val q = call.str("app_name")
        if (q.isBlank()) return AppPick.None("")
        val targets = appTargets()
        // Matches scoring below 74 count as no match.
        return when (val p = NameMatch.pick(q, targets, LtLocal::score, 74)) {
            is NameMatch.Pick.One -> AppUninstall.check(c, p.target.pkg)?.let { AppPick.One(it) } ?: AppPick.Missing
            is NameMatch.Pick.Many -> AppPick.Many(p.options)
            // No name match: the query may itself be a package name; otherwise list the closest labels.
            NameMatch.Pick.None -> AppUninstall.check(c, q)?.let { AppPick.One(it) }
                ?: AppPick.None(LtLocal.top(q, targets, 3) { it.label }.joinToString(sep()) { it.label })
        }
    }

    internal suspend fun uninstall(call: LtCall): JsonObject {
        // The follow-up question carries only app_name, so the user's choice is resolved again
        // through name matching.
        val resolved = when (val t = uninstallTarget(call)) {
            is AppPick.Many -> return askWhich(
                LtCall("uninstall_app", JsonObject().apply { addProperty("app_name", call.str("app_name")) }),
                t.options,
            )
            is AppPick.None -> {
                return Lt.fail(
                    s(
                        R.string.lt_app_not_found, call.str("app_name"),
                        t.near,
                    ),
                )
            }
            AppPick.Missing -> {
                return Lt.fail(
                    s(
                        R.string.un_not_installed,
                        call.str("app_name").ifBlank { call.str("package") },
                    ),
                )
            }
            is AppPick.One -> t.check
        }
        // A refusal returns before the approval is consumed, so the stored approval stays in
        // place.
        resolved.refusal?.let { return Lt.fail(it) }

        // One-shot approval: the stored timestamp is consumed here and only counts within two minutes.
        val at = approved.remove(resolved.pkg)
        // uptimeMillis excludes deep sleep, so the stored timestamp must come from the same clock;
        // an expired approval is still removed above, so a retry needs fresh approval.
        if (at == null || SystemClock.uptimeMillis() - at >= 120_000L) {
            return Lt.fail(s(R.string.un_cancelled, resolved.label))
        }
        val r = AppUninstall.uninstall(c, resolved)
        return if (r.ok) Lt.ok(r.message) else Lt.fail(r.message)
    }

    /**
     * Returns null for unknown ids; "animations" also writes two extra keys alongside the main
     * one.
     */
    private fun feat(id: String) = when (id) {
        "dark_mode" -> Feat(R.string.lt_f_dark_mode, "", "", "yes", "no")
        "auto_rotate" -> Feat(R.string.lt_f_auto_rotate, "system", "accelerometer_rotation", "1", "0")
        "invert" -> Feat(R.string.lt_f_invert, "secure", "accessibility_display_inversion_enabled", "1", "0")
        "battery_saver" -> Feat(R.string.lt_f_battery_saver, "global", "low_power", "1", "0")
        "contrast" -> Feat(R.string.lt_f_contrast, "secure", "high_text_contrast_enabled", "1", "0")
        "extra_dim" -> Feat(R.string.lt_f_extra_dim, "secure", "reduce_bright_colors_activated", "1", "0")
        "captions" -> Feat(R.string.lt_f_captions, "secure", "accessibility_captioning_enabled", "1", "0")
        "bold" -> Feat(R.string.lt_f_bold, "secure", "font_weight_adjustment", "300", "0")
        "mono" -> Feat(R.string.lt_f_mono, "system", "master_mono", "1", "0")
        "daltonizer" -> Feat(R.string.lt_f_daltonizer, "secure", "accessibility_display_daltonizer_enabled", "1", "0")
        "magnify" -> Feat(R.string.lt_f_magnify, "secure", "accessibility_display_magnification_enabled", "1", "0")
        "animations" -> Feat(
            R.string.lt_f_animations,
            "global",
            "animator_duration_scale",
            "1",
            "0",
            listOf("window_animation_scale", "transition_animation_scale"),
        )
        else -> null
    }

}
