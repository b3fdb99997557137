package com.privarix.app.ui.rule

import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.NotifButton

/**
 * Драфт одного действия в списке составителя: тип, параметр, необязательная
 * пользовательская подпись и задержка (мс) перед выполнением.
 */
data class ActionDraft(
    val type: ActionType,
    val param: String = "",
    val label: String = "",
    val delayMs: Long = 0L,
    val mode: String? = null,
    val target: String? = null,
    val value: Int? = null,
    val timeoutMs: Long? = null,
    val extra: String? = null,
    val buttons: List<NotifButton>? = null,
) {
    /** Применяет драфт к исходному [old], сохраняя его прочие поля; задержка ограничена 0–5000 мс. */
    fun applyTo(old: GestureAction?): GestureAction {
        // With no existing action, start from a fresh one; otherwise copy keeps every field the
        // draft does not carry.
        val base = old ?: GestureAction(type)
        return base.copy(
            type = type,
            param = param,
            // Для типов, у которых подпись — имя типа, свою подпись не храним.
            displayLabel = if (type.labelIsTypeName) "" else label,
            delayMs = delayMs.coerceIn(0L, 5000L),
            mode = mode, target = target, value = value, timeoutMs = timeoutMs,
            extra = extra, buttons = buttons,
        )
    }

    companion object {
        /**
         * Takes the shown label, not the stored one. applyTo blanks it for types whose label is
         * the type name, so a round trip stores no custom label for them.
         */
        fun from(a: GestureAction) = ActionDraft(
            a.type, a.param, a.displayLabel, a.delay(),
            a.mode, a.target, a.value, a.timeoutMs, a.extra, a.buttons,
        )
    }
}
