package com.privarix.app.engine

import android.view.accessibility.AccessibilityEvent
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Records what the user does in other apps, from the accessibility service's events, as
 * replayable actions: switching app → OPEN_APP, taps and long taps on a labelled view →
 * UI_INTERACTION on that text, typing → TYPE into the focused field. The rule editor's
 * recorder card starts, reads and clears it.
 */
object UiRecorder {
    private val _recording = MutableStateFlow(false)
    val recording: StateFlow<Boolean> = _recording.asStateFlow()

    private val _steps = MutableStateFlow<List<GestureAction>>(emptyList())
    val steps: StateFlow<List<GestureAction>> = _steps.asStateFlow()

    /** The recording app itself: its own screens are not recorded. */
    @Volatile private var ownPackage = ""
    @Volatile private var lastPackage: String? = null

    fun start(ownPackage: String) {
        this.ownPackage = ownPackage
        lastPackage = null
        _steps.value = emptyList()
        _recording.value = true
    }

    fun snapshot(): List<GestureAction> = _steps.value

    /** Stops recording and drops the steps. */
    fun clear() {
        _recording.value = false
        _steps.value = emptyList()
        lastPackage = null
    }

    /** [labelOf] names an app by its package (for the OPEN_APP step's label). */
    fun onEvent(event: AccessibilityEvent, labelOf: (String) -> String) {
        if (!_recording.value) return
        val pkg = event.packageName?.toString()?.takeIf { it.isNotBlank() } ?: return
        if (pkg == ownPackage) return
        val text = (event.text.joinToString(" ").trim().takeIf { it.isNotEmpty() }
            ?: event.contentDescription?.toString()?.trim())?.takeIf { it.isNotEmpty() }
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                // Keyboards and the app already in front add no step.
                if (pkg == lastPackage || event.className?.toString()?.contains("InputMethod") == true) return
                lastPackage = pkg
                add(GestureAction(ActionType.OPEN_APP, param = pkg, displayLabel = labelOf(pkg)))
            }
            AccessibilityEvent.TYPE_VIEW_CLICKED, AccessibilityEvent.TYPE_VIEW_LONG_CLICKED -> {
                text ?: return
                val mode = if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) "CLICK" else "LONG_CLICK"
                add(ui(mode, "TEXT", text))
            }
            // Each keystroke reports the whole field: the last TYPE step is replaced, not added to.
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED ->
                add(ui("TYPE", "FOCUS", "").copy(extra = text ?: ""), merge = true)
        }
    }

    private fun ui(mode: String, target: String, param: String) =
        GestureAction(ActionType.UI_INTERACTION, param = param, mode = mode, target = target)

    /** With [merge], a step of the same kind as the last one replaces it. */
    private fun add(a: GestureAction, merge: Boolean = false) {
        val cur = _steps.value
        val last = cur.lastOrNull()
        _steps.value = if (merge && last != null && last.type == a.type && last.mode == a.mode)
            cur.dropLast(1) + a else cur + a
    }
}
