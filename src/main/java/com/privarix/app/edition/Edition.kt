package com.privarix.app.edition

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.Composable
import androidx.core.app.NotificationCompat
import androidx.core.os.LocaleListCompat
import com.privarix.app.R
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.repository.KeySourceMode
import com.privarix.app.data.repository.KeySourcePrefs
import com.privarix.app.engine.RunContext
import com.privarix.app.geo.Geofences
import com.privarix.app.lightning.LightningActivity
import com.privarix.app.notif.FmdNotificationListener
import com.privarix.app.shizuku.ShizukuKeySource
import com.privarix.app.system.MaxActions
import com.privarix.app.system.ShizukuShell
import com.privarix.app.system.SystemActions
import com.privarix.app.system.runAction
import com.privarix.app.ui.rule.SectionTitle
import com.privarix.app.util.ActionOutcome
import com.privarix.app.util.L10n
import com.privarix.app.voice.VoiceCommandHelper

/**
 * Section header for the Max edition; renders the shared [SectionTitle].
 */
@Composable
internal fun SectionTitleMax(text: String) {
    // Adds nothing of its own, so Max headers look the same as the shared ones.
    SectionTitle(text)
}

/**
 * What the Max edition adds to the shared app: its hooks, actions, languages and settings sections.
 * Each member is called from the shared code named beside it.
 */
object Edition {

    /** Asked for at start beside calls, contacts and notifications (MainActivity): voice needs the mic. */
    val extraRuntimePermissions: List<String> = listOf(Manifest.permission.RECORD_AUDIO)

    /** Per-activity hook (MainActivity.onCreate); Max has nothing to set up there. */
    fun onActivityCreate(a: Activity) {}

    /** Per-process hook (PrivaRixApp.onCreate): the Shizuku key source listens for Shizuku from the start. */
    fun onAppCreate(app: Application) { ShizukuKeySource.init(app) }

    /** The app's languages (L10n): "" follows the system. */
    val languages: List<L10n.Option> = listOf(
        L10n.Option("", R.string.lang_system),
        L10n.Option("ar", R.string.lang_ar),
        L10n.Option("ar-AE", R.string.lang_ar_ae),
        L10n.Option("ar-BH", R.string.lang_ar_bh),
        L10n.Option("ar-DZ", R.string.lang_ar_dz),
        L10n.Option("ar-EG", R.string.lang_ar_eg),
        L10n.Option("ar-IQ", R.string.lang_ar_iq),
        L10n.Option("ar-JO", R.string.lang_ar_jo),
        L10n.Option("ar-KW", R.string.lang_ar_kw),
        L10n.Option("ar-LB", R.string.lang_ar_lb),
        L10n.Option("ar-LY", R.string.lang_ar_ly),
        L10n.Option("ar-MA", R.string.lang_ar_ma),
        L10n.Option("ar-OM", R.string.lang_ar_om),
        L10n.Option("ar-PS", R.string.lang_ar_ps),
        L10n.Option("ar-QA", R.string.lang_ar_qa),
        L10n.Option("ar-SA", R.string.lang_ar_sa),
        L10n.Option("ar-SD", R.string.lang_ar_sd),
        L10n.Option("ar-SY", R.string.lang_ar_sy),
        L10n.Option("ar-TN", R.string.lang_ar_tn),
        L10n.Option("ar-YE", R.string.lang_ar_ye),
        L10n.Option("en", R.string.lang_en),
    )

