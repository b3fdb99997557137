/*
 * Holds one scheduled task and converts it to and from a JSON object with short keys. json()
 * writes every field and of() reads them back under the same keys, so a key renamed in one method
 * must be renamed in the other, or stored tasks lose that field.
 */
package com.privarix.app.sched

import org.json.JSONException
import org.json.JSONObject

/**
 * 定时任务。[atMillis] 是触发时刻的系统时间毫秒；面向用户的描述由 [SchedSay] 现做。
 *
 * [delayMs] > 0 表示相对设置（如「3 分钟后」）。[daily]/[hour]:[minute] 用于算下一次每日触发。
 */
data class SchedTask(
    val id: Int,
    val act: SchedParse.Act,
    val target: String,
    val atMillis: Long,
    val daily: Boolean = false,
    val delayMs: Long = 0,
    val hour: Int = -1,
    val minute: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    /** 上次命中的 atMillis（去重用），防止补触发时重放 */
    val firedAt: Long = 0,
    /** 任务名；空表示未命名 */
    val label: String = ""
) {
    /**
     * The act is stored by its enum constant name, so renaming a constant in SchedParse.Act makes
     * of() fail on tasks saved earlier.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("act", act.name).put("t", target).put("at", atMillis)
        .put("d", daily).put("dl", delayMs).put("h", hour).put("m", minute)
        .put("c", createdAt).put("f", firedAt).put("l", label)

    val relative: Boolean get() = delayMs > 0

    companion object {
        /**
         * Only id, act and at are required, and a missing one throws JSONException; the other keys
         * fall back to defaults. An unknown act name throws IllegalArgumentException from valueOf
         * instead. A missing c gives createdAt 0, not the current time.
         */
        @Throws(JSONException::class)
        fun of(o: JSONObject) = SchedTask(
            id = o.getInt("id"),
            act = SchedParse.Act.valueOf(o.getString("act")),
            target = o.optString("t"),
            atMillis = o.getLong("at"),
            daily = o.optBoolean("d"),
            delayMs = o.optLong("dl"),
            hour = o.optInt("h", -1),
            minute = o.optInt("m"),
            createdAt = o.optLong("c"),
            firedAt = o.optLong("f"),
            label = o.optString("l")
        )
    }
}
