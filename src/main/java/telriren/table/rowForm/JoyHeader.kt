/*
 * Draws a row form's title with trailing buttons for stepping between rows, adding a row and
 * closing. The navigation and add buttons appear only when origin is User or Sdk. The add button
 * is also hidden when readonly is set, and the close button is hidden while the submission is
 * Submitting. The buttons only invoke the passed lambdas, so the caller owns any index or row
 * changes.
 */
package telriren.table.rowForm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.editors.table.Origin
import telriren.editors.utils.Submission
import telriren.utils.textFlow.TextFlow

@Composable
fun RowFormHeader(
    title: String,
    modifier: Modifier,
    lastIndex: Int,
    currentIndex: Int,
    origin: Origin,
    submission: Submission,
    readonly: Boolean,
    onClose: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onAdd: () -> Unit,
) {
    TextFlow(
        modifier = modifier.fillMaxWidth(),
        text = title,
        trailingContent = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // For any other origin, the trailing row holds at most the close button.
                if (origin == Origin.User || origin == Origin.Sdk) {
                    // Previous is disabled at index 1 and below, and next at lastIndex and above.
                    // For example, with lastIndex 3, index 1 enables only next and index 3 enables
                    // only previous.
                    val isPrevEnabled = currentIndex > 1
                    val isNextEnabled = currentIndex < lastIndex

                    OutlinedIconButton(
                        modifier = Modifier.testTag("previous"),
                        onClick = onPrev,
                        enabled = isPrevEnabled
                    ) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowUp,
                            contentDescription = "Previous Row"
                        )
                    }
                    OutlinedIconButton(
                        modifier = Modifier.testTag("next"),
                        onClick = onNext,
                        enabled = isNextEnabled
                    ) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowDown,
                            contentDescription = "Next Row"
                        )
                    }

                    // Read-only forms keep navigation but lose the add button.
                    if (!readonly) {
                        IconButton(
                            modifier = Modifier.testTag("add"),
                            onClick = onAdd
                        ) {
                            Icon(
                                imageVector = Icons.Default.Add,
                                contentDescription = "Add Row"
                            )
                        }
                    }
                }

                // While the submission is Submitting, the close button is not drawn, so onClose
                // can't be triggered from here until that state ends. Every other Submission state
                // shows it, whatever the origin.
                if (submission !is Submission.Submitting) {
                    IconButton(
                        modifier = Modifier.testTag("close"),
                        onClick = onClose
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close"
                        )
                    }
                }
            }
        }
    )
}
