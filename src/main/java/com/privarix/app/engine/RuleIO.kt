package com.privarix.app.engine

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.core.FmdCore
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.Rule
import com.privarix.app.data.model.VolumeSequence
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Translates between stored Rules and the portable JSON form (rules
 * without IDs). Export and import both go through the repository's
 * parsers.
 *
 * Save policy on a name clash: SKIP leaves the existing rule alone,
 * RENAME keeps both, REPLACE overwrites the existing rule.
 */
object RuleIO {

    enum class Conflict { SKIP, RENAME, REPLACE }

    // Every trigger type is accepted in this edition.
    val edition: RuleJson.Edition
        get() = RuleJson.Edition(
            { it.available },
            { t -> t.maxOnly; true }
        )

    // ---- export ----

    fun toData(app: PrivaRixApp, r: Rule): RuleJson.RuleData {
        val repo = app.ruleRepository
        // Rule-level (legacy) conditions are copied onto actions that have
        // no conditions of their own, so they survive the export.
        val legacy = repo.parseConditions(r)
        val actions = repo.parseActions(r).map { a ->
            if (legacy.isNotEmpty() && a.resolvedConditions().isEmpty()) a.copy(conditions = legacy) else a
        }
        return RuleJson.RuleData(
            name = r.name, trigger = r.gestureType, triggerConfig = repo.parseTrigger(r),
            enabled = r.enabled, actions = actions,
            localVars = repo.parseLocalVars(r), options = repo.parseOptions(r)
        )
    }

    suspend fun exportJson(app: PrivaRixApp, ids: List<Long>? = null): String = withContext(Dispatchers.IO) {
        val rules = app.ruleRepository.getAll().filter { ids == null || it.id in ids }
        RuleJson.export(rules.map { toData(app, it) }, app.packageName + " 2.3", System.currentTimeMillis())
    }

    // ---- file I/O ----

    suspend fun writeTo(app: PrivaRixApp, uri: Uri, ids: List<Long>?): Int =
        withContext(Dispatchers.IO) {
            val json = exportJson(app, ids)
            app.contentResolver.openOutputStream(uri, "wt")?.use { it.write(json.toByteArray()) }
                ?: throw java.io.IOException("open")
            // With ids given, this returns the requested count, not how many rules matched.
            ids?.size ?: app.ruleRepository.getAll().size
        }

    /** Reads the picked file as UTF-8, rejecting anything over 2 MB. */
    suspend fun readFrom(app: PrivaRixApp, uri: Uri): String = withContext(Dispatchers.IO) {
        app.contentResolver.openInputStream(uri)?.use { s ->
            val b = s.readBytes()
            if (b.size > 2_000_000) throw java.io.IOException("too large")
            String(b)
        } ?: throw java.io.IOException("open")
    }

    fun parse(text: String): RuleJson.Result = RuleJson.parseFile(text, edition, FmdCore::planProgram)

    // ---- import ----

    data class ImportReport(
        val added: Int, val replaced: Int, val skipped: Int,
        val rejected: Int, val issues: List<RuleJson.Issue>, val fatal: Boolean
    )

