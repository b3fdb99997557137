/*
 * Runs one fingerprint check and dispatches the FINGERPRINT_PROMPT rules when it passes. onCreate
 * uses the framework BiometricPrompt on API 28 and newer, and FingerprintManager below that. Both
 * paths store their CancellationSignal in the shared field so onDestroy can stop a pending scan.
 * Success, errors, Cancel and unavailable hardware each end in finish().
 */
package com.privarix.app.service

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.widget.Toast

import com.privarix.app.R
import com.privarix.app.data.model.GestureType
import com.privarix.app.util.L10n
import com.privarix.app.util.RuleDispatcher

/**
 * A small activity that shows the built-in Android fingerprint prompt.
 *
 * On API 28+ this is the system BiometricPrompt dialog with title, subtitle and a
 * Cancel button; on older devices FingerprintManager is used with a toast hint.
 * On success it dispatches the FINGERPRINT_PROMPT action.
 */
class FingerprintPromptActivity : Activity() {

    /**
     * Holds the signal only while a scan is pending. It is null before either start method runs
     * and after onDestroy clears it.
     */
    private var cancel: CancellationSignal? = null

    /**
     * Wraps the base context with L10n, so every getString call in this activity goes through the
     * wrapped context.
     */
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(L10n.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each onCreate starts a new scan. onDestroy cancels any earlier one through the shared
        // signal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) startFrameworkPrompt()
        else startLegacyFingerprint()
    }

    override fun onDestroy() {
        // Stops a scan still in progress when the activity is destroyed without a result. It does
        // nothing when no scan was started, for example after the no-hardware exit.
        cancel?.cancel()
        cancel = null
        super.onDestroy()
    }

    /** API 28+ : android.hardware.biometrics.BiometricPrompt — system dialog with text + Cancel. */
    private fun startFrameworkPrompt() {
        // Gate on STRONG biometrics (fingerprint is a strong biometric).
        if (Build.VERSION.SDK_INT >= 30) {
            val mgr = getSystemService(BiometricManager::class.java)
            // A null manager counts as missing hardware, so strongUnavailable then shows the
            // no-hardware text.
            val can = mgr?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                ?: BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
            if (can != BiometricManager.BIOMETRIC_SUCCESS) {
                Toast.makeText(this, strongUnavailable(can), Toast.LENGTH_LONG).show()
                // The return is required because finish() only schedules destruction. Without it,
                // the prompt would still be built and shown.
                finish(); return
            }
        }
        val builder = BiometricPrompt.Builder(this)
            .setTitle(getString(R.string.fingerprint_prompt_title))
            .setSubtitle(getString(R.string.fingerprint_prompt_subtitle))
            .setDescription(getString(R.string.fingerprint_prompt_description))
            // Must set a NegativeButton so a Cancel button is shown.
            .setNegativeButton(getString(R.string.cancel), mainExecutor) { _, _ -> finish() }
        // setAllowedAuthenticators exists only from API 30. On API 29,
        // setConfirmationRequired(false) lets a match complete without an extra confirm tap. API
        // 28 sets neither.
        if (Build.VERSION.SDK_INT >= 30) {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        } else if (Build.VERSION.SDK_INT >= 29) {
            builder.setConfirmationRequired(false)
        }
        // The signal is stored in cancel before authenticate runs, so onDestroy can stop this
        // scan.
        val signal = CancellationSignal().also { cancel = it }
        builder.build().authenticate(signal, mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess()
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    // Cancel codes, which come from the Cancel button, the user or the onDestroy
                    // signal, finish silently. Other errors show the system text, or the generic
                    // text when errString is null.
                    if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED &&
                        errorCode != BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                        Toast.makeText(this@FingerprintPromptActivity,
                            errString ?: getString(R.string.fingerprint_unavailable_generic),
                            Toast.LENGTH_LONG).show()
                    }
                    finish()
                }
            })
    }

    /** Legacy < API 28 : FingerprintManager with a toast hint. */
    @Suppress("DEPRECATION")
    private fun startLegacyFingerprint() {
        // The manager is looked up by service name and cast with as?, so a missing service gives
        // null and takes the no-hardware branch.
        val fm = getSystemService("fingerprint") as? FingerprintManager
        if (fm == null || !fm.isHardwareDetected) {
            Toast.makeText(this, getString(R.string.fingerprint_no_hardware), Toast.LENGTH_LONG).show()
            finish(); return
        }
        if (!fm.hasEnrolledFingerprints()) {
            Toast.makeText(this, getString(R.string.fingerprint_none_enrolled), Toast.LENGTH_LONG).show()
            finish(); return
        }
        val signal = CancellationSignal().also { cancel = it }
        Toast.makeText(this, getString(R.string.fingerprint_legacy_touch), Toast.LENGTH_LONG).show()
        // A null crypto object and flags of 0 ask for plain fingerprint matching with no key bound
        // to the result.
        fm.authenticate(null, signal, 0,
            object : FingerprintManager.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
                    onSuccess()
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    // 5 = cancelled, 10 = cancelled by the user
                    if (errorCode != 5 && errorCode != 10) {
                        Toast.makeText(this@FingerprintPromptActivity,
                            errString ?: getString(R.string.fingerprint_unavailable_generic),
                            Toast.LENGTH_LONG).show()
                    }
                    // This path has no Cancel button, so only success, an error or onDestroy ends
                    // the scan. A failed match keeps it running.
                    finish()
                }
            }, null)
    }

    private fun onSuccess() {
        // Rules are dispatched before the toast and finish(), with this activity as the context.
        RuleDispatcher.dispatch(this, GestureType.FINGERPRINT_PROMPT)
        Toast.makeText(this, getString(R.string.fingerprint_success), Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Maps the code from the API 30 check to a message. For example,
     * BIOMETRIC_ERROR_HW_UNAVAILABLE gives the hardware-unavailable text, and any code not listed
     * here gives the generic text.
     */
    private fun strongUnavailable(code: Int): String = when (code) {
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> getString(R.string.fingerprint_none_enrolled)
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> getString(R.string.fingerprint_no_hardware)
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> getString(R.string.fingerprint_hw_unavailable)
        else -> getString(R.string.fingerprint_unavailable_generic)
    }
}
