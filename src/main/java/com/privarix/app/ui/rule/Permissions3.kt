/*
 * Renders two rule-editor cards: one asks for missing permissions and special accesses, and one
 * drives UI step recording. PermissionNeedsCard keeps a local counter that is bumped on every
 * resume and after each permission dialog result. Each bump recomposes the card and re-checks
 * every grant. RecorderCard does no recording itself: it reflects the recording and steps flows of
 * UiRecorder and calls its start, snapshot and clear.
 */
package com.privarix.app.ui.rule

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.privarix.app.R
import com.privarix.app.data.model.GestureAction
import com.privarix.app.engine.UiRecorder
import com.privarix.app.service.GestureAccessibilityService
import com.privarix.app.util.DispatchLog

/** Prompts for every runtime permission/special-access in [needs] that is
 *  not granted yet, with plain-language "why" text. */
@Composable
internal fun PermissionNeedsCard(needs: List<PermissionNeeds.Need>) {
    val ctx = LocalContext.current
    // The launcher callback also bumps this. The value itself is never used; only a change
    // matters, because the change forces a recomposition.
    var tick by remember { mutableIntStateOf(0) } // bumps on resume to re-evaluate

    // Re-evaluate permission status whenever we return to the app
    // (e.g. after user grants a special access in system settings).
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets a new observer. onDispose removes the observer when
    // the card leaves composition, so no observer stays registered.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) tick++
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // The result map is ignored. Grants are read again through PermissionNeeds.granted on the
    // recomposition that the bump causes.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { tick++ }

    // Reading tick makes a bump recompose and re-check the grants below
    @Suppress("UNUSED_VARIABLE") val _tick = tick
    // distinctBy keeps only the first need for each key, so each key gets one row. For example,
    // needs [loc, loc, bgloc] become [loc, bgloc] before the granted filter runs.
    val missing = needs.distinctBy { it.key }.filter { !PermissionNeeds.granted(ctx, it) }
    // Nothing is drawn when needs is empty or every need is already granted.
    if (missing.isEmpty()) return

    Card(Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
        Column(Modifier.padding(12.dp)) {
            SectionTitle(stringResource(R.string.perm_needed_title))
            missing.forEach { need ->
                Text(stringResource(need.explainRes),
                    Modifier.padding(vertical = 4.dp),
                    style = MaterialTheme.typography.bodyMedium)
                // Block bgloc request while loc is still missing
                val blockedBg = need.key == "bgloc" &&
                    missing.any { it.key == "loc" }
                // Needs with a special access open a settings screen instead of the dialog. Their
                // grant is noticed only through the ON_RESUME bump.
                if (need.special != null) {
                    OutlinedButton(
                        onClick = { PermissionNeeds.openSpecial(ctx, need.special) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(stringResource(R.string.perm_open_settings)) }
                } else {
                    // All perms of this need are requested together in one dialog.
                    Button(
                        onClick = { launcher.launch(need.perms.toTypedArray()) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !blockedBg
                    ) { Text(stringResource(R.string.perm_grant)) }
                    // Explains why the button is disabled: it becomes enabled once loc leaves the
                    // missing list on a later re-check.
                    if (blockedBg) {
                        Hint(stringResource(R.string.perm_bg_after_fine))
                    }
                }
            }
        }
    }
}

/** Starts the UI recorder, shows the latest recorded steps while it runs
 *  and hands the captured steps to [onAdd]. */
@Composable
internal fun RecorderCard(onAdd: (List<GestureAction>) -> Unit) {
    val ctx = LocalContext.current
    val recording by UiRecorder.recording.collectAsState()
    val steps by UiRecorder.steps.collectAsState()
    // This is a plain read of a static field, not observed state. It is re-read only when
    // something else recomposes this card.
    val serviceOn = GestureAccessibilityService.instance != null
    // A message is passed only while recording; null is passed otherwise.
    val liveMsg = if (recording) stringResource(R.string.rec_started) else null
    Announce(liveMsg)
    if (!recording) {
        OutlinedButton(
            onClick = { UiRecorder.start(ctx.packageName) },
            modifier = Modifier.fillMaxWidth(),
            enabled = serviceOn
        ) { Text(stringResource(R.string.rec_start)) }
        // While the service is off, the start button is disabled and this hint shows the service
        // error instead of the usage hint.
        Hint(stringResource(if (serviceOn) R.string.rec_hint else R.string.ui_err_service_off))
    } else {
        Card(Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.tertiaryContainer)) {
            Column(Modifier.padding(12.dp)) {
                SectionTitle(stringResource(R.string.rec_running, steps.size))
                Hint(stringResource(R.string.rec_running_hint))
                // Only the newest five steps are listed; with 8 steps, steps 4 to 8 show. Each
                // param is cut to 40 characters.
                steps.takeLast(5).forEach {
                    Text("${DispatchLog.actionName(it)(ctx)} · ${it.param.take(40)}",
                        style = MaterialTheme.typography.bodySmall)
                }
                // The snapshot is taken before clear(); each recorded step is added as one action.
                Button(onClick = {
                    onAdd(UiRecorder.snapshot())
                    UiRecorder.clear()
                }, modifier = Modifier.fillMaxWidth()) {
                    // The count comes from the collected steps, so it matches what snapshot() is
                    // expected to hand over.
                    Text(stringResource(R.string.rec_stop_add, steps.size))
                }
                // Discards the steps without calling onAdd.
                OutlinedButton(onClick = { UiRecorder.clear() },
                    modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.rec_cancel))
                }
            }
        }
    }
}
