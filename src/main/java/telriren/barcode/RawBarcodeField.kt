/*
 * Supplies the parts of a barcode input: a one-line outlined text field that shows a null value as
 * empty text, and a scan button that runs a suspending capture in a coroutine while it shows a
 * progress mark. The field holds no text of its own and passes each edit to its caller, so typing
 * shows only once the caller's value changes; the button keeps its own busy flag.
 */
package telriren.barcode

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** A one-line input for a barcode's text, with [trailingContent] (a capture button) at its end. */
@Composable
fun RawBarcodeField(
    value: String?,
    placeholder: String,
    onValueChange: (String) -> Unit,
    trailingContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    readonly: Boolean = false,
) {
    // Edits are not filtered here, so a read-only field depends on readOnly and on the caller's
    // onValueChange ignoring input.
    OutlinedTextField(
        value = value.orEmpty(),
        onValueChange = onValueChange,
        modifier = modifier,
        readOnly = readonly,
        textStyle = MaterialTheme.typography.bodyMedium,
        singleLine = true,
        placeholder = { Text(placeholder) },
        trailingIcon = trailingContent,
        shape = MaterialTheme.shapes.extraSmall,
    )
}

/**
 * The scan button: a click runs [onClick] (which asks the host for a code) and shows a progress
 * mark until it returns; clicks meanwhile are ignored.
 */
@Composable
fun CaptureButton(
    modifier: Modifier = Modifier,
    onClick: suspend () -> Unit,
    enabled: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    // Remembered flag, true from the start of a capture until onClick ends; it both stops another
    // launch and picks the icon.
    var capturing by remember { mutableStateOf(false) }
    IconButton(
        onClick = {
            if (!capturing) scope.launch {
                capturing = true
                try {
                    onClick()
                } finally {
                    // The finally block resets the flag even when onClick throws, so the button
                    // does not stay on the progress mark.
                    capturing = false
                }
            }
        },
        modifier = modifier,
        enabled = enabled,
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (capturing) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Icon(Icons.Filled.QrCodeScanner, contentDescription = "Scan")
            }
        }
    }
}
