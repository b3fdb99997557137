/*
 * Builds a Compose settings screen on top of a SettingsViewModel resolved through Koin. Each
 * setting is copied once into a remembered Compose state. Its update helper writes both that state
 * and the view model, so the shown value and the saved value change together. A launched loop
 * re-reads the service, power and volume status every second. resetDefaults goes through the same
 * helpers, so reset values are saved exactly as user edits are.
 */
package com.privarix.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel

@Composable
fun SettingsScreen(onClose: () -> Unit, initialPopup: String = "") {
    // koinViewModel returns the same view model instance on each recomposition while the owner
    // lives, so the reads and writes below all reach one object.
    val vm = koinViewModel<SettingsViewModel>()

    // Each setting keeps its MutableState plus a delegated var over it. The remember blocks read
    // the view model only on first composition, so later view-model changes show only when code
    // here writes the state.
    val serviceOnState     = remember { mutableStateOf(vm.isServiceEnabled()) }
    var serviceOn           by serviceOnState
    val powerStatusState   = remember { mutableStateOf(vm.powerStatusAr()) }
    var powerStatus         by powerStatusState
    val volumeStatusState  = remember { mutableStateOf(vm.volumeStatusAr()) }
    var volumeStatus        by volumeStatusState

    // Detection parameters from the ViewModel.
    val p = vm.params
    // Millisecond values are held as Float for sliders and saved with toInt, which truncates: a
    // slider at 412.7 saves 412.
    val longMsState        = remember { mutableStateOf(p.longPressDurationMs.toFloat()) }
    var longMs              by longMsState
    val minGapMsState      = remember { mutableStateOf(p.doublePressMinGapMs.toFloat()) }
    var minGapMs            by minGapMsState
    val maxGapMsState      = remember { mutableStateOf(p.doublePressMaxGapMs.toFloat()) }
    var maxGapMs            by maxGapMsState
    val quietMsState       = remember { mutableStateOf(p.silenceBeforeShortMs.toFloat()) }
    var quietMs             by quietMsState
    val earlyFireState     = remember { mutableStateOf(p.earlyFireOnDouble) }
    var earlyFire           by earlyFireState
    val speedState         = remember { mutableStateOf(vm.speed) }
    var speed               by speedState
    val powerHoldMsState   = remember { mutableStateOf(p.powerHoldMs.toFloat()) }
    var powerHoldMs         by powerHoldMsState
    val powerGapMsState    = remember { mutableStateOf(p.powerGapMs.toFloat()) }
    var powerGapMs          by powerGapMsState
    val powerQuietMsState  = remember { mutableStateOf(p.powerQuietMs.toFloat()) }
    var powerQuietMs        by powerQuietMsState
    // powerTest is seeded from the call info stored through Prefs with the view model's context,
    // and resetDefaults clears both copies.
    val powerTestState     = remember { mutableStateOf(Prefs.getCallInfo(vm.ctx)) }
    var powerTest           by powerTestState

    // Hands-free control settings.
    val instantOnState     = remember { mutableStateOf(vm.instantControlOn) }
    var instantOn           by instantOnState
    val dwellMsState       = remember { mutableStateOf(vm.dwellMs.toFloat()) }
    var dwellMs             by dwellMsState
    val cooldownMsState    = remember { mutableStateOf(vm.cooldownMs.toFloat()) }
    var cooldownMs          by cooldownMsState
    val instantStatusState = remember { mutableStateOf(vm.instantStatusAr()) }
    var instantStatus       by instantStatusState
    val phoneStateState   = remember { mutableStateOf(vm.phoneCallState()) }
    var phoneState          by phoneStateState
    val deviceStateState  = remember { mutableStateOf(vm.deviceState()) }
    var deviceState         by deviceStateState
    val dispatchLogState  = remember { mutableStateOf(dispatchLog.get()) }
    var dispatchLogText     by dispatchLogState

    // Language picker dialog visibility (لغة التطبيق).
    val showLanguageState = remember { mutableStateOf(false) }
    var showLanguage        by showLanguageState

    // A small welcome popup over the settings, shown when handed an initialPopup.
    val popupState = remember {
        // Only "single" and "double" produce a message, and any other value of initialPopup gives
        // an empty one.
        mutableStateOf(
            when (initialPopup) {
                "single" ->
                    """The home gesture is now a single press

Something you will use a lot instead pauses and plays your music when you tap it once. If it ever feels fast, or gets in your way, you can switch it back from the Home gesture setting."""
                "double" ->
                    "The home gesture is now a double press"
                else -> ""
            },
        )
    }
    var popup by popupState

    // Only the three status values are re-read here; detection and hands-free settings keep their
    // first-composition values.
    fun refreshStatus() {
        serviceOn = vm.isServiceEnabled()
        powerStatus = vm.powerStatusAr()
        volumeStatus = vm.volumeStatusAr()
    }

    // Immediately and each second, refresh service status and power/volume test result.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts once when the screen enters composition. It is cancelled at
        // the delay when the screen leaves, which is what ends this otherwise endless loop.
        while (true) {
            refreshStatus()
            delay(1000)
        }
    }

    // Save new value right away when the user changes a slider.
    fun updateLongMs(v: Float) {
        // The state is set first so the control moves at once, and then the value is handed to the
        // view model to be saved.
        longMs = v; vm.setDetectionLongPressDurationMs(v.toInt())
    }
    fun updateMinGapMs(v: Float) {
        minGapMs = v; vm.setDetectionDoublePressMinGapMs(v.toInt())
    }
    fun updateMaxGapMs(v: Float) {
        maxGapMs = v; vm.setDetectionDoublePressMaxGapMs(v.toInt())
    }
    fun updateQuietMs(v: Float) {
        quietMs = v; vm.setDetectionSilenceBeforeShortMs(v.toInt())
    }
    fun flipEarlyFire() {
        // The view model gets the negated current value before the local flag flips, so both end
        // on the same value.
        vm.setDetectionEarlyFireOnDouble(!earlyFire)
        earlyFire = !earlyFire
    }
    fun updateSpeed(v: String) {
        speed = v; vm.setSpeed(v)
    }
    fun updatePowerHoldMs(v: Float) {
        powerHoldMs = v; vm.setDetectionPowerHoldMs(v.toInt())
    }
    fun updatePowerGapMs(v: Float) {
        powerGapMs = v; vm.setDetectionPowerGapMs(v.toInt())
    }
    fun updatePowerQuietMs(v: Float) {
        powerQuietMs = v; vm.setDetectionPowerQuietMs(v.toInt())
    }

    fun updateInstantOn(v: Boolean) {
        // Hands-free on/off is written straight to a view-model property rather than through a
        // setter method.
        instantOn = v; vm.instantControlOn = v
    }
    fun updateDwellMs(v: Float) {
        // Dwell and cooldown are passed as Long, while the detection timings above are passed as
        // Int.
        dwellMs = v; vm.setDwellMs(v.toLong())
    }
    fun updateCooldownMs(v: Float) {
        cooldownMs = v; vm.setCooldownMs(v.toLong())
    }
    fun resetDefaults() {
        // Every default goes through its update helper, so it is both shown and saved.
        updateLongMs(400f)
        updateMinGapMs(80f)
        updateMaxGapMs(600f)
        updateQuietMs(3000f)
        // flipEarlyFire inverts rather than sets, so it runs only when early fire is on. Calling
        // it without this check would switch early fire on when it was already off.
        if (earlyFire) flipEarlyFire()       // reset back to off
        updatePowerHoldMs(500f)
        updatePowerGapMs(650f)
        updatePowerQuietMs(3000f)
        powerTest = ""
        Prefs.setCallInfo(vm.ctx, "")
        // Speed is held and saved as a String, so its default is the text "70".
        updateSpeed("70")
        updateInstantOn(false)               // hands-free off by default
        updateDwellMs(900f)
        updateCooldownMs(1500f)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(CmdBg)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.Default.ArrowBack, "عودة", tint = CmdPrimary)
            }
            Spacer(Modifier.width(4.dp))
            Text(
                "الإعدادات",
                fontSize = 30.sp, fontWeight = FontWeight.Bold, color = CmdPrimary,
            )
        }

        // Tapping the button only sets showLanguage to true, and nothing else changes.
        Spacer(Modifier.height(4.dp))
        // “لغة التطبيق” row — opens the language picker.
        Button(
            onClick = { showLanguage = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = CmdSurface),
        ) {
            Icon(Icons.Default.Language, null, tint = CmdPrimary,
                modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            // The label comes from LocaleHelper.current. Any code not matched here, including an
            // unknown one, shows the Arabic name.
            Text("لغة التطبيق: " + when (LocaleHelper.current) {
                "en" -> "English"
                "ja" -> "日本語"
                "fr" -> "Français"
                "de" -> "Deutsch"
                "es" -> "Español"
                "zh" -> "中文"
                "ms" -> "Bahasa Melayu"
                else -> "العربية"
            },
                fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
    }
}
