package com.privarix.app.lightning

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.lifecycleScope
import com.privarix.app.R
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.asCoroutineDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.lightning.LightningStandIn

/** Lightning's jobs as the screen runs them: open, ask, confirm, conversations, settings. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LightningJobsTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = ctx.getSharedPreferences("fmd_lightning", Context.MODE_PRIVATE)
    private var server: LightningStandIn? = null

    @Before fun setUp() {
        TestKeyStore.install()
        ctx.getSharedPreferences("lt_notice", 0).edit().putBoolean("dev_notice_seen", true).apply()
        // eSpeak has no native library here, so replies are shown without waiting on a voice.
        prefs.edit().putString("voice_engine", "espeak").apply()
    }

    private val opened = ArrayList<org.robolectric.android.controller.ActivityController<LightningActivity>>()

    @After fun tearDown() {
        server?.close()
        opened.forEach { it.pause().stop().destroy() }
        idle()
    }

    private fun open(i: Intent = LightningActivity.intent(ctx, false)): Activity =
        com.privarix.app.ui.Ui.freshCompose().let { Robolectric.buildActivity(LightningActivity::class.java, i).also { opened += it }.setup().get().also { idle() } }

    /** The advanced edition on [p], whose requests go to the stand-in at [base], with [key] stored for it. */
    private fun useCloud(p: KeyShare.P, base: String, key: String) {
        prefs.edit().putString("edition", "advanced").putString("provider", p.id).putString("base_${p.id}", base).apply()
        LightningSettings(ctx).setShared(p, key)
    }

    /** [useCloud], then the Settings tab's model row asks for the provider's models. */
    private fun loadModels(p: KeyShare.P, base: String, key: String): Activity {
        useCloud(p, base, key)
        val a = open()
        click(a, "설정")
        click(a, ctx.getString(R.string.lt_row_model))
        click(a, ctx.getString(R.string.ai2_load_models))
        return a
    }

    private fun idle() = repeat(3) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // The main looper's clock moves on too, so the voice's own timeouts run out.
        while (!ok()) {  assertTrue("timed out waiting for $what", System.currentTimeMillis() < end); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(10) }
    }

    /** The merged semantics nodes of the activity and of every dialog shown over it. */
    private fun nodes(a: Activity): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        fun views(v: View) {
            if (v is ViewRootForTest) walk(v.semanticsOwner.rootSemanticsNode)
            else if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i))
        }
        views(a.window.decorView)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { views(it.window!!.decorView) }
        return out
    }

    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()
    private fun texts(a: Activity) = nodes(a).map(::text)
    private fun click(a: Activity, label: String) {
        // A settings row reads as its label followed by its value.
        nodes(a).first { (text(it) == label || text(it).startsWith("$label ")) && it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    @Test fun opensWithAPromptOnTheTalkTabAndSwitchesToSettings() {
        prefs.edit().putString("edition", "local").apply()
        val a = open(LightningActivity.intent(ctx, false).putExtra("fmd_prompt", "what time is it"))
        val talk = texts(a)
        assertTrue(talk.toString(), ctx.getString(R.string.lt_you, "what time is it") in talk && "대화" in talk && "설정" in talk)
        click(a, "설정")
        assertTrue(texts(a).any { it.startsWith(ctx.getString(R.string.lt_row_model)) })
    }

    @Test fun aTypedQuestionIsAnsweredByTheCloud() {
        val standIn = LightningStandIn("sk-test-0123456789").also { server = it }
        useCloud(KeyShare.P.OPENAI, standIn.base, "sk-test-0123456789")
        // A dispatcher on this test's main looper: the answer comes back to it from the network thread.
        val ctl = LightningController(open(), CoroutineScope(Handler(Looper.getMainLooper()).asCoroutineDispatcher()))
        ctl.send("Who wrote Hamlet?")
        waitFor("the answer") { ctl.lines.size == 2 }
        assertEquals("You said Who wrote Hamlet?. That is all.", ctl.lines[1].text)
        val system = standIn.chatIn.single().getAsJsonArray("messages")[0].asJsonObject["content"].asString
        assertTrue(system.startsWith("You are Lightning AI"))
    }

    @Test fun aQuestionToGeminiIsAnsweredWithItsSources() {
        val standIn = LightningStandIn("AIza-test-0123456789").also { server = it }
        useCloud(KeyShare.P.GEMINI, standIn.geminiBase, "AIza-test-0123456789")
        val ctl = LightningController(open(), CoroutineScope(Handler(Looper.getMainLooper()).asCoroutineDispatcher()))
        ctl.send("Who wrote Hamlet?")
        waitFor("the answer") { ctl.lines.size == 2 }
        assertEquals("You said Who wrote Hamlet?. That is all.", ctl.lines[1].text)
        assertEquals(listOf("Stand-in search"), ctl.lines[1].sources.map { it.title })
        assertTrue(standIn.geminiIn.single()["tools"].toString().contains("googleSearch"))
    }

    @Test fun aQuestionTypedOnTheTalkTabIsAnsweredByGroqAtItsOwnAddress() {
        val standIn = LightningStandIn("gsk_test_0123456789").also { server = it }
        useCloud(KeyShare.P.GROQ, standIn.base, "gsk_test_0123456789")
        val a = open()
        nodes(a).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!(AnnotatedString("what is the capital of Peru"))
        idle()
        click(a, ctx.getString(R.string.lt_send))
        waitFor("the answer") { texts(a).any { it.contains("You said what is the capital of Peru. That is all.") } }
        assertTrue(standIn.chatIn.single()["tools"].toString().contains("browser_search"))
    }

    @Test fun aCallWaitsForYesAndNoCallsNobody() {
        prefs.edit().putString("edition", "local").apply()
        val a = open()
        val ctl = LightningController(a, (a as LightningActivity).lifecycleScope)
        ctl.send("call 5550100")
        waitFor("the confirm card") { ctl.confirmPrompt == ctx.getString(R.string.lt_confirm_call, "5550100") }
        assertNull(shadowOf(a).nextStartedActivity)
        ctl.send("yes")
        waitFor("the call") { !ctl.busy() }
        assertEquals("tel:5550100", shadowOf(a).nextStartedActivity?.dataString)

        ctl.send("call 5550100")
        waitFor("the confirm card") { ctl.confirmPrompt != null }
        ctl.confirm(false)
        waitFor("the refusal") { !ctl.busy() }
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(ctx.getString(R.string.lt_cancelled), ctl.lines.last().text)
    }

    @Test fun aConversationIsKeptListedReopenedAndDeleted() {
        prefs.edit().putString("edition", "local").apply()
        val a = open()
        val ctl = LightningController(a, (a as LightningActivity).lifecycleScope)
        ctl.send("what time is it")
        waitFor("the answer") { ctl.lines.size == 2 && !ctl.busy() }
        val conv = ctl.history().single()
        assertEquals("what time is it", conv.title)
        ctl.newConversation()
        assertTrue(ctl.lines.isEmpty())
        ctl.openConversation(conv)
        assertEquals(listOf(true, false), ctl.lines.map { it.you })
        ctl.deleteConversation(conv)
        assertTrue(ctl.history().isEmpty())
    }

    @Test fun providerAndModelChosenInSettingsAreKept() {
        val a = open()
        click(a, "설정")
        click(a, ctx.getString(R.string.lt_row_model))
        click(a, ctx.getString(R.string.lt_ed_advanced_desc))
        click(a, ctx.getString(R.string.lt_p_groq))
        click(a, ctx.getString(R.string.ai2_model_item, "llama-3.3-70b-versatile", ctx.getString(R.string.ai2_tag_fast)))
        val s = LightningSettings(ctx)
        assertEquals(LtEdition.ADVANCED, s.edition)
        assertEquals(LtProviders.P.GROQ, s.provider)
        assertEquals("llama-3.3-70b-versatile", s.model(LtProviders.P.GROQ))
        val b = open()
        click(b, "설정")
        assertTrue(texts(b).any { it.contains("Groq") && it.contains("llama-3.3-70b-versatile") })
    }

    @Test fun theProvidersModelsLoadAndItsKeyIsTested() {
        val standIn = LightningStandIn("sk-test-0123456789").also { server = it }
        val a = loadModels(KeyShare.P.OPENAI, standIn.base, "sk-test-0123456789")
        waitFor("the model list") { ctx.getString(R.string.lt_models_loaded, 1) in texts(a) }
        assertTrue(texts(a).any { it.contains("standin-chat") })
        click(a, ctx.getString(R.string.lt_key_test))
        waitFor("the key test") { ctx.getString(R.string.lt_test_ok, "You said Reply with the single word OK.. That is all.") in texts(a) }
    }

    @Test fun geminisModelsLoadFromItsOwnAddressWithTheRightKeyOnly() {
        val standIn = LightningStandIn("AIza-test-0123456789", models = listOf("gemini-standin-flash")).also { server = it }
        val a = loadModels(KeyShare.P.GEMINI, standIn.geminiBase, "AIza-wrong-0123456789")
        waitFor("the refused list") { ctx.getString(R.string.lt_models_loaded, 0) in texts(a) }
        LightningSettings(ctx).setShared(KeyShare.P.GEMINI, "AIza-test-0123456789")
        click(a, ctx.getString(R.string.ai2_load_models))
        waitFor("the model list") { ctx.getString(R.string.lt_models_loaded, 1) in texts(a) }
        assertTrue(texts(a).any { it.contains("gemini-standin-flash") })
    }

    @Test fun eachSettingKeepsItsOwnValue() {
        val s = LightningSettings(ctx)
        s.stt = "groq"; s.micCue = "tone"
        s.micBeep = true; s.sfx = false
        s.setTtsModelOf("cartesia", "sonic-2"); s.setTtsSpeed("cartesia", 1.5f)
        s.setTtsVoice("gemini", "en", "Kore"); s.setLiveTtsVoice("gemini", "en", "Puck")
        s.setShared(KeyShare.P.GEMINI, "AIza-test-0123456789"); s.setEleven("eleven-test-0123456789")
        val r = LightningSettings(ctx)
        assertEquals("groq", r.stt); assertEquals("tone", r.micCue)
        assertTrue(r.micBeep); assertEquals(false, r.sfx); assertEquals(false, LtSfx.sfxOn(ctx))
        assertEquals("sonic-2", r.ttsModelOf("cartesia")); assertEquals(1.5f, r.ttsSpeed("cartesia"))
        assertEquals("Kore", r.ttsVoice("gemini", "en")); assertEquals("Puck", r.liveTtsVoice("gemini", "en"))
        assertEquals("AIza-test-0123456789", r.gemini()); assertEquals("eleven-test-0123456789", r.eleven())
        LtMemory.on = true; LtMemory.load(mapOf("name" to "Sara", "city" to "Dubai")); r.saveMemory()
        LtMemory.clear(); r.personalMemory = true
        assertEquals(mapOf("name" to "Sara", "city" to "Dubai"), LtMemory.snapshot())
    }

    @Test
    fun theUsersNameIsTakenFromWhatTheySayButAMoodIsNot() {
        LtMemory.on = true; LtMemory.clear()
        LtUserIntent.userSaid("I'm tired of waiting")
        assertEquals("", LtMemory.prompt())
        LtUserIntent.userSaid("I'm Sara")
        assertTrue(LtMemory.prompt(), LtMemory.prompt().contains("call him Sara"))
    }
}
