/*
 * Holds one gesture action with its optional fields and derives a ConditionSpec from the flat
 * condition list. groupCount sizes the group list, logicOfGroup and topLogic parse the stored
 * logic strings, and conditionSpec combines them. title chooses between the localized type name
 * and a custom label.
 */
package com.privarix.app.data.model

import android.content.Context
import com.privarix.app.util.L10n
import kotlin.math.max

/**
 * 一条手势动作。
 *
 * ## 条件模型
 *  - [groupLogic] —— 各组逻辑：组 g 的逻辑为 groupLogic[g]。
 *  - [logic] —— 整体聚合逻辑。
 *
 * 可选字段 null = 不用。
 */
data class GestureAction(
    val type: ActionType,
    val param: String = "",
    val displayLabel: String = "",
    val conditions: List<DeviceCondition>? = null,
    val logic: String? = null,        // 各组结果的聚合逻辑
    val groupLogic: List<String>? = null, // 各组逻辑，下标为组号
    val delayMs: Long? = null,        // 延迟，取值限定在 0..5000
    val mode: String? = null,
    val target: String? = null,
    val value: Int? = null,
    val timeoutMs: Long? = null,
    val extra: String? = null,
    val buttons: List<NotifButton>? = null  // 通知按钮
) {
    /**
     * A missing delay counts as 0, so 7000 becomes 5000 and -5 becomes 0.
     */
    fun delay(): Long = (delayMs ?: 0L).coerceIn(0L, 5000L)

    // ── 条件读出 ──
    fun resolvedConditions(): List<DeviceCondition> = conditions.orEmpty()
    /**
     * Takes the larger of the groupLogic length and the highest group index plus one, with a
     * minimum of 1. Conditions in groups 0 and 2 with two logic strings give 3, and no conditions
     * with null groupLogic give 1.
     */
    fun groupCount(): Int =
        max(1, max(groupLogic?.size ?: 0, (resolvedConditions().maxOfOrNull { it.group } ?: 0) + 1))
    fun topLogic() = ConditionLogic.parse(logic)
    /**
     * Groups beyond the stored list get whatever parse returns for null.
     */
    fun logicOfGroup(g: Int) = ConditionLogic.parse(groupLogic?.getOrNull(g))
    fun conditionSpec(): ConditionSpec =
        ConditionSpec(resolvedConditions(), (0 until groupCount()).map(::logicOfGroup), topLogic())

    /** 卡片标题：空白或默认标签时显示类型名，否则显示自定义标签。 */
    fun title(c: Context): String {
        val name = L10n.str(c, type.labelRes)
        if (displayLabel.isBlank()) return name
        // A custom label is kept only when the type's label is not its type name and the label
        // differs from the default string. Otherwise the localized type name is returned.
        if (!type.labelIsTypeName && displayLabel != L10n.defaultString(c, type.labelRes)) return displayLabel
        return name
    }
}
