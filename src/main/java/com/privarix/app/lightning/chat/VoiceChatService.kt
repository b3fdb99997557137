package com.privarix.app.lightning.chat

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.privarix.app.R
import com.privarix.app.lightning.GeminiClient
import com.privarix.app.lightning.LightningActivity
import com.privarix.app.lightning.LightningEars
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.lightning.LightningTools
import com.privarix.app.lightning.LightningVoice
import com.privarix.app.lightning.Lt
import com.privarix.app.lightning.LtBrain
import com.privarix.app.lightning.LtCall
import com.privarix.app.lightning.LtChat
import com.privarix.app.lightning.LtErrText
import com.privarix.app.lightning.LtError
import com.privarix.app.lightning.LtFallback
import com.privarix.app.lightning.LtLat
import com.privarix.app.lightning.LtMicCue
import com.privarix.app.lightning.LtNeg
import com.privarix.app.lightning.LtNorm
import com.privarix.app.lightning.LtOpenAiBrain
import com.privarix.app.lightning.LtPrompt
import com.privarix.app.lightning.LtProviders
import com.privarix.app.lightning.LtReact
import com.privarix.app.lightning.LtUserIntent
import com.privarix.app.lightning.LtScreen
import com.privarix.app.lightning.LtSelf
import com.privarix.app.lightning.LtSelfParse
import com.privarix.app.lightning.LtSfx
import com.privarix.app.lightning.LtStream
import com.privarix.app.lightning.LtUsage
import com.privarix.app.lightning.LtVoiceFast
import com.privarix.app.lightning.LtWhisper
import com.privarix.app.lightning.groqBrain
import com.privarix.app.roles.assist.AssistLog
import com.privarix.app.roles.assist.AssistMediaHold
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hands-free voice chat: a microphone foreground service that listens, answers through the
 * streaming brain and speaks the reply sentence by sentence while its tokens arrive, turn after
 * turn, until the user says stop, starts a new chat by voice, or the idle time runs out.
 */
class VoiceChatService : Service() {

    lateinit var s: LightningSettings
    lateinit var voice: LightningVoice
    lateinit var sfx: LtSfx.Player
    lateinit var ears: LightningEars
    lateinit var tools: LightningTools
    lateinit var mediaHold: MediaHold
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    @Volatile var loop: Job? = null
    val gemini = GeminiClient()

    /** The speculative draft of the current turn (see kickSpecBody). */
    @Volatile var specReply: String? = null
    /** Generation whose hear-once last started; the watchdog reads it as a sign of life. */
    @Volatile var hearOnceGen = -1
    @Volatile var cuedThisTurn = false
    @Volatile var saidNoHear = false
    /** The current reply has started to be spoken. */
    @Volatile var replied = false

