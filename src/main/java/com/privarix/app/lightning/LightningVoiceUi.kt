/*
 * Compose settings UI for choosing which speech engine reads aloud and for tuning each engine,
 * plus the Live voice and the slow-switch fallback. Every composable reads and writes stored
 * settings through ctl.s. Its local state is held in remember blocks keyed on the engine or
 * language, so switching engine re-reads the stored values instead of keeping the old ones. Slow
 * work (voice lists, downloads, test speech) runs in coroutines from rememberCoroutineScope, and
 * each result comes back as one text passed to onMsg. The suspend test helpers at the end serve
 * both the per-engine panel and the try-every-voice list.
 */
package com.privarix.app.lightning

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.privarix.app.R
import com.privarix.app.lightning.live.LiveProto
import com.privarix.app.ui.rule.ChoiceGroup
import com.privarix.app.ui.rule.Hint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/** Display order for the engine pickers and the try-all list. */
private val ORDER = listOf("cartesia", "gemini", "eleven", "phone", "espeak", "sherpa")


/** Pick which engine speaks this tab. Untested cloud engines and engines
 *  without Arabic are tagged. */
@Composable
fun VoiceEnginePicker(ctl: LightningController, @Suppress("UNUSED_PARAMETER") edition: LtEdition, selected: String, onPick: (String) -> Unit) {
    // Tag texts are read once here and reused for every row of the list below.
    val untested = stringResource(R.string.lt_eng_tag_untested)
    val enOnly = stringResource(R.string.lt_eng_tag_en_only)
    ChoiceGroup(stringResource(R.string.lt_voice_global),
        (listOf("auto") + ORDER)
            .map { id ->
                val e = LtTts.engine(id)
                // Builds zero, one or two tags; a cloud engine that is untested and has no Arabic
                // reads "Name — untested, en-only" with the two tags joined by a comma.
                val tags = listOfNotNull(
                    if (e != null && e.kind == LtTts.Kind.CLOUD && !e.tested) untested else null,
                    if (e?.arabic == false) enOnly else null)
                id to (ctl.engineName(id) + if (tags.isEmpty()) "" else " — " + tags.joinToString(", "))
            },
        selected, onPick)
}

/** Per-engine settings: speech model, language voices, speed, and a test
 *  button. */
