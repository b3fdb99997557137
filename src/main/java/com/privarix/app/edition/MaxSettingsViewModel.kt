/*
 * Connects the Max settings screen to stored settings and the Shizuku key source. The voice switch
 * is a StateFlow backed by SettingsRepository, and writes to it are launched in viewModelScope.
 * Shizuku status is not reactive: shizukuUi() reads ShizukuKeySource fresh on each call, so the
 * screen must call it again to see changes. Changing the key-source mode stores it, resets the
 * detectors and then runs applyShizuku, which may start GestureForegroundService before it
 * refreshes the status.
 */
package com.privarix.app.edition

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.privarix.app.data.repository.KeySourceMode
import com.privarix.app.data.repository.KeySourcePrefs
import com.privarix.app.data.repository.SettingsRepository
import com.privarix.app.input.KeyInputHub
import com.privarix.app.service.FingerprintPromptActivity
import com.privarix.app.service.GestureForegroundService
import com.privarix.app.shizuku.ShizukuKeySource
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MaxSettingsViewModel(app: Application) : AndroidViewModel(app) {

    private val settings = SettingsRepository(app)
    /**
     * Reports false until the repository first emits. Collection continues for 5 seconds after the
     * last subscriber leaves, so a short gap such as a configuration change does not restart it.
     */
    val voiceEnabled: StateFlow<Boolean> = settings.voiceEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    fun setVoiceEnabled(enabled: Boolean) {
        viewModelScope.launch { settings.setVoiceEnabled(enabled) }
    }

    private val keySourcePrefs = KeySourcePrefs(app)

    /** Snapshot of the current Shizuku availability. */
    fun shizukuUi(): ShizukuUi {
        val ctx = getApplication<Application>()
        return ShizukuUi(
            installed = ShizukuKeySource.isInstalled(ctx),
            running = ShizukuKeySource.isRunning(),
            granted = ShizukuKeySource.isGranted(),
            reading = ShizukuKeySource.isReading(),
            delivering = ShizukuKeySource.isDeliveringKeys(),
            lastError = ShizukuKeySource.lastError,
            lastLine = ShizukuKeySource.lastLine,
            mode = keySourcePrefs.mode
        )
    }

    /** Fire the Shizuku permission prompt; returns why it could not, or null when it could. */
    fun requestShizukuPermission(): String? {
        val ctx = getApplication<Application>()
        val err = ShizukuKeySource.requestPermission(ctx)
        // (Re)start the service.
        GestureForegroundService.ensureRunning(ctx)
        return err
    }

    /**
     * Start the service if the Shizuku key source wants to run, then refresh
     * the Shizuku status. It never grants anything; granting only happens via
     * [requestShizukuPermission].
     */
    fun applyShizuku() {
        val ctx = getApplication<Application>()
        if (ShizukuKeySource.wantsToRun(ctx)) {
            GestureForegroundService.ensureRunning(ctx)
        }
        ShizukuKeySource.refresh()   // update status only
    }

    /** Persist the key-source mode and reset the detectors. */
    fun setKeySourceMode(mode: KeySourceMode) {
        // The mode is stored first, so the detector reset and applyShizuku that follow run after
        // the new mode is saved.
        keySourcePrefs.mode = mode
        KeyInputHub.resetDetectors()
        applyShizuku()
    }

    fun openShizukuApp(): Boolean {
        val ctx = getApplication<Application>()
        val pm = ctx.packageManager
        // When the Shizuku package has no launch intent, for example because it is not installed,
        // this falls back to a view intent for its Play Store page.
        val intent = pm.getLaunchIntentForPackage("moe.shizuku.privileged.api")
            ?: Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=moe.shizuku.privileged.api")
            )
        // NEW_TASK is needed because the activity is started from the application context. Any
        // exception, such as no app handling the intent, returns false.
        return try {
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
        } catch (_: Exception) { false }
    }

    fun openFingerprintPrompt() {
        val ctx = getApplication<Application>()
        ctx.startActivity(
            Intent(ctx, FingerprintPromptActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * lastError is a function of Context, so its message is built from whichever Context the UI
     * passes in when it shows it.
     */
    data class ShizukuUi(
        val installed: Boolean,
        val running: Boolean,
        val granted: Boolean,
        val reading: Boolean,
        val delivering: Boolean,
        val lastError: ((Context) -> String)?,
        val lastLine: String,
        val mode: KeySourceMode
    )
}
