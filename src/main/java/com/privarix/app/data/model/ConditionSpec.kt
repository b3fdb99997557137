package com.privarix.app.data.model

/**
 * 条件 AST —— 扁平条件列表 + 各组逻辑 + 整体逻辑。
 *
 * 由 [GestureAction.conditionSpec] 从 [DeviceCondition.group] 标签集派生。
 */
data class ConditionSpec(
    val conditions: List<DeviceCondition>,
    val groupLogic: List<ConditionLogic?>,   // 各组逻辑（下标为组号）；null = 未知逻辑
    val top: ConditionLogic?                 // 整体聚合逻辑
) {
    /** 全 AND 的扁平列表（所有条件同处 group 0）。 */
    companion object {
        /**
         * Every condition is forced into group 0, so any group tags on the input are discarded and
         * a single AND group applies.
         */
        fun allOf(conditions: List<DeviceCondition>) = ConditionSpec(
            conditions.map { it.copy(group = 0) },
            listOf(ConditionLogic.AND), ConditionLogic.AND
        )
    }
}
