package telriren.barcode

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import cinematic.watchAsState
import telriren.Signal
import telriren.editors.barcode.BarcodeEditor
import telriren.editors.table.Origin
import telriren.rememberFocusManager
import telriren.tooling.RawCellInputField
import telriren.tooling.editorFocus

/**
 * The table cell of a barcode column: a one-line input for the code, and a scan button that sets
 * the code [onCapture] returns. Each change is signalled, as are Focus and Blur; read-only cells
 * take no input and show no scan button.
 */
@Composable
fun JoyBarcodeCell(
    editor: BarcodeEditor,
    modifier: Modifier = Modifier,
    readonly: Boolean,
    onCapture: (suspend () -> String?)? = null,
    onCellSignal: (Signal<String>) -> Unit,
) {
    val state = editor.state.watchAsState()
    // A cell is locked by a read-only table or a disabled editor; locked makes the input read-only
    // and hides the scan button.
    val locked = readonly || editor.disabled
    // Focus and Blur go out through the same onCellSignal as changes.
    val focus = rememberFocusManager(locked, onCellSignal)
    // The cell's tag sits on the row; merging lets it reach the input's text.
    Row(modifier = modifier.semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.CenterVertically) {
        RawCellInputField(
            value = state.data,
            modifier = Modifier
                .weight(1f)
                .editorFocus(editor, focus),
            onChange = { text ->
                editor.setValue(text, Origin.User)
                onCellSignal(Signal.Change(text))
            },
            maxLines = 1,
            readonly = locked,
            isNumber = false,
        )
        if (!locked && onCapture != null) {
            CaptureButton(
                onClick = {
                    val code = onCapture()
                    if (code != null) {
                        // A null code leaves the value and sends nothing; a scanned code is set
                        // with Origin.User, the same origin as typed text.
                        editor.setValue(code, Origin.User)
                        onCellSignal(Signal.Change(code))
                    }
                },
            )
        }
    }
}
