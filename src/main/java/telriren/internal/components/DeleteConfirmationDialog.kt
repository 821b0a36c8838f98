package telriren.internal.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Asks to confirm the deletion of one item of type itemType. Confirm calls onConfirm; cancel, back
 * press and an outside tap call onDismiss.
 */
@Composable
fun DeleteConfirmationDialog(
    itemType: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    title: String
) {
    // Confirm does not dismiss the dialog itself. The caller must clear its own flag in onConfirm,
    // as PageItem does.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("Delete", color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel calls the same onDismiss as a back press or an outside tap.
                Text("Cancel")
            }
        },
        title = {
            Text(title)
        },
        text = {
            Text("Do you want to delete this $itemType? This cannot be undone.")
        }
    )
}
