package com.privarix.app.data.model

/**
 * 一条设备条件。
 */
data class DeviceCondition(
    val type: ConditionType,
    val required: Boolean = true,
    val param: String = "",         // 条件参数；无参数时留空
    val group: Int = 0,             // 分组键
    val op: Int? = null,            // 运算符 code
    val value: String? = null       // 比较值
)
