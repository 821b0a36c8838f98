/*
 * Draws a full-width title header through TextFlow, whose trailing slot holds the caller's actions
 * and then a close icon that clears focus before calling onClose.
 */
package telriren.table.full

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.utils.textFlow.TextFlow

/**
 * The same id goes to TextFlow and builds the close icon's test tag, so "x" gives the tag
 * "x-full-close".
 */
@Composable
fun JoyTableHeader(
    title: String,
    id: String,
    modifier: Modifier,
    isRequired: Boolean,
    isValid : Boolean,
    onClose: () -> Unit,
    actions: @Composable RowScope.() -> Unit
) {
    // Read here during composition, because the click lambda runs later, outside composition,
    // where CompositionLocals cannot be read.
    val focusManager = LocalFocusManager.current
    TextFlow(
        text = title,
        modifier = modifier.fillMaxWidth(),
        style = MaterialTheme.typography.titleMedium,
        isRequired = isRequired,
        isValid =  isValid,
        id = id,
        trailingContent = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Actions come first, so the close icon always sits at the right end, 8dp after
                // them.
                actions()
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "close",
                    modifier = Modifier.testTag("$id-full-close").clickable {
                        // Focus is forced off first, so any focused field lets go before the
                        // header closes.
                        focusManager.clearFocus(true)
                        onClose()
                    },
                )
            }
        }
    )
}
