package com.privarix.app.engine

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import org.robolectric.RuntimeEnvironment
import com.privarix.app.PrivaRixApp
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.model.Variable
import com.privarix.app.data.repository.VolumeTimingPrefs
import com.privarix.app.ui.tools.ExportSettingsTask
import com.privarix.app.ui.tools.ExportTask
import com.privarix.app.ui.tools.ImportConfirmAction
import com.privarix.app.ui.tools.ImportTask
import com.privarix.app.util.SettingsBackup
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Rules files, backups and the settings file, through the tasks the import/export screen runs. */
@RunWith(RobolectricTestRunner::class)
class RuleIOTest {
    private val app = RuntimeEnvironment.getApplication() as PrivaRixApp
    @org.junit.Before fun empty() = com.privarix.app.ui.Ui.clearRules(app)
    private val repo = app.ruleRepository
    private val file = File(app.cacheDir, "rules.json")
    private val uri = Uri.fromFile(file)

    private fun save(name: String, vararg types: ActionType) = runBlocking {
        repo.save(0, name, "VOLUME_UP_DOUBLE_PRESS", types.map { GestureAction(it) }, emptyList(), true,
            TriggerConfig(), listOf(Variable("n", value = "1")), com.privarix.app.data.model.RuleOptions())
    }
    private fun clear() = runBlocking { repo.getAll().forEach { repo.delete(it.id) } }
    private fun names() = runBlocking { repo.getAll() }.map { it.name }.sorted()

    @Test
    fun exportTwoRulesAndImportThemIntoAnEmptyDatabase() = runBlocking {
        save("A", ActionType.TOGGLE_FLASHLIGHT); save("B", ActionType.SHOW_TOAST, ActionType.SOUND_VIBRATE)
        val message = mutableStateOf<String?>(null)
        ExportTask(app, app, uri, mutableStateOf(null), message).run()
        assertEquals("Exported 2 rules", message.value)
        clear()
        val pending = mutableStateOf<RuleJson.Result?>(null)
        ImportTask(app, uri, app, pending, message).run()
        ImportConfirmAction(pending.value!!, CoroutineScope(Dispatchers.Main), pending, app, app,
            mutableStateOf(RuleIO.Conflict.RENAME), message)()
        repeat(100) { if (names().size < 2) { ShadowLooper.idleMainLooper(); Thread.sleep(20) } }
        assertEquals(listOf("A", "B"), names())
        val b = repo.getAll().single { it.name == "B" }
        assertEquals(listOf(ActionType.SHOW_TOAST, ActionType.SOUND_VIBRATE), repo.parseActions(b).map { it.type })
        assertEquals(listOf(Variable("n", value = "1")), repo.parseLocalVars(b))
    }

    @Test
    fun aNameClashIsRenamedSkippedOrReplaced() = runBlocking {
        val id = save("A", ActionType.TOGGLE_FLASHLIGHT)
        val incoming = listOf(RuleJson.RuleData("A", "MANUAL", actions = listOf(GestureAction(ActionType.SHOW_TOAST))))
        assertEquals(1, RuleIO.save(app, incoming, RuleIO.Conflict.SKIP).skipped)
        assertEquals(listOf("A"), names())
        assertEquals(1, RuleIO.save(app, incoming, RuleIO.Conflict.RENAME).added)
        assertEquals(listOf("A", "A (2)"), names())
        assertEquals(1, RuleIO.save(app, incoming, RuleIO.Conflict.REPLACE).replaced)
        assertEquals("MANUAL", repo.getById(id)!!.gestureType)
        assertEquals(2, repo.getAll().size)
    }

    @Test
    fun aBackupRestoresItsRules() = runBlocking {
        save("Kept", ActionType.SOUND_VIBRATE)
        val f = RuleIO.backupNow(app)!!
        assertEquals(listOf(f), RuleIO.backups(app))
        clear()
        val parsed = RuleIO.parse(f.readText())
        RuleIO.save(app, parsed.rules, RuleIO.Conflict.RENAME, parsed)
        assertEquals(listOf("Kept"), names())
    }

    @Test
    fun theDailyAlarmSetAtStartWritesABackup() {
        save("Daily", ActionType.SOUND_VIBRATE)
        val am = org.robolectric.Shadows.shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        // This test's app set it (alarms of earlier tests' apps stay listed).
        val alarm = am.scheduledAlarms.filter { it.operation != null }.map { it to org.robolectric.Shadows.shadowOf(it.operation) }.single { (_, p) ->
            p.savedContext === app && p.savedIntent.component?.className == BackupReceiver::class.java.name
        }.first
        assertEquals(android.app.AlarmManager.INTERVAL_DAY, alarm.interval)
        alarm.operation!!.send()
        repeat(200) { if (RuleIO.backups(app).none { "\"Daily\"" in it.readText() }) { ShadowLooper.idleMainLooper(); Thread.sleep(20) } }
        assertTrue(RuleIO.backups(app).any { "\"Daily\"" in it.readText() })
    }

    @Test
    fun theSettingsFileCarriesSettingsAndRulesButNoKeys() = runBlocking {
        val timing = VolumeTimingPrefs(app)
        timing.longPressMs = 900
        app.getSharedPreferences("fmd_ai", 0).edit().putString("key", "sk-abcdefghijklmnopqrstuvwx").putString("provider", "groq").commit()
        save("R", ActionType.TOGGLE_FLASHLIGHT)
        ExportSettingsTask(app, Uri.fromFile(file)).run()
        val text = file.readText()
        assertTrue(!text.contains("sk-abcdefghijklmnopqrstuvwx"))
        timing.longPressMs = 700; clear()
        app.getSharedPreferences("fmd_ai", 0).edit().clear().commit()
        val (n, rules) = SettingsBackup.importJson(app, text)
        assertTrue(n > 0)
        assertEquals(900L, timing.longPressMs)
        assertEquals("groq", app.getSharedPreferences("fmd_ai", 0).getString("provider", null))
        assertEquals(listOf("R"), RuleIO.parse(rules!!).rules.map { it.name })
    }

    @Test
    fun badFilesAreRefusedWithTheirReason() = runBlocking {
        assertEquals(RuleJson.Code.NOT_JSON, RuleIO.parse("{ not json").issues.single().code)
        assertEquals(RuleJson.Code.BAD_FORMAT, RuleIO.parse("""{"format":"other","version":1,"rules":[]}""").issues.single().code)
        assertTrue(RuleIO.parse("""{"format":"fmd-rules","version":9,"rules":[]}""").fatal)
        file.writeBytes(ByteArray(2_000_001) { ' '.code.toByte() })
        val message = mutableStateOf<String?>(null)
        ImportTask(app, uri, app, mutableStateOf(null), message).run()
        assertEquals("Import failed", message.value)
    }
}
