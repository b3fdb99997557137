package com.privarix.app.lightning

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.privarix.app.ai.AiSettings
import com.privarix.app.ai.KeyText
import com.privarix.app.lightning.live.LtFxPcm
import com.privarix.app.shortcuts.SrShortcuts
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Typed view over the module's SharedPreferences. Keys are stored
 * encrypted through [AiSettings].
 */
class LightningSettings(c: Context) {

    /** Always the application context. */
    val ctx: Context = c.applicationContext
    private val prefs: SharedPreferences =
        c.applicationContext.getSharedPreferences("fmd_lightning", Context.MODE_PRIVATE)

    init {
        if (!prefs.getBoolean("hume_dropped", false)) {
            dropHume()
            prefs.edit().putBoolean("hume_dropped", true).apply()
        }
        dropWhisperMode()
        if (!prefs.getBoolean("vc_continuous_reset", false)) {
            prefs.edit().putBoolean("vc_continuous", false).putBoolean("vc_continuous_reset", true).apply()
        }
    }

    /** [KeySlots] view over this store; values go through [read] and [write]. */
    val slots: KeySlots = object : KeySlots {
        override fun get(name: String): String? = read(name)
        override fun put(name: String, value: String) { write(name, value) }
        override fun remove(name: String) { prefs.edit().remove(name).apply() }
        override fun has(name: String): Boolean = prefs.contains(name)
    }

