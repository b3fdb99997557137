package com.privarix.app.util

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.data.model.ActionCategory
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.Variable
import com.privarix.app.edition.Edition
import com.privarix.app.engine.MagicValues
import com.privarix.app.engine.RunContext
import com.privarix.app.engine.Templates
import com.privarix.app.engine.VarScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Turns a GestureAction into something real.
 *
 * · [runAction] runs ONE action and returns its [ActionOutcome]. The edition
 *   gets the first chance (Edition.runEditionAction), then Actions3, then
 *   [runLegacy] for the free set.
 * · Dynamic actions are rendered before running: templates in param/extra are
 *   resolved with the run scope, except for the literal parts (see [render]).
 * · Declared outputs with valid names are written into the run scope.
 * · [execute] is fire-and-forget; failures are reported to the user via Toast.
 *   [test] runs on the caller coroutine and returns the outcome.
 */
class ActionExecutor(private val context: Context) {

    private val mainHandler = Handler(Looper.getMainLooper())

    private fun localize(resId: Int, vararg args: Any): String =
        L10n.str(context, resId, *args)

    /** Fire-and-forget entry point; every failure is reported to the user via Toast. */
    fun execute(action: GestureAction) {
        // Runs on Dispatchers.Default. Handlers that need the main thread or IO switch to it
        // themselves.
        backgroundScope.launch {
            val outcome = runAction(action)
            // Successful runs are silent. Only failures reach the user.
            if (!outcome.ok) showToast(outcome.message)
        }
    }

    /** Runs the action on the caller coroutine and returns its outcome. */
    suspend fun test(action: GestureAction, run: RunContext? = null): ActionOutcome =
        runAction(action, run)

    fun toast(msg: String) = showToast(msg)

    /** The full execution pipeline for ONE action: render → edition/free chain → register outputs. */
    suspend fun runAction(
        original: GestureAction,
        run: RunContext? = null,
    ): ActionOutcome {
        // The catch order matters. Cancellation must be caught before Exception, or the broad
        // handler would turn a cancelled coroutine into an ordinary failure outcome.
        try {
            // Resolve templates only for dynamic action types.
            val a = if (original.type.dynamic) render(original, run) else original
            // Without a caller RunContext, a fresh empty scope is used, so outputs registered
            // below are lost once this call returns.
            val ctx = run ?: RunContext(0L, "", RuleOptions(), VarScope(emptyList()))
            // An action that is unavailable on this device is not run.
            val out = when {
                // Availability is checked after rendering and before any handler sees the action.
                !a.type.available ->
                    ActionOutcome(false, localize(R.string.act_unavailable_here))
                else -> Edition.runEditionAction(context, a, ctx) // null → next handler
                    ?: Actions3.run(context, a, ctx)              // null → next handler
                    ?: runLegacy(a)                               // the rest of the free set
            }
            // Register the returned variables: only valid names are assigned to the scope.
            if (out.outputs.isNotEmpty()) {
                for ((k, v) in out.outputs) {
                    // Entries with invalid names are dropped silently. They do not fail the
                    // action.
                    if (Variable.validName(k)) ctx.scope.set(k, v)
                }
            }
            return out
        } catch (c: CancellationException) {
            throw c // cancellation must not be swallowed
        } catch (e: SecurityException) {
            // A SecurityException without a message is reported by its class name, so the text is
            // never empty.
            val msg = e.message ?: e.javaClass.simpleName
            return ActionOutcome(false, localize(R.string.act_err_security, msg))
        } catch (e: Exception) {
            val msg = e.message ?: e.javaClass.simpleName
            return ActionOutcome(false, localize(R.string.act_err_generic, msg))
        }
    }

    /**
     * Returns a copy of the action with its param/extra templates resolved.
     * The param of VARIABLES and SYS_SETTING actions stays literal, and so does
     * the extra of a READ_TEXT UI interaction.
     */
    private fun render(a: GestureAction, run: RunContext?): GestureAction {
        val r = MagicValues.resolver(
            context,
            run?.scope,
            run?.trigger ?: emptyMap(),
        )
        // Variable names and setting keys are taken literally, so a template in them is not
        // replaced by its current value.
        val param = if (a.type.category == ActionCategory.VARIABLES || a.type == ActionType.SYS_SETTING)
            a.param // literal param, no resolution
        else renderText(r, a.param) ?: ""
        return a.copy(
            param = param,
            extra = if (a.type == ActionType.UI_INTERACTION && a.mode == "READ_TEXT") a.extra
                    else renderText(r, a.extra),
        )
    }

