/*
 * Defines three scheduling tools for the model, turns locally parsed user words into the same tool
 * calls, and carries out those calls against the stored tasks and the scheduler. Model calls and
 * localCall emit the same argument keys, so exec handles both without knowing where a call came
 * from. A schedule call goes from exec into build, which becomes a SchedTask that Scheduler.add
 * registers. A cancel call combines SchedStore.matchCancel with a separate match on the target
 * text before each hit is cancelled.
 */
package com.privarix.app.sched

import android.content.Context
import com.privarix.app.R
import com.privarix.app.lightning.Lt
import com.privarix.app.lightning.LtCall
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.ZonedDateTime

/**
 * Scheduling tools: the function declarations for the model, a local-parser fast path
 * that produces the same calls, and their execution against [SchedStore] and [Scheduler].
 */
object SchedTools {

    /**
     * exec dispatches on these exact names, and any other name gets the "unknown tool" failure.
     */
    const val SCHEDULE = "schedule_task"
    const val LIST = "list_scheduled_tasks"
    const val CANCEL = "cancel_scheduled_task"

    val NAMES = setOf(SCHEDULE, LIST, CANCEL)

    /** Action words in the order of [SchedParse.Act] used by [localCall]. */
    val ACTS = listOf("call", "open_app", "run_rule", "read_messages", "play", "remind", "prompt")

    /**
     * Builds one declaration with a name, a description and a "parameters" object whose properties
     * each carry a type and a description.
     */
    private fun fn(
        name: String,
        desc: String,
        props: Map<String, Pair<String, String>>,
        required: List<String>,
        enums: Map<String, List<String>> = emptyMap()
    ): JsonObject {
        val f = JsonObject().apply {
            addProperty("name", name)
            addProperty("description", desc)
            val p = JsonObject().apply { addProperty("type", "object") }
            val propsObj = JsonObject()
            for ((key, v) in props) {
                val pj = JsonObject().apply {
                    addProperty("type", v.first)
                    addProperty("description", v.second)
                    // Only properties listed in enums get an enum array, and an enums key with no
                    // matching property is ignored.
                    enums[key]?.let { opts -> add("enum", JsonArray().also { ja -> opts.forEach { ja.add(it) } }) }
                }
                propsObj.add(key, pj)
            }
            p.add("properties", propsObj)
            // An empty required list omits the key entirely, as the LIST and CANCEL declarations
            // do.
            if (required.isNotEmpty()) p.add("required", JsonArray().also { ja -> required.forEach { ja.add(it) } })
            add("parameters", p)
        }
        return f
    }

    /**
     * Only action is required for scheduling, and cancel requires nothing, so an empty cancel call
     * reaches exec and is resolved by matchCancel alone.
     */
    fun functions(): List<JsonObject> = listOf(
        fn(SCHEDULE,
            "Schedule a task or timer for later, when the user names a clock time (الساعة 5, 8 الصبح), a delay (بعد دقيقة, بعد 5 ثواني, بعد ساعة ونص) or every day (كل يوم). Never run the action now. Give delay_seconds for delays, or time (24 h HH:mm, phone's local time) for clock times; when unsure copy the user's time words into when_text. The result has the sentence to say.",
            mapOf(
                "action" to ("string" to "call, open_app, run_rule, read_messages, play (rule, " +
                        "real-sound track or app), remind (say a reminder) or prompt (ask Lightning)"),
                "target" to ("string" to "contact, app, rule, track or reminder text, as the user said it"),
                "delay_seconds" to ("integer" to "seconds from now, for 'after ...'"),
                "time" to ("string" to "HH:mm 24 h local time, for clock times"),
                "repeat" to ("string" to "none or daily"),
                "when_text" to ("string" to "the user's own time words, if delay/time are unclear")
            ),
            required = listOf("action"),
            enums = mapOf(
                "action" to ACTS, "repeat" to listOf("none", "daily")
            )
        ),
        fn(LIST, "List the user's scheduled tasks and timers (وش المهام اللي عندي).", emptyMap(), emptyList()),
        fn(CANCEL,
            "Cancel scheduled tasks: by clock hour (الغ مهمة الساعة 5), the latest timer (الغ المؤقت), all, or by words of the task.",
            mapOf(
                "hour" to ("integer" to "0-23 hour of the task, if he named one"),
                "timer" to ("boolean" to "true = the latest relative timer"),
                "all" to ("boolean" to "true = every task"),
                "query" to ("string" to "words of the task, e.g. the contact or app")
            ),
            required = emptyList()
        )
    )

