/*
 * Hosts the Compose AppShell UI under PrivaRixTheme. The base context goes through L10n.wrap. On
 * create, the activity asks at once for any runtime permissions not yet granted and calls
 * Edition.onActivityCreate. While the activity is visible, it forwards window layout updates to
 * DeviceStateMonitor. It installs its own recreate callback as L10n.onChanged and, on destroy,
 * removes it only if that callback is still the one installed.
 */
package com.privarix.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.window.layout.WindowInfoTracker

import com.privarix.app.edition.Edition
import com.privarix.app.util.DeviceStateMonitor
import com.privarix.app.util.L10n

import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    // 向 DeviceStateMonitor 標示折疊資訊來源(此 Activity)的 id
    companion object { internal val WINDOW_SOURCE = R.string.fold_win_app }

    /**
     * This runs before onCreate, so every resource the activity loads comes through the context
     * that L10n.wrap returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(L10n.wrap(newBase))
    }

    /** 語言變更時重建此 Activity(新字串立即套用) */
    private val recreateOnLocale: () -> Unit = { recreate() }

    // 一起要所有尚未取得的權限(Edition 額外需要的 + 電話/通訊錄;API 33+ 再加通知)
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { /* 結果不另做處理 */ }

    private fun requestNeededPermissions() {
        val needed = Edition.extraRuntimePermissions
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
            .toMutableList()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.CALL_PHONE)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.READ_CONTACTS)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never ask
        // for it.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.POST_NOTIFICATIONS)
        // The launcher is a field initializer because the Activity Result API needs it registered
        // before the activity reaches STARTED. When everything is already granted, no request is
        // made.
        if (needed.isNotEmpty()) permissionLauncher.launch(needed.toTypedArray())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This stores this exact lambda instance, which onDestroy later compares against by
        // identity.
        L10n.onChanged = recreateOnLocale
        requestNeededPermissions()
        com.privarix.app.edition.Edition.onActivityCreate(this)
        // 畫面可見(STARTED)期間把 WindowLayoutInfo 交給 DeviceStateMonitor;停止收集時清除此來源的折疊狀態
        lifecycleScope.launch {
            // This suspends until the activity is destroyed and reruns the block on every return
            // to STARTED. Each stop cancels the collector, which is what triggers the finally
            // block.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                try {
                    WindowInfoTracker.getOrCreate(this@MainActivity)
                        .windowLayoutInfo(this@MainActivity)
                        .collect { DeviceStateMonitor.onWindowLayoutInfo(it, WINDOW_SOURCE) }
                } finally {
                    DeviceStateMonitor.clearWindowFold(WINDOW_SOURCE)
                }
            }
        }
        setContent { PrivaRixTheme { AppShell() } }
    }

    override fun onDestroy() {
        // The identity check means that if another activity has since installed its own callback,
        // that callback stays in place.
        if (L10n.onChanged === recreateOnLocale) L10n.onChanged = null
        super.onDestroy()
    }
}
