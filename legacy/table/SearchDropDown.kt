/*
 * Draws a dropdown that shows the chosen options as comma-separated text and lets the user toggle
 * options from a menu, in single- or multi-select mode. The choice lives in a local state list
 * built from value and rebuilt whenever value or options change. Each tap updates that list first
 * and then reports the change through the callbacks.
 */
package telriren.table

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import telriren.utils.Option2
import kollections.joinToString

/**
 * When readonly is true, every path that opens the menu is blocked, so the menu stays closed.
 */
@Composable
fun SearchDropDown(
    options: List<Option2>,
    value: List<Option2>?,
    readonly: Boolean,
    multiple: Boolean,
    modifier: Modifier = Modifier,
    onClick:((Option2) -> Unit)? = null,
    onAdd: ((Option2) -> Unit)? = null,
    onRemove: ((Option2) -> Unit)? = null,
) {
    var expanded by remember { mutableStateOf(false) }
    // Selected values resolved against the current options; unknown ids are dropped
    val itemList = remember(value, options) {
        // Storing the instances from options, not from value, lets remove(option) later match
        // them. If value repeats an id, that option is stored twice, and one tap removes only one
        // copy.
        mutableStateListOf<Option2>().apply {
            addAll(value?.mapNotNull { selectedValue ->
                options.find { it.id == selectedValue.id }
            } ?: emptyList())
        }
    }

    ExposedDropdownMenuBox(
        expanded = expanded && !readonly,
        onExpandedChange = { expanded = !readonly && it },
        modifier = modifier
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 4.dp, vertical = 0.dp)
                .menuAnchor(MenuAnchorType.PrimaryEditable)
                .clickable {
                    expanded = !readonly
                },
            horizontalArrangement = if (itemList.isNotEmpty()) Arrangement.SpaceBetween else Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With nothing selected the text is empty, and Arrangement.End keeps the icon on the
            // right.
            Text(
                text = itemList.joinToString(separator = ", ") { it.value }
            )
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
        }

        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.fillMaxWidth()
        ) {
            // selected is read when the menu is drawn, so each tap toggles against the state shown
            // at that moment.
            options.forEach { option ->
                val selected = itemList.any { it.id == option.id }
                DropdownMenuItem(
                    text = { Text(option.value) },
                    onClick = {
                        onClick?.invoke(option)
                        if (selected) {
                            // In single mode, tapping the current choice clears it and leaves
                            // nothing selected.
                            itemList.remove(option)
                            onRemove?.invoke(option)
                        } else {
                            // In single mode the earlier choice is dropped without onRemove. For
                            // example, with A selected, tapping B gives onClick(B) and onAdd(B)
                            // only, and the menu closes.
                            if (!multiple) itemList.clear()
                            itemList.add(option)
                            onAdd?.invoke(option)
                        }
                        if (!multiple) expanded = false
                    }
                )
            }
        }
    }
}
