package com.privarix.app.lightning

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.system.A11yServiceList
import com.privarix.app.system.NameMatch
import com.privarix.app.system.SystemActions
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class LightningTools(private val context: Context) {

    internal suspend fun named(name: String, state: String): JsonObject {
        val call = LtCall("named", JsonObject().apply {
            addProperty("name", name)
            addProperty("state", state)
        })
        val resolved = resolveNamed(call)
            ?: return Lt.fail(s(R.string.lt_named_not_found, name))
        // A resolved action whose exec gives null is reported with the same not-found message.
        return exec(resolved) ?: Lt.fail(s(R.string.lt_named_not_found, name))
    }

    /** Installed accessibility services; empty if they can't be read. */
    private fun services(): List<SystemActions.A11yService> = try {
        // Any failure reading installed services yields an empty list, so name picks end as None
        // rather than throwing.
        SystemActions.installedServices(context)
    } catch (_: Exception) { emptyList() }

    private fun target(s: SystemActions.A11yService): NameMatch.Target = NameMatch.Target(
        s.component,
        s.label,
        s.pkg,
        s.appLabel.ifBlank {
            // When appLabel is blank, a name is built from the component's class name. A space
            // goes between each lowercase-to-uppercase pair and "Service" is dropped, so
            // "pkg/.MyReaderService" becomes "My Reader".
            Regex("(?<=[a-z])(?=[A-Z])").replace(s.component.substringAfterLast('.'), " ")
                .replace("Service", "").trim()
        },
        s.reader,
    )

    /** Optional `kind` filter. Empty, absent or unrecognized values mean no
     *  constraint (ANY). */
    private fun kindArg(call: LtCall): NameMatch.Kind = when (call.str("kind").lowercase()) {
        "reader", "screen_reader" -> NameMatch.Kind.READER
        "other", "assistant" -> NameMatch.Kind.ASSIST
        else -> NameMatch.Kind.ANY
    }

    /** Pick a service for an already-spoken name. */
    fun servicePick(name: String, kind: NameMatch.Kind = NameMatch.Kind.ANY): NameMatch.Pick =
        NameMatch.pick(name, services().map { target(it) }, LtLocal::score, kind = kind)

    /** Services as JSON rows (label, app, component, screen-reader flag and
     *  whether the service is currently enabled) for a result. */
    private fun serviceList(all: List<SystemActions.A11yService>): JsonArray {
        // The enabled setting is read once for the whole list, not once per row.
        val enabled = enabledList()
        return JsonArray().also { arr ->
            for (svc in all) {
                arr.add(JsonObject().apply {
                    addProperty("label", svc.label)
                    addProperty("app", svc.appLabel)
                    addProperty("component", svc.component)
                    // Only a readerLevel of 2 or more is flagged as a screen reader.
                    addProperty("screenReader", NameMatch.readerLevel(target(svc)) >= 2)
                    addProperty("on", A11yServiceList.contains(enabled, svc.component))
                })
            }
        }
    }

    /** Best match for [name] (NameMatch) among installed services with its score,
     *  or null when there is no single match. */
    fun serviceByName(name: String, kind: NameMatch.Kind = NameMatch.Kind.ANY): Pair<SystemActions.A11yService, Int>? {
        val pick = servicePick(name, kind) as? NameMatch.Pick.One ?: return null
        // Services are read again here. If the picked component is no longer installed, the result
        // is null.
        val svc = services().firstOrNull { it.component == pick.target.id } ?: return null
        return svc to pick.score
    }

    /** Service by exact (normalized) component name; null for a blank one. */
    private fun serviceByComponent(component: String): SystemActions.A11yService? {
        // A blank component returns null so the caller falls back to searching by name.
        if (component.isBlank()) return null
        return services().firstOrNull {
            A11yServiceList.normalize(it.component) == A11yServiceList.normalize(component)
        }
    }

    private fun enabledList(): List<String> {
        val s = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ).orEmpty()
        // A missing setting becomes "", and an unparsable one gives an empty list, so nothing
        // counts as enabled.
        return A11yServiceList.parse(s) ?: emptyList()
    }

    private fun isEnabled(component: String): Boolean =
        A11yServiceList.contains(enabledList(), component)

    private fun isScreenReader(component: String): Boolean {
        // Component-name checks answer first. Only other components query AccessibilityManager,
        // and they must match after normalizing and report spoken feedback.
        if (component.startsWith("com.futuremagic.screenreader/") || component.contains("talkback", true)
            || component.contains("commenter", true)) return true
        return try {
            context.getSystemService(AccessibilityManager::class.java)
                ?.installedAccessibilityServiceList?.any { fb ->
                    fb.resolveInfo?.serviceInfo?.let {
                        A11yServiceList.normalize("${it.packageName}/${it.name}") ==
                                A11yServiceList.normalize(component) &&
                                (fb.feedbackType and AccessibilityServiceInfo.FEEDBACK_SPOKEN) != 0
                    } ?: false
                } ?: false
        } catch (_: Exception) { false }
    }

    /** Screen-reader target. For ON: the FMSR reader, else TalkBack, else any
     *  screen reader. Otherwise the enabled reader, preferring FMSR, then TalkBack.
     *  Kind "talkback"/"fmsr" picks only that reader (null if not installed). */
    private fun readerTarget(kind: String, st: String): SystemActions.A11yService? {
        val all = services()
        val talkback = all.firstOrNull { it.component.contains("talkback", true) }
        val fmsr = all.firstOrNull { it.component.startsWith("com.futuremagic.screenreader/") }
        // An explicit kind ignores the state and may return a service that is not enabled.
        if (kind == "talkback") return talkback
        if (kind == "fmsr") return fmsr
        // For any mode but ON, only services that are both enabled and screen readers qualify. ON
        // picks among installed services whether enabled or not.
        return if (st != "ON") {
            val active = all.filter { isEnabled(it.component) && isScreenReader(it.component) }
            active.firstOrNull { it == fmsr } ?: active.firstOrNull { it == talkback } ?: active.firstOrNull()
        } else fmsr ?: talkback ?: all.firstOrNull { isScreenReader(it.component) }
    }

    private suspend fun toggleService(svc: SystemActions.A11yService, state: String): JsonObject {
        // When shizukuMissing returns a result, that result is returned as is and nothing is
        // toggled.
        shizukuMissing()?.let { return it }
        return run(
            GestureAction(ActionType.SYS_SCREEN_READER, svc.component, svc.label, null, null, null, null, mode(state)),
            done(state, svc.label),
        )
    }

    private suspend fun reader(kind: String, state: String): JsonObject {
        val k = kind.lowercase()
        val t = readerTarget(k, mode(state))
            ?: return Lt.fail(
                s(
                    when {
                        k == "talkback" -> R.string.lt_no_talkback
                        k == "fmsr" -> R.string.lt_no_fmsr
                        // With no explicit kind, OFF gets its own message because only enabled
                        // readers were searched.
                        mode(state) == "OFF" -> R.string.lt_no_reader_on
                        else -> R.string.lt_no_reader
                    }
                )
            )
        return toggleService(t, state)
    }

    private suspend fun a11yService(name: String, state: String, component: String = "",
                                     kind: NameMatch.Kind = NameMatch.Kind.ANY): JsonObject {
        // A component id toggles directly, without searching by name.
        serviceByComponent(component)?.let { return toggleService(it, state) }
        val all = services()
        return when (val pick = servicePick(name, kind)) {
            is NameMatch.Pick.One -> toggleService(all.first { it.component == pick.target.id }, state)
            is NameMatch.Pick.Many -> {
                // Ask which one, with the candidate services attached so the user can pick one.
                val res = askWhich(
                    LtCall("set_a11y_service", JsonObject().apply {
                        addProperty("name", name); addProperty("state", state)
                    }),
                    pick.options,
                )
                // Offered services keep the installed-list order, not the order of pick.options.
                val offered = all.filter { s -> pick.options.any { it.id == s.component } }
                res.add("services", serviceList(offered))
                res
            }
            NameMatch.Pick.None -> {
                // The message names at most the first 8 service labels, while the attached list
                // holds them all.
                val res = Lt.fail(
                    s(R.string.lt_service_not_found, name,
                        all.take(8).joinToString(sep(), transform = { it.label }))
                )
                res.add("services", serviceList(all))
                res
            }
        }
    }

}
