package com.privarix.app.edition

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.privarix.app.R
import com.privarix.app.data.repository.KeySourceMode
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.ui.common.SwitchRow
import com.privarix.app.ui.rule.ChoiceGroup
import com.privarix.app.ui.rule.Hint
import com.privarix.app.ui.settings.PermissionRow

// The settings-screen sections the edition adds (Edition.UsageLogSettings, KeySourceSettings,
// ExtraPermissionRows, ExtraSettings).

/** The usage-log consent, the same switch as in Lightning's settings. */
@Composable
internal fun UsageLogSection() {
    val ctx = LocalContext.current
    val s = remember { LightningSettings(ctx) }
    var on by remember { mutableStateOf(s.usageLog) }
    SwitchRow(stringResource(R.string.lt_usage_log_switch), on, "set_usage_log") { on = it; s.usageLog = it }
}

/** Where key presses come from (accessibility service or Shizuku), with Shizuku's live state. */
@Composable
internal fun KeySourceSection(onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val vm: MaxSettingsViewModel = viewModel()
    val owner = LocalLifecycleOwner.current
    val state = remember { mutableStateOf(vm.shizukuUi()) }
    DisposableEffect(owner, ShizukuLifecycleEffect(owner, vm, state))
    DisposableEffect(vm, ShizukuListenerEffect(vm, onChanged, state))
    LaunchedEffect(vm) { pollShizukuState(vm, state) }
    var message by remember { mutableStateOf<String?>(null) }
    val ui = state.value

    SectionTitleMax(stringResource(R.string.shizuku_source_title))
    ChoiceGroup(stringResource(R.string.set_engine),
        KeySourceMode.entries.map { it.name to stringResource(it.labelRes) }, ui.mode.name) {
        vm.setKeySourceMode(KeySourceMode.valueOf(it)); state.value = vm.shizukuUi(); onChanged()
    }
    Hint(stringResource(ui.mode.hintRes))
    SectionTitleMax(stringResource(R.string.shizuku_title))
    Hint(stringResource(R.string.shizuku_body))
    val yes = stringResource(R.string.perm_granted); val no = stringResource(R.string.perm_denied)
    Text(stringResource(R.string.shizuku_installed, if (ui.installed) yes else no))
    Text(stringResource(R.string.shizuku_running, if (ui.running) yes else no))
    Text(stringResource(R.string.shizuku_granted, if (ui.granted) yes else no))
    Text(stringResource(R.string.shizuku_reader, stringResource(when {
        ui.delivering -> R.string.shz_reader_delivering
        ui.reading -> R.string.shz_reader_reading
        ui.mode == KeySourceMode.ACCESSIBILITY_ONLY -> R.string.shz_reader_disabled
        else -> R.string.shz_reader_stopped
    })))
    ui.lastError?.let { Hint(stringResource(R.string.shz_last_error, it(ctx)), true) }
    if (ui.lastLine.isNotEmpty()) Hint(stringResource(R.string.shz_last_line, ui.lastLine))
    if (!ui.installed || !ui.running) {
        OutlinedButton(onClick = { vm.openShizukuApp() }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.shizuku_open_app)) }
    } else if (!ui.granted) {
        Button(onClick = {
            val err: String? = vm.requestShizukuPermission()
            message = err?.takeIf { it.isNotEmpty() }
            state.value = vm.shizukuUi()
        }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.shizuku_request)) }
    }
    message?.let { Hint(it, true) }
    Hint(stringResource(R.string.shizuku_reboot_note))
}

/** A row for each runtime permission the edition asks for at start. */
@Composable
internal fun ExtraPermissionSection() {
    val ctx = LocalContext.current
    for (p in Edition.extraRuntimePermissions) {
        val granted = ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
        PermissionRow(if (p == Manifest.permission.RECORD_AUDIO) stringResource(R.string.perm_mic) else p, granted)
    }
}

/** Voice commands, Lightning and the fingerprint gesture. */
@Composable
internal fun ExtraSection() {
    val ctx = LocalContext.current
    val vm: MaxSettingsViewModel = viewModel()
    val voiceOn by vm.voiceEnabled.collectAsState()
    SectionTitleMax(stringResource(R.string.set_extra))
    SwitchRow(stringResource(R.string.voice_enable), voiceOn, "set_voice", VoiceEnabledSetter(vm))
    Hint(stringResource(R.string.voice_hint))
    OutlinedButton(onClick = ExtraFeatureSettingsLightningLauncher(ctx), modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.fmd_home_lightning))
    }
    SectionTitleMax(stringResource(R.string.fingerprint_title))
    Hint(stringResource(R.string.fingerprint_body))
    OutlinedButton(onClick = ExtraFeatureSettingsFingerprintAction(vm), modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.fingerprint_prompt_title))
    }
}
