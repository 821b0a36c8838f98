/*
 * Renders one option as a full-width row whose whole surface is the click target. The row keeps no
 * selection of its own: it shows isSelected and forwards clicks to onClick.
 */
package telriren.multi_select

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.utils.Option

/** One row of the multi-select picker: a checkbox (several) or a radio (single); inert when readonly. */
@Composable
fun JoyMultiSelectOption(
    option: Option,
    isSelected: Boolean,
    canSelectMultiple: Boolean,
    readonly: Boolean,
    onClick: () -> Unit
) {
    // Modifier order matters: clip then clickable keeps the ripple in the small shape, and padding
    // after clickable puts the padding inside the touch area. The tag lets tests find the row by
    // option id.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .clickable(enabled = !readonly, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .testTag("option-${option.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (canSelectMultiple) {
            // A null onCheckedChange gives the control no click handling of its own, so a tap
            // anywhere in the row goes through the row's single onClick; the radio below is set up
            // the same way.
            Checkbox(checked = isSelected, onCheckedChange = null, enabled = !readonly)
        } else {
            RadioButton(selected = isSelected, onClick = null, enabled = !readonly)
        }
        Text(
            text = option.value,
            modifier = Modifier.padding(start = 8.dp),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
