/*
 * Shows a modal dialog whose header row holds a title, a caller-supplied actions slot and a close
 * button, with the caller's content stacked below. Both the platform dismiss request and the close
 * button call onDismissRequest. The composable keeps no visibility state, so the caller must stop
 * composing it to close it.
 */
package telriren.internal.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope

/**
 * Turning off the platform default width lets the modifier passed to Surface decide the dialog's
 * width.
 */
private val defaultDialogProperties = DialogProperties(usePlatformDefaultWidth = false)

@Composable
fun JoyClosableDialog(
    onDismissRequest: () -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    properties: DialogProperties = defaultDialogProperties,
    backgroundColor: Color = MaterialTheme.colorScheme.surface,
    shape: CornerBasedShape = MaterialTheme.shapes.large,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = properties
    ) {
        // shape and backgroundColor are passed by position, after modifier, into Surface's shape
        // and color parameters.
        Surface(modifier = modifier, shape, backgroundColor) {
            Column {
                Row(Modifier.fillMaxWidth()) {
                    Spacer(Modifier.width(16.dp))
                    // weight(1f) gives the title all width left after the spacer, actions and
                    // close button, which pushes them to the end.
                    Text(
                        text = title,
                        modifier = Modifier
                            .weight(1f)
                            .align(Alignment.CenterVertically),
                        style = MaterialTheme.typography.titleMedium
                    )
                    actions()
                    IconButton(onClick = onDismissRequest) {
                        Icon(imageVector = Icons.Filled.Close, contentDescription = "Close")
                    }
                }
                // No padding is added around content, so content must supply its own.
                content()
            }
        }
    }
}