    private fun renderText(r: Templates.Resolver, x: String?): String? =
        x?.let { Templates.render(it, r) }

    /**
     * The free set reached after the edition and Actions3 handlers declined.
     * System toggles run on Dispatchers.IO, unlock and the simple actions on the main thread.
     */
    private suspend fun runLegacy(a: GestureAction): ActionOutcome =
        try {
            when (a.type) {
                ActionType.MEDIA_PLAY, ActionType.MEDIA_PAUSE, ActionType.MEDIA_NEXT,
                ActionType.MEDIA_PREV, ActionType.MEDIA_FWD, ActionType.MEDIA_BACK,
                ActionType.MEDIA_TOGGLE -> {
                    val cmd = when (a.type) {
                        ActionType.MEDIA_PLAY -> MediaControl.Cmd.PLAY
                        ActionType.MEDIA_PAUSE -> MediaControl.Cmd.PAUSE
                        ActionType.MEDIA_NEXT -> MediaControl.Cmd.NEXT
                        ActionType.MEDIA_PREV -> MediaControl.Cmd.PREV
                        ActionType.MEDIA_FWD -> MediaControl.Cmd.FWD
                        ActionType.MEDIA_BACK -> MediaControl.Cmd.BACK
                        else -> MediaControl.Cmd.TOGGLE
                    }
                    ActionOutcome(MediaControl.run(context, cmd), MediaControl.label(context, cmd))
                }
                ActionType.UI_INTERACTION -> UiInteraction.perform(context, a)
                ActionType.YT_PLAY -> {
                    val (query, channel) = YouTubePlay.splitParam(a.param)
                    YouTubePlay.play(context, query, channel)
                }
                ActionType.APP_ACTIVITY -> AppActivities.launch(context, a.param)
                // UnlockActivity is started from the main thread.
                ActionType.SYS_UNLOCK -> withContext(Dispatchers.Main) {
                    ActionOutcome(UnlockActivity.start(context),
                        context.getString(R.string.a_sys_unlock))
                }
                // System toggles: off the main thread.
                ActionType.SYS_BLUETOOTH, ActionType.SYS_DND, ActionType.SYS_BRIGHTNESS,
                ActionType.SYS_HOTSPOT, ActionType.SYS_SCREEN_READER, ActionType.SYS_A11Y_SERVICE,
                ActionType.SYS_MOBILE_DATA ->
                    withContext(Dispatchers.IO) { Edition.runSystemAction(context, a) }
                // OPEN_APP/CALL/DIAL/FLASH/TOAST/VOICE/CUSTOM + unavailable
                else -> withContext(Dispatchers.Main) { runSimple(a) }
            }
        } catch (c: CancellationException) {
            throw c // cancellation must not be swallowed
        } catch (e: SecurityException) {
            val msg = e.message ?: e.javaClass.simpleName
            ActionOutcome(false, localize(R.string.act_err_security, msg))
        } catch (e: Exception) {
            val msg = e.message ?: e.javaClass.simpleName
            ActionOutcome(false, localize(R.string.act_err_generic, msg))
        }

    /** The simple actions with a localized outcome per action type. */
    private fun runSimple(a: GestureAction): ActionOutcome = try {
        when (a.type) {
            ActionType.OPEN_APP -> openApp(a.param)
            ActionType.CALL_CONTACT, ActionType.DIAL_NUMBER -> callOrDial(a.param, a.type, a.displayLabel)
            ActionType.TOGGLE_FLASHLIGHT -> toggleFlash()
            ActionType.SHOW_TOAST -> {
                // A blank param falls back to the action's display label.
                showToast(a.param.ifBlank { a.displayLabel })
                ActionOutcome(true, localize(R.string.act_toast_shown))
            }
            ActionType.START_VOICE -> Edition.startVoice(context)
            ActionType.CUSTOM_INTENT -> {
                showToast(localize(R.string.act_custom_toast, a.param))
                ActionOutcome(true, localize(R.string.act_custom_result, a.param))
            }
            else -> ActionOutcome(false, localize(R.string.act_unavailable_here))
        }
    } catch (e: SecurityException) {
        ActionOutcome(false, localize(R.string.act_err_security, e.message ?: e.javaClass.simpleName))
    } catch (e: ActivityNotFoundException) {
        ActionOutcome(false, localize(R.string.act_err_no_app))
    } catch (e: Exception) {
        ActionOutcome(false, localize(R.string.act_err_generic, e.message ?: e.javaClass.simpleName))
    }

