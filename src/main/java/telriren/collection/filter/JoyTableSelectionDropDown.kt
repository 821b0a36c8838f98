/*
 * Renders a read-only text field that shows the selected option's value and opens a menu listing
 * the options; picking an entry passes it to onSelect and closes the menu. Whether the menu is
 * open lives in one remembered flag that the field's click handler, the box's expand callback, the
 * menu's dismiss handler and each item's click all set, and neither the click handler nor the
 * expand callback opens it while the option list is empty.
 */
package telriren.collection.filter

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import telriren.utils.Option
import telriren.utils.OptionList

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JoyTableSelectionDropDown(
    options: List<Option>,
    selected: Option?,
    modifier: Modifier = Modifier,
    placeholder: String? = "-Select-",
    shape: CornerBasedShape = CircleShape,
    onSelect: (Option) -> Unit
) {
    // Kept across recompositions only, since remember is used rather than rememberSaveable, so the
    // menu starts closed again after the composable re-enters composition.
    var expanded by remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { isExpanded ->
            if (isExpanded && options.isNotEmpty()) {
                // An open request with an empty list falls to the else branch, so the flag stays
                // false.
                expanded = true
            } else {
                expanded = false
            }
        },
        modifier = modifier
    ){
        // Typing has no effect because readOnly is set and onValueChange discards input, so the
        // text comes only from selected; a null selection gives an empty value, which lets the
        // placeholder show.
        TextField(
            value = selected?.value ?: "",
            onValueChange = {
            },
            modifier = Modifier
                .clip(shape)
                .clickable(enabled = options.isNotEmpty()) { expanded = !expanded }
                .menuAnchor(
                    type = ExposedDropdownMenuAnchorType.PrimaryNotEditable,
                    enabled = true
                )
                .fillMaxWidth(),
            readOnly = true,
            placeholder = placeholder?.let { { Text(it) } },
            trailingIcon = {
                // Show dropdown icon only if options are available
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded, modifier = Modifier.graphicsLayer {
                    // Hides the arrow by transparency instead of removing it, so the field keeps
                    // the same layout with or without options.
                    alpha = if (options.isNotEmpty()) 1f else 0f}
                )
            },
            maxLines = 1,
            shape = shape,
            colors = TextFieldDefaults.colors(
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent
            )
        )

        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // An entry is marked as selected when it is equal to selected under ==.
            options.forEachIndexed { index, opt ->
                OptionList(opt.value, opt == selected, null, onClick = {
                    onSelect(opt)
                    expanded = false
                })
            }
        }
    }
}
