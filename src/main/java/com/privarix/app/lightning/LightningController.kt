package com.privarix.app.lightning

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.ai.KeyText
import com.privarix.app.util.CrashLog
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Lightning screen's hub: one turn at a time, heard (through [TalkBody]) or typed, goes
 * through the local parse and [LtRouter] to a phone tool or a cloud brain; the reply is shown as
 * a [Line], kept in the [LtHistory] conversation and spoken. Compose reads its state directly.
 */
class LightningController(val act: Context, private val scope: CoroutineScope) {

    enum class State { READY, LISTENING, THINKING, SPEAKING }

    /** One entry of the conversation shown on the Talk tab. */
    data class Line(
        val you: Boolean,
        val text: String,
        val note: String = "",
        val sources: List<LtSource> = emptyList(),
    )

    val s = LightningSettings(act)
    val voice = LightningVoice(act, s)
    val sfx = LtSfx.Player(act, false)
    val ears = LightningEars(act)
    val tools = LightningTools(act)

    // Set through setState/setPartial/setAnnounce, which TalkBody and the extensions call.
    private var stateNow by mutableStateOf(State.READY)
    private var partialNow by mutableStateOf("")
    private var announceNow by mutableStateOf<String?>(null)
    val state: State get() = stateNow
    val partial: String get() = partialNow
    val announce: String? get() = announceNow
    var micDenied by mutableStateOf(false)
        private set
    var confirmPrompt by mutableStateOf<String?>(null)
        private set
    var lastError by mutableStateOf(CrashLog.lastError(act))
    var lines by mutableStateOf(listOf<Line>())
        private set

    /** The reopened conversation, handed to the next cloud question as context. */
    var pendingCtx: String? = null

    private var conv = LtHistory.start("chat")
    private var job: Job? = null
    private val brains = HashMap<LtProviders.P, LtChat>()
    private var confirmWait: CompletableDeferred<Boolean>? = null
    private var spokenTurn = false

    private val games = TalkGameHost(this)

    init {
        tools.self = { LtSelf(act, s, voice, { isArabic() }, { setSpeaking(it) }).exec(it) }
        LtGames.host = games
    }

    // ── State ──

    fun setState(st: State) { stateNow = st }
    fun setPartial(t: String) { partialNow = t }
    fun heardPartial(t: String) { partialNow = t }
    fun setAnnounce(text: String?) { announceNow = text }
    fun str(id: Int, vararg a: Any): String = act.getString(id, *a)
    fun lang(): String = s.lang.ifBlank { if (Locale.getDefault().language == "ar") "ar-AE" else "en-US" }
    fun busy(): Boolean = state != State.READY || job?.isActive == true
    fun note(msg: String) = LtUsage.add("lightning", msg)

    // ── Talk tab ──