    private val brains = HashMap<LtProviders.P, LtChat>()
    private var lastHeardAt = 0L
    /** The phone has no speech recognizer and there is no Gemini key to transcribe with. */
    private var noEars = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        s = LightningSettings(this)
        voice = LightningVoice(this, s)
        sfx = LtSfx.Player(this, false)
        ears = LightningEars(this)
        tools = LightningTools(this)
        val self = LtSelf(this, s, voice, { lang().startsWith("ar") }, { speaking = it })
        tools.self = { self.exec(it) }
        mediaHold = MediaHold(this)
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.vc_title), NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0, Intent(this, LightningActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.vc_title))
            .setContentText(getString(R.string.vc_start))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(open)
            .setOngoing(true).setSilent(true)
            .build()
        ServiceCompat.startForeground(this, NOTIF_ID, n,
            if (Build.VERSION.SDK_INT >= 30) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start while the loop runs changes nothing.
        if (running && loop?.isActive == true) return START_NOT_STICKY
        running = true
        userAbort = false
        lastHeardAt = System.currentTimeMillis()
        LtUsage.sessionStart("voice chat")
        val g = ++loopGen
        scope.launch(Dispatchers.IO) { converseWarmup() }
        loop = scope.launch {
            hearOnceGen = g
            if (s.vcSpokenStart) say(getString(R.string.vc_start), g)
            converseSafe(g)
        }
        scope.launch { startWatchdog(g) }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        userAbort = true
        loopGen++
        synchronized(turnEndLock) {
            listening = false; pending = false; speaking = false
            (turnEndLock as java.lang.Object).notifyAll()
        }
        try { ears.cancel(); voice.stop(); sfx.stop() } catch (_: Exception) { }
        LtStream.abort()
        try { mediaHold.release() } catch (_: Exception) { }
        scope.cancel()
        try { voice.release() } catch (_: Exception) { }
        LtUsage.sessionEnd("voice chat")
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** The conversation loop of generation [gen]: hear, then stop, start over or answer. */
    internal suspend fun converse(gen: Int) {
        while (running && !userAbort && gen == loopGen) {
            val heard = hearOnce(gen)
            if (gen != loopGen || !running) return
            if (heard == null) {
                if (noEars) {
                    say(getString(R.string.lt_stt_unavailable), gen)
                    stopSelf()
                    return
                }
                val idle = s.chatIdleMs()
                if (idle > 0 && System.currentTimeMillis() - lastHeardAt > idle) {
                    say(getString(R.string.vc_idle), gen)
                    stopSelf()
                    return
                }
                saidNoHear = true
                continue
            }
            lastHeardAt = System.currentTimeMillis()
            saidNoHear = false
            AssistLog.mark("heard chars=${heard.length}")
            if (StopRegexProvider().containsMatchIn(heard)) {
                say(getString(R.string.vc_bye), gen)
                stopSelf()
                return
            }
            if (NEW_CHAT_RE.containsMatchIn(heard)) {
                brains.values.forEach { it.clear() }
                LtUsage.add("chat", "new chat (voice)")
                continue
            }
            // Lightning's own settings (voice, model, speech rate …) change on the phone at once.
            val own = LtSelfParse.parse(heard)
            if (own != null) {
                val r = tools.exec(own)
                say((r.get("result") ?: r.get("error"))?.asString.orEmpty(), gen)
                continue
            }
            answer(heard, gen)
        }
    }

    /** Opens the microphone once (after the cue) and returns the recognized text, or null. */
    private suspend fun hearOnce(gen: Int): String? {
        hearOnceGen = gen
        if (!cuedThisTurn) {
            cuedThisTurn = true
            playEarcon(LtMicCue, s.micCue)
        }
        listening = true
        try {
            val text = if (s.stt == "groq" && s.hasSttKey()) {
                val pcm = withContext(Dispatchers.IO) { LtWhisper.record() }
                if (pcm == null || pcm.isEmpty()) null
                else withContext(Dispatchers.IO) { hearOnceWhisper(pcm).text }
            } else when (val h = ears.listen(lang())) {
                is LightningEars.Heard.Text -> h.text
                // No recognizer on this phone: Gemini transcribes a local recording instead.
                is LightningEars.Heard.Unavailable -> if (!s.hasKey(LtProviders.P.GEMINI)) { noEars = true; null } else {
                    val pcm = withContext(Dispatchers.IO) { LtWhisper.record() }
                    if (pcm == null || pcm.isEmpty()) null
                    else withContext(Dispatchers.IO) { HearOnceGemini(this@VoiceChatService)(pcm) }
                }
                else -> null
            }
            return text?.trim()?.takeIf { it.isNotBlank() }
        } finally {
            listening = false
            cuedThisTurn = false
        }
    }

    /**
     * One answer: the brain streams its tokens into the sentence splitter, and the speaker says
     * each sentence while the next ones arrive. Without streamed tokens the whole answer is said.
     */
    internal suspend fun answer(text: String, gen: Int) {
        pending = true
        replied = false
        specReply = null
        LtLat.start("heard")
        val held = s.assistPauseMedia && ConverseHold(this)()
        // The turn is noted for the timer, game, story and sound gates; the reaction comes next.
        LtUserIntent.userSaid(text, judge = false)
        val userFx = try { LtReact.onUser(text) } catch (_: Exception) { null }
        val detail = LtVoiceFast.wantsDetail(text)
        val q = Channel<String>(Channel.UNLIMITED)
        val spoken = Ref.IntRef()
        val splitter = if (detail) LtStream.Sentences(out = ConverseSplitter(q, spoken))
            else LtStream.Sentences(3, 40, ConverseSplitter(q, spoken))
        val speaker = scope.launch {
            ConverseSpeaker(q, gen, userFx, this@VoiceChatService, spoken, s.vcPhoneFirst, Ref.BooleanRef())(this)
        }
        val gotToken = Ref.BooleanRef()
        val sink = ConverseTokenCallback(gotToken, System.currentTimeMillis(), gen, splitter)
        if (s.streamVoice) LtStream.sink = sink
        AssistLog.llmMs = -System.currentTimeMillis()
        AssistLog.llmOk = false
        val used = Ref.ObjectRef<String?>()
        try {
            val a = withContext(Dispatchers.IO) {
                ConverseFallbackRun(fastProviderOrder(), used, this@VoiceChatService, text,
                    LtVoiceFast.needsSearch(text), LtNeg)()
            }
            if (LtStream.sink === sink) LtStream.sink = null
            if (gotToken.element) splitter.flush().takeIf { it.isNotBlank() }?.let { q.send(it) }
            else q.send(LtVoiceFast.trimVoice(a.text, detail))
            LtReact.onModel(a.text)
        } catch (e: CancellationException) {
            throw e
        } catch (e: LtError) {
            AssistLog.fail("llm ${e.kind} ${used.element}")
            q.send(LtErrText.of(this, e, s.provider.id) ?: e.message ?: e.kind.name)
        } catch (e: Exception) {
            LtUsage.error("voice chat", e)
            q.send(getString(R.string.lt_err_generic, e.javaClass.simpleName))
        } finally {
            if (LtStream.sink === sink) LtStream.sink = null
            q.close()
        }
        ConverseJoinSpeaker(gen, speaker)()
        synchronized(turnEndLock) {
            pending = false; speaking = false
            (turnEndLock as java.lang.Object).notifyAll()
        }
        if (held) try { mediaHold.release() } catch (_: Exception) { }
    }

    fun lang(): String = s.lang.ifBlank { if (Locale.getDefault().language == "ar") "ar-AE" else "en-US" }

    /** Models to try for [p], the voice-fast ones first for Gemini. */
    fun chain(p: LtProviders.P): List<String> = LtProviders.chain(p, s.model(p)).let {
        if (p == LtProviders.P.GEMINI) LtVoiceFast.geminiVoiceOrder(it) else it
    }

    /** One brain per provider, kept for the whole chat so it remembers the conversation. */
    fun brainOf(p: LtProviders.P): LtChat = synchronized(brains) {
        brains.getOrPut(p) {
            when (p) {
                LtProviders.P.GEMINI -> LtBrain(GeminiBrainGenerate(this), GeminiBrainSystem(this),
                    { geminiGatedExec(it) }, { geminiConfirm(it) }, searcher = GeminiSearch(this))
                LtProviders.P.GROQ -> groqBrain({ s.base(p) }, GroqChain(this, p), GroqKey(this, p), GroqSystem(this),
                    { groqGatedExec(it) }, { groqConfirm(it) })
                LtProviders.P.OPENAI -> LtOpenAiBrain(base = { s.base(p) }, models = GroqChain(this, p),
                    key = GroqKey(this, p), system = GroqSystem(this), exec = { gatedExec(it) },
                    confirm = { confirm(it) })
            }
        }
    }

    /** The heard text as the brain gets it in voice chat. */
    fun withVoiceCtx(text: String): String = text

    fun system(): String = LtPrompt.system(
        DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(Date()),
        lang(), false, s.sfx, s.style())

    /** Says [text] unless the turn [gen] is stale or the user aborted. */
    suspend fun say(text: String, gen: Int) {
        if (text.isBlank()) return
        speaking = true
        replied = true
        try { sayText(gen, text) } catch (e: CancellationException) { throw e } catch (e: Exception) { LtUsage.error("voice chat say", e) }
    }

    /** Spoken confirmation: asks the tool's question aloud and listens for yes or no. */
    suspend fun confirm(call: LtCall): Boolean {
        val question = tools.confirmPrompt(call) ?: return true
        val gen = loopGen
        say(question, gen)
        val answer = hearOnce(gen) ?: return false
        val yes = LtNorm.yesNo(answer, resources.getStringArray(R.array.lt_yes_words).toList(),
            resources.getStringArray(R.array.lt_no_words).toList()) == true
        if (yes) tools.approve(call)
        return yes
    }

    /** Runs a tool call unless the chat was stopped meanwhile. */
    suspend fun gatedExec(call: LtCall): JsonObject =
        if (userAbort || !running) Lt.fail("Voice chat was stopped; nothing was done.")
        else tools.exec(call)

    /** Providers with a key, the chosen one first and the ones failing lately last. */
    fun fastProviderOrder(): List<LtProviders.P> =
        LtNeg.order(LtFallback.order(s.provider) { s.hasKey(it) }, { it.id }, { s.key(it) ?: "" })

    /** Pauses other media (transient audio focus) while a reply is on its way and spoken. */
    class MediaHold(c: Context) {
        private val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT).build()).build()

        fun acquire(): Boolean {
            val ok = am.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            if (ok) AssistMediaHold.holding = true
            return ok
        }

        fun release() {
            if (!AssistMediaHold.holding) return
            AssistMediaHold.holding = false
            am.abandonAudioFocusRequest(focus)
        }
    }

    companion object {
        private const val CHANNEL = "voice_chat"
        private const val NOTIF_ID = 7311

        @Volatile var running = false
        @Volatile var listening = false
        @Volatile var pending = false
        @Volatile var speaking = false
        @Volatile var userAbort = false
        @Volatile var loopGen = 0
        val turnEndLock = Any()
        @Volatile private var instance: VoiceChatService? = null

        /** Starts voice chat, or stops it when it runs; the text says what happened. */
        fun toggle(ctx: Context): Pair<Boolean, String> {
            val app = ctx.applicationContext
            if (running || instance != null) {
                userAbort = true
                app.stopService(Intent(app, VoiceChatService::class.java))
                return true to app.getString(R.string.vc_stopped)
            }
            if (!LightningSettings(app).cloudReady()) return false to app.getString(R.string.vc_no_key)
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                return false to app.getString(R.string.vc_no_mic)
            val mode = app.getSystemService(AudioManager::class.java)?.mode
            if (mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL)
                return false to app.getString(R.string.vc_call_ringing)
            return try {
                ContextCompat.startForegroundService(app, Intent(app, VoiceChatService::class.java))
                true to app.getString(R.string.vc_start)
            } catch (e: Exception) {
                false to app.getString(R.string.vc_bg_refused)
            }
        }

        /** The text on the screen now, through the accessibility service. */
        suspend fun screenText(): String = withContext(Dispatchers.Default) { LtScreen.text() }
    }
}
