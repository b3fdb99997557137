package com.privarix.app.ui

import org.robolectric.RuntimeEnvironment
import com.android.apksig.ApkVerifier
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.ConditionType
import com.privarix.app.engine.VariableStore
import com.privarix.app.shortcuts.AsAppBuilder
import java.io.File
import java.security.KeyStore
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rule screens reached from the home screen: rules list, editor, variables, templates. */
@RunWith(RobolectricTestRunner::class)
class RuleScreensTest {
    private val app = RuntimeEnvironment.getApplication() as PrivaRixApp
    @org.junit.Before fun empty() = com.privarix.app.ui.Ui.clearRules(app)
    private val ui = Ui()
    private fun rules() = runBlocking { app.ruleRepository.getAll() }

    @Test
    fun createEditAndDeleteARule() {
        ui.start(); ui.click("Rules"); ui.click("add_rule")
        ui.type("rule_name", "Torch")
        ui.click("add_action"); ui.click("type_TOGGLE_FLASHLIGHT"); ui.click("action_save")
        ui.click("add_action"); ui.click("type_SHOW_TOAST"); ui.type("field_param", "hi"); ui.click("action_save")
        ui.click("conditions_1"); ui.click("add_condition_0"); ui.click("cond_SCREEN_ON"); ui.click("condition_save")
        ui.click("conditions_done"); ui.click("Back")
        ui.sees("Torch")
        val r = ui.wait("saved rule") { rules().singleOrNull()?.takeIf { app.ruleRepository.parseActions(it).size == 2 } }
        val actions = app.ruleRepository.parseActions(r)
        assertEquals(listOf(ActionType.TOGGLE_FLASHLIGHT, ActionType.SHOW_TOAST), actions.map { it.type })
        assertEquals(listOf(ConditionType.SCREEN_ON), actions[1].resolvedConditions().map { it.type })

        ui.click("Torch"); ui.type("rule_name", "Torch 2"); ui.click("Back")
        ui.sees("Torch 2")
        assertEquals("Torch 2", ui.wait("renamed") { rules().singleOrNull()?.takeIf { it.name == "Torch 2" } }.name)

        ui.longClick("Torch 2"); ui.click("delete_yes")
        ui.wait("deleted") { rules().isEmpty().takeIf { it } }
    }

    @Test
    fun aVariableConditionLeftAtTheShownComparisonIsSavedAsEquals() {
        ui.start(); ui.click("Rules"); ui.click("add_rule"); ui.type("rule_name", "Greet")
        ui.click("add_action"); ui.click("type_SHOW_TOAST"); ui.type("field_param", "hi"); ui.click("action_save")
        ui.click("conditions_0"); ui.click("add_condition_0"); ui.click("cond_VARIABLE")
        ui.type("Name", "greet"); ui.type("Compare with", "hello"); ui.click("condition_save")
        ui.click("conditions_done"); ui.click("Back")
        val r = ui.wait("saved rule") { rules().singleOrNull() }
        val c = app.ruleRepository.parseActions(r).single().resolvedConditions().single()
        val ev = com.privarix.app.util.ConditionEvaluator(app)
        ev.scope = com.privarix.app.engine.VarScope(listOf(com.privarix.app.data.model.Variable("greet", value = "hello")))
        assertTrue(ev.matches(c))
    }

    @Test
    fun aRuleLaunchedAsAnAppGetsItsOwnAppFromTheEditor() {
        Ui.installKeyStore()
        val key = com.privarix.app.asAppTestKey()
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.setKeyEntry("fmd_asapp_v1", key.privateKey, null, key.certificateChain)
        ui.start(); ui.click("Rules"); ui.click("add_rule")
        ui.click("pick_trigger"); ui.click("trigger_AS_APP")
        ui.sees(app.getString(R.string.asapp_save_first))
        ui.type("rule_name", "Bike Ride")
        ui.click("add_action"); ui.click("type_SHOW_TOAST"); ui.type("field_param", "Ride on"); ui.click("action_save")
        val id = ui.wait("saved rule") { rules().singleOrNull()?.id }
        ui.click("asapp_install")
        val pi = app.packageManager.packageInstaller
        ui.wait("install session") { pi.mySessions.singleOrNull() }
        val apk = File(app.cacheDir, "asapp/r$id.apk")
        assertTrue(ApkVerifier.Builder(apk).build().verify().isVerified)
        val mf = ZipFile(apk).use { z -> z.getInputStream(z.getEntry("AndroidManifest.xml")).readBytes().toString(Charsets.UTF_16LE) }
        assertTrue(AsAppBuilder.pkgFor(id) in mf && "Bike Ride" in mf)
        ui.click("asapp_remove")
        assertNotNull(shadowOf(pi).getLastUninstalledStatusReceiver(AsAppBuilder.pkgFor(id)))
    }

