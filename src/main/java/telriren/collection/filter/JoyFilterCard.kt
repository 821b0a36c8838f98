/*
 * Renders a filter card with a column dropdown above filter-specific content, inside a removable
 * card with a low surface background. Columns become Option values by id and title, and a picked
 * Option is mapped back to its Column by id before onSelectColumn gets it.
 */
package telriren.collection.filter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import telriren.table.Column
import telriren.utils.Option

@Composable
internal fun JoyFilterCard(
    selectedColumn: Column?,
    onSelectColumn: (Column) -> Unit,
    columns: List<Column>,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Keyed on selectedColumn, so the Option is rebuilt only when the selection changes; a null
    // column gives no selection.
    val selected = remember(selectedColumn) { selectedColumn?.let { Option(it.id, it.title) } }
    val dropDownOptions = remember(columns) { columns.map { Option(it.id, it.title) } }

    JoyCardWithRemove(
        onRemove = onRemove,
        modifier =
            modifier
                .background(
                    color = MaterialTheme.colorScheme.surfaceContainerLow,
                    shape = MaterialTheme.shapes.small,
                )
                .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        // The layout Column is qualified because telriren.table.Column is imported
        androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every option id comes from columns, so the lookup finds a match; with duplicate ids
            // the first column wins.
            JoyTableSelectionDropDown(
                options = dropDownOptions,
                selected = selected,
                onSelect = remember(onSelectColumn, columns) { { option: Option -> onSelectColumn(columns.find { it.id == option.id }!!) } },
            )

            // Content stays hidden until a column is chosen.
            if (selectedColumn != null) {
                content()
            }
        }
    }
}
