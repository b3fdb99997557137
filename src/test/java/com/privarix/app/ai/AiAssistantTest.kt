package com.privarix.app.ai

import org.robolectric.RuntimeEnvironment
import com.privarix.app.PrivaRixApp
import com.privarix.app.data.model.ActionType
import com.privarix.app.ui.Ui
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ai.AiStandIn

/** The AI rule assistant against the local stand-in of an OpenAI-compatible service. */
@RunWith(RobolectricTestRunner::class)
class AiAssistantTest {
    private val app = RuntimeEnvironment.getApplication() as PrivaRixApp
    @org.junit.Before fun empty() = com.privarix.app.ui.Ui.clearRules(app)
    private val ui = Ui()
    // Only the second model of the chain is served, so the client has to fall back to it.
    private val server = AiStandIn("k-test-123", listOf(AiPresets.GEMINI_MODELS[1].id))

    init {
        Ui.installKeyStore()
        app.getSharedPreferences("fmd_ai", 0).edit().putString("base_url", server.base).commit()
    }

    @After fun stop() = server.close()

    private fun openAssistant() { ui.start(); ui.click("Rules"); ui.click("Tools"); ui.click("AI rule assistant") }

    @Test
    fun aDescribedRuleComesBackAndOpensInTheEditor() {
        AiSettings(app).setKey("k-test-123")
        openAssistant()
        ui.type("Describe the rule", "toggle the flashlight on volume up double press")
        ui.click("Create rule")
        ui.sees("The rule is ready")
        ui.click("Open in editor")
        val r = ui.wait("saved rule") { runBlocking { app.ruleRepository.getAll() }.singleOrNull() }
        assertEquals("VOLUME_UP_DOUBLE_PRESS", r.gestureType)
        assertEquals(listOf(ActionType.TOGGLE_FLASHLIGHT), app.ruleRepository.parseActions(r).map { it.type })
        ui.wait("editor") { ui.texts().firstOrNull { it == r.name } }
    }

    @Test
    fun aWrongKeyIsReported() {
        openAssistant()
        ui.type("Google Gemini key", "wrong-key")
        ui.click("Test key")
        ui.sees("The AI service returned an error (401 Incorrect API key provided)")
    }
}