    /**
     * The match ignores case and also takes the short forms open, rule and read, while an unknown
     * word gives null, which build rejects as "unknown action".
     */
    private fun actOf(s: String): SchedParse.Act? = when (s.lowercase()) {
        "call" -> SchedParse.Act.CALL
        "open_app", "open" -> SchedParse.Act.OPEN_APP
        "run_rule", "rule" -> SchedParse.Act.RUN_RULE
        "read_messages", "read" -> SchedParse.Act.READ_MSGS
        "play" -> SchedParse.Act.PLAY
        "remind" -> SchedParse.Act.REMIND
        "prompt" -> SchedParse.Act.PROMPT
        else -> null
    }

    /** Local-parser fast path: words -> the exact call set [exec] understands. */
    fun localCall(text: String, now: ZonedDateTime = ZonedDateTime.now()): LtCall? {
        // A null parse, meaning no scheduling request was found, gives a null call.
        val r = SchedParse.parse(text, now) ?: return null
        return when (r.kind) {
            SchedParse.Kind.LIST -> LtCall(LIST, JsonObject())
            SchedParse.Kind.CANCEL -> LtCall(CANCEL, JsonObject().apply {
                // A negative cancelHour means no hour was named, and only the fields that are set
                // are written, so exec reads the absent ones as blank.
                if (r.cancelHour >= 0) addProperty("hour", r.cancelHour)
                if (r.cancelTimer) addProperty("timer", true)
                if (r.cancelAll) addProperty("all", true)
            })
            SchedParse.Kind.SCHEDULE -> {
                // A schedule result without a time gives no call rather than one that build would
                // reject as "time missing".
                val w = r.whenAt ?: return null
                LtCall(SCHEDULE, JsonObject().apply {
                    // The enum list here mirrors the order of ACTS, so each act's position picks
                    // its word, for example REMIND at index 5 gives "remind", and the two lists
                    // must stay aligned.
                    addProperty("action", ACTS[listOf(
                        SchedParse.Act.CALL, SchedParse.Act.OPEN_APP, SchedParse.Act.RUN_RULE,
                        SchedParse.Act.READ_MSGS, SchedParse.Act.PLAY, SchedParse.Act.REMIND,
                        SchedParse.Act.PROMPT
                    ).indexOf(r.act)])
                    addProperty("target", r.target)
                    // The delay is cut to whole seconds, so 90500 ms is sent as 90.
                    if (w.relative) addProperty("delay_seconds", (w.delayMs / 1000).toInt())
                    else {
                        // Zero-padding turns 8:05 into "08:05", which passes the time pattern in
                        // build.
                        addProperty("time", "%02d:%02d".format(w.hour, w.minute))
                        // exact instant from the parser, so build uses it instead of recomputing
                        addProperty("at_ms", w.atMillis)
                    }
                    addProperty("repeat", if (w.daily) "daily" else "none")
                })
            }
        }
    }

    /** Build the stored task from a call. Null and a reason when it cannot be placed. */
    fun build(call: LtCall, id: Int, now: ZonedDateTime): Pair<SchedTask?, String?> {
        // The checks run in order (action, then target, then timing) and each one returns a reason
        // at the first failure.
        val act = actOf(call.str("action")) ?: return null to "unknown action"
        val target = call.str("target")
        // READ_MSGS is the only action allowed to have a blank target.
        if (target.isBlank() && act != SchedParse.Act.READ_MSGS) return null to "target missing"
        val daily = call.str("repeat").lowercase() == "daily"
        val nowMs = now.toInstant().toEpochMilli()

        // Parsing as a double accepts "90" or "1.5", and a zero, negative or non-numeric delay
        // falls through to the clock-time branch.
        val delay = call.str("delay_seconds").toDoubleOrNull()
        val time = call.str("time")
        val whenText = call.str("when_text")

        return when {
            delay != null && delay > 0 -> {
                // The limit is 366 days, which is 31,622,400 seconds; 1.5 seconds becomes 1500 ms,
                // stored as a non-daily task with that delay.
                if (delay > 366 * 86400.0) return null to "too far"
                val ms = (delay * 1000).toLong()
                SchedTask(id, act, target, nowMs + ms, false, ms) to null
            }
            // The pattern takes a one- or two-digit hour and exactly two minute digits, so "8:05"
            // passes, while "8:5" and "08:05:00" fall through to when_text.
            time.matches(Regex("^\\d{1,2}:\\d{2}$")) -> {
                val (h, m) = time.split(':').map { it.toInt() }
                if (h > 23 || m > 59) return null to "bad time"
                // A parser-made call brings its exact instant in at_ms, while a model call has
                // none, so the next run is computed here.
                val atMs = call.str("at_ms").toLongOrNull()
                val at = atMs ?: run {
                    var z = now.withHour(h).withMinute(m).withSecond(0).withNano(0)
                    // A time that is not after now moves to the next day; at 17:30, "17:00"
                    // becomes tomorrow at 17:00.
                    if (!z.isAfter(now)) z = z.plusDays(1)
                    z.toInstant().toEpochMilli()
                }
                SchedTask(id, act, target, at, daily, 0L, h, m) to null
            }
            // As a last resort, the free time words go through SchedParse, first as given with a
            // filler word added and then with the delay word from the tool description put in
            // front.
            whenText.isNotBlank() -> {
                // the same parser the user's own words go through
                val parsed = SchedParse.parse("${whenText} x", now)?.whenAt
                    ?: SchedParse.parse("بعد $whenText x", now)?.whenAt
                    ?: return null to "time not understood"
                // The task repeats daily if either the call or the parsed words ask for it.
                SchedTask(id, act, target, parsed.atMillis, daily || parsed.daily,
                    parsed.delayMs, parsed.hour, parsed.minute) to null
            }
            else -> null to "time missing"
        }
    }

