package telriren.text

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cinematic.watchAsState
import telriren.Signal
import telriren.editors.components.AbstractCompStringEditor
import telriren.editors.table.Origin
import telriren.rememberFocusManager
import telriren.tooling.RawCellInputField
import telriren.tooling.editorFocus

/**
 * The table cell of a text or text-area column: a one-line input that sets the value through the
 * editor and signals Change, Focus and Blur. Read-only cells take no input.
 */
@Composable
fun JoyTextCell(
    editor: AbstractCompStringEditor,
    modifier: Modifier = Modifier,
    readonly: Boolean,
    onCellSignal: (Signal<String>) -> Unit,
) {
    val state = editor.state.watchAsState()
    // A disabled editor takes no input, just like a read-only cell.
    val locked = readonly || editor.disabled
    val focus = rememberFocusManager(locked, onCellSignal)
    RawCellInputField(
        value = state.data,
        modifier = modifier.editorFocus(editor, focus),
        onChange = remember(editor, onCellSignal) {
            { text ->
                editor.setValue(text, Origin.User)
                onCellSignal(Signal.Change(text))
            }
        },
        maxLines = 1,
        readonly = locked,
        isNumber = false,
    )
}
