package com.privarix.app.lightning.live

import android.accessibilityservice.GestureDescription
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Path
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.google.gson.JsonObject
import com.privarix.app.R
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.lightning.LightningTools
import com.privarix.app.lightning.LightningVoice
import com.privarix.app.lightning.Lt
import com.privarix.app.lightning.LtCall
import com.privarix.app.lightning.LtPrompt
import com.privarix.app.lightning.LtProviders
import com.privarix.app.lightning.LtSelf
import com.privarix.app.lightning.LtSfx
import com.privarix.app.lightning.LtTools
import com.privarix.app.service.GestureAccessibilityService
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Lightning Live: a microphone foreground service holding one Gemini Live session over [LiveWs].
 * The mic goes up as 16 kHz PCM (its own playback and the screen reader's cancelled out), the
 * model's voice comes back as 24 kHz PCM played by [VoiceWriter], and its tool calls run on the
 * phone and are answered in the same session. A dropped socket resumes with the last handle.
 */
class LiveService : Service() {

    enum class Phase { OFF, CONNECTING, LISTENING, SPEAKING, RECONNECTING, ERROR }

    /** What the Live screen shows: the phase, a message and the transcript (you = true). */
    data class Status(val phase: Phase = Phase.OFF, val message: String = "", val lines: List<Pair<Boolean, String>> = emptyList())

    val running = AtomicBoolean(false)
    lateinit var s: LightningSettings
    @Volatile var ws: LiveWs? = null
    @Volatile var timerPlayer: LtSfx.Player? = null
    /** Another voice (the screen reader) is speaking. */
    @Volatile var extSpeaking = false
    /** The live effects mix; null while effects play through the sound pool. */
    @Volatile var liveFx: LtSfx.Out? = null

    private lateinit var tools: LightningTools
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val aec = SelfAec(LiveProto.OUT_RATE)
    private val readerChain = ReaderAec.Chain()
    @Volatile private var readerOn = false
    private val firstTurn = LiveFirstTurn()
    private var track: AudioTrack? = null
    private var writer: VoiceWriter? = null
    @Volatile private var written = 0L
    @Volatile private var setupOk: CompletableFuture<Boolean>? = null
    /** The current socket's setup was accepted; mic audio goes up only then. */
    @Volatile private var ready = false
    @Volatile private var resume: String? = null
    @Volatile private var stopping = false
    @Volatile private var heardAt = 0L
    @Volatile private var replying = false
    private var retries = 0
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    private val said = StringBuilder()
    private val heard = StringBuilder()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        s = LightningSettings(this)
        tools = LightningTools(this)
        val self by lazy {
            LtSelf(this, s, LightningVoice(this, s), { s.lang.startsWith("ar") || Locale.getDefault().language == "ar" }, { })
        }
        tools.self = { self.exec(it) }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.live_title), NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0, Intent(this, LiveActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.live_title))
            .setContentText(getString(R.string.live_notif_on))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(open)
            .setOngoing(true).setSilent(true)
            .build()
        ServiceCompat.startForeground(this, NOTIF_ID, n,
            if (Build.VERSION.SDK_INT >= 30) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!running.compareAndSet(false, true)) return START_NOT_STICKY
        stopping = false
        set(Phase.CONNECTING, getString(R.string.live_connecting), clear = true)
        scope.launch { start() }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopping = true
        running.set(false)
        try { ws?.close() } catch (_: Exception) { }
        ws = null
        writer?.stop(); writer = null
        try { track?.stop(); track?.release() } catch (_: Exception) { }
        track = null
        if (ReaderRefService.sink != null && readerOn) ReaderRefService.sink = null
        ReaderRefService.log = null
        try { ExecAmbienceOff().run() } catch (_: Exception) { }
        LtSfx.attachLive(null)
        LtSfx.liveBusy = null
        LtSfx.liveTick = null
        LtSfx.livePoolEnd(s.fxPoolLegacy)
        try { timerPlayer?.stop() } catch (_: Exception) { }
        LiveDiag.mark("session_end " + firstTurn.finish())
        scope.cancel()
        if (status.value.phase != Phase.ERROR) set(Phase.OFF, getString(R.string.live_off))
        if (instance === this) instance = null
        super.onDestroy()
    }

    private suspend fun start() {
        val model = s.liveModel.ifBlank { LiveProto.MODELS.first() }
        LiveDiag.reset(model, LiveProto.IN_RATE, LiveProto.OUT_RATE)
        if (s.key(LtProviders.P.GEMINI).isNullOrBlank()) return fail(getString(R.string.live_no_key))
        openSpeaker()
        timerPlayer = LtSfx.Player(this, true)
        LtSfx.attachLive(timerPlayer)
        // Effects come from the warm live pool; a countdown ticks once the voice ahead of it is played.
        val (pool, _) = LtSfx.livePoolStart(this, s.fxPoolLegacy)
        scope.launch { warmSfxPool(pool) }
        LtSfx.liveBusy = { replying }
        LtSfx.liveTick = { sec -> scope.launch { AutoTickLoop(writer?.queuedMs() ?: 0L, this@LiveService, sec).run(this) } }
        ReaderRefService.log = LinkLogger(this)
        ReaderRefService.sink = { pfd, proto -> attachReader(pfd, proto) }
        readerOn = true
        if (!connect(model)) return
        firstTurn.start(System.currentTimeMillis())
        Thread({ micLoop() }, "live-mic").start()
    }

    /** Opens the socket, sends the setup and waits for the server to accept it. */
    private fun connect(model: String): Boolean {
        val key = s.key(LtProviders.P.GEMINI) ?: ""
        val affective = LiveProto.affective(model)
        val ok = CompletableFuture<Boolean>()
        val why = Ref.ObjectRef<String>().apply { element = "" }
        val w = Ref.ObjectRef<LiveWs>()
        setupOk = ok
        ready = false
        val sock = LiveWs(endpoint(this, affective) + key, { onText(it) }, { c, r -> ConnectOnceOnClose(ok, why, this, w)(c, r) })
        w.element = sock
        ws = sock
        try {
            sock.connect()
            LiveDiag.mark("ws_open")
            val tools = LiveProto.compactSfx(LiveProto.tools(LtTools.functions()))
            sock.send(LiveProto.setup(model, system(), tools, s.liveVoice.ifBlank { null }, resume, affective,
                model !in s.liveNoSearch))
            if (ok.get(15, TimeUnit.SECONDS)) {
                retries = 0
                set(Phase.LISTENING, getString(R.string.live_listening))
                return true
            }
        } catch (e: Exception) {
            why.element = why.element.ifBlank { "${e.javaClass.simpleName}: ${e.message ?: ""}" }
        }
        LiveDiag.noteWsError(why.element)
        liveLog("w", "connect failed: ${why.element}")
        try { sock.close() } catch (_: Exception) { }
        fail(getString(if (why.element.contains("429") || why.element.contains("quota", true)) R.string.live_err_quota else R.string.live_err_connect))
        return false
    }

    private fun system(): String {
        val now = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(Date())
        val lang = s.lang.ifBlank { if (Locale.getDefault().language == "ar") "ar-AE" else "en-US" }
        return LtPrompt.system(now, lang, false, s.sfx, s.style()) + "\n" + LiveProto.IDENTITY + "\n" + LiveProto.SPEECH_HINT
    }

    /** The server closed the current socket: resume the session, or end it. */
    fun onClosed(code: Int, reason: String) {
        liveLog("i", "ws closed $code $reason")
        if (stopping || !running.get()) return
        if (retries++ >= 3) return fail(getString(R.string.live_err_connect))
        LiveDiag.noteWsReconnect()
        set(Phase.RECONNECTING, getString(R.string.live_reconnecting))
        scope.launch {
            delay(300L * retries)
            if (running.get() && !stopping) connect(s.liveModel.ifBlank { LiveProto.MODELS.first() })
        }
    }

    private fun onText(json: String) {
        for (ev in LiveProto.parse(json)) when (ev) {
            is LiveProto.Ev.SetupComplete -> { LiveDiag.mark("setup_complete"); ready = true; setupOk?.complete(true) }
            is LiveProto.Ev.Audio -> {
                if (!replying) {
                    replying = true
                    LiveDiag.replyBegin(LiveDiag.stages(heardAt, System.currentTimeMillis(), 0, LiveProto.OUT_RATE))
                    set(Phase.SPEAKING, getString(R.string.live_speaking))
                }
                LiveDiag.noteChunkArrive()
                writer?.enqueue(ev.pcm)
            }
            is LiveProto.Ev.Heard -> { heardAt = System.currentTimeMillis(); heard.append(ev.text) }
            is LiveProto.Ev.Said -> said.append(ev.text)
            is LiveProto.Ev.Interrupted -> { writer?.flush(); endTurn() }
            is LiveProto.Ev.TurnComplete -> { writer?.turnDone(); endTurn() }
            is LiveProto.Ev.Tools -> onTools(ev.calls)
            is LiveProto.Ev.Cancel -> cancelled.addAll(ev.ids)
            is LiveProto.Ev.Resume -> resume = ev.handle
            is LiveProto.Ev.GoAway -> { liveLog("i", "goAway ${ev.left}"); ws?.close() }
            is LiveProto.Ev.Error -> {
                LiveDiag.noteWsError(ev.text)
                liveLog("w", "server error ${ev.text}")
                if (ev.text.contains("search", true)) s.liveNoSearch = s.liveNoSearch + (s.liveModel.ifBlank { LiveProto.MODELS.first() })
            }
            is LiveProto.Ev.VoiceStart, is LiveProto.Ev.VoiceEnd -> Unit
        }
    }

    /** The model's turn ended: the transcript gets its lines and the mic is the user's again. */
    private fun endTurn() {
        if (replying) LiveDiag.replyEnd(written * 1000L / LiveProto.OUT_RATE)
        replying = false
        val you = heard.toString().trim(); heard.setLength(0)
        val ai = said.toString().trim(); said.setLength(0)
        val lines = status.value.lines + listOfNotNull(you.takeIf { it.isNotEmpty() }?.let { true to it },
            ai.takeIf { it.isNotEmpty() }?.let { false to it })
        _status.value = Status(Phase.LISTENING, getString(R.string.live_listening), lines.takeLast(40))
        if (stopAfterGoodbye) scope.launch { delay(writer?.queuedMs() ?: 0L); stopSelf() }
    }

    @Volatile private var stopAfterGoodbye = false

    private fun onTools(calls: List<LtCall>) {
        liveLog("i", "tools: " + calls.joinToString(transform = LtCallName))
        scope.launch {
            val results = calls.map { it to runTool(it) }.filter { (c, _) -> c.id == null || c.id !in cancelled }
            if (results.isNotEmpty()) ws?.send(LiveProto.toolResponse(results))
        }
    }

    /** Runs one tool of the session; sensitive ones need the user's spoken yes first. */
    private suspend fun runTool(c: LtCall): JsonObject = try {
        when (c.name) {
            LiveProto.PLAY_SOUND -> {
                val id = c.str("name")
                if (LtSfx.playLiveNow(LtSfx.of(id) ?: id)) Lt.ok("playing $id")
                else Lt.fail(LtSfx.lastDrop.ifBlank { "no sound named $id" })
            }
            LiveProto.STOP_LIVE -> {
                stopAfterGoodbye = true
                scope.launch { delay(8000); stopSelf() }
                Lt.ok("The session ends after your goodbye.")
            }
            LiveProto.TAP_AT -> gesture(c.int("x") ?: 500, c.int("y") ?: 500, null, null,
                if (c.bool("long") == true) 800L else 60L)
            LiveProto.SWIPE -> gesture(c.int("x1") ?: 500, c.int("y1") ?: 500, c.int("x2") ?: 500, c.int("y2") ?: 500,
                (c.int("ms") ?: 300).toLong().coerceIn(50L, 3000L))
            LiveProto.TAP_ELEMENT -> tools.exec(LtCall(LtTools.UI_TAP,
                JsonObject().apply { addProperty("text", c.str("description")) }, c.id))
            else -> {
                if (c.name in LiveProto.NEEDS_SPOKEN_YES && c.bool("confirmed") != true) {
                    val q = tools.confirmPrompt(c)
                    Lt.fail("Not done. Ask the user aloud" + (q?.let { ": \"$it\"" } ?: "") +
                        " and call again with confirmed=true only after he says yes.")
                } else {
                    if (c.name in LiveProto.NEEDS_SPOKEN_YES) tools.approve(c)
                    tools.exec(c)
                }
            }
        }
    } catch (e: Exception) {
        Lt.fail(e.javaClass.simpleName)
    }

    /** A tap (or a swipe to x2,y2) at 0..1000 screen coordinates, through the accessibility service. */
    private suspend fun gesture(x: Int, y: Int, x2: Int?, y2: Int?, ms: Long): JsonObject {
        val svc = GestureAccessibilityService.instance ?: return Lt.fail(getString(R.string.live_no_a11y))
        val dm = resources.displayMetrics
        fun px(v: Int, size: Int) = v.coerceIn(0, 1000) * (size - 1) / 1000f
        val path = Path().apply {
            moveTo(px(x, dm.widthPixels), px(y, dm.heightPixels))
            lineTo(px(x2 ?: x, dm.widthPixels), px(y2 ?: y, dm.heightPixels))
        }
        val d = GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 0, ms)).build()
        return if (dispatchTap(svc, d)) Lt.ok("done") else Lt.fail("the gesture was refused")
    }

    /** The voice track; its writes also feed the self echo canceller's reference. */
    private fun openSpeaker() {
        val rate = LiveProto.OUT_RATE
        val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val buf = LtVoicePcm.Jitter.bufferBytes(min, rate)
        val t = object : AudioTrack(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            AudioFormat.Builder().setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
            buf, MODE_STREAM, android.media.AudioManager.AUDIO_SESSION_ID_GENERATE) {
            override fun write(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, writeMode: Int): Int {
                val n = super.write(audioData, offsetInBytes, sizeInBytes, writeMode)
                if (n > 0) { aec.voice.putBytes(written, audioData, offsetInBytes, n); written += n / 2 }
                return n
            }
        }
        t.play()
        track = t
        LiveDiag.noteTrack(rate, 1, "pcm16", buf)
        writer = VoiceWriter(rate, { track }) { liveLog("w", it) }
    }

    /** Reads the mic in 20 ms frames, cancels the echoes and streams what is left to the model. */
    @SuppressLint("MissingPermission")
    private fun micLoop() {
        val rate = LiveProto.IN_RATE
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 6400))
        } catch (e: Exception) { null }
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) return fail(getString(R.string.live_err_mic))
        val aecOn = AcousticEchoCanceler.isAvailable() && AcousticEchoCanceler.create(rec.audioSessionId)?.apply { enabled = true } != null
        val nsOn = NoiseSuppressor.isAvailable() && NoiseSuppressor.create(rec.audioSessionId)?.apply { enabled = true } != null
        LiveDiag.noteAec(aecOn, nsOn)
        val bytes = ByteArray(rate / 1000 * LtMic.FRAME_MS * 2)
        val frame = ShortArray(bytes.size / 2)
        val guard = LtMic.Guard()
        var noise = -70.0
        try {
            rec.startRecording()
            LiveDiag.noteMic(true, true)
            while (running.get()) {
                val n = rec.read(bytes, 0, bytes.size)
                if (n <= 0) { if (n < 0) break else continue }
                val now = System.currentTimeMillis()
                LtMic.guard(bytes, n, guard)
                val k = n / 2
                ByteBuffer.wrap(bytes, 0, n).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(frame, 0, k)
                val t = track
                val playing = replying && t != null
                val head = try { (t?.playbackHeadPosition?.toLong() ?: 0L) and 0xFFFFFFFFL } catch (_: Exception) { 0L }
                aec.process(frame, k, head, playing, 1f, 0L, false)
                val readerNow = readerOn && readerChain.ref.active(SystemClock.elapsedRealtime() * 16)
                extSpeaking = readerNow
                if (readerNow) readerChain.process(frame, k, SystemClock.elapsedRealtime())
                ByteBuffer.wrap(bytes, 0, n).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(frame, 0, k)
                val db = LtMic.level(bytes, n)
                val voiced = LtMic.isVoice(db, noise)
                if (!voiced) noise = if (db < noise) noise * 0.7 + db * 0.3 else noise * 0.995 + db * 0.005
                firstTurn.frame(now, voiced)
                // While the model speaks, frames that hold only its own echo stay home.
                val masked = playing && aec.echoOnly()
                val sent = !masked && ready && ws?.send(LiveProto.audio(bytes, n)) == true
                firstTurn.block(now, sent, masked, n)
            }
        } catch (e: Exception) {
            liveLog("w", "mic: ${e.javaClass.simpleName}")
        } finally {
            LiveDiag.noteMic(false, false)
            try { rec.stop() } catch (_: Exception) { }
            rec.release()
        }
    }

    /** The screen reader hands over its playback pipe: its frames become the reader echo reference. */
    private fun attachReader(pfd: ParcelFileDescriptor, proto: Int): Boolean {
        if (!running.get()) return false
        liveLog("i", "reader pipe attached (proto $proto)")
        Thread({
            readFrames(DataInputStream(BufferedInputStream(ParcelFileDescriptor.AutoCloseInputStream(pfd), 16384)), readerChain) { }
            liveLog("i", "reader pipe closed")
        }, "live-reader-ref").apply { isDaemon = true }.start()
        return true
    }

    private fun fail(msg: String) {
        liveLog("w", "fail: $msg")
        _status.value = status.value.copy(phase = Phase.ERROR, message = msg)
        running.set(false)
        stopSelf()
    }

    private fun set(p: Phase, msg: String, clear: Boolean = false) {
        _status.value = Status(p, msg, if (clear) emptyList() else status.value.lines)
    }

    fun liveLog(level: String, msg: String) {
        if (level == "w") Log.w(TAG, msg) else Log.i(TAG, msg)
        LiveDiag.mark(msg)
    }

    companion object {
        private const val TAG = "FmdLive"
        private const val CHANNEL = "live"
        private const val NOTIF_ID = 7312

        private val _status = MutableStateFlow(Status())
        val status: StateFlow<Status> = _status
        @Volatile var instance: LiveService? = null
            private set

        /** The socket endpoint, the key to be appended: Gemini Live, or the address the setting
         *  `live_url` of the `fmd_live` preferences names instead. */
        internal fun endpoint(c: Context, alpha: Boolean): String =
            c.getSharedPreferences("fmd_live", Context.MODE_PRIVATE).getString("live_url", null)?.takeIf { it.isNotBlank() }
                ?: if (alpha) LiveProto.URL_ALPHA else LiveProto.URL

        /** A line for the live log from outside a session. */
        fun note(msg: String) {
            Log.i(TAG, msg)
            LiveDiag.mark(msg)
        }
    }
}
