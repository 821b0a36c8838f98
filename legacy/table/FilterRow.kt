/*
 * Draws a filter bar for one table column that shows only while the column state holds a current
 * filter. The kind of that filter picks the input: a text search field, or a dropdown holding at
 * most one selected option. A sort indicator and a close icon follow it. Every edit, sort tap and
 * close tap is passed out through the callbacks, and nothing here changes the state itself.
 */
package telriren.table

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import telriren.utils.Option2

@Composable
fun FilterRow(state: ColumnState, onTextChange: (String) -> Unit, onOptionChange: (Option2?) -> Unit, onSort: () -> Unit, onClearFilter: () -> Unit) {


    // While the bar animates out, current is already null, so the null branch and the None sort
    // fallback below are what is drawn as it leaves.
    AnimatedVisibility(state.current != null) {

        FlowRow(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp)
                .background(LocalContentColor.current.copy(alpha = .2f), shape)
                .padding(4.dp),
            horizontalArrangement = Arrangement.End
        ) {

            when (val filter = state.current) {
                is ColumnFilter.TextColumnFilter -> {
                    SearchTextInput(
                        filter.value,
                        Modifier
                            .weight(1f)
                            .background(MaterialTheme.colorScheme.surface, shape),
                        onTextChange
                    )
                }

                is ColumnFilter.DropdownColumnFilter -> {
                    // The selection list is empty when no option is chosen and holds the one value
                    // otherwise; remember keeps the same remove lambda across recompositions until
                    // onOptionChange changes.
                    SearchDropDown(
                        filter.column.options,
                        buildList { filter.value?.let { add(it) } },
                        false,
                        false,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxRowHeight()
                            .background(MaterialTheme.colorScheme.surface, shape),
                        onAdd = onOptionChange,
                        // Removing the selected option clears the filter value
                        onRemove = remember(onOptionChange) { { onOptionChange(null) } }
                    )

                }

                null -> {}
            }
            Spacer(Modifier.width(4.dp))
            // Clickable comes before background and padding, so the whole padded, shaded area
            // takes the tap.
            SortView(state.current?.sort ?: SortingOption.None, Modifier.clickable(onClick = onSort).background(MaterialTheme.colorScheme.surface, shape).padding(horizontal = 4.dp, vertical = 5.dp))
            Spacer(Modifier.width(4.dp))

            Icon(
                Icons.Filled.Close,
                "Cancel",
                Modifier
                    .fillMaxRowHeight()
                    .clickable(onClick = onClearFilter)
                    .background(MaterialTheme.colorScheme.surface, shape)
                    .padding(horizontal = 4.dp)
            )

        }
    }
}

/**
 * One 8dp rounded shape is shared by the bar and by each control's surface background.
 */
private val shape = RoundedCornerShape(8.dp)
