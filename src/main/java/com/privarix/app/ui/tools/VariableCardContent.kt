/*
 * Renders one variable as a card body: a summary line with its name, type label and shortened
 * value, then two buttons that either place the variable in the shared edit state or delete it
 * through VariableResolver.
 */
package com.privarix.app.ui.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.privarix.app.R
import com.privarix.app.data.model.Variable
import com.privarix.app.ui.rule.varTypeLabel

@Composable
internal fun ColumnScope.VariableCardContent(
    v: Variable,
    edit: MutableState<Variable>
) {
    Column(Modifier.padding(12.dp)) {
        // Only the first 200 characters of the value are shown, so a 5,000-character value still
        // yields a short summary line.
        Text(
            stringResource(
                R.string.var_item_typed,
                v.name,
                stringResource(varTypeLabel(v.type)),
                v.value.take(200)
            )
        )
        Row {
            // Clicking only writes v into edit; whoever holds that state reacts to the change.
            TextButton(
                onClick = { edit.value = v }
            ) {
                ListRowContent(v)
            }
            // Only the name is passed, so the resolver finds the variable to delete by name alone.
            TextButton(onClick = { VariableResolver.deleteVariable(v.name) }) {
                Text(stringResource(R.string.delete))
            }
        }
    }
}
