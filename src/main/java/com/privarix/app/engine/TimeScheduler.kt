package com.privarix.app.engine

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.privarix.app.PrivaRixApp
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.Rule
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.edition.Edition
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Schedules exact alarms for time triggers and re-registers geofence triggers.
 */
object TimeScheduler {

    private const val TAG = "TimeScheduler"
    private const val PREFS = "fmd_alarms"
    const val ACTION_FIRE = "com.privarix.app.TIME_FIRE"
    const val EXTRA_ID = "rule_id"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; IO suits the repository
     * reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** When the type becomes due next (epoch millis), strictly after [now]; null if
     *  the rule can never fire again. */
    fun nextFire(type: GestureType, cfg: TriggerConfig, now: Long, zone: TimeZone): Long? = when (type) {
        GestureType.TIME_DAILY -> TimeMath.parseHm(cfg.time)?.let { TimeMath.nextDaily(now, zone, it, cfg.days) }
        GestureType.TIME_DATE -> TimeMath.parseHm(cfg.time)?.let { TimeMath.atDate(now, zone, cfg.date, it) }
        GestureType.TIME_INTERVAL -> {
            // Default is 15 minutes, clamped so 0 → 1 and 5000 → 1440. The interval counts from
            // scheduling time, not from the last firing.
            val mins = (cfg.minutes ?: 15).coerceIn(1, 1440).toLong()
            now + mins * 60_000L  // minutes >= 1 enforced here, so no zero-delay loop
        }
        GestureType.TIME_SUN -> {
            val lat = cfg.lat; val lon = cfg.lon
            // Both coordinates are required. Any sun value other than exactly "SUNSET", null
            // included, means sunrise.
            if (lat == null || lon == null) null
            else TimeMath.nextSun(now, zone, lat, lon, sunrise = cfg.sun != "SUNSET", offsetMin = cfg.offsetMin ?: 0)
        }
        else -> null
    }

    /**
     * Below API 31 there is no exact-alarm permission to check.
     */
    fun canExact(c: Context): Boolean =
        Build.VERSION.SDK_INT < 31 || c.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()

    private fun pi(c: Context, id: Long, create: Boolean): PendingIntent? {
        val i = Intent(c, TimeTriggerReceiver::class.java).setAction(ACTION_FIRE).putExtra(EXTRA_ID, id)
        // FLAG_NO_CREATE returns null when no matching intent exists, so cancelling never creates
        // one. FLAG_IMMUTABLE states the mutability API 31+ requires.
        val flags = (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
            PendingIntent.FLAG_IMMUTABLE
        // requestCode is an Int: keep the low 31 bits of the id so it stays non-negative.
        return PendingIntent.getBroadcast(c, ((id and 0x7FFFFFFFL).toInt()), i, flags)
    }

    /** (Re)schedule one rule: when it is an enabled time rule with a future firing,
     *  set the next exact alarm + record it; otherwise clear any prior alarm. */
    fun scheduleRule(c: Context, rule: Rule, cfg: TriggerConfig) {
        val type = GestureType.fromName(rule.gestureType)
        val alarm = c.getSystemService(AlarmManager::class.java)!!
        val prefs = c.getSharedPreferences(PREFS, 0)
        if (type == null || !type.isTime || !rule.enabled) {
            cancel(c, rule.id)
            return
        }
        val now = System.currentTimeMillis()
        // The default zone is read at scheduling time; a zone change only takes effect on the next
        // reschedule.
        val at = nextFire(type, cfg, now, TimeZone.getDefault())
        if (at == null) { cancel(c, rule.id); return }
        val p = pi(c, rule.id, create = true) ?: return
        try {
            // Both variants fire during Doze; the inexact one may be delayed.
            if (canExact(c)) alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p)
            else alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p)
            prefs.edit().putLong(rule.id.toString(), at).apply()
        } catch (e: SecurityException) {
            // The permission can be revoked between the check and the call, so this falls back to
            // an inexact alarm.
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p)
            prefs.edit().putLong(rule.id.toString(), at).apply()
        }
    }

    fun cancel(c: Context, id: Long) {
        pi(c, id, create = false)?.let {
            // Cancelling the PendingIntent too makes later FLAG_NO_CREATE lookups return null.
            c.getSystemService(AlarmManager::class.java)!!.cancel(it); it.cancel()
        }
        c.getSharedPreferences(PREFS, 0).edit().remove(id.toString()).apply()
    }

    /** The next scheduled firing time (epoch ms) for a rule, or null if none/unknown. */
    fun scheduledAt(c: Context, id: Long): Long? {
        // 0 means no record, so only positive times are returned.
        val v = c.getSharedPreferences(PREFS, 0).getLong(id.toString(), 0L)
        return v.takeIf { it > 0 }
    }

    /**
     * Restore time alarms and geofence registrations for all rules, dropping the
     * alarms of rules that no longer exist.
     */
    fun rescheduleAll(context: Context) {
        val app = context.applicationContext as? PrivaRixApp ?: return
        // Runs in the background; the caller returns right away.
        scope.launch {
            try {
                val repo = app.ruleRepository
                val rules = repo.getAll()

                // 1) Cancel alarms recorded for rules that no longer exist.
                val live = rules.map { it.id.toString() }.toSet()
                val prefs = app.getSharedPreferences(PREFS, 0)
                // Every recorded id without a live rule is stale. Keys that are not numbers are
                // skipped below.
                val staleKeys = prefs.all.keys.filter { it !in live }
                for (k in staleKeys) {
                    k.toLongOrNull()?.let { staleId ->
                        cancel(app, staleId)
                    }
                }

                // 2) (Re)schedule every rule; scheduleRule cancels non-time or disabled ones.
                // Exact-alarm permission is checked inside scheduleRule (falls back to inexact).
                for (rule in rules) {
                    scheduleRule(app, rule, repo.parseTrigger(rule))
                }
                // Only enabled geofence rules are passed on; the list is passed even when empty.
                val geofenceRules = rules
                    .filter { it.enabled }
                    .mapNotNull { rule ->
                        val type = GestureType.fromName(rule.gestureType)
                        if (type != null && type.isGeofence) {
                            Triple(rule.id, type, repo.parseTrigger(rule))
                        } else {
                            null
                        }
                    }
                Edition.scheduleGeofences(app, geofenceRules)
            } catch (e: Exception) {
                // One failure stops the remaining scheduling for this pass.
                Log.e(TAG, "reschedule failed", e)
            }
        }
    }
}
