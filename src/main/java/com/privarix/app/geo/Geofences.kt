/*
 * Registers one proximity alert per rule that has coordinates, using LocationManager directly.
 * schedule first removes alerts for rule ids saved in shared preferences that are no longer
 * wanted. It then adds alerts for the wanted rules and saves each id that registers. Each alert
 * sends a broadcast carrying the rule id to GeofenceReceiver.
 */
package com.privarix.app.geo

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.TriggerConfig

/**
 * Geofences via [LocationManager.addProximityAlert] — no Google Play Services
 * needed.
 */
object Geofences {
    const val ACTION = "com.privarix.app.GEOFENCE"
    private const val TAG = "Geofences"
    private const val PREFS = "fmd_geo"

    fun hasPermission(c: Context) =
        ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Below Android 10 there is no separate background location permission, so this returns true.
     */
    fun hasBackground(c: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** With [create] false, returns null when no such PendingIntent exists yet. */
    private fun piFor(c: Context, ruleId: Long, create: Boolean): PendingIntent? {
        val i = Intent(c, GeofenceReceiver::class.java).setAction(ACTION).putExtra("rule_id", ruleId)
        // FLAG_MUTABLE on Android 12 and later lets LocationManager add the "entering" extra that
        // the receiver reads.
        val flags = (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        // The request code keeps the low 30 bits of the id and sets bit 30, so rule 5 becomes
        // 0x40000005.
        return PendingIntent.getBroadcast(c, (ruleId and 0x3FFFFFFF).toInt() or 0x40000000, i, flags)
    }

    @Suppress("MissingPermission")
    fun schedule(c: Context, rules: List<Triple<Long, GestureType, TriggerConfig>>) {
        val lm = c.getSystemService(LocationManager::class.java) ?: return
        val prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Rules without both latitude and longitude get no geofence, and for duplicate ids the
        // last rule wins.
        val wanted = rules.filter { it.third.lat != null && it.third.lon != null }.associateBy { it.first }
        // Drop previously-registered geofences whose rules no longer want one.
        prefs.all.keys.mapNotNull { it.toLongOrNull() }.filter { !wanted.containsKey(it) }.forEach { old ->
            piFor(c, old, false)?.let { pi ->
                try {
                    lm.removeProximityAlert(pi)
                } catch (e: Exception) {
                }
                pi.cancel()
            }
            prefs.edit().remove(old.toString()).apply()
        }
        // Removal runs before this check, so stale alerts are still cleared after fine location is
        // revoked.
        if (!hasPermission(c)) return
        wanted.values.forEach { (ruleId, _, cfg) ->
            val pi = piFor(c, ruleId, true) ?: return@forEach
            try {
                // Radius defaults to 200 m and is clamped to 50–50,000, so 10 becomes 50. An
                // expiration of -1 means the alert never expires.
                lm.addProximityAlert(cfg.lat!!, cfg.lon!!, (cfg.radiusM ?: 200).coerceIn(50, 50_000).toFloat(), -1L, pi)
                prefs.edit().putBoolean(ruleId.toString(), true).apply()
            } catch (e: Exception) {
                Log.w(TAG, "proximity $ruleId: ${e.message}")
            }
        }
    }
}