    /** Talk when idle; stop whatever runs otherwise. */
    fun talk() {
        if (busy()) { stop(); return }
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            micDenied = true
            setAnnounce(str(R.string.lt_mic_denied))
            (act as? Activity)?.let { ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC) }
            return
        }
        micDenied = false
        job = scope.launch {
            spokenTurn = true
            try { TalkBody(this@LightningController).run() } finally { spokenTurn = false; setState(State.READY) }
        }
    }

    fun stop() {
        job?.cancel()
        confirmWait?.complete(false)
        try { ears.cancel() } catch (_: Exception) {}
        voice.stop(); sfx.stop()
        setPartial(""); setState(State.READY)
    }

    /** A typed message: the answer to a pending confirmation, or a new turn. */
    fun send(text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        confirmWait?.let { w ->
            LtNorm.yesNo(t, words(R.array.lt_yes_words), words(R.array.lt_no_words))?.let { w.complete(it) }
            return
        }
        if (busy()) return
        job = scope.launch { try { handle(t) } finally { setState(State.READY) } }
    }

    fun confirm(ok: Boolean) { confirmWait?.complete(ok) }

    fun clear() {
        lines = emptyList()
        brains.values.forEach { it.clear() }
    }

    fun release() {
        stop()
        try { voice.release() } catch (_: Exception) {}
        if (LtGames.host === games) LtGames.host = null
    }

    // ── One turn ──

    suspend fun handle(text: String) {
        addLine(Line(true, text))
        LtHistory.add(act, conv, true, text)
        LtUserIntent.userSaid(text)
        // The answer to a "which one?" question runs the call it names.
        tools.answerWhich(text)?.let { runCall(it); return }
        setState(State.THINKING)
        val parse = handleParse(text).takeIf { it != LtParse.NONE }
        val route = LtRouter.route(s.edition, parse, cloudKey(), online())
        note("route ${route.javaClass.simpleName} conf=${parse?.conf ?: 0}")
        when (route) {
            is LtRoute.Local -> for (i in route.parse.intents) runCall(LtLocal.call(i))
            is LtRoute.Cloud -> try {
                val a = withContext(Dispatchers.IO) { handleOnline(text, route) }
                reply(a.text, a.sources, if (a.searched) str(R.string.lt_src_cloud_search, a.model) else str(R.string.lt_src_cloud, a.model))
            } catch (e: LtError) {
                val m = errText(e)
                lastError = m
                reply(m)
            }
            is LtRoute.NoCloud -> reply(str(when (route.why) {
                LtRoute.Why.NO_KEY -> if (route.question) R.string.lt_q_needs_key else R.string.lt_cmd_needs_key
                LtRoute.Why.OFFLINE -> if (route.question) R.string.lt_q_needs_net else R.string.lt_cmd_needs_net
                LtRoute.Why.LOCAL_EDITION -> R.string.lt_local_no_questions
                LtRoute.Why.NO_ENGINE -> R.string.lt_no_engine
            }))
            LtRoute.NotUnderstood -> reply(str(R.string.lt_not_understood))
        }
    }

    /** A silent app event, such as a game's time-up: the model answers it aloud, and no line of
     *  the event itself is shown. */
    fun appEvent(text: String) {
        if (busy() || !cloudKey()) return
        job = scope.launch {
            setState(State.THINKING)
            try { reply(withContext(Dispatchers.IO) { handleOnline(text, LtRoute.Cloud(false)) }.text) }
            catch (e: LtError) { lastError = errText(e) }
            finally { setState(State.READY) }
        }
    }

    /** Runs one phone tool locally, after the user's yes when it needs one. */
    private suspend fun runCall(call: LtCall) {
        if (!askConfirm(call)) { reply(str(R.string.lt_cancelled)); return }
        val r = try { tools.exec(call) } catch (e: Exception) { Lt.fail(e.javaClass.simpleName) }
        val msg = r.get("result")?.asString ?: r.get("error")?.asString ?: ""
        reply(msg.ifBlank { str(R.string.lt_done_plain) }, note = str(R.string.lt_src_local))
    }

    private suspend fun reply(text: String, sources: List<LtSource> = emptyList(), note: String = "") {
        addLine(Line(false, text, note, sources))
        LtHistory.add(act, conv, false, text)
        say(text)
    }

    private fun addLine(l: Line) { lines = lines + l }

    /**
     * Asks before a sensitive tool: the confirm card, and a spoken or typed yes/no; a strict one
     * (uninstall) takes the card's button only.
     */
    suspend fun askConfirm(call: LtCall): Boolean {
        val prompt = tools.confirmPrompt(call) ?: return true
        val w = CompletableDeferred<Boolean>()
        confirmWait = w
        confirmPrompt = prompt
        val strict = tools.strictConfirm(call)
        val hear = if (spokenTurn && !strict) scope.launch {
            say(prompt)
            setState(State.LISTENING)
            val h = ears.listen(lang()) { heardPartial(it) }
            setPartial("")
            if (h is LightningEars.Heard.Text)
                LtNorm.yesNo(h.text, words(R.array.lt_yes_words), words(R.array.lt_no_words))?.let { w.complete(it) }
        } else null
        return try {
            val ok = w.await()
            if (ok) tools.approve(call)
            ok
        } finally {
            hear?.cancel()
            confirmWait = null
            confirmPrompt = null
            setState(State.THINKING)
        }
    }

    private fun words(id: Int): List<String> = act.resources.getStringArray(id).toList()

    // ── Cloud ──

    /** The model chain tried for a provider, the chosen model first. */
    fun chain(p: LtProviders.P): List<String> = LtProviders.chain(p, s.model(p))

    fun systemPrompt(): String = LtPrompt.system(
        DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(Date()),
        lang(), false, s.sfx, s.style())

    /** One conversation per provider, kept across turns until the conversation changes. */
    fun brainOf(p: LtProviders.P): LtChat = brains.getOrPut(p) {
        when (p) {
            LtProviders.P.GEMINI -> {
                val g = s.base(p).let { if (it.isBlank()) GeminiClient() else GeminiClient(endpoint = it.trimEnd('/') + "/models/") }
                LtBrain(
                    generate = { sys, contents, t -> g.generate(s.key(p), sys, contents, t, chain(p)) },
                    system = { systemPrompt() },
                    exec = { tools.exec(it) },
                    confirm = { askConfirm(it) },
                    searcher = { sys, contents -> g.search(s.key(p), sys, contents, chain(p)) },
                )
            }
            LtProviders.P.GROQ -> groqBrain(
                base = { s.base(p) }, models = { chain(p) }, key = { s.key(p) }, system = { systemPrompt() },
                exec = { tools.exec(it) }, confirm = { askConfirm(it) },
            )
            LtProviders.P.OPENAI -> openAiBrain()
        }
    }

    /** The reopened conversation goes ahead of the first new question. */
    fun withPendingContext(text: String): String =
        pendingCtx?.let { it + "\nUser: " + text } ?: text

    /** Web search is asked of providers whose brain can search: Gemini and Groq. */
    fun canSearch(): Boolean = s.provider != LtProviders.P.OPENAI

    fun errText(e: LtError): String = LtErrText.of(act, e, s.provider.id) ?: str(R.string.lt_err_generic, e.message ?: e.kind.name)

    /** One question to the chosen provider with a typed (or the stored) key: (model, reply). */
    suspend fun testCloud(prompt: String, typedKey: String): Pair<String, String> = withContext(Dispatchers.IO) {
        val p = s.provider
        val k = KeyText.clean(typedKey).ifBlank { s.key(p).orEmpty() }
        if (p == LtProviders.P.GEMINI) {
            val g = s.base(p).let { if (it.isBlank()) GeminiClient() else GeminiClient(endpoint = it.trimEnd('/') + "/models/") }
            val r = g.generate(k, "", com.google.gson.JsonArray().apply { add(Lt.user(prompt)) }, null, chain(p))
            r.model to r.text
        } else {
            val b = LtOpenAiBrain(TestCloudBaseUrlA(this@LightningController, p), TestCloudChainA(this@LightningController, p),
                TestCloudKeyA(k), TestCloudEmptyA, TestCloudFailA(), TestCloudFalseA())
            val a = b.answer(prompt, false, "")
            a.model to a.text
        }
    }

    private fun cloudKey(): Boolean = LtFallback.order(s.provider) { s.hasKey(it) }.any { s.hasKey(it) }

    @Suppress("DEPRECATION")
    private fun online(): Boolean = try {
        (act.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
    } catch (_: Exception) { true }

    // ── Hearing (TalkBody) ──

    fun problem(resId: Int, log: String) {
        setState(State.READY)
        setAnnounce(str(resId))
        note(log)
    }

    // ── Conversations ──

    fun newConversation() {
        conv = LtHistory.start("chat")
        lines = emptyList()
        brains.clear()
        pendingCtx = null
        setAnnounce(str(R.string.lt_hist_new_done))
    }

    fun history(): List<LtHistory.Conv> = LtHistory.list(act)

    fun openConversation(c: LtHistory.Conv) {
        conv = c
        lines = c.msgs.map { Line(it.you, it.text) }
        brains.clear()
        pendingCtx = LtHistory.context(c).ifBlank { null }
        setAnnounce(str(R.string.lt_hist_opened, c.title))
    }

    fun deleteConversation(c: LtHistory.Conv) {
        LtHistory.delete(act, c.id)
        if (c.id == conv.id) { conv = LtHistory.start("chat"); lines = emptyList(); brains.clear(); pendingCtx = null }
        setAnnounce(str(R.string.lt_hist_deleted))
    }

    // ── Elsewhere ──

    fun openSource(uri: String) {
        try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
    }

    fun openAppSettings() {
        try {
            act.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", act.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
    }

    /** Checks the local parse and the chosen cloud provider, then says the result. */
    fun selfTest() {
        if (busy()) return
        job = scope.launch {
            setState(State.THINKING)
            val parts = ArrayList<String>()
            val local = LtLocal.parse(str(R.string.lt_selftest_local_text)).command
            parts += if (local) str(R.string.lt_part_ok, str(R.string.lt_src_local)) else str(R.string.lt_part_fail_plain, str(R.string.lt_src_local))
            val p = providerName(s.provider)
            parts += if (s.edition == LtEdition.LOCAL) str(R.string.lt_local_no_questions) else try {
                testCloud(str(R.string.lt_selftest_q), "")
                str(R.string.lt_part_ok, p)
            } catch (e: LtError) { str(R.string.lt_part_fail, p, errText(e)) }
            reply(str(R.string.lt_selftest_result, parts.joinToString(str(R.string.lt_sep))))
            setState(State.READY)
        }
    }

    /** eSpeak becomes the voice; a sample says whether it can speak here. */
    suspend fun chooseEspeakVoice() {
        s.voice = "espeak"
        setAnnounce(str(R.string.lt_espeak_test))
        if (!voice.engineOnly("espeak", str(R.string.lt_espeak_sample))) setAnnounce(str(R.string.lt_espeak_unavailable))
    }

    // ── Settings tab ──

    suspend fun fetchModels(ctx: Context): List<String> = withContext(Dispatchers.IO) { doLoadModels("").second }

    suspend fun testKey(ctx: Context): String = withContext(Dispatchers.IO) { testProvider("") }

    fun editionName(e: LtEdition): String = str(when (e) {
        LtEdition.LOCAL -> R.string.lt_ed_local
        LtEdition.ADVANCED -> R.string.lt_ed_advanced
        LtEdition.HYBRID -> R.string.lt_ed_hybrid
    })

    fun providerName(p: LtProviders.P): String = str(when (p) {
        LtProviders.P.GEMINI -> R.string.lt_p_gemini
        LtProviders.P.OPENAI -> R.string.lt_p_openai
        LtProviders.P.GROQ -> R.string.lt_p_groq
    })

    fun engineName(id: String): String = when (id) {
        "auto" -> str(R.string.lt_voice_auto)
        "phone" -> str(R.string.lt_voice_phone)
        "eleven" -> str(R.string.lt_voice_eleven)
        "espeak" -> str(R.string.lt_voice_espeak)
        "cartesia" -> str(R.string.lt_eng_cartesia)
        "gemini" -> str(R.string.lt_eng_gemini)
        "sherpa" -> str(R.string.lt_eng_sherpa)
        else -> LtTts.engine(id)?.brand ?: id
    }

    companion object {
        const val REQ_MIC = 7401
    }
}

/** The confirm card's buttons. */
fun confirmAcceptLabel(ctl: LightningController): String = ctl.str(R.string.lt_yes)
fun confirmDismissLabel(ctl: LightningController): String = ctl.str(R.string.lt_no)