    suspend fun save(app: PrivaRixApp, rules: List<RuleJson.RuleData>, conflict: Conflict, prior: RuleJson.Result? = null): ImportReport =
        withContext(Dispatchers.IO) {
            val repo = app.ruleRepository
            var added = 0; var replaced = 0; var skipped = 0
            // If stored rules share a name, only the last one with that name is matched.
            val existing = repo.getAll().associateBy { it.name }.toMutableMap()
            for (d in rules) {
                var name = d.name
                var id = 0L
                val hit = existing[name]
                if (hit != null) when (conflict) {
                    Conflict.SKIP -> { skipped++; continue }
                    Conflict.REPLACE -> { id = hit.id; replaced++ }
                    Conflict.RENAME -> {
                        var i = 2
                        // RENAME takes the first free numeric suffix from 2 up: if "Wake" and
                        // "Wake (2)" exist, the import is saved as "Wake (3)".
                        while (existing.containsKey("$name ($i)")) i++
                        name = "$name ($i)"
                    }
                }
                // An id of 0 stores a new rule; REPLACE passes the clashing rule's id so it is
                // overwritten. Rule-level conditions are saved empty because export folds them
                // into the actions.
                val newId = repo.save(id, name, d.trigger, d.actions, emptyList(), d.enabled, d.triggerConfig, d.localVars, d.options)
                if (id == 0L) added++
                // Track within the batch so two imports in one file with
                // the same name don't both think they're new.
                repo.getById(newId)?.let { existing[name] = it }
            }
            // Rescheduling runs once after the whole batch, so time triggers include every
            // imported rule.
            TimeScheduler.rescheduleAll(app)
            ImportReport(
                added, replaced, skipped,
                rejected = prior?.rejected ?: 0,
                issues = prior?.issues.orEmpty(),
                fatal = prior?.fatal ?: false
            )
        }

    // ---- local backups: newest KEEP_BACKUPS kept, zero config ----

    const val KEEP_BACKUPS = 7
    private const val PREFS = "fmd_backup"

    fun backupDir(c: Context) = File(c.filesDir, "backups").apply { mkdirs() }

    fun backups(c: Context): List<File> = backupDir(c).listFiles { f -> f.name.endsWith(".json") }
        ?.sortedByDescending { it.name } ?: emptyList()

    /** Writes a snapshot and keeps only the newest [KEEP_BACKUPS]. */
    suspend fun backupNow(app: PrivaRixApp): File? = withContext(Dispatchers.IO) {
        val all = app.ruleRepository.getAll()
        // With no rules, no file is written and "last" is not updated, so the next scheduleDaily
        // call tries again.
        if (all.isEmpty()) return@withContext null
        val json = RuleJson.export(all.map { toData(app, it) }, app.packageName + " 2.3", System.currentTimeMillis())
        val stamp = java.text.SimpleDateFormat("yyyyMMdd-HHmm", java.util.Locale.US).format(java.util.Date())
        val f = File(backupDir(app), "fmd-$stamp.json")
        f.writeText(json)
        // The yyyyMMdd-HHmm stamp sorts by name in time order, so dropping the first seven of the
        // descending list deletes only older snapshots. Two backups in the same minute share one
        // file name, and the later one overwrites the earlier.
        backups(app).drop(KEEP_BACKUPS).forEach { it.delete() }
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("last", System.currentTimeMillis()).apply()
        f
    }

    fun lastBackup(c: Context): Long = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("last", 0)

    /** Schedules a 24 h inexact repeating alarm and backs up immediately
     *  if the last backup is more than a day old or has never run. */
    fun scheduleDaily(app: PrivaRixApp) {
        val am = app.getSystemService(AlarmManager::class.java)
        // A fixed request code with FLAG_UPDATE_CURRENT makes repeated calls reuse one
        // PendingIntent, so the alarm is replaced rather than added again.
        val pi = PendingIntent.getBroadcast(
            app, 7301, Intent(app, BackupReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The first run is one hour from now, then about daily. RTC does not wake a sleeping
        // device.
        am?.setInexactRepeating(
            AlarmManager.RTC, System.currentTimeMillis() + 60 * 60_000L,
            AlarmManager.INTERVAL_DAY, pi
        )
        // lastBackup is 0 when no backup has run, so the gap always exceeds 86,400,000 ms and a
        // backup starts at once.
        if (System.currentTimeMillis() - lastBackup(app) > 24 * 60 * 60_000L) {
            // Failures are ignored here, and "last" stays unchanged, so the next call retries.
            CoroutineScope(Dispatchers.IO).launch { try { backupNow(app) } catch (_: Exception) {} }
        }
    }

    // ---- trigger display for the transfer UI ----

    fun triggerLabelRes(key: String): Int? {
        GestureType.fromName(key)?.let { return it.labelRes }
        if (VolumeSequence.parse(key) != null) return R.string.g_vol_seq
        return null
    }
}