    /** Hands the chosen tag ("" = system) to the platform's per-app language. */
    fun setAppLocales(tag: String) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }

    /** The home screen's Lightning button (AppNavHost). */
    fun openLightning(c: Context) {
        c.startActivity(LightningActivity.intent(c, false))
    }

    // ── Rule engine: actions and their summaries (ActionExecutor, ActionSummary, AppActivities) ──

    /** The Max actions get the first chance (ActionExecutor.runAction); null = not one of them. */
    suspend fun runEditionAction(c: Context, a: GestureAction, ctx: RunContext): ActionOutcome? =
        MaxActions.runAction(a, c, ctx)

    /** The Shizuku system toggles (SYS_BLUETOOTH … SYS_MOBILE_DATA). */
    suspend fun runSystemAction(c: Context, a: GestureAction): ActionOutcome = SystemActions.run(c, a)

    /** Summary line of a Shizuku system action (ActionSummary). */
    fun systemActionSummary(c: Context, a: GestureAction): String = SystemActions.summary(c, a)

    /** One shell command through Shizuku: null when Shizuku can't be used, else whether it succeeded. */
    suspend fun shizukuShell(c: Context, cmd: String): Boolean? {
        if (ShizukuShell.unavailableReason(c) != null) return null
        return try { ShizukuShell.exec(c, cmd).ok } catch (_: ShizukuShell.Unavailable) { null }
    }

    /** The voice command recognizer; kept so the recognizer lives until it answers. */
    private var voice: VoiceCommandHelper? = null

    /** START_VOICE: listens for one spoken command (called on the main thread). */
    fun startVoice(c: Context): ActionOutcome {
        val h = voice ?: VoiceCommandHelper(c.applicationContext).also { voice = it }
        if (!h.isAvailable) return ActionOutcome(false, L10n.str(c, R.string.voice_unavailable))
        h.startListening()
        return ActionOutcome(true, L10n.str(c, R.string.a_start_voice))
    }
    // ---- Settings screen sections (ui) ----

    /** Beside the language row: the usage-log switch. */
    @Composable
    fun UsageLogSettings() = UsageLogSection()

    /** The key-detection popup: key source and Shizuku; [onChanged] refreshes the screen's status. */
    @Composable
    fun KeySourceSettings(onChanged: () -> Unit) = KeySourceSection(onChanged)

    /** Permission rows for [extraRuntimePermissions]. */
    @Composable
    fun ExtraPermissionRows() = ExtraPermissionSection()

    /** The extra-settings popup: voice, Lightning, fingerprint. */
    @Composable
    fun ExtraSettings() = ExtraSection()

    // ── Key input (GestureForegroundService, GestureAccessibilityService, KeyInputHub) ──

    /** The listening service runs the Shizuku key source; it binds whenever the key source mode and the grant allow. */
    fun onForegroundCreate(s: Service) { ShizukuKeySource.start(s) }

    fun onForegroundDestroy() { ShizukuKeySource.stop() }

    fun onForegroundStartCommand() { ShizukuKeySource.refresh() }

    /** Max adds nothing to the listening notification. */
    fun decorateNotification(s: Service, localized: Context, b: NotificationCompat.Builder) {}

    /** Keeps the listening service when the accessibility service goes, while Shizuku can read the keys. */
    fun wantsForegroundService(c: Context): Boolean = ShizukuKeySource.wantsToRun(c)

    /** Accessibility keys count unless Shizuku alone is chosen, or (Auto) Shizuku is delivering them. */
    fun acceptAccessibilityKey(c: Context): Boolean = when (keyMode(c)) {
        KeySourceMode.SHIZUKU_ONLY -> false
        KeySourceMode.ACCESSIBILITY_ONLY -> true
        KeySourceMode.AUTO -> !ShizukuKeySource.isDeliveringKeys()
    }

    /** Keys from Shizuku count unless the accessibility service alone is chosen. */
    fun acceptExternalKey(c: Context): Boolean = keyMode(c) != KeySourceMode.ACCESSIBILITY_ONLY

    /** One prefs object for the key path, so its cached mode serves every key. */
    @Volatile private var keySourcePrefs: KeySourcePrefs? = null
    private fun keyMode(c: Context) = (keySourcePrefs ?: KeySourcePrefs(c).also { keySourcePrefs = it }).fastMode

    // ── System triggers ──

    /** Registers the proximity alerts of the enabled geofence rules (TimeScheduler.rescheduleAll). */
    fun scheduleGeofences(c: Context, rules: List<Triple<Long, GestureType, TriggerConfig>>) =
        Geofences.schedule(c, rules)

    /** Whether the user has granted notification access to the listener (PermissionNeeds). */
    fun notificationListenerEnabled(c: Context): Boolean = FmdNotificationListener.enabled(c)
}