    fun exec(c: Context, call: LtCall): JsonObject {
        // Wraps getString so that format arguments can be handed along as an array, which the
        // SchedSay helpers use to build their sentences.
        val s: (Int, Array<Any>) -> String = { id, a -> c.getString(id, *a) }
        // This instant is used only for build, while listing and cancelling read the clock again
        // for their descriptions.
        val now = ZonedDateTime.now()
        return when (call.name) {
            LIST -> {
                val all = com.privarix.app.sched.SchedStore.all(c)
                if (all.isEmpty()) Lt.ok(c.getString(R.string.fmd_sched_none))
                else Lt.ok(s(R.string.fmd_sched_list,
                    arrayOf(all.size, all.joinToString(c.getString(R.string.lt_sep)) { SchedSay.describe(it, s, System.currentTimeMillis()) })))
            }
            SCHEDULE -> {
                // The id is taken before build, so a rejected call still asks the store for one.
                val sid = com.privarix.app.sched.SchedStore.nextId(c)
                val (task, why) = build(call, sid, now)
                if (task == null) Lt.fail(s(R.string.fmd_sched_bad, arrayOf(why ?: "")))
                else {
                    Scheduler.add(c, task)
                    val say = SchedSay.confirm(task, s) +
                        (if (!Scheduler.canExact(c) && !task.relative) " " + c.getString(R.string.fmd_sched_inexact) else "")
                    Lt.ok(say)
                }
            }
            CANCEL -> {
                val all = com.privarix.app.sched.SchedStore.all(c)
                val query = call.str("query")
                // A missing or non-integer hour becomes -1, and the flags count only when they are
                // the exact string "true".
                var hits = com.privarix.app.sched.SchedStore.matchCancel(
                    all,
                    call.str("hour").toIntOrNull() ?: -1,
                    call.str("timer") == "true",
                    call.str("all") == "true",
                    System.currentTimeMillis()
                )
                // a query without an hour or "all" narrows to tasks whose target matches it
                val byQ = if (query.isBlank() || call.str("hour").isNotBlank() || call.str("all") == "true") null
                    else {
                        val qn = SchedParse.norm(query)
                        all.filter { t -> SchedParse.norm(t.target).contains(qn)
                            || qn.contains(SchedParse.norm(t.target).ifBlank { "\u0000" }) }
                    }
                // A non-empty target match replaces the matchCancel hits, and an empty one leaves
                // those hits in place.
                if (!byQ.isNullOrEmpty()) hits = byQ
                if (hits.isEmpty()) Lt.ok(c.getString(R.string.fmd_sched_cancel_none))
                else {
                    // Every hit is cancelled through Scheduler and then described in the reply,
                    // joined by the list separator.
                    hits.forEach { Scheduler.cancel(c, it) }
                    Lt.ok(s(R.string.fmd_sched_cancelled,
                        arrayOf(hits.joinToString(c.getString(R.string.lt_sep)) { SchedSay.describe(it, s, System.currentTimeMillis()) })))
                }
            }
            else -> Lt.fail("unknown tool")
        }
    }
}