    init {
        LtUserIntent.storyFx = prefs.getBoolean("story_fx", true)
        LtRealSounds.load(ctx)
        if (LtRealSounds.player == null) LtRealSounds.player = LtRealSounds.Android(ctx)
        LtFair.gameSounds = prefs.getBoolean("game_sounds", true)
        if (!prefs.getBoolean("interactive_fx_set", false)) {
            prefs.edit().putBoolean("interactive_fx", true).putBoolean("interactive_fx_set", true)
                .putBoolean("game_sounds", true).putBoolean("game_sounds_set", true).apply()
        }
        LtFair.gameSounds = prefs.getBoolean("game_sounds", true)
        LtReact.on = prefs.getBoolean("interactive_fx", true)
        LtMemory.on = prefs.getBoolean("personal_memory55", false)
        LtMemory.persist = { saveMemory() }
        if (LtMemory.on) loadMemory()
        if (LtFxLog.file == null) LtFxLog.file = File(ctx.filesDir, "fx-log.txt")
        if (LtReact.fallback == null) {
            val app = ctx.applicationContext
            // Plays the fallback effect on the main thread; failures are ignored.
            LtReact.fallback = { id: String ->
                Handler(Looper.getMainLooper()).post {
                    try {
                        fallbackPlayer(app).start(id, false)
                    } catch (e: Exception) {
                    }
                }
            }
        }
        LtUsage.on = prefs.getBoolean("usage_log", false)
        LtUsage.topic = ""
        LtUsage.device = Build.MODEL + " Android " + Build.VERSION.RELEASE + ""
        LtMute.keepBeep = prefs.getBoolean("mic_beep", false)
        if (!muteRecovered) {
            muteRecovered = true
            try {
                LtMute.recover(c.applicationContext)
            } catch (e: Exception) {
            }
            val ac = c.applicationContext
            Thread {
                try {
                    SrShortcuts.retire(ac)
                } catch (e: Exception) {
                }
            }.start()
            val pr = prefs
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, k ->
                if (k != "mic_cue" || pr.getString("mic_cue", null) == "word") LtMicCue.onSettingsChanged(ac)
            }
            pr.registerOnSharedPreferenceChangeListener(listener)
            // SharedPreferences holds listeners weakly; keep a strong reference.
            cueListener = listener
        }
    }

    /**
     * Removes stored Hume keys and clears a selected Hume voice or live
     * engine.
     */
    fun dropHume() {
        val e = prefs.edit()
        val doomed = prefs.all.keys.filter {
            it == "tk_hume" || it.endsWith("_hume") ||
                it.startsWith("lv_hume_") || it.contains("_hume_")
        }
        for (k in doomed) e.remove(k)
        if (prefs.getString("voice_engine", null) == "hume") e.remove("voice_engine")
        if (prefs.getString("live_engine", null) == "hume") e.putString("live_engine", "")
        e.apply()
    }

    var continuousChat: Boolean
        get() = prefs.getBoolean("vc_continuous", false)
        set(v) = prefs.edit().putBoolean("vc_continuous", v).apply()

    val hasGemini: Boolean
        get() = prefs.contains("gk")
    val hasEleven: Boolean
        get() = hasFeatureKey(KeyShare.P.ELEVEN, KeyShare.Feature.TTS)
    fun gemini(): String? = read("gk")
    fun eleven(): String? = featureKey(KeyShare.P.ELEVEN, KeyShare.Feature.TTS)
    fun setGemini(k: String) = write("gk", k)
    fun setEleven(k: String) = write("ek", k)
    fun clearGemini() { prefs.edit().remove("gk").apply() }
    fun clearEleven() { prefs.edit().remove("ek").apply() }

    /** Selected voice (id and cached name). */
    var voiceId: String
        get() = prefs.getString("voice", "") ?: ""
        set(v) = prefs.edit().putString("voice", v).apply()
    var voiceName: String
        get() = prefs.getString("voice_name", "") ?: ""
        set(v) = prefs.edit().putString("voice_name", v).apply()
    /** ElevenLabs model id. */
    var ttsModel: String
        get() = prefs.getString("tts_model", "eleven_flash_v2_5") ?: "eleven_flash_v2_5"
        set(v) = prefs.edit().putString("tts_model", v).apply()
    /** Voice stability, clamped to 0..1. */
    var stability: Float
        get() = prefs.getFloat("stability", 0.5f)
        set(v) = prefs.edit().putFloat("stability", v.coerceIn(0f, 1f)).apply()
    /** Playback speed, clamped to 0.7..1.2. */
    var speed: Float
        get() = prefs.getFloat("speed", 1.0f)
        set(v) = prefs.edit().putFloat("speed", v.coerceIn(0.7f, 1.2f)).apply()

    /** UI language tag; empty by default. */
    var lang: String
        get() = prefs.getString("lang", "") ?: ""
        set(v) = prefs.edit().putString("lang", v).apply()

    var edition: LtEdition
        get() = LtEdition.of(prefs.getString("edition", null))
        set(v) = prefs.edit().putString("edition", v.id).apply()

    var provider: LtProviders.P
        get() = LtProviders.P.of(prefs.getString("provider", null))
        set(v) = prefs.edit().putString("provider", v.id).apply()

    /** Chosen chat model; missing or blank pref → [LtProviders.defaultModel]. */
    fun model(p: LtProviders.P): String {
        val m = prefs.getString("model_" + p.id, null)
        return if (m.isNullOrBlank()) LtProviders.defaultModel(p) else m
    }
    fun setModel(p: LtProviders.P, m: String) =
        prefs.edit().putString("model_" + p.id, m.trim()).apply()

    private fun keyName(p: LtProviders.P): String = KeyShare.ofLt(p).slot
    fun hasKey(p: LtProviders.P): Boolean =
        hasFeatureKey(KeyShare.ofLt(p), KeyShare.Feature.CHAT) && !key(p).isNullOrBlank()
    fun key(p: LtProviders.P): String? = featureKey(KeyShare.ofLt(p), KeyShare.Feature.CHAT)
    fun setKey(p: LtProviders.P, k: String) = write(keyName(p), k)
    fun clearKey(p: LtProviders.P) { prefs.edit().remove(keyName(p)).apply() }

    /** STT key: the Groq key for the STT feature. */
    fun sttKey(): String? = featureKey(KeyShare.P.GROQ, KeyShare.Feature.STT)
    /** True when an STT key is stored (override or shared). */
    fun hasSttKey(): Boolean = hasFeatureKey(KeyShare.P.GROQ, KeyShare.Feature.STT)

    /** Where a provider's requests go: its own address unless `base_<id>` is set (a server of the
     *  user's own, or the local stand-in the tests start). */
    fun base(p: LtProviders.P): String = base(p.id, p.base ?: "")
    /** The same for a voice service (`base_cartesia`, `base_eleven`; Gemini's voice and audio
     *  transcription follow `base_gemini`, Groq Whisper `base_groq`). */
    fun base(id: String, own: String): String = base(prefs, id, own)

    fun cloudReady(): Boolean = hasKey(provider)

    /** Chosen voice engine id; migrated from the older local/cloud prefs when
     * not stored yet. */
    var voice: String
        get() {
            val raw = prefs.getString("voice_engine", null)
                ?: migrateVoice(edition,
                    prefs.getString("voice_local", null),
                    prefs.getString("voice_cloud", null))
            // Engine ids that no longer exist are replaced by one the stored
            // keys can serve.
            val id = replaceRemoved(
                raw, hasShared(KeyShare.P.CARTESIA), hasShared(KeyShare.P.GEMINI))
            if (id != prefs.getString("voice_engine", null))
                prefs.edit().putString("voice_engine", id).apply()
            return id
        }
        set(v) = prefs.edit().putString("voice_engine", v).apply()

    /** Same as [voice]. */
    fun voiceEngine(): String = voice

    /** eSpeak rate and pitch for the local engine, both clamped when set. */
    var espeakRate: Int
        get() = prefs.getInt("es_rate", 165)
        set(v) = prefs.edit().putInt("es_rate", v.coerceIn(80, 450)).apply()
    var espeakPitch: Int
        get() = prefs.getInt("es_pitch", 50)
        set(v) = prefs.edit().putInt("es_pitch", v.coerceIn(0, 99)).apply()

    /** eSpeak voice variant; empty by default. */
    var espeakVariant: String
        get() = prefs.getString("es_variant", "") ?: ""
        set(v) = prefs.edit().putString("es_variant", v).apply()

    /** STT provider id; "auto" by default. */
    var stt: String
        get() = prefs.getString("stt", "auto") ?: "auto"
        set(v) = prefs.edit().putString("stt", v).apply()

    // ── Shared keys & per-feature overrides ───────────────────────────────

    /** Shared key of a provider, not tied to a feature. */
    fun shared(p: KeyShare.P): String? = read(p.slot)

    /** True when a shared key is stored for the provider. */
    fun hasShared(p: KeyShare.P): Boolean = prefs.contains(p.slot)

    /** Store the shared key; blank clears it. */
    fun setShared(p: KeyShare.P, k: String) = write(p.slot, KeyShare.cleanFor(p, k))

    /** Remove the shared key. */
    fun clearShared(p: KeyShare.P) = KeyShare.clearShared(slots, p)

    /** Effective key a feature should use, resolved through [KeyShare.key]. */
    fun featureKey(p: KeyShare.P, f: KeyShare.Feature): String? = KeyShare.key(slots, p, f)

    /** True when an override or a shared key is stored for the pair. */
    fun hasFeatureKey(p: KeyShare.P, f: KeyShare.Feature): Boolean =
        prefs.contains(KeyShare.overrideSlot(p, f)) || hasShared(p)

    /** True when an own override (not just the shared key) is stored. */
    fun hasOverride(p: KeyShare.P, f: KeyShare.Feature): Boolean =
        prefs.contains(KeyShare.overrideSlot(p, f))

    /** Store an own override; blank removes it. */
    fun setOverride(p: KeyShare.P, f: KeyShare.Feature, k: String) =
        write(KeyShare.overrideSlot(p, f), KeyShare.cleanFor(p, k))

    /** Remove an own override. */
    fun clearOverride(p: KeyShare.P, f: KeyShare.Feature) =
        KeyShare.clearOverride(slots, p, f)

    /** Engines without a provider need no key; the others need a TTS key. */
    fun ttsHasKey(e: LtTts.Engine): Boolean =
        e.provider?.let { hasFeatureKey(it, KeyShare.Feature.TTS) } ?: true

    /** TTS key of an engine; null for engines without a provider. */
    fun ttsKey(e: LtTts.Engine): String? =
        e.provider?.let { featureKey(it, KeyShare.Feature.TTS) }

    /** Voice id chosen for an engine+language; null = none chosen. */
    fun ttsVoice(id: String, lang: String): String? =
        prefs.getString("tts_voice_" + id + "_" + lang, null)
    fun setTtsVoice(id: String, lang: String, v: String) =
        prefs.edit().putString("tts_voice_" + id + "_" + lang, v.trim()).apply()

    /** Model id chosen per TTS engine; null = none chosen. */
    fun ttsModelOf(id: String): String? = prefs.getString("tts_model_" + id, null)
    fun setTtsModelOf(id: String, m: String) =
        prefs.edit().putString("tts_model_" + id, m).apply()

    /** Playback speed per TTS engine. Default 1.0. */
    fun ttsSpeed(id: String): Float = prefs.getFloat("tts_speed_" + id, 1.0f)
    fun setTtsSpeed(id: String, v: Float) =
        prefs.edit().putFloat("tts_speed_" + id, v.coerceIn(0.5f, 2.0f)).apply()

    /** Id of the chosen phone engine; empty = none chosen. */
    var phoneEngine: String
        get() = prefs.getString("phone_engine", "") ?: ""
        set(v) = prefs.edit().putString("phone_engine", v).apply()

    /** Voice id chosen on the phone engine per language. */
    fun phoneVoice(lang: String): String =
        prefs.getString("phone_voice_$lang", "") ?: ""
    fun setPhoneVoice(lang: String, v: String) =
        prefs.edit().putString("phone_voice_$lang", v).apply()

    /** Slow-mode switch; empty by default. */
    var slowSwitch: String
        get() = prefs.getString("slow_switch", "") ?: ""
        set(v) = prefs.edit().putString("slow_switch", v).apply()

    /** Extended silence timeout (ms) for slow mode. Default 1500. */
    var slowMs: Int
        get() = prefs.getInt("slow_ms", 1500)
        set(v) = prefs.edit().putInt("slow_ms", v.coerceIn(500, 6000)).apply()

    /** Live-voice model override. Empty = default. */
    var liveModel: String
        get() = prefs.getString("live_model", "") ?: ""
        set(v) = prefs.edit().putString("live_model", v).apply()

    /** Live-voice voice override. Empty = default. */
    var liveVoice: String
        get() = prefs.getString("live_voice", "") ?: ""
        set(v) = prefs.edit().putString("live_voice", v).apply()

    /** Live-voice speech engine id; empty by default. */
    var liveEngine: String
        get() {
            val v = prefs.getString("live_engine", "") ?: ""
            // Hume is no longer offered; reset a stored selection.
            if (v == "hume") { prefs.edit().putString("live_engine", "").apply(); return "" }
            return v
        }
        set(v) = prefs.edit().putString("live_engine", v).apply()

    /** Voice chosen for a platform spoken by the live engine, per language. */
    fun liveTtsVoice(id: String, lang: String): String? =
        prefs.getString("live_tts_voice_" + id + "_" + lang, null)
    fun setLiveTtsVoice(id: String, lang: String, v: String) =
        prefs.edit().putString("live_tts_voice_" + id + "_" + lang, v.trim()).apply()

    // ── Edition style (tone) ─────────────────────────────────────────────

    /** The stored style id for an edition (the current one by default);
     * "traditional" when none is stored. */
    fun style(e: LtEdition = edition): String =
        prefs.getString("style_${e.id}", "traditional") ?: "traditional"

    /** Set the style for an edition (id-validated; unknown → traditional). */
    fun setStyle(e: LtEdition, id: String) =
        prefs.edit().putString("style_${e.id}",
            if (id in LtStyle.IDS) id else "traditional").apply()

    /** Per-day set; reads as empty once the stored day is not today. */
    var liveNoSearch: Set<String>
        get() {
            val day = System.currentTimeMillis() / 86_400_000L
            if (prefs.getLong("live_nosearch_day", 0L) != day) return emptySet()
            return prefs.getStringSet("live_nosearch", emptySet()) ?: emptySet()
        }
        set(v) = prefs.edit()
            .putStringSet("live_nosearch", v.toSet())
            .putLong("live_nosearch_day", System.currentTimeMillis() / 86_400_000L)
            .apply()

    /** Removes the retired soft-mode keys. */
    fun dropWhisperMode() {
        if (prefs.contains("soft_mode") || prefs.contains("soft_sens"))
            prefs.edit().remove("soft_mode").remove("soft_sens").apply()
    }

    var streamVoice: Boolean
        get() = prefs.getBoolean("stream_voice", true)
        set(v) = prefs.edit().putBoolean("stream_voice", v).apply()

    var vcSpokenStart: Boolean
        get() = prefs.getBoolean("vc_spoken_start", false)
        set(v) = prefs.edit().putBoolean("vc_spoken_start", v).apply()

    var vcPhoneFirst: Boolean
        get() = prefs.getBoolean("vc_phone_first53", false)
        set(v) = prefs.edit().putBoolean("vc_phone_first53", v).apply()

    var assistPauseMedia: Boolean
        get() = prefs.getBoolean("assist_pause_media61", true)
        set(v) = prefs.edit().putBoolean("assist_pause_media61", v).apply()

    var assistRemoteLog: Boolean
        get() = prefs.getBoolean("assist_remote_log68", true)
        set(v) = prefs.edit().putBoolean("assist_remote_log68", v).apply()

    var assistBgReply: Boolean
        get() = prefs.getBoolean("assist_bg_reply72", false)
        set(v) = prefs.edit().putBoolean("assist_bg_reply72", v).apply()

    var notifAnnounce: Boolean
        get() = prefs.getBoolean("notif_announce78", false)
        set(v) = prefs.edit().putBoolean("notif_announce78", v).apply()

    var notifAnnounceReply: Boolean
        get() = prefs.getBoolean("notif_announce_reply78", false)
        set(v) = prefs.edit().putBoolean("notif_announce_reply78", v).apply()

    var replyStyle: String
        get() = prefs.getString("reply_style74", "auto") ?: "auto"
        set(v) = prefs.edit().putString("reply_style74", v).apply()

    /** Output stream for assist audio; "media" by default. */
    var assistAudioChannel: String
        get() = prefs.getString("assist_audio_ch74", "media") ?: "media"
        set(v) = prefs.edit().putString("assist_audio_ch74", v).apply()

    /** Silence tuning: "short", "normal" (default) or "long". */
    var assistSilence: String
        get() = prefs.getString("assist_silence74", "normal") ?: "normal"
        set(v) = prefs.edit().putString("assist_silence74", v).apply()

    /** Idle auto-close of the ongoing chat: "never" disables it, empty means
     * 60 min, any other value 30 min. */
    var chatIdle: String
        get() = prefs.getString("assist_chat_idle77", "") ?: ""
        set(v) = prefs.edit().putString("assist_chat_idle77", v).apply()

    /** Idle milliseconds before the chat closes; 0 = never. */
    fun chatIdleMs(): Long = when (chatIdle) {
        "never" -> 0L
        "" -> 60L * 60 * 1000
        else -> 30L * 60 * 1000
    }

    fun silenceCompleteMs(): Long = when (assistSilence) {
        "short" -> 1400L
        "long" -> 2800L
        else -> 2000L
    }
    fun silencePossiblyMs(): Long = when (assistSilence) {
        "short" -> 1000L
        "long" -> 2200L
        else -> 1600L
    }
    fun silenceEarlyMs(): Long = when (assistSilence) {
        "short" -> 700L
        "long" -> 1400L
        else -> 900L
    }

    var assistLockScreen: Boolean
        get() = prefs.getBoolean("assist_lock_screen61", true)
        set(v) = prefs.edit().putBoolean("assist_lock_screen61", v).apply()

    var assistCallLocked: Boolean
        get() = prefs.getBoolean("assist_call_locked61", false)
        set(v) = prefs.edit().putBoolean("assist_call_locked61", v).apply()

    /** Recording beep; mirrored into [LtMute] as keep-beep. */
    var micBeep: Boolean
        get() = prefs.getBoolean("mic_beep", false)
        set(v) {
            prefs.edit().putBoolean("mic_beep", v).apply()
            LtMute.keepBeep = v
        }

    /** Recording start-cue kind; "word" unless the stored value is one of
     * [LtMicCue.KINDS]. */
    var micCue: String
        get() { val v = prefs.getString("mic_cue", "word")
            return if (v != null && v in LtMicCue.KINDS) v else "word" }
        set(v) = prefs.edit().putString("mic_cue", v).apply()

    var voiceFast: Boolean
        get() = prefs.getBoolean("voice_fast", true)
        set(v) = prefs.edit().putBoolean("voice_fast", v).apply()

    /** Usage log, off by default; mirrored into [LtUsage]. */
    var usageLog: Boolean
        get() = prefs.getBoolean("usage_log", false)
        set(v) {
            prefs.edit().putBoolean("usage_log", v).apply()
            LtUsage.on = v
            if (v) LtUsage.add("session", "usage log on (${LtUsage.device})")
        }

    /** Interactive effects, on by default; mirrored into [LtReact]. */
    var interactiveFx: Boolean
        get() = prefs.getBoolean("interactive_fx", true)
        set(v) { prefs.edit().putBoolean("interactive_fx", v).apply(); LtReact.on = v }

    /** Personal memory, off by default; turning it off clears [LtMemory]. */
    var personalMemory: Boolean
        get() = prefs.getBoolean("personal_memory55", false)
        set(v) {
            prefs.edit().putBoolean("personal_memory55", v).apply()
            LtMemory.on = v
            if (!v) LtMemory.clear() else loadMemory()
        }

    private fun loadMemory() {
        val raw = prefs.getString("personal_memory_data55", "") ?: return
        if (raw.isBlank()) return
        val m = LinkedHashMap<String, String>()
        for (pair in raw.split(*charArrayOf('|'))) {
            val kv = pair.split(*charArrayOf('='), limit = 2)
            if (kv.size == 2 && kv[0].isNotBlank()) m[kv[0]] = kv[1].take(40)
        }
        LtMemory.load(m)
    }

    /** Persists the [LtMemory] snapshot, capped at 400 chars; set as
     * [LtMemory]'s persistence hook. */
    fun saveMemory() {
        val s = LtMemory.snapshot().entries.joinToString("|") { "${it.key}=${it.value}" }
        prefs.edit().putString("personal_memory_data55", s.take(400)).apply()
    }

    /** Game sounds, on by default; mirrored into [LtFair]. */
    var gameSounds: Boolean
        get() = prefs.getBoolean("game_sounds", true)
        set(v) { prefs.edit().putBoolean("game_sounds", v).apply(); LtFair.gameSounds = v }

    /** Story effects; mirrored into [LtUserIntent]. */
    var storyFx: Boolean
        get() = prefs.getBoolean("story_fx", true)
        set(v) { prefs.edit().putBoolean("story_fx", v).apply(); LtUserIntent.storyFx = v }

    var sfx: Boolean
        get() = prefs.getBoolean("sfx", true)
        set(v) = prefs.edit().putBoolean("sfx", v).apply()

    /** Effect volume level; "loud" unless the stored value is one of
     * [LtFxPcm.LEVELS]. */
    var sfxLevel: String
        get() { val v = prefs.getString("sfx_level", "loud")
            return if (v != null && v in LtFxPcm.LEVELS) v else "loud" }
        set(v) = prefs.edit().putString("sfx_level", v).apply()

    var liveTone: Boolean
        get() = prefs.getBoolean("live_tone", true)
        set(v) = prefs.edit().putBoolean("live_tone", v).apply()

    var liveBargeLegacy: Boolean
        get() = prefs.getBoolean("live_barge_legacy", false)
        set(v) = prefs.edit().putBoolean("live_barge_legacy", v).apply()

    var liveSoftLegacy: Boolean
        get() = prefs.getBoolean("live_soft92_legacy", false)
        set(v) = prefs.edit().putBoolean("live_soft92_legacy", v).apply()

    var liveEarlyMicLegacy: Boolean
        get() = prefs.getBoolean("live_early_mic_legacy", false)
        set(v) = prefs.edit().putBoolean("live_early_mic_legacy", v).apply()

    var sttPrespLegacy: Boolean
        get() = prefs.getBoolean("stt_presp_legacy", false)
        set(v) = prefs.edit().putBoolean("stt_presp_legacy", v).apply()

    var sttParallelLegacy: Boolean
        get() = prefs.getBoolean("stt_parallel_legacy", false)
        set(v) = prefs.edit().putBoolean("stt_parallel_legacy", v).apply()

    var gemGuardLegacy: Boolean
        get() = prefs.getBoolean("gem_guard_legacy", false)
        set(v) = prefs.edit().putBoolean("gem_guard_legacy", v).apply()

    var liveSetup104Legacy: Boolean
        get() = prefs.getBoolean("live_setup104_legacy", false)
        set(v) = prefs.edit().putBoolean("live_setup104_legacy", v).apply()

    var liveSelfAec104Legacy: Boolean
        get() = prefs.getBoolean("live_selfaec104_legacy", false)
        set(v) = prefs.edit().putBoolean("live_selfaec104_legacy", v).apply()

    var liveReader103Legacy: Boolean
        get() = prefs.getBoolean("live_reader103_legacy", false)
        set(v) = prefs.edit().putBoolean("live_reader103_legacy", v).apply()

    var readerAecLegacy: Boolean
        get() = prefs.getBoolean("reader_aec_legacy", false)
        set(v) = prefs.edit().putBoolean("reader_aec_legacy", v).apply()

    var fxCacheLegacy: Boolean
        get() = prefs.getBoolean("fx_cache_legacy", false)
        set(v) = prefs.edit().putBoolean("fx_cache_legacy", v).apply()

    var fxPoolLegacy: Boolean
        get() = prefs.getBoolean("fx_pool_legacy", false)
        set(v) = prefs.edit().putBoolean("fx_pool_legacy", v).apply()

    var viaReader: Boolean
        get() = prefs.getBoolean("via_reader", true)
        set(v) = prefs.edit().putBoolean("via_reader", v).apply()

    /** Stores the cleaned key encrypted; an empty key removes the slot. */
    private fun write(name: String, k: String) {
        val v = KeyText.clean(k)
        if (v.isEmpty()) prefs.edit().remove(name).apply()
        else prefs.edit().putString(name, AiSettings.encrypt(v)).apply()
    }

    /** Decrypted keys are memoized by ciphertext; "" marks an unreadable one. */
    private fun read(name: String): String? {
        val ct = prefs.getString(name, null) ?: return null
        KEY_MEMO[ct]?.let { return it.ifEmpty { null } }
        val v = read0(ct)
        KEY_MEMO[ct] = v ?: ""
        return v
    }

    private fun read0(ct: String): String? = try {
        KeyText.clean(AiSettings.decrypt(ct)).ifEmpty { null }
    } catch (e: Exception) { null }

    companion object {
        /** [base] read from Lightning's preferences where no settings object is at hand. */
        fun base(prefs: SharedPreferences, id: String, own: String): String =
            prefs.getString("base_$id", null)?.trim()?.ifEmpty { null } ?: own

        @Volatile
        private var cueListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

        @Volatile
        private var muteRecovered = false

        private val KEY_MEMO = ConcurrentHashMap<String, String>()

        @JvmStatic
        @JvmOverloads
        fun keyShapeOk(k: String, p: KeyShare.P? = null): Boolean =
            Regex("[\\x21-\\x7E]{8,}").matches(KeyShare.cleanFor(p, k))

        /** Replaces an engine id that no longer exists: Cartesia or Gemini
         * when their shared key is stored, otherwise "phone". */
        fun replaceRemoved(id: String, hasCartesia: Boolean, hasGemini: Boolean): String =
            if (id != "auto" && LtTts.engine(id) == null) {
                if (hasCartesia) "cartesia" else if (hasGemini) "gemini" else "phone"
            } else id

        /** Derives the voice engine from the older local/cloud prefs; the
         * local edition prefers the local choice, others the cloud one. */
        fun migrateVoice(edition: LtEdition, local: String?, cloud: String?): String {
            val l = local?.takeIf { it != "espeak" && it != "auto" }
            val c = cloud?.takeIf { it != "auto" }
            return (if (edition == LtEdition.LOCAL) l ?: c else c ?: l) ?: "auto"
        }
    }
}

/** Shared fallback sound player, created on first use. */
@Volatile
private var fxFallback: LtSfx.Player? = null

/**
 * Once a player exists, later calls return it and ignore their Context.
 */
fun fallbackPlayer(c: Context): LtSfx.Player =
    fxFallback ?: LtSfx.Player(c, false).also { fxFallback = it }