@Composable
fun VoiceEnginePanel(
    ctl: LightningController,
    id: String,
    /** Passed to KeyStatusLine so it re-reads the key state when bumped. */
    keyTick: Int = 0,
    onMsg: (String) -> Unit,
) {
    val s = ctl.s
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val e = LtTts.engine(id) ?: return
    // Any language not starting with "ar" falls back to "en"; this picks whether the Arabic or the
    // English voice is shown as selected below.
    val lang = if (ctl.lang().startsWith("ar")) "ar" else "en"

    // ElevenLabs is left out of both this key line and the model and voice section that follows.
    if (e.kind == LtTts.Kind.CLOUD && id != "eleven") {
        e.provider?.let { KeyStatusLine(s, it, KeyShare.Feature.TTS, keyTick) }
    }
    if (e.kind == LtTts.Kind.CLOUD && id != "eleven") {
        // Speech model.
        if (e.models.size > 1) {
            // Keyed on id, so opening another engine re-seeds the choice from that engine's stored
            // model through LtTts.modelFor.
            var m by remember(id) { mutableStateOf(LtTts.modelFor(e, s.ttsModelOf(id))) }
            ChoiceGroup(stringResource(R.string.lt_eng_model_pick, e.brand),
                e.models.map { it to it }, m) {
                m = it; s.setTtsModelOf(id, it)
            }
        }
        if (e.voices.isNotEmpty()) {
            // Voices loaded from the engine, merged with its built-in list below.
            val fetched = remember(id) { mutableStateOf<List<LtTts.Voice>>(emptyList()) }
            if (e.voiceList) {
                OutlinedButton(
                    onClick = { onMsg(ctx.getString(R.string.lt_testing))
                        scope.launch { loadVoices(s, e, onMsg, ctx, ctl, fetched) } },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.lt_eng_load_voices, e.brand)) }
            }
            // Separate voices per language.
            val voices = (fetched.value + e.voices).distinctBy { it.id }
            // The merged list puts fetched voices first, so distinctBy keeps the fetched copy when
            // an id is also in the built-in list. The Arabic and English voices are stored and
            // tracked separately.
            var va by remember(id) { mutableStateOf(LtTts.voiceFor(e, s.ttsVoice(id, "ar"), "ar")) }
            var ven by remember(id) { mutableStateOf(LtTts.voiceFor(e, s.ttsVoice(id, "en"), "en")) }
            val tag = mapOf(
                "ar" to stringResource(R.string.lt_eng_lang_ar),
                "en" to stringResource(R.string.lt_eng_lang_en),
                "" to stringResource(R.string.lt_eng_lang_both))
            // Name the current voices in words.
            val arNow = voices.find { it.id == va }?.name ?: va
            // A saved id missing from the merged list is shown as the raw id.
            val enNow = voices.find { it.id == ven }?.name ?: ven
            Text(stringResource(R.string.lt_eng_voices_now, arNow, enNow),
                modifier = Modifier.semantics(mergeDescendants = true) {})
            // The highlighted entry is the voice for the current UI language. A pick is saved by
            // the voice's own language: an "ar" voice sets only Arabic, an "en" voice only
            // English, and an empty or other language sets both.
            ChoiceGroup(stringResource(R.string.lt_eng_voice_pick, e.brand),
                voices.map { v -> v.id to stringResource(R.string.lt_eng_voice_item,
                    v.name, tag[v.lang] ?: v.lang) },
                if (lang == "ar") va else ven) { vid ->
                val v = voices.first { it.id == vid }
                if (v.lang != "en") { s.setTtsVoice(id, "ar", vid); va = vid }
                if (v.lang != "ar") { s.setTtsVoice(id, "en", vid); ven = vid }
            }
        }
    }
    // Only these two ids get an extra panel; other engines show just the common controls.
    if (id == "phone") { PhonePanel(ctl, onMsg) }
    if (id == "sherpa") { SherpaPanel(ctl, onMsg) }
    // Speed, for every engine except espeak and ElevenLabs.
    if (id != "espeak" && id != "eleven") {
        // ElevenLabs and espeak get no speed slider; every other engine keeps its own stored
        // speed.
        var sp by remember(id) { mutableStateOf(s.ttsSpeed(id)) }
        // Locale.US keeps Western digits and a decimal point on any system locale.
        val speedTxt = String.format(Locale.US, "%.1f", sp)
        Text(stringResource(R.string.lt_eng_speed, speedTxt))
        // The range 0.5–2.0 with 14 steps gives 16 stops 0.1 apart; rounding snaps a drag too,
        // e.g. 1.26 becomes 13/10 = 1.3. The value is saved only when the drag ends.
        Slider(sp, { sp = (Math.round(10 * it) / 10f) },
            modifier = Modifier.semantics { stateDescription = speedTxt },
            valueRange = 0.5f..2.0f, steps = 14,
            onValueChangeFinished = { s.setTtsSpeed(id, sp) })
    }
    // Shown for every engine id that has an engine entry; the message appears first, then
    // testEngineVoice reports the outcome.
    OutlinedButton(
        onClick = { onMsg(ctx.getString(R.string.lt_testing))
            scope.launch { testEngineVoice(onMsg, ctl, id) } },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.lt_eng_test, e.brand)) }
}

/** This phone's own speech: lists its installed TTS engines and the voices
 *  of the chosen one. */
