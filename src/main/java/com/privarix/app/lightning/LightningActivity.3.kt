/*
 * Builds the Talk tab as a Compose function that reads everything it shows from a
 * LightningController and hands every user action back to it. The controller's fields (state,
 * partial, confirmPrompt, micDenied, lastError, lines) decide what appears, and each click calls
 * one of its methods, such as talk, send, confirm, selfTest, clear or openSource. The only local
 * state is the typed text, kept with remember so it survives recomposition.
 */
package com.privarix.app.lightning

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.lightning.live.LiveActivity
import com.privarix.app.ui.rule.Announce
import com.privarix.app.ui.rule.Hint
import com.privarix.app.util.CrashLog

@Composable internal fun TalkTab(ctl: LightningController, onClose: () -> Unit) {
	// ── Talk ──
	val stateText = stringResource(
		when (ctl.state) {
			LightningController.State.READY -> R.string.lt_ready
			LightningController.State.LISTENING -> R.string.lt_listening
			LightningController.State.THINKING -> R.string.lt_thinking
			LightningController.State.SPEAKING -> R.string.lt_speaking
		}
	)
	// Announce changes so a screen reader speaks them.
	Announce(ctl.announce)
	Text(stateText, style = MaterialTheme.typography.titleMedium,
		modifier = Modifier.semantics { heading() }
	)
	// The label reads stop while ctl.busy() is true, but the click below calls ctl.talk() in both
	// cases.
	val talkLabel = stringResource(if (ctl.busy()) R.string.lt_stop else R.string.lt_talk)
	Button(
		onClick = { ctl.talk() },
		modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).semantics {
			// Gives the button the same state text as the heading, so a screen reader speaks the
			// current state when the button is focused.
			stateDescription = stateText
		}
	) { Text(talkLabel, style = MaterialTheme.typography.headlineMedium) }
	// The running transcript while listening.
	if (ctl.partial.isNotBlank()) Hint(ctl.partial)
	ConversationButtons(ctl)
	// Shown only while the microphone is denied, giving a way to the app's settings.
	if (ctl.micDenied) {
		OutlinedButton(
			onClick = { ctl.openAppSettings() },
			modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
		) { Text(stringResource(R.string.lt_open_settings)) }
	}

	// ── Confirm prompt ──
	ctl.confirmPrompt?.let { p ->
		Card(Modifier.fillMaxWidth()) {
			// The card exists only while confirmPrompt is non-null, and the two buttons pass true
			// or false to confirm.
			Column(Modifier.padding(12.dp)) {
				Text(p, style = MaterialTheme.typography.bodyLarge)
				Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
					Button(onClick = { ctl.confirm(true) }) { Text(confirmAcceptLabel(ctl)) }
					OutlinedButton(onClick = { ctl.confirm(false) }) {
						Text(confirmDismissLabel(ctl))
					}
				}
			}
		}
	}

	// ── Type instead of speaking ──
	var typed by remember { mutableStateOf("") }
	// The limit in onValueChange cuts input to 500 characters, so pasting 600 keeps the first 500.
	OutlinedTextField(
		value = typed,
		onValueChange = { typed = it.take(500) },
		modifier = Modifier.fillMaxWidth(),
		label = { Text(stringResource(R.string.lt_type_hint)) },
		keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
		keyboardActions = KeyboardActions(onSend = {
			if (typed.isNotBlank()) {
				// The keyboard Send path checks only for blank text, while the Send button below
				// also needs !ctl.busy().
				ctl.send(typed)
				// Cleared after sending so the same text is not sent twice.
				typed = ""
			}
		})
	)
	Button(
		onClick = {
			ctl.send(typed)
			typed = ""
		},
		modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
		enabled = typed.isNotBlank() && !ctl.busy()
	) { Text(stringResource(R.string.lt_send)) }

	// FLAG_ACTIVITY_NEW_TASK is required when startActivity is called on a context that is not an
	// Activity.
	Button(
		onClick = {
			ctl.s.ctx.startActivity(Intent(ctl.s.ctx, LiveActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
		},
		modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp)
	) { Text(stringResource(R.string.lt_open_live)) }

	OutlinedButton(
		onClick = { ctl.selfTest() },
		modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
		enabled = !ctl.busy()
	) { Text(stringResource(R.string.lt_selftest)) }
	// Clearing wipes both the stored CrashLog and lastError.
	ctl.lastError?.let { error ->
		Text(stringResource(R.string.lt_last_error, error),
			color = MaterialTheme.colorScheme.error,
			style = MaterialTheme.typography.bodyMedium,
			modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {})
		TextButton(onClick = {
			CrashLog.clear(ctl.s.ctx)
			ctl.lastError = null
		}) { Text(stringResource(R.string.lt_last_error_clear)) }
	}

	// ── Conversation ──
	for (l in ctl.lines) {
		// mergeDescendants makes a screen reader read each line and its note as one item.
		Column(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) {
			Text(
				stringResource(if (l.you) R.string.lt_you else R.string.lt_ai, l.text),
				style = MaterialTheme.typography.bodyLarge,
				color = if (l.you) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
			)
			// The ideas behind an answer.
			if (l.note.isNotBlank()) Hint(l.note)
		}
		// The sources sit outside the merged column, so each open button stays separately
		// focusable.
		if (l.sources.isNotEmpty()) {
			Hint(stringResource(R.string.lt_sources))
			for (src in l.sources) {
				TextButton(onClick = { ctl.openSource(src.uri) }) {
					Text(stringResource(R.string.lt_source_open, src.title))
				}
			}
		}
	}
	// Clear is offered only when there are lines to clear.
	if (ctl.lines.isNotEmpty()) TextButton(onClick = { ctl.clear() }) { Text(stringResource(R.string.lt_clear)) }

	// ── Leave ──
	HorizontalDivider()
	OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
		Text(stringResource(R.string.lt_close))
	}
}
