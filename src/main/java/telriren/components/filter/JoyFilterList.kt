package telriren.components.filter

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import telriren.editors.table.ColumnFilter
import telriren.editors.table.ColumnSorter

/**
 * The sorter card, when there is a sorter, then one card per filter in list order.
 */
@Composable
fun JoyFilterList(
    sorter: ColumnSorter?,
    filters: List<ColumnFilter<*>>,
    modifier: Modifier = Modifier,
    sorterItem: @Composable (ColumnSorter) -> Unit,
    filterItem: @Composable (Int, ColumnFilter<*>) -> Unit,
) {
    LazyColumn(modifier = modifier) {
        if (sorter != null) {
            item(key = "sorter") { sorterItem(sorter) }
        }
        // Keyed on the column too, so a filter moved to another column starts with fresh inputs.
        itemsIndexed(filters, key = { _, filter -> "${filter.id}-${filter.column?.id}" }) { index, filter ->
            filterItem(index, filter)
        }
    }
}