@Composable
private fun PhonePanel(ctl: LightningController, onMsg: (String) -> Unit) {
    val s = ctl.s
    val ctx = LocalContext.current
    // Null means the engine list is still loading; an empty list means the phone has none.
    var engines by remember { mutableStateOf<List<Pair<String, String>>?>(null) }
    var pkg by remember { mutableStateOf(s.phoneEngine) }
    var voices by remember { mutableStateOf<List<LtPhoneTts.V>?>(null) }
    // Runs once when the panel enters composition. The effect below is keyed on pkg, so it clears
    // the voices to show the loading hint and then refills them for the new engine.
    LaunchedEffect(Unit) { engines = LtPhoneTts.engines(ctx) }
    // Reload voices when the panel opens or the engine changes.
    LaunchedEffect(pkg) { voices = null; voices = LtPhoneTts.voices(ctx, pkg) }

    // A local copy lets the null and empty checks smart-cast the delegated state.
    val list = engines
    if (list == null) {
        Hint(stringResource(R.string.lt_phone_loading))
    } else if (list.isEmpty()) {
        Hint(stringResource(R.string.lt_phone_none))
    } else {
        // The empty id stands for the system default engine and is put before the installed
        // engines.
        ChoiceGroup(stringResource(R.string.lt_phone_engine_pick),
            listOf("" to stringResource(R.string.lt_phone_engine_default)) + list,
            pkg) { v ->
            pkg = v; s.phoneEngine = v
            // A voice belongs to its engine, so reset both language voices.
            s.setPhoneVoice("ar", ""); s.setPhoneVoice("en", "")
            // Reports the label of the picked engine; the empty id has no match in the list, so
            // the default label is used.
            onMsg(list.firstOrNull { it.first == v }?.second
                ?: ctx.getString(R.string.lt_phone_engine_default))
        }
    }

    val vs = voices
    // Shows the loading hint only when there are engines and their voices are still pending.
    if (list?.isNotEmpty() == true && vs == null) {
        Hint(stringResource(R.string.lt_phone_loading))
    }
    if (vs != null) {
        for (l in listOf("ar", "en")) {
            // Keyed on pkg too, so after an engine change it re-reads the stored voice, which the
            // handler above has just reset to empty.
            var cur by remember(pkg, l) { mutableStateOf(s.phoneVoice(l)) }
            // A prefix match on the locale, so any regional variant of the language is included.
            val mine = vs.filter { it.locale.startsWith(l) }
            // A language with no voices on this engine gets no picker at all.
            if (mine.isEmpty()) continue
            val net = stringResource(R.string.lt_phone_voice_net)
            // Voices are keyed by their name, and the empty id means automatic choice.
            ChoiceGroup(
                stringResource(if (l == "ar") R.string.lt_phone_voice_ar else R.string.lt_phone_voice_en),
                listOf("" to stringResource(R.string.lt_phone_voice_auto)) +
                    mine.map { v ->
                        v.name to (stringResource(R.string.lt_phone_voice_item, v.name, v.locale) +
                            // Network voices are marked.
                            if (v.network) " — " + net else "")
                    },
                cur,
            ) { v -> cur = v; s.setPhoneVoice(l, v) }
        }
    }
}

/** The built-in sherpa-onnx engine: its library and each voice model are
 *  downloaded here on demand. */
