package com.privarix.app.sched

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray

/**
 * 已登记任务的存储：一个 JSON 数组（[SchedTask.json]）放在私有 SharedPreferences 里，按触发时刻排序读出。
 */
object SchedStore {
    private const val PREFS = "fmd_sched"
    private const val KEY = "tasks"
    private const val NEXT = "next_id"

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 全部任务，最早触发的在前；读不出的条目跳过。 */
    @Synchronized
    fun all(c: Context): List<SchedTask> {
        val arr = try { JSONArray(prefs(c).getString(KEY, "[]")) } catch (_: Exception) { JSONArray() }
        return (0 until arr.length()).mapNotNull { i ->
            try { SchedTask.of(arr.getJSONObject(i)) } catch (_: Exception) { null }
        }.sortedBy { it.atMillis }
    }

    private fun save(c: Context, l: List<SchedTask>) {
        prefs(c).edit().putString(KEY, JSONArray().apply { l.forEach { put(it.json()) } }.toString()).apply()
    }

    /** 新增或按 id 替换。 */
    @Synchronized
    fun put(c: Context, t: SchedTask) = save(c, all(c).filter { it.id != t.id } + t)

    @Synchronized
    fun remove(c: Context, id: Int) = save(c, all(c).filter { it.id != id })

    /** 递增的任务编号，从 1 开始。 */
    @Synchronized
    fun nextId(c: Context): Int {
        val id = prefs(c).getInt(NEXT, 1)
        prefs(c).edit().putInt(NEXT, id + 1).apply()
        return id
    }

    /**
     * 要取消的任务：[all] 为真取全部；否则 [timer] 为真取最近设置、尚未到期的相对计时器；
     * 否则按钟点 [hour] 匹配（0–11 不分上下午，12–23 精确）；都没给则为空。
     */
    fun matchCancel(all: List<SchedTask>, hour: Int, timer: Boolean, everything: Boolean, now: Long,
                    zone: ZoneId = ZoneId.systemDefault()): List<SchedTask> = when {
        everything -> all
        timer -> listOfNotNull(all.filter { it.relative && it.atMillis > now }.maxByOrNull { it.createdAt })
        hour >= 0 -> all.filter {
            val h = Instant.ofEpochMilli(it.atMillis).atZone(zone).hour
            if (hour < 12) h % 12 == hour else h == hour
        }
        else -> emptyList()
    }
}
