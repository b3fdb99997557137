package com.privarix.app.ui

import org.robolectric.RuntimeEnvironment
import com.privarix.app.PrivaRixApp
import com.privarix.app.data.model.ActionType
import com.privarix.app.ui.rule.ActionDraft
import com.privarix.app.ui.rule.EditRuleViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The editor's rules: blocks nest inside their header, and nothing is stored before a name. */
@RunWith(RobolectricTestRunner::class)
class EditRuleViewModelTest {
    private val app = RuntimeEnvironment.getApplication() as PrivaRixApp
    @org.junit.Before fun empty() = com.privarix.app.ui.Ui.clearRules(app)
    private val ui = Ui()
    private fun types(vm: EditRuleViewModel) = vm.state.value.actions.map { it.type }

    @Test
    fun blocksNestInsideTheirHeader() {
        val vm = EditRuleViewModel(app)
        vm.addAction(ActionDraft(ActionType.LOGIC_IF))
        vm.addInside(0, ActionDraft(ActionType.SHOW_TOAST))
        vm.addInside(0, ActionDraft(ActionType.LOGIC_REPEAT))
        vm.addInside(2, ActionDraft(ActionType.SOUND_VIBRATE))
        assertEquals(listOf(ActionType.LOGIC_IF, ActionType.SHOW_TOAST, ActionType.LOGIC_REPEAT, ActionType.SOUND_VIBRATE,
            ActionType.LOGIC_END_REPEAT, ActionType.LOGIC_END_IF), types(vm))
        // Removing a header takes its End with it and keeps the steps inside.
        vm.removeAction(0)
        assertEquals(listOf(ActionType.SHOW_TOAST, ActionType.LOGIC_REPEAT, ActionType.SOUND_VIBRATE, ActionType.LOGIC_END_REPEAT), types(vm))
    }

    @Test
    fun savesOnlyOnceNamed() {
        val vm = EditRuleViewModel(app)
        vm.addAction(ActionDraft(ActionType.TOGGLE_FLASHLIGHT))
        ui.idle()
        assertTrue(runBlocking { app.ruleRepository.getAll() }.isEmpty())
        vm.setName("Lamp")
        vm.addAction(ActionDraft(ActionType.SHOW_TOAST, param = "x"))
        val r = ui.wait("autosaved") { runBlocking { app.ruleRepository.getAll() }.singleOrNull() }
        assertEquals("Lamp", r.name)
        ui.wait("both actions") { app.ruleRepository.parseActions(runBlocking { app.ruleRepository.getAll() }.single()).size.takeIf { it == 2 } }
    }

    @Test
    fun theRecorderTurnsWhatTheServiceSeesInOtherAppsIntoActions() {
        val svc = org.robolectric.Robolectric.setupService(com.privarix.app.service.GestureAccessibilityService::class.java)
        fun see(type: Int, pkg: String, text: String? = null) = svc.onAccessibilityEvent(
            android.view.accessibility.AccessibilityEvent.obtain(type).apply { packageName = pkg; text?.let { this.text.add(it) } })
        val mail = "com.example.mail"
        com.privarix.app.engine.UiRecorder.start(app.packageName)
        see(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, mail)
        see(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED, app.packageName, "Own screen")
        see(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED, mail, "Send")
        see(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, mail, "he")
        see(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, mail, "hello")
        val vm = EditRuleViewModel(app)
        vm.addRecorded(com.privarix.app.engine.UiRecorder.snapshot())
        com.privarix.app.engine.UiRecorder.clear()
        // Typing keeps one step with the whole field.
        assertEquals(listOf(ActionType.OPEN_APP to mail, ActionType.UI_INTERACTION to "Send", ActionType.UI_INTERACTION to ""),
            vm.state.value.actions.map { it.type to it.param })
        assertEquals(listOf("CLICK", "TYPE"), vm.state.value.actions.drop(1).map { it.mode })
        assertEquals("hello", vm.state.value.actions[2].extra)
    }
}