@Composable
private fun SherpaPanel(ctl: LightningController, onMsg: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumping tick re-runs every remember(tick…) install check and size lookup below.
    var tick by remember { mutableStateOf(0) }   // bumped to re-check what is installed
    // Holds the name of the download in progress; while set, every download and delete button is
    // disabled, so only one job runs at a time.
    var busy by remember { mutableStateOf<String?>(null) }
    var progress by remember { mutableStateOf<String?>(null) }
    var cancel by remember { mutableStateOf(false) }

    /* Runs one download off the main thread and reports the outcome in one
       message. */
    fun run(name: String, job: ((Long, Long) -> Unit, () -> Boolean) -> Unit) {
        // Clears the cancel flag and the old progress before the new job starts.
        busy = name; cancel = false; progress = null
        scope.launch {
            // Tracks the last shown percent so the progress text changes only when the whole
            // percent changes, not on every chunk.
            var lastPct = -1
            val res = withContext(Dispatchers.IO) {
                try {
                    // The job gets a progress callback and a cancel check; the check reads the
                    // cancel flag each time it is called, so the Cancel button can stop a job
                    // already running.
                    job({ done, total ->
                        val p = if (total > 0) ((done * 100) / total).toInt() else -1
                        // With total 200 and done 50 the percent is 25. A total of zero or less
                        // gives -1, which shows the plain downloading text instead of a percent.
                        if (p != lastPct) {
                            lastPct = p
                            progress = if (p >= 0) ctx.getString(R.string.lt_sh_progress, name, p)
                            else ctx.getString(R.string.lt_sh_downloading, name)
                        }
                    }) { cancel }
                    // Reached only if the job returns without throwing.
                    ctx.getString(R.string.lt_sh_done, name)
                } catch (e: Exception) {
                    // Any exception becomes the failure message, using its message or, if that is
                    // null, its string form.
                    ctx.getString(R.string.lt_sh_failed, e.message ?: e.toString())
                }
            }
            // Back in the scope's context: clears the busy and progress state and bumps tick so
            // the installed checks run again before the outcome is reported.
            busy = null; progress = null; tick++
            onMsg(res)
        }
    }

    Hint(stringResource(R.string.lt_sh_hint))
    // A null spec means no library for this phone's ABIs; only the hint is shown and the rest of
    // the panel is skipped.
    val lib = LtSherpa.libSpec()
    if (lib == null) {
        // No library for this phone's CPU ABIs.
        Hint(stringResource(R.string.lt_sh_abi, Build.SUPPORTED_ABIS.joinToString()))
        return
    }
    val engineName = stringResource(R.string.lt_sh_engine, "1.13.8")
    // Re-checked only when tick changes, not on every recomposition.
    val libOk = remember(tick) { LtSherpa.libInstalled(ctx) }
    if (libOk) Text(stringResource(R.string.lt_sh_installed, engineName),
        modifier = Modifier.semantics(mergeDescendants = true) {})
    else Button(
        onClick = { run(engineName) { pg, c ->
            LtSherpa.fetchLib(ctx, pg, c) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = busy == null,
    ) { Text(stringResource(R.string.lt_sh_download,
        engineName,
        LtSherpaCatalog.mb(38691998L))) }

    // Each catalog model gets a row; an id of "ar_kareem" gets the Arabic label and any other id
    // gets the English one.
    for (m in LtSherpaCatalog.MODELS) {
        val name = stringResource(
            if (m.id == "ar_kareem") R.string.lt_sh_m_ar_kareem else R.string.lt_sh_m_en_lessac)
        val inst = remember(tick, m.id) { LtSherpa.modelInstalled(ctx, m) }
        if (inst) {
            Text(stringResource(R.string.lt_sh_installed, name),
                modifier = Modifier.semantics(mergeDescendants = true) {})
            // Deletion runs directly in the click handler, then tick is bumped so the row switches
            // back to a download button.
            TextButton(
                onClick = {
                    LtSherpa.deleteModel(ctx, m); tick++
                    onMsg(ctx.getString(R.string.lt_sh_deleted, name)) },
                enabled = busy == null,
            ) { Text(stringResource(R.string.lt_sh_delete, name)) }
        } else {
            // Size of what is still missing.
            val need = remember(tick, m.id) { LtSherpa.needBytes(ctx, m) }
            // The button shows the remaining size from needBytes, which is re-read when tick
            // changes.
            Button(
                onClick = { run(name) { pg, c -> LtSherpa.fetchModel(ctx, m, pg, c) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = busy == null,
            ) { Text(stringResource(R.string.lt_sh_download, name, LtSherpaCatalog.mb(need))) }
        }
    }
    // Model download buttons stay enabled while the library is missing; this hint is shown below
    // them.
    if (!libOk) Hint(stringResource(R.string.lt_sh_need_lib))
    // A polite live region lets screen readers announce progress changes without interrupting.
    progress?.let {
        Text(it, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
    }
    // Only sets the flag; the running job sees it through its cancel check, and busy is cleared
    // when the job returns.
    if (busy != null) TextButton(onClick = { cancel = true }) { Text(stringResource(R.string.lt_sh_cancel)) }
}

/** The slow-switch rule: the fallback voice and its time limit. */
@Composable
fun SlowSwitchSettings(ctl: LightningController, onMsg: (String) -> Unit) {
    val s = ctl.s
    // Seeded once from settings; an empty pick means the rule is off.
    var pick by remember { mutableStateOf(s.slowSwitch) }
    var ms by remember { mutableStateOf(s.slowMs.toFloat()) }
    ChoiceGroup(stringResource(R.string.lt_slow_pick),
        listOf(
            "" to stringResource(R.string.lt_slow_off),
            "cartesia" to stringResource(R.string.lt_slow_cartesia),
            "phone" to stringResource(R.string.lt_slow_phone)),
        pick) { pick = it; s.slowSwitch = it; onMsg(ctx(ctl, R.string.lt_saved)) }

    // The time limit is shown only when a fallback voice is picked.
    if (pick.isNotBlank()) {
        val sec = String.format(Locale.US, "%.1f", ms / 1000f)
        Text(stringResource(R.string.lt_slow_limit, sec))
        // The range 500–6000 ms with 21 steps gives 23 stops 250 ms apart, and rounding snaps to
        // them: 1130 gives round(4.52) = 5, so 1250 ms, shown as "1.3". The value is saved when
        // the drag ends.
        Slider(ms, { ms = (Math.round(it / 250f) * 250).toFloat() },
            modifier = Modifier.semantics { stateDescription = sec },
            valueRange = 500f..6000f, steps = 21,
            onValueChangeFinished = { s.slowMs = ms.toInt() })
        // Warn when the chosen fallback voice has no key.
        if (pick == "cartesia" && !s.hasShared(KeyShare.P.CARTESIA)) {
            // Only the Cartesia fallback is checked for a shared key; the phone fallback gets no
            // warning.
            Hint(stringResource(R.string.lt_key_missing,
                KeyShare.P.CARTESIA.brand, stringResource(R.string.lt_feat_tts)))
        }
    }
}

// onMsg lambdas are not composable, so fetch the app string by id here.
private fun ctx(ctl: LightningController, id: Int): String = ctl.s.ctx.getString(id)

/** A test button for every engine, behind one toggle. */
@Composable
fun TryEveryVoice(ctl: LightningController, onMsg: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts closed, so the per-engine buttons appear only after the toggle.
    var open by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { open = !open }, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(if (open) R.string.lt_try_all_close else R.string.lt_try_all))
    }
    // Lists the ORDER engines only, not "auto"; an id with no engine entry is skipped.
    if (open) ORDER.forEach { id ->
        val e = LtTts.engine(id) ?: return@forEach
        OutlinedButton(onClick = {
            onMsg(ctx(ctl, R.string.lt_testing))
            scope.launch { tryEveryVoiceTest(onMsg, ctl, id) }
        }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.lt_eng_test, e.brand))
        }
    }
}

/** The voice Live reads aloud with. */
@Composable
fun LiveVoicePicker(ctl: LightningController) {
    val s = ctl.s
    // The empty id means the Live model's own voice and "auto" means the same engine as the tab;
    // any other id names an engine.
    var eng by remember { mutableStateOf(s.liveEngine) }
    ChoiceGroup(stringResource(R.string.live_voice_engine),
        listOf("" to stringResource(R.string.live_voice_builtin),
               "auto" to stringResource(R.string.live_voice_same)) +
        ORDER.map { id ->
            val e = LtTts.engine(id)
            // ElevenLabs is checked by hasEleven, other engines by ttsHasKey; an engine with no
            // provider or no entry is never marked as missing a key.
            val noKey = e != null && e.provider != null &&
                (if (id == "eleven") !s.hasEleven
                 else !s.ttsHasKey(e))
            id to (ctl.engineName(id)) +
                if (noKey) " (" + stringResource(R.string.lt_key_none_state) + ")" else ""
        },
        eng) { eng = it; s.liveEngine = it }

    // The built-in path lists only the Live model's voices and returns before the engine controls.
    if (eng == "") {
        // Built-in path: the Live model's own voice.
        var v by remember { mutableStateOf(s.liveVoice) }
        ChoiceGroup(
            stringResource(R.string.live_voice_pick, "Gemini Live"),
            listOf("" to stringResource(R.string.live_voice_default)) +
                LiveProto.VOICES.map { it to it },
            v) { v = it; s.liveVoice = it }
        return
    }

    // Per-language voice on the chosen engine.
    Hint(stringResource(R.string.live_voice_ext_hint))
    // When the lookup gives no engine, only the hint above is shown.
    val e = LtTts.engine(eng) ?: return
    e.provider?.let { KeyStatusLine(s, it, KeyShare.Feature.TTS) }
    // An engine with no built-in voices sends the user to its own settings instead.
    if (e.voices.isEmpty()) { Hint(stringResource(R.string.live_voice_engine_settings)); return }
    val tag = mapOf(
        "ar" to stringResource(R.string.lt_eng_lang_ar),
        "en" to stringResource(R.string.lt_eng_lang_en),
        "" to stringResource(R.string.lt_eng_lang_both))
    for (lang in listOf("ar", "en")) {
        // Voices with an empty language fit both lists, so they appear under Arabic and English.
        val fits = e.voices.filter { it.lang == "" || it.lang == lang }
        if (fits.isEmpty()) continue
        // Keyed on engine and language so each picker keeps its own state and re-reads it when the
        // engine changes.
        var v by remember(eng, lang) {
            // Live's own per-language voice first, then the engine's TTS one.
            val saved = s.liveTtsVoice(eng, lang) ?: s.ttsVoice(eng, lang)
            mutableStateOf(LtTts.voiceFor(e, saved, lang))
        }
        ChoiceGroup(
            stringResource(R.string.live_voice_pick, "${e.brand} — ${tag[lang] ?: lang}"),
            fits.map { it.id to stringResource(R.string.lt_eng_voice_item,
                it.name, tag[it.lang] ?: it.lang) },
            v) { v = it; s.setLiveTtsVoice(eng, lang, it) }
    }
}

/** Loads the engine's voices from the account of its key (Cartesia) into [fetched]. */
internal suspend fun loadVoices(
    s: LightningSettings, e: LtTts.Engine, onMsg: (String) -> Unit, ctx: Context,
    ctl: LightningController, fetched: MutableState<List<LtTts.Voice>>,
) {
    // A missing or blank key stops here with a message and no network call.
    val key = s.ttsKey(e)
    if (key.isNullOrBlank()) { onMsg(ctx.getString(R.string.lt_eng_no_key, e.brand)); return }
    try {
        // The Cartesia voice list is fetched for whatever engine is passed in, using the saved
        // base URL or the default one.
        val list = withContext(Dispatchers.IO) { LtTts.cartesiaVoices(key, s.base("cartesia", LtTts.CARTESIA_BASE)) }
        // Replaces the earlier list; the panel merges it with the built-in voices on
        // recomposition.
        fetched.value = list
        onMsg(ctx.getString(R.string.lt_eng_voices_loaded, list.size, e.brand))
    } catch (ex: LtError) {
        onMsg(ctx.getString(R.string.lt_eng_test_fail, e.brand, ctl.errText(ex)))
    }
}

/** Speaks the test sentence with engine [id] alone and reports how it went. */
internal suspend fun testEngineVoice(onMsg: (String) -> Unit, ctl: LightningController, id: String) {
    val c = ctl.s.ctx
    val e = LtTts.engine(id) ?: return
    // ElevenLabs must pass both the general key check and hasEleven.
    if (!ctl.s.ttsHasKey(e) || (id == "eleven" && !ctl.s.hasEleven)) {
        onMsg(c.getString(R.string.lt_eng_no_key, e.brand)); return
    }
    // engineOnly is run before lastError and lastFirstAudioMs are read, so both describe this
    // attempt.
    val ok = ctl.voice.engineOnly(id, c.getString(R.string.lt_tts_sample))
    val err = ctl.voice.lastError
    // A negative first-audio time is shown as 0, and a failure with no recorded error shows a
    // dash.
    onMsg(if (ok) c.getString(R.string.lt_eng_test_ok, e.brand, ctl.voice.lastFirstAudioMs.coerceAtLeast(0L))
          else c.getString(R.string.lt_eng_test_fail, e.brand, err?.let { ctl.errText(it) } ?: "—"))
}

/** One button of the try-every-voice list: the same test, whatever engine is chosen. */
internal suspend fun tryEveryVoiceTest(onMsg: (String) -> Unit, ctl: LightningController, id: String) =
    testEngineVoice(onMsg, ctl, id)

/** Speaks the ElevenLabs test sentence with the saved voice and settings. */
internal suspend fun testElevenVoice(ctl: LightningController, onMsg: (String) -> Unit) {
    val c = ctl.s.ctx
    // Unlike testEngineVoice, there is no key check before speaking; a failure shows its error
    // text or a dash.
    val ok = ctl.voice.engineOnly("eleven", c.getString(R.string.lt_test_eleven))
    onMsg(if (ok) c.getString(R.string.lt_test_ok, "ElevenLabs")
          else c.getString(R.string.lt_test_fail, ctl.voice.lastError?.let { ctl.errText(it) } ?: "—"))
}
