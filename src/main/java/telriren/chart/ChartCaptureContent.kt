/*
 * Builds the full editing view of a chart: a title row with Done (and Add line while there are no
 * lines), the canvas of all lines, then a scrolling list with a header per line and one row of x,
 * y and label inputs per point. Each edit calls straight into the chart editor, and the view
 * redraws from the editor's watched state instead of keeping its own copy of the lines. The
 * private coordinate field keeps its own text so half-typed numbers stay on screen, and it syncs
 * back from the value only when the two disagree.
 */
package telriren.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.editors.chart.ChartEditor
import telriren.number.isValidNumberFormat
import telriren.number.toNumberText

/**
 * The chart editor: the chart, then each line with its points. Unless [readonly], points can be
 * added to a line, changed (x, y, label) and removed, and a chart without lines gets a first line;
 * each change goes through [editor] and calls [onSignal]. [onDone] closes it.
 */
@Composable
fun ChartCaptureContent(
    editor: ChartEditor,
    onDone: () -> Unit,
    readonly: Boolean,
    modifier: Modifier = Modifier,
    onSignal: (() -> Unit)? = null,
) {
    // Lines are read from the watched state on each recomposition, so a change made through the
    // editor redraws both the canvas and the list.
    val lines = editor.state.watchAsState().data
    Column(modifier = modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = editor.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // Add line is offered only while the chart is empty; once a line exists, the view only
            // adds, changes and removes points.
            if (!readonly && lines.isEmpty()) {
                TextButton(
                    onClick = { editor.addLine("Line 1"); onSignal?.invoke() },
                    modifier = Modifier.testTag("chart-add-line-${editor.id}"),
                ) { Text("Add line") }
            }
            // Done shows in read-only mode too, since it only closes.
            TextButton(onClick = onDone, modifier = Modifier.testTag("chart-done-${editor.id}")) { Text("Done") }
        }
        ChartCanvas(lines, Modifier.fillMaxWidth().height(200.dp))
        // With fill = false the list shrinks to its content but stops at the space left under the
        // fixed 200 dp canvas, and scrolls past that.
        Column(
            modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            lines.forEachIndexed { index, line ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The swatch uses the same index modulo the palette size as ChartCanvas, so it
                    // matches the drawn line; with five colours the sixth line shares the first
                    // line's colour.
                    Box(
                        Modifier
                            .size(12.dp)
                            .background(chartLineColors[index % chartLineColors.size], CircleShape)
                    )
                    Text(
                        text = line.title.ifBlank { "Line ${index + 1}" },
                        modifier = Modifier.weight(1f).padding(start = 8.dp),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    if (!readonly) {
                        TextButton(
                            onClick = { editor.addPoint(line.id); onSignal?.invoke() },
                            modifier = Modifier.testTag("chart-add-point-${line.id}"),
                        ) { Text("Add point") }
                    }
                }
                line.points.forEach { point ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each coordinate edit copies the point with one value replaced and hands
                        // the whole point to updatePoint, keyed by line and point id.
                        ChartNumberField(
                            value = point.x,
                            label = "x",
                            modifier = Modifier.weight(1f).testTag("chart-x-${point.id}"),
                            readonly = readonly,
                        ) { editor.updatePoint(line.id, point.copy(x = it)); onSignal?.invoke() }
                        ChartNumberField(
                            value = point.y,
                            label = "y",
                            modifier = Modifier.weight(1f).testTag("chart-y-${point.id}"),
                            readonly = readonly,
                        ) { editor.updatePoint(line.id, point.copy(y = it)); onSignal?.invoke() }
                        // The label is free text and goes to the editor on every keystroke without
                        // a check.
                        OutlinedTextField(
                            value = point.label,
                            onValueChange = { editor.updatePoint(line.id, point.copy(label = it)); onSignal?.invoke() },
                            modifier = Modifier.weight(1f).testTag("chart-label-${point.id}"),
                            readOnly = readonly,
                            singleLine = true,
                            label = { Text("label") },
                        )
                        if (!readonly) {
                            IconButton(
                                onClick = { editor.removePoint(line.id, point.id); onSignal?.invoke() },
                                modifier = Modifier.testTag("chart-remove-point-${point.id}"),
                            ) { Icon(Icons.Filled.Delete, contentDescription = "Remove point") }
                        }
                    }
                }
            }
        }
    }
}

/** A coordinate input: takes only a number being typed, and reports each complete number. */
@Composable
private fun ChartNumberField(
    value: Double,
    label: String,
    modifier: Modifier,
    readonly: Boolean,
    onValue: (Double) -> Unit,
) {
    var text by remember { mutableStateOf(value.toNumberText()) }
    // When value changes, the text is replaced only if it doesn't already parse to that value, so
    // text the user typed, say 1.50, is kept after its own edit returns 1.5.
    LaunchedEffect(value) {
        if (text.toDoubleOrNull() != value) text = value.toNumberText()
    }
    OutlinedTextField(
        value = text,
        onValueChange = { input ->
            if (input.isValidNumberFormat()) {
                // Commas are removed before parsing, so 1,000 becomes 1000 and reports 1000.0;
                // text that doesn't parse is kept but not reported.
                text = input.replace(",", "")
                text.toDoubleOrNull()?.let(onValue)
            }
        },
        modifier = modifier,
        readOnly = readonly,
        singleLine = true,
        label = { Text(label) },
    )
}
