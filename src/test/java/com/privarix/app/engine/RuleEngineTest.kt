package com.privarix.app.engine

import android.Manifest
import android.app.NotificationManager
import android.media.AudioManager
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.core.CoreCodes
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.ConditionLogic
import com.privarix.app.data.model.ConditionSpec
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.model.VarType
import com.privarix.app.data.model.Variable
import com.privarix.app.util.ActionExecutor
import com.privarix.app.util.ConditionEvaluator
import com.privarix.app.util.DispatchLog
import com.privarix.app.util.RuleDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** A fired trigger runs its rule: dispatch, the program's blocks, variables, conditions and the actions' effects. */
@RunWith(RobolectricTestRunner::class)
class RuleEngineTest {
    private val app get() = RuntimeEnvironment.getApplication() as PrivaRixApp

    /** Rules run on background threads; the main looper is kept turning for toasts while waiting. */
    private fun <T> await(what: () -> T?): T {
        repeat(400) { ShadowLooper.idleMainLooper(); what()?.let { return it }; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    private fun ctx(vararg locals: Variable) = RunContext(0L, "test", RuleOptions(), VarScope(locals.toList()))

    private fun variable(name: String, op: Int, value: String = "", group: Int = 0, required: Boolean = true) =
        DeviceCondition(ConditionType.VARIABLE, required, name, group, op, value)

    @Test fun firedKeyRunsTheRuleAndReportsItsFailures() {
        runBlocking {
            app.ruleRepository.save(name = "keys", gestureType = "VOLUME_DOWN_TRIPLE_HOLD", conditions = emptyList(), actions = listOf(
                GestureAction(ActionType.VAR_SET, param = "k_count", extra = "5", mode = "NUMBER"),
                GestureAction(ActionType.VAR_INC, param = "k_count", extra = "2"),
                GestureAction(ActionType.VAR_SET, param = "k_label", extra = "x"),
                GestureAction(ActionType.VAR_INC, param = "k_label")))
        }
        RuleDispatcher.fireKey(app, CoreCodes.GESTURES.indexOf(GestureType.VOLUME_DOWN_TRIPLE_HOLD).toLong(), 0)
        assertEquals("7", await { VariableStore.get("k_count")?.value?.takeIf { it == "7" } })
        // incrementing a text variable fails: a toast and a dispatch log line name it
        val failed = app.getString(R.string.var_err_number, "k_label")
        assertEquals(failed, await { ShadowToast.getTextOfLatestToast()?.takeIf { it == failed } })
        assertTrue(DispatchLog.textAr(app).contains(failed))
    }

    @Test fun systemEventRunsOnlyRulesWhoseTriggerMatches() {
        runBlocking {
            app.ruleRepository.save(name = "low", gestureType = "SYS_BATTERY_LEVEL", conditions = emptyList(),
                trigger = TriggerConfig(level = 20, direction = "BELOW"),
                actions = listOf(GestureAction(ActionType.VAR_INC, param = "low_hits")))
        }
        for ((level, prev) in listOf(25 to 26, 19 to 20, 18 to 19))
            RuleDispatcher.dispatchSystem(app, GestureType.SYS_BATTERY_LEVEL, mapOf("level" to "$level", "prevLevel" to "$prev"))
        await { VariableStore.get("low_hits") }
        Thread.sleep(300)
        assertEquals("1", VariableStore.get("low_hits")?.value)
    }

    @Test fun ifBlockTakesEachBranchAndRepeatCounts() = runBlocking {
        val program = listOf(
            GestureAction(ActionType.LOGIC_IF, conditions = listOf(variable("x", 0, "1"))),
            GestureAction(ActionType.VAR_SET, param = "out", extra = "one"),
            GestureAction(ActionType.LOGIC_ELSE_IF, conditions = listOf(variable("x", 0, "2"))),
            GestureAction(ActionType.VAR_SET, param = "out", extra = "two"),
            GestureAction(ActionType.LOGIC_ELSE),
            GestureAction(ActionType.LOGIC_REPEAT, value = 3),
            GestureAction(ActionType.VAR_APPEND, param = "out", extra = "o"),
            GestureAction(ActionType.LOGIC_END_REPEAT),
            GestureAction(ActionType.LOGIC_END_IF))
        val outs = listOf("1", "2", "3").map { x ->
            val c = ctx(Variable("x", VarType.NUMBER, x), Variable("out"))
            assertEquals(LogicEngine.Result.COMPLETED, RuleRunner.run(app, program, c))
            c.scope.get("out")?.value
        }
        assertEquals(listOf("one", "two", "ooo"), outs)
    }

    @Test fun variableSetByOneActionIsReadByTheNext() = runBlocking {
        val c = RunContext(0L, "test", RuleOptions(), VarScope(emptyList()), mapOf("trigger" to "MANUAL"))
        RuleRunner.run(app, listOf(
            GestureAction(ActionType.VAR_SET, param = "who", extra = "Ada", target = "LOCAL"),
            GestureAction(ActionType.VAR_SET, param = "greeting", extra = "Hi {var:who} ({trigger})", target = "LOCAL"),
            GestureAction(ActionType.VAR_APPEND, param = "greeting", extra = "!")), c)
        // {trigger} is a magic value: what fired the rule
        assertEquals("Hi Ada (MANUAL)!", c.scope.get("greeting")?.value)
        // LOCAL keeps a new name in the run's own scope
        assertEquals(null, VariableStore.get("greeting"))
    }

    @Test fun conditionGroupsCombineAndUnknownBlocks() {
        val ev = ConditionEvaluator(app)
        ev.scope = VarScope(listOf(Variable("n", VarType.NUMBER, "10"), Variable("name", VarType.TEXT, "Bob")))
        fun met(vararg c: DeviceCondition, groups: List<ConditionLogic?> = listOf(ConditionLogic.AND), top: ConditionLogic? = ConditionLogic.AND) =
            ev.evaluate(ConditionSpec(c.toList(), groups, top)).met
        // 10 > 9 compares numbers, not text
        assertTrue(met(variable("n", 3, "9")))
        // (n < 5 OR name contains "bo") AND NOT name ends with "x"
        assertTrue(met(variable("n", 2, "5"), variable("name", 6, "bo"), variable("name", 9, "x", group = 1, required = false),
            groups = listOf(ConditionLogic.OR, ConditionLogic.AND)))
        assertFalse(met(variable("n", 2, "5"), variable("name", 6, "zz"), groups = listOf(ConditionLogic.OR)))
        // a missing variable is unknown: it blocks even when negated
        val unknown = ev.evaluate(ConditionSpec(listOf(variable("nope", 0, "1", required = false)), listOf(ConditionLogic.AND), ConditionLogic.AND))
        assertFalse(unknown.met)
        assertTrue(unknown.checks.single().unknown)
    }

    @Test fun unbalancedProgramIsAPlanError() = runBlocking {
        val result = RuleRunner.run(app, listOf(
            GestureAction(ActionType.LOGIC_IF),
            GestureAction(ActionType.VAR_SET, param = "never", extra = "1", target = "LOCAL")), ctx())
        assertEquals(LogicEngine.Result.PLAN_ERROR, result)
        assertEquals(null, VariableStore.get("never"))
    }

    @Test fun soundAndNotificationActionsReachTheDevice() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val ex = ActionExecutor(app)
        val am = app.getSystemService(AudioManager::class.java)!!
        assertTrue(ex.test(GestureAction(ActionType.SOUND_RINGER, mode = "SILENT")).ok)
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.ringerMode)
        assertTrue(ex.test(GestureAction(ActionType.SOUND_VOLUME, mode = "MEDIA", value = 100)).ok)
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        assertTrue(ex.test(GestureAction(ActionType.NOTIF_SHOW, param = "Title", extra = "Body", value = 2)).ok)
        assertEquals("Title", nm.allNotifications.single().extras.getCharSequence("android.title")?.toString())
        assertTrue(ex.test(GestureAction(ActionType.NOTIF_CLEAR)).ok)
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test fun uiActionsReachAnotherAppsScreenThroughTheAccessibilityService() {
        val svc = org.robolectric.Robolectric.setupService(com.privarix.app.service.GestureAccessibilityService::class.java)
        fun connected(s: Any?) = org.robolectric.util.ReflectionHelpers.setStaticField(svc.javaClass, "instance", s)
        connected(svc)   // what the system's connection to the service sets
        fun node(text: String? = null) = android.view.accessibility.AccessibilityNodeInfo.obtain().apply { packageName = "com.other.chat"; this.text = text }
        val root = node(); val row = node().apply { isClickable = true }; val label = node("Send message")
        shadowOf(root).addChild(row); shadowOf(row).addChild(label)
        shadowOf(label).setOnPerformActionListener { _, _ -> false }   // a plain label takes no click
        shadowOf(svc).setWindows(listOf(android.view.accessibility.AccessibilityWindowInfo.obtain().also { shadowOf(it).setRoot(root) }))
        val ex = ActionExecutor(app)
        fun run(a: GestureAction) = com.privarix.app.pump { ex.test(a) }   // some actions turn to the main thread

        val tap = run(GestureAction(ActionType.UI_INTERACTION, param = "send message", target = "TEXT", mode = "CLICK"))
        assertEquals("Tapped the item holding Send message", tap.message)
        assertEquals(listOf(android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK), shadowOf(row).performedActions)
        val read = run(GestureAction(ActionType.UI_INTERACTION, param = "send", target = "TEXT", mode = "READ_TEXT", extra = "label"))
        assertEquals(mapOf("label" to "Send message"), read.outputs)
        assertFalse(run(GestureAction(ActionType.UI_INTERACTION, param = "Delete", target = "TEXT", mode = "CLICK", timeoutMs = 0)).ok)

        // Without the YouTube app a YouTube request is searched on the web.
        assertTrue(run(GestureAction(ActionType.YT_PLAY, param = "Lofi beats|Chill Radio")).ok)
        assertEquals("https://www.youtube.com/results?search_query=Lofi%20beats%20Chill%20Radio", shadowOf(app).nextStartedActivity.dataString)
        connected(null)
    }
}
