/*
 * Renders the app's settings screen as a scrolling list of rows, where most rows open a titled
 * popup holding the actual controls. Each setting is copied once into local Compose state from the
 * view model and its preference stores, shown and edited there, and written back to the store on
 * each change. A polling loop and a resume observer re-read live status texts so the cards inside
 * the popups stay current while the screen is visible. A single nullable string chooses which
 * popup is open, and a separate flag shows the language picker dialog.
 */
package com.privarix.app.ui.settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.privarix.app.R
import com.privarix.app.data.repository.InstantTriggerPrefs
import com.privarix.app.data.repository.VolumeTimingPrefs
import com.privarix.app.edition.Edition
import com.privarix.app.input.PowerTestLog
import com.privarix.app.ui.common.SettingRow
import com.privarix.app.ui.common.SettingsPopup
import com.privarix.app.util.DeviceStateMonitor
import com.privarix.app.util.DispatchLog
import com.privarix.app.util.InstantTriggers
import com.privarix.app.util.L10n
import kotlinx.coroutines.delay

/**
 * Hosts the whole screen: local state mirrors vm, vm.volumeTiming and vm.instantPrefs, the
 * Scaffold draws the top-level rows, and the when block below the Scaffold draws whichever popup
 * popup.value names; onBack is wired only to the top bar's back button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, vm: SettingsViewModel = viewModel()) {
    val ctx = LocalContext.current
    // These remember blocks read their source once, when the screen enters composition; after
    // that, only the explicit assignments in this function change them.
    val serviceOn = remember { mutableStateOf(vm.isServiceEnabled()) }
    val powerStatus = remember {
        mutableStateOf(vm.powerStatusAr())
    }
    val volumeStatus = remember { mutableStateOf(vm.volumeStatusAr()) }
    val timing = vm.volumeTiming
    // Slider values are held as Float because the sliders work in floats, and they are turned back
    // into Long with toLong when written to timing, so a fractional position such as 412.7 is
    // stored as 412.
    val longMs = remember { mutableStateOf(timing.longPressMs.toFloat()) }
    val minGapMs = remember { mutableStateOf(timing.minGapMs.toFloat()) }
    val maxGapMs = remember { mutableStateOf(timing.maxGapMs.toFloat()) }
    val quietMs = remember { mutableStateOf(timing.quietMs.toFloat()) }
    val earlyFire = remember { mutableStateOf(timing.earlyFire) }
    val speed = remember { mutableStateOf(timing.gestureSpeed) }
    val powerHoldMs = remember { mutableStateOf(timing.powerHoldMs.toFloat()) }
    val powerGapMs = remember { mutableStateOf(timing.powerGapMs.toFloat()) }
    val powerQuietMs = remember { mutableStateOf(timing.powerQuietMs.toFloat()) }
    // The status texts below are filled now so the first frame has content, and are refreshed
    // afterwards by the polling loop.
    val powerTest = remember { mutableStateOf(PowerTestLog.text(ctx)) }
    val instant = vm.instantPrefs
    val instantOn = remember { mutableStateOf(instant.enabled) }
    val dwellMs = remember { mutableStateOf(instant.dwellMs.toFloat()) }
    val cooldownMs = remember { mutableStateOf(instant.cooldownMs.toFloat()) }
    val instantStatus = remember { mutableStateOf(InstantTriggers.statusText(ctx)) }
    val phoneState = remember { mutableStateOf(DeviceStateMonitor.phoneStatusText(ctx)) }
    val deviceState = remember { mutableStateOf(DeviceStateMonitor.statusTextAr(ctx)) }
    val dispatchLog = remember { mutableStateOf(DispatchLog.textAr(ctx)) }
    val showLang = remember { mutableStateOf(false) }
    // لوحة منبثقة واحدة في كل مرّة: فتح لوحة أخرى يستبدل السابقة.
    val popup = remember { mutableStateOf<String?>(null) }
    // The current language tag is read once here and never re-read in this function, so both the
    // row label and the picker's selected mark use this value.
    val lang = remember { vm.languageTag() }

    // Re-reads the service flag and the two key status texts; it runs on each ON_RESUME and when
    // the engine popup's callback fires. serviceOn is not polled, so these are the only places it
    // updates.
    fun refreshStatus() {
        serviceOn.value = vm.isServiceEnabled()
        powerStatus.value = vm.powerStatusAr()
        volumeStatus.value = vm.volumeStatusAr()
    }

    // تحديث الحالات المعروضة كل نصف ثانية
    LaunchedEffect(Unit) {
        // Runs for as long as the screen stays in composition; leaving composition cancels the
        // coroutine at the delay call, so the endless loop stops with the screen.
        while (true) {
            volumeStatus.value = vm.volumeStatusAr()
            powerStatus.value = vm.powerStatusAr()
            powerTest.value = PowerTestLog.text(ctx)
            deviceState.value = DeviceStateMonitor.statusTextAr(ctx)
            phoneState.value = DeviceStateMonitor.phoneStatusText(ctx)
            dispatchLog.value = DispatchLog.textAr(ctx)
            instantStatus.value = InstantTriggers.statusText(ctx)
            // With a 500 ms delay each status text is re-read about twice a second, so a change
            // shows up in the open cards within roughly half a second.
            delay(500)
        }
    }
    // عند عودة الشاشة إلى الواجهة (ON_RESUME) نُعيد جلب الحالة.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner removes the old observer and adds a fresh one;
    // onDispose removes it when the screen leaves, so no observer outlives the screen.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                refreshStatus()
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.settings)) },
            navigationIcon = { TextButton(onClick = onBack) { Text(stringResource(R.string.back)) } }
        )
    }) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // When no entry in L10n.OPTIONS has a tag equal to lang, the row shows the lang_system
            // label instead.
            val curLang = stringResource(
                L10n.OPTIONS.firstOrNull { it.tag == lang }?.nameRes ?: R.string.lang_system
            )
            SettingRow(stringResource(R.string.lang_title), curLang, "set_lang") { showLang.value = true }
            Edition.UsageLogSettings()
            // The row text follows serviceOn, which changes only through refreshStatus, so the
            // label catches up after the user returns from the accessibility settings and
            // ON_RESUME fires.
            SettingRow(
                stringResource(R.string.settings_service_heading),
                if (serviceOn.value) stringResource(R.string.service_enabled)
                else stringResource(R.string.service_disabled),
                "set_service"
            ) { vm.openAccessibilitySettings() }
            // Any speed value other than very_fast or custom, including fast or an unrecognised
            // stored value, is shown with the gs_fast label.
            val speedName = stringResource(
                when (speed.value) {
                    "very_fast" -> R.string.gs_very_fast
                    "custom" -> R.string.gs_custom
                    else -> R.string.gs_fast
                }
            )
            SettingRow(
                stringResource(R.string.gs_title),
                speedName,
                "set_speed"
            ) { popup.value = "speed" }
            // Rows passed null as the second argument show no current value; they only set
            // popup.value, which replaces any popup already open.
            SettingRow(stringResource(R.string.volume_title), null, "set_volume") { popup.value = "volume" }
            SettingRow(stringResource(R.string.power_title2), null, "set_power") { popup.value = "power" }
            SettingRow(
                stringResource(R.string.instant_title),
                stringResource(if (instantOn.value) R.string.rules_on else R.string.rules_off),
                "set_instant"
            ) { popup.value = "instant" }
            SettingRow(stringResource(R.string.set_engine), null, "set_engine") { popup.value = "engine" }
            SettingRow(stringResource(R.string.set_extra), null, "set_extra") { popup.value = "extra" }
            SettingRow(stringResource(R.string.permissions_guide), null, "set_perms") { popup.value = "perms" }
            SettingRow(stringResource(R.string.advanced_title), null, "set_advanced") { popup.value = "advanced" }
            SettingRow(stringResource(R.string.notes_title), null, "set_notes") { popup.value = "notes" }
        }
    }
    // Every branch's dismiss lambda sets popup.value back to null, which closes the popup. The
    // phone and device popups are not opened by a top-level row; only the rows inside the advanced
    // popup lead to them.
    when (popup.value) {
        "speed" -> SettingsPopup(stringResource(R.string.gs_title), { popup.value = null }, "popup_speed") {
            Text(stringResource(R.string.gs_hint), style = MaterialTheme.typography.bodySmall)
            // Each pair maps the stored speed value to its label; choosing a row updates the local
            // state for the display and writes the same string to timing.gestureSpeed to persist
            // it.
            listOf(
                "fast" to R.string.gs_fast,
                "very_fast" to R.string.gs_very_fast,
                "custom" to R.string.gs_custom,
            ).forEach { (value, labelRes) ->
                Row(
                    Modifier.fillMaxWidth().selectable(
                        selected = speed.value == value,
                        onClick = {
                            speed.value = value
                            timing.gestureSpeed = value
                        },
                        role = Role.RadioButton
                    ).padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick is null, so the whole selectable Row handles the tap and gives a
                    // single accessibility node; the radio button only shows the selected state.
                    RadioButton(selected = speed.value == value, onClick = null)
                    Text(stringResource(labelRes), modifier = Modifier.padding(start = 8.dp))
                }
            }
            // The toggleable Row owns the click and writes earlyFire to both local state and
            // timing; the Switch has no handler of its own and just displays the value.
            Row(
                Modifier.fillMaxWidth().toggleable(
                    value = earlyFire.value,
                    role = Role.Switch,
                    onValueChange = {
                        earlyFire.value = it
                        timing.earlyFire = it
                    }
                ).padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.early_fire_title))
                    Text(stringResource(R.string.early_fire_hint), style = MaterialTheme.typography.bodySmall)
                }
                Switch(checked = earlyFire.value, onCheckedChange = null)
            }
        }

        "volume" -> SettingsPopup(stringResource(R.string.volume_title), { popup.value = null }, "popup_volume") {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(8.dp)) {
                    Text(volumeStatus.value)
                    Text(dispatchLog.value, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The first lambda only moves local state while the slider changes; the trailing block
            // writes to the store. The step arguments 10, 50 and 100 differ from slider to slider.
            MsSlider(stringResource(R.string.volume_min_gap),
                stringResource(R.string.volume_min_gap_hint),
                minGapMs.value, VolumeTimingPrefs.MIN_GAP_RANGE, 10,
                { minGapMs.value = it }) {
                // After minGapMs is written, maxGapMs is read back from the store, so its slider
                // shows whatever value timing now holds for the maximum.
                timing.minGapMs = minGapMs.value.toLong()
                maxGapMs.value = timing.maxGapMs.toFloat()
            }
            MsSlider(stringResource(R.string.volume_max_gap),
                stringResource(R.string.volume_max_gap_hint),
                maxGapMs.value, VolumeTimingPrefs.MAX_GAP_RANGE, 50,
                { maxGapMs.value = it }) {
                // Mirrors the minimum-gap slider: after maxGapMs is written, minGapMs is read back
                // so both sliders match the store.
                timing.maxGapMs = maxGapMs.value.toLong()
                minGapMs.value = timing.minGapMs.toFloat()
            }
            MsSlider(stringResource(R.string.volume_quiet),
                stringResource(R.string.volume_quiet_hint),
                quietMs.value, VolumeTimingPrefs.QUIET_RANGE, 50,
                { quietMs.value = it }) { timing.quietMs = quietMs.value.toLong() }
            MsSlider(stringResource(R.string.volume_long),
                stringResource(R.string.volume_long_hint),
                longMs.value, VolumeTimingPrefs.LONG_RANGE, 50,
                { longMs.value = it }) { timing.longPressMs = longMs.value.toLong() }
            // resetVolumeDefaults covers only the four volume timings; each of those is re-read
            // afterwards so the sliders jump to the restored values.
            TextButton(onClick = {
                timing.resetVolumeDefaults()
                minGapMs.value = timing.minGapMs.toFloat()
                maxGapMs.value = timing.maxGapMs.toFloat()
                quietMs.value = timing.quietMs.toFloat()
                longMs.value = timing.longPressMs.toFloat()
            }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.volume_reset_defaults))
            }
        }

        "power" -> SettingsPopup(stringResource(R.string.power_title2), { popup.value = null }, "popup_power") {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(8.dp)) { Text(powerStatus.value) }
            }
            Spacer(Modifier.height(8.dp))
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(8.dp)) {
                    Text(powerTest.value)
                    // The text is rebuilt right after clear so the card empties at once instead of
                    // waiting up to half a second for the next poll.
                    TextButton(onClick = {
                        PowerTestLog.clear()
                        powerTest.value = PowerTestLog.text(ctx)
                    }) {
                        Text("مسح سجلّ الاختبار")
                    }
                }
            }
            // The quiet-time hint below is computed from the local gap and quiet values, not from
            // stored ones, so it changes while either slider moves.
            MsSlider(stringResource(R.string.power_gap_ms),
                stringResource(R.string.power_gap_ms_hint),
                powerGapMs.value, VolumeTimingPrefs.POWER_GAP_RANGE, 50,
                { powerGapMs.value = it }) { timing.powerGapMs = powerGapMs.value.toLong() }
            // التلميح يعرض زمن الصمت الفعليّ المحسوب من الفجوة وزمن الصمت المختار
            MsSlider(stringResource(R.string.power_quiet_ms),
                stringResource(
                    R.string.power_quiet_ms_hint,
                    VolumeTimingPrefs.powerQuietEffective(
                        powerGapMs.value.toLong(), powerQuietMs.value.toLong()
                    ).toInt()
                ),
                powerQuietMs.value, VolumeTimingPrefs.POWER_QUIET_RANGE, 50,
                { powerQuietMs.value = it }) { timing.powerQuietMs = powerQuietMs.value.toLong() }
            Spacer(Modifier.height(8.dp))
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(8.dp)) {
                    Text(stringResource(R.string.power_hold_note_title))
                    Text(stringResource(R.string.power_hold_note))
                }
            }
            // Hold time is stored on its own; the two reset buttons below differ in scope: the
            // first restores only the hold time, the second restores gap, quiet and hold together.
            MsSlider(stringResource(R.string.power_hold_ms),
                stringResource(R.string.power_hold_ms_hint),
                powerHoldMs.value, VolumeTimingPrefs.POWER_HOLD_RANGE, 50,
                { powerHoldMs.value = it }) { timing.powerHoldMs = powerHoldMs.value.toLong() }
            TextButton(onClick = {
                timing.resetPowerHold()
                powerHoldMs.value = timing.powerHoldMs.toFloat()
            }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.power_hold_reset))
            }
            // All three power values are re-read after the reset so each slider matches the
            // restored defaults.
            TextButton(onClick = {
                timing.resetPowerDefaults()
                powerGapMs.value = timing.powerGapMs.toFloat()
                powerQuietMs.value = timing.powerQuietMs.toFloat()
                powerHoldMs.value = timing.powerHoldMs.toFloat()
            }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.power_timing_reset))
            }
        }

        "instant" -> SettingsPopup(stringResource(R.string.instant_title), { popup.value = null }, "popup_instant") {
            // Same pattern as the early-fire row: the row toggles, the Switch only displays, and
            // the new value goes both to instantOn and to instant.enabled.
            Row(
                Modifier.fillMaxWidth().toggleable(
                    value = instantOn.value, role = Role.Switch,
                    onValueChange = {
                        instantOn.value = it
                        instant.enabled = it
                    }
                ).padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(stringResource(R.string.instant_enable), modifier = Modifier.weight(1f))
                Switch(checked = instantOn.value, onCheckedChange = null)
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(8.dp)) { Text(instantStatus.value) }
            }
            // Dwell and cooldown are stored separately on instant; their bounds come from
            // InstantTriggerPrefs, not from VolumeTimingPrefs.
            MsSlider(stringResource(R.string.instant_dwell),
                stringResource(R.string.instant_dwell_hint),
                dwellMs.value, InstantTriggerPrefs.DWELL_RANGE, 50,
                { dwellMs.value = it }) { instant.dwellMs = dwellMs.value.toLong() }
            MsSlider(stringResource(R.string.instant_cooldown),
                stringResource(R.string.instant_cooldown_hint),
                cooldownMs.value, InstantTriggerPrefs.COOLDOWN_RANGE, 100,
                { cooldownMs.value = it }) { instant.cooldownMs = cooldownMs.value.toLong() }
            // After resetToDefaults, dwell and cooldown are re-read; the enabled switch is not
            // re-read here.
            TextButton(onClick = {
                instant.resetToDefaults()
                dwellMs.value = instant.dwellMs.toFloat()
                cooldownMs.value = instant.cooldownMs.toFloat()
            }, modifier = Modifier.fillMaxWidth()) {
                Text("إعادة القيم الافتراضيّة")
            }
        }

        "engine" -> SettingsPopup(stringResource(R.string.set_engine), { popup.value = null }, "popup_engine") {
            // The callback passed to KeySourceSettings calls refreshStatus, so the service and key
            // status texts are fetched again when that callback fires.
            Edition.KeySourceSettings { refreshStatus() }
        }

        "perms" -> SettingsPopup(stringResource(R.string.permissions_guide), { popup.value = null }, "popup_perms") {
            Edition.ExtraPermissionRows()
            // Each permission is checked at composition time and is not a state value, so the row
            // shows the grant as of the last time this content was composed.
            PermissionRow(
                stringResource(R.string.perm_call),
                ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.CALL_PHONE
                ) == PackageManager.PERMISSION_GRANTED
            )
            PermissionRow(
                stringResource(R.string.perm_contacts),
                ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.READ_CONTACTS
                ) == PackageManager.PERMISSION_GRANTED
            )
            // Opens the system details page for this package, where permissions can be granted by
            // hand; FLAG_ACTIVITY_NEW_TASK lets the start work even when ctx is not an Activity
            // context.
            Button(
                onClick = {
                    ctx.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", ctx.packageName, null)
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            ) { Text("فتح إعدادات التطبيق لمنح الأذونات") }
        }

        "phone" -> SettingsPopup(stringResource(R.string.phone_status_title), { popup.value = null }, "popup_phone") {
            // phoneState is refreshed by the polling loop, so this text follows the monitor while
            // the popup is open.
            Text(phoneState.value, style = MaterialTheme.typography.bodyMedium)
        }

        "extra" -> SettingsPopup(stringResource(R.string.set_extra), { popup.value = null }, "popup_extra") {
            Edition.ExtraSettings()
        }

        "advanced" -> SettingsPopup(stringResource(R.string.advanced_title), { popup.value = null }, "popup_advanced") {
            // Setting popup.value from inside the advanced popup swaps it for the phone popup;
            // closing that one returns to the main list, not to advanced.
            SettingRow(stringResource(R.string.phone_status_title), null, "set_phone_status") {
                popup.value = "phone"
            }
            SettingRow(stringResource(R.string.device_state_title), null, "set_device") {
                popup.value = "device"
            }
        }

        "notes" -> SettingsPopup(stringResource(R.string.notes_title), { popup.value = null }, "popup_notes") {
            Text(stringResource(R.string.service_explainer))
            Text(stringResource(R.string.power_notes))
            Text(stringResource(R.string.note_keyevent_only_hint))
            Text(stringResource(R.string.note_setup_hint_body))
        }

        "device" -> SettingsPopup(stringResource(R.string.device_state_title), { popup.value = null }, "popup_device") {
            // This card shows the same dispatch log as the volume popup, next to the general
            // device state.
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(8.dp)) {
                    Text(deviceState.value)
                    Text(dispatchLog.value, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    // منتقي اللغة
    if (showLang.value) {
        // Dismissing the dialog or pressing its close button only hides the dialog; nothing is
        // saved from here unless a language row is tapped.
        AlertDialog(
            onDismissRequest = { showLang.value = false },
            confirmButton = { TextButton(onClick = { showLang.value = false }) { Text(stringResource(R.string.close_action)) } },
            text = {
                Column(Modifier.selectableGroup().verticalScroll(rememberScrollState())) {
                    // Each option is a radio-style row in one selectable group; a row is marked
                    // selected when its tag equals lang as read when the screen was entered.
                    L10n.OPTIONS.forEach { opt ->
                        Row(
                            Modifier.fillMaxWidth().selectable(
                                selected = opt.tag == lang,
                                onClick = {
                                    if (opt.tag != lang) vm.selectLanguage(opt.tag)
                                    showLang.value = false
                                },
                                role = Role.RadioButton
                            ).padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Tapping the option that is already selected skips vm.selectLanguage
                            // and only closes the dialog; any other option is passed to the view
                            // model first.
                            RadioButton(selected = opt.tag == lang, onClick = null)
                            Text(stringResource(opt.nameRes), modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
            },
            title = { Text(stringResource(R.string.lang_title)) }
        )
    }
}
