/*
 * Builds a settings screen over the controller's settings object `s`. A column of summary rows
 * each sets `open` to a popup key, and a `when` shows the matching popup. Popup controls write to
 * `s` on every change, and local state copies (edition, provider, engineId, lang, sfxOn) keep the
 * rows and the controls that depend on them in step. Closing a popup clears `open` and bumps
 * `tick`, which rebuilds the rows so values read straight from `s` show what was saved. `msg`
 * feeds `Announce` and live-region texts; `keyTick` refreshes key status lines after key edits;
 * model fetching, key testing and usage sending run in coroutines from the composable's scope.
 */
package com.privarix.app.lightning

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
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
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.ui.common.SettingRow
import com.privarix.app.ui.common.SettingsPopup
import com.privarix.app.ui.common.SwitchRow
import com.privarix.app.ui.rule.Announce
import com.privarix.app.ui.rule.ChoiceGroup
import com.privarix.app.ui.rule.Hint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The settings tab: one row per setting group; tapping a row opens its popup.
 * Closing a popup bumps [tick] so the rows are rebuilt with the saved values.
 */
@Composable
internal fun SettingsTab(ctl: LightningController) {
    val s = ctl.s
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Last feedback text, passed to Announce and shown in the model and voice popups; null means
    // nothing to say. Popups only ever set it, so a message stays until another replaces it.
    var msg by remember { mutableStateOf<String?>(null) }
    // Key of the visible popup, or null for none. Row taps set it to strings that must match the
    // when branches below; a key with no branch falls to else and shows nothing.
    var open by remember { mutableStateOf<String?>(null) }
    // Bumped by the keys popup whenever a key changes, and passed to KeyStatusLine and
    // VoiceEnginePanel so they recompose with the new key state.
    var keyTick by remember { mutableStateOf(0) }
    // These copies are read from s only once, because remember has no key. They stay current only
    // because each popup updates the copy together with s.
    var edition by remember { mutableStateOf(s.edition) }
    var provider by remember { mutableStateOf(s.provider) }
    var engineId by remember { mutableStateOf(s.voiceEngine()) }
    var lang by remember { mutableStateOf(ctl.lang()) }
    var sfxOn by remember { mutableStateOf(s.sfx) }
    var tick by remember { mutableStateOf(0) }
    Announce(msg)
    // Both steps matter: clearing open removes the popup, and bumping tick forces the rows to
    // rebuild.
    val close: () -> Unit = { open = null; tick++ }

    // When tick changes, everything inside is dropped and built again, including any state
    // remembered inside SettingRow. That makes the rows re-read s.liveEngine, s.model and s.style
    // after a popup saves them.
    key(tick) {
        // The LOCAL edition shows only its name. Other editions join edition, provider and model
        // with a middle dot, giving for example "Hybrid · ProviderName · model-id".
        val modelValue = if (edition == LtEdition.LOCAL) ctl.editionName(edition)
            else ctl.editionName(edition) + " \u00b7 " + ctl.providerName(provider) + " \u00b7 " + s.model(provider)
        // An empty liveEngine means the built-in voice and "auto" means the same voice as the main
        // one. Any other id is shown through engineName.
        val liveName = when (s.liveEngine) { "" -> stringResource(R.string.live_voice_builtin); "auto" -> stringResource(R.string.live_voice_same); else -> ctl.engineName(s.liveEngine) }
        Text(stringResource(R.string.lt_dev_notice), style = MaterialTheme.typography.bodyMedium)
        SettingRow(stringResource(R.string.lt_row_model), modelValue, tag = "lt_model") { open = "model" }
        SettingRow(stringResource(R.string.lt_row_voice), ctl.engineName(engineId), tag = "lt_voice") { open = "voice" }
        SettingRow(stringResource(R.string.lt_row_live_voice), liveName, tag = "lt_live") { open = "live" }
        SettingRow(stringResource(R.string.lt_row_keys), tag = "lt_keys") { open = "keys" }
        // Any code starting with "ar" shows the Arabic label and every other code shows English.
        // For example, "ar-AE" gives Arabic and "en-US" gives English.
        SettingRow(stringResource(R.string.lt_row_speech), if (lang.startsWith("ar")) stringResource(R.string.lt_lang_ar) else stringResource(R.string.lt_lang_en), tag = "lt_speech") { open = "speech" }
        SettingRow(stringResource(R.string.lt_row_sfx), stringResource(if (sfxOn) R.string.rules_on else R.string.rules_off), tag = "lt_sfx") { open = "sfx" }
        SettingRow(stringResource(R.string.lt_row_style), styleName(s.style(edition)), tag = "lt_style") { open = "style" }
    }

    // Only one popup is composed at a time. Its remembered locals are created fresh each time it
    // opens and dropped when it closes.
    when (open) {
        "style" -> SettingsPopup(stringResource(R.string.lt_row_style), close, "popup_lt_style") {
            // Starts at the current edition but never changes it. It only picks which edition's
            // style the second group edits.
            var ed by remember { mutableStateOf(edition) }
            // Keyed on ed, so choosing another edition reloads st with that edition's saved style
            // instead of keeping the previous one.
            var st by remember(ed) { mutableStateOf(s.style(ed)) }
            // first throws NoSuchElementException if no id matches. The ids offered here come from
            // the same values() list, so a match always exists.
            ChoiceGroup(stringResource(R.string.lt_style_for), LtEdition.values().map { it.id to ctl.editionName(it) }, ed.id, { id -> ed = LtEdition.values().first { it.id == id } })
            // The style is saved at once for the edition picked above, not for the main edition.
            ChoiceGroup(stringResource(R.string.lt_row_style), LtStyle.IDS.map { it to styleName(it) }, st) { st = it; s.setStyle(ed, it) }
        }
        "model" -> SettingsPopup(stringResource(R.string.lt_row_model), close, "popup_lt_model") {
            // Picking an edition saves it, announces its name and updates the local copy. Because
            // the copy is state, the provider section below appears or hides right away.
            ChoiceGroup(
                stringResource(R.string.lt_edition_pick),
                listOf(
                    LtEdition.HYBRID.id to stringResource(R.string.lt_ed_hybrid_desc),
                    LtEdition.LOCAL.id to stringResource(R.string.lt_ed_local_desc),
                    LtEdition.ADVANCED.id to stringResource(R.string.lt_ed_advanced_desc),
                ),
                edition.id,
            ) { id ->
                edition = LtEdition.values().first { it.id == id }
                s.edition = edition
                msg = ctl.editionName(edition)
            }
            // LOCAL has no provider, model or key, so this whole section is left out for it.
            if (edition != LtEdition.LOCAL) {
                // Both are keyed on provider. Switching provider reloads that provider's saved
                // model and discards any fetched list.
                var modelId by remember(provider) { mutableStateOf(s.model(provider)) }
                var loaded by remember(provider) { mutableStateOf<List<String>>(emptyList()) }
                ChoiceGroup(
                    stringResource(R.string.lt_provider_pick),
                    LtProviders.P.entries.map { it.id to ctl.providerName(it) },
                    provider.id,
                ) { id ->
                    provider = LtProviders.P.entries.first { it.id == id }
                    s.provider = provider
                }
                // Maps model tags to display words. A tag missing from this map is shown as the
                // raw tag text.
                val tagLabels = mapOf(
                    "rec" to stringResource(R.string.ai2_tag_recommended),
                    "fast" to stringResource(R.string.ai2_tag_fast),
                    "smart" to stringResource(R.string.ai2_tag_smart),
                    "balanced" to stringResource(R.string.ai2_tag_balanced),
                    "cheap" to stringResource(R.string.ai2_tag_cheap),
                    "preview" to stringResource(R.string.ai2_tag_preview),
                    "chat" to stringResource(R.string.ai2_tag_questions_only),
                )
                // Each built-in model is listed by its id, with a label that combines the id and
                // its tag word.
                val builtIn = LtProviders.models(provider).map { it.id to stringResource(R.string.ai2_model_item, it.id, tagLabels[it.tag] ?: it.tag) }
                // Loaded ids and a saved custom id are added after the built-in models, each once.
                val options = (builtIn +
                    loaded.filter { id -> builtIn.none { it.first == id } }.map { it to it } +
                    listOf(modelId).filter { id -> id.isNotBlank() && builtIn.none { it.first == id } && id !in loaded }.map { it to it })
                    .distinctBy { it.first }
                // Worked example: built-ins [a, b], loaded [b, c] and saved "x" give options a, b,
                // c, x. If saved is "c", it is already in loaded, so it is not added again. The
                // list is empty only when the provider has no built-in models, nothing was loaded
                // and the saved id is blank.
                if (options.isNotEmpty()) {
                    ChoiceGroup(stringResource(R.string.lt_model_pick, ctl.providerName(provider)), options, modelId) { modelId = it; s.setModel(provider, it) }
                }
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Replaces the whole loaded list with the fetched ids and announces
                            // their count; an empty result announces 0.
                            val ids = ctl.fetchModels(ctx)
                            loaded = ids
                            msg = ctx.getString(R.string.lt_models_loaded, ids.size)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.ai2_load_models)) }
                // Shows whether the current provider has a key for chat use. keyTick makes it
                // recompose after edits in the keys popup.
                KeyStatusLine(s, KeyShare.ofLt(provider), KeyShare.Feature.CHAT, keyTick)
                // testKey returns the text to show, which goes straight into msg and so is
                // announced.
                OutlinedButton(
                    onClick = { scope.launch { msg = ctl.testKey(ctx) } },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.lt_key_test)) }
            }
            // A polite live region lets screen readers read new messages without interrupting
            // current speech.
            msg?.let { Text(it, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
        }
        "voice" -> SettingsPopup(stringResource(R.string.lt_row_voice), close, "popup_lt_voice") {
            // A pick updates three things at once: the local id that drives the panels below, the
            // saved voice and the announcement.
            VoiceEnginePicker(ctl, edition, engineId) { engineId = it; s.voice = it; msg = ctl.engineName(it) }
            VoiceEnginePanel(ctl, engineId, keyTick) { msg = it }
            // Extra settings appear only for the matching engine ids. Eleven settings also show
            // for "auto".
            if (engineId == "espeak") EspeakSettings(ctl)
            if (engineId == "eleven" || engineId == "auto") ElevenSettings(ctl) { msg = it }
            SlowSwitchSettings(ctl) { msg = it }
            TryEveryVoice(ctl) { msg = it }
            var via by remember { mutableStateOf(s.viaReader) }
            SwitchRow(stringResource(R.string.lt_via_reader), via) { via = it; s.viaReader = it }
            msg?.let { Text(it, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
        }
        "live" -> SettingsPopup(stringResource(R.string.lt_row_live_voice), close, "popup_lt_live") {
            LiveVoicePicker(ctl)
            var tone by remember { mutableStateOf(s.liveTone) }
            SwitchRow(stringResource(R.string.lt_live_tone), tone) { tone = it; s.liveTone = it }
        }
        "keys" -> SettingsPopup(stringResource(R.string.lt_row_keys), close, "popup_lt_keys") {
            // The first callback reports results through msg. The second bumps keyTick so key
            // status lines elsewhere reflect the new keys.
            ProviderKeysSection(s, { msg = it }, { keyTick++ })
            OutlinedButton(
                onClick = { KeyShare.share(ctx) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.lt_keys_share)) }
            Hint(stringResource(R.string.lt_privacy))
        }
        "speech" -> SettingsPopup(stringResource(R.string.lt_row_speech), close, "popup_lt_speech") {
            // Choosing a language updates the local copy as well as s, so the speech row label
            // changes once the popup closes.
            ChoiceGroup(stringResource(R.string.lt_lang), listOf("ar-AE" to stringResource(R.string.lt_lang_ar), "en-US" to stringResource(R.string.lt_lang_en)),
                lang) { lang = it; s.lang = it }
            var stt by remember { mutableStateOf(s.stt) }
            ChoiceGroup(stringResource(R.string.lt_stt_engine), listOf("auto" to stringResource(R.string.lt_stt_auto), "gemini" to stringResource(R.string.lt_stt_gemini),
                "phone" to stringResource(R.string.lt_stt_phone), "groq" to stringResource(R.string.lt_stt_groq)), stt) { stt = it; s.stt = it }
            // The Groq key status for speech-to-text appears only when s reports no STT key. The
            // check is repeated on each recomposition.
            if (!s.hasSttKey()) KeyStatusLine(s, KeyShare.P.GROQ, KeyShare.Feature.STT, keyTick)
            var cue by remember { mutableStateOf(s.micCue) }
            ChoiceGroup(stringResource(R.string.lt_mic_cue_title), listOf("word" to stringResource(R.string.lt_mic_cue_word),
                "tone" to stringResource(R.string.lt_mic_cue_tone), "none" to stringResource(R.string.lt_mic_cue_none)), cue) { cue = it; s.micCue = it }
            Text(stringResource(R.string.lt_mic_cue_note), style = MaterialTheme.typography.bodySmall)
            var micBeepOn by remember { mutableStateOf(s.micBeep) }
            SwitchRow(stringResource(R.string.lt_mic_beep_switch), micBeepOn, tag = "lt_mic_beep_switch") { micBeepOn = it; s.micBeep = it }
            Text(stringResource(R.string.lt_mic_beep_note), style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.fmd_assist_section), style = MaterialTheme.typography.titleSmall)
            var asPause by remember { mutableStateOf(s.assistPauseMedia) }
            SwitchRow(stringResource(R.string.fmd_assist_pause_media), asPause, tag = "fmd_assist_pause_media") { asPause = it; s.assistPauseMedia = it }
            var asLock by remember { mutableStateOf(s.assistLockScreen) }
            SwitchRow(stringResource(R.string.fmd_assist_lock_screen), asLock, tag = "fmd_assist_lock_screen") { asLock = it; s.assistLockScreen = it }
            var asCall by remember { mutableStateOf(s.assistCallLocked) }
            SwitchRow(stringResource(R.string.fmd_assist_call_locked), asCall, tag = "fmd_assist_call_locked") { asCall = it; s.assistCallLocked = it }
            Text(stringResource(R.string.fmd_assist_lock_note), style = MaterialTheme.typography.bodySmall)
            // Context used to start the activities from the two buttons at the end of this popup.
            val actCtx = LocalContext.current
            var asRemote by remember { mutableStateOf(s.assistRemoteLog) }
            SwitchRow(stringResource(R.string.fmd_assist_remote_log), asRemote, tag = "fmd_assist_remote_log") { asRemote = it; s.assistRemoteLog = it }
            Text(stringResource(R.string.fmd_assist_remote_log_note), style = MaterialTheme.typography.bodySmall)
            var na by remember { mutableStateOf(s.notifAnnounce) }
            SwitchRow(stringResource(R.string.fmd_notif_announce), na, tag = "fmd_notif_announce") { na = it; s.notifAnnounce = it }
            Text(stringResource(R.string.fmd_notif_announce_note), style = MaterialTheme.typography.bodySmall)
            var nar by remember { mutableStateOf(s.notifAnnounceReply) }
            SwitchRow(stringResource(R.string.fmd_notif_announce_reply), nar, tag = "fmd_notif_announce_reply") { nar = it; s.notifAnnounceReply = it }
            Text(stringResource(R.string.fmd_notif_announce_reply_note), style = MaterialTheme.typography.bodySmall)
            var asBg by remember { mutableStateOf(s.assistBgReply) }
            SwitchRow(stringResource(R.string.fmd_assist_bg_reply), asBg, tag = "fmd_assist_bg_reply") { asBg = it; s.assistBgReply = it }
            var silence by remember { mutableStateOf(s.assistSilence) }
            // Each choice saves its id string straight into s. The ids listed here are the only
            // values these groups can write.
            ChoiceGroup(stringResource(R.string.fmd_assist_silence), listOf(
                "short" to stringResource(R.string.fmd_assist_silence_short),
                "normal" to stringResource(R.string.fmd_assist_silence_normal),
                "long" to stringResource(R.string.fmd_assist_silence_long)), silence) { silence = it; s.assistSilence = it }
            var chatIdle by remember { mutableStateOf(s.chatIdle) }
            ChoiceGroup(stringResource(R.string.fmd_assist_chat_idle), listOf(
                "never" to stringResource(R.string.fmd_assist_chat_idle_never),
                "30m" to stringResource(R.string.fmd_assist_chat_idle_30m),
                "60m" to stringResource(R.string.fmd_assist_chat_idle_60m)), chatIdle) { chatIdle = it; s.chatIdle = it }
            var rStyle by remember { mutableStateOf(s.replyStyle) }
            ChoiceGroup(stringResource(R.string.fmd_reply_style), listOf(
                "auto" to stringResource(R.string.fmd_reply_style_auto),
                "playful" to stringResource(R.string.fmd_reply_style_playful),
                "comic" to stringResource(R.string.fmd_reply_style_comic),
                "sarcastic" to stringResource(R.string.fmd_reply_style_sarcastic),
                "heated" to stringResource(R.string.fmd_reply_style_heated),
                "formal" to stringResource(R.string.fmd_reply_style_formal)), rStyle) { rStyle = it; s.replyStyle = it }
            var audioCh by remember { mutableStateOf(s.assistAudioChannel) }
            ChoiceGroup(stringResource(R.string.fmd_assist_audio_ch), listOf(
                "media" to stringResource(R.string.fmd_assist_audio_ch_media),
                "a11y" to stringResource(R.string.fmd_assist_audio_ch_a11y)), audioCh) { audioCh = it; s.assistAudioChannel = it }
            // Opens the system screen for voice input settings.
            OutlinedButton(
                onClick = { actCtx.startActivity(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            ) { Text(stringResource(R.string.fmd_assist_open_settings)) }
            // Starts the activity that shows the last assist log, using an explicit class intent.
            OutlinedButton(
                onClick = { actCtx.startActivity(Intent(actCtx, com.privarix.app.roles.assist.AssistLastLogActivity::class.java)) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            ) { Text(stringResource(R.string.fmd_assist_last_log)) }
        }
        "sfx" -> SettingsPopup(stringResource(R.string.lt_row_sfx), close, "popup_lt_sfx") {
            // Writes the copy shared with the summary row, so the row's on/off label follows this
            // switch.
            SwitchRow(stringResource(R.string.lt_sfx_switch), sfxOn, tag = "lt_sfx_switch") { sfxOn = it; s.sfx = it }
            var lvl by remember { mutableStateOf(s.sfxLevel) }
            ChoiceGroup(stringResource(R.string.lt_sfx_level_title), listOf("loud" to stringResource(R.string.lt_sfx_level_loud),
                "normal" to stringResource(R.string.lt_sfx_level_normal), "soft" to stringResource(R.string.lt_sfx_level_soft)), lvl) { lvl = it; s.sfxLevel = it }
            Text(stringResource(R.string.lt_sfx_level_note), style = MaterialTheme.typography.bodySmall)
            var storyFxOn by remember { mutableStateOf(s.storyFx) }
            SwitchRow(stringResource(R.string.lt_story_fx_switch), storyFxOn, tag = "lt_story_fx_switch") { storyFxOn = it; s.storyFx = it }
            var gameSndOn by remember { mutableStateOf(s.gameSounds) }
            SwitchRow(stringResource(R.string.lt_game_sounds_switch), gameSndOn, tag = "lt_game_sounds_switch") { gameSndOn = it; s.gameSounds = it }
            var ifxOn by remember { mutableStateOf(s.interactiveFx) }
            SwitchRow(stringResource(R.string.lt_interactive_fx_switch), ifxOn, tag = "lt_interactive_fx_switch") { ifxOn = it; s.interactiveFx = it }
            var memOn by remember { mutableStateOf(s.personalMemory) }
            SwitchRow(stringResource(R.string.lt_personal_memory_switch), memOn, tag = "lt_personal_memory_switch") { memOn = it; s.personalMemory = it }
            Text(stringResource(R.string.lt_personal_memory_note), style = MaterialTheme.typography.bodySmall)
            var usageOn by remember { mutableStateOf(s.usageLog) }
            var usageMsg by remember { mutableStateOf("") }
            // Turning the switch off also disables the send button below, because that button's
            // enabled flag reads usageOn.
            SwitchRow(stringResource(R.string.lt_usage_log_switch), usageOn, tag = "lt_usage_log_switch") { usageOn = it; s.usageLog = it }
            Text(stringResource(R.string.lt_usage_log_note), style = MaterialTheme.typography.bodySmall)
            // Both strings are read here during composition because stringResource cannot be
            // called inside the coroutine.
            val sentFmt = stringResource(R.string.lt_usage_log_sent); val failTxt = stringResource(R.string.lt_usage_log_failed)
            OutlinedButton(onClick = { scope.launch {
                // send runs on the IO dispatcher. takeIf turns a negative result into null, which
                // is treated as failure.
                val sent = withContext(Dispatchers.IO) { LtUsage.send("manual") }.takeIf { it >= 0 }
                // For example, a result of 5 is formatted into sentFmt, while -1 shows failTxt.
                usageMsg = if (sent != null) sentFmt.format(sent) else failTxt
            } }, modifier = Modifier.fillMaxWidth(), enabled = usageOn) { Text(stringResource(R.string.lt_usage_log_send)) }
            if (usageMsg.isNotEmpty()) Text(usageMsg, style = MaterialTheme.typography.bodySmall)
            // Remembered so a single player serves all the try buttons for as long as this popup
            // stays open.
            val player = remember { LtSfx.Player(ctx, false, true) }
            // Stops any playing effect when the popup leaves composition, whether it is closed or
            // replaced by another popup.
            DisposableEffect(Unit) { onDispose { player.stop() } }
            Text(stringResource(R.string.lt_sfx_try), style = MaterialTheme.typography.titleSmall)
            // One try button for each effect id, labelled with the raw id and played through the
            // shared player.
            LtSfx.EFFECTS.forEach { id ->
                OutlinedButton(onClick = { player.start(id, false) }, modifier = Modifier.fillMaxWidth()) { Text(id) }
            }
        }
        else -> {}
    }
}
