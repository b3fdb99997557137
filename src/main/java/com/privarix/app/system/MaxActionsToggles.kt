package com.privarix.app.system

import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.provider.Settings
import androidx.core.location.LocationManagerCompat

/*
 * Read and write halves of the connectivity toggles in [MaxActions.runAction]: each state reader
 * gives null when the state can't be read, and each *Label gives the Shizuku shell command that
 * switches the setting to the wanted state.
 */

internal fun wifiState(c: Context): Boolean? = c.getSystemService(WifiManager::class.java)?.isWifiEnabled

internal fun airplaneState(c: Context): Boolean? =
    Settings.Global.getInt(c.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0

internal fun locationState(c: Context): Boolean? =
    c.getSystemService(LocationManager::class.java)?.let { LocationManagerCompat.isLocationEnabled(it) }

internal fun nfcState(adapter: NfcAdapter): Boolean? = adapter.isEnabled

internal fun Context.wifiLabel(on: Boolean): String = "svc wifi ${if (on) "enable" else "disable"}"

internal fun Context.airplaneLabel(on: Boolean): String =
    "cmd connectivity airplane-mode ${if (on) "enable" else "disable"}"

internal fun Context.locationLabel(on: Boolean): String = "cmd location set-location-enabled $on"

internal fun Context.nfcLabel(on: Boolean): String = "svc nfc ${if (on) "enable" else "disable"}"

/** `am force-stop` with the package quoted as one shell word. */
internal fun forceStopCommand(pkg: String): String = "am force-stop ${ShizukuShell.q(pkg)}"
