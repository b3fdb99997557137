/*
 * Builds two Compose settings controls: a slider over a whole-number range that reports values
 * snapped to a step, and a row pairing a title with a granted or denied status string. Both hold
 * no state. The slider's caller owns the value, gets snapped updates through onChange while
 * dragging, and gets onDone when the gesture ends.
 */
package com.privarix.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import kotlin.math.roundToInt

/** A labelled slider that reports values already snapped to the step size. */
@Composable
internal fun MsSlider(
    title: String,
    hint: String,
    value: Float,
    range: LongRange,
    step: Int,
    onChange: (Float) -> Unit,
    onDone: () -> Unit,
) {
    // Number of discrete positions between the two ends of the range.
    val steps = ((range.last - range.first) / step).toInt() - 1
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        // The same label also serves as the slider's content description, so accessibility
        // services announce the rounded value.
        val label = stringResource(R.string.ms_value, title, value.roundToInt())
        Text(label, style = MaterialTheme.typography.titleSmall)
        // Each raw position v is rounded to the nearest step counted from range.first, then
        // clamped to the range; with range 0..1000 and step 100, steps is 9, and v = 237 gives
        // 2.37, rounds to 2 and is reported as 200.
        Slider(
            value = value,
            onValueChange = { v -> onChange((range.first + ((v - range.first) / step).roundToInt() * step).toFloat().coerceIn(range.first.toFloat(), range.last.toFloat())) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            steps = steps.coerceAtLeast(0),
            onValueChangeFinished = onDone,
            modifier = Modifier.semantics { contentDescription = label },
        )
        Text(hint, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun PermissionRow(title: String, granted: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1 lets the title take the spare width, which pushes the status text to the row's
        // end.
        Text(title, modifier = Modifier.weight(1f))
        Text(
            stringResource(if (granted) R.string.perm_granted else R.string.perm_denied),
        )
    }
}
