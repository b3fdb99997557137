/*
 * Renders a two-button row and, when expanded, a list of saved conversations taken from the
 * controller. State lives in three remembered values: whether the list is shown, a snapshot of the
 * history, and the entry awaiting delete confirmation. The snapshot is fetched from ctl.history()
 * only when the list is opened or after a confirmed delete, so between those points it can lag
 * behind the controller. Choosing an entry opens it through the controller and collapses the list,
 * while deleting always passes through a confirmation dialog first.
 */
package com.privarix.app.lightning

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import java.text.DateFormat
import java.util.Date

// Buttons to start a new conversation or toggle the saved history list; a long press
// (or the accessibility action) on a history entry asks before deleting it.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ConversationButtons(ctl: LightningController) {
    val open = remember { mutableStateOf(false) }
    // Starts empty and holds the list fetched at the last open or delete, not a live view.
    val lines = remember { mutableStateOf(listOf<LtHistory.Conv>()) }
    // A non-null value means the confirmation dialog is showing for that entry; confirm, cancel
    // and outside dismiss all reset it to null.
    val pendingDelete = remember { mutableStateOf<LtHistory.Conv?>(null) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Starting a new conversation also collapses the history list.
        OutlinedButton(onClick = { ctl.newConversation(); open.value = false },
            modifier = Modifier.weight(1f).heightIn(min = 56.dp)) {
            Text(stringResource(R.string.lt_hist_new))
        }
        // Gives screen readers the toggle's state: the hide label while open, the show label while
        // closed.
        val hDesc = stringResource(if (open.value) R.string.lt_hist_hide else R.string.lt_hist_show)
        // Opening reloads the snapshot; closing leaves the old list in place, since it is
        // refetched on the next open.
        OutlinedButton(onClick = {
                open.value = !open.value
                if (open.value) lines.value = ctl.history()
            },
            modifier = Modifier.weight(1f).heightIn(min = 56.dp).semantics { stateDescription = hDesc }) {
            Text(stringResource(R.string.lt_hist_title))
        }
    }
    if (open.value) {
        val list = lines.value
        Text(stringResource(R.string.lt_hist_count, list.size),
            modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleSmall)
        // Remembered so the formatter is built once rather than on every recomposition; it uses a
        // medium date with a short time.
        val df = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }
        val srcLive = stringResource(R.string.lt_hist_src_live)
        val srcVoice = stringResource(R.string.lt_hist_src_voice)
        val openLbl = stringResource(R.string.lt_hist_open)
        val deleteLbl = stringResource(R.string.lt_hist_delete)
        // Used for blank titles both in the row and in the delete dialog's question.
        val untitled = "…"
        for (c in list) {
            val title = c.title.ifBlank { untitled }
            // Any source other than "live" or "voice", including unknown strings, is labelled as
            // chat.
            val src = when (c.source) { "live" -> srcLive; "voice" -> srcVoice; else -> stringResource(R.string.lt_hist_src_chat) }
            // Spoken description combining title, updated timestamp (epoch milliseconds wrapped in
            // Date), source label and message count; the count is not shown visually.
            val desc = stringResource(R.string.lt_hist_item_desc, title, df.format(Date(c.updated)), src, c.msgs.size)
            Column(Modifier.fillMaxWidth()
                .heightIn(min = 56.dp)
                .combinedClickable(onClick = { ctl.openConversation(c); open.value = false },
                    onLongClick = { pendingDelete.value = c },
                    onClickLabel = openLbl,
                    onLongClickLabel = deleteLbl)
                .semantics(mergeDescendants = true) {
                    contentDescription = desc
                    customActions = listOf(CustomAccessibilityAction(deleteLbl) {
                        // Returning true reports the action as handled.
                        pendingDelete.value = c; true
                    })
                }
                .padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(title, style = MaterialTheme.typography.bodyLarge)
                Text("${df.format(Date(c.updated))} · $src", style = MaterialTheme.typography.bodySmall)
            }
        }
        val del = pendingDelete.value
        // The dialog sits inside the open branch, so it only appears while the list is expanded.
        if (del != null) {
            AlertDialog(
                onDismissRequest = { pendingDelete.value = null },
                title = { Text(stringResource(R.string.lt_hist_delete_q, del.title.ifBlank { untitled })) },
                confirmButton = {
                    TextButton(onClick = {
                        ctl.deleteConversation(del)
                        pendingDelete.value = null
                        lines.value = ctl.history()
                    }) { Text(deleteLbl) }
                },
                dismissButton = {
                    TextButton(onClick = { pendingDelete.value = null }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                }
            )
        }
    }
}
