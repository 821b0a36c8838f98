/*
 * Shows a small signature preview in a table cell and, when not read-only, opens the signature
 * dialog on click. A local flag holds whether the dialog is open; focus is raised on open and
 * lowered on close.
 */
package telriren.signature

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.FocusManager
import telriren.Signal
import telriren.editors.signature.SignatureEditor

/** Table cell of a signature column: a signature icon (grey when empty); a click opens the capture. */
@Composable
fun JoySignatureCell(
    editor: SignatureEditor,
    modifier: Modifier = Modifier,
    maxAllowedSizeMB: Int? = null,
    readonly: Boolean,
    onCellSignal: (Signal<String>) -> Unit
) {
    val state = editor.state.watchAsState()
    // Rebuilt whenever onCellSignal or readonly changes, so it holds the current callback and
    // read-only flag.
    val focus = remember(onCellSignal, readonly) { FocusManager(onCellSignal, readonly) {} }
    var capturing by remember { mutableStateOf(false) }

    // Padding after clickable makes the 8 dp margin part of the touch target: 24 + 2 × 8 = 40 dp
    // square.
    Box(
        modifier = modifier
            .clickable(enabled = !readonly) {
                focus.focus()
                capturing = true
            }
            .padding(8.dp)
    ) {
        SignatureTableCellPreview(modifier = Modifier.size(24.dp), value = state.data)
    }

    if (capturing) {
        // onClose (save, close or dismiss) clears the flag and blurs, pairing with the focus call
        // made on opening.
        SignatureDialog(
            editor = editor,
            maxAllowedSizeMB = maxAllowedSizeMB,
            value = state.data,
            onSignal = onCellSignal,
            onClose = {
                capturing = false
                focus.blur()
            }
        )
    }
}
