/*
 * Draws one clickable option row as a Surface holding an optional selection mark and the title.
 * The Surface takes the clicks. Its test tag is built from the title, so tests find rows by their
 * text.
 */
package telriren.utils

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.internal.components.JoyCheckbox

/**
 * One selectable option row: a checkbox when [isMultipleSelection] is true, a radio button when
 * false, and no mark when null (the row is then tinted while [isSelected]).
 */
@Composable
fun OptionList(
    title: String,
    isSelected: Boolean,
    isMultipleSelection: Boolean? = null,
    enable: Boolean = true,
    onClick: () -> Unit,
    showBorder: Boolean = true,
    backgroundColor: Color = MaterialTheme.colorScheme.surface,
    modifier: Modifier = Modifier,
) {
    // Only the mark-less mode tints the row, since it has no checkbox or radio to show the
    // selection. For example, isSelected true with isMultipleSelection false keeps
    // backgroundColor.
    val color = if (isSelected && isMultipleSelection == null) MaterialTheme.colorScheme.secondaryContainer else backgroundColor
    // enable false disables the Surface click as well as the mark drawn inside.
    Surface(
        onClick = onClick,
        enabled = enable,
        modifier = modifier
            .fillMaxWidth()
            .testTag("option-$title"),
        shape = MaterialTheme.shapes.small,
        color = color,
        border = if (showBorder) BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant) else null,
    ) {
        // The 40dp minimum height keeps short titles at a steady row size.
        Row(
            modifier = Modifier
                .heightIn(min = 40.dp)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Click handling lives only on the Surface above; the marks inside just reflect
            // isSelected.
            when (isMultipleSelection) {
                true -> JoyCheckbox(checked = isSelected, onCheckedChange = null, enabled = enable)
                // A null onClick makes the radio button display-only, so taps reach the Surface
                // instead.
                false -> RadioButton(selected = isSelected, onClick = null, enabled = enable)
                // With no mark, selection shows only through the tint chosen above.
                null -> {}
            }
            // The title is drawn whatever the mode and is never truncated here.
            Text(
                text = title,
                modifier = Modifier.padding(vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
