package com.privarix.app.sched

import com.privarix.app.R
import java.time.Instant
import java.time.ZoneId

/**
 * 任务的口语描述（列表、取消回执）与设置回执。[s] 用字符串资源及其参数拼句，语言随调用方的 Context。
 */
object SchedSay {

    private fun f(s: (Int, Array<Any>) -> String, id: Int, vararg a: Any) = s(id, arrayOf(*a))

    /** 做什么：「给某人打电话」「打开某应用」……；PROMPT 直接是原话。 */
    fun what(t: SchedTask, s: (Int, Array<Any>) -> String): String = when (t.act) {
        SchedParse.Act.CALL -> f(s, R.string.fmd_sched_d_call, t.target)
        SchedParse.Act.OPEN_APP -> f(s, R.string.fmd_sched_d_open, t.target)
        SchedParse.Act.RUN_RULE, SchedParse.Act.PLAY -> f(s, R.string.fmd_sched_d_play, t.target)
        SchedParse.Act.READ_MSGS -> f(s, R.string.fmd_sched_d_read)
        SchedParse.Act.REMIND -> f(s, R.string.fmd_sched_d_remind, t.target)
        SchedParse.Act.PROMPT -> t.target
    }

    /** 列表行：做什么 + 何时（相对任务报剩余时长，到点报「现在」）。 */
    fun describe(t: SchedTask, s: (Int, Array<Any>) -> String, now: Long): String =
        what(t, s) + " " + whenOf(t, s, if (t.relative) t.atMillis - now else null)

    /** 设置成功的回执句。 */
    fun confirm(t: SchedTask, s: (Int, Array<Any>) -> String): String {
        val w = whenOf(t, s, if (t.relative) t.delayMs else null)
        return when (t.act) {
            SchedParse.Act.CALL -> f(s, R.string.fmd_sched_ok_call, t.target, w)
            SchedParse.Act.OPEN_APP -> f(s, R.string.fmd_sched_ok_open, t.target, w)
            SchedParse.Act.RUN_RULE, SchedParse.Act.PLAY -> f(s, R.string.fmd_sched_ok_play, t.target, w)
            SchedParse.Act.READ_MSGS -> f(s, R.string.fmd_sched_ok_read, w)
            SchedParse.Act.REMIND -> f(s, R.string.fmd_sched_ok_remind, t.target, w)
            SchedParse.Act.PROMPT -> f(s, R.string.fmd_sched_ok_prompt, t.target, w)
        }
    }

    /** [left] 非空时为相对时长，否则报钟点（每日任务加「每天」）。 */
    private fun whenOf(t: SchedTask, s: (Int, Array<Any>) -> String, left: Long?): String = when {
        left != null -> if (left <= 0) f(s, R.string.fmd_sched_now) else f(s, R.string.fmd_sched_after, duration(left, s))
        t.daily -> f(s, R.string.fmd_sched_daily, clock(t, s))
        else -> f(s, R.string.fmd_sched_at, clock(t, s))
    }

    /** 钟点：12 小时制，整点/半/刻单独说，再加时段词。 */
    fun clock(t: SchedTask, s: (Int, Array<Any>) -> String, zone: ZoneId = ZoneId.systemDefault()): String {
        val z = Instant.ofEpochMilli(t.atMillis).atZone(zone)
        val h = if (t.hour >= 0) t.hour else z.hour
        val m = if (t.hour >= 0) t.minute else z.minute
        val h12 = if (h % 12 == 0) 12 else h % 12
        val base = when (m) {
            0 -> "$h12"
            30 -> f(s, R.string.fmd_sched_half, h12)
            15 -> f(s, R.string.fmd_sched_quarter, h12)
            else -> "%d:%02d".format(h12, m)
        }
        return f(s, when (h) {
            in 4..11 -> R.string.fmd_sched_p_morning
            in 12..14 -> R.string.fmd_sched_p_noon
            in 15..17 -> R.string.fmd_sched_p_afternoon
            in 18..20 -> R.string.fmd_sched_p_evening
            else -> R.string.fmd_sched_p_night
        }, base)
    }

    /** 时长：不足一分钟报秒，否则四舍五入到分钟；小时后的半/刻单独说。 */
    fun duration(ms: Long, s: (Int, Array<Any>) -> String): String {
        val sec = (ms + 999) / 1000
        if (sec < 60) return unit(sec.toInt(), 's', s)
        val mins = ((sec + 30) / 60).toInt()
        val h = mins / 60; val m = mins % 60
        if (h == 0) return unit(m, 'm', s)
        val hw = unit(h, 'h', s)
        return when (m) {
            0 -> hw
            30 -> f(s, R.string.fmd_dur_and_half, hw)
            15 -> f(s, R.string.fmd_dur_and_quarter, hw)
            else -> f(s, R.string.fmd_dur_and, hw, unit(m, 'm', s))
        }
    }

    // 数词形式：1 单数、2 双数、3–10 复数、其余另一形式。
    private fun unit(n: Int, u: Char, s: (Int, Array<Any>) -> String): String {
        val ids = when (u) {
            'h' -> intArrayOf(R.string.fmd_dur_h1, R.string.fmd_dur_h2, R.string.fmd_dur_h_few, R.string.fmd_dur_h_many)
            'm' -> intArrayOf(R.string.fmd_dur_m1, R.string.fmd_dur_m2, R.string.fmd_dur_m_few, R.string.fmd_dur_m_many)
            else -> intArrayOf(R.string.fmd_dur_s1, R.string.fmd_dur_s2, R.string.fmd_dur_s_few, R.string.fmd_dur_s_many)
        }
        return when (n) {
            1 -> f(s, ids[0])
            2 -> f(s, ids[1])
            in 3..10 -> f(s, ids[2], n)
            else -> f(s, ids[3], n)
        }
    }
}
