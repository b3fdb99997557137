package com.privarix.app.lightning

import com.google.gson.JsonObject

/**
 * Offline understanding, no network: fuzzy name scores on a 0..100 scale ([LtNorm.similarity])
 * and the local parse of one utterance into phone-tool intents ([LtParse]). Each intent's act is
 * the name of the [LightningTools] tool it runs.
 */
object LtLocal {

    /** 0..100 score of [q] against each candidate, in the candidates' order. */
    fun score(q: String, cands: List<String>): IntArray =
        IntArray(cands.size) { (LtNorm.similarity(q, cands[it]) * 100).toInt() }

    fun scores(q: String, cands: List<String>): IntArray = score(q, cands)

    /** The best item whose [label] scores at least [min], with its score; null when none does. */
    fun <T> best(q: String, items: List<T>, min: Int, label: (T) -> String): Pair<T, Int>? {
        val sc = score(q, items.map(label))
        return items.indices.filter { sc[it] >= min }.maxByOrNull { sc[it] }?.let { items[it] to sc[it] }
    }

    /** The [n] items whose [label] scores highest, best first. */
    fun <T> top(q: String, items: List<T>, n: Int, label: (T) -> String): List<T> {
        val sc = score(q, items.map(label))
        return items.indices.sortedByDescending { sc[it] }.take(n).map { items[it] }
    }

    // Patterns match the normalized text (LtNorm.norm): ى is written ي, ة is written ه.
    // Switch verbs (the Gulf forms the prompt lists) and the settings they switch.
    private val ON = Regex("\\b(turn on|switch on|enable|activate)\\b|(^| )(شغل|ولع|فعل)")
    private val OFF = Regex("\\b(turn off|switch off|disable|deactivate)\\b|(^| )(طف|طفي|سكر|بطل|وقف|عطل)( |$)")
    private val SWITCHES = listOf(
        "set_wifi" to Regex("wi ?fi|واي ?فاي"),
        "set_bluetooth" to Regex("bluetooth|بلوتوث"),
        "toggle_flashlight" to Regex("flash ?light|torch|كشاف|فلاش"),
        "set_mobile_data" to Regex("mobile data|\\bdata\\b|بيانات|داتا"),
        "set_airplane" to Regex("airplane|flight mode|طيران"),
        "set_hotspot" to Regex("hotspot|هوت ?سبوت|نقطه اتصال"),
        "set_do_not_disturb" to Regex("do not disturb|ازعاج"),
        "set_location" to Regex("location|\\bgps\\b|الموقع"),
        "set_nfc" to Regex("\\bnfc\\b"),
    )
    private val UP = Regex("\\b(up|louder|higher|raise|increase)\\b|ارفع|رفع|زيد|علي")
    private val DOWN = Regex("\\b(down|lower|quieter|decrease|reduce)\\b|وطي|نزل|قلل|خفض")
    private val VOLUME = Regex("volume|الصوت")
    private val BRIGHT = Regex("bright|السطوع|الاضاءه")
    private val NUMBER = Regex("(\\d{1,3})")
    private val OPEN = Regex("^(open|launch|start|افتح|شغل) (.+)$")
    private val CALL = Regex("^(call|phone|اتصل علي|اتصل ب|اتصل|دق علي) (.+)$")
    private val SIMPLE = listOf(
        "go_back" to Regex("^(go back|back|ارجع|رجعني|رجوع)$"),
        "go_home" to Regex("^(go home|home|home screen|الرئيسيه|روح للرئيسيه|الشاشه الرئيسيه)$"),
        "recent_apps" to Regex("^(recent apps|recents|التطبيقات الاخيره)$"),
        "take_screenshot" to Regex("screenshot|screen shot|لقطه شاشه|سكرين ?شوت"),
        "lock_screen" to Regex("^(lock( the)? screen|lock( the)? phone|اقفل الشاشه|قفل الشاشه)$"),
        "get_battery" to Regex("battery|البطاريه|الشحن"),
    )
    private val TIME = Regex("what time|the time|الساعه كم|كم الساعه")
    private val DATE = Regex("what day|the date|today's date|التاريخ|اي يوم")
    private val MEDIA = listOf(
        "pause" to Regex("^(pause|stop the music|وقف الاغنيه)$"),
        "play" to Regex("^(play|resume)( the music)?$"),
        "next" to Regex("^(next|skip)( song| track)?$|الاغنيه الجايه"),
        "previous" to Regex("^(previous|prev)( song| track)?$|الاغنيه السابقه"),
    )
    private val QUESTION = Regex("^(what|who|why|how|when|where|which|is|are|can|do|does|هل|ما|ماذا|من|ليش|ليه|شو|وش|كيف|متي|وين|كم)( |$)")

    /** One utterance → its parse: a command with intents, a question, or [LtParse.NONE]. */
    fun parse(text: String): LtParse {
        val raw = text.trim()
        val t = LtNorm.norm(raw)
        if (t.isEmpty()) return LtParse.NONE
        fun cmd(conf: Int, act: String, state: String = "", value: Int = -1, rel: Int = 0,
                stream: String = "", slot: String = "", extra: String = "") =
            LtParse('C', conf, listOf(LtIntent(act, state, value, rel, stream, slot, extra, conf)))
        val on = ON.containsMatchIn(t); val off = OFF.containsMatchIn(t)
        for ((act, re) in SWITCHES) if (re.containsMatchIn(t)) {
            val state = if (off) "off" else if (on) "on" else "toggle"
            return cmd(if (on || off) 90 else 60, act, state)
        }
        val up = UP.containsMatchIn(t); val down = DOWN.containsMatchIn(t)
        val level = NUMBER.find(t)?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(0, 100) ?: -1
        val rel = if (down) -1 else if (up) 1 else 0
        if (VOLUME.containsMatchIn(t) && (rel != 0 || level >= 0)) return cmd(85, "set_volume", value = level, rel = rel, stream = "MEDIA")
        if (BRIGHT.containsMatchIn(t) && (rel != 0 || level >= 0)) return cmd(85, "set_brightness", value = level, rel = rel)
        for ((act, re) in SIMPLE) if (re.containsMatchIn(t)) return cmd(90, act)
        if (TIME.containsMatchIn(t)) return cmd(90, "get_time_date", extra = "time")
        if (DATE.containsMatchIn(t)) return cmd(90, "get_time_date", extra = "date")
        for ((what, re) in MEDIA) if (re.containsMatchIn(t)) return cmd(85, "media_control", extra = what)
        CALL.find(t)?.let { return cmd(80, "call_contact", slot = it.groupValues[2]) }
        OPEN.find(t)?.let { return cmd(80, "open_app", slot = it.groupValues[2]) }
        if (raw.endsWith("?") || raw.endsWith("؟") || QUESTION.containsMatchIn(t)) return LtParse('Q', 50, emptyList())
        return LtParse.NONE
    }

    /** The tool call one intent stands for, with the argument names that tool reads. */
    fun call(i: LtIntent): LtCall = LtCall(i.act, JsonObject().apply {
        if (i.state.isNotEmpty()) addProperty("state", i.state)
        if (i.value >= 0) addProperty("level", i.value)
        if (i.rel != 0) addProperty("change", if (i.rel > 0) "up" else "down")
        if (i.stream.isNotEmpty()) addProperty("stream", i.stream)
        when (i.act) {
            "open_app" -> addProperty("app_name", i.slot)
            "call_contact" -> addProperty("contact", i.slot)
            "get_time_date" -> addProperty("what", i.extra)
            "media_control" -> addProperty("command", i.extra)
        }
    })
}
