package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import com.privarix.app.data.model.VarType
import com.privarix.app.data.model.Variable

/** The string naming a variable type. */
fun varTypeLabel(t: VarType): Int = when (t) {
    VarType.NUMBER -> R.string.var_type_number
    VarType.TEXT -> R.string.var_type_text
    VarType.BOOLEAN -> R.string.var_type_bool
}

/**
 * Adds a variable ([initial] null) or edits one. The name is the variable's key, so an existing
 * variable keeps its name; the value is stored in its type's engine form ([Variable.coerce]).
 */
@Composable
fun VarEditDialog(initial: Variable?, onDismiss: () -> Unit, onSave: (Variable) -> Unit) {
    var name by remember { mutableStateOf(initial?.name.orEmpty()) }
    var type by remember { mutableStateOf(initial?.type ?: VarType.TEXT) }
    var value by remember { mutableStateOf(initial?.value.orEmpty()) }
    val nameOk = Variable.validName(name)
    val coerced = Variable.coerce(type, value)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (initial == null) R.string.var_add else R.string.var_edit)) },
        text = {
            Column {
                OutlinedTextField(name, { name = it.trim() }, Modifier.fillMaxWidth().testTag("var_name"),
                    enabled = initial == null, singleLine = true, isError = name.isNotEmpty() && !nameOk,
                    label = { Text(stringResource(R.string.var_name)) },
                    supportingText = { Text(stringResource(if (name.isNotEmpty() && !nameOk) R.string.var_err_name else R.string.var_name_hint)) })
                ChoiceGroup(stringResource(R.string.var_type), VarType.entries.map { it.name to stringResource(varTypeLabel(it)) }, type.name) {
                    type = VarType.valueOf(it)
                }
                OutlinedTextField(value, { value = it }, Modifier.fillMaxWidth().testTag("var_value"),
                    isError = coerced == null, label = { Text(stringResource(R.string.var_value)) },
                    supportingText = { Text(stringResource(if (coerced == null) R.string.var_err_value else R.string.var_value_hint)) })
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(Variable(name, type, coerced ?: return@TextButton)) },
                Modifier.testTag("var_save"), enabled = nameOk && coerced != null) { Text(stringResource(R.string.var_done)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
