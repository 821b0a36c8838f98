/*
 * Renders one sort rule as a removable card, with a dropdown for choosing the sort column beside
 * an order button that the caller supplies. The columns become id and title options for the
 * dropdown, and a chosen option goes back to onSelectColumn as the column with the same id.
 */
package telriren.collection.filter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import telriren.table.Column
import telriren.utils.Option

@Composable
fun JoySortCard(
    selectedColumn: Column?,
    onSelectColumn: (Column) -> Unit,
    columns: List<Column>,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    orderButton: @Composable () -> Unit
) {
    // Stays null while no column is selected, so the dropdown shows no active option; it is
    // rebuilt only when selectedColumn changes.
    val dropDownTextActive = remember(selectedColumn) {
        selectedColumn?.let { Option(it.id, it.title) }
    }
    val columnsOptions = remember(columns) {
        columns.map { column -> Option(column.id, column.title) }
    }
    JoyCardWithRemove(
        onRemove = onRemove, modifier = modifier.padding(horizontal = 8.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Maps the chosen option back to its column by id
            val onSelect = remember(onSelectColumn, columns) {
                { option: Option ->
                    onSelectColumn(columns.find { it.id == option.id }!!)
                }
            }
            // Weight 1 gives the dropdown all the row width that the order button leaves free.
            JoyTableSelectionDropDown(
                options = columnsOptions,
                selected = dropDownTextActive,
                modifier = Modifier.weight(1f),
                onSelect = onSelect
            )

            orderButton()
        }
    }
}
