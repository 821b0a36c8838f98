/*
 * Draws one row of a page list, showing a check mark or the page's position, then its name and
 * optional duplicate and delete buttons. Selection switches the background, text colour and
 * weight. Duplicating calls onDuplicate at once. Deleting goes through a confirmation dialog kept
 * in this composable's own state, so onDelete runs only after the user confirms.
 */
package telriren.page

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Done
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import org.jetbrains.compose.resources.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import telriren.compose.generated.resources.Res
import telriren.compose.generated.resources.icon_duplicate_page
import telriren.internal.components.DeleteConfirmationDialog

@Composable
fun PageItem(
    onClick: () -> Unit,
    onDuplicate: () -> Unit,
    isPageDuplicateEnabled: Boolean,
    position: Int,
    name: String,
    isSelected: Boolean,
    isDeleteEnabled: Boolean,
    showDeleteButton: Boolean,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    val backgroundColor = if (isSelected) MaterialTheme.colorScheme.secondaryContainer
    else MaterialTheme.colorScheme.surface

    val contentColor = if (isSelected) MaterialTheme.colorScheme.onSecondaryContainer
    else MaterialTheme.colorScheme.onSurface
    // Kept locally with remember, so the caller never sees the open dialog, only the final
    // onDelete call.
    var showDeleteConfirmation by remember { mutableStateOf(false) }

    // Outer padding comes before clip, so the 8dp margin lies outside the rounded, clickable area.
    // Clip comes before clickable and background, so the click ripple and the fill both follow the
    // extraLarge shape. The caller's modifier is applied last.
    Row(
        modifier = Modifier
            .padding(horizontal = 8.dp)
            .fillMaxWidth()
            .height(48.dp)
            .clip(shape = MaterialTheme.shapes.extraLarge)
            .clickable(onClick = onClick)
            .background(color = backgroundColor)
            .padding(start = 8.dp)
            .then(modifier),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 36x48dp slot keeps names lined up whether the check icon or a label such as "3."
        // for position 3 is shown.
        Box(
            modifier = Modifier.size(width = 36.dp, height = 48.dp),
            contentAlignment = Alignment.Center
        ) {
            if (isSelected) Icon(
                imageVector = Icons.Outlined.Done,
                contentDescription = "Selected",
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary
            )

            else Text(
                text = "${position}.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )


        }
        // weight(1f) gives the name all remaining width, which keeps the buttons at the row's end.
        // Longer names wrap to at most three lines.
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            maxLines = 3,
            style = MaterialTheme.typography.labelLarge.merge(
                color = contentColor,
                fontWeight = if (isSelected) FontWeight.SemiBold else null
            )
        )

        // Duplicate has no confirmation step, and its test tag carries the position so tests can
        // tell rows apart.
        if (isPageDuplicateEnabled) {
            IconButton(
                onClick = onDuplicate,
                modifier = Modifier.testTag("duplicate-button-$position")
            ) {
                Icon(
                    imageVector = vectorResource(Res.drawable.icon_duplicate_page),
                    modifier = Modifier.size(20.dp),
                    contentDescription = "Duplicate Page"
                )
            }
        }

        // showDeleteButton decides whether the button exists, while isDeleteEnabled only decides
        // whether it responds. A disabled button stays visible, tinted onSurface at 38% alpha
        // instead of error.
        if (showDeleteButton) {
            IconButton(
                enabled = isDeleteEnabled,
                onClick = { showDeleteConfirmation = true },
                modifier = Modifier.testTag("delete-button-$position")
            ) {
                Icon(
                    imageVector = Icons.Filled.Delete,
                    modifier = Modifier.size(20.dp),
                    tint = if (isDeleteEnabled) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface.copy(
                        alpha = 0.38f
                    ),
                    contentDescription = "Delete Page"
                )

            }
        }
    }

    // The dialog is emitted outside the Row. Confirm clears the flag before calling onDelete, and
    // dismiss only clears it.
    if (showDeleteConfirmation) {
        DeleteConfirmationDialog(
            itemType = "page",
            onDismiss = { showDeleteConfirmation = false },
            onConfirm = {
                showDeleteConfirmation = false
                onDelete()
            },
            title = "Delete Page"
        )
    }
}
