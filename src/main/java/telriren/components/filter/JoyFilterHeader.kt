package telriren.components.filter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Top bar of the filter sheet: cancel, title, the caller's trailing slot and the apply action.
 * onClose applies and closes; onCancel closes without applying.
 */
@Composable
fun JoyFilterHeader(
    id: String,
    modifier: Modifier = Modifier,
    onClose: () -> Unit,
    onCancel: () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier = modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onCancel, modifier = Modifier.testTag("filter-cancel-$id")) {
            Icon(imageVector = Icons.Filled.Close, contentDescription = "cancel")
        }
        Text(
            text = "Sort & Filter",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium
        )
        trailing()
        Button(onClick = onClose, modifier = Modifier.testTag("filter-apply-$id")) {
            Text("Apply")
        }
    }
}