    /** App launch. Starts the app launch intent if installed, otherwise
     *  a message instead of a crash. */
    private fun openApp(pkg: String): ActionOutcome {
        // A blank package gets its own message, not a failed lookup.
        if (pkg.isBlank()) return ActionOutcome(false, localize(R.string.act_no_app_selected))
        val intent = context.packageManager.getLaunchIntentForPackage(pkg)
        if (intent == null) return ActionOutcome(false, localize(R.string.act_app_missing, pkg))
        // NEW_TASK is needed because this context may not be an Activity, and starting an activity
        // from a non-Activity context without it throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return ActionOutcome(true, localize(R.string.act_app_opened, pkg))
    }

    /** CALL_PHONE granted → direct call, otherwise dialer window. */
    private fun callOrDial(number: String, type: ActionType, label: String): ActionOutcome {
        if (number.isBlank()) return ActionOutcome(false, localize(R.string.act_no_number))
        // Encoding keeps characters such as '#' or spaces inside the number instead of letting
        // them be read as URI syntax. For example, "12#3" becomes "tel:12%233".
        val uri = Uri.parse("tel:" + Uri.encode(number))
        val who = label.ifBlank { number }
        return if (type == ActionType.CALL_CONTACT &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
            == PackageManager.PERMISSION_GRANTED
        ) {
            context.startActivity(Intent(Intent.ACTION_CALL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            ActionOutcome(true, localize(R.string.act_calling, who))
        } else {
            context.startActivity(Intent(Intent.ACTION_DIAL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            val msg = if (type == ActionType.CALL_CONTACT) localize(R.string.act_call_no_perm, who) else
                localize(R.string.act_dial_opened, who)
            // A call request without CALL_PHONE still opens the dialer, but it reports failure.
            // DIAL_NUMBER reports success for the same dialer.
            ActionOutcome(type != ActionType.CALL_CONTACT, msg)
        }
    }

    /** Toggles the torch of the first camera with a flash. The state is tracked
     *  locally, not read back from the system. */
    private fun toggleFlash(): ActionOutcome {
        return try {
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Takes the first camera that reports a flash. A missing FLASH_INFO_AVAILABLE value
            // counts as no flash.
            val camId = cm.cameraIdList.firstOrNull { id ->
                val c = cm.getCameraCharacteristics(id)
                c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: return ActionOutcome(false, localize(R.string.act_no_flash))
            val next = !flashOn
            cm.setTorchMode(camId, next)
            flashOn = next
            ActionOutcome(true, localize(
                if (flashOn) R.string.act_flash_on else R.string.act_flash_off))
        } catch (e: Exception) {
            ActionOutcome(false, localize(R.string.act_flash_err, e.message ?: e.javaClass.simpleName))
        }
    }

    private fun showToast(msg: String) {
        // Posting to the main looper lets callers on background dispatchers, such as execute's
        // Default coroutine, show a toast. Toast needs a Looper thread.
        mainHandler.post { Toast.makeText(L10n.ctx(context), msg, Toast.LENGTH_SHORT).show() }
    }

    companion object {
        /**
         * Shared by every ActionExecutor instance and only flipped here, so it can disagree with
         * the real torch if the torch is switched elsewhere. The next toggle then re-applies the
         * state it already has.
         */
        @Volatile private var flashOn = false
        const val ACTION_START_VOICE = "com.privarix.app.START_VOICE"

        /** Background scope for fire-and-forget runs. */
        private val backgroundScope =
            CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }
}
