package telriren.date

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import kotlinx.datetime.TimeZone
import telriren.Signal
import telriren.editors.date.DateEditor
import telriren.editors.table.Origin

/**
 * Table cell of a date column: the value in the column's [format], in the row's time zone when
 * one is set (else the field's); a click opens the calendar unless readonly.
 */
@Composable
fun JoyDateCell(
    editor: DateEditor,
    format: String?,
    modifier: Modifier = Modifier,
    onCellSignal: (Signal<Long>) -> Unit,
    readonly: Boolean,
    rowTimeZone: TimeZone? = null
) {
    val state = editor.state.watchAsState()
    // Signals are only told apart by kind downstream, so a cleared (null) value passes as well.
    @Suppress("UNCHECKED_CAST")
    val onSignal = onCellSignal as (Signal<Long?>) -> Unit
    // The cell draws only the text and leaves the interaction source, focus requester and focus
    // manager unused. So the calendar opens only through the text's own click. An empty or blank
    // value shows "-" in the outline colour.
    JoyDatetimeComponent(
        editorState = state,
        editor = editor,
        format = format,
        timeZone = rowTimeZone ?: editor.timeZone,
        origin = Origin.User,
        readonly = readonly,
        onOpenDialog = {},
        onSignal = onSignal,
        modifier = modifier,
        content = { value, _, _, _, onCalendarClick ->
            Text(
                text = value.ifBlank { "-" },
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !readonly, onClick = onCalendarClick)
                    .padding(8.dp),
                color = if (value.isBlank()) MaterialTheme.colorScheme.outline else LocalContentColor.current,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    )
}