    @Test
    fun addAGlobalVariable() {
        ui.start(); ui.click("Rules"); ui.click("Tools"); ui.click("Variables"); ui.click("Add variable")
        ui.type("var_name", "count"); ui.type("var_value", "3"); ui.click("var_save")
        ui.sees("{count}")
        assertEquals("3", VariableStore.get("count")?.value)
    }

    @Test
    fun createARuleFromATemplate() {
        ui.start(); ui.click("Rules"); ui.click("Tools"); ui.click("Templates"); ui.click("Use this template")
        val r = ui.wait("rule from template") { rules().singleOrNull() }
        // The new rule opens in the editor.
        ui.wait("editor") { ui.texts().firstOrNull { it == r.name } }
        assertTrue(app.ruleRepository.parseActions(r).isNotEmpty())
    }

    @Test
    fun theToolsResetAllRulesAndOpenImportExport() {
        runBlocking { app.ruleRepository.save(0, "Old", "MANUAL", emptyList(), emptyList(), true,
            com.privarix.app.data.model.TriggerConfig(), emptyList(), com.privarix.app.data.model.RuleOptions()) }
        ui.start(); ui.click("Rules"); ui.sees("Old")
        ui.click("Tools"); ui.click("Reset rules"); ui.click("reset_yes")
        ui.wait("reset") { rules().isEmpty().takeIf { it } }
        ui.click("Tools"); ui.click("Import rules")
        ui.sees("Settings file")
    }

    @Test
    fun aTestRunRunsTheActionsBeforeTheRuleIsSaved() {
        ui.start(); ui.click("Rules"); ui.click("add_rule")
        ui.click("add_action"); ui.click("type_SHOW_TOAST"); ui.type("field_param", "tested"); ui.click("action_save")
        ui.click("test_run")
        ui.sees("Test run started")
        ui.wait("toast") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.takeIf { it == "tested" } }
    }

    @Test
    fun exportVoiceCommandsWritesOnlyTheVoiceRules() {
        val trigger = com.privarix.app.data.model.TriggerConfig()
        runBlocking {
            for ((name, type) in listOf("Say lamp" to "VOICE_COMMAND", "Keys" to "VOLUME_UP_DOUBLE_PRESS"))
                app.ruleRepository.save(0, name, type, listOf(com.privarix.app.data.model.GestureAction(ActionType.SHOW_TOAST, param = name)),
                    emptyList(), true, trigger, emptyList(), com.privarix.app.data.model.RuleOptions())
        }
        val file = java.io.File(app.cacheDir, "voice.json").apply { delete() }
        ui.start(); ui.click("Rules"); ui.click("Tools"); ui.click("Export voice commands")
        // The user picks the file in the system's document picker.
        val a = org.robolectric.Shadows.shadowOf(ui.activity())
        a.receiveResult(a.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(android.net.Uri.fromFile(file)))
        val names = ui.wait("file") { file.takeIf { it.length() > 0 }?.let { com.privarix.app.engine.RuleIO.parse(it.readText()).rules.map { r -> r.name }.takeIf { n -> n.isNotEmpty() } } }
        assertEquals(listOf("Say lamp"), names)
    }

    @Test
    fun theEditorAsksForThePermissionsTheRuleNeedsUntilTheyAreGranted() {
        ui.start()
        val a = org.robolectric.Shadows.shadowOf(ui.activity())
        fun asked() = a.nextStartedActivityForResult.intent
        // The permissions the app asks for at its start are turned down.
        a.receiveResult(asked(), android.app.Activity.RESULT_CANCELED, null)
        ui.click("Rules"); ui.click("add_rule")
        ui.click("add_action"); ui.click("type_SMS_SEND"); ui.click("action_save")
        ui.sees("Permissions this rule needs"); ui.sees("To send text messages.")
        ui.click("Allow")
        val sms = asked()
        assertEquals(listOf(android.Manifest.permission.SEND_SMS), sms.getStringArrayExtra(NAMES)?.toList())
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.SEND_SMS)
        a.receiveResult(sms, android.app.Activity.RESULT_OK, android.content.Intent().putExtra(NAMES, arrayOf(android.Manifest.permission.SEND_SMS))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED)))
        ui.wait("card gone") { ui.texts().none { it == "To send text messages." }.takeIf { it } }
    }

    private companion object { const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES" }
}
