package telriren.number

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import cinematic.watchAsState
import telriren.Signal
import telriren.editors.number.NumberEditor
import telriren.editors.table.Origin
import telriren.rememberFocusManager
import telriren.tooling.RawCellInputField
import telriren.tooling.editorFocus

/**
 * The table cell of a number column: takes only a number being typed (grouping commas dropped),
 * sets it through the editor as a Double and signals Change, Focus and Blur. Read-only cells take
 * no input.
 */
@Composable
fun JoyNumberCell(
    editor: NumberEditor,
    readonly: Boolean,
    modifier: Modifier = Modifier,
    onCellSignal: (Signal<Double>) -> Unit,
) {
    // Reading the state as Compose state recomposes the cell when the value is set elsewhere.
    val state = editor.state.watchAsState()
    // A disabled editor locks the cell even when the table is editable.
    val locked = readonly || editor.disabled
    val focus = rememberFocusManager(locked, onCellSignal)
    // The typed text is kept per editor, so "12." survives recomposition.
    var text by remember(editor) { mutableStateOf(state.data.toNumberText()) }
    // Text that still parses to the value is kept, e.g. "12." for 12.0. A value that differs is
    // rewritten as text, and "" matches null.
    LaunchedEffect(state.data) {
        if (text.toDoubleOrNull() != state.data) text = state.data.toNumberText()
    }
    RawCellInputField(
        value = text,
        modifier = modifier.editorFocus(editor, focus),
        onChange = { input ->
            // RawCellInputField passes only number input, with its commas dropped.
            text = input
            val number = input.toDoubleOrNull()
            if (input.isEmpty()) {
                // The cell always sets values with Origin.User, unlike the form field, which uses
                // its caller's origin.
                editor.setValue(null, Origin.User)
                onCellSignal(clearedNumberSignal())
            } else if (number != null) {
                editor.setValue(number, Origin.User)
                onCellSignal(Signal.Change(number))
            }
        },
        maxLines = 1,
        readonly = locked,
        keyboard = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        isNumber = true,
    )
}
