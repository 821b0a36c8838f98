/*
 * Renders a round "More" chip that opens a Material 3 dropdown of options and reports which option
 * was picked. One remembered `expanded` flag drives the chip's arrow and the menu. Tapping the
 * chip flips the flag, while dismissing the menu or picking an item clears it.
 */
package telriren.dropdown

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.utils.Option

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MoreDropDown(
    options: List<Option>,
    modifier: Modifier = Modifier,
    onClick: ((Option) -> Unit)? = null
) {
    var expanded by remember { mutableStateOf(false) }
    // `clip` comes before `clickable` so the press ripple stays inside the circle, and `padding`
    // comes last so it sits inside the border.
    Row(
        modifier = modifier
            .testTag("more")
            .clip(CircleShape)
            .clickable {
                // A second tap on the chip closes a menu that is already open.
                expanded = !expanded
            }
            .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
            .padding(horizontal = 6.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "More",
            modifier = Modifier
                .padding(4.dp),
            style = MaterialTheme.typography.labelMedium
        )
        // The arrow's direction follows `expanded`.
        ExposedDropdownMenuDefaults.TrailingIcon(
            expanded = expanded,
            modifier = Modifier
                .size(18.dp)
        )
        // A dismiss request only closes the menu and reports no option.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = {
                expanded = false
            },
            modifier = Modifier.fillMaxWidth()

        ) {
            // Each item is tagged with `option.id`, so duplicate ids make items ambiguous in
            // tests, and an empty list opens an empty menu.
            options.forEach { option ->
                val itemClick = remember(onClick, option) {
                    {
                        // When `onClick` is null, picking an item just closes the menu.
                        onClick?.invoke(option)
                        expanded = false
                    }
                }
                DropdownMenuItem(
                    text = { Text(text = option.value) },
                    onClick = itemClick,
                    modifier = Modifier.testTag(option.id)
                )
            }
        }
    }

}
