/*
 * Shows a field's tip as an info icon button that toggles a dropdown popup holding the tip's title
 * and description. The open flag is remembered separately at each call site. The button and the
 * popup content carry test tags built from the field id.
 */
package telriren.tooling

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.tooltip.ToolTip

/** An info icon that shows the field's tip (title and description) in a popup when clicked. */
@Composable
fun JoyTip(tip: ToolTip, id: String) {
    // Remembered per call, so each field's tip opens on its own and starts closed on first
    // composition.
    var open by remember { mutableStateOf(false) }
    // The Box anchors the DropdownMenu to the icon button, so the popup opens beside it.
    Box {
        JoyIconButton(
            onClick = { open = !open },
            modifier = Modifier.testTag("comp-tip-$id"),
        ) {
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = "Tip",
                modifier = Modifier.size(20.dp),
            )
        }
        // Tapping outside or pressing back only closes the popup, and clicking the icon again
        // toggles it shut.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
        ) {
            // The width is capped at 320dp, so a long description wraps instead of stretching the
            // popup.
            Column(
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .testTag("comp-tip-content-$id"),
            ) {
                // The title and the description are always both shown, even when either is empty.
                Text(tip.title, style = MaterialTheme.typography.titleSmall)
                Text(tip.description, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
