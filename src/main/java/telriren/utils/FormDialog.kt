package telriren.utils

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Shows [content] for [state] in a dialog while [state] is not null; back press and outside taps
 * call [onDismiss].
 */
@Composable
fun <T> FormDialog(
    state: T?,
    onDismiss: () -> Unit,
    content: @Composable (T) -> Unit,
) {
    // No dialog exists while state is null. Setting it opens one, clearing it closes it.
    if (state == null) return
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(.95f),
            shape = MaterialTheme.shapes.large,
        ) {
            content(state)
        }
    }
}
